/*
 * Stand-in for com.sun.media.jai.codec.TIFFImageDecoder of JAI (Java Advanced Imaging), which no
 * registry serves. Only the tag numbers M1 uses.
 */
package com.sun.media.jai.codec;

public class TIFFImageDecoder
{
	public static final int TIFF_X_RESOLUTION = 282;
	public static final int TIFF_Y_RESOLUTION = 283;
	public static final int TIFF_RESOLUTION_UNIT = 296;
}
