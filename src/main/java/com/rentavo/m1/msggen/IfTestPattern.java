/*
 * Extends IfTest with two more ways to compare: a regular expression that must match the whole
 * field text, and a plain substring search. PT_EQUAL and any other type fall back to the parent's
 * exact comparison. The pattern is compiled once in the constructor and reused by both test
 * methods.
 */
package com.rentavo.m1.msggen;

import java.util.Dictionary;
import java.util.regex.Pattern;

public class IfTestPattern extends IfTest {
	public final static int PT_EQUAL = 0;
	public final static int PT_PATTERN = 1;
	public final static int PT_FIND = 2;
	
	int PatternType= PT_EQUAL;
	Pattern pattern = null;
	
	public IfTestPattern(MsgField field, int operator, Object value, int patType) {
		super(field, operator, value);
		
		PatternType = patType;
		
		// A null value throws inside the try and is rethrown as IllegalArgumentException, the same
		// as a bad expression.
		if(PatternType == PT_PATTERN) {
			try {
				// MULTILINE lets ^ and $ match at line breaks. A compile error is rejected here,
				// so pattern is never left null.
				pattern = Pattern.compile(value.toString(), Pattern.MULTILINE);
				System.out.println("PATTERN IF COMPILE " + value);
			} catch(Exception ex) {
				throw new IllegalArgumentException("Invalid pattern: " + value, ex);
			}
		} else if(PatternType == PT_FIND) {
			System.out.println("FIND IF .. " + value);
		} else {
			System.out.println("NORMAL IF .. " + value);
		}
	}
	 
	@Override
	public boolean test(Dictionary dic) {
		if(PatternType == PT_PATTERN) {
			String rv = field.getString(dic);
			// As in the parent, a missing dictionary field fails under both operators.
			if(rv == null) return false;
			
			if(operator == EQUAL) {		
				return pattern.matcher(rv).matches();
			} else {		
				return !pattern.matcher(rv).matches();
			}
		} else if(PatternType == PT_FIND) {
			String rv = field.getString(dic);
			if(rv == null) return false;
			
			if(operator == EQUAL) {
				// The literal's toString is searched for, so AB passes against XABY with EQUAL.
				return rv.indexOf(value.toString()) >= 0;
			} else {
				return rv.indexOf(value.toString()) < 0;
			}
		} else {
			return super.test(dic);
		}
	}

	@Override
	public boolean test(byte[] data, int startIdx) {
		if(PatternType == PT_PATTERN) {
			String rv = field.getString(data, startIdx);
			
			if(operator == EQUAL) {
				// The match result is printed to standard output, then the match is run again for
				// the return value.
				System.out.println(rv + " =="+ pattern.matcher(rv).matches());
				
				return pattern.matcher(rv).matches();
			} else {
				System.out.println(rv + " !="+ pattern.matcher(rv).matches());
				
				return !pattern.matcher(rv).matches();
			}
		} else if(PatternType == PT_FIND) {
			String rv = field.getString(data, startIdx);
			if(operator == EQUAL) {
				return rv.indexOf(value.toString()) >= 0;
			} else {
				return rv.indexOf(value.toString()) < 0;
			}
		} else {
			return super.test(data, startIdx);
		}
	}	
}
