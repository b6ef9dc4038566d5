/*
 * Shows one system message taken from the intent extra "serviceMessageInfo": its title, its
 * content and its creation time as formatted by TimeUtils.convertTime. Views come from xUtils
 * field injection, and the back button simply finishes the activity.
 */
package com.brilalia.cuotibang.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brilalia.cuotibang.R;
import com.brilalia.cuotibang.entity.ServiceMessageInfo;
import com.brilalia.cuotibang.util.TimeUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

public class MessageDetailActivity extends Activity {
	@ViewInject(R.id.tv_title)
	private TextView tv_title;
	@ViewInject(R.id.ib_back)
	private ImageButton ib_back;
	/* 标题 */
	@ViewInject(R.id.message_title)
	private TextView message_title;
	/* 内容 */
	@ViewInject(R.id.message_content)
	private TextView message_content;
	/* 时间 */
	@ViewInject(R.id.message_time)
	private TextView message_time;

	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_detail);
		context = this;
		// Injection must follow setContentView so the @ViewInject fields resolve; initHead uses
		// those fields, so it comes after.
		ViewUtils.inject(this);

		initHead();

		// Callers must put a ServiceMessageInfo under this key, because its getters are called
		// without a null check.
		ServiceMessageInfo serviceMessageInfo = (ServiceMessageInfo) getIntent()
				.getSerializableExtra("serviceMessageInfo");

		long createdTime = serviceMessageInfo.getCreatedTime();
		String msgTitle = serviceMessageInfo.getMsgTitle();
		String msgContent = serviceMessageInfo.getMsgContent();

		message_title.setText(msgTitle);
		message_content.setText(msgContent);
		message_time.setText(TimeUtils.convertTime(createdTime));

	}

	private void initHead() {
		ib_back.setVisibility(View.VISIBLE);
		tv_title.setVisibility(View.VISIBLE);

		tv_title.setText("系统消息");

		ib_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Uses plain finish because this class extends Activity, not BaseActivity.
				MessageDetailActivity.this.finish();
			}
		});

	}
}
