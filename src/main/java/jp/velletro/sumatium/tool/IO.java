/*
 * Reads a whole file into one String by loading all its bytes and decoding them as UTF-8.
 */
package jp.velletro.sumatium.tool;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class IO {
	/**
	 * Returns the whole text of the file, read as UTF-8.
	 */
	public static String readContentAsString(File file) throws IOException {
		// The whole file is held in memory at once, so very large files are limited by available
		// heap.
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
