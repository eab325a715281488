/*
 * Runs each task manager configuration against the test database and the IPC queues, then checks
 * the rows and queued records it left behind. The helper sql flattens a query into "col,col;"
 * text. The helper rows reloads the fixture script. The helper run resets the static TaskManager
 * state, starts a manager, polls a completion check and stops every task. The two drain overloads
 * empty a file queue or a reader through the shared buf. Queues keep their files between runs, so
 * each test drains the queues it reads before writing to them.
 */
package com.rentavo.m1.frwx.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rentavo.m1.db.SMSConnectionFactory;
import com.rentavo.m1.frwx.message.MSG_FWXHEADER;
import com.rentavo.m1.frwx.message.MSG_FWXREQUEST_BATCH;
import com.rentavo.m1.frwx.message.MSG_FWXREQUEST_BATCH_MMS;
import com.rentavo.m1.frwx.message.MSG_FWXRESULT;
import com.rentavo.m1.frwx.task.MonitorTaskSU31;
import com.rentavo.m1.frwx.task.Q2DBTaskAcptRslt;
import com.rentavo.m1.ipc.IPCFileQueue;
import com.rentavo.m1.ipc.IPCFunctions;
import com.rentavo.m1.ipc.IPCReader;
import com.rentavo.m1.ipc.IPCWriter;
import com.rentavo.m1.mo.message.MSG_FWXREQUESTMO;
import com.rentavo.m1.util.ClassProperties;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/**
 * One task family a test, each run by TaskManager with its tag in config/m1.properties
 * (MGR_DB2Q, MGR_Q2DB, MGR_Q2Q, MGRT) on the rows of src/test/resources/frwx/rows.sql.
 * Queues are emptied first, so the tests can run again on the same segment and files.
 */
public class TasksTest {
	/**
	 * Shared by both drain overloads and passed as the maximum length of every read, so the drains
	 * must not run on two threads at once.
	 */
	byte[] buf = new byte[8192];

	/**
	 * Opens a fresh connection for each call and closes it in finally, even when the query fails.
	 * Columns are joined by "," and each row ends with ";", so one row holding the count 2 gives
	 * "2;" and an empty result gives "". A null column is appended as "null".
	 */
	static String sql(String q) throws Exception {
		Connection c = SMSConnectionFactory.getConnectionEx();
		try {
			ResultSet rs = c.createStatement().executeQuery(q);
			StringBuilder sb = new StringBuilder();
			while (rs.next())
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					sb.append(rs.getString(i)).append(i < rs.getMetaData().getColumnCount() ? "," : ";");
			return sb.toString();
		} finally {
			c.close();
		}
	}

	/**
	 * Reloads the fixture rows through the database's RUNSCRIPT from the classpath, so each test
	 * starts from the same rows.
	 */
	static void rows() throws Exception {
		Connection c = SMSConnectionFactory.getConnectionEx();
		c.createStatement().execute("RUNSCRIPT FROM 'classpath:/frwx/rows.sql'");
		c.close();
	}

	/** runs the manager's tasks until done or 20 s, then stops them as the shutdown hook does */
	static void run(String mgr, Callable<Boolean> done) throws Exception {
		// Clearing activeTasks and isStop first keeps the tasks and stop flag of an earlier test
		// from counting in this run.
		TaskManager.activeTasks.clear();
		TaskManager.isStop = false;
		TaskManager.doTaskMgr(mgr, false);
		// The check is called before the first sleep, and the loop runs at most 100 polls of 200
		// ms, about 20 s. A timeout does not fail here; the assertions that follow catch it.
		for (int i = 0; i < 100 && !done.call(); i++)
			Thread.sleep(200);
		// isStop is set before stopTasks so that no task is started again while all tasks (".*")
		// are stopped.
		TaskManager.isStop = true;
		TaskManager.stopTasks(".*");
		TaskManager.activeTasks.clear();
	}

	List<String> drain(IPCFileQueue fq) {
		List<String> l = new ArrayList<String>();
		// A positive read result is a transaction handle; readBytes gives the record's length, and
		// readCommit removes the record so the next read returns the following one. The loop ends
		// on 0 or a negative result.
		for (long t; (t = fq.read(buf, 0, buf.length)) > 0; fq.readCommit(t))
			l.add(new String(buf, 0, fq.readBytes(t)));
		return l;
	}

