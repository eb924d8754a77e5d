/*
 * writeFile replaces the file when append is false and adds to its end otherwise, writing text as
 * UTF-8. The parent folder must already exist, or FileOutputStream throws FileNotFoundException;
 * createDir creates it.
 */
package com.wade.mobile.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class FileUtil {
	public static boolean check(String path) {
		return new File(path).exists();
	}

	public static void createDir(String path) {
		// Also creates missing parents. The boolean result is dropped, so a failure only shows up
		// at the later write.
		new File(path).mkdirs();
	}

	public static void writeFile(String content, String path, boolean append) throws IOException {
		writeFile(content.getBytes(StandardCharsets.UTF_8), path, append);
	}

	public static void writeFile(byte[] data, String path, boolean append) throws IOException {
		// The stream closes even when the write throws.
		try (FileOutputStream out = new FileOutputStream(path, append)) {
			out.write(data);
		}
	}
}
