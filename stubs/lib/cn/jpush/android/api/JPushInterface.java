// Stand-in for the JPush push SDK: the push service is not rebuilt here; nothing is registered or received.
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {

	/**
	 * Does nothing, unlike JPush, which starts its push service.
	 */
	public static void init(Context context) {
	}

	/** Answers at once, on the caller's thread, that the alias was set (code 0). */
	public static void setAlias(Context context, String alias, TagAliasCallback callback) {
		if (callback != null) {
			callback.gotResult(0, alias, null);
		}
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
