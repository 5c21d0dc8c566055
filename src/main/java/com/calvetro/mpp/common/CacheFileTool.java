/*
 * clearSDcard needs the application context from Configuration and does nothing without it. It
 * deletes the item files by their name prefix, then empties the cache directory through
 * deleteContents, which recurses.
 */
package com.calvetro.mpp.common;

import android.content.Context;

import com.calvetro.mpp.data.Configuration;

import java.io.File;

/**
 * The app's cache files: the stored items of each bookmark (items_<id> in the files dir) and
 * whatever is in the cache dir.
 */
public class CacheFileTool {

	public static void clearSDcard() {
		Context ctx = Configuration.getApplicationContext();
		if (ctx == null)
			return;
		for (String name : ctx.fileList()) {
			if (name.startsWith("items_"))
				ctx.deleteFile(name);
		}
		deleteContents(ctx.getCacheDir());
	}

	private static void deleteContents(File dir) {
		File[] files = (dir != null) ? dir.listFiles() : null;
		if (files == null)
			return;
		for (File file : files) {
			// Children are removed first, since File.delete fails on a non-empty directory.
			if (file.isDirectory())
				deleteContents(file);
			// A failed delete is ignored and the loop goes on.
			file.delete();
		}
	}
}
