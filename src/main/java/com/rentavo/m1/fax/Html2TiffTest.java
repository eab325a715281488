/*
 * Renders HTML pages into bilevel TIFF images through the Swing printing path and JAI, and offers
 * a small Swing browser to view a page and start that render. With no arguments main opens the
 * browser; otherwise print2tiffBINARY_background renders args[0] and writes to args[1] or a
 * default file. Each export takes a JEditorPane's Printable and prints onto fixed-size binary
 * BufferedImages laid out by MyPageFormat. The pages are then stored with JAI's filestore
 * operation, using the same TIFF encoding settings and resolution tags in every export method.
 * FancyPrintingJEditor and FancyPrintable wrap a Printable so that decoration images are drawn
 * around shrunken content margins.
 */
package com.rentavo.m1.fax;

import com.rentavo.m1.fax.Html2Tiff.SynchronousHTMLEditorKit;
import com.sun.media.jai.codec.TIFFEncodeParam;
import com.sun.media.jai.codec.TIFFField;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.renderable.ParameterBlock;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;

import javax.media.jai.JAI;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLEditorKit;

public class Html2TiffTest extends JFrame 
                           implements HyperlinkListener,
                                      ActionListener {
  private JButton homeButton, printButton;
  private JTextField urlField;
  private JEditorPane htmlPane;
  /**
   * Page opened at start and reloaded by the Home button; actionPerformed also uses it as the
   * default target.
   */
  private String initialURL;

  /**
   * Without arguments opens the browser on a fixed local page; with arguments renders args[0]
   * straight to TIFF and opens no window.
   */
  public static void main(String[] args) {
	  
	  if (args.length == 0)
  	new Html2TiffTest("file:///Users/faxuser/windows/ffd/133/INBX000133.html");
	  else
		print2tiffBINARY_background(args);
  }

  /**
   * getPrintable ignores the header and footer formats it is given. It prints no header, numbers
   * footer pages as "- 1 -", "- 2 -", and so on, and wraps the result in FancyPrintable.
   */
  private static class FancyPrintingJEditor extends JEditorPane {
      public FancyPrintingJEditor() {
          super();
      }

      public Printable getPrintable(MessageFormat headerFormat, MessageFormat footerFormat) {

          // Keep around a reference to layout our footer page numbers.
          MessageFormat pageNumber = new MessageFormat("- {0} -");
          
          // Delegate the real work to the JEditorPane implementation.
          final Printable delegate = super.getPrintable(null, pageNumber);

          // Wrap it in a FancyPrintable that adds the decorations.
          Printable newPrinter = new FancyPrintable(delegate);

          return newPrinter;
      }
  }

  /**
   * Printable that prints the delegate's content into a reduced area and
   * decorates the margins around it with images.
   */
  private static class FancyPrintable implements Printable {

      /**
       * Used to carry the actual print call when the chrome has been stripped off.
       */
      private Printable delegate;

      /** images used to decorate the page */
      private BufferedImage clipTopLeft,
              clipTop,
              clipTopCenter,
              clipTopRight,
              clipBottomLeft,
              clipBottom,
              clipBottomRight,
              clipLeft,
              clipRight,
              finalGrades;

      /**
       * Gates the decorated layout: while false, print hands the caller's PageFormat straight to
       * the delegate and reads none of the clip images.
       */
      boolean imagesLoaded;


      public FancyPrintable(Printable delegate) {
          this.delegate = delegate;
      }

      /**
       * Shrinks the imageable area to leave room for the decoration images and prints the delegate
       * into it. Only when that page exists does it paint the borders with the original Graphics.
       */
      public int print(Graphics g, PageFormat pf, int pageIndex) throws PrinterException {

          // Check that the images initialized properly.
          if (!imagesLoaded) {
              return delegate.print(g, pf, pageIndex);
          }
                  
          // JEditorPane figures out how much space is given to the "content" based
          // on what we return as pf.getImageableX and pf.getImageableWidth.
          // By shrinking these we reduce the area JEditorPane will use to lay out and
          // print text, and draw the decorations in the left over space.


          // First, find the margins, which is actually just imageable X and Y.
          int ix = (int)pf.getImageableX();
          int iy = (int)pf.getImageableY();
          int ih = (int)pf.getImageableHeight();
          int iw = (int)pf.getImageableWidth();

          // Calculate how much space the decorations need, so the text gets the rest.
          int leftWidth = clipLeft.getWidth();
          int rightWidth = clipRight.getWidth();
          int topHeight = clipTop.getHeight();
          int bottomHeight = clipBottom.getHeight();
          int finalGradesHeight = finalGrades.getHeight();
          
          // Content box with 10-pixel gaps beside the side borders and below the top border and
          // title image. For example, ix=iy=50, iw=500, ih=700, side widths 20, top 30, title 40
          // and bottom 30 give tableX=80, tableW=440, tableY=140 and tableH=700-40-50-30=580.
          final int tableX = ix + leftWidth + 10;
          final int tableW = iw - (leftWidth + 10) - (rightWidth + 10);
          final int tableY = iy + topHeight + 10 + finalGradesHeight + 10;
          final int tableH = ih - (topHeight + 10) - (finalGradesHeight + 10) - bottomHeight;
          
          /*
           * Anonymous subclass of PageFormat to give it new margins
           */
          PageFormat format = new PageFormat() {
              public double getImageableX() {
            	  return tableX;
              }
              public double getImageableY() {
            	  return tableY;
              }
              public double getImageableWidth() {
            	  return tableW;
              }
              public double getImageableHeight() {
            	  return tableH;
              }
          };

          // The delegate draws through its own copy, so a transform or clip it sets does not shift
          // the borders later drawn on g.
          Graphics gCopy = g.create();

          // Print the content first.
          int retVal = delegate.print(gCopy, format, pageIndex);
          
          // If this was past the last page, stop now.
          if (retVal == Printable.NO_SUCH_PAGE) {
              return retVal;
          }


          // Otherwise paint the decorations into the margins with the original Graphics.
          gCopy.dispose();

          // The top row splits at four x positions: after the left corner, around the centered
          // clipTopCenter, and before the right corner. For example, ix=50, iw=500, centre width
          // 100 and side widths 20 give p1=70, p2=250, p3=350 and p4=530.
          int p1   = ix + leftWidth;
          int p2   = ix + (int)((iw - clipTopCenter.getWidth()) / 2.0f);
          int p3 = p2 + clipTopCenter.getWidth();
          int p4   = ix + iw - rightWidth;
          
          g.drawImage(clipTopLeft, ix, iy, null);
          g.drawImage(clipTop, p1, iy, p2 - p1, topHeight, null);
          g.drawImage(clipTop, p3, iy, p4 - p3, topHeight, null);
          g.drawImage(clipTopRight, p4, iy, null);
          g.drawImage(clipTopCenter, p2, iy, null);

          // Centers finalGrades horizontally, 10 pixels below the top border, inside the band that
          // tableY reserves for it.
          int p9 		 = ix + (int)((iw - finalGrades.getWidth()) / 2.0f);
          g.drawImage(finalGrades, p9, iy + topHeight + 10, null);

          p1   = ix + leftWidth;
          p4   = ix + iw - rightWidth;
          // p7 is the top edge of the bottom border. The side strips are stretched from the bottom
          // of the top border down to p7.
          int p7   = iy + ih - bottomHeight;
	      g.drawImage(clipBottomLeft, ix, p7, null);
	      g.drawImage(clipBottomRight, p4, p7, null);
	      g.drawImage(clipBottom, p1, p7, p4 - p1, bottomHeight, null);
	      g.drawImage(clipLeft, ix, iy + topHeight, leftWidth, p7 - iy - topHeight, null);
	      g.drawImage(clipRight, p4, iy + topHeight, rightWidth, p7 - iy - topHeight, null);

          return Printable.PAGE_EXISTS;
      }
  }
  
  /**
   * Builds the browser window: a top bar with Home, the URL field and Print, and a read-only HTML
   * pane below. All of them are wired to this object's listeners.
   */
  public Html2TiffTest(String initialURL) {
    super("Simple Swing Browser");
    this.initialURL = initialURL;
    addWindowListener(new ExitListener());
    JPanel topPanel = new JPanel();
    topPanel.setBackground(Color.lightGray);
    homeButton = new JButton("Home");
    printButton = new JButton("Print");
    printButton.addActionListener(this);
    homeButton.addActionListener(this);
    JLabel urlLabel = new JLabel("URL:");
    urlField = new JTextField(30);
    urlField.setText(initialURL);
    urlField.addActionListener(this);
    topPanel.add(homeButton);
    topPanel.add(urlLabel);
    topPanel.add(urlField);
    topPanel.add(printButton);
    getContentPane().add(topPanel, BorderLayout.NORTH);
    try {
      // If the page cannot be loaded, the user is warned and an empty pane is shown instead.
      htmlPane = new JEditorPane(initialURL); // already an HTML kit: setting a new kit would drop the loaded page
      htmlPane.setEditable(false);
      htmlPane.addHyperlinkListener(this);
      JScrollPane scrollPane = new JScrollPane(htmlPane);
      getContentPane().add(scrollPane, BorderLayout.CENTER);
    } catch(IOException ioe) {
      warnUser("Can't build HTML pane for " + initialURL
               + ": " + ioe);
      htmlPane = new JEditorPane();
      htmlPane.setContentType("text/html");
      htmlPane.setEditable(false);
      htmlPane.addHyperlinkListener(this);
      getContentPane().add(new JScrollPane(htmlPane), BorderLayout.CENTER);
    }
    Dimension screenSize = getToolkit().getScreenSize();
    // Integer arithmetic: a 1920x1080 screen gives a 1536x864 window placed at (192, 108).
    int width = screenSize.width * 8/10;
    int height = screenSize.height * 8/10;
    setBounds(width/8, height/8, width, height);
    setVisible(true);
  }
  
  /**
   * Enter in the URL field loads the typed address and Home reloads initialURL. The field text is
   * updated only after setPage succeeds, so a failed load leaves the typed text and shows a
   * warning.
   */
  public void actionPerformed(ActionEvent event) {
    String url = initialURL;
    if (event.getSource() == urlField)
      url = urlField.getText();
    else if (event.getSource() == printButton) // Print button
    {
    	// Print reloads the page from the URL text rather than using the displayed pane. Only one
    	// argument is passed, so output goes to the default file.
    	String[] args = { urlField.getText() };
    	System.out.println(htmlPane.getPreferredSize() + "," + htmlPane.getSize());
		print2tiffBINARY_background(args);
		return;
    } else         // Home button
   	  url = initialURL;
    try {
      htmlPane.setPage(new URL(url));
      urlField.setText(url);
    } catch(IOException ioe) {
      warnUser("Can't follow link to " + url + ": " + ioe);
    }
  }

  /**
   * Only ACTIVATED events navigate; hover enter and exit events are ignored.
   */
  public void hyperlinkUpdate(HyperlinkEvent event) {
	  
    if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
      try {
        htmlPane.setPage(event.getURL());
        urlField.setText(event.getURL().toExternalForm());
      } catch(IOException ioe) {
        warnUser("Can't follow link to " +
                 event.getURL().toExternalForm() + ": " + ioe);
      }
    }
  }
  
  private void warnUser(String message) {
    JOptionPane.showMessageDialog(this, message, "Error",
                                  JOptionPane.ERROR_MESSAGE);
  }
  
	/**
	 * Page format sized to the target bitmap: width and height come from img in pixels. The
	 * imageable area starts at (100, 100) and is 200 smaller in each dimension, e.g. 1528 by 2091
	 * for a 1728 by 2291 image. Paper and orientation calls go to the default PageFormat.
	 */
	public static class MyPageFormat extends java.awt.print.PageFormat {
		@Override
		public double getHeight() {
			return img.getHeight();
		}
		@Override
		public double[] getMatrix() {
			return super.getMatrix();
		}
		@Override
		public int getOrientation() {
			return super.getOrientation();
		}
			
		@Override
		public Paper getPaper() {
		Paper p = super.getPaper();
			return p;
		}
		@Override
		public double getWidth() {
			return img.getWidth();
		}
		@Override
		public void setOrientation(int orientation)
				throws IllegalArgumentException {
			super.setOrientation(orientation);
		}
		@Override
		public void setPaper(Paper paper) {
			super.setPaper(paper);
		}
		

		BufferedImage img = null;

		MyPageFormat(BufferedImage img) {
			this.img = img;
		}
		  public double getImageableX() {
	        	return 100;
	        }
	        public double getImageableY() {
	            
	        	return 100;
	        }
	        public double getImageableWidth() {
	        	
	        	return img.getWidth()-200;
	        }
	        public double getImageableHeight() {
	        	return img.getHeight()-200;
	        }

		
		
	}

  /**
   * Prints only page 0 of the browser's pane onto an RGB canvas the size of the binary image. It
   * then copies the canvas into that image and stores it as a one-page TIFF at a fixed path.
   */
  private void print2tiffRGB2BINARY() 
  
  {

	  Printable p= htmlPane.getPrintable(
			  new MessageFormat("가람{0}"), 
			  new MessageFormat("가람{0}")
			  );

	  // The binary image fixes the page size, and its dimensions drive both MyPageFormat and the
	  // RGB canvas.
	  BufferedImage bimg = new BufferedImage(1728, 2291, BufferedImage.TYPE_BYTE_BINARY);
	  BufferedImage bimgCanvas = new BufferedImage(bimg.getWidth(), bimg.getHeight(), BufferedImage.TYPE_INT_RGB);
	  
	  Graphics2D g = bimgCanvas.createGraphics();
	  
	  g.setXORMode(Color.WHITE);
	   
	  try {
		  
		  p.print(g, new MyPageFormat(bimg), 0);
		  g.dispose();
		  
	  } catch (PrinterException e) {
		  e.printStackTrace();
	  }
		
	  // Drawing the RGB canvas into the binary image reduces each pixel to one of that image's two
	  // colours.
	  g=bimg.createGraphics();
	  g.drawRenderedImage(bimgCanvas, null);
	  g.dispose();
	  
	  
	  TIFFEncodeParam encodeParam = new TIFFEncodeParam();
	  encodeParam.setCompression			  ( 3 );
	  encodeParam.setTileSize				  ( 1,bimg.getHeight() );
	  encodeParam.setT4PadEOLs				  ( true );
	  encodeParam.setT4Encode2D				  ( false );
	  encodeParam.setReverseFillOrder		  ( true );
	  
	  // for 200dpi
	  TIFFField[] extras = new TIFFField[3];
	  // Rationals are {numerator, denominator} pairs; with count 1 the tags carry 204/1
	  // horizontally and 196/1 vertically.
	  extras[0] = new TIFFField(com.sun.media.jai.codec.TIFFImageDecoder.TIFF_X_RESOLUTION,
			  com.sun.media.jai.codec.TIFFField.TIFF_RATIONAL, 1, new long[][]{{204, 1}, {0, 0}});
	  extras[1] = new TIFFField(com.sun.media.jai.codec.TIFFImageDecoder.TIFF_Y_RESOLUTION,
			  com.sun.media.jai.codec.TIFFField.TIFF_RATIONAL, 1, new long[][]{{196, 1}, {0, 0}});
	  extras[2] = new TIFFField(com.sun.media.jai.codec.TIFFImageDecoder.TIFF_RESOLUTION_UNIT,
			  com.sun.media.jai.codec.TIFFField.TIFF_SHORT, 1, new char[]{2});
	  encodeParam.setExtraFields(extras);
	  
	  JAI.create( "filestore", bimg, "/Users/faxuser/windows/tiff/html.tif", "tiff", encodeParam);

  }

  
  /**
   * Same one-page export as print2tiffRGB2BINARY, but prints straight onto the binary image with
   * no RGB canvas in between.
   */
  private void print2tiffBINARY() {

	  Printable p= htmlPane.getPrintable(
			  new MessageFormat("가람{0}"), 
			  new MessageFormat("가람{0}")
			  );

	  BufferedImage bimg = new BufferedImage(1728, 2291, BufferedImage.TYPE_BYTE_BINARY);
	   
	  Graphics2D g = bimg.createGraphics();
	  
	  g.setXORMode(Color.WHITE);
	    
	  try {
		  p.print(g, new MyPageFormat(bimg), 0);
		  g.dispose();
		  
	  } catch (PrinterException e) {
		  e.printStackTrace();
	  }
		
	  TIFFEncodeParam encodeParam = new TIFFEncodeParam();
	  encodeParam.setCompression			  ( 3 );
	  encodeParam.setTileSize				  ( 1,bimg.getHeight() );
	  encodeParam.setT4PadEOLs				  ( true );
	  encodeParam.setT4Encode2D				  ( false );
	  encodeParam.setReverseFillOrder		  ( true );

	  // for 200dpi
	  TIFFField[] extras = new TIFFField[3];
	  extras[0] = new TIFFField(com.sun.media.jai.codec.TIFFImageDecoder.TIFF_X_RESOLUTION,
			  com.sun.media.jai.codec.TIFFField.TIFF_RATIONAL, 1, new long[][]{{204, 1}, {0, 0}});
	  extras[1] = new TIFFField(com.sun.media.jai.codec.TIFFImageDecoder.TIFF_Y_RESOLUTION,
			  com.sun.media.jai.codec.TIFFField.TIFF_RATIONAL, 1, new long[][]{{196, 1}, {0, 0}});
	  extras[2] = new TIFFField(com.sun.media.jai.codec.TIFFImageDecoder.TIFF_RESOLUTION_UNIT,
			  com.sun.media.jai.codec.TIFFField.TIFF_SHORT, 1, new char[]{2});
	  encodeParam.setExtraFields(extras);

	  JAI.create( "filestore", bimg, "/Users/faxuser/windows/tiff/html.tif", "tiff", encodeParam);

  }

 /**
  * Renders without the browser window. It loads args[0], or a fixed local page, into a fresh pane
  * and prints every page onto its own RGB canvas. Each canvas is copied onto a new binary image,
  * and all pages are stored in one TIFF at args[1] or a fixed path. An IOException while loading
  * is only printed, and the export still runs.
  */
 private static void print2tiffBINARY_background2(String args[]) {

	 	GraphicsEnvironment env = null;
	 	env = GraphicsEnvironment.getLocalGraphicsEnvironment();
	 	System.out.println("Headless mode: " + env.isHeadless());
	 	
		JEditorPane htmlPane = new JEditorPane("text/html", "");
		htmlPane.setEditorKit(new SynchronousHTMLEditorKit());
		
		htmlPane.setEditable(false);
		try {
			htmlPane.setPreferredSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
			htmlPane.setPage(
					args.length > 0 ? args[0] : "file:///Users/faxuser/faxuser2011/workspace/m1core/html.html"
					);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		Printable p= htmlPane.getPrintable(
				  new MessageFormat("가람{0}"), 
				  new MessageFormat("가람{0}")
				  );

		  TIFFEncodeParam encodeParam = new TIFFEncodeParam();
		  encodeParam.setCompression			  ( 3 );
		  encodeParam.setT4PadEOLs				  ( true );
		  encodeParam.setT4Encode2D				  ( false );
		  encodeParam.setReverseFillOrder		  ( true );
		  
		  // for 200dpi
		  TIFFField[] extras = new TIFFField[3];
		  extras[0] = new TIFFField(com.sun.media.jai.codec.TIFFImageDecoder.TIFF_X_RESOLUTION,
				  com.sun.media.jai.codec.TIFFField.TIFF_RATIONAL, 1, new long[][]{{204, 1}, {0, 0}});
		  extras[1] = new TIFFField(com.sun.media.jai.codec.TIFFImageDecoder.TIFF_Y_RESOLUTION,
				  com.sun.media.jai.codec.TIFFField.TIFF_RATIONAL, 1, new long[][]{{196, 1}, {0, 0}});
		  extras[2] = new TIFFField(com.sun.media.jai.codec.TIFFImageDecoder.TIFF_RESOLUTION_UNIT,
				  com.sun.media.jai.codec.TIFFField.TIFF_SHORT, 1, new char[]{2});
		  encodeParam.setExtraFields(extras);
		  
		  // multiframes
		  ParameterBlock pb=new ParameterBlock();
		  
	  try {
	  		ArrayList list = new ArrayList();
		  
		  		int x=Printable.PAGE_EXISTS;
				int page = 0;
				
				
					
					// Prints pages 0, 1, 2 and so on until the Printable answers NO_SUCH_PAGE. A
					// 3-page document makes 4 print calls, and the image from the last call is
					// dropped.
					do 
		  				{ 
						  BufferedImage bimg = new BufferedImage(1728, 2291, BufferedImage.TYPE_BYTE_BINARY);
						  BufferedImage bimgCanvas = new BufferedImage(bimg.getWidth(), bimg.getHeight(), BufferedImage.TYPE_INT_RGB);
						  encodeParam.setTileSize( 1,bimg.getHeight() );
						  
						   // print the page onto an RGB canvas, then copy it onto the binary image
						   Graphics2D g = bimgCanvas.createGraphics();
						   
						  x = p.print(g, new MyPageFormat(bimg), page);
						  g.dispose();

						   g = bimg.createGraphics();
						   g.setXORMode(Color.WHITE);
						   g.drawRenderedImage(bimgCanvas, null);
						  
						  // Pages are kept only while print reports PAGE_EXISTS, so the final
						  // probe past the end adds nothing to the file.
						  if (x == Printable.PAGE_EXISTS) {
							  
							  // the first page is the source, the rest go to the extra images
							  if (page == 0)
							  pb.addSource( bimg );
							  else
								  list.add(bimg);
							  System.out.println("page added "+page);
						  }
						  g.dispose();

					  	page++;
		  				}
				  	while (x == Printable.PAGE_EXISTS); 
					
					// Extra images are set only for documents of two or more pages; a single page
					// is written from the source alone.
					if (list.size() > 0)
						encodeParam.setExtraImages(list.iterator());
				  
	  } catch (PrinterException e) {
		  e.printStackTrace();
	  }
	  
	  String imgfile = args.length > 1 ? args[1] : "/Users/faxuser/windows/tiff/html_bg2.tif";
	  // filestore reads its arguments in order: the source added in the loop, then file name,
	  // format name and encode parameters.
	  pb.add(imgfile);
	  pb.add("tiff");
	  pb.add( encodeParam);
	  
	  JAI.create( "filestore",  pb );

	  System.out.println(imgfile+" stored");

 }
	/**
	 * Export used by main and the Print button. It loads args[0] into a 700x900 pane and returns
	 * without writing anything if the load fails. It then prints each page directly onto its own
	 * white-filled binary image under a 2x zoom and shift, and stores all pages in one TIFF.
	 */
	private static void print2tiffBINARY_background(String args[]) {

	 	GraphicsEnvironment env = null;
	 	env = GraphicsEnvironment.getLocalGraphicsEnvironment();
	 	System.out.println("Headless mode: " + env.isHeadless());
	 	
		JEditorPane htmlPane = new JEditorPane("text/html", "");
		htmlPane.setEditorKit(new SynchronousHTMLEditorKit());
		
		htmlPane.setEditable(false);
		try {
			htmlPane.setPreferredSize(new Dimension(700, 900));
			// setSize gives the pane its 700x900 size even though it is never placed in a window.
			htmlPane.setSize(htmlPane.getPreferredSize());
			
			htmlPane.setPage(
					args.length > 0 ? args[0] : "file:///Users/faxuser/windows/ffd/133/INBX000133.html"
					);
			
		} catch (IOException e1) {
			e1.printStackTrace();
			return;
		}
		Printable p= htmlPane.getPrintable(
				  new MessageFormat("가람{0}"), 
				  new MessageFormat("가람{0}")
				  );

		  TIFFEncodeParam encodeParam = new TIFFEncodeParam();
		  encodeParam.setCompression			  ( 3 );
		  encodeParam.setT4PadEOLs				  ( true );
		  encodeParam.setT4Encode2D				  ( false );
		  encodeParam.setReverseFillOrder		  ( true );
		  
		  // for 200dpi
		  TIFFField[] extras = new TIFFField[3];
		  extras[0] = new TIFFField(com.sun.media.jai.codec.TIFFImageDecoder.TIFF_X_RESOLUTION,
				  com.sun.media.jai.codec.TIFFField.TIFF_RATIONAL, 1, new long[][]{{204, 1}, {0, 0}});
		  extras[1] = new TIFFField(com.sun.media.jai.codec.TIFFImageDecoder.TIFF_Y_RESOLUTION,
				  com.sun.media.jai.codec.TIFFField.TIFF_RATIONAL, 1, new long[][]{{196, 1}, {0, 0}});
		  extras[2] = new TIFFField(com.sun.media.jai.codec.TIFFImageDecoder.TIFF_RESOLUTION_UNIT,
				  com.sun.media.jai.codec.TIFFField.TIFF_SHORT, 1, new char[]{2});
		  encodeParam.setExtraFields(extras);
		  
		  // multiframes
		  ParameterBlock pb=new ParameterBlock();
	  try {
	  		ArrayList list = new ArrayList();
		  
		  		int x=Printable.PAGE_EXISTS;
				int page = 0;
				
					do 
		  				{ 
						  BufferedImage bimg = new BufferedImage(1728, 2291, BufferedImage.TYPE_BYTE_BINARY);
						  encodeParam.setTileSize( 1,bimg.getHeight() );
						  
						   // Scale is applied after the translation, so user point (x, y) lands at
						   // device (2(x-500), 2(y-100)). For example, (600, 150) maps to (200,
						   // 100), and user x from 500 to 1364 spans the 1728-pixel width.
						   AffineTransform nat = new AffineTransform();
						    
						   double zoom = 2D;
						    
						   // Scaling Image object
						   nat.scale(zoom, zoom);
						   nat.translate(-500, -100);
						    
						   // create graphics and set it to AffineTransform instance
						   Graphics2D g = bimg.createGraphics();
						    
						   g.setTransform(nat);

						   // The fill runs under the transform, so device coordinates reach from
						   // (-1000, -200) to (2456, 4382), which still covers the whole 1728x2291
						   // image. The colour is restored afterwards so printing starts with the
						   // original one.
						   Color c = g.getColor();
						   g.setColor( Color.WHITE );
						   g.fillRect( 0, 0, bimg.getWidth(), bimg.getHeight() );
						   g.setColor( c );
						   // XOR is switched on only after the fill, so the background stays plain
						   // white.
						   g.setXORMode(Color.WHITE);
						   
						   x = p.print(g, new MyPageFormat(bimg), page);
						  
						  if (x == Printable.PAGE_EXISTS) {
							  
							  // the first page is the source, the rest go to the extra images
							  if (page == 0)
							  pb.addSource( bimg );
							  else
								  list.add(bimg);
							  System.out.println("page added "+page);
						  }
						  g.dispose();
    					  page++; 

		  				}
				  	while (x == Printable.PAGE_EXISTS); 
					
					if (list.size() > 0)
						encodeParam.setExtraImages(list.iterator());
	  } catch (PrinterException e) {
		  e.printStackTrace();
	  }
	  
	  String imgfile = args.length > 1 ? args[1] : "/Users/faxuser/windows/tiff/html_shb.tif";
	  pb.add(imgfile);
	  pb.add("tiff");
	  pb.add( encodeParam);
	  // Runs once after the loop, so nothing is written until every page has been printed.
	  JAI.create( "filestore",  pb );

	  System.out.println(imgfile+" stored");

	}

}
