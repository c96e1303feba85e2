/*
 * Declares an empty public class with no fields or methods.
 */
package com.velreren.video.hd.recommend;

public class ImageViewer {
}
