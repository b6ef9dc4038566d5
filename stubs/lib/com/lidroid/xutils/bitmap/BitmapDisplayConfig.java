// Stands in for xUtils 2's BitmapDisplayConfig (not served by any registry here): own code written from the callers.
package com.lidroid.xutils.bitmap;

/**
 * The display settings handed to BitmapLoadCallBack; the callers set none, so it holds nothing.
 */
public class BitmapDisplayConfig {
}
