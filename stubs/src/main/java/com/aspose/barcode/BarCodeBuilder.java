/*
 * STAND-IN for Aspose.BarCode's BarCodeBuilder (com.aspose.barcode.BarCodeBuilder), a paid product
 * that no package registry serves. It hands on to ZXing: symbology 16 draws EAN-13, any other
 * Code-128; save writes a JPEG with the caption above the bars.
 */
package com.aspose.barcode;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;

public class BarCodeBuilder {
	long symbology = 4L;
	String codeText = "";
	Caption captionAbove = null;

	public void setSymbology(long symbology) {
		this.symbology = symbology;
	}

	public void setCodeText(String codeText) {
		this.codeText = codeText;
	}

	public void setCaptionAbove(Caption caption) {
		this.captionAbove = caption;
	}

	public void save(String path) {
		try {
			BarcodeFormat fmt = symbology == 16L ? BarcodeFormat.EAN_13 : BarcodeFormat.CODE_128;
			BufferedImage bars = MatrixToImageWriter.toBufferedImage(new MultiFormatWriter().encode(codeText, fmt, 300, 100));
			int top = captionAbove != null ? 24 : 0;
			BufferedImage img = new BufferedImage(bars.getWidth(), bars.getHeight() + top, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, img.getWidth(), img.getHeight());
			g.drawImage(bars, 0, top, null);
			if (captionAbove != null) {
				g.setColor(Color.BLACK);
				g.drawString(captionAbove.text, 4, 18);
			}
			g.dispose();
			ImageIO.write(img, "jpg", new File(path));
		} catch (WriterException | IOException e) {
			throw new IllegalStateException("barcode save " + path, e);
		}
	}
}
