/*
 * Drives the home screen and the screens around it end to end under Robolectric against the stub
 * AppServer. It covers the splash screen's visitor registration and grade check, the drag drawer
 * with its user block, counts and red dots, the broadcasts that refresh or restart the home
 * screen, notifications, and the feedback and about screens. Each test logs in or stays a visitor
 * through the AppTestCase helpers, builds the activities, and advances the main looper with idle
 * so posted and delayed work runs before it asserts. Server state is read by reflection on
 * AppServer's static fields, so tests compare against the last entry rather than assuming an empty
 * server.
 */
package com.brilalia.cuotibang;

import static com.brilalia.cuotibang.AccountJobsTest.click;
import static com.brilalia.cuotibang.AccountJobsTest.clickInPopup;
import static com.brilalia.cuotibang.AccountJobsTest.start;
import static com.brilalia.cuotibang.AccountJobsTest.type;
import static com.brilalia.cuotibang.AccountJobsTest.waitFinishing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brilalia.cuotibang.activity.AboutUsActivity;
import com.brilalia.cuotibang.activity.HomeActivity;
import com.brilalia.cuotibang.activity.LoginActivity;
import com.brilalia.cuotibang.activity.ModifyUserInfo;
import com.brilalia.cuotibang.activity.SetUserInfoActivity;
import com.brilalia.cuotibang.activity.SettingActivity;
import com.brilalia.cuotibang.activity.SuggestActivty;
import com.brilalia.cuotibang.activity.Welcome;
import com.brilalia.cuotibang.dao.QuestionInfoDAO;
import com.brilalia.cuotibang.dao.WrongTopicInfoDAO;
import com.brilalia.cuotibang.entity.WrongTopicInfo;
import com.brilalia.cuotibang.util.Common;
import com.brilalia.cuotibang.util.MessageRecieveManager;
import com.brilalia.cuotibang.util.SpocketHelper;
import com.brilalia.cuotibang.util.UserInfo;
import com.brilalia.cuotibang.view.DragLayout;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import stubserver.AppServer;

public class HomeJobsTest extends AppTestCase {

	/** The server may have been another test JVM's that has ended since this class began. */
	@Before
	public void serverUp() {
		AppServer.ensureStarted();
	}

	/**
	 * Reads a static field of AppServer by reflection. get(null) works only because the field is
	 * static, and callers cast the result to the Map or List it holds. A renamed field fails here
	 * with NoSuchFieldException.
	 */
	static Object server(String field) throws Exception {
		Field f = AppServer.class.getDeclaredField(field);
		f.setAccessible(true);
		return f.get(null);
	}

	/**
	 * Moves the main looper's clock forward by ms and runs every message that falls due in that
	 * window. This is how delayed posts and animation frames in the activities get to run before a
	 * check.
	 */
	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The red dot (BadgeView) ShowRedPoint hangs next to a view: its last sibling. */
	static boolean dotShown(Activity a, int id) {
		View v = a.findViewById(id);
		android.view.ViewGroup p = (android.view.ViewGroup) v.getParent();
		// Relies on the badge being the parent's last child: if another view is added after it,
		// this reads that view's visibility instead.
		return p.getChildAt(p.getChildCount() - 1).getVisibility() == View.VISIBLE;
	}

	static boolean drawerOpen(Activity a) {
		DragLayout dl = (DragLayout) a.findViewById(R.id.dl);
		// The drawer counts as open only when both hold: the first child is visible and the second
		// child has been moved right of the left edge. A visible first child with the second back
		// at 0 counts as closed.
		return dl.getChildAt(0).getVisibility() == View.VISIBLE && dl.getChildAt(1).getLeft() > 0;
	}

	static String text(Activity a, int id) {
		// Casts to TextView, so an id of any other view type throws ClassCastException.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static HomeActivity home() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// setup runs create, start and resume; the 500 ms idle then lets work delayed during
		// startup run before the caller looks.
		idle(500);
		return home;
	}

