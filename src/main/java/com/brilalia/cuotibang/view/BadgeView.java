package com.brilalia.cuotibang.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * A small badge (the red point) fixed to the top right corner of a target view. It starts
 * hidden; show() and hide() toggle it.
 */
public class BadgeView extends TextView {

	public BadgeView(Context context, View target) {
		super(context);
		setVisibility(View.GONE);
		attachTo(target);
	}

	/**
	 * In a RelativeLayout the badge becomes a sibling aligned to the target's top and right, so
	 * the other children's rules on the target keep working. Elsewhere the target is wrapped in
	 * a FrameLayout that takes its place and layout params, with the badge in its top right.
	 */
	private void attachTo(View target) {
		ViewGroup parent = (ViewGroup) target.getParent();
		if (parent instanceof RelativeLayout && target.getId() != View.NO_ID) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_TOP, target.getId());
			params.addRule(RelativeLayout.ALIGN_RIGHT, target.getId());
			parent.addView(this, params);
		} else {
			int index = parent.indexOfChild(target);
			ViewGroup.LayoutParams targetParams = target.getLayoutParams();
			parent.removeView(target);
			FrameLayout frame = new FrameLayout(getContext());
			parent.addView(frame, index, targetParams);
			frame.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			frame.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
		}
	}

	/** Moves the badge in from the target's right edge and down from its top edge, in px. */
	public void setBadgeMargin(int horizontal, int vertical) {
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getLayoutParams();
		params.rightMargin = horizontal;
		params.topMargin = vertical;
		setLayoutParams(params);
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}
}
