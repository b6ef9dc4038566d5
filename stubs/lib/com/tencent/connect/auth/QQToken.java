// Stand-in for the QQ sign-in SDK's token: the QQ service is not rebuilt here.
package com.tencent.connect.auth;

public class QQToken {

	/**
	 * The appId is dropped; the QQ SDK's token also keeps the openid and access token.
	 */
	public QQToken(String appId) {
	}
}