	static Welcome launchWelcome() throws Exception {
		Context app = MyApplication.getInstance();
		// Sets the package-version flag in the userinfo preferences to false before the splash
		// starts, and the callers expect the launch to lead on to HomeActivity. commit is
		// synchronous, so the value is stored before the activity reads it.
		app.getSharedPreferences("userinfo", Context.MODE_PRIVATE).edit().putBoolean(SpocketHelper.getPackageVersion(app), false).commit();
		// MAIN with the LAUNCHER category makes the splash see itself started as it would be from
		// the launcher.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		return Robolectric.buildActivity(Welcome.class, main).setup().get();
	}

	/**
	 * The visitor is registered on the first launch and kept on the second, and a user without a
	 * grade is sent to fill in the profile.
	 */
	@Test
	public void launchRegistersTheVisitorOnceAndSendsAGradelessUserToSetUserInfo() throws Exception {
		waitForStarted(launchWelcome(), HomeActivity.class);
		// The visitor id stored locally is the key of the server's visitors map.
		String visitorId = UserInfo.getUserInfo(MyApplication.getInstance()).visitorId;
		Map<?, ?> visitors = (Map<?, ?>) server("visitors");
		Object registered = visitors.get(visitorId);
		assertTrue(registered != null);
		// A second launch must leave an equal entry under the same id, so the visitor is not
		// registered again with other data.
		waitForStarted(launchWelcome(), HomeActivity.class);
		assertEquals(registered, visitors.get(visitorId));

		// a user without a grade saves the profile over the home screen, and the splash is gone
		loginNewUser("13800100001", "小明", "");
		Welcome welcome = launchWelcome();
		waitFinishing(welcome);
		assertTrue(ShadowToast.showedToast("请完善个人信息"));
		// the last started comes out first: the profile screen on top, the home screen under it
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
		SetUserInfoActivity set = start(SetUserInfoActivity.class, next);
		type(set, R.id.userinfo_et_nickname, "小明");
		click(set, R.id.userinfo_et_grade);
		// Choosing grade_2 in the popup is stored as GRADE_8, the value checked after submit.
		clickInPopup(R.id.grade_2);
		click(set, R.id.userinfo_bt_submit);
		waitFinishing(set);
		assertEquals("GRADE_8", UserInfo.getUserInfo(set).grade);
	}

