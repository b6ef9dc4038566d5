/*
 * Registers a new account by phone number. Requesting an SMS captcha starts a 60-second countdown
 * on the request button once the server accepts it. Submitting validates the inputs, runs
 * CreatGuestorUtils.createdGuestorInfo, then posts username, password, visitorId and captcha to
 * the registration URL. On success the returned user is stored as a logged-in phone user,
 * changeDataToCurrentUser reassigns data ownership, the push alias is set to the user id and
 * SetUserInfoActivity opens.
 */
package com.brilalia.cuotibang.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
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
import com.brilalia.cuotibang.util.NetUtils;
import com.brilalia.cuotibang.util.T;
import com.brilalia.cuotibang.util.UserInfo;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistActivity extends BaseActivity {
	@ViewInject(R.id.regist_et_phone)
	private EditText regist_et_phone;
	@ViewInject(R.id.regist_et_password)
	private EditText regist_et_password;
	@ViewInject(R.id.regist_et_checkCode)
	private EditText regist_et_checkCode;
	@ViewInject(R.id.regist_bt_getID)
	private Button regist_bt_getID;

	@ViewInject(R.id.ib_back)
	private ImageButton ib_back;
	@ViewInject(R.id.tv_title)
	private TextView tv_title;
	@ViewInject(R.id.bt_right)
	private Button regist_bt_login;

	private Context context;
	/**
	 * 60000 ms in total with a tick every 1000 ms; the button stays disabled during the run and
	 * shows whole seconds left, e.g. 42700 ms remaining shows "42秒".
	 */
	TimeCount time = new TimeCount(60000, 1000);// 构造CountDownTimer对象

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regist);
		context = this;
		// Registered under "regist", the key that the back button, the login button and
		// onBackPressed all pass to destroyGroup.
		addActToGroup("regist", this);
		ViewUtils.inject(this);

		initHead();
	}

	private void initHead() {
		ib_back.setVisibility(View.VISIBLE);
		tv_title.setVisibility(View.VISIBLE);
		tv_title.setText("手机注册");
		regist_bt_login.setVisibility(View.VISIBLE);
		regist_bt_login.setText("登录");
		// The login button opens no screen itself; like back, it closes the "regist" group and
		// this activity.
		ib_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				destroyGroup("regist");
				myfinish();
			}
		});
		regist_bt_login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				destroyGroup("regist");
				myfinish();
			}
		});
	}

	@OnClick({ R.id.regist_bt_getID, R.id.regist_bt_submit })
	public void clickMethod(View view) {
		switch (view.getId()) {
		case R.id.regist_bt_getID:
			getCaptcha();
			break;
		case R.id.regist_bt_submit:
			registSubmit();
			break;
		}
	}

	/**
	 * Only a number accepted by Common.isMobile is sent; the countdown starts only after the
	 * server confirms, so a failed request leaves the button usable.
	 */
	private void getCaptcha() {
		String phoneNum = regist_et_phone.getText().toString();
		if (!Common.isMobile(phoneNum)) {
			T.show(context, "请输入正确的手机号码", Toast.LENGTH_SHORT);
		} else {

			RequestParams params = new RequestParams();
			params.addBodyParameter("username", phoneNum);
			CHttpUtils cHttpUtils = new CHttpUtils(RegistActivity.this) {
				@Override
				public void RequestCallBackOk(Boolean isOk,
						JSONObject jsonObject) {
					if (isOk) {
						time.start();
						T.show(context, "验证码发送成功,请注意接收", Toast.LENGTH_SHORT);
					}
				}
			};
			cHttpUtils.execute(HttpRequest.HttpMethod.POST,
					getString(R.string.getRegistIdcode), params);
		}
	}

	/**
	 * Checks run in order and stop at the first failure, each showing one toast: phone format,
	 * non-empty password, length 6 to 16 (5 characters fails, 16 passes), Common.isPassword, a
	 * captcha of exactly 6 characters, then network.
	 */
	private void registSubmit() {
		final String username = regist_et_phone.getText().toString().trim();
		final String password = regist_et_password.getText().toString().trim();
		final String captcha = regist_et_checkCode.getText().toString().trim();
		if (!Common.isMobile(username)) {
			T.show(context, "请输入正确的手机号码", Toast.LENGTH_SHORT);// 验证
		} else if (TextUtils.isEmpty(password)) {
			T.show(context, "请输入密码", Toast.LENGTH_SHORT);
		} else if (password.length() <6 || password.length() > 16) {
			T.show(context, "密码支持6到16位字符", Toast.LENGTH_SHORT);
		} else if (!Common.isPassword(password)) {
			T.show(context, "密码仅支持字母和数字", Toast.LENGTH_SHORT);
		} else if (captcha.length()!= 6) {
			T.show(context, "请输入6位验证码", Toast.LENGTH_SHORT);
		} else if (!NetUtils.isConnected(context)) {
			T.show(context, "检测不到网络，请检查网络设置", Toast.LENGTH_SHORT);// 验证
		} else {
			// checkCapture runs from the guest-creation callback, so userInfo.visitorId is read
			// only after that step reports back, whatever createdOk says.
			new CreatGuestorUtils(RegistActivity.this) {
				@Override
				public void creaedInfoOk(boolean createdOk) {
					checkCapture(username, password, captcha);
				}
			}.createdGuestorInfo();
		}
	}

	private void checkCapture(String username, String password,
			final String captcha) {
		RequestParams SubmitParams = new RequestParams();
		SubmitParams.addBodyParameter("username", username);
		SubmitParams.addBodyParameter("password", password);
		SubmitParams.addBodyParameter("visitorId", userInfo.visitorId);
		SubmitParams.addBodyParameter("captcha", captcha);
		CHttpUtils cHttpUtils = new CHttpUtils(RegistActivity.this) {
			@Override
			public void RequestCallBackOk(Boolean isOk, JSONObject jsonObject) {
				if (isOk) {
					try {
						userInfo.Json2DBUser(jsonObject.getJSONObject("data"));
						// 标记为登陆
						userInfo.isLogin = true;
						// Login state is set before update() persists it, so
						// changeDataToCurrentUser and the push alias read the new user's id.
						userInfo.loginType = UserInfo.TYPE_PHONELOGIN;
						userInfo.update();
						changeDataToCurrentUser();
						if (userInfo.isLogin) {
							// The push alias is the user id; the result callback does nothing.
							JPushInterface.setAlias(getApplicationContext(),
									userInfo.userId, new TagAliasCallback() {
										@Override
										public void gotResult(int arg0,
												String arg1, Set<String> arg2) {
										}
									});
							JPushInterface.init(RegistActivity.this);
						}
						openActivity(SetUserInfoActivity.class);
						startAnimationLeftToRight();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		};
		cHttpUtils.execute(HttpRequest.HttpMethod.POST, getString(R.string.registurl),
				SubmitParams);
	}

	 /**
	  * Inner class so its callbacks can reach regist_bt_getID; onTick disables it and shows the
	  * seconds left, onFinish enables it again for a new request.
	  */
	 class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			regist_bt_getID.setText("重新获取");
			regist_bt_getID.setEnabled(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			regist_bt_getID.setEnabled(false);
			regist_bt_getID.setText(millisUntilFinished / 1000 + "秒");
		}
	}

	/**
	 * 修改数据所属（创建用户和用户登录之后，需要)
	 */
	private void changeDataToCurrentUser() {
		WrongTopicInfoDAO wrongDao = new WrongTopicInfoDAO(this);
		wrongDao.updataVisitorData(userInfo.userId, userInfo.grade);
	}

	@Override
	public void onBackPressed() {
		// Closes the registration group before the default back handling runs.
		destroyGroup("regist");
		myfinish();
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// The countdown must not outlive the screen whose button it updates.
		time.cancel();
		super.onDestroy();
	}
	
}
