/*
 * Stand-in for com.sun.media.jai.codec.ImageDecoder of JAI (Java Advanced Imaging), which no
 * registry serves. Only the members M1 calls, handed on to a javax.imageio reader.
 */
package com.sun.media.jai.codec;

import java.awt.image.RenderedImage;
import java.io.IOException;

import javax.imageio.ImageReader;

public class ImageDecoder
{
	ImageReader reader;

	ImageDecoder(ImageReader reader)
	{
		this.reader = reader;
	}

	public int getNumPages() throws IOException
	{
		return reader.getNumImages(true);
	}

	public RenderedImage decodeAsRenderedImage(int page) throws IOException
	{
		return reader.read(page);
	}
}
