/*
 * Stand-in for com.sun.media.jai.codec.TIFFField of JAI (Java Advanced Imaging), which no
 * registry serves. Only the members M1 calls; javax.media.jai.JAI hands it on to the JDK's
 * javax.imageio TIFF writer.
 */
package com.sun.media.jai.codec;

public class TIFFField
{
	public static final int TIFF_SHORT = 3;
	public static final int TIFF_RATIONAL = 5;

	public int tag;
	public int type;
	public int count;
	public Object data;

	/** data: char[] for TIFF_SHORT, long[][] {numerator, denominator} for TIFF_RATIONAL */
	public TIFFField(int tag, int type, int count, Object data)
	{
		this.tag = tag;
		this.type = type;
		this.count = count;
		this.data = data;
	}
}
