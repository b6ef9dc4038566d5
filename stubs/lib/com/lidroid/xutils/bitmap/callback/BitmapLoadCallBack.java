// Stands in for xUtils 2's BitmapLoadCallBack (not served by any registry here): own code written from the callers.
package com.lidroid.xutils.bitmap.callback;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;

/**
 * Receives the stages of one BitmapUtils.display call, all on the main thread.
 */
public abstract class BitmapLoadCallBack<T extends View> {

	/** Called before loading starts. */
	public void onLoadStarted(T container, String uri, BitmapDisplayConfig config) {
	}

	/**
	 * xUtils also has onPreLoad and onLoading progress stages; this stub has neither.
	 */
	public abstract void onLoadCompleted(T container, String uri, Bitmap bitmap, BitmapDisplayConfig config,
			BitmapLoadFrom from);

	/** drawable: the image to show for a failure (none is configured here, so null). */
	public abstract void onLoadFailed(T container, String uri, Drawable drawable);
}
