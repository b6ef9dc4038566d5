/*
 * Drives each account job end to end through Robolectric activities against the AppServer running
 * in this JVM: registering, finishing the profile, phone and QQ login, editing the profile,
 * resetting and changing the password, and logging out. The static helpers set up accounts on the
 * server directly with post(), start activities, type into fields, click views and popups, and
 * look for broadcasts; AccountRulesTest imports them too. A click idles the main looper so that
 * work the click posted runs at once. Work that waits on a server answer runs on other threads, so
 * tests wait for it with waitFor, waitForToast or waitForStarted. The app-wide UserInfo is what
 * tests set up and check, and the QQ identity sits in Tencent's static fields, which newQQAccount
 * resets after every test.
 */
package com.brilalia.cuotibang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brilalia.cuotibang.activity.FindPasswordActivity;
import com.brilalia.cuotibang.activity.HomeActivity;
import com.brilalia.cuotibang.activity.LoginActivity;
import com.brilalia.cuotibang.activity.ModifyPasswordActivity;
import com.brilalia.cuotibang.activity.ModifyUserInfo;
import com.brilalia.cuotibang.activity.RegistActivity;
import com.brilalia.cuotibang.activity.ResetPasswordActivity;
import com.brilalia.cuotibang.activity.SetUserInfoActivity;
import com.brilalia.cuotibang.activity.SettingActivity;
import com.brilalia.cuotibang.dao.WrongTopicInfoDAO;
import com.brilalia.cuotibang.entity.WrongTopicInfo;
import com.brilalia.cuotibang.util.UserInfo;
import com.tencent.tauth.Tencent;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import stubserver.AppServer;

/** The account jobs, each driven from its screen against the stand-in server. */
public class AccountJobsTest extends AppTestCase {

	/**
	 * Password of every helper-registered user; loginNewUser in AppTestCase posts the same
	 * literal, so the two must change together.
	 */
	static final String PW = "abc123";

	/** Registers a phone user (password PW) on the server only; a null grade leaves the profile unfinished. */
	static String serverUser(String phone, String nickname, String grade) throws Exception {
		// /registurl needs the code this request makes the server create, read back below with
		// AppServer.lastCode.
		post("/getRegistIdcode", null, "username", phone);
		// This post also sets lastSid and lastRememberMe, which the profile update below depends
		// on; the userId comes from the answer's data object.
		String userId = post("/registurl", null, "username", phone, "password", PW, "captcha", AppServer.lastCode(phone))
				.getJSONObject("data").getString("userId");
		if (grade != null) {
			// Sends the cookies of the registration just made, joined rememberMe first, so the
			// update runs under that session.
			post("/updataRegistInfo", lastRememberMe + ";" + lastSid, "userId", userId, "nickname", nickname, "grade", grade);
		}
		return userId;
	}

	/** The server's answer to a phone login: its user data, or null when refused. */
	static JSONObject serverLogin(String phone, String password) throws Exception {
		JSONObject answer = post("/loginUrl", null, "username", phone, "password", password);
		// Only code 200 counts as success; a wrong password gives null, which the password tests
		// assert.
		return answer.getInt("code") == 200 ? answer.getJSONObject("data") : null;
	}

	/**
	 * setup() creates, starts and resumes the activity; tests pass null when no extras matter, or
	 * an intent some other screen started.
	 */
	static <A extends Activity> A start(Class<A> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/**
	 * Replaces the whole text, so table-driven loops need not clear a field between cases.
	 */
	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// Idling runs whatever the click posted, such as toasts and started activities, before the
		// caller checks them; work waiting on a server answer still needs waitFor.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks a view of the popup window shown last. */
	static void clickInPopup(int id) {
		// Acts on the latest popup Robolectric recorded, so the popup must already be open, e.g.
		// the grade picker that opens when the grade field is clicked.
		shadowOf(MyApplication.getInstance()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * True if any broadcast the application recorded carries the action, whatever its position or
	 * how often it was sent.
	 */
	static boolean broadcast(String action) {
		for (Intent i : shadowOf(MyApplication.getInstance()).getBroadcastIntents()) {
			if (action.equals(i.getAction())) {
				return true;
			}
		}
		return false;
	}

	static void waitFinishing(final Activity a) throws Exception {
		// Polls rather than checking once, because finish() follows a server answer that arrives
		// on another thread.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return a.isFinishing();
			}
		});
	}

	/**
	 * Stores one wrong-topic row owned by userId with grade UNKNOWN and subject MATH, so a test
	 * can later see whether login changed its owner or grade; the DAO is returned to read it back.
	 */
	static WrongTopicInfoDAO saveTopic(String id, String userId) {
		WrongTopicInfo topic = new WrongTopicInfo();
		topic.setId(id);
		topic.setUserId(userId);
		topic.setGrade("UNKNOWN");
		topic.setSubject("MATH");
		topic.setReviewNode("NODE_1");
		topic.setCreateTime(System.currentTimeMillis());
		WrongTopicInfoDAO dao = new WrongTopicInfoDAO(MyApplication.getInstance());
		dao.save(topic);
		return dao;
	}

