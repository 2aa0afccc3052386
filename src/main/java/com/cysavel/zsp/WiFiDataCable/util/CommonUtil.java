package com.cysavel.zsp.WiFiDataCable.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class CommonUtil {

	/**
	 * Files and folders anywhere under the folder whose names contain the text.
	 */
	public static List<File> searchFile(File folder, String text) {
		List<File> result = new ArrayList<File>();
		File[] files = folder.listFiles();
		// listFiles gives null for a file or an unreadable folder, so those give an empty list.
		if (files != null) {
			for (File f : files) {
				// Case-sensitive substring match on the name only; an empty text matches every
				// entry.
				if (f.getName().contains(text)) {
					result.add(f);
				}
				// A matching folder is listed and also searched, so its matches follow it in the
				// list.
				if (f.isDirectory()) {
					result.addAll(searchFile(f, text));
				}
			}
		}
		return result;
	}

	public static boolean deleteDirectory(File path) {
		return WFMConstants.deleteDirectory(path);
	}

	/**
	 * Copies a file, or a folder with all it holds; a failure is only logged.
	 */
	public static void copyFile(String srcPath, String destPath) {
		File src = new File(srcPath);
		try {
			if (src.isDirectory()) {
				FileUtils.copyDirectory(src, new File(destPath));
			} else {
				FileUtils.copyFile(src, new File(destPath));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
