/*
 * Checks the input rules and error paths of the account screens: each bad field gives one toast
 * and sends nothing, wrong old passwords and refused sessions are handled, and session cookies are
 * parsed from response headers. It reuses AccountJobsTest's static helpers and AppTestCase's
 * server setup. Validation toasts appear during the click itself, so they are read at once with
 * getTextOfLatestToast, while server answers are awaited with waitForToast or waitForStarted. Each
 * table-driven loop retypes every field for every case, and each row reaches one rule further in
 * the order the screen checks them.
 */
package com.brilalia.cuotibang;

import static com.brilalia.cuotibang.AccountJobsTest.PW;
import static com.brilalia.cuotibang.AccountJobsTest.broadcast;
import static com.brilalia.cuotibang.AccountJobsTest.click;
import static com.brilalia.cuotibang.AccountJobsTest.serverLogin;
import static com.brilalia.cuotibang.AccountJobsTest.serverUser;
import static com.brilalia.cuotibang.AccountJobsTest.start;
import static com.brilalia.cuotibang.AccountJobsTest.text;
import static com.brilalia.cuotibang.AccountJobsTest.type;
import static com.brilalia.cuotibang.AccountJobsTest.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.brilalia.cuotibang.activity.LoginActivity;
import com.brilalia.cuotibang.activity.ModifyPasswordActivity;
import com.brilalia.cuotibang.activity.ModifyUserInfo;
import com.brilalia.cuotibang.activity.RegistActivity;
import com.brilalia.cuotibang.activity.ResetPasswordActivity;
import com.brilalia.cuotibang.activity.SetUserInfoActivity;
import com.brilalia.cuotibang.activity.SettingActivity;
import com.brilalia.cuotibang.util.CHttpUtils;
import com.brilalia.cuotibang.util.Common;
import com.brilalia.cuotibang.util.UserInfo;

import org.apache.http.Header;
import org.apache.http.message.BufferedHeader;
import org.apache.http.util.CharArrayBuffer;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubserver.AppServer;

/** The validation messages and error answers the account jobs rest on. */
public class AccountRulesTest extends AppTestCase {

	@Test
	public void registerRefusesBadInputAndSendsNothing() throws Exception {
		RegistActivity regist = start(RegistActivity.class, null);
		type(regist, R.id.regist_et_phone, "16700071001"); // a number the server would take
		click(regist, R.id.regist_bt_getID);
		// The app's own number check rejects it at both buttons, before any request.
		assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
		click(regist, R.id.regist_bt_submit);
		assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
		type(regist, R.id.regist_et_phone, "13700071001");
		// Rows follow the screen's checking order (empty password, under 6 characters, a
		// non-alphanumeric character, then a 5-digit code); each row passes every earlier rule, so
		// only its own message shows.
		String[][] cases = { { "", "123456", "请输入密码" }, { "abc12", "123456", "密码支持6到16位字符" },
				{ "abc12!", "123456", "密码仅支持字母和数字" }, { PW, "12345", "请输入6位验证码" } };
		for (String[] c : cases) {
			type(regist, R.id.regist_et_password, c[0]);
			type(regist, R.id.regist_et_checkCode, c[1]);
			click(regist, R.id.regist_bt_submit);
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
		}
		Thread.sleep(300); // time for a request, had one been sent
		// No code was ever requested for the rejected number.
		assertNull(AppServer.lastCode("16700071001"));
		assertEquals("", user().visitorId); // the guest step, which starts every submit, never ran
		assertNull(shadowOf(regist).getNextStartedActivity());
	}

	@Test
	public void loginRefusesEmptyFieldsAndSendsAnUnfinishedUserToTheProfile() throws Exception {
		String phone = "13700071002";
		// An account with no nickname or grade yet.
		serverUser(phone, null, null);
		LoginActivity login = start(LoginActivity.class, null);
		click(login, R.id.login_bt_submit);
		assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast());
		type(login, R.id.login_et_username, phone);
		click(login, R.id.login_bt_submit);
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		// As in registration, refusing empty fields leaves visitorId empty.
		assertEquals("", user().visitorId);

