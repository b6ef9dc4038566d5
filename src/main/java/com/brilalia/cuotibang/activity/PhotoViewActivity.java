/*
 * Shows one image, given by URL in the intent's imageUrl extra, in a zoomable PhotoView with
 * buttons that turn it left or right. onCreate finds the views, starts loading the image and
 * attaches the zoom handler, then wires the buttons. Each step uses what the previous one set, so
 * the order matters. Tapping the photo or the back button closes the screen through myfinish.
 */
package com.brilalia.cuotibang.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.brilalia.cuotibang.BaseActivity;
import com.brilalia.cuotibang.MyApplication;
import com.brilalia.cuotibang.R;
import com.brilalia.cuotibang.photoview.PhotoView;
import com.brilalia.cuotibang.photoview.PhotoViewAttacher;

public class PhotoViewActivity extends BaseActivity {
    private PhotoView iv_photo;
    private PhotoViewAttacher mAttacher;
    private Intent intent;
    private ImageButton button_right;
    private ImageButton button_left;
    private ImageButton button_back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photoview);
        // Kept so initData can read the image URL.
        intent = getIntent();
        initUi();
        initData();
        initEvent();
    }

    private void initEvent() {
        button_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhotoViewActivity.this.myfinish();
            }
        });
        button_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Negative degrees turn the image counterclockwise, positive ones clockwise.
                rotateImage(-90, iv_photo);
            }
        });
        button_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rotateImage(90,iv_photo);
            }
        });
    }

    private void initUi() {
        iv_photo = (PhotoView) findViewById(R.id.iv_photo);
        button_right = (ImageButton) findViewById(R.id.button_right);
        button_left = (ImageButton) findViewById(R.id.button_left);
        button_back = (ImageButton) findViewById(R.id.button_back);
    }

    private void initData() {
        MyApplication.bitmapUtils.display(iv_photo, intent.getStringExtra("imageUrl"));
        mAttacher = new PhotoViewAttacher(iv_photo);
        // The scale type is set through the attacher. CENTER_INSIDE shrinks a larger image to fit
        // the view without enlarging a smaller one.
        mAttacher.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // A tap on the image itself closes the viewer.
        mAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float x, float y) {
                PhotoViewActivity.this.myfinish();
            }
        });
    }

    /**
     * Rotates whatever bitmap is currently shown and replaces it, so turns accumulate. Two right
     * turns give 180°. A 90° turn swaps the sides, so 800x600 becomes 600x800. Until the bitmap
     * has loaded there is nothing to turn, and a tap does nothing.
     */
    private void rotateImage(int degrees, ImageView imageview) {
        if (!(imageview.getDrawable() instanceof BitmapDrawable)) {
            return;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap mBitmap = ((BitmapDrawable) imageview.getDrawable()).getBitmap();
        // With filter set to false, pixels are copied without smoothing, and for quarter turns
        // they map one to one.
        mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), matrix, false);
        imageview.setImageBitmap(mBitmap);
    }
}
