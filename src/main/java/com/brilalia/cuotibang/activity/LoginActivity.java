/*
 * Login screen offering phone/password login and QQ authorization login, both of which end in the
 * same server login and local session setup. Each path first asks CreatGuestorUtils for a guest
 * record. It then POSTs the credentials plus userInfo.visitorId through CHttpUtils and hands the
 * response's "data" object to loginResult. loginResult fills the inherited userInfo, moves the
 * guest's wrong-topic records to the new user, and then either finishes login or routes to
 * SetUserInfoActivity when no grade is known. The isQQLogin field must be set right before
 * loginResult runs, because it decides the stored login type and how SetUserInfoActivity is
 * launched.
 */
package com.brilalia.cuotibang.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.brilalia.cuotibang.BaseActivity;
import com.brilalia.cuotibang.R;
import com.brilalia.cuotibang.dao.WrongTopicInfoDAO;
import com.brilalia.cuotibang.util.CHttpUtils;
import com.brilalia.cuotibang.util.Common;
import com.brilalia.cuotibang.util.CreatGuestorUtils;
import com.brilalia.cuotibang.util.MessageRecieveManager;
import com.brilalia.cuotibang.util.NetUtils;
import com.brilalia.cuotibang.util.T;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;
import com.tencent.connect.UserInfo;
import com.tencent.connect.auth.QQToken;
import com.tencent.connect.share.QzoneShare;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
	private Button bt_right;
	private ImageButton ib_back;
	private TextView tv_title;

	private Button login_bt_qqLogin;
	private Button login_bt_submit;
	private EditText login_et_username;
	private EditText login_et_password;
	private TextView login_tv_findpw;

	private static final String AppID = "YOUR_QQ_APP_ID";
	/**
	 * Created once in onCreate; QQLogin and getUserInfo both read it, so neither may run before
	 * onCreate.
	 */
	private Tencent mTencent;
	/**
	 * Held as a field rather than a local because loginResult, running later in a network
	 * callback, passes it to SetUserInfoActivity as "qqUserName" on the QQ path.
	 */
	private String nickname;
	/**
	 * Written in each success callback just before loginResult, so a phone login after a failed QQ
	 * attempt is still recorded as a phone login.
	 */
	private boolean isQQLogin = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		setContentView(R.layout.activity_login);
		addActToGroup("login", this);

		// Both use findViewById, so they must follow setContentView or every lookup returns null.
		initView();
		initHead();

		mTencent = Tencent.createInstance(AppID, getApplicationContext());

	}

	private void initView() {
		login_bt_qqLogin = (Button) findViewById(R.id.login_bt_qqLogin);
		login_bt_submit = (Button) findViewById(R.id.login_bt_submit);
		login_et_username = (EditText) findViewById(R.id.login_et_username);
		login_et_password = (EditText) findViewById(R.id.login_et_password);
		login_tv_findpw = (TextView) findViewById(R.id.login_tv_findpw);

		// All three views share this activity's onClick, which dispatches on view id.
		login_bt_qqLogin.setOnClickListener(this);
		login_bt_submit.setOnClickListener(this);
		login_tv_findpw.setOnClickListener(this);
	}

	QzoneShare mQzoneShare;// qq空间分享

	private void shareToQQzone() {
		mQzoneShare = new QzoneShare(LoginActivity.this, mTencent.getQQToken());
		final Bundle params = new Bundle();
		int shareType = 1;
		params.putInt("req_type", shareType);
		params.putString("title", "测试");
		params.putString("summary", "contenttext");
		if (shareType != 6) {
			params.putString("targetUrl",
					"http://www.share.example");
		}
		ArrayList<String> imgPaths = new ArrayList<String>();
		imgPaths.add("http://media-cdn.tripadvisor.com/media/photo-s/01/3e/05/40/the-sandbar-that-links.jpg");
		params.putStringArrayList("imageUrl", imgPaths);
		doShareToQzone(params);

	}

	private void doShareToQzone(final Bundle params) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				Log.e("share", "qzone");
				mQzoneShare.shareToQzone(LoginActivity.this, params,
						new IUiListener() {

							@Override
							public void onCancel() {
								Log.e("qzone share", "cancel");
							}

							@Override
							public void onComplete(Object arg0) {
								Log.e("qzoneshare", "success");
							}

							@Override
							public void onError(UiError arg0) {

							}
						});

			}
		}).start();

	}

	/**
	 * Shows the header's back button (closes via myfinish) and turns the right button into a
	 * registration link that opens RegistActivity.
	 */
	private void initHead() {

		ib_back = (ImageButton) findViewById(R.id.ib_back);
		ib_back.setVisibility(View.VISIBLE);

		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setVisibility(View.VISIBLE);

		bt_right = (Button) findViewById(R.id.bt_right);
		tv_title.setText("登录");
		bt_right.setVisibility(View.VISIBLE);
		bt_right.setText("注册");

		ib_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				myfinish();
			}
		});
		bt_right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openActivity(RegistActivity.class);
				startAnimationLeftToRight();
			}
		});
	}

	/* 登录 */
	private void PhoneLogin() {
		final String username = login_et_username.getText().toString();
		final String password = login_et_password.getText().toString();

		// Checks run in order and only the first failure shows a toast with no request sent; with
		// both fields empty, only the phone-number prompt appears.
		if (TextUtils.isEmpty(username)) {
			T.show(this, "请输入手机号码", Toast.LENGTH_SHORT);
		} else if (TextUtils.isEmpty(password)) {
			T.show(this, "请输入密码", Toast.LENGTH_SHORT);
		} else if (!NetUtils.isConnected(this)) {
			T.show(this,"检测不到网络，请检查网络设置", Toast.LENGTH_SHORT);
		} else {
			/* 创建游客后登录 */
			new CreatGuestorUtils(this) {
				@Override
				public void creaedInfoOk(boolean createdOk) {
					// When guest creation fails nothing is sent, and visitorId is read only after
					// creation reports success.
					if (createdOk) {
						RequestParams params = new RequestParams();
						params.addHeader("Requested-With", "Terminal");
						params.addBodyParameter("username", username);
						params.addBodyParameter("password", password);
						params.addBodyParameter("visitorId",
								userInfo.visitorId);
						CHttpUtils cHttpUtils = new CHttpUtils(LoginActivity.this) {
							@Override
							public void RequestCallBackOk(Boolean isOk,
									JSONObject jsonObject) {
								if (isOk) {
									isQQLogin = false;

									try {
										// A response without a "data" object throws JSONException,
										// which is caught here, so userInfo and the screen stay
										// unchanged.
										loginResult(jsonObject
												.getJSONObject("data"));
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}
						};
						cHttpUtils.isUpdataRememberMe(true);
						cHttpUtils.isCookie(false);
						cHttpUtils.execute(HttpRequest.HttpMethod.POST,
								getString(R.string.loginUrl), params);
					}
				}
			}.createdGuestorInfo();
		}

	}

	/* QQ授权登录 */
	private void QQLogin() {
		// Requests every permission scope; on completion the result is treated as JSON and its
		// "openid" drives the profile lookup, and a missing openid stops the flow inside the
		// catch.
		mTencent.login(this, "all", new IUiListener() {

			@Override
			public void onError(UiError arg0) {
			}

			@Override
			public void onComplete(Object obj) {
				// 请求user信息
				JSONObject object = (JSONObject) obj;
				String openid;
				try {
					openid = object.getString("openid");
					getUserInfo(openid);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onCancel() {

			}
		});

	}

	/**
	 * Second step of QQ login: uses the token obtained by QQLogin to fetch the QQ profile, then
	 * runs the same guest-then-POST sequence as phone login against qqloginUrl with qqId set to
	 * the openid.
	 */
	public void getUserInfo(final String openid) {
		QQToken qqToken = mTencent.getQQToken();
		UserInfo TTuserInfo = new UserInfo(this, qqToken);
		TTuserInfo.getUserInfo(new IUiListener() {

			@Override
			public void onError(UiError arg0) {
				System.out.println(arg0);
			}

			@Override
			public void onComplete(Object responseObj) {
				try {
					JSONObject responseJson = (JSONObject) responseObj;
					// A profile without "nickname" throws before the guest step, so no login
					// request is made.
					nickname = responseJson.getString("nickname");
					/* 创建游客后登录 */
					new CreatGuestorUtils(LoginActivity.this) {
						@Override
						public void creaedInfoOk(boolean createdOk) {
							if (createdOk) {
								RequestParams params = new RequestParams();
								params.addBodyParameter("qqId", openid);
								params.addBodyParameter("nickname", nickname);
								params.addBodyParameter("visitorId",
										userInfo.visitorId);
								CHttpUtils cHttpUtils = new CHttpUtils(
										LoginActivity.this) {
									@Override
									public void RequestCallBackOk(Boolean isOk,
											JSONObject jsonObject) {
										if (isOk) {
											isQQLogin = true;
											try {
												loginResult(jsonObject
														.getJSONObject("data"));
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
									}
								};
								cHttpUtils.isUpdataRememberMe(true);
								cHttpUtils.isCookie(false);
								cHttpUtils.execute(HttpRequest.HttpMethod.POST,
										getString(R.string.qqloginUrl), params);
							}
						}
					}.createdGuestorInfo();

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onCancel() {
			}
		});

	}

	/* 处理登录返回数据 UserData */
	private void loginResult(JSONObject resultMap) throws JSONException {
		// isLogin and loginType are assigned after Json2DBUser so the server data cannot overwrite
		// them, and update() runs only once all of them are set.
		userInfo.Json2DBUser(resultMap);
		userInfo.isLogin = true;
		if (isQQLogin) {
			userInfo.loginType = com.brilalia.cuotibang.util.UserInfo.TYPE_QQLOGIN;
		} else {
			userInfo.loginType = com.brilalia.cuotibang.util.UserInfo.TYPE_PHONELOGIN;
		}
		userInfo.update();

		/* 把临时错题本中的错题矫正为当前用户的 */
		changeDataToCurrentUser();

		// Grade counts as present only if non-empty and not the text "null"; a grade stored as
		// "null" therefore leads to the profile-completion branch.
		if (!Common.empty(userInfo.grade)
				&& !("null".equals(userInfo.grade))) {

			JPushInterface.setAlias(LoginActivity.this, userInfo.userId,
					new TagAliasCallback() {

						@Override
						public void gotResult(int arg0, String arg1,
								Set<String> arg2) {
							System.out.println();
						}
					});
			JPushInterface.init(this);
			T.show(this, userInfo.nickname + ":欢迎回来", Toast.LENGTH_SHORT);
			
			Intent intent = new Intent();
			intent.setAction(MessageRecieveManager.ACTION_LOGIN);
			// Lets receivers registered for MessageRecieveManager.ACTION_LOGIN react to the new
			// session.
			sendBroadcast(intent);
			
			// Only this branch closes the login screen; in the other branch it stays beneath
			// SetUserInfoActivity.
			myfinish();
		} else {
			if (isQQLogin) {
				// The QQ path prefills the profile with the QQ nickname, while the phone path
				// opens the screen without extras.
				Intent intent = new Intent(this, SetUserInfoActivity.class);
				intent.putExtra("qqUserName", nickname);
				startActivity(intent);
			} else {
				openActivity(SetUserInfoActivity.class);
			}
			startAnimationLeftToRight();
			T.show(this, "请完善个人信息", Toast.LENGTH_SHORT);
		}
	}

	/* 把临时错题本中的错题矫正为当前用户的 */
	private void changeDataToCurrentUser() {
		// Called before the grade check, so the grade passed here may still be empty or "null".
		WrongTopicInfoDAO wrongDao = new WrongTopicInfoDAO(this);
		wrongDao.updataVisitorData(userInfo.userId, userInfo.grade);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_bt_submit:
			PhoneLogin();
			break;

		case R.id.login_bt_qqLogin:
			QQLogin();
			break;

		case R.id.login_tv_findpw:
			openActivity(FindPasswordActivity.class);
			startAnimationLeftToRight();
			break;

		default:
			break;
		}
	}

}
