/*
 * Unchecked exception for download failures, built empty or from a message and its underlying
 * cause.
 */
package com.velreren.video.hd.download;

public class VideoException extends RuntimeException {

	public VideoException()
	{
		super();
	}

	public VideoException(String detailMessage, Throwable throwable)
	{
		super(detailMessage, throwable);
	}

	private static final long serialVersionUID = 1L;
}
