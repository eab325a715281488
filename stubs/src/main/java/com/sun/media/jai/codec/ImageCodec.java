/*
 * Stand-in for com.sun.media.jai.codec.ImageCodec of JAI (Java Advanced Imaging), which no
 * registry serves. createImageDecoder hands the stream on to the JDK's javax.imageio reader of
 * that format (TIFF with CCITT T.4/T.6 included), else to the last one registered.
 */
package com.sun.media.jai.codec;

import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

public abstract class ImageCodec
{
	/** null when no reader knows the format */
	public static ImageDecoder createImageDecoder(String name, SeekableStream src, TIFFDecodeParam param) throws IOException
	{
		Iterator readers = ImageIO.getImageReadersByFormatName(name);
		if (!readers.hasNext())
			return null;
		ImageReader reader = (ImageReader) readers.next();
		while (readers.hasNext() && !reader.getClass().getName().startsWith("com.sun.imageio.")) // the JDK's own first
			reader = (ImageReader) readers.next();
		reader.setInput(ImageIO.createImageInputStream(src));
		return new ImageDecoder(reader);
	}
}
