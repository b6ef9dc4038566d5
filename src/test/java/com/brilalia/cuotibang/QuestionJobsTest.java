/*
 * Exercises the question features end to end against the stub AppServer. A pupil asks about a
 * wrong topic, the 我的提问 list syncs, pages and refreshes, and the question screen shows answers,
 * follow-ups and acceptance. Voice answers download and play, photos rotate, and messages list and
 * open. Data is put on the server with post and postFile, or into the local DAOs the way the app's
 * screens store it; the tests then drive the screens and check both sides. Each screen is built
 * with Robolectric from the intent the previous screen started, and background work is awaited
 * with waitFor.
 */
package com.brilalia.cuotibang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brilalia.cuotibang.activity.AskQuestionActivity;
import com.brilalia.cuotibang.activity.HomeActivity;
import com.brilalia.cuotibang.activity.LoginActivity;
import com.brilalia.cuotibang.activity.MessageDetailActivity;
import com.brilalia.cuotibang.activity.PhotoViewActivity;
import com.brilalia.cuotibang.activity.QuestionDetailActivity;
import com.brilalia.cuotibang.activity.WrongTopicInfoDetailActivity;
import com.brilalia.cuotibang.dao.AnswerInfoDAO;
import com.brilalia.cuotibang.dao.QuestionInfoDAO;
import com.brilalia.cuotibang.dao.WrongTopicInfoDAO;
import com.brilalia.cuotibang.entity.QuestionInfo;
import com.brilalia.cuotibang.entity.WrongTopicInfo;
import com.brilalia.cuotibang.myenum.QuestionStatusEnum;
import com.brilalia.cuotibang.util.AudioPlayer;
import com.brilalia.cuotibang.util.AudioPlayerManager;
import com.brilalia.cuotibang.util.MessageRecieveManager;
import com.brilalia.cuotibang.util.PlayerManager;
import com.brilalia.cuotibang.util.UserInfo;
import com.brilalia.cuotibang.view.BadgeView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubserver.AppServer;

/** The question jobs end to end (ask, my questions, question screen, voice, photo, messages), then their rules. */
public class QuestionJobsTest extends AppTestCase {

	static String newId() {
		// A 32-character hex id, the 36-character UUID with its four dashes removed, fresh on
		// every call, so tests do not collide with data earlier tests left on the shared server.
		return UUID.randomUUID().toString().replace("-", "");
	}