		type(login, R.id.login_et_password, PW);
		click(login, R.id.login_bt_submit);
		// An unfinished user is logged in but sent to the profile: login stays open and no login
		// broadcast goes out until the profile is done.
		waitForStarted(login, SetUserInfoActivity.class);
		assertFalse(login.isFinishing());
		assertTrue(user().isLogin);
		assertFalse(broadcast("com.brilalia.cuotibang.ACTION_LOGIN"));
	}

	@Test
	public void profileScreensCheckNicknameAndGrade() throws Exception {
		SetUserInfoActivity set = start(SetUserInfoActivity.class, null);
		click(set, R.id.userinfo_bt_submit);
		assertEquals("请输入昵称", ShadowToast.getTextOfLatestToast());
		type(set, R.id.userinfo_et_nickname, "小明");
		click(set, R.id.userinfo_bt_submit);
		assertEquals("请选择年级", ShadowToast.getTextOfLatestToast());
		// With a nickname but no grade, the screen toasts and opens the grade popup by itself.
		assertTrue(shadowOf(MyApplication.getInstance()).getLatestPopupWindow().isShowing());
		// Picking a grade lets the next submit reach the nickname length rule; one character is
		// under the 2-character minimum.
		AccountJobsTest.clickInPopup(R.id.grade_1);
		type(set, R.id.userinfo_et_nickname, "明");
		click(set, R.id.userinfo_bt_submit);
		assertEquals("昵称支持2-12位字符", ShadowToast.getTextOfLatestToast());

		UserInfo u = loginNewUser("13700071003", "小刚", "GRADE_7");
		// Changing to QQ login locally makes the editor show no phone number.
		u.loginType = UserInfo.TYPE_QQLOGIN;
		ModifyUserInfo modify = start(ModifyUserInfo.class, null);
		assertEquals("无", text(modify, R.id.userinfo_et_phonenum));
		// A qqUserName extra prefills the nickname field.
		assertEquals("QQ小刚", text(start(ModifyUserInfo.class, new Intent().putExtra("qqUserName", "QQ小刚")),
				R.id.userinfo_et_nickname));
		// Thirteen characters, one over the 12-character limit.
		type(modify, R.id.userinfo_et_nickname, "一二三四五六七八九十一二三");
		click(modify, R.id.userinfo_bt_submit);
		assertEquals("昵称支持2-12位字符", ShadowToast.getTextOfLatestToast());
		assertFalse(modify.isFinishing());
		// Neither profile screen closes after a refused submit.
		assertFalse(set.isFinishing());
	}

	@Test
	public void resetPasswordRefusesMismatchedOrBadPasswords() throws Exception {
		ResetPasswordActivity reset = start(ResetPasswordActivity.class, null);
		// The first row has two valid passwords that differ, so the mismatch is checked before
		// length and characters.
		String[][] cases = { { "abc123", "abc124", "两次新密码输入不一致" }, { "abc12", "abc12", "密码支持6到16位字符" },
				{ "abc12!", "abc12!", "密码仅支持字母和数字" } };
		for (String[] c : cases) {
			type(reset, R.id.resetpw_et_password, c[0]);
			type(reset, R.id.resetpw_et_comfirmPassword, c[1]);
			click(reset, R.id.resetpw_bt_submit);
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
		}
		assertFalse(reset.isFinishing());
	}

	@Test
	public void changePasswordRefusesBadInputAndAWrongOldPassword() throws Exception {
		String phone = "13700071005";
		loginNewUser(phone, "小周", "GRADE_12");
		ModifyPasswordActivity modify = start(ModifyPasswordActivity.class, null);
		// Rows in checking order: empty old password, empty new one, a new one of 4 characters,
		// then one with a symbol.
		String[][] cases = { { "", "pw4567", "请输入旧密码" }, { PW, "", "请输入新密码" }, { PW, "pw45", "密码支持6到16位字符" },
				{ PW, "pw456!", "密码仅支持字母和数字" } };
		for (String[] c : cases) {
			type(modify, R.id.modify_et_oldpw, c[0]);
			type(modify, R.id.modify_et_newpw, c[1]);
			click(modify, R.id.modify_bt_submit);
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
		}
		// Well-formed input with a wrong old password is refused by the server, and the old
		// password still works afterwards.
		type(modify, R.id.modify_et_oldpw, "wrong1");
		type(modify, R.id.modify_et_newpw, "pw4567");
		click(modify, R.id.modify_bt_submit);
		waitForToast("旧密码错误");
		assertFalse(modify.isFinishing());
		assertEquals(phone, serverLogin(phone, PW).getString("username"));

		// Under QQ login the settings screen hides the change-password row.
		user().loginType = UserInfo.TYPE_QQLOGIN;
		SettingActivity setting = start(SettingActivity.class, null);
		assertEquals(View.GONE, setting.findViewById(R.id.setting_rl_revise_password).getVisibility());
	}

	@Test
	public void aSessionTheServerRefusesLogsOut() throws Exception {
		UserInfo u = loginNewUser("13700071006", "小吴", "OTHER");
		u.visitorId = "visitor71006";
		// Both cookies are replaced by values the server does not know, so the next request that
		// needs a session is refused.
		u.sid = "sid=gone";
		u.rememberMe = "rememberMe=gone";
		u.update();
		ModifyPasswordActivity modify = start(ModifyPasswordActivity.class, null);
		type(modify, R.id.modify_et_oldpw, PW);
		type(modify, R.id.modify_et_newpw, "pw4567");
		click(modify, R.id.modify_bt_submit);
		// A refused session logs out as the exit button does: back to the visitor, then the login
		// screen.
		waitForStarted(modify, LoginActivity.class);
		assertFalse(u.isLogin);
		assertEquals("visitor71006", u.userId);
		assertEquals("UNKNOWN", u.grade);
		assertEquals(UserInfo.TYPE_NOTLOGIN, u.loginType);
		assertTrue(broadcast("com.brilalia.cuotibang.ACTION_LOGOUT"));
	}

	/**
	 * Builds an Apache header from a raw "Name: value" line, as it would arrive in a response.
	 */
	static Header header(String line) {
		CharArrayBuffer buffer = new CharArrayBuffer(line.length());
		buffer.append(line);
		return new BufferedHeader(buffer);
	}

	@Test
	public void sessionCookiesAreTakenFromTheirHeadersInAnyOrder() throws Exception {
		UserInfo u = user();
		// The callback does nothing; only the cookie handling is under test.
		CHttpUtils http = new CHttpUtils(MyApplication.getInstance()) {
			@Override
			public void RequestCallBackOk(Boolean isOk, JSONObject res) {
			}
		};
		// With this set, the rememberMe header is stored along with the sid, as the asserts below
		// check.
		http.isUpdataRememberMe(true);
		// rememberMe comes first here; each cookie is recognised by its name, not by its position.
		Header[] headers = { header("Set-Cookie: rememberMe=token7; Path=/"), header("Set-Cookie: sid=s7; Path=/") };
		http.SettingCookie(headers);
		assertEquals("sid=s7", u.sid);
		assertEquals("rememberMe=token7", u.rememberMe);
		// getSetCookie gives just the rememberMe token, without its name or attributes.
		assertEquals("token7", Common.getSetCookie(headers));

		// only a sid: the stored rememberMe stays
		http.SettingCookie(new Header[] { header("Set-Cookie: sid=s8; Path=/") });
		assertEquals("sid=s8", u.sid);
		// Cookie joins the stored rememberMe and the new sid with a semicolon.
		assertEquals("rememberMe=token7;sid=s8", u.Cookie);
	}
}
