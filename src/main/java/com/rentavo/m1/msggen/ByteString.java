/*
 * Formattable wrapper that pads and cuts a string by its byte length in the platform charset
 * rather than by character count, so a double-byte character takes two columns.
 */
package com.rentavo.m1.msggen;

import java.util.Formattable;
import java.util.FormattableFlags;
import java.util.Formatter;

public class ByteString implements Formattable {
	String jstr = "";

	public ByteString(String v) {
		jstr = v;
	}

	/**
	 * Counts bytes up to precision, stepping over the second byte of any high-bit character and
	 * stopping before one that would be split: an ASCII letter followed by a two-byte character,
	 * with precision 2, gives 1.
	 */
	public int precisionBound(byte[] bs, int precision) {
		int pCount = bs.length;

		if (precision <= (bs.length - 1))
			pCount = precision;

		int i = 0;
		for (i = 0; i < pCount; i++) {
			if ((bs[i] & 0x80) != 0) {
				if (i == (pCount - 1))
					return i;
				else
					i++;
			}
		}

		return i;
	}

	/* (non-Javadoc)
	 * @see java.util.Formattable#formatTo(java.util.Formatter, int, int, int)
	 */
	@Override
	public void formatTo(Formatter fmt, int flg, int width, int precision) {
		if (width < 0 && precision < 0) {
			fmt.format("%s", MsgValue.rtrim(jstr));
			return;
		}

		byte[] bs = jstr.getBytes();

		if (width < 0) {
			if (precision <= bs.length) {
				int b = precisionBound(bs, precision);
				fmt.format("%s", MsgValue.rtrim(new String(bs, 0, b)));
				return;
			}

			fmt.format("%s", MsgValue.rtrim(jstr));
			return;
		}

		// A value already as wide as width is printed whole and never cut; a shorter one is padded
		// with spaces on the right when left-justified, otherwise on the left.
		if (bs.length >= Math.abs(width)) {
			fmt.format("%s", MsgValue.rtrim(jstr));
			return;
		}

		int bounds = Math.abs(width);
		byte[] nbs = new byte[bounds];
		int i;
		for (i = 0; i < nbs.length; i++)
			nbs[i] = ' ';

		if ((flg & FormattableFlags.LEFT_JUSTIFY) != 0) {
			System.arraycopy(bs, 0, nbs, 0, bs.length);
		} else {
			System.arraycopy(bs, 0, nbs, bounds - bs.length, bs.length);
		}

		fmt.format("%s", new String(nbs));
	}

	@Override
	public String toString() {
		return jstr;
	}

}
