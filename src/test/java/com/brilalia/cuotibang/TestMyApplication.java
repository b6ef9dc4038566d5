/*
 * Every static field listed in STATICS is set back to its first value before MyApplication starts,
 * so each test's app begins from the same state. Each row gives a class, a field and a value. A
 * null value clears the field, an int field gets the value parsed as a number, and any other field
 * gets it as a Boolean.
 */
package com.brilalia.cuotibang;

import java.lang.reflect.Field;

/**
 * The app under test: MyApplication itself, started after the statics that an earlier test's app left
 * behind (Robolectric keeps one class loader for all tests) are set back to their first values.
 */
public class TestMyApplication extends MyApplication {

	private static final String[][] STATICS = {
			{ "com.brilalia.cuotibang.util.UserInfo", "userInfo", null },
			{ "com.brilalia.cuotibang.util.ShowRedPoint", "showRedPoint", null },
			{ "com.brilalia.cuotibang.util.ShowRedPoint", "is_reviewToday", "false" },
			{ "com.brilalia.cuotibang.util.ShowRedPoint", "is_ask", "false" },
			{ "com.brilalia.cuotibang.util.ShowRedPoint", "is_setting", "false" },
			{ "com.brilalia.cuotibang.util.ShowRedPoint", "is_homeMessage", "false" },
			{ "com.brilalia.cuotibang.activity.HomeActivity", "isMainFragment", "true" },
			{ "com.brilalia.cuotibang.activity.Welcome", "started", "false" },
			{ "com.brilalia.cuotibang.fragment.MainFragment", "PagePositon", "0" },
			{ "com.brilalia.cuotibang.util.Common", "mToast", null },
			{ "com.brilalia.cuotibang.service.UpdateVersionService", "isDownloading", "false" },
			{ "com.brilalia.cuotibang.util.PlayerManager", "audioPlayer", null },
	};

	@Override
	public void onCreate() {
		try {
			for (String[] s : STATICS) {
				Field f = Class.forName(s[0]).getDeclaredField(s[1]);
				f.setAccessible(true);
				// Rows with a null value suit object fields only; setting null on a primitive
				// field would throw.
				if (s[2] == null) {
					f.set(null, null);
				} else if (f.getType() == int.class) {
					f.setInt(null, Integer.parseInt(s[2]));
				} else {
					f.set(null, Boolean.valueOf(s[2]));
				}
			}
		} catch (Exception e) {
			// A class or field that cannot be found stops the app from starting, so every test
			// fails instead of running with a stale static.
			throw new RuntimeException(e);
		}
		// The reset comes first so that MyApplication's own start sees the fresh values.
		super.onCreate();
	}
}
