package com.brilalia.cuotibang.util;

/**
 * Result codes of the server's JSON responses ("code").
 */
public class ErrorCode {

	/** 请求成功 */
	public static final Integer OK = 200;
}
