/*
 * Pairs a list of IfTest conditions with a java.util.Formatter pattern and its MsgValue arguments.
 * test on bytes or a dictionary passes only when every condition passes, so an empty list always
 * passes. format fetches every value from the same kind of input and fills formatString with them.
 */
package com.rentavo.m1.msggen;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Formatter;
import java.util.Iterator;

public class MsgFormat {
	public String formatString = "";
	public String desc = "";
	
	public String Svc_s = "";
	String Svc_m = "";
	String Svc_l = "";
	public String callback = "";
	public String uid = "";

	int errorOnMatch = 0;

	ArrayList<IfTest> mfTests = new ArrayList<IfTest>();
	ArrayList<MsgValue> values = new ArrayList<MsgValue>();

	public boolean test(byte[] data) {
		return test(data, 0);
	}

	public boolean test(byte[] data, int startIdx) {
		Iterator<IfTest> itr = mfTests.iterator();
		while (itr.hasNext()) {
			if (!itr.next().test(data, startIdx))
				return false;
		}

		return true;
	}

	public boolean test(Dictionary dic) {
		Iterator<IfTest> itr = mfTests.iterator();
		while (itr.hasNext()) {
			if (!itr.next().test(dic))
				return false;
		}

		return true;
	}

	public String format(byte[] data, int startIdx) {
		StringBuilder sb = new StringBuilder();
		Formatter fmtr = new Formatter(sb);
		Iterator<MsgValue> itr = values.iterator();
		while (itr.hasNext()) {
			// All values are fetched before any is formatted, and the first failed fetch makes the
			// whole result an empty string.
			if (!itr.next().fetchValue(data, startIdx))
				return "";
		}

		Object vs[] = new Object[values.size()];
		for (int i = 0; i < vs.length; i++) {
			MsgValue val = values.get(i);
			switch (val.type) {
			// Type 2 gives two decimals with grouping, 1234.5 becoming 1,234.50; type 3 gives
			// grouped whole numbers, 1234567 becoming 1,234,567; any other type passes the value
			// as is, so a ByteString argument formats itself by byte width.
			case 2: {
				DecimalFormat df = new DecimalFormat("#,##0.00");
				vs[i] = (Object) df.format(val.getValue());
			}
				break;

			case 3: {
				DecimalFormat df = new DecimalFormat("#,###");
				vs[i] = (Object) df.format(val.getValue());
			}
				break;

			case 5:
				vs[i] = val.getValue();
				break;

			default:
				vs[i] = val.getValue();
				break;
			}
		}

		// Arguments go in list order, so the n-th value fills the n-th plain specifier of
		// formatString.
		fmtr.format(formatString, vs);

		return sb.toString();
	}

	public String format(Dictionary dic) {
		StringBuilder sb = new StringBuilder();
		Formatter fmtr = new Formatter(sb);
		Iterator<MsgValue> itr = values.iterator();
		while (itr.hasNext()) {
			if (!itr.next().fetchValue(dic))
				return "";
		}

		Object vs[] = new Object[values.size()];
		for (int i = 0; i < vs.length; i++) {
			MsgValue val = values.get(i);
			switch (val.type) {
			case 2: {
				DecimalFormat df = new DecimalFormat("#,##0.00");
				vs[i] = (Object) df.format(val.getValue());
			}
				break;

			case 3: {
				DecimalFormat df = new DecimalFormat("#,###");
				vs[i] = (Object) df.format(val.getValue());
			}
				break;

			case 5:
				vs[i] = val.getValue();
				break;

			default:
				vs[i] = val.getValue();
				break;
			}
		}

		fmtr.format(formatString, vs);

		return sb.toString();
	}

	public int getErrorOnMatch() {
		return this.errorOnMatch;
	}

	public void setErrorOnMatch(int ErrorOnMatch) {
		this.errorOnMatch = ErrorOnMatch;
	}

}
