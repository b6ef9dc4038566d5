/*
 * These tests drive the mistake-topic flow: photo capture and cropping, the home lists and their
 * filter, the review pager, syncing with the stub server, downloading on login, and statistics.
 * The setup helpers make a logged-in QQ user on the server and seed topics both in the local
 * WrongTopicInfoDAO and on the server, so each test can compare the two sides. The camera result
 * and the media store are played by the test. The UI helpers idle the main looper after clicks so
 * posted work runs before the asserts, and waitFor covers work done on other threads. After each
 * test the QQ openid is restored.
 */
package com.brilalia.cuotibang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brilalia.cuotibang.activity.CroperActivity;
import com.brilalia.cuotibang.activity.HomeActivity;
import com.brilalia.cuotibang.activity.WrongTopicInfoDetailActivity;
import com.brilalia.cuotibang.dao.WrongTopicInfoDAO;
import com.brilalia.cuotibang.entity.WrongTopicInfo;
import com.brilalia.cuotibang.service.UploadWrongService;
import com.brilalia.cuotibang.util.ShowRedPoint;
import com.brilalia.cuotibang.util.TimeUtils;
import com.brilalia.cuotibang.util.UserInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import com.tencent.tauth.Tencent;

public class WrongTopicJobsTest extends AppTestCase {

	/** A QQ user with a grade on the server (no SMS code, which only the JVM owning the server can read). */
	static String qqUser(String qqId, String nickname) throws Exception {
		// Logging in by qqId makes or finds the server user. The session post recorded from that
		// login then sends the grade for the same user.
		String userId = post("/qqloginUrl", null, "qqId", qqId, "nickname", nickname).getJSONObject("data").getString("userId");
		post("/updataRegistInfo", lastRememberMe + ";" + lastSid, "grade", "GRADE_8");
		return userId;
	}

	/** Leaves the app logged in as a new QQ user, as a finished login does. */
	static UserInfo login(String nickname) throws Exception {
		// The app's own UserInfo is filled the way a finished QQ login fills it, then saved with
		// update().
		UserInfo u = UserInfo.getUserInfo(MyApplication.getInstance());
		// A random qqId makes a new server user on every call, so tests never share topics.
		u.userId = qqUser(UUID.randomUUID().toString(), nickname);
		u.nickname = nickname;
		// The username is "QQ" plus the first six characters of the userId. For a userId of
		// "a1b2c3d4…" that gives "QQa1b2c3". The userId must be at least six characters long.
		u.username = "QQ" + u.userId.substring(0, 6);
		u.grade = "GRADE_8";
		u.isLogin = true;
		u.loginType = UserInfo.TYPE_QQLOGIN;
		u.sid = lastSid;
		u.rememberMe = lastRememberMe;
		u.update();
		return u;
	}

