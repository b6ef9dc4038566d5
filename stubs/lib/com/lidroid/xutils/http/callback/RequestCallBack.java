// Stands in for xUtils 2's RequestCallBack (not served by any registry here): own code written from the callers.
package com.lidroid.xutils.http.callback;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

/**
 * Receives the outcome of an HttpUtils request on the main thread.
 */
public abstract class RequestCallBack<T> {

	/**
	 * xUtils also offers onStart, onLoading and onCancelled hooks; this stub has none.
	 */
	public abstract void onSuccess(ResponseInfo<T> responseInfo);

	public abstract void onFailure(HttpException error, String msg);
}
