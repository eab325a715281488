/*
 * Reads a named fixed-width field from bytes at startIdx plus offset, turning NUL into space, or
 * from a dictionary under $name, giving null when absent.
 */
package com.rentavo.m1.msggen;

import java.util.Dictionary;

public class MsgField {
	String name = "";
	int offset = 0;
	int length = 0;

	public String getString(byte[] sequence) {
		return new String(sequence, offset, length).replace('\0', ' ');
	}

	public String getString(byte[] sequence, int startIdx) {
		return new String(sequence, startIdx + offset, length).replace('\0',
				' ');
	}

	public String getString(Dictionary dic) {
		Object o = dic.get("$" + name);
		if (o != null) {
			return o.toString();
		} else {
			return null;
		}
	}
}
