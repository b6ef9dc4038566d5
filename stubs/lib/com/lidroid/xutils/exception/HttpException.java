// Stands in for xUtils 2's HttpException (not served by any registry here): own code written from the callers.
package com.lidroid.xutils.exception;

/**
 * A failed request: the HTTP status of the answer, or 0 when no answer came (no connection, timeout).
 */
public class HttpException extends Exception {
	private static final long serialVersionUID = 1L;

	private final int exceptionCode;

	public HttpException(int exceptionCode, String msg) {
		super(msg);
		this.exceptionCode = exceptionCode;
	}

	public HttpException(int exceptionCode, String msg, Throwable cause) {
		super(msg, cause);
		this.exceptionCode = exceptionCode;
	}

	public int getExceptionCode() {
		return exceptionCode;
	}
}
