/*
 * Runs the home screen, where a drag-open side menu sits over a container that swaps among four
 * fragments and shows red-point badges. onCreate injects the views, hands the badge views to
 * ShowRedPoint, wires the drawer, shows the main fragment, checks the version and registers a
 * receiver. A second later it opens the drawer if a restart left the "Transfer_mess" flag in the
 * "APP_info" preferences. QQ login runs through onClickMethod, then getUserInfo, guest creation, a
 * server login and loginResult. loginResult broadcasts ACTION_LOGIN, which this activity's own
 * receiver turns into a saveQuestion sync. State is shared through userInfo, fromFragment and
 * static flags on ShowRedPoint and isMainFragment.
 */
package com.brilalia.cuotibang.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.brilalia.cuotibang.R;
import com.brilalia.cuotibang.dao.QuestionInfoDAO;
import com.brilalia.cuotibang.dao.WrongTopicInfoDAO;
import com.brilalia.cuotibang.entity.QuestionInfo;
import com.brilalia.cuotibang.fragment.MainFragment;
import com.brilalia.cuotibang.fragment.MessageFragment;
import com.brilalia.cuotibang.fragment.MyaskFragment;
import com.brilalia.cuotibang.fragment.StatisticsFragment;
import com.brilalia.cuotibang.myenum.QuestionStatusEnum;
import com.brilalia.cuotibang.util.CHttpUtils;
import com.brilalia.cuotibang.util.Common;
import com.brilalia.cuotibang.util.CreatGuestorUtils;
import com.brilalia.cuotibang.util.MessageRecieveManager;
import com.brilalia.cuotibang.util.ShowRedPoint;
import com.brilalia.cuotibang.util.T;
import com.brilalia.cuotibang.util.UmengP;
import com.brilalia.cuotibang.util.UserInfo;
import com.brilalia.cuotibang.util.Version2;
import com.brilalia.cuotibang.view.DragLayout;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.nineoldandroids.view.ViewHelper;
import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends FragmentActivity{
	// 侧边栏视图
	@ViewInject(R.id.home_rl_Login)
	private RelativeLayout home_rl_Login;
	@ViewInject(R.id.home_rl_notLogin)
	private RelativeLayout home_rl_notLogin;
	@ViewInject(R.id.home_tv_user_wronginfo)
	private TextView home_tv_user_wronginfo;

	// 显示小红点
	@ViewInject(R.id.mian_ib_back)
	private ImageButton mian_ib_back;
	@ViewInject(R.id.redpoint_wrong)
	private TextView redpoint_wrong;
	@ViewInject(R.id.redpoint_ask)
	private TextView redpoint_ask;
	@ViewInject(R.id.redpoint_setting)
	private TextView redpoint_setting;
	@ViewInject(R.id.redpoint_message)
	private TextView redpoint_message;

	// 其他布局主view
	@ViewInject(R.id.main_rl_title)
	private RelativeLayout main_rl_title;
	@ViewInject(R.id.dl)
	private DragLayout dl;
	@ViewInject(R.id.title_ll_container)
	private LinearLayout title_ll_container;
	@ViewInject(R.id.tv_home_title)
	private TextView tv_home_title;
	@ViewInject(R.id.left_username)
	private TextView left_username;

	/**
	 * Set to this activity in onCreate so that anonymous listeners and DAOs created later can use
	 * it.
	 */
	private Context context;
	/**
	 * Time of the last back press in milliseconds; it starts at zero, so the first press always
	 * shows the exit hint.
	 */
	private long mExitTime;
	// fragment的全局变量
	private MainFragment mainFragment;
	private MyaskFragment myaskFragment;
	private StatisticsFragment statisticsFragment;
	private MessageFragment messageFragment;
	/**
	 * The fragment now visible. switchContent hides it and then replaces it, and it stays null
	 * only until initView runs.
	 */
	Fragment fromFragment;
	private FragmentManager fm;
	FragmentTransaction ft;
	private UserInfo userInfo;
	protected static final int SET_USERINFO = 4;
	/**
	 * Static, so its value outlives this instance. It is set true only when the main fragment is
	 * picked from the menu and false for the other three pages.
	 */
	public static Boolean isMainFragment = true;
	/**
	 * Created lazily by updata on the first logged-in refresh and reused afterwards.
	 */
	WrongTopicInfoDAO wrongDao;
	
	// 腾讯QQ登录API
	private Tencent mTencent;
	private String nickname;
	/**
	 * Only ever set to true, inside the QQ server-login callback; loginResult reads it to choose
	 * the stored login type.
	 */
	private boolean isQQLogin=false;
	private static final String AppID = "YOUR_QQ_APP_ID";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		context = this;
		userInfo = UserInfo.getUserInfo(this);
		// Must run before initRedPointView and initDragLayout, because both read the injected view
		// fields, which are null until this call.
		ViewUtils.inject(this);
		// 添加小红点到控件
		initRedPointView();
		// 添加fragment管理者对象
		fm = getSupportFragmentManager();
		// 添加侧边栏监听
		initDragLayout();
		// 添加主界面的Fragment
		initView();
		// 取得检查更新的结果
		Version2 version2 = new Version2(context, false);
		version2.getVersionInfo();
		// 注册广播接受者
		registerBoradcastReceiver();
		// Delayed check of a flag the receiver writes before restarting. Clearing it with commit
		// makes the drawer open only once per restart.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				// 需要时打开侧边栏
				SharedPreferences userSp = HomeActivity.this
						.getSharedPreferences("APP_info",
								Context.MODE_PRIVATE);
				if (userSp.getBoolean("Transfer_mess", false)) {
					ShowRedPoint.is_homeMessage = true;
					ShowRedPoint.getPoint(HomeActivity.this).updataRedPoint();
					dl.open();
					SharedPreferences.Editor edit = userSp.edit();
					edit.putBoolean("Transfer_mess", false);
					edit.commit();
				}

			}
		}, 1000);

	}

	/**
	 * Listens for four actions on one receiver; the registration is undone in onDestroy.
	 */
	private void registerBoradcastReceiver() {
		IntentFilter myIntentFilter = new IntentFilter();
		// 启动管理员的广播
		myIntentFilter.addAction(MessageRecieveManager.ACTION_Manager);
		// 关闭通知广播
		myIntentFilter
				.addAction(MessageRecieveManager.ACTION_ReviewNotification);
		// 更新主页信息
		myIntentFilter.addAction(MessageRecieveManager.ACTION_FreshHome);
		// 登录后同步问题
		myIntentFilter.addAction(MessageRecieveManager.ACTION_LOGIN);
		// 注册广播
		registerReceiver(mBroadcastReceiver, myIntentFilter);
	}

	/**
	 * Gives the five badge views to ShowRedPoint so that its updataRedPoint can later toggle them
	 * from the static flags.
	 */
	private void initRedPointView() {
		ShowRedPoint.getPoint(this).setHomeReviewToday(redpoint_wrong);
		ShowRedPoint.getPoint(this).setAsk(redpoint_ask);
		ShowRedPoint.getPoint(this).setHomeSetting(redpoint_setting);
		ShowRedPoint.getPoint(this).setMianBack(mian_ib_back);
		ShowRedPoint.getPoint(this).setHomeMessage(redpoint_message);
	}

	/**
	 * Refreshes the side panel each time the drawer opens. While dragging, the menu button fades:
	 * percent 0 gives alpha 1, 0.25 gives 0.75, and 1 hides it fully.
	 */
	private void initDragLayout() {
		dl.setDragListener(new DragLayout.DragListener() {

			@Override
			public void onOpen() {
				updata();// 更新主页信息
			}

			@Override
			public void onDrag(float percent) {
				ViewHelper.setAlpha(mian_ib_back, 1 - percent);
			}

			@Override
			public void onClose() {

			}
		});
	}

	/**
	 * Passes from as null so no hide is attempted on the very first transaction.
	 */
	private void initView() {
		mainFragment = new MainFragment();
		switchContent(null, mainFragment);
	}

	/**
	 * When logged in, counts all wrong topics and those due for review at the current time. For
	 * example, a sum of 12 and todaySum of 3 fill R.string.input_count with 12 and 3 and turn the
	 * review badge on. It runs on resume, on drawer open, on the FreshHome broadcast and after
	 * login.
	 */
	private void updata() {
		if (userInfo.isLogin) {
			home_rl_notLogin.setVisibility(View.GONE);
			home_rl_Login.setVisibility(View.VISIBLE);
			left_username.setText(userInfo.nickname);
			if (wrongDao == null)
				wrongDao = new WrongTopicInfoDAO(context);
			long sum = wrongDao.queryCount4All();
			long todaySum = wrongDao.queryCount4Review(Calendar.getInstance()
					.getTimeInMillis());
			home_tv_user_wronginfo.setText(getString(
					R.string.input_count, sum,
					todaySum));
			if (todaySum > 0) {
				ShowRedPoint.is_reviewToday = true;
			} else {
				ShowRedPoint.is_reviewToday = false;
			}
			// 显示小红点
			ShowRedPoint.getPoint(this).updataRedPoint();
			left_username.setText(userInfo.nickname);
		} else {
			home_rl_notLogin.setVisibility(View.VISIBLE);
			home_rl_Login.setVisibility(View.GONE);
		}
	}

	/**
	 * Three menu pages require login and otherwise open LoginActivity. Each fragment is created
	 * once on first use and reused after that.
	 */
	@OnClick({ R.id.mian_ib_back, R.id.iv_qq_login, R.id.lm_rl_mineWB,
			R.id.lm_rl_mineQB, R.id.lm_rl_minestatistical, R.id.lm_rl_message,
			R.id.home_ll_setting, R.id.home_ll_suggest, R.id.iv_phone_login,
			R.id.home_ll_userinfo })
	public void onClickMethod(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.mian_ib_back:
			dl.open();
			MobclickAgent.onEvent(this, UmengP.wrong_ib_back);
			break;
		case R.id.iv_phone_login:
			intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
			break;
		case R.id.iv_qq_login:
			// Builds a new Tencent instance on every tap. Only onComplete acts, taking the openid
			// from the response and passing it to getUserInfo; errors and cancel do nothing.
			mTencent=Tencent.createInstance(AppID, getApplicationContext());
			mTencent.login(this, "all", new IUiListener() {
				
				@Override
				public void onError(UiError arg0) {
				
				}
				
				@Override
				public void onComplete(Object arg0) {
					final JSONObject jresp = (JSONObject) arg0;
	                try {
						String openid = jresp.getString("openid");
						getUserInfo(openid);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				@Override
				public void onCancel() {
					
				}
			});
			
			break;
		case R.id.home_ll_userinfo:
			Intent setUserInfoIntent = new Intent(this, ModifyUserInfo.class);
			startActivity(setUserInfoIntent);
			break;
		case R.id.lm_rl_mineWB:
			// 更换
			if (mainFragment == null) {
				mainFragment = new MainFragment();
			}
			// The main page needs no login and shows the title container instead of the text
			// title.
			switchContent(fromFragment, mainFragment);
			isMainFragment = true;
			tv_home_title.setVisibility(View.GONE);
			title_ll_container.setVisibility(View.VISIBLE);
			dl.close();
			break;
		case R.id.lm_rl_mineQB:
			if (userInfo.isLogin) {
				// 更换
				if (myaskFragment == null) {
					myaskFragment = new MyaskFragment();
				}
				switchContent(fromFragment, myaskFragment);
				isMainFragment = false;
				tv_home_title.setText("我的提问");
				tv_home_title.setVisibility(View.VISIBLE);
				title_ll_container.setVisibility(View.GONE);
				dl.close();
			} else {
				intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
				T.show(this, "请先登录", Toast.LENGTH_SHORT);
			}
			break;
		case R.id.lm_rl_message:
			// The message badge is cleared before the login check, so even a logged-out tap clears
			// it.
			ShowRedPoint.is_homeMessage = false;
			ShowRedPoint.getPoint(this).updataRedPoint();
			if (userInfo.isLogin) {
				// 更换
				if (messageFragment == null) {
					messageFragment = new MessageFragment();
				}
				switchContent(fromFragment, messageFragment);
				isMainFragment = false;
				tv_home_title.setText("我的消息");
				tv_home_title.setVisibility(View.VISIBLE);
				title_ll_container.setVisibility(View.GONE);
				dl.close();
			} else {
				intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
				T.show(this, "请先登录", Toast.LENGTH_SHORT);
			}
			break;
		case R.id.lm_rl_minestatistical:

			if (userInfo.isLogin) {
				// 更换
				if (statisticsFragment == null) {
					statisticsFragment = new StatisticsFragment();
				}
				switchContent(fromFragment, statisticsFragment);
				isMainFragment = false;
				tv_home_title.setText("录入统计");
				tv_home_title.setVisibility(View.VISIBLE);
				title_ll_container.setVisibility(View.GONE);
				dl.close();

			} else {
				intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
				T.show(this, "请先登录", Toast.LENGTH_SHORT);
			}
			break;
		case R.id.home_ll_suggest:
			intent = new Intent(this, SuggestActivty.class);
			startActivity(intent);
			break;
		case R.id.home_ll_setting:
			intent = new Intent(this, SettingActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	// 创建广播接收器
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		// ACTION_Manager stores Transfer_mess as true before restarting, so the new instance's
		// delayed check opens the drawer. ReviewNotification only restarts, FreshHome refreshes
		// the panel, and LOGIN syncs questions, including the broadcast that loginResult sends.
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action
					.equals(MessageRecieveManager.ACTION_Manager)) {
				SharedPreferences userSp = HomeActivity.this
						.getSharedPreferences("APP_info",
								Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = userSp.edit();
				edit.putBoolean("Transfer_mess", true);
				edit.commit();
				restartApplication();
			} else if (action
					.equals(MessageRecieveManager.ACTION_ReviewNotification)) {
				// 重启应用
				restartApplication();
			} else if (action.equals(MessageRecieveManager.ACTION_FreshHome)) {
				// 更新主页的信息
				updata();
			}else if(action.equals(MessageRecieveManager.ACTION_LOGIN)){
				// 同步问题
				saveQuestion();
			}
		}
	};

	// 保存同步问题返回的结果
	public void saveQuestion() {
		// Filled by the callback; declared final so the anonymous CHttpUtils subclass can capture
		// it.
		final List<QuestionInfo> questionList = new ArrayList<QuestionInfo>();
		RequestParams params = new RequestParams();
		// The request sends the stored cookie and userId as a POST to getQuestionList; the
		// response's data.list array becomes QuestionInfo rows.
		params.addHeader("Cookie", userInfo.Cookie);
		params.addHeader("Requested-With", "Terminal");
		params.addBodyParameter("userId", userInfo.userId);
		CHttpUtils cHttpUtils = new CHttpUtils(this) {
			
			@Override
			public void RequestCallBackOk(Boolean isOk, JSONObject jsonObject) {
				if (isOk) {
					try {
						JSONObject ListJson = jsonObject.getJSONObject("data");
						JSONArray jsonArray = ListJson.getJSONArray("list");
						for (int i = 0; i < jsonArray.length(); i++) {
							QuestionInfo questionInfo = new QuestionInfo();
							JSONObject quedtionJson = jsonArray
									.getJSONObject(i);
							// 问题Id
							String questionId = quedtionJson
									.getString("questionId");
							// 创建者ID
							String belongUserId = quedtionJson
									.getString("belongUserId");
							// 错题的图片ID
							String photoId = quedtionJson.getString("photoId");
							// 错题的年级
							String belongGrade = quedtionJson
									.getString("belongGrade");
							// 错题的科目
							String belongSubject = quedtionJson
									.getString("belongSubject");
							// 问题的备注
							String remark = quedtionJson.getString("remark");
							// 问题的状态
							String questionStatus = quedtionJson
									.getString("questionStatus");
							// 问题是否有新答案
							Boolean hasNewAnswer = quedtionJson
									.getBoolean("hasNewAnswer");
							// 问题的创建时间
							Long createTime = quedtionJson
									.getLong("createTime");
							// changeTime may be JSON null. In that case org.json returns
							// JSONObject.NULL, whose string form is "null", so the field is left
							// unset rather than parsed.
							Object objectLong = quedtionJson
									.get("changeTime");
							Long changeTime = null;
							if (objectLong != null) {
								String valueOf = String.valueOf(objectLong);
								if (!valueOf.equals("null")) {
									changeTime = Long.valueOf(valueOf);
								}
							}
							questionInfo.setId(questionId);
							questionInfo.setUserId(belongUserId);
							questionInfo.setPhotoId(photoId);
							questionInfo.setGrade(belongGrade);
							questionInfo.setSubject(belongSubject);
							questionInfo.setRemark(remark);
							questionInfo.setCreateTime(createTime);
							if (changeTime != null) {
								questionInfo.setChangeTime(changeTime);
							}
							questionInfo.setHasNewAnswer(hasNewAnswer);
							questionInfo.setStatus(questionStatus);
							// Sort order comes from the status through QuestionStatusEnum, so rows
							// with the same status share an order value.
							questionInfo
									.setOrder(QuestionStatusEnum
											.instanceOf(questionStatus)
											.getOrder());
							questionList.add(questionInfo);
						}
						QuestionInfoDAO questionDao = new QuestionInfoDAO(
								HomeActivity.this);
						// Saves only when the server returned rows. The ask badge then follows
						// whether any stored question has an answer.
						if (questionList != null && questionList.size() > 0)
							questionDao.saveOrUpdateAll(questionList);
						ShowRedPoint.is_ask = questionDao.hasAnswer();
						ShowRedPoint.getPoint(HomeActivity.this)
								.updataRedPoint();
					} catch (JSONException e) {

					}
				}
			}
		};
		// Runs asynchronously, and the overridden RequestCallBackOk handles the response.
		cHttpUtils.execute(HttpRequest.HttpMethod.POST,
				getString(R.string.getQuestionList), params);
	}

	/**
	 * 获取用户信息
	 */
	public void getUserInfo(final String openid) {
		// Reads the token from the mTencent set during the login tap, so this must run only after
		// that login completed.
		QQToken qqToken = mTencent.getQQToken();
		com.tencent.connect.UserInfo TTuserInfo = new com.tencent.connect.UserInfo(this, qqToken);
		TTuserInfo.getUserInfo(new IUiListener() {

			@Override
			public void onError(UiError arg0) {
				System.out.println(arg0);
			}

			@Override
			public void onComplete(Object arg0) {
				try {
					JSONObject userJson = (JSONObject) arg0;
					nickname = userJson.getString("nickname");
					// A guest record is created first. Only when created is true are qqId,
					// nickname and visitorId posted to qqloginUrl.
					new CreatGuestorUtils(HomeActivity.this) {
						
						@Override
						public void creaedInfoOk(boolean created) {
							if (created) {
								RequestParams params = new RequestParams();
								params.addBodyParameter("qqId", openid);
								params.addBodyParameter("nickname",nickname);
								params.addBodyParameter("visitorId",userInfo.visitorId);
								CHttpUtils cHttpUtils = new CHttpUtils(HomeActivity.this) {
									
									@Override
									public void RequestCallBackOk(Boolean isOk,
											JSONObject jsonObject) {
										if (isOk) {
											// Set before loginResult so that it records the QQ
											// login type.
											isQQLogin=true;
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
										HomeActivity.this.getString(R.string.qqloginUrl), params);
								
							}
						}
					}.createdGuestorInfo();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onCancel() {
				System.out.println("cancel");
			}
		});
	}

	/**
	 * Stores the returned user, marks them logged in, persists them and moves guest data to them.
	 * A grade that is neither empty nor the literal "null" counts as a complete profile.
	 */
	private void loginResult(JSONObject resultMap) throws JSONException {
		this.userInfo.Json2DBUser(resultMap);
		this.userInfo.isLogin = true;
		if(isQQLogin){
			userInfo.loginType=UserInfo.TYPE_QQLOGIN;
		}else{
			userInfo.loginType=UserInfo.TYPE_PHONELOGIN;
		}
		this.userInfo.update();
		changeDataToCurrentUser();
		if (!Common.empty(userInfo.grade) && !"null".equals(userInfo.grade)) {
			// 登录极光推送
			JPushInterface.setAlias(this, userInfo.userId,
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
			sendBroadcast(intent);
			updata();
		} else {
			// Without a grade, the user goes to profile completion with the QQ nickname prefilled.
			Intent intent = new Intent(this, SetUserInfoActivity.class);
			intent.putExtra("qqUserName", nickname);
			startActivity(intent);
			T.show(this, "请完善个人信息", Toast.LENGTH_SHORT);
		}
	}

	/**
	 * 将原本用户的数据统一到现在的用户
	 */
	private void changeDataToCurrentUser() {
		// A local DAO separate from the field; it reassigns visitor wrong-topic records to the new
		// userId and grade.
		WrongTopicInfoDAO wrongDao = new WrongTopicInfoDAO(this);
		wrongDao.updataVisitorData(userInfo.userId, userInfo.grade);
	}

	private void restartApplication() {
		Intent intent = getPackageManager().getLaunchIntentForPackage(
				getPackageName());
		// CLEAR_TOP makes the launch activity come to the top, with activities above it in the
		// task cleared.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	// 切换Fragment
	public void switchContent(Fragment from, Fragment to) {
		// Fragments are tagged by simple class name, so there is at most one per class. Passing
		// the same fragment as from and to does nothing, for example tapping the main page while
		// it is shown.
		if (from == null || from != to) {
			ft = fm.beginTransaction();
			// Hides by the tag of the tracked fragment, not the from argument.
			if (fromFragment != null)
				ft.hide(fm.findFragmentByTag(fromFragment.getClass()
						.getSimpleName()));
			// A fragment already added is shown again with its state kept; otherwise it is added
			// to home_container under its tag.
			if (fm.findFragmentByTag(to.getClass().getSimpleName()) != null) {
				ft.show(fm.findFragmentByTag(to.getClass().getSimpleName()));
			} else {
				ft.add(R.id.home_container, to, to.getClass().getSimpleName());
			}
			fromFragment = to;
			ft.commit();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshing here shows login changes made on other screens.
		updata();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mBroadcastReceiver);
	}

	/**
	 * 退出APP
	 */
	@Override
	public void onBackPressed() {
		// A second press within 2000 ms sends the user to the launcher instead of finishing the
		// activity. For example, presses at t=0 and t=1500 leave, while a second press at t=2500
		// only shows the hint again.
		if ((System.currentTimeMillis() - mExitTime) > 2000) {
			Common.tip(this, "再按一次  退出程序");
			mExitTime = System.currentTimeMillis();
		} else {
			Intent intent = new Intent(Intent.ACTION_MAIN);  
            intent.addCategory(Intent.CATEGORY_HOME);  
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
            startActivity(intent);
		}
	}
}
