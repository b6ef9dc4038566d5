package com.brilalia.cuotibang.util;

import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {

	private static final int JPEG_QUALITY = 90;

	/**
	 * Scales the bitmap down, keeping its aspect ratio, so it fits within the screen. A bitmap
	 * that already fits is returned as it is.
	 */
	public static Bitmap comp(Bitmap bitmap, WindowManager windowManager) {
		DisplayMetrics dm = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(dm);
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		float scale = Math.min((float) dm.widthPixels / width, (float) dm.heightPixels / height);
		if (scale >= 1f) {
			return bitmap;
		}
		int newWidth = Math.max(1, Math.round(width * scale));
		int newHeight = Math.max(1, Math.round(height * scale));
		return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
	}

	/**
	 * Writes the bitmap to path as a JPEG.
	 */
	public static void saveImage(String path, Bitmap bitmap) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(path);
			bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
