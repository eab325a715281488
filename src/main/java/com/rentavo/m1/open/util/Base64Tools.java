/*
 * Turns text or bytes into Base64 strings, standard or URL-safe, with padding stripped by default.
 * The String overloads first convert text to bytes in the named charset, where an empty name means
 * the platform default. Every path then goes through base64Encode(byte[], boolean), and the
 * URL-safe variants rewrite its output one character at a time. Charset failures are printed, not
 * thrown. The main method signs a token with HMAC-SHA256 to demonstrate the URL-safe encoding.
 */
package com.rentavo.m1.open.util;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

@Deprecated
public class Base64Tools{
	
	/**
	 * Padding is dropped by default, so "a" encodes to "YQ" instead of "YQ==".
	 */
	public static String base64Encode(String text){
		return base64Encode(text, true);
	}
	
	public static String base64Encode(String text, boolean withoutPadding){
		return base64Encode(text, "", withoutPadding);
	}

	public static String base64Encode(String text, String charsetName, boolean withoutPadding){
		// A null charset name throws NullPointerException because equals is called on it.
		String charSet = charsetName.equals("") ? Charset.defaultCharset().toString() : charsetName;
		byte[] byteText = new byte[0];
		try {
			byteText = text.getBytes(charSet);
		} catch (UnsupportedEncodingException e) {
			// byteText stays empty here, so an unknown charset makes the method return "" instead
			// of failing.
			e.printStackTrace();
		}
		return base64Encode(byteText, withoutPadding);
	}

	public static String base64Encode(byte[] text){
		return base64Encode(text, true);
	}

	public static String base64Encode(byte[] text, boolean withoutPadding){
		String encodedText = Base64.encodeBase64String(text);
		if(withoutPadding){
			encodedText = encodedText.replaceAll("=", "");
		}
		
		// Removes CRLF and LF separators so the result is a single line.
		return encodedText.replaceAll("\r\n", "").replaceAll("\n", "");
	}

	
	public static String base64UrlEncode(String text, boolean withoutPadding){
		return base64UrlEncode(text, "", withoutPadding);
	}
	
	public static String base64UrlEncode(String text, String charsetName, boolean withoutPadding){
		String charSet = charsetName.equals("") ? Charset.defaultCharset().toString() : charsetName;
		String encodedText = "";
		
		try {
			// The charset is used twice: to encode the input text and to read back the ASCII
			// Base64 string.
			encodedText = base64Encode(text.getBytes(charSet), withoutPadding);

			// switch to the URL-safe alphabet
			byte[] encode = encodedText.getBytes(charSet);
			// Example: bytes 0xFB 0xFF encode to "+/8=", become "+/8" without padding, and this
			// loop turns that into "-_8".
			for(int i=0;i<encode.length;i++){
				if(encode[i] == '+'){
					encode[i] = '-';
				}else if(encode[i] == '/'){
					encode[i] = '_';
				}
			}

			encodedText = new String(encode, charSet);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return encodedText;
	}
	
	public static String base64UrlEncode(byte[] text, boolean withoutPadding){
		return base64UrlEncode(text, "", withoutPadding);
	}
	
	public static String base64UrlEncode(byte[] text, String charsetName, boolean withoutPadding){
		// Here the charset only round-trips the ASCII Base64 text, and the input bytes are encoded
		// as given.
		String charSet = charsetName.equals("") ? Charset.defaultCharset().toString() : charsetName;
		String encodedText = "";
		
		encodedText = base64Encode(text, withoutPadding);

		// switch to the URL-safe alphabet
		try {
			byte[] encode = encodedText.getBytes(charSet);
			for(int i=0;i<encode.length;i++){
				if(encode[i] == '+'){
					encode[i] = '-';
				}else if(encode[i] == '/'){
					encode[i] = '_';
				}
			}

			encodedText = new String(encode, charSet);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return encodedText;
	}

	public static void main(String[] args) throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException{
		String plainText = "abcdefgefg1234567890\uac00\ub098\ub2e4\ub77c\ub9c8flakjdlfjlajflkjasdlfjasldfjal";
		
		// Both calls use the default charset and drop padding, so the two printed lines differ
		// only in the characters for 62 and 63.
		String base64Text = Base64Tools.base64Encode(plainText.getBytes());
		String base64UrlText = Base64Tools.base64UrlEncode(plainText.toString(), true);
		System.out.println(base64Text);
		System.out.println(base64UrlText);
		System.out.println(Charset.defaultCharset().toString());
				
		String charsetName = "UTF-8";
		charsetName = charsetName.equals("") ? Charset.defaultCharset().toString() : charsetName;

		String token = "eyJhbGciOiJIUzI1NiJ9Cg.eyJpc3MiOiJzbW1zLnNoaW5oYW5kcy5jb20iLAoidHlwIjoiSldUIiwKInNJcCI6IiouKi4qLioiLAoiZXhwIjoiMTc5NjAxNTI2MiJ9Cg";
		
		String alg = "HmacSHA256";
		byte[] hash = "SECRET_KEY_PLACEHOLDER".getBytes(charsetName);
		Mac sha256Hmac  = Mac.getInstance(alg);
		
		
		SecretKeySpec sKey = new SecretKeySpec(hash, alg);
		sha256Hmac.init(sKey);
		
		// The URL-safe, unpadded HMAC of the token bytes is appended after a "." separator.
		byte[] singedBytes = sha256Hmac.doFinal(token.getBytes(charsetName));
		String signature = base64UrlEncode(singedBytes, true);
		
		token = token + "." + signature;

		System.out.println(signature);
		System.out.println(base64Encode(singedBytes));
	}
}
