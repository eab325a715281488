/*
 * Encodes a number into a short code under one domain's checksum and decodes it back; decoding the
 * same code with another domain's checksum gives -1.
 */
package com.rentavo.m1.shorturl;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ShortURLTest {

	@Test
	public void shortUrlRoundTripAndWrongDomain() {
		int cs = ShortURL.checksumDomain("shortlink.example");
		String code = ShortURL.createShortUrl(cs, 916132832L);
		assertEquals(916132832L, ShortURL.decodeShortUrl(cs, code));
		assertEquals(-1, ShortURL.decodeShortUrl(ShortURL.checksumDomain("other.example"), code));
	}
}
