/*
 * Subclasses supply both steps. Each step receives the task's parameters map, and handleData may
 * throw JSONException when the content lacks expected fields.
 */
package com.brilalia.cuotibang.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Base of a background task: runTask fetches the raw response, handleData handles its parsed
 * content.
 */
public abstract class AsyncHandle {

	protected abstract String runTask(Map<String, Object> parameters);

	protected abstract void handleData(JSONObject content, Map<String, Object> parameters) throws JSONException;
}
