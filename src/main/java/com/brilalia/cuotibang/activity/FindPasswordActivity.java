/*
 * Runs a two-step password recovery for a phone number. The get button posts the number to request
 * a captcha and, once the server accepts, starts a 60-second countdown that locks that button. The
 * submit button validates phone and captcha, posts both for checking, and on success stores the
 * username and opens ResetPasswordActivity with the captcha. Both requests go through CHttpUtils,
 * whose callback acts only when isOk is true.
 */
package com.brilalia.cuotibang.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.brilalia.cuotibang.BaseActivity;
import com.brilalia.cuotibang.R;
import com.brilalia.cuotibang.util.CHttpUtils;
import com.brilalia.cuotibang.util.Common;
import com.brilalia.cuotibang.util.NetUtils;
import com.brilalia.cuotibang.util.T;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import org.json.JSONObject;

/**
 * 找回密码页面
 */
public class FindPasswordActivity extends BaseActivity {

	@ViewInject(R.id.find_et_phone)
	private EditText find_et_phone;
	@ViewInject(R.id.find_et_idcode)
	private EditText find_et_idcode;
	@ViewInject(R.id.find_bt_getID)
	private Button find_bt_getID;
	@ViewInject(R.id.find_bt_submit)
	private Button find_bt_submit;
	@ViewInject(R.id.ib_back)
	private ImageButton ib_back;
	@ViewInject(R.id.tv_title)
	private TextView tv_title;

	private Context context;
	/**
	 * A countdown of 60,000 ms that ticks every 1,000 ms; it is started only after a successful
	 * captcha request.
	 */
	TimeCount time = new TimeCount(60000, 1000);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_findpassword);
		ViewUtils.inject(this);
		addActToGroup("findpw", this);
		context = this;
		initHead();
	}

	private void initHead() {
		ib_back.setVisibility(View.VISIBLE);
		tv_title.setVisibility(View.VISIBLE);
		tv_title.setText("找回密码");
		ib_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				myfinish();
			}
		});
	}

	@OnClick({ R.id.find_bt_submit, R.id.find_bt_getID })
	public void clickMethod(View view) {
		switch (view.getId()) {
		case R.id.find_bt_getID:
			getCaptcha();
			break;
		case R.id.find_bt_submit:
			// The phone number is used untrimmed while the captcha is trimmed. The empty checks
			// run before the format check, so an empty phone field shows the prompt to enter a
			// number rather than the format error.
			final String username = find_et_phone.getText().toString();
			final String captcha = find_et_idcode.getText().toString().trim();

			if (TextUtils.isEmpty(username)) {
				T.show(context, "请输入手机号码", Toast.LENGTH_SHORT);
			} else if (TextUtils.isEmpty(captcha)) {
				T.show(context, "请输入验证码", Toast.LENGTH_SHORT);
			} else if (!Common.isMobile(username)) {
				T.show(context, "请输入正确的手机号码", Toast.LENGTH_SHORT);
			} else {
				// 设置请求参数
				RequestParams params = new RequestParams();
				params.addBodyParameter("username", username);
				params.addBodyParameter("captcha", captcha);
				// 发送请求
				CHttpUtils cHttpUtils = new CHttpUtils(this) {

					@Override
					public void RequestCallBackOk(Boolean isOk, JSONObject jsonObject) {
						if (isOk) {
							userInfo.username = username;
							userInfo.update();
							Intent intent = new Intent(FindPasswordActivity.this, ResetPasswordActivity.class);
							intent.putExtra("captcha", captcha);
							FindPasswordActivity.this.startActivity(intent);
							FindPasswordActivity.this.startAnimationLeftToRight();
						}
					}
				};
				cHttpUtils.execute(HttpRequest.HttpMethod.POST, getString(R.string.checkFindPwdIdcode), params);
			}
			break;
		default:
			break;
		}
	}

	// 获取身份验证码
	private void getCaptcha() {
		String phoneNum = find_et_phone.getText().toString();
		// The format is checked before connectivity, so no request is built for a malformed
		// number.
		if (!Common.isMobile(phoneNum)) {// 如果手机号码不符合规则
			T.show(context, "请输入正确的手机号码", Toast.LENGTH_SHORT);
		} else if (!NetUtils.isConnected(context)) {
			T.show(context, "检测不到网络，请检查网络设置", Toast.LENGTH_SHORT);
		} else {// 符合则发送验证码请求
				// 设置请求参数
			RequestParams params1 = new RequestParams();
			params1.addBodyParameter("username", phoneNum);
			// 发送请求
			CHttpUtils cHttpUtils = new CHttpUtils(this) {

				@Override
				public void RequestCallBackOk(Boolean isOk, JSONObject jsonObject) {
					if (isOk) {
						// The timer starts only after a successful send, which disables the button
						// until the countdown ends.
						FindPasswordActivity.this.time.start();
						T.show(FindPasswordActivity.this.context, "验证码发送成功,请注意接收", Toast.LENGTH_SHORT);
					}
				}
			};
			cHttpUtils.execute(HttpRequest.HttpMethod.POST, getString(R.string.getFindPwdIdcode), params1);
		}
	}

	@Override
	protected void onDestroy() {
		// The countdown must not outlive the screen whose button it updates.
		time.cancel();
		super.onDestroy();
	}

	/**
	 * Drives the get-captcha button: it is disabled and shows the seconds left while running, then
	 * re-enabled with a retry label when finished.
	 */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			find_bt_getID.setText("重新获取");
			find_bt_getID.setEnabled(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			find_bt_getID.setEnabled(false);
			// Integer division drops the remainder, so 45,300 ms left is shown as "45秒".
			find_bt_getID.setText(millisUntilFinished / 1000 + "秒");
		}
	}
}
