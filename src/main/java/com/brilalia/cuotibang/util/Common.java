/*
 * Static helpers used across the app. They check server replies and report errors, format clip
 * lengths, test network and storage state, and validate passwords and phone numbers. They also
 * read the rememberMe cookie from headers, post notifications that open an activity or send a
 * broadcast, and tell whether one of the app's activities is on top. Messages go through tip,
 * which reuses one static Toast, so each new message replaces the one shown before. The only
 * shared state is that toast and the lock and context used by the network check.
 */
package com.brilalia.cuotibang.util;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.brilalia.cuotibang.R;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.json.JSONObject;

public class Common {

	/**
	 * 从返回的json字符串中检测是否包含code、msg等相关信息，进行错误提示处理
	 * 
	 * @param jsonString
	 *            返回的Json字符串
	 * @param cont
	 *            上下文，如果为null，不产生提示操作
	 * @param autoprint
	 *            如果错误，是否自动打印提示
	 * @param isvalidatepassport
	 *            是否需要验证护照号没有填写
	 * @return 正常返回json格式的数据，不正常返回null
	 */
	public static JSONObject checkReturnData(String jsonString, Context cont,
			boolean autoprint, boolean isvalidatepassport) {
		// Because code starts as ErrorCode.OK, a reply without an integer "code" is treated as
		// success.
		Integer code = ErrorCode.OK;
		JSONObject dataObj = null;
		// Common.empty counts null, "" and "0" as no reply, which shows "服务器端异常" and returns null.
		if (!Common.empty(jsonString)) {
			try {
				// 如果传输出现异常
				if ("CONNECT_FAIL".equals(jsonString)) {
					if (cont != null && autoprint) {
						tip(cont, "连接服务器失败，请稍后再试");
					}
					return dataObj;
				}
				if ("CONNECT_TIMEOUT".equals(jsonString)) {
					if (cont != null && autoprint) {
						tip(cont, "网络连接超时");
					}
					return dataObj;
				}
				if ("CONNECT_EXC".equals(jsonString)) {
					if (cont != null && autoprint) {

						tip(cont, "网络连接异常");
					}
					return dataObj;
				}
				// Text that is not JSON throws here and falls to the outer catch, which shows
				// "数据异常" and returns null.
				JSONObject parsed = new JSONObject(jsonString);
				try {
					code = parsed.getInt("code");
				} catch (Exception e) {
				}
				try {

					// Code 1003 shows the server's msg even when autoprint is false. If msg is
					// absent, getString throws, the inner catch keeps the parsed object, and
					// "数据异常" is shown before that object is returned.
					if (code.intValue() == 1003) {
						String msg = parsed.getString("msg");
						if (cont != null) {
							tip(cont, msg);
						}
					} else if (code.intValue() == 1004
							&& isvalidatepassport) {
						if (cont != null && autoprint) {
							tip(cont, "请重新登录");
						}
					}else if(code.intValue() == 1005){
						if (cont != null && autoprint) {

						tip(cont, "弹出验证框");
						}
					}else if(code.intValue() == 1007){
						if (cont != null && autoprint) {
							tip(cont, "出了点小问题");
						}
					}
					// Any reply that parses is returned, whatever its code, so callers must read
					// code themselves. Only empty, sentinel or unparseable text gives null.
					return parsed;
				} catch (Exception e) {
				}
				dataObj = parsed;
			} catch (Exception e) {
			}
			if (cont != null && autoprint) {
				tip(cont, "数据异常");
			}
		} else if (cont != null && autoprint) {
			tip(cont, "服务器端异常");
		}

		return dataObj;
	}

	/**
	 * 
	 * @param audlen
	 *            录音时长
	 * @return
	 */
	public static String showAudLen(int audlen) {
		String result;
		// For example, 125 gives "2分5秒", 120 gives "2分" and 45 gives "45秒". Negative values fall
		// to the seconds branch.
		if (audlen >= 60) {
			if (audlen % 60 == 0) {
				result = (audlen / 60) + "分";
			} else {
				result = (audlen / 60) + "分" + (audlen % 60) + "秒";
			}
		} else {
			result = audlen + "秒";
		}

		return result;
	}

	public static String showAudLen2(int audlen) {
		String result;
		// For example, 125 gives "02:05", 9 gives "00:09" and 725 gives "12:05". Minutes below ten
		// get a leading "0".
		int min = audlen / 60;
		// Minutes are not capped at 59: 3725 gives "62:05".
		int sec = audlen % 60;
		String minText = (min < 10 ? "0" : "") + min;
		if (sec < 10) {
			result = minText + ":0" + sec;
		} else {
			result = minText + ":" + sec;
		}
		return result;
	}

	private static Context curNetWorkContext;
	private static Object curNetWorkLock = new Object();

