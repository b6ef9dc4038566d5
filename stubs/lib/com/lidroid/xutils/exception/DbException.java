// Stands in for xUtils 2's DbException (not served by any registry here): own code written from the callers.
package com.lidroid.xutils.exception;

/**
 * A failed DbUtils operation (SQL error, or an entity that cannot be mapped).
 */
public class DbException extends Exception {
	private static final long serialVersionUID = 1L;

	public DbException(String msg) {
		super(msg);
	}

	public DbException(Throwable cause) {
		super(cause);
	}
}
