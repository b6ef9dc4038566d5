package com.brilalia.cuotibang.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Plain toasts; the context may be a Service.
 */
public class T {

	public static void show(Context context, CharSequence message, int duration) {
		Toast.makeText(context, message, duration).show();
	}

	public static void showLong(Context context, CharSequence message) {
		show(context, message, Toast.LENGTH_LONG);
	}
}
