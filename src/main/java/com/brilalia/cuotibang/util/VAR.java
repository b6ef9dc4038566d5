package com.brilalia.cuotibang.util;

/**
 * Shared mutable values.
 */
public class VAR {

	/** Time in ms of the last voice tap, used to ignore taps closer together than 500 ms. */
	public static long ExitTime = 0;
}
