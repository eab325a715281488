/*
 * Holds one condition comparing a field's text with either a literal or another field, using EQUAL
 * or NOTEQUAL; any operator value other than EQUAL acts as NOTEQUAL.
 */
package com.rentavo.m1.msggen;

import java.util.Dictionary;

public class IfTest {
	public final static int EQUAL = 0;
	public final static int NOTEQUAL = 1;

	MsgField field = null;
	Object value = null;
	int operator = EQUAL;

	public IfTest(MsgField field, int operator, Object value) {
		this.field = field;
		this.operator = operator;
		this.value = value;
	}

	public boolean test(byte[] data) {
		return test(data, 0);
	}

	public boolean test(Dictionary dic) {
		if (value instanceof MsgField) {
			MsgField fv = (MsgField) value;
			String lv = field.getString(dic);
			// A field absent from the dictionary fails the test under either operator, so NOTEQUAL
			// does not pass on a missing value.
			if(lv == null)
				return false;
				
			if (operator == EQUAL)
				return lv.equals(fv.getString(dic));
			else
				return !lv.equals(fv.getString(dic));
		} else {
			String lv = field.getString(dic);
			if(lv == null)
				return false;	
			
			// The literal is compared with String.equals, so only a String value can ever be
			// equal.
			if (operator == EQUAL)
				return lv.equals(value);
			else
				return !lv.equals(value);
		}
	}

	/**
	 * Fields are read at startIdx plus their own offset, and this path has no missing-value case.
	 */
	public boolean test(byte[] data, int startIdx) {
		if (value instanceof MsgField) {
			MsgField fv = (MsgField) value;

			if (operator == EQUAL) {
				return field.getString(data, startIdx).equals(
						fv.getString(data, startIdx));
			} else {
				return !field.getString(data, startIdx).equals(
						fv.getString(data, startIdx));
			}
		} else {
			if (operator == EQUAL)
				return field.getString(data, startIdx).equals(value);
			else
				return !field.getString(data, startIdx).equals(value);
		}
	}
}
