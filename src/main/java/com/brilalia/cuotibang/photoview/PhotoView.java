/*
 * Makes the library's zoomable image view available in this package and adds nothing beyond the
 * two constructors. The AttributeSet constructor lets layouts inflate it.
 */
package com.brilalia.cuotibang.photoview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Zoomable image view of the photo screens. Zoom, pan and taps come from the PhotoView library;
 * setOnPhotoTapListener takes the library's listener type, which this package's
 * PhotoViewAttacher.OnPhotoTapListener extends.
 */
public class PhotoView extends uk.co.senab.photoview.PhotoView {

	public PhotoView(Context context) {
		super(context);
	}

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