	List<String> drain(IPCReader r) {
		List<String> l = new ArrayList<String>();
		// A timeout of 0 makes read return at once when nothing waits, so the drain never blocks.
		for (int n; (n = r.read(buf, 0, buf.length, 0)) > 0;)
			l.add(new String(buf, 0, n));
		return l;
	}

	@Test
	public void db2qTasksQueueNoticesAndScheduledTargets() throws Exception {
		// Both queues are emptied before the fixture rows load, so only the records of this run
		// are counted.
		IPCFileQueue rpt = new IPCFileQueue("RPT_BKSM01");
		drain(rpt);
		IPCReader xcn = new IPCReader("XCN_T12");
		assertEquals(0, xcn.open(1000));
		drain(xcn);
		rows();
		final List<String> sent = new ArrayList<String>(), notices = new ArrayList<String>();
		// DB2QTask (notices) and the SU31 / SU28 / SU28MMS pipeline (targets) run on threads of their own
		run("MGR_DB2Q", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				xcn.touch();
				sent.addAll(drain(xcn));
				notices.addAll(drain(rpt));
				// Done when both group rows reached status D and at least 4 targets and 2 notices
				// were seen.
				return sql("select count(*) from INST1.TSCBZSU21 where 그룹고유번호 in (91201, 91202) and 처리상태구분 = 'D'").equals("2;")
						&& sent.size() >= 4 && notices.size() >= 2;
			}
		});
		// Drained once more after the stop, to catch records written between the last poll and the
		// stop.
		sent.addAll(drain(xcn));
		notices.addAll(drain(rpt));
		xcn.close();

		// DB2QTask: state 2 -> 3, one header + result + input message per notice, result codes folded
		assertEquals("3,3;", sql("select listagg(내부상태구분, ',') from INST1.TSCBZSU01 where 발송서버접수식별자 like 'T12%'"));
		assertEquals(2, notices.size());
		MSG_FWXHEADER hdr = new MSG_FWXHEADER();
		// The header is parsed at offset 0 and the result body at the header's size.
		hdr.fromMessage(notices.get(1).getBytes(), 0);
		assertEquals("T1200000000000000002", hdr.getSeqLocal());
		assertTrue(notices.get(1).endsWith("INPUT-2"));
		MSG_FWXRESULT rslt = new MSG_FWXRESULT();
		rslt.fromMessage(notices.get(1).getBytes(), hdr.getSize());
		assertEquals("28", rslt.getSmsRsultDstcd());

		// DB2QTaskSU31 -> DB2QTaskSU28: three SMS targets, the opted-out one marked DN; SU28MMS: one LMS
		assertEquals("D,D;", sql("select listagg(처리상태구분, ',') from INST1.TSCBZSU31 where 스케줄고유번호 in (91201, 91202)"));
		assertEquals("2,2,2,2;", sql("select listagg(발송상태구분, ',') from INST1.TSCBZSU28 where 배치대상고유번호 in (91201, 91202)"));
		assertEquals(4, sent.size());
		// Exactly one of the four targets carries error code DN, and exactly one is an F_REQ_BTMT
		// record whose body is parsed as MMS. The others are parsed as batch bodies.
		int dn = 0, mms = 0;
		for (String s : sent) {
			hdr.fromMessage(s.getBytes(), 0);
			if (hdr.getErrCd().equals("DN"))
				dn++;
			if (hdr.getFTrnCd().trim().equals("F_REQ_BTMT")) {
				mms++;
				MSG_FWXREQUEST_BATCH_MMS m = new MSG_FWXREQUEST_BATCH_MMS();
				m.fromMessage(s.getBytes(), hdr.getSize());
				assertEquals("01011110004", m.getCphnNo().trim());
			} else {
				MSG_FWXREQUEST_BATCH b = new MSG_FWXREQUEST_BATCH();
				b.fromMessage(s.getBytes(), hdr.getSize());
				assertEquals("BKT1200001", b.getBzIdnfr().trim());
			}
		}
		assertEquals(1, dn);
		assertEquals(1, mms);
	}

	/**
	 * Builds a raw queue record: a header with the given sequence and function code and a fixed
	 * transaction code, then the body bytes. The bodies used here are ASCII, so their char count
	 * equals their byte count. For example, "BODY-1" fills 6 bytes after the header.
	 */
	byte[] record(String seq, String fcode, String body) {
		MSG_FWXHEADER h = new MSG_FWXHEADER();
		h.setSeqLocal(seq);
		h.setFTrnCd(fcode);
		h.setTrnCd("CBZ0001000");
		byte[] b = new byte[h.getSize() + body.length()];
		h.toMessage(b, 0);
		System.arraycopy(body.getBytes(), 0, b, h.getSize(), body.length());
		return b;
	}

	@Test
	public void q2dbTasksCallTheirProceduresWithQueuedRecords() throws Exception {
		rows();
		// One record goes to CLN_A and two go to RSLT_T12. By the expected rows, F_REQ reaches
		// PRC_M1_ACPT and F_RSLT reaches PRC_M1_RSLT.
		IPCFileQueue in = new IPCFileQueue("CLN_A"), rslt = new IPCFileQueue("RSLT_T12");
		drain(in);
		drain(rslt);
		byte[] r = record("T12Q2DB", "", "BODY-1");
		in.write(0, r, 0, r.length);
		r = record("T12RSLT", "F_RSLT", "RSLT-1");
		rslt.write(0, r, 0, r.length);
		r = record("T12ACPT", "F_REQ", "ACPT-1");
		rslt.write(0, r, 0, r.length);
		final String q = "select 프로시저명, trim(인자1), trim(인자2), 인자3 from PRC_CALLS order by 프로시저명";
		run("MGR_Q2DB", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Done once PRC_CALLS holds three rows, one for each queued record.
				return sql(q).split(";").length == 3;
			}
		});
		// The first argument shows each sequence left-padded with zeros, and the third argument is
		// the record body.
		assertEquals("PRC_M1_ACPT,0000000000000T12ACPT,F_REQ,ACPT-1;PRC_M1_Q2DB,0000000000000T12Q2DB,CBZ0001000,BODY-1;"
				+ "PRC_M1_RSLT,0000000000000T12RSLT,F_RSLT,RSLT-1;", sql(q));
		// Both queues are empty afterwards, so every record was committed.
		assertEquals(0, drain(in).size() + drain(rslt).size());
	}

	/**
	 * ACPT_T12 with the bypass queue DM_A: a failed commit whose rollback fails too still drops the
	 * pending bypass write, so the re-read result reaches DM_A once
	 */
	@Test
	public void acptRsltBypassWriteIsDroppedWhenCleanupFails() throws Exception {
		rows();
		IPCFileQueue in = new IPCFileQueue("RSLT_T12"), by = new IPCFileQueue("DM_A");
		drain(in);
		drain(by);
		byte[] r = record("T12RSLT", "F_RSLT", "RSLT-1");
		in.write(0, r, 0, r.length);
		r = record("T12ACPT", "F_REQ", "ACPT-1");
		in.write(0, r, 0, r.length);
		// Class setting with the tag as suffix. It is removed in finally right after init, so
		// later tests do not see the bypass queue.
		String key = "com.rentavo.m1.frwx.task.Q2DBTaskAcptRslt.fileqBypass.ACPT_T12";
		ClassProperties.global.setProperty(key, "DM_A");
		// An array so that the proxy's lambda can see the flag change between the two doTask
		// calls.
		final boolean[] fail = { true };
		Q2DBTaskAcptRslt t = new Q2DBTaskAcptRslt("ACPT_T12") {
			{ cprops = new ClassProperties(Q2DBTaskAcptRslt.class.getName(), "ACPT_T12"); }	// the settings of the class, not of this subclass
			public Connection getConnection() throws SQLException {
				Connection c = super.getConnection();
				// While fail is set, both commit and rollback roll back the real connection, close
				// it and throw. The first pass's database work is undone, and its cleanup fails
				// too. All other calls go straight to the real connection.
				return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Connection.class }, (p, m, a) -> {
					if (fail[0] && (m.getName().equals("commit") || m.getName().equals("rollback"))) {
						c.rollback();
						c.close();
						throw new SQLException("connection lost");
					}
					return m.invoke(c, a);
				});
			}
		};
		try {
			t.init();
		} finally {
			ClassProperties.global.remove(key);
		}
		// The failed pass reports 0 records.
		assertEquals(0, t.doTask());
		fail[0] = false;
		// The second pass reads both records again and reports 2.
		assertEquals(2, t.doTask());
		// DM_A holds exactly one record, so the write left pending by the failed pass did not
		// reach it.
		assertEquals(1, drain(by).size());
		// PRC_CALLS holds exactly one row, the accept call with body ACPT-1.
		assertEquals("PRC_M1_ACPT,ACPT-1;", sql("select 프로시저명, 인자3 from PRC_CALLS"));
	}

	@Test
	public void q2qTasksCloneAndHashRouteRecords() throws Exception {
		IPCFileQueue src = new IPCFileQueue("RPT_BKSM01"), a = new IPCFileQueue("CLN_A");
		IPCFileQueue[] dm = { new IPCFileQueue("DM_A"), new IPCFileQueue("DM_B") };
		for (IPCFileQueue fq : new IPCFileQueue[] { src, a, dm[0], dm[1] })
			drain(fq);
		// Six records, so that both hash targets receive some.
		for (int i = 1; i <= 6; i++) {
			byte[] r = record("T12Q2Q" + i, "", "BODY-" + i);
			src.write(0, r, 0, r.length);
		}
		// One list for each DM queue, indexed the same way as dm.
		final List<String>[] got = new List[] { new ArrayList<String>(), new ArrayList<String>() };
		run("MGR_Q2Q", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				got[0].addAll(drain(dm[0]));
				got[1].addAll(drain(dm[1]));
				// Done once all six records were routed to either DM queue.
				return got[0].size() + got[1].size() == 6;
			}
		});
		// CLN_A receives a copy of every record, besides the routing.
		assertEquals(6, drain(a).size());
		for (int i = 1; i <= 6; i++) {
			String seq = "00000000000000T12Q2Q" + i;
			// The index is recomputed as abs(hashCode) % 2 of the zero-padded sequence, so each
			// record is checked in the DM queue chosen for it. Whole records are compared byte for
			// byte with record().
			int idx = Math.abs(seq.hashCode()) % 2;
			assertTrue(seq, got[idx].contains(new String(record("T12Q2Q" + i, "", "BODY-" + i))));
		}
	}

	@Test
	public void tuneTasksRunAShortLoadThroughXconnAndAgents() throws Exception {
		String[] qs = { "TUNE_A", "TUNE_B", "TUNE_RSLT" };
		// gcount values add up over runs, so the counts before the run are kept and only the
		// difference is asserted.
		long[] g = new long[3];
		for (int i = 0; i < 3; i++)
			g[i] = IPCFunctions.gcount(IPCFunctions.channelByName(qs[i]));
		// Caps the scheduler TUNE_SCH at 2000 sends for this run. The key is removed again after
		// the run.
		ClassProperties.global.setProperty("com.rentavo.m1.frwx.tune.TuningScheduler.countDoMax.TUNE_SCH", "2000");
		run("MGRT", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Done when TUNE_RSLT grew by 4000 and no TUNE_SCH, TUNE_TRB or TUNE_FQW task is
				// left.
				return IPCFunctions.gcount(IPCFunctions.channelByName("TUNE_RSLT")) - g[2] >= 4000
						&& TaskManager.findTasks("TUNE_(SCH|TRB|FQW)") == 0;
			}
		});
		ClassProperties.global.remove("com.rentavo.m1.frwx.tune.TuningScheduler.countDoMax.TUNE_SCH");
		// round robin over the two agents; each answers with F_ACK and F_RSLT
		assertEquals(1000, IPCFunctions.gcount(IPCFunctions.channelByName("TUNE_A")) - g[0]);
		assertEquals(1000, IPCFunctions.gcount(IPCFunctions.channelByName("TUNE_B")) - g[1]);
		assertEquals(4000, IPCFunctions.gcount(IPCFunctions.channelByName("TUNE_RSLT")) - g[2]);
	}

	/** MonitorTaskSU31 gets the count of the waiting BK/SM schedules (91201) from the procedure's OUT parameter */
	@Test
	public void monitorSU31ReadsTheOutParametersOfItsProcedure() throws Exception {
		rows();
		MonitorTaskSU31 t = new MonitorTaskSU31("MON_SU31");
		t.init();
		// doTask returns the count read from the OUT parameter.
		assertEquals(1, t.doTask());
		// The procedure was called with BK and SM as its first two arguments.
		assertEquals("BK,SM;", sql("select 인자1, 인자2 from PRC_CALLS"));
	}

	/** DB2QTaskSU41 dies in init (the barcode stand-in refuses its licence); the monitor starts it again */
	@Test
	public void deadTaskIsRestartedFromItsClassAndTagSettings() throws Exception {
		String key = "m1msg.TaskManager.restartStoppedTask.MGR41";
		// Turns on restarting of stopped tasks for MGR41 only. It is switched back to false after
		// the run.
		ClassProperties.global.setProperty(key, "true");
		// Collects the task keys seen across polls. Two distinct keys mean a second instance was
		// registered after the first one died.
		final Set<Object> tasks = new HashSet<Object>();
		run("MGR41", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				tasks.addAll(TaskManager.activeTasks.keySet());
				return tasks.size() >= 2;
			}
		});
		ClassProperties.global.setProperty(key, "false");
		assertTrue(tasks.size() >= 2);
	}

	/**
	 * MOSMS ends on a step id that is no number (X1), holding the MO_SMS read and the XCN_MOSMS
	 * writer; each restarted MOSMS opens both again and reads the uncommitted record again
	 */
	@Test
	public void restartedTaskReopensTheQueuesOfItsEndedThread() throws Exception {
		IPCFileQueue sms = new IPCFileQueue("MO_SMS");
		drain(sms);
		// Loads the rows the MO flow reads.
		Connection c = SMSConnectionFactory.getConnectionEx();
		c.createStatement().execute("RUNSCRIPT FROM 'classpath:/mo/flow.sql'");
		c.close();
		// One request with the non-numeric step id X1 and an empty header is written to MO_SMS.
		MSG_FWXHEADER h = new MSG_FWXHEADER();
		MSG_FWXREQUESTMO req = new MSG_FWXREQUESTMO();
		req.setGuidTrace("T0001");
		req.setStepId("X1");
		byte[] b = new byte[h.getSize() + req.getSize()];
		h.toMessage(b, 0);
		req.toMessage(b, h.getSize());
		sms.write(0, b, 0, b.length);
		final AtomicInteger ended = new AtomicInteger();
		Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
		// Counts only threads that ended with NumberFormatException. The earlier handler is kept
		// in old and put back after both runs.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> ended.addAndGet(e instanceof NumberFormatException ? 1 : 0));
		ClassProperties.global.setProperty("m1msg.TaskManager.tasks.T_MOSMS", "MOSMS");
		// Done after at least three ended threads, that is the first MOSMS and at least two
		// restarts.
		run("T_MOSMS", () -> ended.get() >= 3);
		assertTrue("" + ended, ended.get() >= 3);
		// listed as tag:class without task.MOSMS keys, a restart takes the ended task's own class
		Object cls = ClassProperties.global.remove("m1msg.TaskManager.task.MOSMS.class");
		ClassProperties.global.setProperty("m1msg.TaskManager.tasks.T_MOSMS2", "MOSMS:com.rentavo.m1.mo.task.ChannelSMSTask");
		ended.set(0);
		try {
			run("T_MOSMS2", () -> ended.get() >= 3);
		} finally {
			ClassProperties.global.put("m1msg.TaskManager.task.MOSMS.class", cls);
		}
		Thread.setDefaultUncaughtExceptionHandler(old);
		assertTrue("" + ended, ended.get() >= 3);
		// The XCN_MOSMS writer can still be opened after the task is stopped.
		IPCWriter w = new IPCWriter("XCN_MOSMS");
		assertEquals(0, w.open(1000));
		w.close();
		// The request stayed in MO_SMS exactly once, because no ended thread committed its read.
		assertEquals(1, drain(sms).size());
	}
}