	/**
	 * Several tests hold the returned object and read it again after the app has acted, so they
	 * depend on it reflecting the app's changes.
	 */
	static UserInfo user() {
		return UserInfo.getUserInfo(MyApplication.getInstance());
	}

	/** Tests after this one sign in to QQ as a new account of their own again. */
	@After
	public void newQQAccount() {
		// A random uppercase hex openid per test keeps a QQ login from finding an account an
		// earlier test created.
		Tencent.openid = java.util.UUID.randomUUID().toString().replace("-", "").toUpperCase();
		Tencent.nickname = "QQ用户";
	}

	@Test
	public void registerSendsCodeAndLogsTheNewUserIn() throws Exception {
		// Each test uses its own phone number so that server accounts from different tests never
		// collide.
		String phone = "13700070001";
		LoginActivity login = start(LoginActivity.class, null);
		click(login, R.id.bt_right);
		// bt_right on the login screen opens registration; the recorded intent is used to start a
		// real RegistActivity.
		RegistActivity regist = start(RegistActivity.class, shadowOf(login).getNextStartedActivity());
		type(regist, R.id.regist_et_phone, phone);
		click(regist, R.id.regist_bt_getID);
		waitForToast("验证码发送成功,请注意接收");
		assertFalse(regist.findViewById(R.id.regist_bt_getID).isEnabled());
		// Sending disables the code button and starts a countdown; 59 or 60 is accepted because
		// one tick may already have passed.
		assertTrue(text(regist, R.id.regist_bt_getID).matches("(59|60)秒"));
		// Advancing the looper clock 61 s runs the whole 60-second countdown, after which the
		// button offers a new code.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals("重新获取", text(regist, R.id.regist_bt_getID));

		type(regist, R.id.regist_et_password, PW);
		type(regist, R.id.regist_et_checkCode, AppServer.lastCode(phone));
		click(regist, R.id.regist_bt_submit);
		// A new account has no nickname or grade, so after registering and logging in the app
		// opens the profile screen.
		waitForStarted(regist, SetUserInfoActivity.class);
		assertTrue(user().isLogin);
		assertEquals(UserInfo.TYPE_PHONELOGIN, user().loginType);
		assertEquals(phone, user().username);
		// Registration stores the sid cookie, checked by its prefix.
		assertTrue(user().sid.startsWith("sid="));
		// The app's userId must equal the one the server reports for the same account.
		assertEquals(serverLogin(phone, PW).getString("userId"), user().userId);
	}

	@Test
	public void completeProfileSavesNicknameAndGradeAndClosesLoginScreens() throws Exception {
		String phone = "13700070002";
		LoginActivity login = start(LoginActivity.class, null);
		// Both login screens are open first so that the test can see finishing the profile close
		// them.
		RegistActivity regist = start(RegistActivity.class, null);
		// as registration leaves the app: logged in, no nickname or grade yet
		UserInfo u = user();
		u.userId = serverUser(phone, null, null);
		u.username = phone;
		u.isLogin = true;
		u.loginType = UserInfo.TYPE_PHONELOGIN;
		u.sid = lastSid; // registration keeps the sid only
		u.update();

		SetUserInfoActivity set = start(SetUserInfoActivity.class, null);
		// Back is ignored here: the screen stays open until the profile is complete.
		set.onBackPressed();
		assertFalse(set.isFinishing());
		type(set, R.id.userinfo_et_nickname, "小明");
		click(set, R.id.userinfo_et_grade);
		// Picking grade_2 shows 初二 and is stored as GRADE_8, as the asserts below check.
		clickInPopup(R.id.grade_2);
		assertEquals("初二", text(set, R.id.userinfo_et_grade));
		click(set, R.id.userinfo_bt_submit);
		waitFinishing(set);
		assertEquals("小明", u.nickname);
		assertEquals("GRADE_8", u.grade);
		// A fresh login returns the saved profile, showing the server kept it and not only the
		// local UserInfo.
		JSONObject onServer = serverLogin(phone, PW);
		assertEquals("小明", onServer.getString("nickname"));
		assertEquals("GRADE_8", onServer.getString("grade"));
		assertTrue(login.isFinishing());
		assertTrue(regist.isFinishing());
		assertTrue(broadcast("com.brilalia.cuotibang.ACTION_LOGIN"));
	}

