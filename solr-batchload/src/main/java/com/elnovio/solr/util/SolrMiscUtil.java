/*
 * Static helpers for file handling: a regular-file test that rejects Windows device names,
 * creation of a uniquely named directory under the JVM temp directory, and trimming of path and
 * URI strings. The methods share no mutable state.
 */
package com.elnovio.solr.util;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;

public class SolrMiscUtil {
	private static Set<String> WINDOWS_RESERVED_DEVICE_NAMES = new HashSet<>(
			Arrays.asList("CON", "PRN", "AUX", "CLOCK$", "NUL",
					"COM1", "COM2", "COM3", "COM4", "COM5", "COM6", "COM7", "COM8", "COM9",
					"LPT1", "LPT2", "LPT3", "LPT4", "LPT5", "LPT6", "LPT7", "LPT8", "LPT9"));

	// a regular file whose base name is not a Windows reserved device name
	public static boolean isFile(File pFile) {
		if (pFile != null && pFile.isFile()) {
			String strFileName = pFile.getName();
			// Only the text before the first dot is checked, so "nul.txt" is rejected, while a
			// name starting with a dot is checked whole.
			int iIndex = strFileName.indexOf('.');
			if (iIndex > 0) {
				strFileName = strFileName.substring(0, iIndex);
			}
			strFileName = strFileName.toUpperCase();
			if (WINDOWS_RESERVED_DEVICE_NAMES.contains(strFileName)) {
				return false;
			}
			return true;
		}
		return false;
	}

	private static int TEMP_DIR_MAX_TRIES = 10000;
	public static File createTempDir(String pBaseName) throws IOException {
		File baseDir = new File(System.getProperty("java.io.tmpdir"));
		String suffix = Long.toString(System.nanoTime());
		// Keeps at most the last 12 digits of the nanosecond clock as the name suffix.
		int chop = Math.max(suffix.length() - 12, 0);
		suffix = suffix.substring(chop);
		String tempBaseName = pBaseName + suffix;
		for (int i = 0; i < TEMP_DIR_MAX_TRIES; i++) {
			File tempDir = new File(baseDir, tempBaseName + i);
			// mkdir returns false when the directory already exists, so the loop moves on to the
			// next index.
			if (tempDir.mkdir()) {
				return tempDir;
			}
		}
		throw new IOException("Failed to create temporary directory.");
	}

	// strips the prefix but keeps its last character (the leading separator)
	public static String getPathNoDriveLetter(String pPath) {
		int iPrefixLen = FilenameUtils.getPrefixLength(pPath);
		if (iPrefixLen > 0 && iPrefixLen < pPath.length()) {
			// For "C:\data" the prefix length is 3, so substring(2) gives "\data". A path that is
			// only a prefix comes back unchanged.
			pPath = pPath.substring(iPrefixLen - 1);
		}
		return pPath;
	}

	public static String getUriStringNoTrailingSlash(File pFile) {
		String uri = pFile.toURI().toString();
		int len = uri.length();
		if (len > 0 && uri.charAt(len - 1) == '/') {
			uri = uri.substring(0, len - 1);
		}
		return uri;
	}
}
