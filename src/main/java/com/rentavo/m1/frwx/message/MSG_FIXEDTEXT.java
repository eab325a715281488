/*
 * Provides the base for messages laid out as fixed-width byte fields. Subclasses give their total
 * byte size and implement toMessage and fromMessage, writing each value into its slot through
 * setField. The encoding field starts as the platform default charset name, and subclasses may
 * pass it to String conversions. getSummary builds a readable dump by reflection, visiting
 * superclasses before the concrete class.
 */
package com.rentavo.m1.frwx.message;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;

public abstract class MSG_FIXEDTEXT {
	String encoding = Charset.defaultCharset().name();
	public void setEncoding (String enc) {
		this.encoding = enc;
	}
	public String getEncoding() {
		return this.encoding;
	}
	public abstract int getSize();
	abstract public boolean toMessage (byte[] data, int idxStart);
	abstract public void fromMessage (byte[] data, int idxStart);
	/**
	 * Writes value into data[offset, offset+length) and fills the unused bytes with defaultByte.
	 * padFromHeader puts the padding before the value, otherwise after it, so "42" in a 5-byte '0'
	 * field becomes "00042". Returns false when the value is cut.
	 */
	public boolean setField
	(byte[] data, int offset, int length, byte defaultByte, boolean padFromHeader, byte[] value) {
		// return true/false according to success or fail to set; false:truncated at length
		int offsetend = offset + length;
		// A value longer than the slot keeps only its first length bytes, with no padding written.
		if (value.length > length ) {
			System.arraycopy(value, 0, data, offset, length);
			return false;
		}
		// A field running past the end of data gets only the bytes that fit, with no padding.
		if (data.length < offsetend) {
			System.arraycopy(value, 0, data, offset, Math.min(value.length, data.length - offset));
			return false;
		}
		for (int i = offset; i < offsetend; i++) {
			data[i] = defaultByte;
		}		
		int leading = length - value.length;
		if (padFromHeader) {
			System.arraycopy(value, 0, data, offset + leading, value.length);
		}
		else // value at the start, padding after it
			System.arraycopy(value, 0, data, offset, value.length);
		return true;
	}
	public static void getSummaryOf (Class cls, Object obj, StringBuilder sb) {
		Class scls = cls.getSuperclass();
		boolean hasParentMsg = false;
		// Recursing first makes parent fields print above the subclass's own. Stopping at this
		// class leaves out getEncoding and this class's getSummary.
		if (scls != null && scls != MSG_FIXEDTEXT.class) {
			getSummaryOf(scls, obj, sb);
		}
		Method[] ms = cls.getDeclaredMethods();
		Object[] params = new Object[] {};
		sb.append("\n*********\n" + cls.getName() + " summary\n");
		for (int i = 0; i < ms.length; i++) {
			Method m = ms[i];
			// Only no-argument getters returning String qualify, so overloads that read from a
			// byte array are skipped. getDeclaredMethods gives no fixed order.
			if (m.getReturnType() == String.class 
					&& m.getParameterTypes().length == 0
					&& !m.getName().equals("getSummary")
					&& m.getName().startsWith("get")) {
				try {
					Object r = m.invoke(obj, params);
					// The label drops the get prefix, e.g. getVer gives Ver=[20]. The newline test
					// uses the index among all declared methods, not among matching ones.
					sb.append(m.getName().substring(3) 
							+ "=[" 
							+ (r == null ? "*Null*" : r.toString())
							+ "]" + (i < ms.length-1 ? "\n" : "")
					);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}				
			}
		}
	}
	public String getSummary() {
		Class cls = this.getClass();
		StringBuilder sb = new StringBuilder();
		getSummaryOf(cls, this, sb);
		return sb.toString();
	}
}
