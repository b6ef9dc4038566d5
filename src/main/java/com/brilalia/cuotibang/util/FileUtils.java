/*
 * Creates temporary files in MyApplication.FILE_PATH_TEMP and makes that folder on first use.
 */
package com.brilalia.cuotibang.util;

import com.brilalia.cuotibang.MyApplication;

import java.io.File;
import java.io.IOException;

public class FileUtils {

	/**
	 * Creates an empty temporary file in the app's temp folder, so it can later be renamed to a
	 * file in the same folder. The prefix may be shorter than the three characters
	 * File.createTempFile wants.
	 */
	public static File createTempFile(String prefix, String suffix) throws IOException {
		File dir = new File(MyApplication.FILE_PATH_TEMP);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// Appending "_tmp" makes even a one-letter prefix long enough, e.g. "a" becomes "a_tmp".
		return File.createTempFile(prefix + "_tmp", suffix, dir);
	}
}
