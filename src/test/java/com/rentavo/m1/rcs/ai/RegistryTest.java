package com.rentavo.m1.rcs.ai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class RegistryTest {

	/** runs main in a second JVM on the same class and library path; returns its output */
	public static String runMain(Class<?> main, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
			"-cp", System.getProperty("java.class.path"),
			"-Djava.library.path=" + System.getProperty("java.library.path"), main.getName()));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(out, 0, p.waitFor());
		return out;
	}

	@Test
	public void mainSetsWhatThisProcessReads() throws Exception {
		runMain(MRegistry.class);
		// odd bits 1..39, then bits 8..10 = 110
		assertEquals(0xAAAAAAAEAAL, MRegistry.get(48024049));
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
		assertEquals(Long.MIN_VALUE, MRegistry.setbit(11, 63, 1));
		assertEquals(Long.MIN_VALUE | 1, MRegistry.setbit(11, 0, 1));
		assertEquals(-1, MRegistry.getbit(11, 64));
		MRegistryEx.set(11, 0);
		assertEquals(0x80000000L, MRegistryEx.setbit(11, 31, 1));
		assertEquals(1, MRegistryEx.getbit(11, 31));
		assertEquals(-2, MRegistryEx.getbit(11, 32));
		assertEquals(-2, MRegistryEx.get(11, 2));
		assertEquals(-1, MRegistryEx.get(-7));
		assertNull(MRegistryEx.getArray(-7, null));
		assertEquals(1, Bitwise.get(Integer.MIN_VALUE, 31));
		assertEquals(Integer.MIN_VALUE, Bitwise.set(0, 31));
		assertEquals(1, Bitwise.get(1, 0));
	}
}
