/*
 * Stand-in for com.sun.media.jai.codec.TIFFEncodeParam of JAI (Java Advanced Imaging), which no
 * registry serves. Only the setters M1 calls; javax.media.jai.JAI reads the fields when it hands
 * the pages on to the JDK's javax.imageio TIFF writer.
 */
package com.sun.media.jai.codec;

import java.util.Iterator;

public class TIFFEncodeParam
{
	/** TIFF compression: 1 none, 2 CCITT RLE, 3 CCITT T.4, 4 CCITT T.6 */
	public int compression = 1;
	public boolean t4Encode2D = false;
	public boolean t4PadEOLs = false;
	public boolean reverseFillOrder = false;
	/** rows per strip; 0 leaves it to the writer */
	public int tileHeight = 0;
	public TIFFField[] extraFields = new TIFFField[0];
	public Iterator extraImages = null;

	public void setCompression(int compression)
	{
		this.compression = compression;
	}

	public void setT4Encode2D(boolean t4Encode2D)
	{
		this.t4Encode2D = t4Encode2D;
	}

	public void setT4PadEOLs(boolean t4PadEOLs)
	{
		this.t4PadEOLs = t4PadEOLs;
	}

	public void setReverseFillOrder(boolean reverseFillOrder)
	{
		this.reverseFillOrder = reverseFillOrder;
	}

	/** M1 writes strips, so only the height counts: it becomes RowsPerStrip */
	public void setTileSize(int tileWidth, int tileHeight)
	{
		this.tileHeight = tileHeight;
	}

	public void setExtraFields(TIFFField[] extraFields)
	{
		this.extraFields = extraFields;
	}

	/** pages written after the source image, in order */
	public void setExtraImages(Iterator extraImages)
	{
		this.extraImages = extraImages;
	}
}
