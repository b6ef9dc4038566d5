/*
 * Body fields go into a LinkedHashMap, so they iterate in insertion order. Callers fill the
 * returned map directly.
 */
package com.brilalia.cuotibang.entity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parameters of one upload request: the body fields, whose values are Strings or Files.
 */
public class HttpRequestParams {

	private Map<String, Object> bodyParams = new LinkedHashMap<String, Object>();

	public Map<String, Object> getBodyParams() {
		return bodyParams;
	}
}
