package com.rentavo.m1.util;

import org.apache.commons.codec.binary.Base64;

/**
 * Base64 인코딩/디코딩 (commons-codec). 결과는 한 줄이다.
 */
public class Base64Tool {

	/** 패딩('=') 포함. */
	public static String encodeBase64String(byte[] data) {
		return encodeBase64String(data, false);
	}

	/** null 이나 빈 입력은 빈 문자열이다. */
	public static String encodeBase64String(byte[] data, boolean withoutPadding) {
		String s = data == null ? "" : Base64.encodeBase64String(data);
		return withoutPadding ? s.replace("=", "") : s;
	}

	/** URL-safe 알파벳('-', '_'). */
	public static String encodeBase64UrlString(byte[] data, boolean withoutPadding) {
		return encodeBase64String(data, withoutPadding).replace('+', '-').replace('/', '_');
	}

	/** 표준, URL-safe, 패딩 없는 입력 모두 받는다. */
	public static byte[] decodeBase64(String data) {
		return Base64.decodeBase64(data);
	}
}
