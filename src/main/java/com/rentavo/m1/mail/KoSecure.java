/*
 * Demo that builds a SEED_CBC_PKCS5 object from two string arguments, calls encryptCBC on a fixed
 * text several hundred characters long, and prints the returned string.
 */
package com.rentavo.m1.mail;

import com.odinue.cipher.SEED_CBC_PKCS5;

public class KoSecure {

	public static void main(String[] args) {
		SEED_CBC_PKCS5 cipher = new SEED_CBC_PKCS5("YOUR_KEY", "1.0");
		String encoded = cipher.encryptCBC("This is a plain text sample.This is a plain text sampleThis is a plain text sampleThis is a plain text sampleThis is a plain text sampleThis is a plain text sampleThis is a plain text sampleThis is a plain text sampleThis is a plain text sampleThis is a plain text sampleThis is a plain text sampleThis is a plain text sampleThis is a plain text sampleThis is a plain text sampleThis is a plain text sampleThis is a plain text sampleThis is a plain text sampleThis is a plain text sampleThis is a plain text sampleThis is a plain text sampleThis is a plain text sampleThis is a plain text sampleThis is a plain text sampleThis is a plain text sample");
		System.out.println(encoded);
	}

}
