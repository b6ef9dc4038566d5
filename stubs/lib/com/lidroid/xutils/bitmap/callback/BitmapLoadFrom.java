// Stands in for xUtils 2's BitmapLoadFrom (not served by any registry here): own code written from the callers.
package com.lidroid.xutils.bitmap.callback;

/**
 * Where a displayed bitmap came from; this BitmapUtils keeps no cache and always loads from the URI.
 */
public enum BitmapLoadFrom {
	MEMORY_CACHE, DISK_CACHE, URI
}
