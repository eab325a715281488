/*
 * Holds one named pattern entry; toString prints key=patterndef and appends the replacement only
 * when it is non-empty.
 */
package com.rentavo.m1.util;

import java.util.regex.Pattern;

class PhonePattern {
	String key = "";
	String replace = "";
	Pattern pattern = null;
	String patterndef = "";
	
	@Override
	public String toString() {
		return key+"="+patterndef + (replace.equals("") ? "" : " replace="+replace);
	}
}
