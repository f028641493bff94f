/*
 * Keeps voice files in one cache directory, one file per url. openCache creates the directory and
 * trims it at open time, deleting files oldest-modified first until the total size fits
 * maxByteSize. The trim runs only there, and files written later are not counted until the next
 * open. createFilePath maps a url to its file name and containsKey checks whether that file
 * exists.
 */
package com.daldania.doctoranswer.util;

import android.content.Context;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Comparator;

/**
 * 语音文件的磁盘缓存：每个 url 一个文件，超出上限时先删最久未修改的文件
 */
public class DiskLruCache {
	private final File mCacheDir;

	private DiskLruCache(File cacheDir) {
		mCacheDir = cacheDir;
	}

	// 缓存目录下的子目录
	public static File getDiskCacheDir(Context context, String uniqueName) {
		return new File(CommonUtil.getCacheDir(context) + File.separator + uniqueName);
	}

	public static DiskLruCache openCache(Context context, File cacheDir, long maxByteSize) {
		// mkdirs also succeeds quietly when the directory already exists; if listFiles still
		// returns null, no trim happens.
		cacheDir.mkdirs();
		File[] files = cacheDir.listFiles();
		if (files != null) {
			long total = 0;
			for (File f : files) {
				total += f.length();
			}
			// Sorting by lastModified ascending puts the oldest files first, so they are deleted
			// first.
			Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(File a, File b) {
					return Long.compare(a.lastModified(), b.lastModified());
				}
			});
			// For example, files of 3, 4 and 5 MB (oldest first) with a 6 MB cap give a total of
			// 12 MB. Deleting the 3 MB file leaves 9 and deleting the 4 MB file leaves 5, which
			// ends the loop. A file that fails to delete is skipped without lowering the total.
			for (int i = 0; i < files.length && total > maxByteSize; i++) {
				long size = files[i].length();
				if (files[i].delete()) {
					total -= size;
				}
			}
		}
		return new DiskLruCache(cacheDir);
	}

	/**
	 * 与 MyAudioManager.urlToFilePath 相同的路径
	 */
	public String createFilePath(String key) {
		StringBuilder filePath = new StringBuilder();
		filePath.append(mCacheDir).append('/');
		try {
			// '*' is removed before URL-encoding, so two urls that differ only by '*' map to the
			// same file.
			filePath.append("cache_" + URLEncoder.encode(key.replace("*", ""), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return filePath.toString();
	}

	public boolean containsKey(String key) {
		return new File(createFilePath(key)).exists();
	}
}
