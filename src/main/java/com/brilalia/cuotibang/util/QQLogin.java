/*
 * Signs a user in with QQ through three chained asynchronous callbacks. starQQLogin has the
 * Tencent SDK log in and reads the openid from the result. getUserInfo then uses the same mTencent
 * token to fetch the QQ nickname and posts openid and nickname to the app server. A success reply
 * goes to loginResult, which saves the returned user into the shared UserInfo and either opens the
 * profile screen or registers a push alias and finishes the activity. getUserInfo depends on
 * mTencent, which starQQLogin sets, so it must only run after that login. SDK cancellations and
 * errors end the chain silently.
 */
package com.brilalia.cuotibang.util;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.brilalia.cuotibang.R;
import com.brilalia.cuotibang.activity.SetUserInfoActivity;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class QQLogin {
	Activity activity;
    private static final String AppID="YOUR_QQ_APP_ID";
    private Tencent mTencent;
    /**
     * Only the activity is kept here; no Tencent instance exists until starQQLogin runs.
     */
    public QQLogin(Activity activity) {
		this.activity = activity;
	}
    
    public void starQQLogin() {
		// A fresh instance is created on every call, and getUserInfo later reads its token.
		mTencent=Tencent.createInstance(AppID, activity);
		mTencent.login(activity, "all", new IUiListener() {
			@Override
			public void onComplete(Object obj) {
				JSONObject objI=(JSONObject)obj;
				try {
					// If the result has no openid, the JSONException is only printed, and the
					// chain stops without telling the user.
					String openid=objI.getString("openid");//获取openID(来识别用户)
					getUserInfo(openid);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onCancel() {	
			}
			@Override
			public void onError(UiError uieEor) {
			}
		});
	}
    
    /**
     * openid is final so the nested HTTP callback can still send it after the nickname arrives.
     */
    public void getUserInfo(final String openid){
    	QQToken qqToken = mTencent.getQQToken();
		com.tencent.connect.UserInfo  userinfo = new com.tencent.connect.UserInfo(activity,qqToken );
		userinfo.getUserInfo(new IUiListener() {

		    @Override
		    public void onError(UiError arg0) {
		    
		    }

		    @Override
		    public void onComplete(Object response) {
		    	 try {
		    		 JSONObject resp=(JSONObject )response;
		    		 
					String nickname = resp.getString("nickname");
					
					HttpUtils httpUtils=new HttpUtils();
					RequestParams params=new RequestParams();
					params.addBodyParameter("qqId", openid);
					params.addBodyParameter("nickname", nickname);
					
					
					// The server address comes from the qqloginUrl string resource; the body
					// carries the qqId and nickname fields.
					httpUtils.send(HttpRequest.HttpMethod.POST,activity.getString(R.string.qqloginUrl), params, new RequestCallBack<String>() {

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							String loginResult=responseInfo.result;
							JSONObject jsonObject;
							try {
								jsonObject = new JSONObject(loginResult);
								final int code=(Integer)jsonObject.get("code");
								// Only a code equal to ErrorCode.OK counts as success; any other
								// code shows the server's own message text.
								if (ErrorCode.OK==code) {
									
									String resultStr=jsonObject.getString("data");
									loginResult(resultStr, responseInfo);
								}else {
									
									T.show(activity, jsonObject.getString("message"), Toast.LENGTH_SHORT);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								// This also catches a missing "data" field and any JSONException
								// thrown by loginResult, since that call sits inside this try.
								T.show(activity, "返回参数异常", Toast.LENGTH_SHORT);
							}
						
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							int err=error.getExceptionCode();
							// Exception code 0 is reported as a timeout, and every other code as
							// no network.
							switch (err) {
							case 0:
								T.show(activity,"连接超时，请重试" ,Toast.LENGTH_SHORT);
									
								break;

							default:
								T.show(activity, "检测不到网络，请检查网络设置", Toast.LENGTH_SHORT);
								break;
							}
						}
					});
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
		    }

		    @Override
		    public void onCancel() {
			
		    }
		});

    }
  
    /**
     * resultStr must be a JSON object with nickname, username, grade and userId. If one is
     * missing, Json2DBUser throws before isLogin is set or update runs, so nothing is written to
     * storage.
     */
    public void loginResult(String resultStr,ResponseInfo<String> responseInfo) throws JSONException{
		UserInfo userInfo=UserInfo.getUserInfo(activity);
		JSONObject resultMap=new JSONObject(resultStr);
		userInfo.Json2DBUser(resultMap);
		userInfo.isLogin=true;
		userInfo.loginType=UserInfo.TYPE_QQLOGIN;
		userInfo.update();
		
		// When the grade comes back empty, the user is sent to fill in details, and this activity
		// stays open.
		if (Common.empty(userInfo.grade)) {
			Intent intent=new Intent(activity, SetUserInfoActivity.class);
			activity.startActivity(intent);
			T.show(activity, "请完善个人信息", Toast.LENGTH_SHORT);
			
		}else {
			
			// The push alias is the server's userId; the callback ignores the result.
			JPushInterface.setAlias(activity, userInfo.userId, new TagAliasCallback() {
				
				@Override
				public void gotResult(int arg0, String arg1, Set<String> arg2) {
					System.out.println();
				}
			});
			JPushInterface.init(activity);
			activity.finish();
		}
		
	}
}
