/*
 * Holds one value to be placed into a message template. The value is read from a field of a
 * name-value dictionary or a byte record, or produced by the time function "ymdhms()". Both
 * fetchValue methods optionally cut a substring and turn NUL characters into spaces. They then
 * handle line breaks according to the type, trim trailing spaces and convert the text to a number
 * for the money and long types. The result is kept in value until the next fetch, and getValue
 * hands it out.
 */
package com.rentavo.m1.msggen;

import com.rentavo.m1.util.TimeTool;

import java.util.Dictionary;

/**
 * Holds value to be embedded into message template. 
 */
public class MsgValue {
	/**
	 * Type codes chosen by the format loader from the v element's type attribute.
	 */
	public static final int TYPE_TEXT = 1;
	public static final int TYPE_USD  = 2;
	public static final int TYPE_KRW  = 3;
	public static final int TYPE_KRW1 = 4;	// per 10'000 won
	public static final int TYPE_LONG = 5;
	public static final int TYPE_MULTILINE = 6;
	public static final int TYPE_ESCAPECHAR = 7;
	public static final int TYPE_FUNCTION = 8;
	
	Object value = null;
	MsgField field = null;
	String varname = null;
	/**
	 * An offset of -1 means the whole text is used. Any offset of 0 or more takes length
	 * characters starting at offset.
	 */
	int offset = -1;
	int length = 0;
	int type   = TYPE_TEXT;
	
	public MsgValue(MsgField field) {
		this.field = field;
	}
	
	public MsgValue(MsgField field, int type) {
		this.field = field;
		this.type  = type;
	}
	
	public MsgValue(String varname, int type) {
		this.varname = varname;
		this.type  = type;
	}
	
	public MsgValue(String varname, int type, int offset, int length) {
		this.varname = varname;
		this.offset = offset;
		this.length = length;
		this.type  = type;
	}
	
	/**
	 * Keeps the default TYPE_TEXT while taking a substring range.
	 */
	public MsgValue(MsgField field, int offset, int length) {
		this.field = field;
		this.offset = offset;
		this.length = length;
	}
	
	public MsgValue(MsgField field, int type, int offset, int length) {
		this.field = field;
		this.offset = offset;
		this.length = length;
		this.type    = type;
	}
	
	/**
	 * Strips only trailing spaces, not tabs or other whitespace. For "ab  ", i stops at 2 and "ab"
	 * is returned; all spaces gives "".
	 */
	public static String rtrim(String str) {
		if (str.length() == 0)
			return str;
		
		int i;
		for (i=(str.length()); i>0 && str.charAt(i-1)==' '; i--)
			;
		if (i == 0)
			return "";
		else if (i == str.length())
			return str;
		else
			return str.substring(0, i);
	}
	

	/**
	 * The function type is only known as "ymdhms()"; any other function name returns false without
	 * changing value.
	 */
	public boolean fetchValue(Dictionary dic) {
		String v = "";
		
		if (type == TYPE_FUNCTION) {
			if (varname.equals("ymdhms()"))
				v = TimeTool.ymdhms();
			else
				return false;
		} else {
			if (field != null)
				v = (String)(field.getString(dic));
		}
		
		// When the dictionary has no entry for the field, value is cleared to null and false is
		// returned. A value type with no field leaves v as "" and goes on.
		if (v == null) {
			value = null;
			return false;
		}
		
		// Offset 2 and length 3 on "ABCDEFG" give "CDE".
		if (offset >= 0)
			v = v.substring(offset, offset+length);
		
		// Convert null chars to spaces.
		v = v.replace('\0', ' ');
		// ESCAPECHAR turns the two-character sequences backslash-n and backslash-r into real line
		// breaks. MULTILINE keeps line breaks, and every other type flattens them to spaces.
		if (type == TYPE_ESCAPECHAR) {
			v = v.replace("\\n", "\n");
			v = v.replace("\\r", "\r");
		} else if (type != TYPE_MULTILINE) {
			v = v.replace('\n', ' ');
			v = v.replace('\r', ' ');
		}
		v = rtrim(v);
			
		// USD text holds cents: "1250" becomes 12.5f, and an empty value becomes 0.0f.
		if (type == MsgValue.TYPE_USD) {
			if (v.length() == 0)
				value = 0.0f;
			else
				value = Float.valueOf(v) / 100.0f;
		}
		else if (type == MsgValue.TYPE_KRW ||
				type == MsgValue.TYPE_LONG) {
			if (v.length() == 0)
				value = 0;
			else
				value = Long.valueOf(v);
		}
		else if (type == MsgValue.TYPE_KRW1) {
			// Amounts are counted in units of 10000 using integer division, so "123456" becomes
			// 12.
			if (v.length() == 0)
				value = 0;
			else
				value = Long.valueOf(v) / 10000;
		}
		else
			value = v;
		
		return true;
	}


	/**
	 * Unlike the dictionary form, a missing field returns false at once, and the substring is
	 * applied before cleaning for both fields and the function.
	 */
	public boolean fetchValue(byte[] data, int startIdx) {
		String v = "";
		
		if (type == TYPE_FUNCTION) {
			if (varname.equals("ymdhms()")) {
				v = TimeTool.ymdhms();
				if (offset >= 0)
					v = v.substring(offset, offset+length);
			}
			else
				return false;
		} else {
			if (field != null) {
				if (offset >= 0) 
					v = (String)(field.getString(data, startIdx)).substring(offset, offset+length);
				else
					v = (String)(field.getString(data, startIdx));
			}
			else
				return false;
		}
		
		// Convert null chars to spaces.
		v = v.replace('\0', ' ');
		if (type == TYPE_ESCAPECHAR) {
			v = v.replace("\\n", "\n");
			v = v.replace("\\r", "\r");
		} else if (type != TYPE_MULTILINE) {
			v = v.replace('\n', ' ');
			v = v.replace('\r', ' ');
		}
		v = rtrim(v);
				
		if (type == MsgValue.TYPE_USD) {
			if (v.length() == 0)
				value = 0.0f;
			else
				value = Float.valueOf(v) / 100.0f;
		}
		else if (type == MsgValue.TYPE_KRW ||
				type == MsgValue.TYPE_LONG) {
			if (v.length() == 0)
				value = 0;
			else
				value = Long.valueOf(v);
		}
		else if (type == MsgValue.TYPE_KRW1) {
			if (v.length() == 0)
				value = 0;
			else
				value = Long.valueOf(v) / 10000;
		}
		else
			value = v;

		return true;
	}

	
	/**
	 * Text results are wrapped in a ByteString, and numeric results are returned as they are.
	 */
	public Object getValue() {
		if (value instanceof String)
			return new ByteString((String)value);
		else
			return value;
	}
}
