/*
 * Builds file paths for plugins from a folder and a name, rooted in either the app's private files
 * folder or the cluster folder on external storage.
 */
package com.wade.mobile.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/** Where the framework keeps files: the app's files folder, or the shared "cluster" folder. */
public class DirectionUtil {
	private final Context context;

	private DirectionUtil(Context context) {
		// Keeps the application context, so no Activity is held; getInstance creates a new
		// instance on every call.
		this.context = context.getApplicationContext();
	}

	public static DirectionUtil getInstance(Context context) {
		return new DirectionUtil(context);
	}

	public String getRelativePath(String fileName, String dir) {
		// A null or empty dir gives the bare name; ("a.txt", "d/e") gives d/e/a.txt.
		return dir == null || dir.isEmpty() ? fileName : dir + File.separator + fileName;
	}

	public String getDirection(String relativePath, boolean isCluster) {
		File root = isCluster ? new File(Environment.getExternalStorageDirectory(), "cluster") : context.getFilesDir();
		// The path is not normalized and .. segments are kept, so any check on them has to happen
		// before this call.
		return new File(root, relativePath).getPath();
	}
}
