/*
 * Opens the TIFF file named by the first argument and prints how many images it holds. It then
 * decodes only the first image and shows it in an 800 by 800 scrolling panel inside an AWT frame.
 */
package com.rentavo.m1.fax;

import com.sun.media.jai.codec.FileSeekableStream;
import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageDecoder;
import com.sun.media.jai.codec.SeekableStream;
import com.sun.media.jai.codec.TIFFDecodeParam;

import java.awt.Frame;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;

import javax.media.jai.NullOpImage;
import javax.media.jai.widget.ScrollingImagePanel;

public class MultiPageReader extends Frame{
	
    ScrollingImagePanel panel; 
    
    public MultiPageReader(String filename) throws IOException {
        setTitle("Multi page TIFF Reader");
        File file = new File(filename);
        SeekableStream s = new FileSeekableStream(file);

        TIFFDecodeParam param = null;

        ImageDecoder dec = ImageCodec.createImageDecoder("tiff", s, param);
        System.out.println("Number of images in this TIFF: " +
            dec.getNumPages());

        // Index of the image to load; 1 would be the second image in the TIFF
        int imageToLoad = 0;
        // The dec.decodeAsRenderedImage() retrieves the image in the
        // TIFF file.
        RenderedImage op =
           new NullOpImage(dec.decodeAsRenderedImage(imageToLoad),
                           null,
                           2,
                           null);
        // We create a ScrollingImagePanel obj. to display op in
        panel = new ScrollingImagePanel(op, 800, 800);
        // Only the first decoded image is shown; other pages are counted but not displayed.
        add(panel);
    }

    public static void main(String[] args) {
    	// The TIFF path must be the first argument; with none, args[0] throws
    	// ArrayIndexOutOfBoundsException.
    	String filename = args[0];
        try {
           MultiPageReader window = new MultiPageReader(filename);
           window.pack();
           window.show();
        }
        catch (IOException ioe) {
           // An IOException while opening or decoding is printed and no window is shown.
           System.out.println(ioe);
        }
    }
}
