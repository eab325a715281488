package com.rentavo.m1.activeshare;

import static org.junit.Assert.assertTrue;

import com.rentavo.m1.ipc.IPCActiveShare;

import java.io.IOException;

import org.junit.Test;

/**
 * Legacy agents LA (127.0.0.1:18091) and LB (:18092) of config/m1.properties, each started by its
 * main in a JVM of its own, LB first: a key that host A's ActiveShareService writes reaches B.
 */
public class ActiveShareAgentTest {
	static Process agent(String tag) throws IOException {
		return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Djava.library.path=" + System.getProperty("java.library.path"), ActiveShareAgent.class.getName(), tag)
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
	}

	@Test
	public void keyWrittenOnHostAReachesHostB() throws Exception {
		Process lb = agent("LB"), la = agent("LA");
		try {
			String key = String.format("%-20s", "L" + System.nanoTime());
			ActiveShareService.getInstance("LA", new ActiveShareService.DefaultLsnrSharedDataHandler()).writeLocal(key.getBytes());
			IPCActiveShare atB = new IPCActiveShare("LAS_A_AT_B", 0);
			byte[] buf = new byte[256];
			boolean found = false;
			for (long end = System.currentTimeMillis() + 20000; !found && System.currentTimeMillis() < end;) {
				int r = atB.readShareNext(buf, 0, buf.length, 500);
				found = r > 0 && new String(buf, 0, r).equals("0001  " + key);
			}
			assertTrue(found);
		} finally {
			la.destroy();
			lb.destroy();
		}
	}
}
