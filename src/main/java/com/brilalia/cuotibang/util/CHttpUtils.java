package com.brilalia.cuotibang.util;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.brilalia.cuotibang.activity.LoginActivity;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义HTTP请求类及参数错误处理
 */
public abstract class CHttpUtils {

	Context context;
	public UserInfo userInfo;
	Boolean isGetRememberMe = false;
	Boolean isGetSid = true;
	/** cookie是否加入HeaderParams */
	Boolean isCookie = true; 

	public CHttpUtils(Context context) {
		this.context = context;
		this.userInfo = UserInfo.getUserInfo(context);
	}

	/**
	 * 更新rememberMe值
	 * 
	 * @param isUp
	 */
	public void isUpdataRememberMe(Boolean isUp) {
		this.isGetRememberMe = isUp;
	}

	/**
	 * 更新sid值
	 * 
	 * @param isUp
	 */
	public void isUpdataSid(Boolean isUp) {
		this.isGetSid = isUp;
	}

	/**
	 * Cookie 是否加入Header
	 * 
	 * @param isUp
	 */
	public void isCookie(Boolean isUp) {
		this.isCookie = isUp;
	}

	/**
	 * Called with true and the parsed body only when code equals ErrorCode.OK, and with false and
	 * null on network failure. It is not called for other codes or for bodies that are not JSON.
	 */
	public abstract void RequestCallBackOk(Boolean isOk, JSONObject res);

	/**
	 * 
	 * @param method
	 *            请求方式
	 * @param url
	 *            请求地址
	 * @param params
	 *            请求参数
	 */
	public void execute(HttpRequest.HttpMethod method, String url,
			final RequestParams params) {
		HttpUtils http = new HttpUtils();

		// params must not be null. The stored session cookie is sent unless isCookie(false) was
		// called.
		if (isCookie)
			params.addHeader("Cookie", userInfo.Cookie);

		params.addHeader("Requested-With", "Terminal");// 标识Android程序发起的请求

		http.send(method, url, params, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException arg0, String arg1) {
				RequestCallBackOk(false, null);
				T.show(context, "检测不到网络，请检查网络设置", Toast.LENGTH_SHORT);
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String result = responseInfo.result;
				try {
					JSONObject jsonObject = new JSONObject(result);
					int code = jsonObject.getInt("code");
					if (ErrorCode.OK == code) {					
						// Cookies are refreshed only on a successful code, so error responses
						// leave the stored sid and rememberMe unchanged.
						SettingCookie(responseInfo.getAllHeaders());
						RequestCallBackOk(true, jsonObject);
					} else if (code == 401) {
						userInfo.Cookie = "";
						userInfo.rememberMe = "";
						userInfo.sid = "";
						userInfo.grade = "UNKNOWN";
						userInfo.nickname = "";
						userInfo.username = "";
						userInfo.userId = userInfo.visitorId;
						userInfo.isLogin = false;
						userInfo.loginType = UserInfo.TYPE_NOTLOGIN;
						userInfo.update();
						final Intent intent = new Intent();
						intent.setAction(MessageRecieveManager.ACTION_LOGOUT);
						context.sendBroadcast(intent);
						Intent loginIntent = new Intent(context,
								LoginActivity.class);
						context.startActivity(loginIntent);
						T.show(context, jsonObject.getString("message"),
								Toast.LENGTH_SHORT);
					} else {
						T.show(context, jsonObject.getString("message"),
								Toast.LENGTH_SHORT);
					}
				} catch (JSONException e) {
					T.show(context, "返回参数异常", Toast.LENGTH_SHORT);
				}
			}
		});
	}

	/**
	 * 更新Cookie
	 * 
	 * @param allHeaders
	 */
	public void SettingCookie(Header[] allHeaders) {
		if (isGetRememberMe) {
			// Common.getSetCookie finds rememberMe in any header; it is stored as "rememberMe="
			// plus the text before the first ';', and kept as it was when no header holds it.
			String rememberMe = Common.getSetCookie(allHeaders);
			if (rememberMe != null) {
				userInfo.rememberMe = "rememberMe=" + rememberMe;
			}
		}

		if (isGetSid) {
			// sid is looked for in every header, in any order (the last one found wins), and stored
			// as "sid=" plus the text before the first ';'.
			for (Header header : allHeaders) {
				HeaderElement[] elements = header.getElements();
				for (HeaderElement headerElement : elements) {
					if (headerElement.getName().equals("sid")) {

						userInfo.sid = "sid=" + headerElement.getValue().split(";")[0];
						break;
					}
				}
			}

		}
		// Persists userInfo even when neither flag is set.
		userInfo.update();
	}

}
