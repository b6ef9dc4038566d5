/*
 * Base class shared by the account tests: runs them under Robolectric, starts the AppServer before
 * each test class, and offers ways to reach the server and to wait. post() sends forms over HTTP
 * to localhost and records the session cookies it gets back in static fields, which later calls
 * and loginNewUser join into a Cookie header. Server answers reach the app on other threads, so
 * waitFor advances the hand-driven main looper in 50 ms steps and re-checks a condition for up to
 * 10 s; waitForStarted and waitForToast build on it.
 */
package com.brilalia.cuotibang;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.brilalia.cuotibang.util.UserInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONObject;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.AppServer;

/** Base of the job tests: the stand-in server runs in this JVM, and the main looper is driven by hand. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	@BeforeClass
	public static void startServer() {
		AppServer.ensureStarted();
	}

	/** The session cookies of the last post() ("sid=…", "rememberMe=…"). */
	public static String lastSid, lastRememberMe;

	/** Posts a form to the stand-in server, as a pupil's or a teacher's client would, and returns its answer. */
	public static JSONObject post(String path, String cookie, String... keysAndValues) throws Exception {
		StringBuilder form = new StringBuilder();
		// Arguments come in key, value pairs; only values are URL-encoded, and an odd count fails
		// on the last key.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(keysAndValues[i]).append('=')
					.append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + AppServer.DEFAULT_PORT + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		if (cookie != null) {
			c.setRequestProperty("Cookie", cookie);
		}
		OutputStream out = c.getOutputStream();
		out.write(form.toString().getBytes("UTF-8"));
		out.close();
		// Every answer must set a cookie: with no Set-Cookie header, get returns null and the loop
		// throws.
		for (String setCookie : c.getHeaderFields().get("Set-Cookie")) {
			// Keeps only name=value, dropping attributes such as Path.
			String value = setCookie.split(";")[0];
			if (value.startsWith("sid=")) {
				lastSid = value;
			} else if (!value.equals("rememberMe=deleteMe")) {
				lastRememberMe = value;
			}
		}
		// HttpURLConnection throws here for HTTP status 400 and above, so failures are read from
		// the JSON code field instead.
		InputStream in = c.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			body.write(buf, 0, n);
		}
		return new JSONObject(body.toString("UTF-8"));
	}

	/** Registers a new phone user with the stand-in server and logs the app in as that user, as a finished login leaves it. */
	public static UserInfo loginNewUser(String phone, String nickname, String grade) throws Exception {
		UserInfo userInfo = UserInfo.getUserInfo(MyApplication.getInstance());
		post("/getRegistIdcode", null, "username", phone);
		JSONObject user = post("/registurl", null, "username", phone, "password", "abc123", "visitorId",
				userInfo.visitorId, "captcha", AppServer.lastCode(phone)).getJSONObject("data");
		// The cookies from /registurl, rememberMe first, authorise the profile update.
		String cookie = lastRememberMe + ";" + lastSid;
		post("/updataRegistInfo", cookie, "userId", user.getString("userId"), "nickname", nickname, "grade", grade);
		// Local state is written as a finished login leaves it, both cookies included, then saved
		// with update().
		userInfo.userId = user.getString("userId");
		userInfo.username = phone;
		userInfo.nickname = nickname;
		userInfo.grade = grade;
		userInfo.isLogin = true;
		userInfo.loginType = UserInfo.TYPE_PHONELOGIN;
		userInfo.sid = lastSid;
		userInfo.rememberMe = lastRememberMe;
		userInfo.update();
		return userInfo;
	}

	/** Runs the main looper until the condition holds (server answers come from other threads). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// The 10-second limit uses the wall clock, while idleFor moves only the looper's own
		// clock.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Each pass moves looper time 50 ms, firing delayed messages such as timers, before
			// checking.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting");
			}
			// A short real sleep gives server threads time to progress.
			Thread.sleep(20);
		}
	}

	/** Waits until the activity has started another activity of the given class, and returns that intent. */
	public static Intent waitForStarted(final Activity activity, final Class<?> target) throws Exception {
		final Intent[] found = new Intent[1];
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Intent next;
				// Drains every recorded start and keeps the last one of the target class; the
				// others are consumed and cannot be read again.
				while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
					if (next.getComponent() != null && next.getComponent().getClassName().equals(target.getName())) {
						found[0] = next;
					}
				}
				return found[0] != null;
			}
		});
		return found[0];
	}

	/** Waits until the given text was toasted. */
	public static void waitForToast(final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// showedToast matches any toast shown so far, not only the latest.
				return ShadowToast.showedToast(text);
			}
		});
	}
}
