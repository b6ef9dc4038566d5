/*
 * Drives the settings screen: change password, check for updates, about-us, and logout behind a
 * confirmation popup. initView shows the change-password row only for logged-in users whose
 * loginType is TYPE_PHONELOGIN, and enables logout only when logged in. It runs again in onResume,
 * so these controls follow login-state changes made on other screens. Confirming logout sends a
 * GET to the exit endpoint and immediately clears the local session in userInfo without waiting
 * for the reply. It then saves, broadcasts ACTION_LOGOUT, opens the login screen and finishes.
 */
package com.brilalia.cuotibang.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brilalia.cuotibang.BaseActivity;
import com.brilalia.cuotibang.R;
import com.brilalia.cuotibang.util.CHttpUtils;
import com.brilalia.cuotibang.util.DensityUtils;
import com.brilalia.cuotibang.util.MessageRecieveManager;
import com.brilalia.cuotibang.util.ScreenUtils;
import com.brilalia.cuotibang.util.ShowRedPoint;
import com.brilalia.cuotibang.util.T;
import com.brilalia.cuotibang.util.UmengP;
import com.brilalia.cuotibang.util.UserInfo;
import com.brilalia.cuotibang.util.Version2;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class SettingActivity extends BaseActivity implements View.OnClickListener {

	@ViewInject(R.id.ib_back)
	private ImageButton ib_back;
	@ViewInject(R.id.tv_title)
	private TextView tv_title;
	
	@ViewInject(R.id.setting_rl_revise_password)
	private RelativeLayout setting_rl_revise_password;
	@ViewInject(R.id.setting_rl_check_updata)
	private RelativeLayout setting_rl_check_updata;
	@ViewInject(R.id.setting_rl_aboutus)
	private RelativeLayout setting_rl_aboutus;
	@ViewInject(R.id.setting_bt_exitcount)
	private Button setting_bt_exitcount;
	@ViewInject(R.id.tv_hasNewVersion)
	private TextView tv_hasNewVersion;

	private Context context;
	/**
	 * Created by initExit on the first logout tap and reused after that.
	 */
	private PopupWindow popupExit;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		ViewUtils.inject(this);
		context = this;
		// The update row is handed to ShowRedPoint here, and onResume asks it to refresh each time
		// the screen comes back.
		ShowRedPoint.getPoint(context).setSetting(setting_rl_check_updata);
		initHead();
		initView();
	}

	private void initHead() {
		ib_back.setVisibility(View.VISIBLE);
		tv_title.setVisibility(View.VISIBLE);
		tv_title.setText("设置");
		
		ib_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myfinish();
			}
		});
	}

	private void initView() {
		// Three cases: not logged in hides the row and disables logout; a phone login shows the
		// row; any other login type hides it.
		if (userInfo.isLogin) {
			setting_bt_exitcount.setEnabled(true);
			// 111: 账号密码登录的用户
			if(userInfo.loginType == UserInfo.TYPE_PHONELOGIN){
				setting_rl_revise_password.setVisibility(View.VISIBLE);
			}else{
				setting_rl_revise_password.setVisibility(View.GONE);
			}
		}else{
			setting_rl_revise_password.setVisibility(View.GONE);
			setting_bt_exitcount.setEnabled(false);
		}
	}
	
	@OnClick({ R.id.setting_rl_revise_password,R.id.setting_rl_check_updata,R.id.setting_rl_aboutus,R.id.setting_bt_exitcount })
	public void clickMethod(View view) {
		switch (view.getId()) {
		case R.id.setting_rl_revise_password:
			openActivity(ModifyPasswordActivity.class);
			startAnimationLeftToRight();
			break;
		case R.id.setting_rl_check_updata:
			new Version2(context, true).getVersionInfo();
			break;
		case R.id.setting_rl_aboutus:
			openActivity(AboutUsActivity.class);
			startAnimationLeftToRight();
			break;
		case R.id.setting_bt_exitcount:
			if (popupExit == null)
				initExit();
			// The dim is applied before showing, and the dismiss listener undoes it. So every path
			// that closes the popup (confirm, cancel or an outside tap) restores the background.
			ScreenUtils.toggleScreenBackground(SettingActivity.this, false);
			popupExit.showAtLocation(view, Gravity.CENTER, 0, 0);
			break;
		default:
			break;
		}
	}

	private void initExit() {
		View inflate = View.inflate(context, R.layout.pop_setting_exit, null);
		Button exit_cofirm = (Button) inflate.findViewById(R.id.exit_confirm);
		exit_cofirm.setOnClickListener(this);
		Button exit_cancel = (Button) inflate.findViewById(R.id.exit_cancel);
		exit_cancel.setOnClickListener(this);
		
		// 230dp wide. Focusable, a background drawable and outside-touchable together let a tap
		// outside dismiss the popup.
		popupExit = new PopupWindow(inflate,DensityUtils.dp2px(context, 230), android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		popupExit.setFocusable(true);
		popupExit.setBackgroundDrawable(new BitmapDrawable());
		popupExit.setOutsideTouchable(true);
		popupExit.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				ScreenUtils.toggleScreenBackground(SettingActivity.this, true);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.exit_confirm:
			RequestParams params = new RequestParams();
			CHttpUtils cHttpUtils = new CHttpUtils(this) {
				
				@Override
				public void RequestCallBackOk(Boolean isOk, JSONObject jsonObject) {
					if(isOk){
						
					}
				}
			};
			// The callback ignores the result, and the local logout below runs right away, whether
			// or not the server is reached.
			cHttpUtils.execute(HttpRequest.HttpMethod.GET, getString(R.string.exitLogin), params);
			
			userInfo.Cookie = "";
			userInfo.rememberMe = "";
			userInfo.sid = "";
			userInfo.grade = "UNKNOWN";
			userInfo.nickname = "";
			userInfo.username = "";
			// The userId falls back to visitorId instead of being blanked.
			userInfo.userId = userInfo.visitorId;
			userInfo.isLogin = false;
			// 112: 游客
			userInfo.loginType = UserInfo.TYPE_NOTLOGIN;
			// Saved only after every field is reset, and the logout broadcast goes out only after
			// this save.
			userInfo.update();
			
			Intent intent = new Intent();
			intent.setAction(MessageRecieveManager.ACTION_LOGOUT);
			sendBroadcast(intent);
			T.show(context, "已退出登录", Toast.LENGTH_SHORT);
			// Dismissing here runs the listener that restores the background before the screen
			// moves to login.
			popupExit.dismiss();
			openActivity(LoginActivity.class);
			myfinish();
			break;
		case R.id.exit_cancel:
			popupExit.dismiss();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-runs initView so the password row and logout button match a login state that changed
		// while this screen was hidden.
		ShowRedPoint.getPoint(context).updataRedPoint();
		// Paired with onPageEnd in onPause under the same page key.
		MobclickAgent.onPageStart(UmengP.setting);
		initView();
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(UmengP.setting);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		myfinish();
	}
}