	@Test
	public void phoneLoginFromTheDrawerTakesOverTheVisitorsTopics() throws Exception {
		String phone = "13700070003";
		// The account already has a finished profile on the server, while the app is still a
		// visitor whose userId equals its visitorId.
		String userId = serverUser(phone, "小红", "GRADE_9");
		UserInfo u = user();
		u.visitorId = "visitor70003";
		u.userId = u.visitorId;
		u.update();
		// Owned by the visitor; a successful login should move it to the account.
		WrongTopicInfoDAO dao = saveTopic("topic70003", u.visitorId);

		HomeActivity home = start(HomeActivity.class, null);
		click(home, R.id.iv_phone_login);
		// The drawer's phone button starts LoginActivity; the intent waitForStarted returns is
		// used to start the real screen.
		LoginActivity login = start(LoginActivity.class, waitForStarted(home, LoginActivity.class));
		type(login, R.id.login_et_username, phone);
		// A wrong password must toast an error and leave the screen open.
		type(login, R.id.login_et_password, "wrong1");
		click(login, R.id.login_bt_submit);
		waitForToast("用户名或密码错误");
		assertFalse(login.isFinishing());

		type(login, R.id.login_et_password, PW);
		click(login, R.id.login_bt_submit);
		// The greeting carries the nickname the server returned.
		waitForToast("小红:欢迎回来");
		assertTrue(login.isFinishing());
		assertTrue(u.isLogin);
		assertEquals(UserInfo.TYPE_PHONELOGIN, u.loginType);
		assertEquals(userId, u.userId);
		// Phone login stores both cookies, joined as rememberMe first and sid second.
		assertTrue(u.Cookie.startsWith("rememberMe=") && u.Cookie.contains(";sid="));
		// The visitor's topic now belongs to the account and takes its grade GRADE_9 instead of
		// UNKNOWN.
		assertEquals(userId, dao.find("topic70003").getUserId());
		assertEquals("GRADE_9", dao.find("topic70003").getGrade());
		assertTrue(broadcast("com.brilalia.cuotibang.ACTION_LOGIN"));
	}

	@Test
	public void qqLoginGreetsAKnownUserAndSendsANewOneToTheProfile() throws Exception {
		// Creates a known QQ account directly and finishes its profile under the session this QQ
		// login opened.
		post("/qqloginUrl", null, "qqId", "QQ70004KNOWN", "nickname", "老企鹅");
		// Unlike serverUser no userId is sent; the account's id is read back from the answer's
		// data.
		String userId = post("/updataRegistInfo", lastRememberMe + ";" + lastSid, "nickname", "老企鹅", "grade", "GRADE_10")
				.getJSONObject("data").getString("userId");
		// Tencent.openid is the QQ identity the next login reports, so it picks the known account.
		Tencent.openid = "QQ70004KNOWN";
		HomeActivity home = start(HomeActivity.class, null);
		click(home, R.id.iv_qq_login);
		waitForToast("老企鹅:欢迎回来");
		assertEquals(userId, user().userId);
		assertEquals(UserInfo.TYPE_QQLOGIN, user().loginType);
		// A known user lands logged in at once: the drawer's login area shows with the server's
		// nickname.
		assertEquals(View.VISIBLE, home.findViewById(R.id.home_rl_Login).getVisibility());
		assertEquals("老企鹅", text(home, R.id.left_username));

		// An openid with no account makes a new user, who is sent to the profile screen with the
		// QQ nickname filled in.
		Tencent.openid = "QQ70004NEW";
		Tencent.nickname = "小企鹅";
		LoginActivity login = start(LoginActivity.class, null);
		click(login, R.id.login_bt_qqLogin);
		Intent next = waitForStarted(login, SetUserInfoActivity.class);
		assertEquals(UserInfo.TYPE_QQLOGIN, user().loginType);
		// A new account was made, so its userId differs from the known user's.
		assertFalse(userId.equals(user().userId));
		assertEquals("小企鹅", text(start(SetUserInfoActivity.class, next), R.id.userinfo_et_nickname));
	}

	@Test
	public void editProfileFromTheDrawerSavesNicknameAndGrade() throws Exception {
		String phone = "13700070005";
		// loginNewUser gives a finished phone session without going through the login screens.
		UserInfo u = loginNewUser(phone, "小刚", "GRADE_7");
		HomeActivity home = start(HomeActivity.class, null);
		click(home, R.id.home_ll_userinfo);
		ModifyUserInfo modify = start(ModifyUserInfo.class, waitForStarted(home, ModifyUserInfo.class));
		assertEquals(phone, text(modify, R.id.userinfo_et_phonenum));
		assertEquals("小刚", text(modify, R.id.userinfo_et_nickname));
		// The editor shows the stored values; GRADE_7 displays as 初一.
		assertEquals("初一", text(modify, R.id.userinfo_et_grade));

		type(modify, R.id.userinfo_et_nickname, "大刚");
		click(modify, R.id.userinfo_et_grade);
		// Picking grade_5 is stored as GRADE_11, as checked below.
		clickInPopup(R.id.grade_5);
		click(modify, R.id.userinfo_bt_submit);
		waitFinishing(modify);
		assertEquals("大刚", u.nickname);
		assertEquals("GRADE_11", u.grade);
		JSONObject onServer = serverLogin(phone, PW);
		assertEquals("大刚", onServer.getString("nickname"));
		assertEquals("GRADE_11", onServer.getString("grade"));
	}

