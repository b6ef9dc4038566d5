package com.brilalia.cuotibang.util;

import com.brilalia.cuotibang.MyApplication;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Sends one request built from header, query and body maps, with the user's session cookie.
 */
public class UploadUtils {

	/**
	 * @param headerParams 请求头, may be null
	 * @param queryParams 加在url后的参数, may be null
	 * @param bodyParams 请求体; File values are sent as files, others as text, may be null
	 */
	public static void doUpload(String url, HttpRequest.HttpMethod method,
			Map<String, String> headerParams, Map<String, String> queryParams,
			Map<String, Object> bodyParams, RequestCallBack<String> callBack) {
		RequestParams params = new RequestParams();
		params.addHeader("Cookie", UserInfo.getUserInfo(MyApplication.getInstance()).Cookie);
		if (headerParams != null) {
			for (Map.Entry<String, String> entry : headerParams.entrySet()) {
				params.addHeader(entry.getKey(), entry.getValue());
			}
		}
		if (bodyParams != null) {
			for (Map.Entry<String, Object> entry : bodyParams.entrySet()) {
				Object value = entry.getValue();
				if (value instanceof File) {
					params.addBodyParameter(entry.getKey(), (File) value);
				} else if (value != null) {
					params.addBodyParameter(entry.getKey(), value.toString());
				}
			}
		}
		new HttpUtils().send(method, withQuery(url, queryParams), params, callBack);
	}

	private static String withQuery(String url, Map<String, String> queryParams) {
		if (queryParams == null || queryParams.isEmpty()) {
			return url;
		}
		StringBuilder sb = new StringBuilder(url);
		char sep = url.indexOf('?') < 0 ? '?' : '&';
		try {
			for (Map.Entry<String, String> entry : queryParams.entrySet()) {
				sb.append(sep).append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
				sep = '&';
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}
}
