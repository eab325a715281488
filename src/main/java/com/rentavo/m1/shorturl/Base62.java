/*
 * Converts non-negative longs to and from base-62 strings. The digit order is lowercase letters,
 * then uppercase letters, then digits. The static block builds the digit array, a reverse lookup
 * table and the powers of 62 that decode reads by position.
 */
package com.rentavo.m1.shorturl;

public class Base62 
{
	public static final String DECODE_STR		= "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	private static final char ENCODE_CHARS[]	= new char[DECODE_STR.length()];
	private static final long MAX_ENCODING_SIZE	= 20; 
	private static final char DECODE_TABLE[] 	= new char[256];
	// DECODE_BASE_NUMBER[i] holds 62^i, the weight of the i-th digit from the right
	private static final long DECODE_BASE_NUMBER[] 		= new long[(int)MAX_ENCODING_SIZE];

	static {
		for(int i=0; i< DECODE_STR.length(); i++) { ENCODE_CHARS[i] = DECODE_STR.charAt(i); }
		// Indexed by character code, giving that character's digit value; characters outside the
		// alphabet keep the default 0.
		for(int i=0; i< ENCODE_CHARS.length; i++) { DECODE_TABLE[ENCODE_CHARS[i]] = (char)i; }
		for(int i=0; i< DECODE_BASE_NUMBER.length; i++) {
			DECODE_BASE_NUMBER[i]=MyPow(ENCODE_CHARS.length, i);		
		}
	}
	
	/**
	 * Multiplies the base into itself aIndex-1 times, e.g. (62, 2) gives 3844; an index of 0 or
	 * less returns 1.
	 */
	private static long MyPow(long aBase, long aIndex) {
		long ret = aBase;
		for(long i=aIndex-1; i>0; i--) ret = ret *aBase;
		return (aIndex-1<0)?1:ret;
	}
	public static String encode(long aNumber) {
		StringBuilder ret = new StringBuilder();
		int number = 0;
		
		// Needed because the loop below emits nothing for zero; negative input also skips the loop
		// and returns an empty string.
		if(aNumber == 0) return String.valueOf(ENCODE_CHARS[0]);
		// Digits come out least significant first, e.g. 62 appends 'a' then 'b', and the reverse
		// turns this into "ba".
		while(aNumber > 0) {
			number = (int)(aNumber % ENCODE_CHARS.length);
			aNumber = aNumber / ENCODE_CHARS.length;
			ret.append(ENCODE_CHARS[number]);
		}
		
		return ret.reverse().toString();
	}
	
	public static long decode(String aText) {
		// Reversing makes index i line up with weight 62^i, so "baa" becomes "aab" and decodes as
		// 1 * 3844 = 3844.
		String decodeOrg = new StringBuilder(aText).reverse().toString();
		int len=decodeOrg.length();
		long decoded = 0L, rec = 0L;
		
		for(int i=0; i<len; i++) {
			rec = DECODE_TABLE[decodeOrg.charAt(i)];
			decoded += rec * DECODE_BASE_NUMBER[i];
		}
		return decoded;
	}
	
	public static void main(String[] aArgs) {
		System.out.printf("0: %s\n", encode(0));
		System.out.printf("1: %s\n", encode(1));
		System.out.printf("62: %s\n", encode(62));

		System.out.printf("99: %d\n", decode("99"));
		System.out.printf("99: %d\n", decode("baa"));
		
	}
}
