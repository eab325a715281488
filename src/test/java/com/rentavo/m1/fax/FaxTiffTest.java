/*
 * Html2Tiff.main renders the bundled letter once before any test, and the tests read the TIFF back
 * with the JDK's reader to check pages, fields and where black pixels fall. A second conversion
 * adds a header and footer; a missing input must return -2.
 */
package com.rentavo.m1.fax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.plugins.tiff.TIFFDirectory;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FaxTiffTest {

	/**
	 * Static, since the BeforeClass output is shared by every test.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static String html;
	static String tif;

	/** Html2Tiff main, as a user starts it: the two-page Korean letter into a fax TIFF (and the A4 one). */
	@BeforeClass
	public static void runMain() throws Exception {
		System.setProperty("java.awt.headless", "true");
		html = new File(FaxTiffTest.class.getResource("/fax/letter.html").toURI()).getAbsolutePath();
		tif = tmp.getRoot() + "/letter.tif";
		Html2Tiff.main(new String[] { html, tif, tmp.getRoot() + "/letter-a4.tif" });
	}

	/** the JDK's reader: its metadata is the TIFFDirectory format */
	static ImageReader reader(String path) throws Exception {
		Iterator<ImageReader> it = ImageIO.getImageReadersByFormatName("tiff");
		ImageReader r = it.next();
		// Other TIFF plugins are skipped; without a com.sun.imageio reader, it.next throws
		// NoSuchElementException.
		while (!r.getClass().getName().startsWith("com.sun.imageio."))
			r = it.next();
		r.setInput(ImageIO.createImageInputStream(new File(path)));
		return r;
	}

	static long field(ImageReader r, int page, int tag) throws Exception {
		// An absent tag gives a null field, so the test fails with a NullPointerException, not an
		// assertion.
		return TIFFDirectory.createFromMetadata(r.getImageMetadata(page)).getTIFFField(tag).getAsLong(0);
	}

	static int black(BufferedImage page, int y0, int y1) {
		int n = 0;
		for (int y = y0; y < y1; y++)
			for (int x = 0; x < page.getWidth(); x++)
				if ((page.getRGB(x, y) & 0xffffff) == 0)
					n++;
		return n;
	}

	/** two pages, T.6, 204x196 dpi, WhiteIsZero after TiffEdit */
	@Test
	public void mainWritesMultiPageFaxTiff() throws Exception {
		ImageReader r = reader(tif);
		assertEquals(2, r.getNumImages(true));
		for (int page = 0; page < 2; page++) {
			// TIFF tags: 259 Compression (4 is T.6), 282 and 283 the resolutions, 296
			// ResolutionUnit (2 is inch), 262 PhotometricInterpretation (0 is WhiteIsZero).
			assertEquals(4, field(r, page, 259));
			assertEquals(204, field(r, page, 282));
			assertEquals(196, field(r, page, 283));
			assertEquals(2, field(r, page, 296));
			assertEquals(0, field(r, page, 262));
		}
	}

	/** header and footer, with #page/#total, land on every page; page 2 of the letter starts blank */
	@Test
	public void headerAndFooterOnEveryPage() throws Exception {
		Map params = new HashMap();
		params.put("header", "렌타보 팩스 #page/#total");
		params.put("headerY", "30");
		params.put("footer", "- #page -");
		String out = tmp.getRoot() + "/hf.tif";
		assertEquals(0, Html2Tiff.htmlpages2tiff(new String[] { html }, out, params));
		BufferedImage page2 = reader(out).read(1);
		// The plain letter's page 2 has no black in its top 40 rows, so black there comes from the
		// header.
		assertEquals(0, black(reader(tif).read(1), 0, 40));
		assertTrue(black(page2, 0, 40) > 0);
		assertTrue(black(page2, page2.getHeight() - 40, page2.getHeight()) > 0);
	}

	@Test
	public void missingHtmlGivesMinus2() {
		assertEquals(-2, Html2Tiff.htmlpages2tiff(new String[] { tmp.getRoot() + "/none.html" }, tmp.getRoot() + "/none.tif", new HashMap()));
	}
}
