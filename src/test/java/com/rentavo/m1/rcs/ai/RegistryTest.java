/*
 * Checks MRegistry (64-bit values) and MRegistryEx (32-bit slots per key): entries a main writes
 * in another JVM are read here, and in-process calls check bit edges, and/or, arrays and the
 * bucket statistics. runMain is also used by other tests to run a main in a second JVM.
 */
package com.rentavo.m1.rcs.ai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class RegistryTest {

	/** runs main in a second JVM on the same class and library path; returns its output */
	public static String runMain(Class<?> main, String... args) throws Exception {
		// The child uses this JVM's java binary, class path and native library path, so it loads
		// the same classes and native code.
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
			"-cp", System.getProperty("java.class.path"),
			"-Djava.library.path=" + System.getProperty("java.library.path"), main.getName()));
		cmd.addAll(Arrays.asList(args));
		// Standard error is merged into standard output, and the stream is read to its end before
		// waitFor so the child cannot stall on a full pipe.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		// A non-zero exit fails with the child's whole output as the message.
		assertEquals(out, 0, p.waitFor());
		return out;
	}

	@Test
	public void mainSetsWhatThisProcessReads() throws Exception {
		runMain(MRegistry.class);
		// odd bits 1..39, then bits 8..10 = 110
		assertEquals(0xAAAAAAAEAAL, MRegistry.get(48024049));
		// Bits 8..15 of the value form 0xAE, whose low three bits 110 give 6.
		assertEquals(6, MRegistry.getbits(48024049, 8, 10));
	}

	@Test
	public void exMainSetsWhatThisProcessReads() throws Exception {
		runMain(MRegistryEx.class);
		// slot 0: odd bits 1..31, then bits 8..10 = 110; slot 1: bit 1; slots past entryValueCount refused
		assertArrayEquals(new int[] { 0xAAAAAEAA, 2 }, MRegistryEx.getArray(48024049, null));
		assertEquals(0xAAAAAEAAL, MRegistryEx.get(48024049));
	}

	@Test
	public void bitEdges() {
		MRegistry.set(11, 0);
		// setbit returns the whole new value: bit 63 alone on zero is Long.MIN_VALUE, and adding
		// bit 0 makes MIN_VALUE | 1.
		assertEquals(Long.MIN_VALUE, MRegistry.setbit(11, 63, 1));
		assertEquals(Long.MIN_VALUE | 1, MRegistry.setbit(11, 0, 1));
		// Bit 64 lies outside 0..63 and yields -1 rather than wrapping.
		assertEquals(-1, MRegistry.getbit(11, 64));
		MRegistryEx.set(11, 0);
		assertEquals(0x80000000L, MRegistryEx.setbit(11, 31, 1));
		assertEquals(1, MRegistryEx.getbit(11, 31));
		// MRegistryEx refuses bit 32 and slot 2 with -2, while a negative key gives -1 from get
		// and null from the two-argument getArray.
		assertEquals(-2, MRegistryEx.getbit(11, 32));
		assertEquals(-2, MRegistryEx.get(11, 2));
		assertEquals(-1, MRegistryEx.get(-7));
		assertNull(MRegistryEx.getArray(-7, null));
		// Bit 31 of an int is the sign bit, so Integer.MIN_VALUE has only it set.
		assertEquals(1, Bitwise.get(Integer.MIN_VALUE, 31));
		assertEquals(Integer.MIN_VALUE, Bitwise.set(0, 31));
		assertEquals(1, Bitwise.get(1, 0));
	}

	@Test
	public void andOrArraysAndBucketsAgreeWithStat() throws Exception {
		MRegistry.set(12, 0x0F);
		assertEquals(0x10F, MRegistry.or(12, 0x100));
		assertEquals(0x100, MRegistry.and(12, 0x1F0));
		// setArray returns the stored slots, negative ints included, and queryArray reads them
		// back unchanged.
		assertArrayEquals(new int[] { 7, -9 }, MRegistryEx.setArray(12, new int[] { 7, -9 }));
		assertArrayEquals(new int[] { 7, -9 }, MRegistryEx.queryArray(12));
		// Unlike the two-argument form, the one-argument getArray throws on a negative key.
		try {
			MRegistryEx.getArray(-7);
			fail();
		} catch (Exception e) {
		}
		// A nanoTime value is unlikely to be stored already, so finding it proves the bucket scan
		// reaches key 13.
		long t = System.nanoTime(), size = 0, sizeEx = 0;
		MRegistry.set(13, t);
		MRegistryEx.set(13, 1, (int) t);
		boolean seen = false, seenEx = false;
		for (int b = 0; b < MRegistry.buckets(); b++) {
			long[] v = MRegistry.bucketValues(b), vx = MRegistryEx.bucketValues(b, 1);
			assertEquals(MRegistry.stat(b)[1], v.length);
			assertEquals(MRegistryEx.stat(b)[1], vx.length);
			size += v.length;
			sizeEx += vx.length;
			seen |= Arrays.stream(v).anyMatch(x -> x == t);
			// Slot values come back as unsigned longs, so the int is masked before comparing; an
			// int of -1 reads as 4294967295.
			seenEx |= Arrays.stream(vx).anyMatch(x -> x == ((int) t & 0xFFFFFFFFL));
		}
		assertNotNull(MRegistry.stat(MRegistry.buckets() - 1));
		// stat takes bucket indexes 0..buckets()-1 and returns null one past the end.
		assertNull(MRegistry.stat(MRegistry.buckets()));
		assertEquals(MRegistry.buckets(), MRegistryEx.buckets());
		// Summed bucket lengths must equal size(), so no entry lies outside the buckets.
		assertEquals(size, MRegistry.size());
		assertEquals(sizeEx, MRegistryEx.size());
		assertTrue(seen && seenEx);
	}
}
