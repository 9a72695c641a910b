/*
 * Shares three task images as static byte arrays, readable from any class without an instance.
 */
package com.norvevia.jf.chop;

public abstract class ImageHelper {
    public static byte[] taskImage1;
    public static byte[] taskImage2;
    public static byte[] taskImage3;
}