	static byte[] jpeg(int width, int height) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The image is a new BufferedImage of the given size, all black, written as JPEG. Later
		// checks tell its orientation by width and height: a 40x20 photo is 20 wide after one
		// quarter turn.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
		return out.toByteArray();
	}

	/** A multipart post with one file part (a photo or a voice). */
	static JSONObject postFile(String path, String part, byte[] data, String... keysAndValues) throws Exception {
		// The boundary is a fixed prefix plus a fresh id, which keeps it apart from the short form
		// values and file bytes sent here.
		String b = "jobs9" + newId();
		// Talks to the stub server on localhost at its default port, not through the app.
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + AppServer.DEFAULT_PORT + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// keysAndValues alternates name and value; an odd count reads past the end and throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + keysAndValues[i] + "\"\r\n\r\n"
					+ keysAndValues[i + 1] + "\r\n").getBytes("UTF-8"));
		}
		// The file part comes after all the text fields, and part is used as both the field name
		// and the file name.
		body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + part + "\"; filename=\"" + part
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
		body.write(data);
		// The boundary followed by two dashes marks the end of the multipart body.
		body.write(("\r\n--" + b + "--\r\n").getBytes("UTF-8"));
		// The whole body is built in memory and written in one go. getInputStream then sends the
		// request and reads the reply as UTF-8 JSON, and throws IOException on an error status.
		c.getOutputStream().write(body.toByteArray());
		return new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8"));
	}

	/** A topic with its photo and a question on it, as the app sent them earlier; the question id. */
	static String askOnServer(UserInfo user, String subject, String remark) throws Exception {
		// First the topic is uploaded with a 40x20 photo, then the question is linked to it by
		// wrongTopicId and the same photoId, so the question's photo can be fetched later.
		String topicId = newId(), photoId = newId(), questionId = newId();
		postFile("/uploadWrongInfos", "photoFile", jpeg(40, 20), "wrongTopicId", topicId, "userId", user.userId,
				"photoId", photoId, "belongSubject", subject, "reviewNode", "NODE_1");
		post("/submitQustion", null, "questionId", questionId, "wrongTopicId", topicId, "belongUserId", user.userId,
				"photoId", photoId, "belongGrade", user.grade, "belongSubject", subject, "remark", remark,
				"createTime", "" + System.currentTimeMillis());
		return questionId;
	}

	/** A wrong topic saved as the crop screen saves it, its photo in the big-image folder. */
	static WrongTopicInfo newTopic(UserInfo user, boolean needUpload) throws Exception {
		WrongTopicInfo info = new WrongTopicInfo();
		info.setId(newId());
		info.setPhotoId(newId());
		info.setUserId(user.userId);
		info.setSubject("MATH");
		info.setNeedUpload(needUpload);
		long now = System.currentTimeMillis();
		info.setCreateTime(now);
		info.setLastReviewTime(now);
		info.setReviewNode("NODE_1");
		// The photo file is named by the photo id plus .jpg in the big-image folder, and its
		// absolute path is stored on the topic for the detail screen to load.
		File photo = new File(MyApplication.FILE_PATH_IMAGES_BIG, info.getPhotoId() + ".jpg");
		Files.write(photo.toPath(), jpeg(40, 20));
		info.setPhotoPath(photo.getAbsolutePath());
		new WrongTopicInfoDAO(MyApplication.getInstance()).save(info);
		return info;
	}

	/** The wrong-topic detail screen, started as the home list starts it. */
	static WrongTopicInfoDetailActivity openDetail(WrongTopicInfo topic) {
		Intent intent = new Intent(MyApplication.getInstance(), WrongTopicInfoDetailActivity.class);
		// The detail screen takes a list and a position; a one-element ArrayList, which is
		// Serializable, with position 0 shows just this topic.
		intent.putExtra("infoList", new ArrayList<WrongTopicInfo>(Arrays.asList(topic))).putExtra("position", 0);
		return Robolectric.buildActivity(WrongTopicInfoDetailActivity.class, intent).setup().get();
	}

	static HomeActivity home() {
		return Robolectric.buildActivity(HomeActivity.class).setup().get();
	}

	/** 我的提问 in the drawer, once its first sync has filled the list with n rows. */
	static ListView openMyQuestions(HomeActivity home, final int n) throws Exception {
		home.findViewById(R.id.lm_rl_mineQB).performClick();
		idle(300);
		final ListView list = (ListView) home.findViewById(R.id.myask_pulllistview);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// getCount minus 2 drops the list's header and footer, so n counts question rows
				// only; n=0 waits for an empty list.
				return list.getCount() - 2 == n;
			}
		});
		// A further idle lets the rows lay out before callers read the children.
		idle(300);
		return list;
	}

	/** Taps the row (header is row 0) and opens the question screen it starts. */
	static QuestionDetailActivity tapQuestion(HomeActivity home, ListView list, int row) throws Exception {
		// getChildAt takes an index among visible children, hence row minus the first visible
		// position. row is passed as both position and id, with the header as row 0.
		list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, row);
		Intent intent = waitForStarted(home, QuestionDetailActivity.class);
		return Robolectric.buildActivity(QuestionDetailActivity.class, intent).setup().get();
	}

	/**
	 * Same looper advance as in HomeJobsTest, taking an int.
	 */
	static void idle(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	static void waitChildren(final ListView list, final int n) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Counts laid-out children, not adapter items, so only rows that are on screen
				// count.
				return list.getChildCount() == n;
			}
		});
	}

	static Bitmap waitBitmap(final ImageView image) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The drawable becomes a BitmapDrawable only once the image load has set it, so
				// this waits for the load and then returns the bitmap for size checks.
				return image.getDrawable() instanceof BitmapDrawable;
			}
		});
		return ((BitmapDrawable) image.getDrawable()).getBitmap();
	}

	/**
	 * Returns the first BadgeView among the target's siblings, or null if there is none. Unlike
	 * dotShown it does not depend on the badge being the last child.
	 */
	static BadgeView badgeOf(View target) {
		ViewGroup parent = (ViewGroup) target.getParent();
		for (int i = 0; i < parent.getChildCount(); i++) {
			if (parent.getChildAt(i) instanceof BadgeView) {
				return (BadgeView) parent.getChildAt(i);
			}
		}
		return null;
	}

	static String text(Object root, int id) {
		// Accepts an activity or a view as the root, so list rows are searched the same way; any
		// other type fails the View cast.
		View v = root instanceof Activity ? ((Activity) root).findViewById(id) : ((View) root).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	static JSONObject questionOnServer(UserInfo user, String questionId) throws Exception {
		// Fetches the user's whole question list from the server and returns the entry with the
		// matching questionId, or null when none matches.
		JSONArray list = post("/getQuestionList", null, "userId", user.userId).getJSONObject("data").getJSONArray("list");
		for (int i = 0; i < list.length(); i++) {
			if (list.getJSONObject(i).getString("questionId").equals(questionId)) {
				return list.getJSONObject(i);
			}
		}
		return null;
	}

	/**
	 * Asking from a wrong topic uploads the topic and its photo along with the question, stores
	 * both locally, and opens the question screen.
	 */
	@Test
	public void askFromWrongTopicSendsTopicWithPhotoAndOpensTheQuestion() throws Exception {
		UserInfo user = loginNewUser("13900090101", "小问", "GRADE_7");
		WrongTopicInfo topic = newTopic(user, true);
		WrongTopicInfoDetailActivity detail = openDetail(topic);
		TextView button = (TextView) detail.findViewById(R.id.detail_answer);
		// A topic with no question yet shows the ask label, leading space included.
		assertEquals(" 提问", button.getText().toString());
		button.performClick();
		// The detail screen starts the ask screen for a result, so the intent comes from the
		// for-result queue. The same intent is passed back further down with receiveResult.
		Intent askIntent = shadowOf(detail).getNextStartedActivityForResult().intent;
		AskQuestionActivity ask = Robolectric.buildActivity(AskQuestionActivity.class, askIntent).setup().get();
		// The remark box is left empty, so the default text checked on the server is what gets
		// sent.
		ask.findViewById(R.id.ask_bt_submit).performClick();
		QuestionInfo question = (QuestionInfo) waitForStarted(ask, QuestionDetailActivity.class).getSerializableExtra("questionInfo");
		assertTrue(ask.isFinishing());

		// the server has the question with the default text, the topic linked to it, and its photo
		JSONObject onServer = questionOnServer(user, question.getId());
		assertEquals("老师,这道题的正确做法是怎样的呢?", onServer.getString("remark"));
		// The topic was saved with needUpload true, so the submit uploaded it too; the first topic
		// the server lists for this new user is that one, now marked as a question.
		JSONObject topicOnServer = post("/downWrongInfos", null, "userId", user.userId).getJSONObject("data")
				.getJSONArray("list").getJSONObject(0);
		assertTrue(topicOnServer.getBoolean("isQuestion"));
		assertEquals(question.getId(), topicOnServer.getString("relativeQuestionId"));
		// The photo URL is built from the viewPhotoPath string and the photo id; a 200 reply shows
		// the photo reached the server as well.
		assertEquals(200, ((HttpURLConnection) new URL(ask.getString(R.string.viewPhotoPath, topic.getPhotoId()))
				.openConnection()).getResponseCode());
		// stored here, the topic linked and no longer waiting for upload
		assertEquals("WAIT_TO_SOLVE", new QuestionInfoDAO(ask).find(question.getId()).getStatus());
		WrongTopicInfo stored = new WrongTopicInfoDAO(ask).find(topic.getId());
		assertTrue(stored.isQuestion());
		assertFalse(stored.isNeedUpload());
		assertEquals(question.getId(), stored.getRelativedQuestionId());

		// Passing the ask screen's result back makes the detail screen relabel its button with the
		// answer count, 0 so far.
		shadowOf(detail).receiveResult(askIntent, Activity.RESULT_OK, shadowOf(ask).getResultIntent());
		assertEquals("0 回答", button.getText().toString());
	}

	/**
	 * The question list syncs a first page, loads more, refreshes on a pull, and clears the red
	 * dot when a row is tapped.
	 */
	@Test
	public void myQuestionsSyncPageRefreshAndClearTheRedDot() throws Exception {
		UserInfo user = loginNewUser("13900090102", "小列", "GRADE_8");
		// Twelve questions, two more than the first page of 10, so load-more has something to
		// fetch.
		String[] ids = new String[12];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = askOnServer(user, "ENGLISH", "问题" + i);
		}
		HomeActivity home = home();
		ListView list = openMyQuestions(home, 10);
		View row = list.getChildAt(1);
		assertEquals("英语", text(row, R.id.myask_tv_subject));
		assertTrue(text(row, R.id.myask_tv_remark).startsWith("问题"));
		// A question still waiting for a teacher shows no status icon.
		assertEquals(View.GONE, row.findViewById(R.id.myask_status).getVisibility());
		waitBitmap((ImageView) row.findViewById(R.id.myask_photo));

		// load-more brings the other two
		home.findViewById(R.id.xlistview_footer_content).performClick();
		// The footer tap loads the next page: 12 rows, 10 from the first page and 2 more.
		idle(300);
		assertEquals(12, list.getCount() - 2);

		// a teacher answers the last one; pulling down syncs it to the top with its red dot
		post("/teacher/answer", null, "questionId", ids[11], "nickname", "王老师", "remark", "先通分");
		// Pulls down from y=20 to y=600 in steps of 40 and lifts there, far enough to trigger the
		// refresh; all events share time t.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
		for (int y = 60; y <= 600; y += 40) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 600, 0));
		final QuestionInfoDAO dao = new QuestionInfoDAO(home);
		// hasAnswer turns true once the refresh has stored the new answer. The list then holds the
		// first page of 10 again, with the answered question on top.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return dao.hasAnswer();
			}
		});
		idle(300);
		assertEquals(10, list.getCount() - 2);
		row = list.getChildAt(1);
		assertEquals("问题11", text(row, R.id.myask_tv_remark));
		assertEquals(View.VISIBLE, row.findViewById(R.id.ask_redpoint).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.myask_status).getVisibility());
		// getCreatedFromResId shows which drawable resource the status icon was made from: state01
		// for an answered question.
		assertEquals(R.drawable.state01, shadowOf(((ImageView) row.findViewById(R.id.myask_status)).getDrawable()).getCreatedFromResId());
		assertEquals(View.VISIBLE, badgeOf(home.findViewById(R.id.redpoint_ask)).getVisibility());

		// a tap clears it and opens the question
		list.performItemClick(row, 1, 1);
		// Row index 1 is the first question after the header.
		Intent open = waitForStarted(home, QuestionDetailActivity.class);
		assertEquals(ids[11], ((QuestionInfo) open.getSerializableExtra("questionInfo")).getId());
		// The row's dot, the DAO's hasAnswer and the drawer badge all clear on the tap itself.
		assertEquals(View.GONE, row.findViewById(R.id.ask_redpoint).getVisibility());
		assertFalse(dao.hasAnswer());
		assertEquals(View.GONE, badgeOf(home.findViewById(R.id.redpoint_ask)).getVisibility());
	}

	/**
	 * With the server out of reach, the list falls back to the questions stored on the device.
	 */
	@Test
	public void myQuestionsOutOfReachShowTheQuestionsStoredHere() throws Exception {
		UserInfo user = loginNewUser("13900090107", "小断", "GRADE_7");
		HomeActivity home = home();
		ListView list = openMyQuestions(home, 0);
		View empty = home.findViewById(R.id.ll_no_data);
		assertEquals(View.VISIBLE, empty.getVisibility());
		// a question is stored as the ask screen stores it; the next sync can't reach the server
		QuestionInfo asked = new QuestionInfo();
		// Stored directly with status WAIT_TO_SOLVE and its order, so the list can show it without
		// the server.
		asked.setId(newId());
		asked.setUserId(user.userId);
		asked.setSubject("MATH");
		asked.setRemark("离线");
		asked.setStatus(QuestionStatusEnum.WAIT_TO_SOLVE.name());
		asked.setOrder(QuestionStatusEnum.WAIT_TO_SOLVE.getOrder());
		new QuestionInfoDAO(home).save(asked);
		ProxySelector direct = ProxySelector.getDefault();
		// Every connection is sent to a proxy at localhost port 1, so the sync fails as if
		// offline; connectFailed ignores the error.
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				return Arrays.asList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", 1)));
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		// The finally restores the previous selector even if the toast never comes, so later tests
		// reach the server again.
		try {
			home.sendBroadcast(new Intent(MessageRecieveManager.ACTION_NEW_ANSWER));
			waitForToast("检测不到网络，请检查网络设置");
		} finally {
			ProxySelector.setDefault(direct);
		}
		idle(300);
		// After the failed sync the list shows the stored question and hides the empty hint.
		assertEquals("离线", text(list.getChildAt(1), R.id.myask_tv_remark));
		assertEquals(View.GONE, empty.getVisibility());
	}

	/**
	 * The question screen syncs answers, sends follow-ups, and lets the pupil accept once a
	 * teacher has answered.
	 */
	@Test
	public void questionScreenSyncsAnswersSendsFollowUpAndAccepts() throws Exception {
		UserInfo user = loginNewUser("13900090103", "小答", "GRADE_9");
		String questionId = askOnServer(user, "PHYSICS", "为什么会浮起来");
		HomeActivity home = home();
		ListView list = openMyQuestions(home, 1);
		QuestionDetailActivity screen = tapQuestion(home, list, 1);
		assertEquals("物理", text(screen, R.id.questiondetail_subject));
		assertEquals("为什么会浮起来", text(screen, R.id.questiondetail_remark));
		final View accept = screen.findViewById(R.id.bt_right);
		// Accept stays disabled until a teacher has answered.
		assertFalse(accept.isEnabled());

		// a follow-up is sent, stored and listed as 问, and does not enable 采纳
		final ListView answers = (ListView) screen.findViewById(R.id.questiondetail_lv);
		((TextView) screen.findViewById(R.id.questiondetail_et_addcontant)).setText("浮力怎么算");
		// The follow-up is listed first with the 问 marker, and questionSync from count 0 returns
		// exactly that one entry.
		screen.findViewById(R.id.questiondetail_tv_addadk).performClick();
		waitForToast("追问成功");
		idle(100);
		assertEquals("问", text(answers.getChildAt(0), R.id.isAnswer));
		assertEquals("浮力怎么算", text(answers.getChildAt(0), R.id.teacher_remark));
		assertEquals(1, post("/questionSync", null, "questionId", questionId, "count", "0").getJSONObject("data")
				.getJSONArray("list").length());
		assertFalse(accept.isEnabled());

		// a teacher answers with a photo; the screen opened again shows it and 采纳 works
		String photoId = postFile("/teacher/answer", "photo", jpeg(30, 30), "questionId", questionId, "nickname",
				"李老师", "remark", "看这张图").getJSONObject("data").getString("photoId");
		// postFile returned the answer's photoId, used below to check the URL the photo screen
		// gets. Reopening re-syncs: the follow-up and the answer make 2 rows, the answer second.
		screen = tapQuestion(home, list, 1);
		final ListView answers2 = (ListView) screen.findViewById(R.id.questiondetail_lv);
		waitChildren(answers2, 2);
		View answer = answers2.getChildAt(1);
		assertEquals("答", text(answer, R.id.isAnswer));
		assertEquals("李老师", text(answer, R.id.tv_name));
		assertEquals("看这张图", text(answer, R.id.teacher_remark));
		answer.findViewById(R.id.teacher_photo).performClick();
		assertEquals(screen.getString(R.string.viewPhotoPath, photoId),
				waitForStarted(screen, PhotoViewActivity.class).getStringExtra("imageUrl"));
		View accept2 = screen.findViewById(R.id.bt_right);
		// A teacher's answer enables accept. After it the question is SOLVED both on the server
		// and locally, and both the button and the follow-up bar are hidden.
		assertTrue(accept2.isEnabled());
		accept2.performClick();
		waitForToast("问题采纳成功");
		assertEquals("SOLVED", questionOnServer(user, questionId).getString("questionStatus"));
		assertEquals("SOLVED", new QuestionInfoDAO(screen).find(questionId).getStatus());
		assertEquals(View.GONE, accept2.getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.ll_ask).getVisibility());
	}

	/**
	 * A voice answer is downloaded on the first tap, then plays and pauses.
	 */
	@Test
	public void voiceAnswerDownloadsOnTapThenPlaysAndPauses() throws Exception {
		UserInfo user = loginNewUser("13900090104", "小听", "GRADE_10");
		String questionId = askOnServer(user, "CHINESE", "这首诗怎么读");
		// The answer carries four voice bytes and a duration of 65, shown as 1分5秒 since 65 = 1×60
		// + 5.
		String voiceId = postFile("/teacher/answer", "voice", new byte[] { 1, 2, 3, 4 }, "questionId", questionId,
				"nickname", "赵老师", "duration", "65").getJSONObject("data").getString("voiceId");
		String local = MyApplication.FILE_PATH_AUDIO + voiceId + ".amr";
		// The downloaded voice is expected in the audio folder as voiceId.amr. Registering that
		// path with ShadowMediaPlayer as 60000 ms long lets Robolectric's player prepare and play
		// it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local), new ShadowMediaPlayer.MediaInfo(60000, 0));
		HomeActivity home = home();
		QuestionDetailActivity screen = tapQuestion(home, openMyQuestions(home, 1), 1);
		final ListView answers = (ListView) screen.findViewById(R.id.questiondetail_lv);
		waitChildren(answers, 1);
		final View row = answers.getChildAt(0);
		assertEquals("1分5秒", text(row, R.id.tv_aud_len));
		// The dot for an answer not yet heard shows before the first play.
		assertEquals(View.VISIBLE, row.findViewById(R.id.iv_redpion).getVisibility());

		// the tap starts the download: the row shows its progress at once
		row.findViewById(R.id.rl_playing).performClick();
		// A manual measure and layout rebuild the rows, so the progress bar set by the tap shows
		// in the current child.
		answers.measure(View.MeasureSpec.makeMeasureSpec(answers.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(answers.getHeight(), View.MeasureSpec.EXACTLY));
		answers.layout(answers.getLeft(), answers.getTop(), answers.getRight(), answers.getBottom());
		assertEquals(View.VISIBLE, answers.getChildAt(0).findViewById(R.id.pb_fn_loading).getVisibility());
		// Waits until the shared player's isPlayStatus equals 1; only then are the file and the
		// playing state checked.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return PlayerManager.getAudioPlayer(row.getContext()).isPlayStatus == 1;
			}
		});
		idle(100);
		assertTrue(new File(local).exists());
		// player is a static field of AudioPlayerManager, read by reflection to reach the
		// MediaPlayer itself.
		Field player = AudioPlayerManager.class.getDeclaredField("player");
		player.setAccessible(true);
		MediaPlayer media = ((AudioPlayer) player.get(null)).mediaPlayer;
		assertTrue(media.isPlaying());
		View played = answers.getChildAt(0);
		assertEquals(View.GONE, played.findViewById(R.id.iv_redpion).getVisibility());
		assertEquals(View.GONE, played.findViewById(R.id.pb_fn_loading).getVisibility());

		// a second tap pauses
		Thread.sleep(600);
		// The 600 ms sleep lets some real time pass in playback before this second tap pauses it
		// and the row shows the play_pause background.
		played.findViewById(R.id.rl_playing).performClick();
		assertFalse(media.isPlaying());
		idle(100);
		assertEquals(R.drawable.play_pause,
				shadowOf(answers.getChildAt(0).findViewById(R.id.iv_status_play).getBackground()).getCreatedFromResId());
	}

	/**
	 * The photo screen shows the question photo, rotates it, and closes on a tap.
	 */
	@Test
	public void photoScreenShowsRotatesAndClosesOnTap() throws Exception {
		UserInfo user = loginNewUser("13900090105", "小图", "GRADE_11");
		askOnServer(user, "MATH", "这个图形");
		HomeActivity home = home();
		QuestionDetailActivity screen = tapQuestion(home, openMyQuestions(home, 1), 1);
		screen.findViewById(R.id.questiondetail_photo).performClick();
		Intent intent = waitForStarted(screen, PhotoViewActivity.class);
		final PhotoViewActivity photo = Robolectric.buildActivity(PhotoViewActivity.class, intent).setup().get();
		final ImageView image = (ImageView) photo.findViewById(R.id.iv_photo);
		// The 40x20 photo shows 40 wide. One right turn makes it 20 wide, and two left turns after
		// that leave it 20 wide and 40 high.
		assertEquals(40, waitBitmap(image).getWidth());
		photo.findViewById(R.id.button_right).performClick();
		assertEquals(20, waitBitmap(image).getWidth());
		photo.findViewById(R.id.button_left).performClick();
		photo.findViewById(R.id.button_left).performClick();
		assertEquals(40, waitBitmap(image).getHeight());
		// a photo that can't be had leaves nothing to turn
		Intent none = new Intent(intent).putExtra("imageUrl", new File(MyApplication.FILE_PATH_TEMP, "none.jpg").getPath());
		PhotoViewActivity empty = Robolectric.buildActivity(PhotoViewActivity.class, none).setup().get();
		empty.findViewById(R.id.button_right).performClick();
		assertNull(((ImageView) empty.findViewById(R.id.iv_photo)).getDrawable());

		// A down and an up at the image centre, 50 ms apart, make a tap that closes the screen
		// once idled.
		long t = SystemClock.uptimeMillis();
		float x = image.getWidth() / 2f, y = image.getHeight() / 2f;
		image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle(500);
		assertTrue(photo.isFinishing());
	}

	/**
	 * Messages show the empty hint, then list the server's messages, newest first, and open a
	 * detail.
	 */
	@Test
	public void messagesListFromServerOrEmptyHintAndOpenDetail() throws Exception {
		UserInfo user = loginNewUser("13900090106", "小信", "GRADE_12");
		HomeActivity home = home();
		home.findViewById(R.id.lm_rl_message).performClick();
		idle(500);
		View empty = home.findViewById(R.id.tv_no_data);
		assertEquals(View.VISIBLE, empty.getVisibility());
		// Two messages are posted after the empty page has been shown. Switching to the
		// wrong-topic page and back reloads the list.
		post("/teacher/message", null, "userId", user.userId, "msgTitle", "欢迎", "msgContent", "欢迎使用");
		post("/teacher/message", null, "userId", user.userId, "msgTitle", "新功能", "msgContent", "可以向老师提问了");
		home.findViewById(R.id.lm_rl_mineWB).performClick();
		idle(300);
		home.findViewById(R.id.lm_rl_message).performClick();
		ListView list = (ListView) home.findViewById(R.id.message_lv);
		waitChildren(list, 2);
		assertEquals(View.GONE, empty.getVisibility());
		// The message posted second is listed first.
		assertEquals("新功能", text(list.getChildAt(0), R.id.message_title));
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent intent = waitForStarted(home, MessageDetailActivity.class);
		MessageDetailActivity detail = Robolectric.buildActivity(MessageDetailActivity.class, intent).setup().get();
		assertEquals("新功能", text(detail, R.id.message_title));
		assertEquals("可以向老师提问了", text(detail, R.id.message_content));
		// A message sent moments ago shows the relative time 刚刚.
		assertEquals("刚刚", text(detail, R.id.message_time));
	}

	// ---- the rules and error paths the jobs rest on

	@Test
	public void uploadedTopicSendsItsQuestionAloneVisitorMustLogInAndButtonCountsTeachersAnswers() throws Exception {
		// a visitor is sent to log in
		WrongTopicInfo visitorTopic = newTopic(UserInfo.getUserInfo(MyApplication.getInstance()), true);
		// A topic owned by the visitor's own UserInfo: asking from it sends the visitor to log in.
		Activity detail = openDetail(visitorTopic);
		detail.findViewById(R.id.detail_answer).performClick();
		waitForStarted(detail, LoginActivity.class);
		waitForToast("请先登录");

		// a topic the server already has: the typed question goes alone and links it there
		UserInfo user = loginNewUser("13900090201", "小化", "GRADE_9");
		// needUpload is false and the topic is posted by hand, so the server already has it and
		// the ask sends only the question.
		WrongTopicInfo topic = newTopic(user, false);
		post("/uploadWrongInfos", null, "wrongTopicId", topic.getId(), "userId", user.userId, "photoId", topic.getPhotoId());
		detail = openDetail(topic);
		detail.findViewById(R.id.detail_answer).performClick();
		Intent askIntent = shadowOf(detail).getNextStartedActivityForResult().intent;
		AskQuestionActivity ask = Robolectric.buildActivity(AskQuestionActivity.class, askIntent).setup().get();
		((TextView) ask.findViewById(R.id.ask_et_remark)).setText(" 怎么配平 ");
		// The surrounding spaces are trimmed before sending, so the server stores the remark
		// without them.
		ask.findViewById(R.id.ask_bt_submit).performClick();
		Intent opened = waitForStarted(ask, QuestionDetailActivity.class);
		final String questionId = ((QuestionInfo) opened.getSerializableExtra("questionInfo")).getId();
		assertEquals("怎么配平", questionOnServer(user, questionId).getString("remark"));
		JSONObject topicOnServer = post("/downWrongInfos", null, "userId", user.userId).getJSONObject("data")
				.getJSONArray("list").getJSONObject(0);
		assertEquals(questionId, topicOnServer.getString("relativeQuestionId"));
		WrongTopicInfo stored = new WrongTopicInfoDAO(ask).find(topic.getId());
		assertTrue(stored.isQuestion());
		assertTrue(stored.isChange());

		// the detail button counts the teachers' answers, not the pupil's follow-ups
		post("/teacher/answer", null, "questionId", questionId, "nickname", "陈老师", "remark", "系数法");
		// One teacher answer and one pupil reply give two stored answers, yet the detail button
		// counts only the teacher's: 1 回答.
		post("/reply", null, "questionId", questionId, "userId", user.userId, "remark", "还是不懂");
		// Building the question screen starts its sync; the DAO polled below uses that screen as
		// its context.
		final AnswerInfoDAO answers = new AnswerInfoDAO(Robolectric.buildActivity(QuestionDetailActivity.class, opened).setup().get());
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return answers.queryAnswer(questionId).size() == 2;
			}
		});
		assertEquals("1 回答", ((TextView) openDetail(stored).findViewById(R.id.detail_answer)).getText().toString());
	}

	/**
	 * Answered questions sort before waiting ones and accepted ones sort last. Only the user's own
	 * questions are listed, and an empty follow-up is refused.
	 */
	@Test
	public void myQuestionsSortByStatusAcceptedLastOwnUserOnlyAndEmptyFollowUpRefused() throws Exception {
		UserInfo user = loginNewUser("13900090202", "小序", "GRADE_8");
		String waiting = askOnServer(user, "MATH", "等老师");
		String answered = askOnServer(user, "MATH", "已回答");
		post("/teacher/answer", null, "questionId", answered, "nickname", "周老师", "remark", "答案是 3");
		HomeActivity home = home();
		ListView list = openMyQuestions(home, 2);
		QuestionInfoDAO dao = new QuestionInfoDAO(home);
		// Page 0 lists the answered question first while the other still waits.
		assertEquals(answered, dao.QueryPage(0).get(0).getId());

		QuestionDetailActivity screen = tapQuestion(home, list, 1);
		// an empty follow-up is refused by the server and nothing is stored
		screen.findViewById(R.id.questiondetail_tv_addadk).performClick();
		// The follow-up box is empty: the refusal toast shows and the stored answers stay at 1.
		waitForToast("追问内容不能为空");
		final TextView accept = (TextView) screen.findViewById(R.id.bt_right);
		// Accept becomes enabled only after the teacher's answer has synced.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return accept.isEnabled();
			}
		});
		assertEquals(1, new AnswerInfoDAO(screen).queryAnswer(answered).size());
		accept.performClick();
		waitForToast("问题采纳成功");
		// the accepted question now sorts after the waiting one
		List<QuestionInfo> page = dao.QueryPage(0);
		// Once accepted, the question moves behind the waiting one.
		assertEquals(waiting, page.get(0).getId());
		assertEquals(answered, page.get(1).getId());

		// another account's questions are neither listed nor counted for the red dot
		QuestionInfo other = new QuestionInfo();
		// A question under another user id, even with a new answer, is not among the 2 on page 0.
		// QueryPage(10) returns nothing, and hasAnswer stays false.
		other.setId(newId());
		other.setUserId("someone-else");
		other.setStatus("WAIT_TO_ACCEPT");
		other.setHasNewAnswer(true);
		dao.save(other);
		assertEquals(2, dao.QueryPage(0).size());
		assertEquals(0, dao.QueryPage(10).size());
		assertFalse(dao.hasAnswer());
	}
}
