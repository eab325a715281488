/*
 * Stand-in for javax.media.jai.NullOpImage of JAI (Java Advanced Imaging), which no registry
 * serves. It shows its source unchanged: here a BufferedImage over the source's raster (the
 * javax.imageio reader behind the ImageDecoder stand-in returns BufferedImages). The layout,
 * compute type and configuration are not used.
 */
package javax.media.jai;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.util.Map;

public class NullOpImage extends BufferedImage
{
	public NullOpImage(RenderedImage source, Object layout, int computeType, Map configuration)
	{
		super(((BufferedImage) source).getColorModel(), ((BufferedImage) source).getRaster(),
				((BufferedImage) source).isAlphaPremultiplied(), null);
	}
}
