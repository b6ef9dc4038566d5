/*
 * Collects a nickname and a grade, either to complete a new account or, when the "isModify" extra
 * is true, to edit existing info. The grade comes from a lazily built popup of seven labels and is
 * sent as a GradeEnum constant name. On a successful post, the server's "data" object is written
 * into userInfo, which is marked complete and logged in and then saved. JPush gets the userId as
 * its alias, and a modify or login broadcast is sent before the screen finishes. isModify also
 * sets the title, shows or hides the back button, and decides whether the back key can leave.
 */
package com.brilalia.cuotibang.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.brilalia.cuotibang.BaseActivity;
import com.brilalia.cuotibang.R;
import com.brilalia.cuotibang.myenum.GradeEnum;
import com.brilalia.cuotibang.util.CHttpUtils;
import com.brilalia.cuotibang.util.DensityUtils;
import com.brilalia.cuotibang.util.KeyBoardUtils;
import com.brilalia.cuotibang.util.MessageRecieveManager;
import com.brilalia.cuotibang.util.NetUtils;
import com.brilalia.cuotibang.util.ScreenUtils;
import com.brilalia.cuotibang.util.T;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.Set;

import org.json.JSONObject;

public class SetUserInfoActivity extends BaseActivity implements View.OnClickListener {

	@ViewInject(R.id.userinfo_et_nickname)
	private EditText userinfo_et_nickname;
	@ViewInject(R.id.userinfo_et_grade)
	private TextView userinfo_et_grade;
	@ViewInject(R.id.userinfo_bt_submit)
	private Button userinfo_bt_submit;
	@ViewInject(R.id.tv_title)
	private TextView tv_title;
	@ViewInject(R.id.ib_back)
	private ImageButton ib_back;
	
