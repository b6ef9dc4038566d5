/*
 * Wraps the library's attacher under this package's names. The constructor attaches the handling
 * to the given ImageView and adds no behaviour of its own.
 */
package com.brilalia.cuotibang.photoview;

import android.widget.ImageView;

/**
 * Adds zoom, pan and tap handling to an ImageView through the PhotoView library.
 */
public class PhotoViewAttacher extends uk.co.senab.photoview.PhotoViewAttacher {

	/** Called with the tap position relative to the shown photo (0..1 on each axis). */
	public interface OnPhotoTapListener extends uk.co.senab.photoview.PhotoViewAttacher.OnPhotoTapListener {
	}

	public PhotoViewAttacher(ImageView imageView) {
		super(imageView);
	}
}
