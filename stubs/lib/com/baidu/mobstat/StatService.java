// Stand-in for the Baidu statistics SDK: the statistics service is not rebuilt here, so every call does nothing.
package com.baidu.mobstat;

import android.content.Context;

public class StatService {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