	private Context context;
	/**
	 * Built on first use by initGrade and then reused; both places that open it check for null
	 * first.
	 */
	private PopupWindow popupGrade;
	private TextView grade_1;
	private TextView grade_2;
	private TextView grade_3;
	private TextView grade_4;
	private TextView grade_5;
	private TextView grade_6;
	private TextView grade_7;
	/**
	 * Overwritten in onCreate from the intent and may become null; it prefills the nickname only
	 * when non-empty.
	 */
	private String qqUserName = "";
	boolean isFromHome = false;
	/**
	 * False during first-time completion, where the back button is hidden and the back key is
	 * swallowed.
	 */
	boolean isModify = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setuserinfo);
		ViewUtils.inject(this);
		context = this;

		Intent intent = getIntent();
		qqUserName = intent.getStringExtra("qqUserName");
		isFromHome = intent.getBooleanExtra("isFromHome", false);
		isModify = intent.getBooleanExtra("isModify", false);
		if (!TextUtils.isEmpty(qqUserName)) {
			userinfo_et_nickname.setText(qqUserName);
		}
		initHead();
	}

	private void initHead() {
		tv_title.setVisibility(View.VISIBLE);
		tv_title.setText("个人信息");
		if(isModify){
			tv_title.setText("修改个人信息");
			ib_back.setVisibility(View.VISIBLE);
			ib_back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					myfinish();
				}
			});
		}else{
			ib_back.setVisibility(View.GONE);
		}
	}

	@OnClick({R.id.userinfo_et_grade, R.id.userinfo_bt_submit })
	public void clickMethod(View view) {
		
		switch (view.getId()) {
		case R.id.userinfo_et_grade:
			// Hides the soft keyboard opened by the nickname field so it does not cover the popup.
			KeyBoardUtils.closeKeybord(userinfo_et_nickname, SetUserInfoActivity.this);
			if (popupGrade == null)
				initGrade();
			// The negative y offset lifts the popup by the field's own height, so it opens over
			// the field instead of below it; a 48px field gives an offset of -48. The background
			// is dimmed next, and the dismiss listener set in initGrade undoes the dim.
			popupGrade.showAsDropDown(view, 0, -view.getHeight());
			ScreenUtils.toggleScreenBackground(SetUserInfoActivity.this, false);
			break;
		case R.id.userinfo_bt_submit:
			userinfoSubmit();
			break;
		default:
			break;
		}
	}

	private void userinfoSubmit() {
		// Stays empty until a popup item is tapped, because onClick is the only place that sets
		// this text.
		String grade = userinfo_et_grade.getText().toString();
		String nickname = userinfo_et_nickname.getText().toString();

		// Checks run in order: nickname empty, grade empty (which also opens the picker), nickname
		// length, then network. The nickname is not trimmed, so two spaces have length 2 and pass.
		if (TextUtils.isEmpty(nickname)) {
			T.show(context, "请输入昵称", Toast.LENGTH_SHORT);
		} else if (TextUtils.isEmpty(grade)) {
			T.show(context, "请选择年级", Toast.LENGTH_SHORT);
			if (popupGrade == null)
				initGrade();
			popupGrade.showAsDropDown(userinfo_et_grade, 0, -userinfo_et_grade.getHeight());
			ScreenUtils.toggleScreenBackground(SetUserInfoActivity.this, false);
		} else if (nickname.length() < 2 || nickname.length() > 12) {
			T.show(context, "昵称支持2-12位字符", Toast.LENGTH_SHORT);
		} else if (!NetUtils.isConnected(context)) {
			T.show(context, "检测不到网络，请检查网络设置", Toast.LENGTH_SHORT);
		} else {// 提交个人信息
			RequestParams params = new RequestParams();
			params.addBodyParameter("userId", userInfo.userId);
			params.addBodyParameter("nickname", nickname);
			// The chosen label is mapped back to a GradeEnum constant and the constant's name is
			// sent, so the popup labels must match the text that instanceOfText recognizes.
			params.addBodyParameter("grade", GradeEnum.instanceOfText(grade).name());//使用grade中文匹配grade枚举
			CHttpUtils cHttpUtils = new CHttpUtils(this) {
				@Override
				public void RequestCallBackOk(Boolean isOk, JSONObject jsonObject) {
					if (isOk) {
						// If any step below throws, the rest is skipped with an error message and the
						// screen stays open, even if the local user record was already changed.
						try {
							// "data" is read as a string and then parsed into its own JSONObject
							// before being copied into the local user record.
							String resultStr = jsonObject.getString("data");
							JSONObject resultMap = new JSONObject(resultStr);
							
							//更新用户信息库
							userInfo.Json2DBUser(resultMap);
							// These flags are set after Json2DBUser so they override anything
							// copied from the response, and update() then saves the whole record.
							userInfo.userInfoComplate=true;
							userInfo.isLogin=true;
							userInfo.update();
							
							SetUserInfoActivity.destroyGroup("login");
							SetUserInfoActivity.destroyGroup("regist");
							
							// Sets the JPush alias to the userId; the callback ignores the result
							// and only prints an empty line.
							JPushInterface.setAlias(SetUserInfoActivity.this, userInfo.userId, new TagAliasCallback() {
								@Override
								public void gotResult(int arg0, String arg1, Set<String> arg2) {
									System.out.println();
								}
							});
							JPushInterface.init(SetUserInfoActivity.this);

							if (isModify) {
								T.show(SetUserInfoActivity.this, "信息修改成功", Toast.LENGTH_SHORT);
								Intent intent = new Intent();
								intent.setAction(MessageRecieveManager.ACTION_MODIFY_USERINFO);
								SetUserInfoActivity.this.sendBroadcast(intent);
							}else{
								// A first-time user sees two toasts in turn: the server's
								// "message", then a greeting built from the nickname just copied
								// from the response.
								T.show(SetUserInfoActivity.this.context, jsonObject.getString("message"), Toast.LENGTH_SHORT);
								T.show(SetUserInfoActivity.this, userInfo.nickname + ":欢迎回来", Toast.LENGTH_SHORT);
								Intent intent = new Intent();
								intent.setAction(MessageRecieveManager.ACTION_LOGIN);
								SetUserInfoActivity.this.sendBroadcast(intent);
							}
							// Reached in both branches, so a successful save always closes the
							// screen.
							SetUserInfoActivity.this.myfinish();
						} catch (Exception e) {
							// Catches missing "data" or "message" keys and malformed JSON; the
							// toast replaces any further handling.
							T.show(SetUserInfoActivity.this, "返回参数异常", Toast.LENGTH_SHORT);
						}
					}
				}

			};
			cHttpUtils.execute(HttpRequest.HttpMethod.POST, getString(R.string.updataRegistInfo), params);
		}
	}

	/**
	 * Inflates the picker, 300dp wide and as tall as its content, and routes all seven labels to
	 * this activity's onClick. Focusable, a background drawable and outside-touchable together let
	 * a tap outside close the popup. The dismiss listener restores the background for every way
	 * the popup closes.
	 */
	private void initGrade() {
		View inflate = View.inflate(context, R.layout.pop_select_grade, null);
		grade_1 = (TextView) inflate.findViewById(R.id.grade_1);
		grade_2 = (TextView) inflate.findViewById(R.id.grade_2);
		grade_3 = (TextView) inflate.findViewById(R.id.grade_3);
		grade_4 = (TextView) inflate.findViewById(R.id.grade_4);
		grade_5 = (TextView) inflate.findViewById(R.id.grade_5);
		grade_6 = (TextView) inflate.findViewById(R.id.grade_6);
		grade_7 = (TextView) inflate.findViewById(R.id.grade_7);
		
		grade_1.setOnClickListener(this);
		grade_2.setOnClickListener(this);
		grade_3.setOnClickListener(this);
		grade_4.setOnClickListener(this);
		grade_5.setOnClickListener(this);
		grade_6.setOnClickListener(this);
		grade_7.setOnClickListener(this);
		
		popupGrade = new PopupWindow(inflate, DensityUtils.dp2px(this, 300), android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		popupGrade.setFocusable(true);
		popupGrade.setBackgroundDrawable(new BitmapDrawable());
		popupGrade.setOutsideTouchable(true);
		popupGrade.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				ScreenUtils.toggleScreenBackground(SetUserInfoActivity.this, true);
			}
		});
	}

	/**
	 * Each item copies its own label into the grade field and dismisses the popup, which triggers
	 * the background restore.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.grade_1:
			userinfo_et_grade.setText(grade_1.getText().toString());
			popupGrade.dismiss();
			break;
		case R.id.grade_2:
			userinfo_et_grade.setText(grade_2.getText().toString());
			popupGrade.dismiss();
			break;
		case R.id.grade_3:
			userinfo_et_grade.setText(grade_3.getText().toString());
			popupGrade.dismiss();
			break;
		case R.id.grade_4:
			userinfo_et_grade.setText(grade_4.getText().toString());
			popupGrade.dismiss();
			break;
		case R.id.grade_5:
			userinfo_et_grade.setText(grade_5.getText().toString());
			popupGrade.dismiss();
			break;
		case R.id.grade_6:
			userinfo_et_grade.setText(grade_6.getText().toString());
			popupGrade.dismiss();
			break;
		case R.id.grade_7:
			userinfo_et_grade.setText(grade_7.getText().toString());
			popupGrade.dismiss();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		// Without isModify, super is never called, so the back key cannot leave until the info is
		// submitted.
		if(isModify){
			myfinish();
		}else{
			T.show(SetUserInfoActivity.this, "请完善个人信息", Toast.LENGTH_SHORT);
		}
	}
}
