/*
 * Shows an update prompt built from check_version_dialog, with a title, message, neglect area,
 * cancel button and confirm button, and forwards each click to an IClickCallback set by the
 * caller. isForceUpdata switches the dialog into forced mode. In forced mode the dialog cannot be
 * cancelled and the cancel button is hidden. The back key then runs a two-press exit that sends
 * the user to the home screen.
 */
package com.brilalia.cuotibang.dialog;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brilalia.cuotibang.R;
import com.brilalia.cuotibang.util.Common;
import com.brilalia.cuotibang.util.T;
import com.brilalia.cuotibang.view.HandyTextView;

/**
 * 检查更新提示Dialog
 */
public class CheckVersionDialog extends BaseDialog implements View.OnClickListener {
	private HandyTextView ht_title;
	private HandyTextView ht_content;
	private RelativeLayout rl_neglect;
	private ImageView iv_neglect;
	private Button cancel;
	private View v_line;
	private Button confim;
	private String mContent;
	private String mTitle;
	private IClickCallback iClickCallback;
	/**
	 * Set only through isForceUpdata(boolean); onBackPressed reads it to choose between the
	 * two-press exit and normal back handling.
	 */
	private boolean isForceUpdata = false;// 是否是强制更新。

	Context mContext;

	public CheckVersionDialog(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public CheckVersionDialog(Context context, String message) {
		super(context);
		mContext = context;
		mContent = message;
		init();
	}

	public CheckVersionDialog(Context context, String message, String title) {
		super(context);
		mContext = context;
		mContent = message;
		mTitle = title;
		init();
	}

	/**
	 * Runs after each constructor has stored mContent and mTitle, because it inflates the layout,
	 * binds the views and then applies those fields; the setters below use views bound here, so
	 * they only work after construction.
	 */
	private void init() {
		setContentView(R.layout.check_version_dialog);
		// Clears the window's default background so only the area the layout draws is visible.
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		ht_title = (HandyTextView) findViewById(R.id.tv_message_title);
		ht_content = (HandyTextView) findViewById(R.id.tv_message_content);
		rl_neglect = (RelativeLayout) findViewById(R.id.rl_neglect);
		iv_neglect = (ImageView) findViewById(R.id.iv_neglect);
		cancel = (Button) findViewById(R.id.btn_cancel);
		v_line = findViewById(R.id.v_line);
		confim = (Button) findViewById(R.id.btn_confim);
		rl_neglect.setOnClickListener(this);
		cancel.setOnClickListener(this);
		confim.setOnClickListener(this);
		// Constructor text is applied only when Common.empty does not report it empty; otherwise
		// the layout's own text stays.
		if (!Common.empty(mContent)) {
			setMsg(mContent);
		}
		if (!Common.empty(mTitle)) {
			setTitle(mTitle);
		}
	}

	public void setConfimButtonText(String text) {
		confim.setText(text);
	}

	public void setMsg(String message) {
		mContent = message;
		ht_content.setText(mContent);
	}

	public void setTitle(String title) {
		mTitle = title;
		ht_title.setText(mTitle);
	}

	public void setCancelBackgound(int bg) {
		cancel.setBackgroundResource(bg);
	}

	public void setConfimBackgound(int bg) {
		confim.setBackgroundResource(bg);
	}

	public void setNeglectBackgound(boolean isNeglect) {
	}

	public void setClickCallback(IClickCallback iClickCallback) {
		this.iClickCallback = iClickCallback;
	}

	public interface IClickCallback {
		public void onNeglect();

		public void onCancel();

		public void onConfirm();
	}

	@Override
	public void onClick(View v) {
		// Dispatches by view id to the callback, so setClickCallback must be called before any of
		// the three views can be clicked.
		switch (v.getId()) {
		case R.id.rl_neglect:
			iClickCallback.onNeglect();
			break;
		case R.id.btn_cancel:
			iClickCallback.onCancel();
			break;
		case R.id.btn_confim:
			iClickCallback.onConfirm();
			break;
		}
	}

	@Override
	public void dismiss() {
		// Guards super.dismiss(), so calling dismiss on a dialog that is not showing does nothing.
		if (isShowing()) {
			super.dismiss();
		}
	}

	/**
	 * Forced mode blocks cancelling by the back key and by an outside touch, and hides the cancel
	 * button with its divider; passing false restores both.
	 */
	public void isForceUpdata(boolean isForceUpdata) {
		setCancelable(!isForceUpdata);
		setCanceledOnTouchOutside(!isForceUpdata);
		this.isForceUpdata = isForceUpdata;
		if (isForceUpdata) {
			v_line.setVisibility(View.GONE);
			cancel.setVisibility(View.GONE);
		} else {
			v_line.setVisibility(View.VISIBLE);
			cancel.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onBackPressed() {
		if (isForceUpdata) {
			exit();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Time of the last back press that showed the exit prompt; it starts at 0, so the first press
	 * always shows the prompt.
	 */
	private long mExitTime;
	public static final int INTERVAL = 2000;

	/**
	 * 退出程序
	 */
	protected void exit() {
		// 避免按返回键直接退出，加一个两秒时间
		if ((System.currentTimeMillis() - mExitTime) > INTERVAL) {
			T.showLong(mContext, "再按一次  退出程序");
			mExitTime = System.currentTimeMillis();
		} else {
			// Example: a prompt at 10000 ms sets mExitTime to 10000; a press at 11500 ms is 1500
			// ms later, not over INTERVAL, so it goes home; a press at 12500 ms shows the prompt
			// again.
			backHome();
		}
	}

	public void backHome() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		// Android requires NEW_TASK when an activity is started from a non-Activity context, and
		// mContext may be one; the app's activities are not finished here.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addCategory(Intent.CATEGORY_HOME);
		mContext.startActivity(intent);

	}
}
