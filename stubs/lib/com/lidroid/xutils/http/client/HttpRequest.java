// Stands in for xUtils 2's HttpRequest (not served by any registry here): own code written from the callers.
package com.lidroid.xutils.http.client;

/**
 * Holds the request methods HttpUtils.send understands.
 */
public class HttpRequest {

	/**
	 * xUtils also lists PUT, DELETE, HEAD and other methods; only GET and POST exist here.
	 */
	public enum HttpMethod {
		GET, POST
	}
}
