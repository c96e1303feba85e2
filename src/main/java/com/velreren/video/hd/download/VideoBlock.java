/*
 * Holds one piece of a resumable download as three positions (start, reached, end) that the
 * downloader reads and writes through plain getters and setters.
 */
package com.velreren.video.hd.download;

/**
 * 断点续传配置文件(.xml)中一个piece节点：该段的开始位置、当前已下载到的位置和结束位置
 */
public class VideoBlock {
	private long startPosition;
	private long currentPosition;
	private long endPosition;

	public long getStartPosition() {
		return startPosition;
	}

	public void setStartPosition(long startPosition) {
		this.startPosition = startPosition;
	}

	public long getCurrentPosition() {
		return currentPosition;
	}

	public void setCurrentPosition(long currentPosition) {
		this.currentPosition = currentPosition;
	}

	public long getEndPosition() {
		return endPosition;
	}

	public void setEndPosition(long endPosition) {
		this.endPosition = endPosition;
	}
}
