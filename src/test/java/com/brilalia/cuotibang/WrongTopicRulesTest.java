/*
 * Robolectric tests for wrong-topic rules: which of a user's topics the DAO lists, sorts and
 * flags, how opening a topic from the home list counts a review, and how a visitor's uploaded
 * topic moves to a QQ user at login. Users, topics, the home screen and the server check come from
 * WrongTopicJobsTest helpers, and AppTestCase's waitFor polls until background work shows. The
 * last test changes the static Tencent.openid, so the @After method puts it back.
 */
package com.brilalia.cuotibang;

import static com.brilalia.cuotibang.WrongTopicJobsTest.DAY;
import static com.brilalia.cuotibang.WrongTopicJobsTest.topic;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.brilalia.cuotibang.activity.HomeActivity;
import com.brilalia.cuotibang.activity.WrongTopicInfoDetailActivity;
import com.brilalia.cuotibang.dao.WrongTopicInfoDAO;
import com.brilalia.cuotibang.entity.WrongTopicInfo;
import com.brilalia.cuotibang.service.UploadWrongService;
import com.brilalia.cuotibang.util.UserInfo;
import com.tencent.tauth.Tencent;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

public class WrongTopicRulesTest extends AppTestCase {

	/**
	 * Joins the subjects in list order with single spaces, so one assertEquals checks both which
	 * topics came back and their order; an empty list gives an empty string.
	 */
	static String subjects(List<WrongTopicInfo> list) {
		StringBuilder sb = new StringBuilder();
		for (WrongTopicInfo t : list) {
			sb.append(t.getSubject()).append(' ');
		}
		return sb.toString().trim();
	}

	@Test
	public void daoListsTheUsersTopicsDueAndChanged() throws Exception {
		String me = WrongTopicJobsTest.login("小李").userId;
		long now = System.currentTimeMillis();
		WrongTopicInfo dueNow = topic(me, "CHINESE", 0, now - 2 * DAY, now, "NODE_1");
		WrongTopicInfo notDue = topic(me, "ENGLISH", 0, now - DAY, now + DAY, "NODE_1");
		topic(me, "PHYSICS", 4, now - 40 * DAY, now - 2 * DAY, "NODE_5");
		// A topic of another user, which none of the lists below may contain.
		topic("someone-else", "MATH", 0, now, now - DAY, "NODE_1");
		WrongTopicInfoDAO dao = new WrongTopicInfoDAO(MyApplication.getInstance());
		// Expected order is descending by topic()'s fourth argument: ENGLISH (now - DAY), CHINESE
		// (now - 2 DAY), PHYSICS (now - 40 DAY).
		assertEquals("ENGLISH CHINESE PHYSICS", subjects(dao.findAllOrderBy(now)));
		assertEquals("CHINESE", subjects(dao.findNeedReview(now))); // due now counts, NODE_5 has no review
		// Both topics get the change flag, but only CHINESE also needs upload, and the expected
		// lists put it in findAllNeedSync alone.
		notDue.setChange(true);
		dao.update(notDue);
		dueNow.setChange(true);
		dueNow.setNeedUpload(true);
		dao.update(dueNow);
		assertEquals("ENGLISH", subjects(dao.findAllChanged()));
		assertEquals("CHINESE", subjects(dao.findAllNeedSync()));
	}