	/**
	 * A user's drawer shows the name and counts, each item switches the page and title, and two
	 * back presses leave for the launcher.
	 */
	@Test
	public void drawerShowsTheUserSwitchesPagesAndOpensScreens() throws Exception {
		loginNewUser("13800100002", "小红", "GRADE_7");
		HomeActivity home = home();
		DragLayout dl = (DragLayout) home.findViewById(R.id.dl);
		assertEquals("全部0题 / 今日复习0题", text(home, R.id.home_tv_user_wronginfo));
		// A topic whose next review time is one second in the past counts as due today, so both
		// totals go from 0 to 1 once the drawer reads them again.
		WrongTopicInfo due = new WrongTopicInfo();
		due.setId("due1");
		due.setUserId(UserInfo.getUserInfo(home).userId);
		due.setReviewNode("NODE_1");
		due.setNextReviewTime(System.currentTimeMillis() - 1000);
		new WrongTopicInfoDAO(home).save(due);
		// drag the main part to the right: the drawer opens and shows the user and the counts
		long t = SystemClock.uptimeMillis();
		dl.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 300, 0));
		for (int x = 40; x <= 260; x += 20) {
			dl.dispatchTouchEvent(MotionEvent.obtain(t, t + x, MotionEvent.ACTION_MOVE, x, 300, 0));
		}
		dl.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 260, 300, 0));
		// Lets the settling animation finish before the check that the drawer stayed open.
		idle(1000);
		assertTrue(drawerOpen(home));
		assertEquals(View.VISIBLE, home.findViewById(R.id.home_rl_Login).getVisibility());
		assertEquals("小红", text(home, R.id.left_username));
		// The counts were 0 when the screen was built and read 1 now, so opening the drawer
		// reloads them and picks up the topic saved in between.
		assertEquals("全部1题 / 今日复习1题", text(home, R.id.home_tv_user_wronginfo));
		assertTrue(dotShown(home, R.id.redpoint_wrong));

		// titles[i] belongs to items[i]. Each of these items closes the drawer and swaps the title
		// container for a plain title.
		String[] titles = { "我的提问", "我的消息", "录入统计" };
		int[] items = { R.id.lm_rl_mineQB, R.id.lm_rl_message, R.id.lm_rl_minestatistical };
		for (int i = 0; i < items.length; i++) {
			home.findViewById(items[i]).performClick();
			idle(1000);
			assertFalse(drawerOpen(home));
			assertEquals(titles[i], text(home, R.id.tv_home_title));
			assertEquals(View.VISIBLE, home.findViewById(R.id.tv_home_title).getVisibility());
			assertEquals(View.GONE, home.findViewById(R.id.title_ll_container).getVisibility());
		}
		// Returning to the wrong-topic page brings the title container back and hides the plain
		// title.
		home.findViewById(R.id.lm_rl_mineWB).performClick();
		idle(1000);
		assertFalse(drawerOpen(home));
		assertEquals(View.VISIBLE, home.findViewById(R.id.title_ll_container).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.tv_home_title).getVisibility());

		home.findViewById(R.id.home_ll_suggest).performClick();
		waitForStarted(home, SuggestActivty.class);
		home.findViewById(R.id.home_ll_setting).performClick();
		waitForStarted(home, SettingActivity.class);
		home.findViewById(R.id.home_ll_userinfo).performClick();
		waitForStarted(home, ModifyUserInfo.class);

		// The first back press starts nothing and only shows a toast with a custom layout, so its
		// text is read from the tv_myToastMsg view.
		home.onBackPressed();
		assertNull(shadowOf(home).getNextStartedActivity());
		assertEquals("再按一次  退出程序", ((TextView) ShadowToast.getLatestToast().getView()
				.findViewById(R.id.tv_myToastMsg)).getText().toString());
		// A second press straight after starts an intent in the HOME category instead of showing
		// the toast again.
		home.onBackPressed();
		Intent launcher = shadowOf(home).getNextStartedActivity();
		assertTrue(launcher.hasCategory(Intent.CATEGORY_HOME));
	}

	/**
	 * A visitor sees the login icons, and each personal item sends the visitor to log in. A
	 * manager notice restarts the app with the dots lit.
	 */
	@Test
	public void aVisitorSeesTheLoginIconsAndIsSentToLoginForTheUsersPages() throws Exception {
		HomeActivity home = home();
		// The title-bar button opens the drawer without any drag.
		home.findViewById(R.id.mian_ib_back).performClick();
		idle(1000);
		assertTrue(drawerOpen(home));
		assertEquals(View.VISIBLE, home.findViewById(R.id.home_rl_notLogin).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.home_rl_Login).getVisibility());
		home.findViewById(R.id.iv_phone_login).performClick();
		waitForStarted(home, LoginActivity.class);
		int[] items = { R.id.lm_rl_mineQB, R.id.lm_rl_message, R.id.lm_rl_minestatistical };
		for (int item : items) {
			// Reset so each item's toast is checked on its own and cannot be satisfied by the
			// previous item's toast.
			ShadowToast.reset();
			home.findViewById(item).performClick();
			waitForStarted(home, LoginActivity.class);
			assertTrue(ShadowToast.showedToast("请先登录"));
			assertEquals(View.VISIBLE, home.findViewById(R.id.title_ll_container).getVisibility());
		}
		// a notice from the managing side restarts the app, whose home screen opens the drawer with the
		// message and menu dots lit; opening 我的消息 clears them
		home.sendBroadcast(new Intent(MessageRecieveManager.ACTION_Manager));
		waitForStarted(home, Welcome.class);
		HomeActivity restarted = home();
		idle(1000);
		assertTrue(drawerOpen(restarted));
		// getBoolean defaults to true here, so the check passes only if Transfer_mess was actually
		// written as false.
		assertFalse(home.getSharedPreferences("APP_info", Context.MODE_PRIVATE).getBoolean("Transfer_mess", true));
		assertTrue(dotShown(restarted, R.id.redpoint_message));
		assertTrue(dotShown(restarted, R.id.mian_ib_back));
		// Both dots are hidden straight after the click, with no idle, so the clearing happens
		// inside the click itself.
		restarted.findViewById(R.id.lm_rl_message).performClick();
		assertFalse(dotShown(restarted, R.id.redpoint_message));
		assertFalse(dotShown(restarted, R.id.mian_ib_back));
	}

	/**
	 * Pushed broadcasts refresh the drawer, sync questions into the list, and restart through the
	 * splash.
	 */
	@Test
	public void pushesRefreshTheDrawerSyncQuestionsAndRestartFromTheLauncher() throws Exception {
		// The home screen is built while still a visitor and the login comes afterwards, so only
		// the FreshHome broadcast can make the drawer show the user block and name.
		final HomeActivity home = home();
		UserInfo user = loginNewUser("13800100003", "小刚", "GRADE_8");
		home.sendBroadcast(new Intent(MessageRecieveManager.ACTION_FreshHome));
		idle(100);
		assertEquals(View.VISIBLE, home.findViewById(R.id.home_rl_Login).getVisibility());
		assertEquals("小刚", text(home, R.id.left_username));

		ask(user, "q10a");
		home.sendBroadcast(new Intent(MessageRecieveManager.ACTION_LOGIN));
		// The sync has not finished when sendBroadcast returns, so the DAO is polled until the
		// question appears; it then arrives flagged with a new answer.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return new QuestionInfoDAO(home).find("q10a") != null;
			}
		});
		assertTrue(new QuestionInfoDAO(home).find("q10a").isHasNewAnswer());
		assertTrue(dotShown(home, R.id.redpoint_ask));

		home.findViewById(R.id.lm_rl_mineQB).performClick();
		idle(1000);
		final ListView list = (ListView) home.findViewById(R.id.myask_pulllistview);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// getCount includes header and footer views, so subtracting both leaves the
				// question rows: 1 after the first sync.
				return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 1;
			}
		});
		// A second answered question plus NEW_ANSWER must grow the open list to 2 rows with no
		// tap.
		ask(user, "q10b");
		home.sendBroadcast(new Intent(MessageRecieveManager.ACTION_NEW_ANSWER));
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 2;
			}
		});

		home.sendBroadcast(new Intent(MessageRecieveManager.ACTION_ReviewNotification));
		waitForStarted(home, Welcome.class);
	}

	/**
	 * Two notifications must keep their own extras, and with no activity started the app must
	 * report that it is not in the foreground.
	 */
	@Test
	public void notificationsOpenWithTheirOwnIdsAndNoTaskMeansBackground() throws Exception {
		Context app = MyApplication.getInstance();
		// Notification ids 1 and 2 each carry their own id extra, m1 and m2; if the second
		// notification's intent replaced the first, the check on m1 would fail.
		Common.showNotification("m1", app, "消息", "第一条", HomeActivity.class, MessageRecieveManager.ACTION_Manager, 1);
		Common.showNotification("m2", app, "消息", "第二条", HomeActivity.class, MessageRecieveManager.ACTION_Manager, 2);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("m1", shadowOf(shadowOf(nm).getNotification(1).contentIntent).getSavedIntent().getStringExtra("id"));
		assertEquals("m2", shadowOf(shadowOf(nm).getNotification(2).contentIntent).getSavedIntent().getStringExtra("id"));
		assertFalse(Common.isRunningForeground(app));
	}

	/** The user asked about a question on the server and a teacher has answered it. */
	static void ask(UserInfo user, String questionId) throws Exception {
		// Posts straight to the stub server, bypassing the app: first a question with a fixed
		// createTime of 1, then a teacher's answer to it, so the next sync sees an answered
		// question.
		post("/submitQustion", null, "questionId", questionId, "belongUserId", user.userId, "photoId", "p" + questionId,
				"belongGrade", user.grade, "belongSubject", "MATH", "remark", "这题怎么做", "createTime", "1");
		post("/teacher/answer", null, "questionId", questionId, "nickname", "王老师", "remark", "看例题");
	}

	@Test
	public void feedbackFromTheDrawerReachesTheServerWithTheUserAndCloses() throws Exception {
		UserInfo user = loginNewUser("13800100004", "小丽", "GRADE_9");
		HomeActivity home = home();
		home.findViewById(R.id.home_ll_suggest).performClick();
		// waitForStarted hands back the intent the click started, and that intent is then built
		// into a real activity.
		SuggestActivty suggest = Robolectric
				.buildActivity(SuggestActivty.class, waitForStarted(home, SuggestActivty.class)).setup().get();
		((EditText) suggest.findViewById(R.id.suggest_et_container)).setText("希望能按章节整理");
		suggest.findViewById(R.id.suggest_submit).performClick();
		waitFinishing(suggest);
		// The server's list holds every feedback it has received, so the check reads the last
		// entry.
		Map<?, ?> sent = lastFeedback();
		assertEquals("希望能按章节整理", sent.get("content"));
		assertEquals(user.userId, sent.get("userId"));
	}

	static Map<?, ?> lastFeedback() throws Exception {
		List<?> all = (List<?>) server("feedbacks");
		// Returns null for an empty list. Callers compare the result by identity, so an unchanged
		// last entry shows that nothing was appended.
		return all.isEmpty() ? null : (Map<?, ?>) all.get(all.size() - 1);
	}

	@Test
	public void feedbackRefusesBlankTextAndAVisitorSendsNoUserId() throws Exception {
		// Built without a login, so the sender is a visitor.
		SuggestActivty suggest = Robolectric.buildActivity(SuggestActivty.class).setup().get();
		EditText text = (EditText) suggest.findViewById(R.id.suggest_et_container);
		Map<?, ?> before = lastFeedback();
		// Both the empty string and a text of only spaces and a newline count as blank: each shows
		// the toast and leaves the screen open.
		for (String blank : new String[] { "", "  \n " }) {
			ShadowToast.reset();
			text.setText(blank);
			suggest.findViewById(R.id.suggest_submit).performClick();
			idle(500);
			assertTrue(ShadowToast.showedToast("内容不能为空"));
			assertFalse(suggest.isFinishing());
		}
		// The last server entry is the very object seen before, so neither blank attempt reached
		// the server.
		assertTrue(before == lastFeedback());
		text.setText("游客的建议");
		suggest.findViewById(R.id.suggest_submit).performClick();
		waitFinishing(suggest);
		assertEquals("游客的建议", lastFeedback().get("content"));
		// A visitor's feedback has no userId, so get returns null.
		assertNull(lastFeedback().get("userId"));
	}

	@Test
	public void aboutOpensFromSettingsAndBackClosesIt() throws Exception {
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		setting.findViewById(R.id.setting_rl_aboutus).performClick();
		AboutUsActivity about = Robolectric
				.buildActivity(AboutUsActivity.class, waitForStarted(setting, AboutUsActivity.class)).setup().get();
		assertEquals("关于错题帮", text(about, R.id.tv_title));
		about.findViewById(R.id.ib_back).performClick();
		// The back button finishes at once; isFinishing is true without idling the looper.
		assertTrue(about.isFinishing());
	}
}
