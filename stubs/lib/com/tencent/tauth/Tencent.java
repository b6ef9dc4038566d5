// Stand-in for the QQ sign-in SDK: the QQ service is not rebuilt here. Login succeeds at once as the QQ
// account held in openid/nickname, so the app's own QQ login (its call to its server) runs.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;
import java.util.UUID;

public class Tencent {
	/** The openid login answers: a random one made once per process, or what a test sets. */
	public static String openid = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.US);
	/** The nickname com.tencent.connect.UserInfo answers. */
	public static String nickname = "QQ用户";

	private final QQToken qqToken;

	private Tencent(String appId) {
		qqToken = new QQToken(appId);
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	/** Calls listener.onComplete at once, on the caller's thread, with {"openid": openid}. */
	public void login(Activity activity, String scope, IUiListener listener) {
		// The QQ SDK first asks the user in QQ, and its answer also carries access_token and
		// expires_in; here only openid is sent.
		JSONObject response = new JSONObject();
		try {
			response.put("openid", openid);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		listener.onComplete(response);
	}

	public QQToken getQQToken() {
		return qqToken;
	}
}
