/*
 * Gives every dialog built on it the R.style.BaseDialog theme, set in the one constructor.
 */
package com.brilalia.cuotibang.dialog;

import android.app.Dialog;
import android.content.Context;

import com.brilalia.cuotibang.R;

/**
 * A Dialog in the app's dialog style.
 */
public class BaseDialog extends Dialog {

	public BaseDialog(Context context) {
		super(context, R.style.BaseDialog);
	}
}