	@Test
	public void openingFromAllTopicsCountsAReviewAtMostHourlyAndKeepsTheNode() throws Exception {
		String me = WrongTopicJobsTest.login("小周").userId;
		long now = System.currentTimeMillis();
		WrongTopicInfoDAO dao = new WrongTopicInfoDAO(MyApplication.getInstance());
		WrongTopicInfo recent = topic(me, "MATH", 0, now - DAY, now + DAY, "NODE_1");
		WrongTopicInfo earlier = topic(me, "CHINESE", 0, now - 2 * DAY, now + DAY, "NODE_1");
		WrongTopicInfo never = topic(me, "ENGLISH", 3, now - 3 * DAY, now + DAY, "NODE_1");
		// MATH was last reviewed 30 minutes ago and CHINESE two hours ago; ENGLISH keeps what
		// topic() gave it.
		recent.setLastReviewTime(now - 1800 * 1000L);
		earlier.setLastReviewTime(now - 7200 * 1000L);
		dao.update(recent);
		dao.update(earlier);
		HomeActivity home = WrongTopicJobsTest.home();
		ListView all = (ListView) home.findViewById(R.id.review_lv);
		// Rows come in the first test's order (MATH, CHINESE, ENGLISH): the review within the hour
		// keeps MATH at 0, CHINESE shows 1, ENGLISH 4.
		String[] counts = { "已复习 0 次", "已复习 1 次", "已复习 4 次" };
		for (int i = 0; i < 3; i++) {
			all.performItemClick(all.getAdapter().getView(i, null, all), i, 0);
			// Takes and removes the intent the click started, so each pass sees only its own row's
			// start.
			Intent open = shadowOf(home).getNextStartedActivityForResult().intent;
			WrongTopicInfoDetailActivity detail = Robolectric.buildActivity(WrongTopicInfoDetailActivity.class, open)
					.setup().get();
			assertEquals(counts[i], WrongTopicJobsTest.text(detail, R.id.detail_reviewCount));
			detail.onBackPressed();
			// Gives home the detail's result for that request before the next row is clicked.
			shadowOf(home).receiveResult(open, Activity.RESULT_OK, new Intent());
		}
		// Opening must leave the review node and the next review time unchanged.
		for (WrongTopicInfo t : new WrongTopicInfo[] { recent, earlier, never }) {
			assertEquals("NODE_1", dao.find(t.getId()).getReviewNode());
			assertEquals(now + DAY, dao.find(t.getId()).getNextReviewTime());
		}
	}

	@Test
	public void visitorsTopicIsUploadedAndMovesToTheUserOnLogin() throws Exception {
		UserInfo visitor = UserInfo.getUserInfo(MyApplication.getInstance());
		// Visitor id and user id get the same new value: UUID text without dashes, 32 characters.
		visitor.visitorId = visitor.userId = UUID.randomUUID().toString().replace("-", "");
		visitor.update();
		final WrongTopicInfoDAO dao = new WrongTopicInfoDAO(MyApplication.getInstance());
		final WrongTopicInfo t = new WrongTopicInfo();
		t.setId(UUID.randomUUID().toString().replace("-", ""));
		t.setUserId(visitor.visitorId);
		t.setSubject("MATH");
		t.setReviewNode("NODE_1");
		t.setNeedUpload(true);
		dao.save(t);
		WrongTopicJobsTest.wifi(true);
		// Starts the upload service directly; waitFor then polls until the saved topic's upload
		// flag is cleared.
		Robolectric.buildService(UploadWrongService.class).create().startCommand(0, 1);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !dao.find(t.getId()).isNeedUpload();
			}
		});

		String qqId = UUID.randomUUID().toString();
		final String me = WrongTopicJobsTest.qqUser(qqId, "小吴");
		// The QQ login reads this openid, so it finds the user just made.
		Tencent.openid = qqId;
		HomeActivity home = WrongTopicJobsTest.home();
		WrongTopicJobsTest.click(home, R.id.iv_qq_login);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (Intent sent : shadowOf(MyApplication.getInstance()).getBroadcastIntents()) {
					if ("com.brilalia.cuotibang.ACTION_FreshHome".equals(sent.getAction())) {
						return true; // the download after login is done
					}
				}
				return false;
			}
		});
		// The topic must now be on the server under the new user, owned locally by that user,
		// graded GRADE_8, and the only home row.
		assertTrue(WrongTopicJobsTest.serverTopics(me).has(t.getId()));
		assertEquals(me, dao.find(t.getId()).getUserId());
		assertEquals("GRADE_8", dao.find(t.getId()).getGrade());
		assertEquals(1, ((ListView) home.findViewById(R.id.review_lv)).getAdapter().getCount());
	}

	@After
	public void qqAccount() {
		Tencent.openid = WrongTopicJobsTest.QQ_OPENID;
	}
}
