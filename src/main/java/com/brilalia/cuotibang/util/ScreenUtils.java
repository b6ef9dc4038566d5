package com.brilalia.cuotibang.util;

import android.app.Activity;
import android.view.WindowManager;

public class ScreenUtils {

	/**
	 * Dims the activity's window while a popup is shown (bright false) and restores it (bright
	 * true).
	 */
	public static void toggleScreenBackground(Activity activity, boolean bright) {
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		lp.alpha = bright ? 1f : 0.7f;
		activity.getWindow().setAttributes(lp);
	}
}