	/** The device's media store: a camera request for a file Uri is scanned by it first (targetSdk 19). */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Answers any method with the file Uri of the path given in arg, under EXTRA_STREAM. The
		 * method name and extras are ignored.
		 */
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}
		/**
		 * Only call is answered. The other provider methods return empty values.
		 */
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * Holds the openid the class had at load, so qqAccount can put it back after a test changes
	 * it.
	 */
	static final String QQ_OPENID = Tencent.openid;
	/**
	 * 24 * 3600 = 86400 is computed as int, and the 1000L makes the product long: 86,400,000 ms.
	 */
	static final long DAY = 24 * 3600 * 1000L;

	/** A topic already captured and uploaded: in the local database and on the server. */
	static WrongTopicInfo topic(String userId, String subject, int reviewCount, long created, long next, String node)
			throws Exception {
		WrongTopicInfo t = new WrongTopicInfo();
		// A 32-character hex id, the dashless form of a random UUID.
		t.setId(UUID.randomUUID().toString().replace("-", ""));
		t.setUserId(userId);
		t.setGrade("GRADE_8");
		t.setSubject(subject);
		t.setReviewCount(reviewCount);
		t.setCreateTime(created);
		// The last review time is set to the creation time, as for a topic that has not been
		// reviewed yet.
		t.setLastReviewTime(created);
		t.setNextReviewTime(next);
		t.setReviewNode(node);
		new WrongTopicInfoDAO(MyApplication.getInstance()).save(t);
		// The server gets only the id and the owner. The local row holds everything else.
		post("/uploadWrongInfos", null, "wrongTopicId", t.getId(), "userId", userId);
		return t;
	}

	/** The user's topics as the server holds them, by id. */
	static JSONObject serverTopics(String userId) throws Exception {
		// Each topic is keyed by wrongTopicId, so has(id) and length() answer the tests'
		// questions. A repeated id keeps the last entry.
		JSONArray list = post("/downWrongInfos", null, "userId", userId).getJSONObject("data").getJSONArray("list");
		JSONObject byId = new JSONObject();
		for (int i = 0; i < list.length(); i++) {
			byId.put(list.getJSONObject(i).getString("wrongTopicId"), list.getJSONObject(i));
		}
		return byId;
	}

	/**
	 * Despite the name, this returns the subjects in adapter order, space-separated, such as
	 * "CHINESE ENGLISH MATH". An empty list gives "".
	 */
	static String ids(ListView list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			sb.append(((WrongTopicInfo) list.getAdapter().getItem(i)).getSubject()).append(' ');
		}
		return sb.toString().trim();
	}

	static View popup() {
		// The latest popup stays the latest after it is dismissed, so callers open a new one
		// before reading it.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	static void dismiss() {
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	static void click(View root, int id) {
		root.findViewById(id).performClick();
		// Idling runs whatever the click posted to the main looper before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void click(Activity activity, int id) {
		click(activity.getWindow().getDecorView(), id);
	}

	static HomeActivity home() {
		// The provider must be registered before the activity starts, so the media-store call made
		// for the camera is answered.
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return home;
	}

	/** The camera: writes a photo where MainFragment asked for it and answers RESULT_OK. */
	static Intent takePhoto(HomeActivity home) throws Exception {
		// The camera request must be the next activity started for a result.
		Intent camera = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// A 300x200 landscape JPEG is written where the app reads the capture. Its width beats its
		// height, which lets the rotate check later tell whether the photo was turned.
		Bitmap photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		FileOutputStream out = new FileOutputStream(MyApplication.FILE_PATH_TEMP + "cuotibang.jpg");
		photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// The data is null because the photo is already in the file the request named.
		shadowOf(home).receiveResult(camera, Activity.RESULT_OK, null);
		// The photo result makes home start the crop screen, which is returned here.
		return shadowOf(home).getNextStartedActivityForResult().intent;
	}

	static void wifi(boolean on) {
		// Both settings report a connected network. Only the type differs, WIFI or MOBILE, which
		// is what the upload service looks at.
		shadowOf((ConnectivityManager) MyApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				on ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true,
				NetworkInfo.State.CONNECTED));
	}

	@Test
	public void captureCropsSavesListsAndUploadsOnWifi() throws Exception {
		final UserInfo user = login("小明");
		HomeActivity home = home();
		home.findViewById(R.id.fabbutton).performClick();
		Intent crop = takePhoto(home);
		assertEquals(CroperActivity.class.getName(), crop.getComponent().getClassName());

		CroperActivity cropper = Robolectric.buildActivity(CroperActivity.class, crop).setup().get();
		cropper.findViewById(R.id.Button_submit).performClick();
		// Submitting before a subject is picked is refused with a toast.
		assertTrue(ShadowToast.showedToast("请选择科目"));
		// The first subject button gives MATH, as the asserts below show.
		cropper.findViewById(R.id.coper_rb_1).performClick();
		cropper.findViewById(R.id.Button_rotate).performClick();
		// The idle lets the posted rotation apply before submit. The saved photo then comes out
		// taller than wide.
		shadowOf(Looper.getMainLooper()).idle();
		cropper.findViewById(R.id.Button_submit).performClick();
		final CroperActivity c = cropper;
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return c.isFinishing(); // saved on its own thread
			}
		});
		// The cropper reports RESULT_OK once the save has finished.
		assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
		List<WrongTopicInfo> all = new WrongTopicInfoDAO(home).findAllOrderBy(System.currentTimeMillis());
		assertEquals(1, all.size());
		final WrongTopicInfo t = all.get(0);
		assertEquals("MATH", t.getSubject());
		assertEquals("NODE_1", t.getReviewNode());
		assertEquals(user.userId, t.getUserId());
		assertTrue(t.isNeedUpload());
		// A new topic starts at NODE_1, with its next review one day (86,400,000 ms) after
		// creation.
		assertEquals(t.getCreateTime() + DAY, t.getNextReviewTime());
		File jpeg = new File(MyApplication.FILE_PATH_IMAGES_BIG, t.getPhotoId() + ".jpg");
		assertEquals(jpeg.getAbsolutePath(), t.getPhotoPath());
		Bitmap saved = android.graphics.BitmapFactory.decodeFile(jpeg.getPath());
		assertTrue(saved.getHeight() > saved.getWidth());

		// Passing the crop result back to home refreshes its list with the new topic.
		shadowOf(home).receiveResult(crop, Activity.RESULT_OK, null);
		ListView list = (ListView) home.findViewById(R.id.review_lv);
		assertEquals(1, list.getAdapter().getCount());

		// Saving a topic also started the upload service, which is run by hand below.
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(UploadWrongService.class.getName(), service.getComponent().getClassName());
		wifi(false);
		// On mobile data the service stops itself without uploading.
		assertTrue(shadowOf(Robolectric.buildService(UploadWrongService.class, service).create().startCommand(0, 1).get())
				.isStoppedBySelf());
		wifi(true);
		// On wifi a second start (startId 2) uploads. The wait then lasts until the topic's
		// needUpload flag is cleared.
		Robolectric.buildService(UploadWrongService.class, service).create().startCommand(0, 2);
		final WrongTopicInfoDAO dao = new WrongTopicInfoDAO(home);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !dao.find(t.getId()).isNeedUpload();
			}
		});
		assertEquals(1, serverTopics(user.userId).length());
		// The server now serves the photo under its photoId.
		InputStream photo = new URL(home.getString(R.string.viewPhotoPath, t.getPhotoId())).openStream();
		assertEquals(0xFF, photo.read()); // the JPEG itself
		assertEquals(0xD8, photo.read());
		photo.close();

		// 重拍 reopens the camera
		home.findViewById(R.id.fabbutton).performClick();
		crop = takePhoto(home);
		cropper = Robolectric.buildActivity(CroperActivity.class, crop).setup().get();
		// Retake ends the cropper with RESULT_CANCELED, and home then opens the camera again.
		cropper.findViewById(R.id.Button_repeat).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cropper).getResultCode());
		shadowOf(home).receiveResult(crop, Activity.RESULT_CANCELED, null);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(home).getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void listsShowTopicsDueAndFilteredAndLongPressDeletes() throws Exception {
		UserInfo user = login("小红");
		long now = System.currentTimeMillis();
		// Topic a was created 9 days ago and was due yesterday.
		WrongTopicInfo a = topic(user.userId, "MATH", 2, now - 9 * DAY, now - DAY, "NODE_3");
		// Topic ENGLISH is due tomorrow, so it appears in the full list only.
		topic(user.userId, "ENGLISH", 0, now - 5 * DAY, now + DAY, "NODE_1");
		// Topic c (CHINESE) was created 2 days ago and is due. The topic owned by "someone-else"
		// must not appear at all.
		WrongTopicInfo c = topic(user.userId, "CHINESE", 0, now - 2 * DAY, now - 2 * DAY, "NODE_1");
		a.setEmphasis(true);
		new WrongTopicInfoDAO(MyApplication.getInstance()).update(a);
		topic("someone-else", "MATH", 0, now, now - DAY, "NODE_1");

		HomeActivity home = home();
		ListView all = (ListView) home.findViewById(R.id.review_lv);
		ListView today = (ListView) home.findViewById(R.id.today_lv);
		// Newest creation comes first: CHINESE (-2 days), ENGLISH (-5), MATH (-9). The other
		// user's MATH topic is left out.
		assertEquals("CHINESE ENGLISH MATH", ids(all));
		// Only topics already due appear in the today list.
		assertEquals("CHINESE MATH", ids(today));
		assertTrue(ShowRedPoint.is_reviewToday);
		assertEquals(View.GONE, home.findViewById(R.id.ll_review_no_data).getVisibility());
		View row = all.getAdapter().getView(2, null, all);
		assertEquals("数学", text(row, R.id.review_tv_subject));
		assertNotNull(((ImageView) row.findViewById(R.id.review_nodePhoto)).getDrawable());

		// Row 0 is CHINESE. A long press opens the delete popup.
		all.getOnItemLongClickListener().onItemLongClick(all, all.getAdapter().getView(0, null, all), 0, 0);
		click(popup(), R.id.detail_delete_delete);
		assertEquals("ENGLISH MATH", ids(all));
		assertEquals("MATH", ids(today));
		assertEquals(null, new WrongTopicInfoDAO(home).find(c.getId()));
		final String userId = user.userId, gone = c.getId();
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// The local delete is immediate, and the server delete is waited for.
				return !serverTopics(userId).has(gone);
			}
		});
		// Two of this user's topics remain on the server.
		assertEquals(2, serverTopics(userId).length());

		click(home, R.id.title_ll_container);
		View filter = popup();
		click(filter, R.id.review_rb_e_noall);
		click(filter, R.id.review_rb_s_math);
		// With the emphasis option and math chosen, only a is left, since it is MATH and marked
		// emphasis. The title shows both choices.
		click(filter, R.id.home_select_bt_submit);
		assertEquals("MATH", ids(all));
		TextView title = (TextView) home.findViewById(R.id.main_tv_title);
		assertEquals("重点数学", title.getText().toString());
		click(home, R.id.title_ll_container);
		click(popup(), R.id.review_rb_s_english);
		click(popup(), R.id.home_select_bt_submit);
		// The emphasis choice stays chosen, and ENGLISH is not emphasised, so the list is empty
		// and the no-data view shows.
		assertEquals("", ids(all));
		assertEquals(View.VISIBLE, home.findViewById(R.id.ll_review_no_data).getVisibility());
	}

	@Test
	public void detailReviewsEditsDeletesAndBackSyncsChanges() throws Exception {
		final UserInfo user = login("小刚");
		long now = System.currentTimeMillis();
		// Topic a is due 2 days ago at NODE_1. Topic b is at NODE_4 with 3 reviews.
		final WrongTopicInfo a = topic(user.userId, "MATH", 0, now - 3 * DAY, now - 2 * DAY, "NODE_1");
		WrongTopicInfo b = topic(user.userId, "ENGLISH", 3, now - 20 * DAY, now - DAY, "NODE_4");
		HomeActivity home = home();
		ListView today = (ListView) home.findViewById(R.id.today_lv);
		// Row 0 of the today list is a, which was created more recently than b.
		today.performItemClick(today.getAdapter().getView(0, null, today), 0, 0);
		Intent open = shadowOf(home).getNextStartedActivityForResult().intent;
		WrongTopicInfoDetailActivity detail = Robolectric.buildActivity(WrongTopicInfoDetailActivity.class, open).setup().get();
		assertEquals("1 / 2", text(detail, R.id.detail_per));
		// Opening the page counts as a review: a goes from 0 to 1 reviews and from NODE_1 to
		// NODE_2.
		assertEquals("已复习 1 次", text(detail, R.id.detail_reviewCount));

		click(detail, R.id.detail_other);
		click(popup(), R.id.other_item_1);
		// The first "other" item marks the topic as emphasis.
		assertTrue(ShadowToast.showedToast("已标记为重点"));
		click(detail, R.id.detail_other);
		click(popup(), R.id.other_item_2);
		View note = popup();
		click(note, R.id.detail_addnote_save);
		// An empty note is refused.
		assertTrue(ShadowToast.showedToast("内容不能为空"));
		((TextView) note.findViewById(R.id.detail_addnote_note)).setText("看清题目");
		click(note, R.id.detail_addnote_save);
		assertEquals("看清题目", text(detail, R.id.detail_remark));
		click(detail, R.id.btn_select_wrongtype);
		// The third wrong type is shown as 计算错误 and stored as CALCULATE_ERROR.
		click(popup(), R.id.wrongtype_3);
		assertEquals("计算错误", text(detail, R.id.btn_select_wrongtype));
		click(detail, R.id.detail_other);
		click(popup(), R.id.other_item_3);
		View info = popup();
		assertEquals("初二", text(info, R.id.detail_grade));
		assertEquals("数学", text(info, R.id.detail_subject));
		assertEquals("第二次复习", text(info, R.id.detail_reviewNode));
		// The review done on opening set the next review time two days from now.
		assertEquals(TimeUtils.formatTime(now + 2 * DAY, "yyyy.MM.dd"), text(info, R.id.detail_nextReviewTime));
		dismiss(); // a tap outside

		// a swipe to the next photo: drag, release, and the frames that settle the pager
		ViewPager vp = (ViewPager) detail.findViewById(R.id.vp);
		vp.beginFakeDrag();
		// Dragging left by 70% of the width is enough for the pager to move on to page 1.
		vp.fakeDragBy(-vp.getWidth() * 0.7f);
		vp.endFakeDrag();
		// Twenty 50 ms frames (1 s in all) let the pager's scroller finish settling.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			vp.computeScroll();
		}
		assertEquals(1, vp.getCurrentItem());
		assertFalse(detail.isFinishing());
		assertEquals("2 / 2", text(detail, R.id.detail_per));
		click(detail, R.id.detail_other);
		click(popup(), R.id.other_item_3);
		// Showing b reviews it as well, moving it from NODE_4 to the fifth node, which has no next
		// review time.
		assertEquals("第五次复习", text(popup(), R.id.detail_reviewNode));
		assertEquals("无", text(popup(), R.id.detail_nextReviewTime));
		dismiss();
		click(detail, R.id.detail_other);
		click(popup(), R.id.other_item_4);
		click(popup(), R.id.detail_delete_delete);
		// Deleting b leaves one page.
		assertEquals("1 / 1", text(detail, R.id.detail_per));

		click(detail, R.id.lLayout_back);
		assertTrue(detail.isFinishing());
		final WrongTopicInfoDAO dao = new WrongTopicInfoDAO(home);
		assertEquals(null, dao.find(b.getId()));
		WrongTopicInfo saved = dao.find(a.getId());
		// The local row keeps every change made while reviewing.
		assertEquals("NODE_2", saved.getReviewNode());
		assertEquals(1, saved.getReviewCount());
		assertTrue(saved.isEmphasis());
		assertEquals("CALCULATE_ERROR", saved.getWrongType());
		// The RESULT_OK handed back to home starts the sync. The wait lasts until a is no longer
		// marked changed.
		shadowOf(home).receiveResult(open, Activity.RESULT_OK, new Intent());
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return !dao.find(a.getId()).isChange();
			}
		});
		JSONObject server = serverTopics(user.userId);
		// b is gone from the server as well.
		assertEquals(1, server.length());
		JSONObject synced = server.getJSONObject(a.getId());
		assertEquals("看清题目", synced.getString("remark"));
		assertEquals("CALCULATE_ERROR", synced.getString("wrongType"));
		assertTrue(synced.getBoolean("isEmphasis"));
	}

	/** The widths of the photos the pager's pages show, once every page has its photo. */
	static String pageWidths(final ViewPager vp) throws Exception {
		// The wait lasts until at least one page exists and every page's image holds a loaded
		// bitmap.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (int i = 0; i < vp.getChildCount(); i++) {
					if (!(((ImageView) vp.getChildAt(i).findViewById(R.id.img_photo_view)).getDrawable() instanceof BitmapDrawable)) {
						return false;
					}
				}
				return vp.getChildCount() > 0;
			}
		});
		// A TreeSet sorts and merges the widths, so the result does not depend on page order.
		// Pages for 10, 20 and 30 give "[10, 20, 30]".
		TreeSet<Integer> widths = new TreeSet<Integer>();
		for (int i = 0; i < vp.getChildCount(); i++) {
			widths.add(((BitmapDrawable) ((ImageView) vp.getChildAt(i).findViewById(R.id.img_photo_view)).getDrawable()).getBitmap().getWidth());
		}
		return widths.toString();
	}

	@Test
	public void deletingTheMiddleTopicShowsTheTopicsLeftInItsPages() throws Exception {
		UserInfo user = login("小删");
		ArrayList<WrongTopicInfo> topics = new ArrayList<WrongTopicInfo>();
		// Widths 10, 20 and 30 make three topics.
		for (int width = 10; width <= 30; width += 10) {
			WrongTopicInfo t = QuestionJobsTest.newTopic(user, false);
			// Each topic's photo file is overwritten with a JPEG of that width and height 20, so a
			// page's photo width tells which topic it shows.
			Files.write(new File(t.getPhotoPath()).toPath(), QuestionJobsTest.jpeg(width, 20));
			topics.add(t);
		}
		Intent open = new Intent(MyApplication.getInstance(), WrongTopicInfoDetailActivity.class);
		// The pager opens at index 1, the middle topic, whose photo is 20 wide.
		open.putExtra("infoList", topics).putExtra("position", 1);
		WrongTopicInfoDetailActivity detail = Robolectric.buildActivity(WrongTopicInfoDetailActivity.class, open).setup().get();
		ViewPager vp = (ViewPager) detail.findViewById(R.id.vp);
		assertEquals("[10, 20, 30]", pageWidths(vp));
		click(detail, R.id.detail_other);
		click(popup(), R.id.other_item_4);
		click(popup(), R.id.detail_delete_delete);
		// After the delete the pager is on the second of the two topics left.
		assertEquals("2 / 2", text(detail, R.id.detail_per));
		// The remaining pages show the 10- and 30-wide photos, not a stale copy of the deleted
		// one.
		assertEquals("[10, 30]", pageWidths(vp));
	}

	@Test
	public void loginDownloadsTopicsMadeOnAnotherDevice() throws Exception {
		String qqId = UUID.randomUUID().toString();
		String userId = qqUser(qqId, "小丽");
		long now = System.currentTimeMillis();
		String id = UUID.randomUUID().toString().replace("-", "");
		// The topic is made on the server only, with all its fields, and it is due since
		// yesterday.
		post("/uploadWrongInfos", null, "wrongTopicId", id, "userId", userId, "photoId", id, "belongGrade", "GRADE_8",
				"belongSubject", "PHYSICS", "reviewNode", "NODE_2", "reviewCount", "1", "createTime", (now - 5 * DAY) + "",
				"nextReviewTime", (now - DAY) + "", "lastReviewTime", (now - 4 * DAY) + "", "isEmphasis", "true");

		HomeActivity home = home();
		ListView all = (ListView) home.findViewById(R.id.review_lv);
		ListView today = (ListView) home.findViewById(R.id.today_lv);
		// Nothing is local before the login.
		assertEquals(0, all.getAdapter().getCount());
		// The QQ login reads this openid, so it signs in as the user made above.
		Tencent.openid = qqId;
		click(home, R.id.iv_qq_login);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The wait ends once the download on login has filled the full list.
				return all.getAdapter().getCount() == 1;
			}
		});
		assertEquals("PHYSICS", ids(today));
		WrongTopicInfo saved = new WrongTopicInfoDAO(home).find(id);
		assertEquals(userId, saved.getUserId());
		assertEquals("NODE_2", saved.getReviewNode());
		assertTrue(saved.isEmphasis());
		// A topic that came from the server is not marked for upload.
		assertFalse(saved.isNeedUpload());
		assertEquals("全部1题 / 今日复习1题", text(home, R.id.home_tv_user_wronginfo));
	}

	@Test
	public void statisticsCountsTheUsersTopicsAndRefreshesWhenShownAgain() throws Exception {
		UserInfo user = login("小华");
		long now = System.currentTimeMillis();
		// Three topics belong to this user and one to someone else. Only this user's three count
		// below.
		topic(user.userId, "MATH", 0, now, now + DAY, "NODE_1");
		WrongTopicInfo careless = topic(user.userId, "MATH", 0, now, now + DAY, "NODE_1");
		WrongTopicInfo check = topic(user.userId, "ENGLISH", 0, now, now + DAY, "NODE_1");
		topic("someone-else", "MATH", 0, now, now + DAY, "NODE_1");
		careless.setWrongType("CARELESS");
		check.setWrongType("CHECK_ERROR");
		WrongTopicInfoDAO dao = new WrongTopicInfoDAO(MyApplication.getInstance());
		dao.update(careless);
		dao.update(check);

		HomeActivity home = home();
		click(home, R.id.lm_rl_minestatistical);
		View page = home.getSupportFragmentManager().findFragmentByTag("StatisticsFragment").getView();
		assertEquals("小华", text(page, R.id.stat_nickname));
		assertEquals(user.username, text(page, R.id.stat_username));
		// By subject, 2 MATH and 1 ENGLISH give these counts, and no topic has the subject counted
		// by stat_count_4 yet.
		assertEquals("已录入3题", text(page, R.id.stat_totalcount));
		assertEquals("2题", text(page, R.id.stat_count_1));
		assertEquals("1题", text(page, R.id.stat_count_3));
		assertEquals("0题", text(page, R.id.stat_count_4));
		// There is one topic for each of the two wrong types set above.
		assertEquals("1题", text(page, R.id.stat_count_b_1));
		assertEquals("1题", text(page, R.id.stat_count_b_5));

		// Leaving the page and adding a PHYSICS topic before coming back checks that the page
		// recounts when it is shown again.
		click(home, R.id.lm_rl_mineWB);
		topic(user.userId, "PHYSICS", 0, now, now + DAY, "NODE_1");
		click(home, R.id.lm_rl_minestatistical);
		// The same page view now shows 4 topics, so it was refreshed in place.
		assertEquals("已录入4题", text(page, R.id.stat_totalcount));
		assertEquals("1题", text(page, R.id.stat_count_4));
	}

	@After
	public void qqAccount() {
		// This puts back the openid that loginDownloadsTopicsMadeOnAnotherDevice replaces, so
		// later tests log in as before.
		Tencent.openid = QQ_OPENID;
	}
}
