package com.rentavo.m1.as;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rentavo.m1.frwx.process.TaskManager;
import com.rentavo.m1.ipc.IPCFunctions;

import java.net.URI;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Hosts A and B of config/m1.properties in one JVM: TaskManagers ASMGR_A and ASMGR_B run the
 * ActiveShareAgent tasks ASA (127.0.0.1:24041) and ASB (:24042); each host's caller gets its
 * ActiveShareService through getInstance (-Dm1.activeshare=SVA, then SVB).
 */
public class ActiveShareTest {
	static ActiveShareService a, b;
	static final String RUN = Long.toString(System.nanoTime(), 36);

	@BeforeClass
	public static void startHosts() throws InterruptedException {
		TaskManager.doTaskMgr("ASMGR_A");
		TaskManager.doTaskMgr("ASMGR_B");
		System.setProperty("m1.activeshare", "SVA");
		a = ActiveShareService.getInstance();
		ActiveShareService.acs = null;	// one singleton per host
		System.setProperty("m1.activeshare", "SVB");
		b = ActiveShareService.getInstance();
		loaded(a);
		loaded(b);
	}

	/** a service makes its readers on its own thread (get throws until then); they load the rings */
	static void loaded(ActiveShareService s) throws InterruptedException {
		for (int i = 0; i < 300; i++, Thread.sleep(100))
			try {
				s.get("");
				if (s.getAllisNotFirst())
					return;
			} catch (NullPointerException noReaderYet) {
			}
	}

	static boolean arrives(ActiveShareService s, String key) throws InterruptedException {
		for (int i = 0; i < 300 && s.get(key) == null; i++)
			Thread.sleep(100);
		return s.get(key) != null;
	}

	@Test
	public void keyPutOnOneHostReachesTheOther() throws Exception {
		b.put("P" + RUN, "V");
		assertTrue(arrives(a, "P" + RUN));
	}

	/** the value put on one host is what get returns on the other and on a service started later */
	@Test
	public void putValueReachesTheOtherHostAndALaterStart() throws Exception {
		b.put("V" + RUN, "VAL");
		assertTrue(arrives(a, "V" + RUN));
		assertEquals("VAL", a.get("V" + RUN));
		ActiveShareService later = new ActiveShareService("SVB");
		new Thread(later).start();
		loaded(later);
		assertEquals("VAL", later.get("V" + RUN));
		later.stop();
	}

	@Test
	public void keyCheckedOnOneHostIsADuplicateOnTheOther() throws Exception {
		assertFalse(a.isDupKey("D" + RUN));
		assertTrue(a.isDupKey("D" + RUN));
		assertTrue(arrives(b, "D" + RUN));
		assertTrue(b.isDupKey("D" + RUN));
		assertFalse(b.isDupKey("E" + RUN));
	}

	@Test
	public void emptyRingAtStartRegistersNoKey() {
		assertNull(a.get(""));
		assertNull(b.get(""));
	}

	/**
	 * a client of A connecting again (as after a restart) sends all that AS_A holds, so keys put while
	 * it was down reach B, and does not fill AS_A from B
	 */
	@Test
	public void reconnectResendsTheRingWithoutSync() throws Exception {
		a.put("R" + RUN, "V");
		assertTrue(arrives(b, "R" + RUN));
		int local = IPCFunctions.channelByName("AS_A"), copy = IPCFunctions.channelByName("AS_A_AT_B");
		long written = IPCFunctions.gcount(local), copied = IPCFunctions.gcount(copy);
		Q2TcpClient c = new Q2TcpClient(new URI("sync://AS_A@127.0.0.1:24042/AS_A_AT_B"), "QCL", 3);
		c.init();
		c.setDaemon(true);
		c.start();
		Thread.sleep(2000);	// a sync from B would have filled AS_A by now
		for (int i = 0; i < 100 && IPCFunctions.gcount(copy) < copied + IPCFunctions.pcount(local); i++)
			Thread.sleep(200);
		assertEquals(written, IPCFunctions.gcount(local));
		assertEquals(copied + IPCFunctions.pcount(local), IPCFunctions.gcount(copy));
	}
}
