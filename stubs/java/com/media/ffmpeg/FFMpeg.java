/*
 * Stand-in for the native ffmpeg library loader (a JNI wrapper that loads the decoder's .so files
 * when the application starts). The renderer is not rebuilt and FFMpegPlayer is pure Java here, so
 * there is no library to load.
 */
package com.media.ffmpeg;

public class FFMpeg {

	public FFMpeg() {
		// Nothing to load: FFMpegPlayer needs no native code.
	}
}
