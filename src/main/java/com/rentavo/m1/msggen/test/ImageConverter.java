/*
 * Reads an image from a stream with ImageIO, redraws it onto a new RGB canvas at a requested or
 * original size, and writes it in the named format to a target stream. The four stream overloads
 * differ only in the size and background they pass to the BufferedImage overload, which does the
 * drawing. Every method is static synchronized, so conversions run one at a time on the class
 * lock. A read or write IOException prints a stack trace and gives false, and so does a stream
 * ImageIO cannot decode (read returns null).
 */
package com.rentavo.m1.msggen.test;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public class ImageConverter {
	
	public static synchronized boolean convertImage(InputStream src, OutputStream target, String format,int width,int height,Color bgColor){
		boolean res = false;
		
		try {
			BufferedImage br = ImageIO.read(src);
			if (br != null) res = convertImage(br, target, format, width, height, bgColor);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return res;
	}

	public static synchronized boolean convertImage(InputStream src, OutputStream target, String format,int width,int height){
		boolean res = false;
		
		try {
			BufferedImage br = ImageIO.read(src);
			if (br != null) res = convertImage(br, target, format, width, height, null);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return res;
	}
	
	public static synchronized boolean convertImage(InputStream src, OutputStream target,
			String format) {
		boolean res = false;
		
		try {
			BufferedImage br = ImageIO.read(src);
			// Passes the source's own dimensions, so only the format changes and the image is
			// flattened to RGB.
			if (br != null) res = convertImage(br, target, format, br.getWidth(), br.getHeight(), null);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return res;
	}
	public static synchronized boolean convertImage(InputStream src, OutputStream target,
			String format,Color bgColor) {
		boolean res = false;
		
		try {
			BufferedImage br = ImageIO.read(src);
			if (br != null) res = convertImage(br, target, format, br.getWidth(), br.getHeight(), bgColor);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return res;
	}

	public static synchronized boolean convertImage(BufferedImage src,
												OutputStream target, String format,int width,int height,Color bgColor) {

		// TYPE_INT_RGB has no alpha channel, so transparent areas come out in the fill color. A
		// width or height of zero or less makes this constructor throw, and that exception is not
		// caught here.
		BufferedImage rendImage = new BufferedImage(width,height,BufferedImage.TYPE_INT_RGB);
		Graphics g2d = rendImage.getGraphics();
		
		// With a null bgColor, the fill uses the Graphics object's default color.
		if (bgColor != null) g2d.setColor(bgColor);
		
		g2d.fillRect(0, 0, width, height);
		// Scales the source to exactly width × height without keeping the aspect ratio, e.g. a
		// 400×200 image drawn at 100×100 is squashed horizontally.
		g2d.drawImage(src,0, 0, width, height, null);
		g2d.dispose();
		
		try {
			ImageIO.write(rendImage, format, target);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}

		return false;
	}
}
