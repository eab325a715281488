/*
 * Stand-in for javax.media.jai.widget.ScrollingImagePanel of JAI (Java Advanced Imaging), which
 * no registry serves. An AWT ScrollPane of the given size showing the image.
 */
package javax.media.jai.widget;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.ScrollPane;
import java.awt.geom.AffineTransform;
import java.awt.image.RenderedImage;

public class ScrollingImagePanel extends ScrollPane
{
	public ScrollingImagePanel(final RenderedImage im, int width, int height)
	{
		Canvas canvas = new Canvas() {
			public void paint(Graphics g)
			{
				((Graphics2D) g).drawRenderedImage(im, new AffineTransform());
			}
		};
		canvas.setSize(im.getWidth(), im.getHeight());
		add(canvas);
		setPreferredSize(new Dimension(width, height));
	}
}
