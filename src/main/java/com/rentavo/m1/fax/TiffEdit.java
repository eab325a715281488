package com.rentavo.m1.fax;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Edits fields of a TIFF file in place.
 */
public class TiffEdit
{
	/**
	 * Sets the photometric interpretation (tag 262; 0 WhiteIsZero, 1 BlackIsZero) of every page.
	 * Html2Tiff draws ink as 1 on a 0 background, so it sets 0 to get black ink on white paper.
	 */
	public static void editTiffPhotometricInterpretation(String tiffPath, short value)
	{
		try (RandomAccessFile f = new RandomAccessFile(tiffPath, "rw")) {
			boolean le = f.readShort() == 0x4949; // "II": little-endian, "MM": big-endian
			f.seek(4);
			long ifd = u32(f, le);
			while (ifd != 0) {
				f.seek(ifd);
				int n = u16(f, le);
				for (int i = 0; i < n; i++) {
					long entry = ifd + 2 + 12L * i;
					f.seek(entry);
					if (u16(f, le) == 262) {
						f.seek(entry + 8); // a single SHORT value sits at the start of the value field
						f.writeShort(le ? Short.reverseBytes(value) : value);
					}
				}
				f.seek(ifd + 2 + 12L * n);
				ifd = u32(f, le);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	static int u16(RandomAccessFile f, boolean le) throws IOException
	{
		short s = f.readShort();
		return (le ? Short.reverseBytes(s) : s) & 0xffff;
	}

	static long u32(RandomAccessFile f, boolean le) throws IOException
	{
		int i = f.readInt();
		return (le ? Integer.reverseBytes(i) : i) & 0xffffffffL;
	}
}
