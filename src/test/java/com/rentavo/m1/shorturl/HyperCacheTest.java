/*
 * Stores a URL under index 3 in this JVM and reads it back through HyperCache's main "get 3" in
 * another JVM; a 529-character URL is refused with -2.
 */
package com.rentavo.m1.shorturl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.rentavo.m1.rcs.ai.RegistryTest;

public class HyperCacheTest {

	@Test
	public void putHereGetInAnotherProcess() throws Exception {
		String url = "http://127.0.0.1/s/" + System.nanoTime();
		assertEquals(0, HyperCache.put(3, url));
		assertTrue(RegistryTest.runMain(HyperCache.class, "get", "3").endsWith(url + "\n"));
	}

	@Test
	public void urlTooLongIsRefused() {
		assertEquals(-2, HyperCache.put(4, "http://127.0.0.1/" + "x".repeat(512)));
	}
}
