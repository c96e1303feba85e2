/*
 * Static helpers for a QIYIVideo folder under the external storage root. They check the mount
 * state, measure free and total space, build a local file path from a video URL, create the
 * folder, and search it for a downloaded file. getDownloadDirectory returns null when storage is
 * unmounted or the folder is absent, and searchDownloadedFile then answers false.
 */
package com.velreren.video.hd.download;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.util.regex.Pattern;

public class VideoUtils {

	public static boolean isExternalStorageMountAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	public static long getAvailableExternalSotrageSize() {

		File path = Environment.getExternalStorageDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		// Both factors are longs, so the product is computed in 64 bits; 1000 free blocks of 4096
		// bytes gives 4096000.
		return availableBlocks * blockSize;
	}

	public static long getTotalExternalStorageSize() {
		File path = Environment.getExternalStorageDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long totalBlocks = stat.getBlockCount();
		return totalBlocks * blockSize;
	}

	public static String getExternalStorageFilePath(String url, String tvName) {
		// Cutting the query first keeps it out of the name. A URL ending in /a/b.mp4?x=1 yields
		// b.mp4 inside QIYIVideo, or Ep1.mp4 when tvName is Ep1.
		int idx = url.indexOf('?');
		if (idx > 0) {
			url = url.substring(0, idx);
		}
		String qiyiFile = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		StringBuffer mBuffer = new StringBuffer();
		mBuffer.append(qiyiFile);
		mBuffer.append('/');
		mBuffer.append("QIYIVideo");
		mBuffer.append('/');
		File file = new File(mBuffer.toString());
		if (!file.exists()) {
			file.mkdir();
		}
		String videoName = url.substring(url.lastIndexOf('/') + 1);
		// With no dot in the name, lastIndexOf gives -1, so the whole name becomes the type.
		String videoType = videoName.substring(videoName.lastIndexOf('.') + 1);
		if (tvName != null) {
			videoName = tvName + '.' + videoType;
		}

		String dir = mBuffer.toString();
		StringBuffer mFBuffer = new StringBuffer();
		mFBuffer.append(dir);
		mFBuffer.append(videoName);

		return mFBuffer.toString();
	}

	public static boolean hasDownLoadFile() {

		String qiyiFile = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		StringBuffer mBuffer = new StringBuffer();
		mBuffer.append(qiyiFile);
		mBuffer.append('/');
		mBuffer.append("QIYIVideo");
		File file = new File(mBuffer.toString());
		if (!file.exists()) {
			file.mkdir();
			return true;
		}
		return true;
	}

	public static File getDownloadDirectory(){
		if (isExternalStorageMountAvailable()) {
			String qiyiFile = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			StringBuffer mBuffer = new StringBuffer();
			mBuffer.append(qiyiFile);
			mBuffer.append('/');
			mBuffer.append("QIYIVideo");
			mBuffer.append('/');
			File file = new File(mBuffer.toString());
			if (file.exists()) {
				return file;
			}
		}
		
		return null;
	}
	
	public static boolean searchDownloadedFile(String videoName){
		File qiyiVideoFile = getDownloadDirectory();
		if(qiyiVideoFile!=null){
			File[] files = qiyiVideoFile.listFiles();
			for (File f : files) {
				String fName = f.getName();
				if (!fName.endsWith(".xml")&&isFileOf(fName, videoName)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Whether a file of the download directory is one of this video's own: its name, one suffix
	 * (.mp4, .xml) and, while loading, .tp.
	 */
	public static boolean isFileOf(String fileName, String videoName) {
		return fileName.matches(Pattern.quote(videoName) + "\\.[^.]*(\\.tp)?");
	}
}
