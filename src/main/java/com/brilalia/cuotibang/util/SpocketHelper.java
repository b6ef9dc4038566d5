package com.brilalia.cuotibang.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;

public class SpocketHelper {

	/**
	 * 当前应用的版本名称 (versionName), "" if it cannot be read.
	 */
	public static String getPackageVersion(Context context) {
		try {
			String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			return name == null ? "" : name;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * 打开安装界面
	 */
	public static void openApk(File file, Context context) {
		openApk(Uri.fromFile(file), context);
	}

	public static void openApk(Uri uri, Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		// The context may be a Service.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
