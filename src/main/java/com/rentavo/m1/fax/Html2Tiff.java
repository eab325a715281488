package com.rentavo.m1.fax;

import com.sun.media.jai.codec.TIFFEncodeParam;
import com.sun.media.jai.codec.TIFFField;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.renderable.ParameterBlock;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

import javax.media.jai.JAI;
import javax.swing.JEditorPane;
import javax.swing.RepaintManager;
import javax.swing.text.AbstractDocument;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.ImageView;

public class Html2Tiff
{

    static class SynchronousHTMLEditorKit extends HTMLEditorKit {
        @Override
        public Document createDefaultDocument() {
            AbstractDocument adoc = (AbstractDocument) super.createDefaultDocument();
            adoc.setAsynchronousLoadPriority(-1);
            return adoc;
        }

        public SynchronousHTMLEditorKit() {}


        @Override
        public ViewFactory getViewFactory() {
            return new SynchronousImageViewFactory(super.getViewFactory());
        }

        static class SynchronousImageViewFactory implements ViewFactory {
            ViewFactory impl;

            SynchronousImageViewFactory(ViewFactory impl) {
                this.impl = impl;
            }

            public View create(Element elem) {
                View v = impl.create(elem);
                if (v != null && v instanceof ImageView) {
                    ((ImageView) v).setLoadsSynchronously(true);
                }
                return v;
            }
        }
    }


    public static class MyPageFormat extends PageFormat {
        //constructor inherited
        public double getHeight() {
            System.out.println("MyPageFormat:Height="+super.getHeight());
            return super.getHeight();
        }

        public double getWidth() {
            System.out.println("getWidth="+super.getWidth());
            return super.getWidth();
        }

        public double[] getMatrix() {
            System.out.println("getMatrix="+super.getMatrix());
            return super.getMatrix();
        }

        public int getOrientation() {
            System.out.println("getOrientation="+super.getOrientation());
            return super.getOrientation();
        }

        public Paper getPaper() {
            System.out.println("getPaper="+super.getPaper());
            return super.getPaper();
        }

        public void setOrientation(int orientation) throws IllegalArgumentException {
            super.setOrientation(orientation);
        }

        public void setPaper(Paper paper) {
            System.out.println("setPaper="+paper);
            super.setPaper(paper);
        }

        public double getImageableX() {
            System.out.println("getImageableX="+super.getImageableX());
            return super.getImageableX();
        }

        public double getImageableY() {
            System.out.println("getImageableY="+super.getImageableY());
            return super.getImageableY();
        }

        public double getImageableWidth() {
            System.out.println("getImageableWidth="+super.getImageableWidth());
            return super.getImageableWidth();
        }

        public double getImageableHeight() {
            System.out.println("getImageableHeight="+super.getImageableHeight());
            return super.getImageableHeight();
        }
    } // MyPageFormat

    public static void main(String[] args) {
    // args: html [tif [a4 tif]]; without them the fixed paths below
    String [] pgs = {args.length > 0 ? args[0] : "/Users/user/temp/INBX000215_20110917_161146_11516652.txt.html"};
        htmlpages2tiff(pgs,args.length > 1 ? args[1] : "/Users/user/temp/INBX000215_20110917_161146_11516652.txt.tif","","",2.2f, 0,0);

        Hashtable ht = new Hashtable();

        ht.put("zoom",2.0);
        ht.put("moveX",0);
        ht.put("moveY",0);
        ht.put("pageWidth",842);
        ht.put("pageHeight",1191);
        htmlpages2tiff(pgs, args.length > 2 ? args[2] : "/Users/user/temp/00000000000519003611-a4.tif", ht);
    }

