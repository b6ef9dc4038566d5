/*
 * Stands in for the app's server: a small HTTP/1.1 server on a ServerSocket that answers the URLs of
 * strings.xml (http://localhost:18080/<stringName>) with JSON {"code","message","data"}, keeps its data
 * in memory and uploaded files in a temp folder, plus the teachers' side (/teacher/answer, /teacher/message).
 * Run alone: java stubs/server/stubserver/AppServer.java [port] [newVersionCode newVersionName forced apkFile]
 * Tests call AppServer.ensureStarted(), which starts it on 18080 unless that port already answers.
 */
package stubserver;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

public class AppServer {

	public static final int DEFAULT_PORT = 18080;
	/** ErrorCode.OK of the app */
	static final int OK = 200;
	static final Object LOCK = new Object();
	static final SecureRandom RANDOM = new SecureRandom();

	static final Map<String, User> users = new ConcurrentHashMap<>();
	static final Map<String, Long> visitors = new ConcurrentHashMap<>();
	static final Map<String, String> registCodes = new ConcurrentHashMap<>();
	static final Map<String, String> findCodes = new ConcurrentHashMap<>();
	static final Map<String, String> lastCodes = new ConcurrentHashMap<>();
	static final Map<String, Session> sessions = new ConcurrentHashMap<>();
	/** rememberMe token -> userId */
	static final Map<String, String> tokens = new ConcurrentHashMap<>();
	/** wrongTopicId -> the form fields as sent */
	static final Map<String, Map<String, String>> topics = new ConcurrentHashMap<>();
	static final Map<String, Map<String, Object>> questions = new ConcurrentHashMap<>();
	/** questionId -> its answers, oldest first */
	static final Map<String, List<Map<String, Object>>> answers = new ConcurrentHashMap<>();
	/** userId -> system messages, oldest first */
	static final Map<String, List<Map<String, Object>>> messages = new ConcurrentHashMap<>();
	static final List<Map<String, Object>> feedbacks = Collections.synchronizedList(new ArrayList<Map<String, Object>>());
	static final Map<String, Blob> files = new ConcurrentHashMap<>();
	static File fileDir;

	static volatile int newVersionCode;
	static volatile String newVersionName;
	static volatile boolean newVersionForced;
	static volatile File newVersionApk;

	/** Wrong-topic keys MainFragment.downloadWrong reads, by the JSON type it reads them as. */
	static final String[] TOPIC_STRINGS = { "wrongTopicId", "userId", "photoId", "belongGrade", "belongSubject",
			"wrongType", "remark", "relativeQuestionId", "reviewNode" };
	static final String[] TOPIC_LONGS = { "createTime", "lastReviewTime", "nextReviewTime" };
	static final String[] TOPIC_BOOLEANS = { "isEmphasis", "isQuestion" };

	static class User {
		String userId, username = "", password, qqId, nickname = "", grade;
	}

	static class Session {
		final String id = newId();
		String userId, rememberMe;
	}

	/** An uploaded file (data, then file once stored) or an answer to write (body or file). */
	static class Blob {
		int status = 200;
		String type = "application/json;charset=UTF-8";
		byte[] data;
		File file;
	}

	static class Req {
		String path, host;
		Map<String, String> p = new LinkedHashMap<>();
		Map<String, Blob> files = new LinkedHashMap<>();
		Map<String, String> cookies = new LinkedHashMap<>();
		Session s;

		String get(String key) {
			String v = p.get(key);
			return v == null ? "" : v;
		}

		User user() {
			return s.userId == null ? null : users.get(s.userId);
		}
	}

	// ---------------------------------------------------------------- test-facing statics

	/** Starts the server on 18080 in a daemon thread unless that port already answers. */
	public static synchronized void ensureStarted() {
		if (answers(DEFAULT_PORT))
			return;
		try {
			start(DEFAULT_PORT, true);
		} catch (IOException e) {
			throw new IllegalStateException("AppServer cannot listen on " + DEFAULT_PORT, e);
		}
	}

	/** The code last "sent" to that phone (registration or find password), or null. */
	public static String lastCode(String phone) {
		return lastCodes.get(phone);
	}

