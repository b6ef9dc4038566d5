// Stands in for xUtils 2's ResponseInfo (not served by any registry here): own code written from the callers.
package com.lidroid.xutils.http;

import org.apache.http.Header;

/**
 * A successful answer: its body (the text, or the downloaded file) and its headers in the order
 * they came.
 */
public class ResponseInfo<T> {
	/**
	 * Unlike xUtils, there is no statusCode, contentLength or header lookup by name.
	 */
	public final T result;
	private final Header[] headers;

	public ResponseInfo(T result, Header[] headers) {
		this.result = result;
		this.headers = headers;
	}

	public Header[] getAllHeaders() {
		return headers;
	}
}
