package com.rentavo.m1.frwx.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rentavo.m1.db.SMSConnectionFactory;
import com.rentavo.m1.frwx.message.MSG_FWXHEADER;
import com.rentavo.m1.frwx.message.MSG_FWXREQUEST_BATCH;
import com.rentavo.m1.frwx.xconn.XMessage;
import com.rentavo.m1.frwx.xconn.mmapper.CBZ9999999Mapper;
import com.rentavo.m1.frwx.xconn.select.TypeCache;
import com.rentavo.m1.ipc.IPCFileQueue;
import com.rentavo.m1.ipc.IPCFunctions;
import com.rentavo.m1.ipc.IPCReader;
import com.rentavo.m1.ipc.IPCWriter;
import com.rentavo.m1.util.ClassProperties;
import com.rentavo.m1.util.TimeTool;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * XCenter (main, in a thread) loads the ratios of TSCBZSU19 (KT 3 : LD 1 for BKT1200001) into the
 * cache file and shared memory and alerts on the source backlog; XConnector XCN1 (main, in a
 * thread) then routes 200 records through CBZ9999999Mapper and ServiceRatioSelector.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class XCenterRouterTest {
	/**
	 * Number of records test a queues and test b expects to be routed.
	 */
	static final int N = 200;
	/**
	 * Readers on the two destination channels. They are opened once in startXCenter and closed in
	 * stop.
	 */
	static IPCReader kt = new IPCReader("KTSMT12001_Q"), ld = new IPCReader("LDSMT12001_Q");
	static TypeCache.TypeRatio tr;
	static Thread xcenter;
	/**
	 * Used only for its drain helpers and their shared buffer.
	 */
	TasksTest t = new TasksTest();

	/**
	 * Runs XCenter or XConnector main on a daemon thread, so that it does not keep the JVM alive
	 * after the tests. An exception is printed, not thrown.
	 */
	static Thread main(final boolean xcenter) {
		Thread th = new Thread() {
			public void run() {
				try {
					if (xcenter)
						XCenter.main(new String[] { "XCENTER" });
					else
						XConnector.main(new String[] { "XCN1" });
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		th.setDaemon(true);
		th.start();
		return th;
	}

	/** the alert SMS of TSCBZSU42 requested since from: "phone,sender,content;" a row */
	static String alerts(String from) throws Exception {
		Connection c = SMSConnectionFactory.getConnectionEx();
		try {
			// Rows are picked by comparing the request time column with the from value and ordered
			// by the registration serial.
			PreparedStatement ps = c.prepareStatement("select 휴대폰번호, 발신처전화번호, 메시지내용 from INST1.TSCBZSU42 where 발송요청일시 >= ? order by 등록일련번호");
			ps.setString(1, from);
			StringBuilder sb = new StringBuilder();
			for (ResultSet rs = ps.executeQuery(); rs.next();)
				sb.append(rs.getString(1)).append(',').append(rs.getString(2)).append(',').append(rs.getString(3)).append(';');
			return sb.toString();
		} finally {
			c.close();
		}
	}

	@BeforeClass
	public static void startXCenter() throws Exception {
		// Switches off the redirect of standard output by this system property.
		System.setProperty("m1.log.std.redirect", "off");
		// Creates the cache file's folder before XCenter writes the file.
		new File(ClassProperties.global.getProperty("com.rentavo.m1.frwx.cachefile")).getParentFile().mkdirs();
		TasksTest.rows();
		assertEquals(0, kt.open(1000));
		assertEquals(0, ld.open(1000));
		xcenter = main(true);
		// Waits up to 100 × 200 ms, about 20 s, until the type ratio is found and the KT channel's
		// ratio at its index reads 3.
		for (int i = 0; i < 100 && (tr == null || IPCFunctions.ratio(IPCFunctions.channelByName("KTSMT12001_Q"), tr.index) != 3); i++) {
			Thread.sleep(200);
			tr = new TypeCache().getTypeRatio("BKT1200001");
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		// Ends the XCenter thread and clears the loop flags of its monitor and alerter.
		xcenter.interrupt();
		XCenter.monitorm.bGogo = false;
		XCenter.alerter.gogo = false;
		kt.close();
		ld.close();
	}

	@Test
	public void a_xcenterCachesRatiosAndAlertsOnBacklog() throws Exception {
		// The LD side of the 3 : 1 split.
		assertEquals(1, IPCFunctions.ratio(IPCFunctions.channelByName("LDSMT12001_Q"), tr.index));
		// the cache file is saved by the 10 s refresh loop
		Properties cache = new Properties();
		// Reloads the cache file into the same Properties every 200 ms, for up to 150 tries or 30
		// s, until the KT ratio is saved.
		for (int i = 0; i < 150 && !"3".equals(cache.getProperty("ratio4x.B.BKT1200001.KTSMT12001.RATIO")); i++) {
			Thread.sleep(200);
			FileInputStream in = new FileInputStream(ClassProperties.global.getProperty("com.rentavo.m1.frwx.cachefile"));
			cache.load(in);
			in.close();
		}
		assertEquals("3", cache.getProperty("ratio4x.B.BKT1200001.KTSMT12001.RATIO"));
		assertEquals("hello $회원명", cache.getProperty("tmpl4g.91201.KTSMT12001.TEMPLATE"));

		// The source queue is emptied first, so XConnector later reads only these N records.
		IPCReader src = new IPCReader("XCN_T12");
		assertEquals(0, src.open(1000));
		t.drain(src);
		IPCWriter w = new IPCWriter("XCN_T12");
		assertEquals(0, w.open(1000));
		MSG_FWXHEADER hdr = new MSG_FWXHEADER();
		MSG_FWXREQUEST_BATCH req = new MSG_FWXREQUEST_BATCH();
		byte[] b = new byte[hdr.getSize() + req.getSize()];
		String now = TimeTool.ymdhms();
		for (int i = 0; i < N; i++) {
			// The sequence is "T12", the time without its first two digits, then 1000 + i. So each
			// record and each run has its own sequence, and i = 0 ends in 1000.
			hdr.setSeqLocal("T12" + now.substring(2) + (1000 + i));
			hdr.setFTrnCd("F_REQ_BTCH");
			hdr.setTrnCd("CBZ9999994");
			hdr.setErrCd("00");
			req.setBzIdnfr("BKT1200001");
			req.setMsgDstCd("SM");
			req.setCphnNo("0101111" + (1000 + i));
			req.setSndrTelno("0212345678");
			req.setTrnYms(now);
			req.setValdYms("000000000000");
			req.setPriOrdr("S");
			req.setMsgCtnt("ratio test " + i);
			hdr.toMessage(b, 0);
			req.toMessage(b, hdr.getSize());
			// Each write waits up to 1000 ms and must return 0.
			assertEquals(0, w.write(b, 0, b.length, 1000));
		}
		w.close();
		src.close();
		// the backlog monitor (overflow, threshold 100) alerts the admin phone of m1.admin.alert.phone.*
		new IPCFileQueue("alert", false).write(0, "T12 alert record".getBytes(), 0, 16);
		// two XCenter threads send them, each polling once a second
		String alerts = alerts(now);
		// Queries again every 200 ms, up to 50 times, until both alerts appear.
		for (int i = 0; i < 50 && !(alerts.contains("T12 alert record") && alerts.contains("[M1-overflow]")); i++, alerts = alerts(now))
			Thread.sleep(200);
		// The overflow alert goes to the phone ending in 1 and the queued alert record to the
		// phone ending in 0.
		assertTrue(alerts, alerts.contains("01000000001,0200000000,[M1-overflow] XCN1-source 잔량 "));
		assertTrue(alerts, alerts.contains("01000000000,0200000000,T12 alert record;"));
	}

	@Test
	public void b_routerSplitsByTheRatiosOfXCenter() throws Exception {
		IPCFileQueue dbx = new IPCFileQueue("DBX_XCN1");
		// Emptied so that the count below covers only this run.
		t.drain(dbx);
		for (IPCReader r : new IPCReader[] { kt, ld }) {
			t.drain(r);
			// The per-channel counts at the type's index are reset before routing, so the split
			// starts from zero.
			IPCFunctions.resetPCountFor(IPCFunctions.channelByName(r.getName()), tr.index);
		}
		main(false);
		int nkt = 0, nld = 0;
		// Polls every 100 ms, for up to 150 tries or 15 s, until all N records arrived on the two
		// channels.
		for (int i = 0; i < 150 && nkt + nld < N; i++) {
			kt.touch();
			ld.touch();
			nkt += t.drain(kt).size();
			nld += t.drain(ld).size();
			Thread.sleep(100);
		}
		// The router is stopped and its thread joined, so it does not run on into test c.
		XConnector.router.stop();
		XConnector.thrRouter.join(5000);
		assertEquals(N, nkt + nld);
		// The 3 : 1 ratio gives 3 × 200 / 4 = 150 records for KT, and up to 2 records either way
		// are allowed.
		assertTrue(nkt + ":" + nld, Math.abs(nkt - 3 * N / 4) <= 2);
		// Every routed record is also written once to DBX_XCN1.
		assertEquals(N, t.drain(dbx).size());
	}

	/** past the mapper's 1500-key cap the current send-server key is still recorded, so a repeat is refused */
	@Test
	public void c_repeatedKeyPastTheCapIsRefused() throws Exception {
		CBZ9999999Mapper m = new CBZ9999999Mapper();
		MSG_FWXHEADER hdr = new MSG_FWXHEADER();
		MSG_FWXREQUEST_BATCH req = new MSG_FWXREQUEST_BATCH();
		XMessage x = null;
		// Runs 1503 messages. Sequences are P0 to P1501, so i = 1502 repeats P1501 after 1502
		// distinct keys, past the cap of 1500.
		for (int i = 0; i <= 1502; i++) {
			hdr.setSeqLocal("P" + Math.min(i, 1501));
			hdr.setTrnCd("CBZ9999995");
			hdr.setErrCd("00");
			req.setSendPshistIdnfr("E" + i);
			req.setBzIdnfr("BKT1200001");
			req.setMsgDstCd("SM");
			req.setCphnNo("010" + (20000000 + i));
			req.setSndrTelno("0212345678");
			req.setTrnYms(TimeTool.ymdhms());
			req.setValdYms("000000000000");
			x = new XMessage();
			x.src = new byte[hdr.getSize() + req.getSize()];
			x.srcLength = x.src.length;
			hdr.toMessage(x.src, 0);
			req.toMessage(x.src, hdr.getSize());
			// Every message is accepted except the last, the repeated key.
			assertEquals(i < 1502, m.mapMessage(x));
			m.endMessage(x);
		}
		// The refused message carries error code -4.
		assertEquals(-4, x.errCode);
	}
}
