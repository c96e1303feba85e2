/*
 * Shared numeric, character and suffix constants; VideoLoader uses the storage headroom, the dot
 * separator and the two in-progress file suffixes.
 */
package com.velreren.video.hd.download;

public interface VideoConstant {

	String QIYI_VIDEO = "QIYIVideo";
	/**
	 * 2 MiB of free storage that VideoLoader requires beyond the bytes it still has to write.
	 */
	int DEFAULT_SIZE = 2 * 1024 * 1024;
	int SECOND_HALF = 500;
	int SECOND_1 = 1000;
	int NO_0 = 0;
	int NO_1 = 1;
	int NO_2 = 2;
	int NO_3 = 3;
	int NO_4 = 4;
	int NO_5 = 5;
	int NO_6 = 6;
	int NO_7 = 7;
	int NO_8 = 8;
	int NO_9 = 9;
	int NO_10 = 10;
	int NO_END = -1;
	int NO_ERROR = -1;

	char CHARACTER_BARS = '-';
	char CHARACTER_MORE = '+';
	char CHARACTER_POINT = '.';
	char CHARACTER_SLASH = '/';
	char CHARACTER_QUESTION = '?';
	char CHARACTER_AND = '&';
	char CHARACTER_EQUAL = '=';

	int ERROR_INSUFFICIENT_DISK_SPACE = 0;

	String DISK_CAPACITY_UNIT = "G";

	String SUFFIX_LOADING_VIDEO_NAME = ".tp";
	String SUFFIX_LOADING_CONFIGURE_NAME = ".xml";
}
