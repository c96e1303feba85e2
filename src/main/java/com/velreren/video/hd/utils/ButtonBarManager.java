/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.velreren.video.hd.utils;

public class ButtonBarManager {
}