	/** The newer version checkUpdata offers, its apk served at apkUrl; apk null clears it. */
	public static void setNewVersion(int code, String name, boolean forced, File apk) {
		newVersionCode = code;
		newVersionName = name;
		newVersionForced = forced;
		newVersionApk = apk;
	}

	public static void main(String[] args) throws IOException {
		if (args.length >= 5)
			setNewVersion(Integer.parseInt(args[1]), args[2], Boolean.parseBoolean(args[3]), new File(args[4]));
		start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT, false);
	}

	// ---------------------------------------------------------------- HTTP

	static boolean answers(int port) {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 500);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	static void start(int port, boolean daemon) throws IOException {
		synchronized (LOCK) {
			if (fileDir == null)
				fileDir = Files.createTempDirectory("appserver-files").toFile();
		}
		final ServerSocket server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(port));
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					try {
						final Socket socket = server.accept();
						Thread worker = new Thread(new Runnable() {
							@Override
							public void run() {
								handle(socket);
							}
						});
						worker.setDaemon(true);
						worker.start();
					} catch (IOException e) {
						e.printStackTrace();
						return;
					}
				}
			}
		}, "AppServer-" + port);
		thread.setDaemon(daemon);
		thread.start();
		System.out.println("[AppServer] listening on port " + port + ", files in " + fileDir);
	}

	static void handle(Socket accepted) {
		try (Socket socket = accepted) {
			socket.setSoTimeout(30000);
			Req r = read(new BufferedInputStream(socket.getInputStream()));
			if (r == null)
				return;
			if (r.host == null)
				r.host = "localhost:" + socket.getLocalPort();
			Object answer;
			synchronized (LOCK) {
				resolveSession(r);
				try {
					answer = dispatch(r);
				} catch (RuntimeException | IOException e) {
					e.printStackTrace();
					answer = err(500, "服务器内部错误");
				}
			}
			write(socket.getOutputStream(), answer instanceof Blob ? (Blob) answer : json(answer), r.s);
		} catch (IOException e) {
			System.out.println("[AppServer] " + e);
		}
	}

	static Req read(InputStream in) throws IOException {
		String line = readLine(in);
		if (line == null || line.isEmpty())
			return null;
		String[] requestLine = line.split(" ");
		String target = requestLine.length > 1 ? requestLine[1] : "/";
		Req r = new Req();
		int q = target.indexOf('?');
		r.path = q < 0 ? target : target.substring(0, q);
		if (q >= 0)
			parseForm(target.substring(q + 1), r.p);
		Map<String, String> headers = new LinkedHashMap<>();
		while ((line = readLine(in)) != null && !line.isEmpty()) {
			int colon = line.indexOf(':');
			String name = line.substring(0, Math.max(0, colon)).trim().toLowerCase();
			String value = line.substring(colon + 1).trim();
			// the client may send Cookie twice (CHttpUtils and the caller both add it)
			headers.put(name, name.equals("cookie") && headers.containsKey(name) ? headers.get(name) + ";" + value : value);
		}
		r.host = headers.get("host");
		if (headers.containsKey("cookie")) {
			for (String c : headers.get("cookie").split(";")) {
				int eq = c.indexOf('=');
				if (eq > 0 && eq < c.length() - 1)
					r.cookies.put(c.substring(0, eq).trim(), c.substring(eq + 1).trim());
			}
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
			int size;
			while ((size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0) {
				body.write(readFully(in, size));
				readLine(in);
			}
			while ((line = readLine(in)) != null && !line.isEmpty()) {
				// trailers
			}
		} else if (headers.containsKey("content-length")) {
			body.write(readFully(in, Integer.parseInt(headers.get("content-length"))));
		}
		String type = headers.get("content-type");
		if (type != null && type.toLowerCase().startsWith("multipart/form-data"))
			parseMultipart(body.toByteArray(), param(type, "boundary"), r);
		else
			parseForm(body.toString(StandardCharsets.UTF_8), r.p);
		return r;
	}

	static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1 && b != '\n')
			if (b != '\r')
				line.write(b);
		return b == -1 && line.size() == 0 ? null : line.toString(StandardCharsets.UTF_8);
	}

	static byte[] readFully(InputStream in, int length) throws IOException {
		byte[] bytes = new byte[length];
		new DataInputStream(in).readFully(bytes);
		return bytes;
	}

	static void parseForm(String form, Map<String, String> to) {
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (!pair.isEmpty())
				to.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(eq < 0 ? "" : pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	/** The value of a header parameter such as boundary=… or name="…", or null. */
	static String param(String header, String name) {
		for (String piece : header.split(";")) {
			piece = piece.trim();
			if (piece.toLowerCase().startsWith(name + "=")) {
				String value = piece.substring(name.length() + 1);
				return value.startsWith("\"") && value.endsWith("\"") ? value.substring(1, value.length() - 1) : value;
			}
		}
		return null;
	}

	/** Text parts go to r.p, file parts (those with a filename) to r.files, by part name. */
	static void parseMultipart(byte[] body, String boundary, Req r) {
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int at = indexOf(body, delimiter, 0);
		while (at >= 0) {
			int start = at + delimiter.length + 2; // the CRLF after the delimiter, or "--" after the last
			int next = indexOf(body, delimiter, start);
			int headersEnd = indexOf(body, headEnd, start);
			if (next < 0 || headersEnd < 0 || headersEnd > next)
				break;
			String disposition = null, type = null;
			for (String line : new String(body, start, headersEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
				if (line.toLowerCase().startsWith("content-disposition:"))
					disposition = line;
				else if (line.toLowerCase().startsWith("content-type:"))
					type = line.substring(13).trim();
			}
			String name = disposition == null ? null : param(disposition, "name");
			// the data ends with the CRLF before the next delimiter
			byte[] data = new byte[Math.max(0, next - 2 - headersEnd - 4)];
			System.arraycopy(body, headersEnd + 4, data, 0, data.length);
			if (name != null && param(disposition, "filename") == null) {
				r.p.put(name, new String(data, StandardCharsets.UTF_8));
			} else if (name != null) {
				Blob part = new Blob();
				part.type = type == null ? "application/octet-stream" : type;
				part.data = data;
				r.files.put(name, part);
			}
			at = next;
		}
	}

	static int indexOf(byte[] hay, byte[] needle, int from) {
		outer: for (int i = from; i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++)
				if (hay[i + j] != needle[j])
					continue outer;
			return i;
		}
		return -1;
	}

	/** A sid cookie names the session; a known rememberMe token logs a session in. */
	static void resolveSession(Req r) {
		String sid = r.cookies.get("sid");
		Session s = sid == null ? null : sessions.get(sid);
		if (s == null) {
			s = new Session();
			sessions.put(s.id, s);
		}
		String token = r.cookies.get("rememberMe");
		if (s.userId == null && token != null && tokens.containsKey(token)) {
			s.userId = tokens.get(token);
			s.rememberMe = token;
		}
		r.s = s;
	}

	/** The head carries the session cookies: sid, and rememberMe (or its deletion). */
	static void write(OutputStream out, Blob answer, Session s) throws IOException {
		String remember = s.rememberMe != null ? s.rememberMe + "; Path=/" : "deleteMe; Path=/; Max-Age=0";
		String head = "HTTP/1.1 " + answer.status + (answer.status == 200 ? " OK" : " Not Found") + "\r\n"
				+ "Content-Type: " + answer.type + "\r\n"
				+ "Set-Cookie: sid=" + s.id + "; Path=/\r\n"
				+ "Cache-Control: no-cache\r\n"
				+ "Set-Cookie: rememberMe=" + remember + "\r\n"
				+ "Content-Length: " + (answer.file != null ? answer.file.length() : answer.data.length) + "\r\n"
				+ "Connection: close\r\n\r\n";
		out.write(head.getBytes(StandardCharsets.UTF_8));
		if (answer.file != null)
			Files.copy(answer.file.toPath(), out);
		else
			out.write(answer.data);
		out.flush();
	}

	// ---------------------------------------------------------------- the endpoints

	/** Answers a JSON object (a Map) or a Blob (a file, or a 404). */
	static Object dispatch(Req r) throws IOException {
		if (r.path.startsWith("/apk/")) {
			File apk = newVersionApk;
			return apk != null && r.path.substring(5).equals(apk.getName())
					? file(apk, "application/vnd.android.package-archive") : notFound("文件不存在");
		}
		Map<String, Object> question = questions.get(r.get("questionId"));
		switch (r.path) {
		case "/viewPhotoPath": {
			Blob stored = files.get(r.get("id"));
			return stored == null ? notFound("文件不存在") : file(stored.file, stored.type);
		}
		case "/uploadGuestorInfo":
			visitors.put(r.get("visitorId"), System.currentTimeMillis());
			return ok(null);
		case "/getRegistIdcode":
		case "/getFindPwdIdcode": {
			// registration wants a new phone, finding the password a registered one
			boolean regist = r.path.equals("/getRegistIdcode");
			if (!isPhone(r.get("username")))
				return err(400, "请输入正确的手机号码");
			if ((byUsername(r.get("username")) != null) == regist)
				return err(400, regist ? "该手机号已注册" : "该手机号未注册");
			sendCode(regist ? registCodes : findCodes, r.get("username"));
			return ok("验证码已发送", null);
		}
		case "/registurl": {
			String phone = r.get("username");
			if (byUsername(phone) != null)
				return err(400, "该手机号已注册");
			if (!r.get("captcha").equals(registCodes.get(phone)))
				return err(400, "验证码错误");
			registCodes.remove(phone);
			User u = new User();
			u.userId = newId();
			u.username = phone;
			u.password = r.get("password");
			users.put(u.userId, u);
			login(r, u);
			return ok("注册成功", userJson(u));
		}
		case "/loginUrl": {
			User u = byUsername(r.get("username"));
			if (u == null || !u.password.equals(r.get("password")))
				return err(400, "用户名或密码错误");
			login(r, u);
			return ok("登录成功", userJson(u));
		}
		case "/qqloginUrl": {
			if (r.get("qqId").isEmpty())
				return err(400, "QQ授权信息缺失");
			User u = null;
			for (User each : users.values())
				if (r.get("qqId").equals(each.qqId))
					u = each;
			if (u == null) { // the first QQ login creates the user
				u = new User();
				u.userId = newId();
				u.qqId = r.get("qqId");
				u.nickname = r.get("nickname");
				users.put(u.userId, u);
			}
			login(r, u);
			return ok("登录成功", userJson(u));
		}
		case "/updataRegistInfo": {
			User u = r.user();
			if (u == null)
				return err(401, "请先登录");
			if (r.p.containsKey("nickname"))
				u.nickname = r.get("nickname");
			if (!r.get("grade").isEmpty())
				u.grade = r.get("grade");
			return ok("个人信息保存成功", userJson(u));
		}
		case "/exitLogin":
			if (r.s.rememberMe != null)
				tokens.remove(r.s.rememberMe);
			r.s.userId = null;
			r.s.rememberMe = null;
			return ok("已退出登录", null);
		case "/checkFindPwdIdcode":
			if (byUsername(r.get("username")) == null)
				return err(400, "该手机号未注册");
			if (!r.get("captcha").equals(findCodes.get(r.get("username"))))
				return err(400, "验证码错误");
			return ok(null);
		case "/backPassword": {
			User u = byUsername(r.get("username"));
			if (u == null)
				return err(400, "该手机号未注册");
			if (!r.get("captcha").equals(findCodes.get(u.username)))
				return err(400, "验证码错误");
			findCodes.remove(u.username);
			u.password = r.get("password");
			forgetTokens(u);
			if (r.s.rememberMe != null && !tokens.containsKey(r.s.rememberMe))
				r.s.rememberMe = null;
			return ok("密码修改成功", null);
		}
		case "/modifyPassword": {
			User u = r.user();
			if (u == null)
				return err(401, "请先登录");
			if (!u.password.equals(r.get("oldPassword")))
				return err(400, "旧密码错误");
			u.password = r.get("newPassword");
			forgetTokens(u);
			r.s.rememberMe = newToken(u);
			return ok("密码修改成功", null);
		}
		case "/uploadWrongInfos": {
			String id = r.get("wrongTopicId");
			if (id.isEmpty())
				return err(400, "错题编号不能为空");
			Map<String, String> topic = topics.containsKey(id) ? topics.get(id) : new LinkedHashMap<String, String>();
			topic.putAll(r.p);
			topics.put(id, topic);
			for (Blob part : r.files.values())
				store(topic.containsKey("photoId") ? topic.get("photoId") : newId(), part);
			return ok(null);
		}
		case "/syncWrongInfos": {
			Map<String, String> topic = topics.get(r.get("wrongTopicId"));
			if (topic == null)
				return err(404, "错题不存在");
			topic.putAll(r.p);
			return ok(null);
		}
		case "/removeWrong":
			topics.remove(r.get("wrongTopicId"));
			return ok(null);
		case "/downWrongInfos": {
			List<Object> list = new ArrayList<>();
			for (Map<String, String> topic : topics.values())
				if (r.get("userId").equals(topic.get("userId")))
					list.add(topicJson(topic));
			return ok(map("list", list));
		}
		case "/submitQustion": {
			newQuestion(r.get("questionId"), r.get("belongUserId"), r.get("photoId"), r.get("belongGrade"),
					r.get("belongSubject"), r.get("remark"), toLong(r.get("createTime")), r.get("wrongTopicId"));
			Map<String, String> topic = topics.get(r.get("wrongTopicId"));
			if (topic != null) {
				topic.put("isQuestion", "true");
				topic.put("relativeQuestionId", r.get("questionId"));
			}
			return ok("问题提交成功", map("questionId", r.get("questionId")));
		}
		case "/submitQustion_no": {
			// the whole topic comes along with its photo; two of its keys are named differently here
			String questionId = r.get("questionId"), topicId = r.get("wrongTopicId");
			Map<String, String> topic = topics.containsKey(topicId) ? topics.get(topicId) : new LinkedHashMap<String, String>();
			topic.putAll(r.p);
			topic.put("remark", r.get("wrongTopicRemark"));
			topic.put("createTime", r.get("wrongTopicCreateTime"));
			topic.keySet().removeAll(Arrays.asList("wrongTopicRemark", "wrongTopicCreateTime", "questionId",
					"questionRemark", "questionCreateTime"));
			topic.put("isQuestion", "true");
			topic.put("relativeQuestionId", questionId);
			topics.put(topicId, topic);
			for (Blob part : r.files.values())
				store(r.get("photoId"), part);
			newQuestion(questionId, r.get("userId"), r.get("photoId"), r.get("belongGrade"), r.get("belongSubject"),
					r.get("questionRemark"), toLong(r.get("questionCreateTime")), topicId);
			return ok("问题提交成功", map("questionId", questionId));
		}
		case "/getQuestionList": {
			List<Object> list = new ArrayList<>();
			for (Map<String, Object> each : questions.values())
				if (r.get("userId").equals(each.get("belongUserId")))
					list.add(each);
			return ok(map("list", list));
		}
		case "/questionSync": {
			if (question == null)
				return err(404, "问题不存在");
			List<Map<String, Object>> all = answers.get(r.get("questionId"));
			int known = (int) Math.min(Math.max(0, toLong(r.get("count"))), all.size());
			question.put("hasNewAnswer", false); // the pupil has now fetched the answers
			return ok(map("list", new ArrayList<>(all.subList(known, all.size()))));
		}
		case "/reply": {
			if (question == null)
				return err(404, "问题不存在");
			if (r.get("remark").trim().isEmpty())
				return err(400, "追问内容不能为空");
			User u = users.get(r.get("userId"));
			long now = System.currentTimeMillis();
			answers.get(r.get("questionId")).add(answer(r.get("answerId").isEmpty() ? newId() : r.get("answerId"),
					r.get("questionId"), r.get("userId"), u == null ? "" : u.nickname, r.get("remark"), true, null, null, 0, now));
			if (!"SOLVED".equals(question.get("questionStatus")))
				question.put("questionStatus", "WAIT_TO_REPLY");
			question.put("changeTime", now);
			return ok("追问成功", map("createdTime", now));
		}
		case "/acceptQuestioin": {
			if (question == null)
				return err(404, "问题不存在");
			boolean answered = false;
			for (Map<String, Object> a : answers.get(r.get("questionId")))
				answered |= !(Boolean) a.get("isBelongStudent");
			if (!answered)
				return err(400, "还没有老师回答，不能采纳");
			question.put("questionStatus", "SOLVED");
			question.put("changeTime", System.currentTimeMillis());
			return ok("问题采纳成功", null);
		}
		case "/checkUpdata": {
			File apk = newVersionApk;
			boolean newest = apk == null || toLong(r.get("versionNo")) >= newVersionCode;
			return ok(map("isNewest", newest, "isForced", !newest && newVersionForced,
					"versionName", newest ? null : newVersionName,
					"description", newest ? null : "新版本 " + newVersionName + (newVersionForced ? "（必须更新）" : ""),
					"apkUrl", newest ? null : "http://" + r.host + "/apk/" + apk.getName(),
					"apkSize", newest ? 0 : (int) apk.length()));
		}
		case "/feedback": {
			if (r.get("content").trim().isEmpty())
				return err(400, "内容不能为空");
			feedbacks.add(map("content", r.get("content"), "userId", r.p.get("userId"), "createdTime",
					System.currentTimeMillis()));
			return ok("提交成功", null);
		}
		case "/notificationList": {
			List<Object> list = new ArrayList<>();
			if (messages.containsKey(r.get("userId")))
				list.addAll(messages.get(r.get("userId")));
			Collections.reverse(list); // newest first
			return ok(map("list", list));
		}
		case "/teacher/answer": {
			// questionId, nickname, remark, and an optional file part "photo" or "voice" (with duration in seconds)
			String questionId = r.get("questionId"), nickname = r.get("nickname").isEmpty() ? "老师" : r.get("nickname");
			if (question == null)
				return err(404, "问题不存在");
			String photoId = r.files.containsKey("photo") ? store(newId(), r.files.get("photo")) : null;
			String voiceId = r.files.containsKey("voice") ? store(newId(), r.files.get("voice")) : null;
			String teacherId = UUID.nameUUIDFromBytes(nickname.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
			long now = System.currentTimeMillis();
			Map<String, Object> a = answer(newId(), questionId, teacherId, nickname, r.get("remark"), false, photoId,
					voiceId, voiceId == null ? 0 : (int) toLong(r.get("duration")), now);
			answers.get(questionId).add(a);
			question.put("questionStatus", "WAIT_TO_ACCEPT");
			question.put("hasNewAnswer", true);
			question.put("changeTime", now);
			return ok(a);
		}
		case "/teacher/message": {
			// userId, msgTitle, msgContent
			Map<String, Object> m = map("msgTitle", r.get("msgTitle"), "msgContent", r.get("msgContent"),
					"createdTime", System.currentTimeMillis());
			if (!messages.containsKey(r.get("userId")))
				messages.put(r.get("userId"), new ArrayList<Map<String, Object>>());
			messages.get(r.get("userId")).add(m);
			return ok(m);
		}
		default:
			return notFound("接口不存在");
		}
	}

	// ---------------------------------------------------------------- helpers

	static boolean isPhone(String phone) {
		return phone.matches("^1[3-9][0-9]{9}$");
	}

	static User byUsername(String username) {
		for (User u : users.values())
			if (!username.isEmpty() && username.equals(u.username))
				return u;
		return null;
	}

	static void sendCode(Map<String, String> codes, String phone) {
		String code = String.format("%06d", RANDOM.nextInt(1000000));
		codes.put(phone, code);
		lastCodes.put(phone, code);
		System.out.println("[AppServer] 验证码 " + code + " 已发送到 " + phone);
	}

	/** Logs the session in as u and moves the wrong topics of the visitor it sent to u. */
	static void login(Req r, User u) {
		r.s.userId = u.userId;
		r.s.rememberMe = newToken(u);
		String visitorId = r.get("visitorId");
		for (Map<String, String> topic : topics.values()) {
			if (!visitorId.isEmpty() && visitorId.equals(topic.get("userId"))) {
				topic.put("userId", u.userId);
				if (u.grade != null)
					topic.put("belongGrade", u.grade);
			}
		}
	}

	static String newToken(User u) {
		String token = newId();
		tokens.put(token, u.userId);
		return token;
	}

	static void forgetTokens(User u) {
		tokens.values().removeAll(Collections.singleton(u.userId));
	}

	static Map<String, Object> userJson(User u) {
		return map("userId", u.userId, "username", u.username, "nickname", u.nickname, "grade", u.grade); // grade null until set
	}

	/** The stored fields as sent, with the keys the client reads as numbers or booleans typed. */
	static Map<String, Object> topicJson(Map<String, String> topic) {
		Map<String, Object> o = new LinkedHashMap<String, Object>(topic);
		for (String key : TOPIC_STRINGS)
			if (!o.containsKey(key))
				o.put(key, null);
		for (String key : TOPIC_LONGS)
			o.put(key, toLong(topic.get(key)));
		for (String key : TOPIC_BOOLEANS)
			o.put(key, "true".equals(topic.get(key)));
		o.put("reviewCount", (int) toLong(topic.get("reviewCount")));
		return o;
	}

	static void newQuestion(String id, String userId, String photoId, String grade, String subject, String remark,
			long createTime, String topicId) {
		// changeTime stays null until the question changes
		questions.put(id, map("questionId", id, "belongUserId", userId, "photoId", photoId, "belongGrade", grade,
				"belongSubject", subject, "remark", remark, "questionStatus", "WAIT_TO_SOLVE", "hasNewAnswer", false,
				"createTime", createTime > 0 ? createTime : System.currentTimeMillis(), "changeTime", null,
				"wrongTopicId", topicId));
		if (!answers.containsKey(id))
			answers.put(id, new ArrayList<Map<String, Object>>());
	}

	static Map<String, Object> answer(String id, String questionId, String userId, String nickname, String remark,
			boolean student, String photoId, String voiceId, int duration, long time) {
		return map("answerId", id, "questionId", questionId, "userId", userId, "nickname", nickname, "remark", remark,
				"isBelongStudent", student, "photoId", photoId, "voiceId", voiceId, "duration", duration, "createdTime", time);
	}

	/** Saves an uploaded file under id for viewPhotoPath and returns the id. */
	static String store(String id, Blob part) throws IOException {
		part.file = new File(fileDir, id.replaceAll("[^A-Za-z0-9_-]", "_"));
		Files.write(part.file.toPath(), part.data);
		part.data = null;
		files.put(id, part);
		return id;
	}

	static long toLong(String s) {
		try {
			return s == null ? 0 : Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static String newId() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	/** A JSON object from key, value pairs, in that order. */
	static Map<String, Object> map(Object... pairs) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < pairs.length; i += 2)
			m.put((String) pairs[i], pairs[i + 1]);
		return m;
	}

	static Map<String, Object> ok(Object data) {
		return ok("操作成功", data);
	}

	static Map<String, Object> ok(String message, Object data) {
		return map("code", OK, "message", message, "data", data);
	}

	static Map<String, Object> err(int code, String message) {
		return map("code", code, "message", message, "data", null);
	}

	static Blob json(Object answer) {
		StringBuilder b = new StringBuilder();
		writeJson(b, answer);
		Blob blob = new Blob();
		blob.data = b.toString().getBytes(StandardCharsets.UTF_8);
		return blob;
	}

	static Blob file(File f, String type) {
		Blob blob = new Blob();
		blob.file = f;
		blob.type = type;
		return blob;
	}

	static Blob notFound(String message) {
		Blob blob = json(err(404, message));
		blob.status = 404;
		return blob;
	}

	static void writeJson(StringBuilder b, Object o) {
		if (o == null) {
			b.append("null");
		} else if (o instanceof Number || o instanceof Boolean) {
			b.append(o);
		} else if (o instanceof Map || o instanceof Collection) {
			boolean isMap = o instanceof Map;
			boolean first = true;
			b.append(isMap ? '{' : '[');
			for (Object item : isMap ? ((Map<?, ?>) o).entrySet() : (Collection<?>) o) {
				if (!first)
					b.append(',');
				first = false;
				if (isMap) {
					writeJson(b, ((Map.Entry<?, ?>) item).getKey());
					b.append(':');
					item = ((Map.Entry<?, ?>) item).getValue();
				}
				writeJson(b, item);
			}
			b.append(isMap ? '}' : ']');
		} else {
			b.append('"');
			for (char c : o.toString().toCharArray())
				b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
			b.append('"');
		}
	}
}
