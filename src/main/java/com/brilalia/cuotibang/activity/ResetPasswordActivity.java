/*
 * Shows the screen for entering a new password twice, checks it locally, then posts it to the
 * password-reset endpoint. The request body carries the username from the inherited userInfo, the
 * new password and a captcha taken from the launching intent. When the server reports success, the
 * screen shows a toast, calls destroyGroup with "findpw" and finishes itself. Any failed local
 * check shows a single toast and sends nothing.
 */
package com.brilalia.cuotibang.activity;

import android.content.Context;
import android.os.Bundle;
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
import com.brilalia.cuotibang.util.T;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import org.json.JSONObject;

public class ResetPasswordActivity extends BaseActivity {

	@ViewInject(R.id.ib_back)
	private ImageButton ib_back;
	@ViewInject(R.id.tv_title)
	private TextView tv_title;
	
	@ViewInject(R.id.resetpw_et_password)
	private EditText resetpw_et_password;
	@ViewInject(R.id.resetpw_et_comfirmPassword)
	private EditText resetpw_et_comfirmPassword;
	@ViewInject(R.id.resetpw_bt_submit)
	private Button resetpw_bt_submit;

	private Context context;
	/**
	 * Read from the launching intent's "captcha" extra in onCreate; it is null if the extra is
	 * absent, and it is sent as-is in the request body.
	 */
	private String captcha;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_resetpw);
		context = this;
		// Injection must follow setContentView so the annotated fields resolve against the
		// inflated layout, and it must precede initHead, which dereferences ib_back and tv_title.
		ViewUtils.inject(this);
		initHead();
		captcha = getIntent().getStringExtra("captcha");
	}

	private void initHead() {
		ib_back.setVisibility(View.VISIBLE);
		tv_title.setVisibility(View.VISIBLE);
		tv_title.setText("填写新密码");
		
		ib_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myfinish();
			}
		});
	}

	@OnClick({R.id.resetpw_bt_submit})
	public void clickMethod(View view) {
		switch (view.getId()) {
		case R.id.resetpw_bt_submit:
			resetpwSubmit();
			break;
		default:
			break;
		}
	}

	/**
	 * Only the first failing check shows a toast. Both inputs are trimmed first, so surrounding
	 * spaces are neither counted nor sent. For example, "abc" typed in both fields passes the
	 * empty and equality checks, then stops at the length check because 3 < 6.
	 */
	private void resetpwSubmit() {
		String password = resetpw_et_password.getText().toString().trim();
		String comfirmPassword = resetpw_et_comfirmPassword.getText().toString().trim();
		if (TextUtils.isEmpty(password)) {
			T.show(context, "请输入新密码", Toast.LENGTH_SHORT);
		} else if (TextUtils.isEmpty(comfirmPassword)) {
			T.show(context, "请再次输入新密码", Toast.LENGTH_SHORT);
		} else if (!password.equals(comfirmPassword)) {
			T.show(context, "两次新密码输入不一致", Toast.LENGTH_SHORT);
		} else if(password.length()<6||password.length()>16){
			T.show(context, "密码支持6到16位字符", Toast.LENGTH_SHORT);
		} else if(!Common.isPassword(password)){
			T.show(context, "密码仅支持字母和数字", Toast.LENGTH_SHORT);
		} else {// 提交修改请求
			RequestParams params = new RequestParams();
			params.addBodyParameter("username", userInfo.username);
			params.addBodyParameter("password", password);
			params.addBodyParameter("captcha", captcha);
			CHttpUtils cHttpUtils = new CHttpUtils(this) {
				
				@Override
				public void RequestCallBackOk(Boolean isOk, JSONObject jsonObject) {
					// When isOk is false nothing happens here, so the screen stays open with the
					// typed passwords for another try.
					if (isOk) {
						T.show(ResetPasswordActivity.this, "密码修改成功", Toast.LENGTH_SHORT);
						ResetPasswordActivity.destroyGroup("findpw");
						ResetPasswordActivity.this.myfinish();
					}
				}

			};
			cHttpUtils.isUpdataRememberMe(true);
			cHttpUtils.execute(HttpRequest.HttpMethod.POST, getString(R.string.backPassword), params);
		}
	}

	@Override
	public void onBackPressed() {
		myfinish();
		super.onBackPressed();
	}
}