	/**
	 * 检测当前网络是否可用
	 * 
	 * @param mContext
	 * @return
	 */
	public static boolean CheckNetworkState(final Context mContext,
			final boolean showtip) {
		boolean flag = false;
		// The lock serializes use of the shared static curNetWorkContext, which holds the
		// application context so that no screen is kept after it finishes.
		synchronized (curNetWorkLock) {
			curNetWorkContext = mContext.getApplicationContext();
			try {
				ConnectivityManager manager = (ConnectivityManager) curNetWorkContext
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo mobileInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
						
				NetworkInfo.State mobile = null;
				// Either info can be null when the device lacks that network type, and a null
				// state matches none of the tests below.
				if (mobileInfo != null) {
					mobile = mobileInfo.getState();
				}
				NetworkInfo wifiInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				NetworkInfo.State wifi = null;
				if (wifiInfo != null) {
					wifi = wifiInfo.getState();
				}
				// CONNECTING counts as available, so this can return true before a link is fully
				// up.
				if (mobile == NetworkInfo.State.CONNECTED || mobile == NetworkInfo.State.CONNECTING
						|| wifi == NetworkInfo.State.CONNECTED
						|| wifi == NetworkInfo.State.CONNECTING) {
					flag = true;
				} else {
					flag = false;
					if (showtip) {
						tip(mContext, "当前网络不可用，请检查");
					}
				}

			} catch (Exception e) {
				// On any exception the exception text is shown even when showtip is false, and
				// false is returned.
				tip(mContext, e.toString());
				return flag;
			}

		}
		return flag;
	}

	private static Toast mToast = null;

	public static void tip(Context mContext, String msg) {
		tip(mContext, msg, 0);
	}

