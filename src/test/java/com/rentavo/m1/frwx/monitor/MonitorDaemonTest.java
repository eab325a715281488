package com.rentavo.m1.frwx.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rentavo.m1.ipc.IPCFileQueue;
import com.rentavo.m1.ipc.IPCReader;
import com.rentavo.m1.ipc.IPCWriter;
import com.rentavo.m1.util.ClassProperties;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * MonitorDaemon with the shipped bundle config/m1_monitors.properties (queue MON_Q, monitors
 * remains and traffic, receiver admin); the alert file queue SYS_ALERT is put in a temporary folder.
 */
public class MonitorDaemonTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	byte[] buf = new byte[4096];

	/** an empty channel q, opened for writing */
	static IPCWriter emptied(String q) {
		IPCWriter w = new IPCWriter(q);
		assertEquals(0, w.open(3000));
		drain(q);
		return w;
	}

	static void drain(String q) {
		IPCReader r = new IPCReader(q);
		assertEquals(0, r.open(1000));
		while (r.read(new byte[256], 0, 256, 0) >= 0)
			;
		r.close();
	}

	@Test
	public void stuckQueueRaisesRemainsAlertAndNoTrafficAlert() throws Exception {
		ClassProperties.global.setProperty(IPCFileQueue.class.getName() + ".bufpath.SYS_ALERT", tmp.getRoot().getPath());
		IPCWriter w = emptied("MON_Q");
		for (int i = 0; i < 12; i++)
			assertEquals(0, w.write(0, "stuck".getBytes(), 0, 5, 1000));
		new MonitorDaemon().start();

		IPCFileQueue alerts = new IPCFileQueue("SYS_ALERT", false);
		long t = 0;
		for (int i = 0; i < 100 && t <= 0; i++, Thread.sleep(100))
			t = alerts.read(buf, 0, buf.length);
		drain("MON_Q");
		w.close();
		String all = "";
		for (long n = t; n > 0; n = alerts.readNext(t, buf, 0, buf.length))
			all += new String(buf, 0, alerts.readBytes(n));
		alerts.readCommit(t);
		assertTrue(all, all.contains("F_REQ") && all.contains("01000000000") && all.contains("MON_Q.remains(1000ms*3) checked by 10.0"));
		assertFalse(all, all.contains("MON_Q.traffic"));
		Thread.sleep(1500); // a poll that began before the drain has finished
		ClassProperties.global.remove(IPCFileQueue.class.getName() + ".bufpath.SYS_ALERT");
	}

	@Test
	public void onChangeReportsOnlyTheSwitchFromTheBaseline() {
		IPCWriter w = emptied("MON_Q");
		MqMonitor m = new MqMonitor();
		assertTrue(m.config("MON_Q", "remains"));
		m.setOnChange(true);
		String polls = "";
		for (int i = 0; i < 9; i++) {
			if (i == 3)
				for (int n = 0; n < 10; n++)
					w.write(0, "x".getBytes(), 0, 1, 1000);
			polls += m.doMonitor() ? "R" : "-";
		}
		drain("MON_Q");
		w.close();
		// 3 empty polls set the baseline, 3 full ones report the switch, 3 more stay quiet
		assertEquals("-----R---", polls);
	}
}
