/*
 * Feedback screen that sends the trimmed text of the input box to the feedback endpoint. When
 * userInfo shows a login, the request also carries the stored Cookie, a "Requested-With: Terminal"
 * header and the userId; visitors send only the content. Success shows a toast and closes the
 * screen, and empty input shows a toast without sending anything.
 */
package com.brilalia.cuotibang.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.brilalia.cuotibang.BaseActivity;
import com.brilalia.cuotibang.R;
import com.brilalia.cuotibang.util.CHttpUtils;
import com.brilalia.cuotibang.util.T;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import org.json.JSONObject;

public class SuggestActivty extends BaseActivity {

	@ViewInject(R.id.ib_back)
	private ImageButton ib_back;
	@ViewInject(R.id.tv_title)
	private TextView tv_title;
	
	@ViewInject(R.id.suggest_et_container)
	private EditText suggest_et_container;

	private Context context;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_suggest);
		ViewUtils.inject(this);
		context = this;
		initHead();
	}

	private void initHead() {
		ib_back.setVisibility(View.VISIBLE);
		tv_title.setVisibility(View.VISIBLE);
		tv_title.setText("意见反馈");
		
		ib_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myfinish();
			}
		});
	}
	
	@OnClick({R.id.suggest_submit})
	public void clickMethod(View view) {
		switch (view.getId()) {
		case R.id.suggest_submit:
			// Trimmed, so whitespace-only input counts as empty and is rejected.
			String content = suggest_et_container.getText().toString().trim();
			if(!TextUtils.isEmpty(content)){
				RequestParams params = new RequestParams();
				// Visitors get no session cookie or userId, so their feedback goes out anonymously
				// with the content alone.
				if(userInfo.isLogin){
					//在已登录下才发cookie和userId
					params.addHeader("Cookie", userInfo.Cookie);//发送session
					params.addHeader("Requested-With", "Terminal");//发送终端标识
					params.addBodyParameter("userId", userInfo.userId);
				}
				params.addBodyParameter("content", content);
				CHttpUtils cHttpUtils = new CHttpUtils(this) {
					
					@Override
					public void RequestCallBackOk(Boolean isOk, JSONObject jsonObject) {
						// When isOk is false the screen stays open with the typed text still there
						// for a retry.
						if(isOk){
							T.show(SuggestActivty.this.context, "提交成功", Toast.LENGTH_SHORT);
							SuggestActivty.this.myfinish();
						}
					}
						
				};
				cHttpUtils.execute(HttpRequest.HttpMethod.POST, getString(R.string.feedback), params);
			}else{
				T.show(context, "内容不能为空", Toast.LENGTH_SHORT);
			}
			break;
		default:
			break;
		}
	}

}