    public static int html2FaxTiff(String htmlAbsPath, String headerMessageFormat, String bottomMessageFormat, String tiffPath, double zoom, int moveX, int moveY) {
      return html2FaxTiff(htmlAbsPath, false, headerMessageFormat, bottomMessageFormat, tiffPath, zoom, moveX, moveY);
    }
    public static int html2FaxTiff(String  htmlAbsPathOrText, boolean isText, String headerMessageFormat, String bottomMessageFormat, String tiffPath, double zoom, int moveX, int moveY)
    {
        GraphicsEnvironment.getLocalGraphicsEnvironment();
          JEditorPane htmlPane = new JEditorPane("text/html", "");
        htmlPane.setEditorKit(new SynchronousHTMLEditorKit());
        htmlPane.setEditable(false);
        try
        {
            htmlPane.setPreferredSize(new Dimension(700, 900));
            htmlPane.setSize(htmlPane.getPreferredSize());
            if(isText)
               htmlPane.setText(htmlAbsPathOrText);
            else
               htmlPane.setPage("file://"+htmlAbsPathOrText);
        } catch (IOException e1)
        {
            e1.printStackTrace();
            return -2; // page not found
        }
        Printable p = htmlPane.getPrintable(new MessageFormat(headerMessageFormat),
                                            new MessageFormat(bottomMessageFormat));

        TIFFEncodeParam encodeParam = new TIFFEncodeParam();
        encodeParam.setCompression( 3 );
        encodeParam.setT4PadEOLs(true);
        encodeParam.setT4Encode2D(false);
        encodeParam.setReverseFillOrder(true);
        TIFFField[] extras = new TIFFField[3];
        // 282: X resolution
        extras[0]=new TIFFField(282,
                                TIFFField.TIFF_RATIONAL,1 ,
                                new long[][] {{204,1},{0,0}});
        // 283: Y resolution
        extras[1]=new TIFFField(283,
                                TIFFField.TIFF_RATIONAL,1 ,
                                new long[][] {{196,1},{0,0}});
        // 296: resolution unit
        extras[2]=new TIFFField(296,
                                TIFFField.TIFF_SHORT, 1,
                                new char[] { '\u0002' });
        encodeParam.setExtraFields(extras);


        ParameterBlock pb = new ParameterBlock();
        try
        {
            ArrayList list = new ArrayList();
            int x=0;
            int page =0;
            do {
               BufferedImage bimg = new BufferedImage(1031,1457,BufferedImage.TYPE_BYTE_BINARY);
                encodeParam.setTileSize(1,bimg.getHeight());
                AffineTransform nat = AffineTransform.getScaleInstance(zoom, zoom);

                nat.translate(moveX, moveY);
            Graphics2D g = bimg.createGraphics();
            Color c = g.getColor();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, bimg.getWidth(), bimg.getHeight());
            g.setColor(c);
                if (zoom != 1.0 ||moveX!=0 || moveY!=0)                   g.setTransform(nat);
            g.setXORMode(Color.WHITE);
            Paper paper = PageFormatFactory.getInstance().createPaper(PageSize.B5 );
            PageFormat pf = PageFormatFactory.getInstance().createPageFormat(paper,PageFormat.PORTRAIT);
            x = p.print(g, pf, page);
                if (x == Printable.PAGE_EXISTS) {
                    if (page == 0) pb.addSource(bimg);
                    else
                       list.add(bimg);
                    System.out.println("page added "+page);
                }
                g.dispose();
                page++;
            } while (x == Printable.PAGE_EXISTS);
            if (list.size() > 0)
            {
                encodeParam.setExtraImages(list.iterator());
            }
        } catch (PrinterException e)
        {
        e.printStackTrace();
            return -1; // invalid print() implementation
        }
        pb.add(tiffPath);
        pb.add("tiff");
        pb.add(encodeParam);
        JAI.create("filestore", pb);
        return 0;
    }

    public static int htmlpages2tiff(String[] htmls, String tiffPath, String headerFormat, String bottomFormat, double zoom, int moveX, int moveY)
    {
        Hashtable ht = new Hashtable();
        ht.put("zoom", zoom);
        ht.put("moveX", moveX);
        ht.put("moveY", moveY);
        return htmlpages2tiff(htmls, tiffPath,  ht);
    }

    public static Object getMapValue(java.util.Map map, String name, Object defVal) {
        Object v = map.get(name);
        return (v == null)? defVal : v;
    }
    public static int htmlpages2tiff(String[] htmls, String tiffPath, java.util.Map params)
    {
        return htmlpages2tiffBinary(htmls, tiffPath, params);
    }
    
    public static int htmlpages2tiffBinary(String[] htmls, String tiffPath, java.util.Map params)
    {
        double zoom = Double.parseDouble(getMapValue(params, "zoom", "2.2").toString());
        double zoomX = Double.parseDouble(getMapValue(params, "zoomX", ""+zoom).toString());
        double zoomY = Double.parseDouble(getMapValue(params,"zoomY", ""+zoom).toString());
        int moveX = Integer.parseInt(getMapValue(params, "moveX", "0").toString());
        int moveY = Integer.parseInt(getMapValue(params, "moveY", "0").toString());
        int resolutionX = Integer.parseInt(getMapValue(params, "resolutionX", "204").toString());
        int resolutionY = Integer.parseInt(getMapValue(params, "resolutionY", "196").toString());
        int marginLeft = Integer.parseInt(getMapValue(params, "marginLeft", "25").toString());
        int marginRight = Integer.parseInt(getMapValue(params, "marginRight", "0").toString());
        int marginTop = Integer.parseInt(getMapValue(params, "marginTop", "0").toString());
        int marginTopNext = Integer.parseInt(getMapValue(params, "marginTopNext", "25").toString());
        int marginBottom = Integer.parseInt(getMapValue(params, "marginBottom", "25").toString());
        int imageWidth = Integer.parseInt(getMapValue(params, "imageWidth", "1728").toString());
        int imageHeight = Integer.parseInt(getMapValue(params, "imageHeight", "2341").toString());
        int pageWidth = Integer.parseInt(getMapValue(params, "pageWidth", "729").toString());
        int pageHeight = Integer.parseInt(getMapValue(params, "pageHeight", "1032").toString());
        String header = getMapValue(params, "header", "").toString();
        int headerX = Integer.parseInt(getMapValue(params, "headerX", ""+ (imageWidth / 2)).toString());
        int headerY = Integer.parseInt(getMapValue(params, "headerY", "10").toString());
        String headerFont = getMapValue(params, "headerFont", "SansSerif").toString();
        int headerFontStyle = Integer.parseInt(getMapValue(params, "headerFontStyle", "0").toString());
        int headerFontSize = Integer.parseInt(getMapValue(params, "headerFontSize", "10").toString());

        String bodyStyle = getMapValue(params, "bodyStyle", "").toString();

        String footer = getMapValue(params, "footer", "").toString();
        int footerX = Integer.parseInt(getMapValue(params, "footerX", ""+ (imageWidth / 2)).toString());
        int footerY = Integer.parseInt(getMapValue(params, "footerY", ""+ (imageHeight - 10)).toString());
        String footerFont = getMapValue(params, "footerFont", "SansSerif").toString();
        int footerFontStyle = Integer.parseInt(getMapValue(params, "footerFontStyle", "0").toString());
        int footerFontSize = Integer.parseInt(getMapValue(params, "footerFontSize", "10").toString());


        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();

      int fcnt = 0;
      for (fcnt = 0; fcnt < ge.getAllFonts().length; fcnt++) {
       
          Font   ef = ge.getAllFonts()[fcnt];
          System.out.println("GE:installed font " + ef.getName() + " in " + ef.getFamily()+
                             java.awt.Font.decode(ef.getFamily()));
      }// for 
      System.out.println("GE:total installed  "+fcnt+" fonts ");
        JEditorPane htmlPane = new JEditorPane("text/html", "");
        htmlPane.setEditorKit(new SynchronousHTMLEditorKit());
        htmlPane.setEditable(false);
        htmlPane.setPreferredSize(new Dimension(pageWidth, pageHeight));

        TIFFEncodeParam encodeParam = new TIFFEncodeParam();
        encodeParam.setCompression( 4 );
        encodeParam.setReverseFillOrder(true);
        TIFFField[] extras = new TIFFField[4];
        // 262: photometric interpretation
        extras[0]= new TIFFField(262,
                                 TIFFField.TIFF_SHORT, 1,
                                 new char[] { '\0' }); // white is zero

        // 282: X resolution
        extras[1]=new TIFFField(282,
                                TIFFField.TIFF_RATIONAL,1,
                                new long[][] {{resolutionX,1},{0,0}});
        // 283: Y resolution
        extras[2]=new TIFFField(283,
                                TIFFField.TIFF_RATIONAL,1 ,
                                new long[][] {{resolutionY,1},{0,0}});
        // 296: resolution unit
        extras[3]=new TIFFField(296,
                                TIFFField.TIFF_SHORT, 1,
                                new char[] { '\u0002' });
        encodeParam.setExtraFields(extras);

        ParameterBlock pb = new ParameterBlock();
        ArrayList list = new ArrayList();
        int totPages = 0;
        for (int hi=0; hi < htmls.length; hi++) {
        String html = htmls[hi];
        try
        {
            htmlPane.setSize(htmlPane.getPreferredSize());
            htmlPane.setPage("file://"+html);
        } catch (IOException e1)
        {
            e1.printStackTrace();
            return -2; // page not found
        }
        if (!bodyStyle.equals("")) {
          HTMLDocument hdoc = (HTMLDocument)htmlPane.getDocument();
          hdoc.getStyleSheet().addRule(bodyStyle);
      }
        Printable p = htmlPane.getPrintable(new MessageFormat(""),
                                            new MessageFormat(""));
        try
        {
            int x = 0;
            int page = 0;
            do {
                BufferedImage bimg = new BufferedImage(imageWidth,imageHeight,BufferedImage.TYPE_BYTE_BINARY);

                encodeParam.setTileSize(1,bimg.getHeight());
                Graphics2D g = bimg.createGraphics();
                AffineTransform nat = new AffineTransform();
                nat.scale(zoomX, zoomY);
                nat.translate(moveX, moveY);
                if (zoomX != 1.0 || zoomY != 1.0 ||moveX!=0 || moveY!=0)
                {
                 g.setTransform(nat);
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                               RenderingHints.VALUE_ANTIALIAS_ON);
                }

            g.setXORMode(Color.WHITE);

            Paper paper = PageFormatFactory.getInstance().createPaper(new PageSize(pageWidth,pageHeight));
            PageFormatFactory.getInstance().setBorders(paper,totPages==0?marginTop:marginTopNext,marginLeft,marginBottom,marginRight);
            PageFormat pf = PageFormatFactory.getInstance().createPageFormat(paper,PageFormat.PORTRAIT);
            pf= new MyPageFormat();
            pf.setPaper(paper);
            x = p.print(g, pf, page);
                if (x == Printable.PAGE_EXISTS) {
                    if (hi==0 && page== 0) pb.addSource(bimg);
                    else
                       list.add(bimg);
                    System.out.println("page added "+html+"("+page+"th "+pageWidth+"x"+pageHeight+") to "+tiffPath+
                    "("+totPages+")");
                    totPages++;
                }
                g.dispose();
                page++;
            } while (x == Printable.PAGE_EXISTS);
            if (list.size() > 0)
            {
                encodeParam.setExtraImages(list.iterator());
            }
        } catch (PrinterException e)
        {
        e.printStackTrace();
            return -1; // invalid print() implementation
        }
        }
        if (!header.equals("") || !footer.equals("")){
        for (int pg = 0; pg < totPages; pg++) {
        BufferedImage  bimg = null;
        if (pg == 0) bimg = (BufferedImage)pb.getSource(0);
        else bimg = (BufferedImage)list.get(pg-1);
        Graphics2D gMarker = (Graphics2D)bimg.createGraphics();
        if (!header.equals("")) {
                String txt = header.replaceAll("#page",""+(pg+1));
                txt = txt.replaceAll("#total",""+totPages);
                Font f = Font.decode(headerFont);
                if (f == null) {
                  f = gMarker.getFont();
                  System.out.println("headerFont:"+headerFont+" not found changed to "+f.getName());

                  for (Font  ef : ge.getAllFonts())
                       {
                      System.out.println("installed font " + ef.getName() + " in " + ef.getFamily() + java.awt.Font.decode(ef.getFamily()));
                                  }



                }
                gMarker.setFont(f.deriveFont(headerFontStyle, headerFontSize));
                gMarker.drawString(txt, headerX, headerY);
            }
        if (!footer.equals("")) {
                String txt = footer.replaceAll("#page",""+(pg+1));
                txt = txt.replaceAll("#total",""+totPages);
                Font f = Font.decode(footerFont);
                if (f == null) {
                  f = gMarker.getFont();
                  System.out.println("footerFont:"+footerFont+" not found changed to "+f.getName());
                }
                gMarker.setFont(f.deriveFont(footerFontStyle, footerFontSize));
                gMarker.drawString(txt, footerX, footerY);
            }
        gMarker.dispose();
        }
        }// if footer or header
        pb.add(tiffPath);
        pb.add("tiff");
        pb.add(encodeParam);

        JAI.create("filestore", pb);
        TiffEdit.editTiffPhotometricInterpretation(tiffPath, (short)0);
        return 0;
    }

    public static int htmlpages2tiffRgb2Bin(String[] htmls, String tiffPath, java.util.Map params)
    {
        double zoom = Double.parseDouble(getMapValue(params, "zoom", "2.2").toString());
        double zoomX = Double.parseDouble(getMapValue(params, "zoomX", ""+zoom).toString());
        double zoomY = Double.parseDouble(getMapValue(params,"zoomY", ""+zoom).toString());
        int moveX = Integer.parseInt(getMapValue(params, "moveX", "0").toString());
        int moveY = Integer.parseInt(getMapValue(params, "moveY", "0").toString());
        int resolutionX = Integer.parseInt(getMapValue(params, "resolutionX", "204").toString());
        int resolutionY = Integer.parseInt(getMapValue(params, "resolutionY", "196").toString());
        int marginLeft = Integer.parseInt(getMapValue(params, "marginLeft", "25").toString());
        int marginRight = Integer.parseInt(getMapValue(params, "marginRight", "0").toString());
        int marginTop = Integer.parseInt(getMapValue(params, "marginTop", "0").toString());
        int marginTopNext = Integer.parseInt(getMapValue(params, "marginTopNext", "25").toString());
        int marginBottom = Integer.parseInt(getMapValue(params, "marginBottom", "25").toString());
        int imageWidth = Integer.parseInt(getMapValue(params, "imageWidth", "1728").toString());
        int imageHeight = Integer.parseInt(getMapValue(params, "imageHeight", "2341").toString());
        int pageWidth = Integer.parseInt(getMapValue(params, "pageWidth", "729").toString());
        int pageHeight = Integer.parseInt(getMapValue(params, "pageHeight", "1032").toString());
        String header = getMapValue(params, "header", "").toString();
        int headerX = Integer.parseInt(getMapValue(params, "headerX", ""+ (imageWidth / 2)).toString());
        int headerY = Integer.parseInt(getMapValue(params, "headerY", "10").toString());
        String headerFont = getMapValue(params, "headerFont", "SansSerif").toString();
        int headerFontStyle = Integer.parseInt(getMapValue(params, "headerFontStyle", "0").toString());
        int headerFontSize = Integer.parseInt(getMapValue(params, "headerFontSize", "10").toString());



        String footer = getMapValue(params, "footer", "").toString();
        int footerX = Integer.parseInt(getMapValue(params, "footerX", ""+ (imageWidth / 2)).toString());
        int footerY = Integer.parseInt(getMapValue(params, "footerY", ""+ (imageHeight - 10)).toString());
        String footerFont = getMapValue(params, "footerFont", "SansSerif").toString();
        int footerFontStyle = Integer.parseInt(getMapValue(params, "footerFontStyle", "0").toString());
        int footerFontSize = Integer.parseInt(getMapValue(params, "footerFontSize", "10").toString());


        GraphicsEnvironment.getLocalGraphicsEnvironment();
        JEditorPane htmlPane = new JEditorPane("text/html", "");
        htmlPane.setEditorKit(new SynchronousHTMLEditorKit());

        htmlPane.setEditable(false);
        htmlPane.setPreferredSize(new Dimension(pageWidth, pageHeight));

        TIFFEncodeParam encodeParam = new TIFFEncodeParam();
        encodeParam.setCompression( 4 );
        encodeParam.setReverseFillOrder(true);
        TIFFField[] extras = new TIFFField[4];
        // 262: photometric interpretation
        extras[0]= new TIFFField(262,
                                 TIFFField.TIFF_SHORT, 1,
                                 new char[] { '\0' }); // white is zero
        // 282: X resolution
        extras[1]=new TIFFField(282,
                                TIFFField.TIFF_RATIONAL,1,
                                new long[][] {{resolutionX,1},{0,0}});
        // 283: Y resolution
        extras[2]=new TIFFField(283,
                                TIFFField.TIFF_RATIONAL,1 ,
                                new long[][] {{resolutionY,1},{0,0}});
        // 296: resolution unit
        extras[3]=new TIFFField(296,
                                TIFFField.TIFF_SHORT, 1,
                                new char[] { '\u0002' });
        encodeParam.setExtraFields(extras);

        ParameterBlock pb = new ParameterBlock();
        ArrayList list = new ArrayList();
        int totPages = 0;
        for (int hi=0; hi < htmls.length; hi++) {
        String html = htmls[hi];
        try
        {
            htmlPane.setSize(htmlPane.getPreferredSize());
            htmlPane.setPage("file://"+html);
        } catch (IOException e1)
        {
            e1.printStackTrace();
            return -2; // page not found
        }
        Printable p = htmlPane.getPrintable(new MessageFormat(""),
                                            new MessageFormat(""));

        try
        {
            int x = 0;
            int page = 0;
            do {
                BufferedImage bimgRgb = new BufferedImage(imageWidth,imageHeight,BufferedImage.TYPE_INT_RGB);
                BufferedImage bimg = new BufferedImage(imageWidth,imageHeight,BufferedImage.TYPE_BYTE_BINARY);

                encodeParam.setTileSize(1,bimg.getHeight());
                Graphics2D g1 = bimgRgb.createGraphics();
                AffineTransform nat = new AffineTransform();
                nat.scale(zoomX, zoomY);
                nat.translate(moveX, moveY);

                if (zoomX != 1.0 || zoomY != 1.0 ||moveX!=0 || moveY!=0) g1.setTransform(nat);

                g1.setXORMode(Color.WHITE);

            Paper paper = PageFormatFactory.getInstance().createPaper(new PageSize(pageWidth,pageHeight));
            PageFormatFactory.getInstance().setBorders(paper,totPages==0?marginTop:marginTopNext,marginLeft,marginBottom,marginRight);
            PageFormat pf = PageFormatFactory.getInstance().createPageFormat(paper,PageFormat.PORTRAIT);
            pf= new MyPageFormat();
            pf.setPaper(paper);
            g1.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g1.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g1.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                               RenderingHints.VALUE_ANTIALIAS_ON);
            x = p.print(g1, pf, page);

            g1.dispose();

                // convert the RGB rendering to the 1-bit image
                Graphics2D g1bpp = bimg.createGraphics();
                g1bpp.drawImage(bimgRgb, 0,0,htmlPane);
                g1bpp.dispose();
                if (x == Printable.PAGE_EXISTS) {
                    if (hi==0 && page== 0) pb.addSource(bimg);
                    else
                       list.add(bimg);
                    System.out.println("page added "+html+"("+page+"th "+pageWidth+"x"+pageHeight+") to "+tiffPath+
                    "("+totPages+")");
                    totPages++;
                }
                page++;
            } while (x == Printable.PAGE_EXISTS);

            if (list.size() > 0)
            {
                encodeParam.setExtraImages(list.iterator());
            }
        } catch (PrinterException e)
        {
        e.printStackTrace();
            return -1; // invalid print() implementation
        }
        }
        if (!header.equals("") || !footer.equals("")){
        for (int pg = 0; pg < totPages; pg++) {
        BufferedImage  bimg = null;
        if (pg == 0) bimg = (BufferedImage)pb.getSource(0);
        else bimg = (BufferedImage)list.get(pg-1);
        Graphics2D gMarker = (Graphics2D)bimg.createGraphics();
        if (!header.equals("")) {
                String txt = header.replaceAll("#page",""+(pg+1));
                txt = txt.replaceAll("#total",""+totPages);
                Font f = Font.decode(headerFont);
                if (f == null) {
                  f = gMarker.getFont();
                  System.out.println("headerFont:"+headerFont+" not found changed to "+f.getName());
                }
                gMarker.setFont(f.deriveFont(headerFontStyle, headerFontSize));
                gMarker.drawString(txt, headerX, headerY);
            }
        if (!footer.equals("")) {
                String txt = footer.replaceAll("#page",""+(pg+1));
                txt = txt.replaceAll("#total",""+totPages);
                Font f = Font.decode(footerFont);
                if (f == null) {
                  f = gMarker.getFont();
                  System.out.println("footerFont:"+footerFont+" not found changed to "+f.getName());
                }
                gMarker.setFont(f.deriveFont(footerFontStyle, footerFontSize));
                gMarker.drawString(txt, footerX, footerY);
            }
        gMarker.dispose();
        }
        }// if footer or header
        pb.add(tiffPath);
        pb.add("tiff");
        pb.add(encodeParam);

        JAI.create("filestore", pb);
        TiffEdit.editTiffPhotometricInterpretation(tiffPath, (short)0);
        return 0;
    }

    public static void disableDoubleBuffering(Component c) {
        RepaintManager currentManager = RepaintManager.currentManager(c);
        currentManager.setDoubleBufferingEnabled(false);
    }
}