	@Test
	public void forgottenPasswordIsResetWithTheCode() throws Exception {
		String phone = "13700070006";
		// The account exists on the server while the app is not logged in.
		serverUser(phone, "小李", "GRADE_8");
		LoginActivity login = start(LoginActivity.class, null);
		click(login, R.id.login_tv_findpw);
		FindPasswordActivity find = start(FindPasswordActivity.class, waitForStarted(login, FindPasswordActivity.class));
		type(find, R.id.find_et_phone, phone);
		click(find, R.id.find_bt_getID);
		waitForToast("验证码发送成功,请注意接收");
		type(find, R.id.find_et_idcode, AppServer.lastCode(phone));
		click(find, R.id.find_bt_submit);
		// The reset screen is started from the intent the find screen sent, so it gets whatever
		// that screen passed on.
		ResetPasswordActivity reset = start(ResetPasswordActivity.class, waitForStarted(find, ResetPasswordActivity.class));
		type(reset, R.id.resetpw_et_password, "new789");
		type(reset, R.id.resetpw_et_comfirmPassword, "new789");
		click(reset, R.id.resetpw_bt_submit);
		waitForToast("密码修改成功");
		assertTrue(reset.isFinishing());
		// A successful reset closes both the reset and the find screen.
		assertTrue(find.isFinishing());
		// The old password is now refused and the new one works.
		assertEquals(null, serverLogin(phone, PW));
		assertEquals(phone, serverLogin(phone, "new789").getString("username"));
	}

	@Test
	public void changePasswordFromSettings() throws Exception {
		String phone = "13700070007";
		loginNewUser(phone, "小周", "GRADE_12");
		SettingActivity setting = start(SettingActivity.class, null);
		// The change-password row shows for phone logins; AccountRulesTest checks it is hidden for
		// QQ logins.
		assertEquals(View.VISIBLE, setting.findViewById(R.id.setting_rl_revise_password).getVisibility());
		click(setting, R.id.setting_rl_revise_password);
		ModifyPasswordActivity modify = start(ModifyPasswordActivity.class, waitForStarted(setting, ModifyPasswordActivity.class));
		type(modify, R.id.modify_et_oldpw, PW);
		type(modify, R.id.modify_et_newpw, "pw4567");
		click(modify, R.id.modify_bt_submit);
		waitForToast("密码修改成功");
		assertTrue(modify.isFinishing());
		assertEquals(null, serverLogin(phone, PW));
		assertEquals(phone, serverLogin(phone, "pw4567").getString("username"));
	}

	@Test
	public void logOutReturnsToTheVisitor() throws Exception {
		UserInfo u = loginNewUser("13700070008", "小吴", "OTHER");
		u.visitorId = "visitor70008";
		// Kept before logout so the server can be asked later whether this session still works.
		final String cookie = u.Cookie;
		saveTopic("topic70008", u.userId);
		HomeActivity home = start(HomeActivity.class, null);
		ListView reviews = (ListView) home.findViewById(R.id.review_lv);
		// The home review list shows the user's one topic; after logout it empties, as the visitor
		// owns none.
		assertEquals(1, reviews.getAdapter().getCount());
		click(home, R.id.home_ll_setting);
		SettingActivity setting = start(SettingActivity.class, waitForStarted(home, SettingActivity.class));
		click(setting, R.id.setting_bt_exitcount);
		// Confirming in the exit popup logs out at once: the visitorId set above becomes the
		// userId again and the grade resets to UNKNOWN.
		clickInPopup(R.id.exit_confirm);
		assertFalse(u.isLogin);
		assertEquals("visitor70008", u.userId);
		assertEquals("UNKNOWN", u.grade);
		assertEquals(UserInfo.TYPE_NOTLOGIN, u.loginType);
		assertTrue(broadcast("com.brilalia.cuotibang.ACTION_LOGOUT"));
		assertEquals(0, reviews.getAdapter().getCount());
		waitForStarted(setting, LoginActivity.class);
		assertTrue(setting.isFinishing());
		// the server ended the session too
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// A call that needs a session must now get code 401 with the old cookie; it is
				// polled because the logout request runs in the background.
				return post("/updataRegistInfo", cookie, "grade", "OTHER").getInt("code") == 401;
			}
		});
	}
}
