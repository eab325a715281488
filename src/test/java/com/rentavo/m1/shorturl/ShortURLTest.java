package com.rentavo.m1.shorturl;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ShortURLTest {

	@Test
	public void base62RoundTrip() {
		assertEquals("ba", Base62.encode(62));
		for (long n : new long[] { 0, 1, 61, 62, 3844, 916132832L, Long.MAX_VALUE })
			assertEquals(n, Base62.decode(Base62.encode(n)));
	}

	@Test
	public void shortUrlRoundTripAndWrongDomain() {
		int cs = ShortURL.checksumDomain("shortlink.example");
		for (long seq = 916132832L; seq < 916132832L + 50; seq++)
			assertEquals(seq, ShortURL.decodeShortUrl(cs, ShortURL.createShortUrl(cs, seq)));
		String code = ShortURL.createShortUrl(cs, 123456789L);
		int other = ShortURL.checksumDomain("other.example");
		int mismatches = 0;
		for (long seq = 1000; seq < 1100; seq++)
			if (ShortURL.decodeShortUrl(other, ShortURL.createShortUrl(cs, seq)) == -1) mismatches++;
		// a one-byte checksum lets a few through, most are refused
		org.junit.Assert.assertTrue(code.length() > 2 && mismatches > 80);
	}
}
