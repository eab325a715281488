package com.rentavo.m1.activeshare;

import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;

/**
 * Legacy agents LA (127.0.0.1:18091) and LB (:18092) of config/m1.properties, each started by its
 * main in a JVM of its own, LB first: a key that host A's ActiveShareService writes is a duplicate on B,
 * also after B's server has rejected a record of A (a key with extra text) and closed the link.
 */
public class ActiveShareAgentTest {
	static Process agent(String tag) throws IOException {
		return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Djava.library.path=" + System.getProperty("java.library.path"), ActiveShareAgent.class.getName(), tag)
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
	}

	@Test
	public void keyWrittenOnHostAAfterARejectedRecordIsADuplicateOnHostB() throws Exception {
		Process lb = agent("LB"), la = agent("LA");
		try {
			ActiveShareService a = ActiveShareService.getInstance("LA", new ActiveShareService.DefaultLsnrSharedDataHandler());
			a.writeLocal(String.format("%-20s and more", "X" + System.nanoTime()).getBytes());
			byte[] key = String.format("%-20s", "L" + System.nanoTime()).getBytes();
			ActiveShareService b = ActiveShareService.getInstance("LB", new ActiveShareService.DefaultLsnrSharedDataHandler());
			for (long end = System.currentTimeMillis() + 20000; !b.checkRemote(key) && System.currentTimeMillis() < end;) {
				a.writeLocal(key);	// a record written while the sender finds the link closed is lost
				Thread.sleep(500);
			}
			assertTrue(b.writeLocal(key));
		} finally {
			la.destroy();
			lb.destroy();
		}
	}
}
