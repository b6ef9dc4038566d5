// Stands in for xUtils 2's BitmapUtils (not served by any registry here): own code written from the callers.
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Shows an image from a local file path or an http(s) URL in a view: read and decoded (scaled down
 * to about the screen size) on a background thread, then set on the ImageView, or handed to the
 * callback, on the main thread.
 */
public class BitmapUtils {
	private static final int TIMEOUT_MILLIS = 15000;

	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "BitmapUtils");
			thread.setDaemon(true);
			return thread;
		}
	});

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final BitmapDisplayConfig displayConfig = new BitmapDisplayConfig();
	private final int maxSize;
	/** The latest request for each view (main thread only): a list row reused for another item
	 *  must not get the older item's image. */
	private final Map<View, Object> pending = new WeakHashMap<View, Object>();

	public BitmapUtils(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		maxSize = Math.max(1, Math.max(metrics.widthPixels, metrics.heightPixels));
	}

	public <T extends View> void display(T container, String uri) {
		display(container, uri, null);
	}

	/**
	 * Every call reads and decodes the image anew and reports BitmapLoadFrom.URI; xUtils first
	 * checks its memory and disk caches and reports the one hit.
	 */
	public <T extends View> void display(final T container, final String uri, final BitmapLoadCallBack<T> callBack) {
		final Object request = new Object();
		pending.put(container, request);
		if (callBack != null) {
			callBack.onLoadStarted(container, uri, displayConfig);
		}
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = load(uri);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (pending.get(container) != request) {
							return;
						}
						pending.remove(container);
						if (bitmap != null) {
							// With no callback only an ImageView gets the image; xUtils's default
							// callback sets other views' background instead.
							if (callBack != null) {
								callBack.onLoadCompleted(container, uri, bitmap, displayConfig, BitmapLoadFrom.URI);
							} else if (container instanceof ImageView) {
								((ImageView) container).setImageBitmap(bitmap);
							}
						} else if (callBack != null) {
							// The failed drawable is always null here; xUtils passes the
							// load-failed image from its display config.
							callBack.onLoadFailed(container, uri, null);
						}
					}
				});
			}
		});
	}

	/** The decoded image, or null when it cannot be read or decoded. */
	private Bitmap load(String uri) {
		if (uri == null || uri.length() == 0) {
			return null;
		}
		try {
			byte[] data;
			if (uri.startsWith("http://") || uri.startsWith("https://")) {
				HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
				conn.setConnectTimeout(TIMEOUT_MILLIS);
				conn.setReadTimeout(TIMEOUT_MILLIS);
				try {
					if (conn.getResponseCode() >= 300) {
						return null;
					}
					data = readAll(conn.getInputStream());
				} finally {
					conn.disconnect();
				}
			} else {
				data = readAll(new FileInputStream(uri));
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			int sampleSize = 1;
			while (Math.max(options.outWidth, options.outHeight) / (sampleSize * 2) >= maxSize) {
				sampleSize *= 2;
			}
			options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize;
			return BitmapFactory.decodeByteArray(data, 0, data.length, options);
		} catch (IOException e) {
			return null;
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
