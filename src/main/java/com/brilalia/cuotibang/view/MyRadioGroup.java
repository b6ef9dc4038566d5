package com.brilalia.cuotibang.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

/**
 * A radio group whose RadioButtons may sit in nested layouts. Checking one button unchecks the
 * one checked before and reports the new id.
 */
public class MyRadioGroup extends LinearLayout {

	public interface OnCheckedChangeListener {
		void onCheckedChanged(MyRadioGroup group, int checkedId);
	}

	private OnCheckedChangeListener onCheckedChangeListener;
	private int checkedId = View.NO_ID;

	private final CompoundButton.OnCheckedChangeListener buttonListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton button, boolean isChecked) {
			if (isChecked) {
				setCheckedId(button.getId());
			}
		}
	};

	public MyRadioGroup(Context context) {
		super(context);
	}

	public MyRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The buttons come from the layout, nested at any depth.
		watchButtons(this);
	}

	private void watchButtons(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof RadioButton) {
				RadioButton button = (RadioButton) child;
				button.setOnCheckedChangeListener(buttonListener);
				if (button.isChecked()) {
					setCheckedId(button.getId());
				}
			} else if (child instanceof ViewGroup) {
				watchButtons((ViewGroup) child);
			}
		}
	}

	private void setCheckedId(int id) {
		if (checkedId != View.NO_ID && checkedId != id) {
			View previous = findViewById(checkedId);
			if (previous instanceof RadioButton) {
				((RadioButton) previous).setChecked(false);
			}
		}
		checkedId = id;
		if (onCheckedChangeListener != null) {
			onCheckedChangeListener.onCheckedChanged(this, id);
		}
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		onCheckedChangeListener = listener;
	}
}
