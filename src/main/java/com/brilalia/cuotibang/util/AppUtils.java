/*
 * Reads the installed package's versionCode from PackageManager. The 0 fallback spares callers
 * from catching the lookup exception.
 */
package com.brilalia.cuotibang.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppUtils {

	/**
	 * 当前应用的版本号 (versionCode), 0 if it cannot be read.
	 */
	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}
}
