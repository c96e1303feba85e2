/*
 * Contract for a download task: set the target path, query total and downloaded byte counts, then
 * start, stop, delete or check completion.
 */
package com.velreren.video.hd.download;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public interface VideoExecutor {

	public void setPath(String path) throws NullPointerException;

	public long getContentLength();
	
	public long getCurrentFileSize();
	
	public void start() throws IOException, NullPointerException, XmlPullParserException;

	public void stop() throws IllegalArgumentException, IllegalStateException, IOException;
	
	public void delete();
	
	public boolean isCompletelyDownLoad();
}
