// Stand-in for the QQ sign-in SDK's user info request: the QQ service is not rebuilt here.
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {

	public UserInfo(Context context, QQToken token) {
	}

	/** Calls listener.onComplete at once, on the caller's thread, with {"nickname": Tencent.nickname}. */
	public void getUserInfo(IUiListener listener) {
		// The QQ SDK fetches this over the network, with more fields than nickname.
		JSONObject response = new JSONObject();
		try {
			response.put("nickname", Tencent.nickname);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		listener.onComplete(response);
	}
}