	public static void tip(Context mContext, String msg, int time) {
		// One Toast is reused: later calls replace its text and duration. It is built on the
		// application context, so that the static Toast keeps no screen.
		if (mToast == null) {
			View layout = LayoutInflater.from(mContext.getApplicationContext()).inflate(
					R.layout.mytoast, null);
			TextView message = (TextView) layout
					.findViewById(R.id.tv_myToastMsg);
			message.setText(msg);
			mToast = new Toast(mContext.getApplicationContext());
			// Only a time of 0 gives LENGTH_SHORT; any other value, negative included, gives
			// LENGTH_LONG.
			if (time == 0) {
				mToast.setDuration(Toast.LENGTH_SHORT);
			} else {
				mToast.setDuration(Toast.LENGTH_LONG);
			}
			mToast.setView(layout);
		} else {
			View layout = mToast.getView();
			TextView message = (TextView) layout
					.findViewById(R.id.tv_myToastMsg);
			message.setText(msg);
			mToast.setDuration(time == 0 ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
		}

		mToast.show();
	}

	/**
	 * This is an instance method acting on the static toast, so it needs a Common object. It hides
	 * whatever message the shared toast is showing.
	 */
	public void cancelToast() {
		if (mToast != null) {
			mToast.cancel();
		}
	}

	/**
	 * 从返回的json字符串中检测是否包含code、msg等相关信息，进行错误提示处理
	 * 
	 * @param jsonString
	 *            返回的Json字符串
	 * @param cont
	 *            上下文，如果为null，不产生提示操作
	 * @param isvalidatepassport
	 *            是否需要验证护照号没有填写
	 * @return 正常返回json格式的数据，不正常返回null
	 */
	public static JSONObject checkReturnData(String jsonString, Context cont,
			boolean isvalidatepassport) {
		return checkReturnData(jsonString, cont, true, isvalidatepassport);
	}

	/**
	 * 从返回的json字符串中检测是否包含code、msg等相关信息，进行错误提示处理
	 * 
	 * @param jsonString
	 *            返回的Json字符串
	 * @param cont
	 *            上下文，如果为null，不产生提示操作
	 * @return 正常返回json格式的数据，不正常返回null
	 */
	public static JSONObject checkReturnData(String jsonString, Context cont) {
		return checkReturnData(jsonString, cont, true, true);
	}

	/**
	 * 检查一个变量是否为空，或等同于空的值
	 * 
	 * @param obj
	 * @return
	 */
	public static boolean empty(Object obj) {
		if (obj == null) {
			return true;
		}
		// The string "0" counts as empty, just as "" does, so a field holding "0" is treated like
		// a missing one.
		if ((obj instanceof String) && (obj.equals("") || obj.equals("0"))) {
			return true;
		}
		// Any Number equal to zero, such as 0, 0L or 0.0, is empty.
		if ((obj instanceof Number)
				&& (((Number) obj).doubleValue() == 0.0)) {
			return true;
		}
		if ((obj instanceof Boolean) && (!((Boolean) obj).booleanValue())) {
			return true;
		}
		if ((obj instanceof Collection) && (((Collection<?>) obj).isEmpty())) {
			return true;
		}
		if ((obj instanceof Map) && (((Map<?, ?>) obj).isEmpty())) {
			return true;
		}
		// Only arrays of objects are checked: new String[0] is empty, but new int[0] is not an
		// Object[] and gives false.
		if ((obj instanceof Object[]) && (((Object[]) obj).length == 0)) {
			return true;
		}
		return false;
	}

	/**
	 * 判断SD卡是否存在
	 * 
	 * @return
	 */
	public static boolean isSDcardExist() {
		// Only the fully mounted state counts, so media mounted read-only gives false.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 获取SD卡路径
	 * 
	 * @return
	 */
	public static String getSDFilePath() {
		// The result ends in "/com.cuotibang/." with the final dot, so anything appended comes
		// after that dot.
		return Environment.getExternalStorageDirectory().getPath()
				+ "/com.cuotibang/.";
	}

	/**
	 * 密码规则
	 * 
	 * @param pwd
	 * @return
	 */
	public static boolean isPassword(String pwd) {
		// Accepts 6 to 16 ASCII letters, digits or underscores: "abc_12" passes, while "abc12" and
		// "abc 123" fail. A null argument throws from matcher.
		Pattern pattern = Pattern.compile("^([\\w]){6,16}$");
		Matcher matcher = pattern.matcher(pwd);
		return matcher.matches();
	}

	/**
	 * 手机号规则
	 * 
	 * @param phoneNum
	 * @return
	 */
	public static boolean isMobile(String phoneNum) {
		// 11 digits: a 1, then one of 3, 4, 5, 7 or 8, then nine digits.
		Pattern pattern = Pattern.compile("^[1][34578][0-9]{9}$");
		// The whole string must match, so spaces or a leading plus sign and country code fail;
		// null throws.
		Matcher matcher = pattern.matcher(phoneNum);
		return matcher.matches();
	}

	/**
	 * 获得SETCookie参数
	 * 
	 * @param allHeaders
	 * @return
	 */
	public static String getSetCookie(Header[] allHeaders) {
		try {
			// Looks for rememberMe in every header, in any order (the last one found wins), and
			// returns the text before the first ';'. Returns null if it is absent or anything throws.
			String rememberMe = null;
			// The break leaves only the inner loop, so later headers are still scanned, which is
			// why the last match wins.
			for (Header header : allHeaders) {
				HeaderElement[] elements = header.getElements();
				for (HeaderElement headerElement : elements) {
					if (headerElement.getName().equals("rememberMe")) {
						rememberMe = headerElement.getValue().split(";")[0];
						break;
					}
				}
			}
			return rememberMe;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Notification实现
	 * 
	 * @param context
	 *            上下文
	 * @param title
	 *            标题
	 * @param content
	 *            内容
	 * @param clazz
	 *            要执行的类（Activity）
	 * @param action
	 *            指定action值
	 */
	public static void showNotification(String id, Context context,
			final String title, final String content, final Class<?> clazz,
			final String action) {
		SharedPreferences userN = context.getSharedPreferences("user_notification", Context.MODE_PRIVATE);
		// A stored 0 means no id has been saved yet.
		int notificationID = userN.getInt("userN", 0);
		int ids = notificationID;
		// The first call saves the current time in seconds as the id, and each later call reuses
		// it. So this overload always posts under one id, and each new notification replaces the
		// last.
		if (notificationID == 0) {
			ids = (int) (System.currentTimeMillis() / 1000);
			SharedPreferences.Editor userEdit = userN.edit();
			userEdit.putInt("userN", ids);
			userEdit.commit();
		}
		showNotification(id, context, title, content, clazz, action, ids);
	}

	/**
	 * Notification实现(可指定唯一id)
	 * 
	 * @param context
	 *            上下文
	 * @param title
	 *            标题
	 * @param content
	 *            内容
	 * @param clazz
	 *            要执行的类（Activity）
	 * @param action
	 *            指定action值
	 * @param notificationId
	 *            通知id
	 */
	public static void showNotification(String id, Context context,
			final String title, final String content, final Class<?> clazz,
			final String action, int notificationId) {
		NotificationManager notifimanager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The legacy constructor sets only the icon, ticker text and time. Title, text and tap
		// intent are added further down.
		Notification notification = new Notification(R.drawable.ic_launcher,
				content, System.currentTimeMillis());

		notification.flags |= Notification.FLAG_ONGOING_EVENT; // 常驻通知栏
		notification.flags |= Notification.FLAG_NO_CLEAR; // 设置点击后不从通知栏隐藏
		notification.flags |= Notification.FLAG_SHOW_LIGHTS; // 显示灯光
		notification.flags |= Notification.FLAG_AUTO_CANCEL; // 设置点击后从通知栏隐藏
		notification.defaults = Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_LIGHTS;
		notification.ledOnMS = 5000; // 灯光闪烁时长

		Intent notificationIntent = new Intent(context.getApplicationContext(),
				clazz);
		Bundle bundle = new Bundle();
		// The id extra is what the opened activity receives.
		bundle.putString("id",id);
		notificationIntent.putExtras(bundle);
	
		// Appending "" turns a null action into the text "null", so the intent always carries an
		// action.
		notificationIntent.setAction(action + "");
		// 在新任务中启动，并清除其上的activity
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// 以下pendingIntent参数不可缺少，否则无法执行相应的操作
		PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// recoverBuilder wraps the notification set up above in a builder so title, text and the
		// tap intent can be added. The built result replaces notification.
		notification = Notification.Builder.recoverBuilder(context, notification).setContentTitle(title).setContentText(content).setContentIntent(pendingIntent).build();
		
		// 替换通知布局中的图标
		try {
			// Reflection reads the platform's internal id "icon" to swap the launcher icon into
			// contentView. If the field is absent or contentView is null, the exception is printed
			// and the notification is still posted.
			Class<?> systemUIClass = Class
					.forName("com.android.internal.R$id");
			Field field = systemUIClass.getField("icon");
			field.setAccessible(true);
			int id_icon = field.getInt(null);
			notification.contentView.setImageViewResource(id_icon,
					R.drawable.ic_launcher);
		} catch (Exception e) {
			e.printStackTrace();
		}


		// Posting with an id already on screen updates that entry instead of adding a new one.
		notifimanager.notify(notificationId, notification);
	}

	/**
	 * Notification定义广播方式实现
	 * 
	 * @param context
	 *            上下文
	 * @param title
	 *            标题
	 * @param content
	 *            内容
	 * @param action
	 *            指定action值
	 * @param notificationId
	 *            通知id
	 */
	public static void showNotificationBroadcast(String id, Context context,
			final String title, final String content, final String action,
			int notificationId) {
		NotificationManager notifimanager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(R.drawable.ic_launcher,
				content, System.currentTimeMillis());

		notification.flags |= Notification.FLAG_ONGOING_EVENT; // 常驻通知栏
		notification.flags |= Notification.FLAG_NO_CLEAR; // 设置点击后不从通知栏隐藏
		notification.flags |= Notification.FLAG_SHOW_LIGHTS; // 显示灯光
		notification.flags |= Notification.FLAG_AUTO_CANCEL; // 设置点击后从通知栏隐藏
		notification.defaults = Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_LIGHTS;
		notification.ledOnMS = 5000; // 灯光闪烁时长

		// This intent names no class and reaches whatever receivers match the action. Unlike the
		// activity variant, a null action stays null here.
		Intent notificationIntent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("id",id);
		notificationIntent.putExtras(bundle);
		notificationIntent.setAction(action);
		// 在新任务中启动，并清除其上的activity
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// 以下pendingIntent参数不可缺少，否则无法执行相应的操作
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		notification = Notification.Builder.recoverBuilder(context, notification).setContentTitle(title).setContentText(content).setContentIntent(pendingIntent).build();

		// 替换通知布局中的图标
		try {
			Class<?> systemUIClass = Class
					.forName("com.android.internal.R$id");
			Field field = systemUIClass.getField("icon");
			field.setAccessible(true);
			int id_icon = field.getInt(null);
			notification.contentView.setImageViewResource(id_icon,
					R.drawable.ic_launcher);
		} catch (Exception e) {
			e.printStackTrace();
		}

		notifimanager.notify(notificationId, notification);
	}

	/**
	 * 获取栈顶的activity
	 * 
	 * @param context
	 *            上下文
	 * @return
	 */
	public static String getTopActivityName(Context context) {
		String topActivityClassName = null;
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the top task is fetched. An empty list gives null, as no list does.
		List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager
				.getRunningTasks(1);
		if (runningTaskInfos != null && !runningTaskInfos.isEmpty()) {
			ComponentName topActivity = runningTaskInfos.get(0).topActivity;
			topActivityClassName = topActivity.getClassName();
		}
		return topActivityClassName;
	}

	/**
	 * 判断程序前后台
	 * 
	 * @param context
	 *            上下文
	 * @return true为在前台，false反之
	 */
	public static boolean isRunningForeground(Context context) {
		String packageName = context.getPackageName();
		String topActivityClassName = Common.getTopActivityName(context);
		// A prefix match: with package P, a top activity named P.activity.LoginActivity gives
		// true. A class outside P, or a null top name, gives false.
		if (packageName != null && topActivityClassName != null
				&& topActivityClassName.startsWith(packageName)) {
			// 处于前台
			return true;
		} else {
			// 处于后台
			return false;
		}
	}
}
