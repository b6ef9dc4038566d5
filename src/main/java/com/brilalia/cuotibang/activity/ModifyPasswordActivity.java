/*
 * Lets a logged-in user change the password: it validates the old and new entries and POSTs them
 * with userInfo.userId to the modifyPassword URL through CHttpUtils. On success it shows a toast
 * and closes. ViewUtils.inject both fills the annotated fields and binds clickMethod to the submit
 * button, and the header back button and the system back key both leave through myfinish.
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

public class ModifyPasswordActivity extends BaseActivity {
	@ViewInject(R.id.tv_title)
	private TextView tv_title;
	@ViewInject(R.id.ib_back)
	private ImageButton ib_back;

	/* 旧密码 */
	@ViewInject(R.id.modify_et_oldpw)
	private EditText modify_et_oldpw;
	/* 新密码 */
	@ViewInject(R.id.modify_et_newpw)
	private EditText modify_et_newpw;
	/* 提交 */
	@ViewInject(R.id.modify_bt_submit)
	private Button modify_bt_submit;

	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modifypw);
		// Must follow setContentView so the annotated views exist; initHead reads ib_back and
		// tv_title, so it runs after.
		ViewUtils.inject(this);
		context = this;

		initHead();
	}

	private void initHead() {
		ib_back.setVisibility(View.VISIBLE);
		tv_title.setVisibility(View.VISIBLE);

		tv_title.setText("修改密码");

		ib_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				myfinish();
			}
		});
	}

	/**
	 * Bound by xUtils from the id list, so it must stay public; only the submit id is handled.
	 */
	@OnClick({ R.id.modify_bt_submit })
	public void clickMethod(View v) {
		switch (v.getId()) {
		case R.id.modify_bt_submit:
			String oldPassword = modify_et_oldpw.getText().toString();
			String newPassword = modify_et_newpw.getText().toString();

			// Checks stop at the first failure; a new password "12345" (5 chars) or one of 17
			// chars gets the length toast, and one of 6 to 16 chars is then passed to
			// Common.isPassword.
			if (TextUtils.isEmpty(oldPassword)) {
				T.show(this, "请输入旧密码", Toast.LENGTH_SHORT);
			} else if (TextUtils.isEmpty(newPassword)) {
				T.show(this, "请输入新密码", Toast.LENGTH_SHORT);
			} else if (newPassword.length() < 6 || newPassword.length() > 16) {
				T.show(this, "密码支持6到16位字符", Toast.LENGTH_SHORT);
			} else if (!Common.isPassword(newPassword)) {
				T.show(this, "密码仅支持字母和数字", Toast.LENGTH_SHORT);
			} else {
				RequestParams params = new RequestParams();
				params.addBodyParameter("oldPassword", oldPassword);
				params.addBodyParameter("newPassword", newPassword);
				// Identifies the account through the inherited userInfo, so a logged-in user is
				// assumed.
				params.addBodyParameter("userId", userInfo.userId);

				CHttpUtils cHttpUtils = new CHttpUtils(this) {

					@Override
					public void RequestCallBackOk(Boolean isOk, JSONObject obj) {
						// On failure nothing happens here and the screen stays open with the
						// entries kept, so the user can retry.
						if (isOk) {
							T.show(ModifyPasswordActivity.this, "密码修改成功",
									Toast.LENGTH_SHORT);
							myfinish();
						}
					}
				};
				cHttpUtils.isUpdataRememberMe(true);
				cHttpUtils.execute(HttpRequest.HttpMethod.POST,
						getString(R.string.modifyPassword), params);
			}

			break;
		}
	}

	/**
	 * Routes the system back key through myfinish so it leaves the same way as the header back
	 * button.
	 */
	@Override
	public void onBackPressed() {
		myfinish();
	}
}
