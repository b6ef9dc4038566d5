// Stands in for xUtils 2's RequestParams (not served by any registry here): own code written from the callers.
package com.lidroid.xutils.http;

import java.io.File;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Headers and body parameters of one request, kept in the order they were added.
 * A body value is a String or a File; a File makes the body multipart/form-data.
 */
public class RequestParams {
	private final List<Map.Entry<String, String>> headers = new ArrayList<Map.Entry<String, String>>();
	private final List<Map.Entry<String, Object>> bodyParams = new ArrayList<Map.Entry<String, Object>>();

	public void addHeader(String name, String value) {
		headers.add(new AbstractMap.SimpleImmutableEntry<String, String>(name, value));
	}

	/**
	 * Unlike xUtils, there is no addQueryStringParameter; for a GET, HttpUtils moves body
	 * parameters into the query string.
	 */
	public void addBodyParameter(String name, String value) {
		bodyParams.add(new AbstractMap.SimpleImmutableEntry<String, Object>(name, value));
	}

	public void addBodyParameter(String name, File file) {
		bodyParams.add(new AbstractMap.SimpleImmutableEntry<String, Object>(name, file));
	}

	/** For HttpUtils. */
	public List<Map.Entry<String, String>> getHeaders() {
		return Collections.unmodifiableList(headers);
	}

	/** For HttpUtils. */
	public List<Map.Entry<String, Object>> getBodyParams() {
		return Collections.unmodifiableList(bodyParams);
	}
}
