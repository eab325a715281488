/*
 * Stand-in for javax.media.jai.JAI of JAI (Java Advanced Imaging), which no registry serves.
 * Only the "filestore" operation with the "tiff" format, as M1 calls it: the source image and
 * the TIFFEncodeParam extra images are written as the pages of one file by the JDK's
 * javax.imageio TIFF writer (CCITT RLE, T.4, T.6).
 *
 * Like JAI, it writes a two-colour palette image with its raw bits and takes the photometric
 * interpretation from the palette (entry 0 black: 1, BlackIsZero; else 0, WhiteIsZero); a 262
 * field among the extra fields is not written. The caller may patch it afterwards.
 */
package javax.media.jai;

import com.sun.media.jai.codec.TIFFEncodeParam;
import com.sun.media.jai.codec.TIFFField;

import java.awt.Color;
import java.awt.image.IndexColorModel;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.plugins.tiff.TIFFTagSet;
import javax.imageio.stream.ImageOutputStream;

public class JAI
{
	static final String[] COMPRESSION = { null, null, "CCITT RLE", "CCITT T.4", "CCITT T.6" };

	public static void create(String opName, RenderedImage src, Object param0, Object param1, Object param2)
	{
		ParameterBlock pb = new ParameterBlock();
		pb.addSource(src);
		pb.add(param0);
		pb.add(param1);
		pb.add(param2);
		create(opName, pb);
	}

	/** "filestore": source 0 the first page; parameters file name, "tiff", TIFFEncodeParam */
	public static void create(String opName, ParameterBlock pb)
	{
		if (!"filestore".equals(opName) || !"tiff".equals(pb.getObjectParameter(1)))
			throw new IllegalArgumentException("JAI stand-in: only filestore to tiff, not " + opName);
		String path = (String) pb.getObjectParameter(0);
		TIFFEncodeParam param = (TIFFEncodeParam) pb.getObjectParameter(2);

		List<RenderedImage> pages = new ArrayList<RenderedImage>();
		pages.add(pb.getRenderedSource(0));
		while (param.extraImages != null && param.extraImages.hasNext())
			pages.add((RenderedImage) param.extraImages.next());

		ImageWriter writer = null; // the JDK's own: jai-imageio-core (with ZXing) registers another
		for (Iterator<ImageWriter> it = ImageIO.getImageWritersByFormatName("tiff"); writer == null && it.hasNext();) {
			writer = it.next();
			if (!writer.getClass().getName().startsWith("com.sun.imageio."))
				writer = null;
		}
		ImageWriteParam wp = writer.getDefaultWriteParam();
		if (param.compression < COMPRESSION.length && COMPRESSION[param.compression] != null) {
			wp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			wp.setCompressionType(COMPRESSION[param.compression]);
		}
		File file = new File(path);
		file.delete(); // the image stream would not cut an older, longer file
		try (ImageOutputStream os = ImageIO.createImageOutputStream(file)) {
			if (os == null)
				throw new IOException("cannot write " + path);
			writer.setOutput(os);
			writer.prepareWriteSequence(null);
			for (RenderedImage page : pages)
				writer.writeToSequence(new IIOImage(page, null, fields(param, page).getAsMetadata()), wp);
			writer.endWriteSequence();
		} catch (IOException e) {
			throw new RuntimeException("JAI stand-in: filestore " + path, e);
		} finally {
			writer.dispose();
		}
	}

	static TIFFDirectory fields(TIFFEncodeParam param, RenderedImage page)
	{
		BaselineTIFFTagSet base = BaselineTIFFTagSet.getInstance();
		TIFFDirectory dir = new TIFFDirectory(new TIFFTagSet[] { base }, null);
		if (page.getColorModel() instanceof IndexColorModel && ((IndexColorModel) page.getColorModel()).getMapSize() == 2)
			dir.addTIFFField(new javax.imageio.plugins.tiff.TIFFField(base.getTag(BaselineTIFFTagSet.TAG_PHOTOMETRIC_INTERPRETATION),
					((IndexColorModel) page.getColorModel()).getRGB(0) == Color.BLACK.getRGB() ? 1 : 0));
		if (param.reverseFillOrder)
			dir.addTIFFField(new javax.imageio.plugins.tiff.TIFFField(base.getTag(BaselineTIFFTagSet.TAG_FILL_ORDER), 2));
		if (param.tileHeight > 0)
			dir.addTIFFField(new javax.imageio.plugins.tiff.TIFFField(base.getTag(BaselineTIFFTagSet.TAG_ROWS_PER_STRIP), param.tileHeight));
		if (param.compression == 3) // T4Options: bit 0 two-dimensional, bit 2 EOLs padded to a byte
			dir.addTIFFField(new javax.imageio.plugins.tiff.TIFFField(base.getTag(BaselineTIFFTagSet.TAG_T4_OPTIONS), TIFFTag.TIFF_LONG, 1,
					new long[] { (param.t4Encode2D ? 1 : 0) | (param.t4PadEOLs ? 4 : 0) }));
		for (TIFFField f : param.extraFields) {
			if (f.tag == BaselineTIFFTagSet.TAG_PHOTOMETRIC_INTERPRETATION)
				continue;
			TIFFTag tag = base.getTag(f.tag);
			if (tag == null)
				tag = new TIFFTag("tag" + f.tag, f.tag, 1 << f.type);
			Object data = f.data;
			if (data instanceof long[][] && ((long[][]) data).length > f.count) { // JAI allows a longer array
				long[][] d = new long[f.count][];
				System.arraycopy(data, 0, d, 0, f.count);
				data = d;
			}
			dir.addTIFFField(new javax.imageio.plugins.tiff.TIFFField(tag, f.type, f.count, data));
		}
		return dir;
	}
}
