/*
 * Shows a static about screen whose header shows a back button that closes it and the title 关于错题帮.
 */
package com.brilalia.cuotibang.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brilalia.cuotibang.BaseActivity;
import com.brilalia.cuotibang.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

public class AboutUsActivity extends BaseActivity {

	@ViewInject(R.id.ib_back)
	private ImageButton ib_back;
	
	@ViewInject(R.id.tv_title)
	private TextView tv_title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_aboutus);
		ViewUtils.inject(this);
		
		initHead();
	}
	
	/**
	 * The header views are injected by ViewUtils.inject in onCreate, so this must run after it.
	 */
	private void initHead() {
		ib_back.setVisibility(View.VISIBLE);
		tv_title.setVisibility(View.VISIBLE);
		tv_title.setText("关于错题帮");
		
		ib_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myfinish();
			}
		});
	}
}
