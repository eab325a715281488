/*
 * Exercises the native shared-memory channels from both ends: IPCWriter and IPCReader in this JVM,
 * and SmsqmJ or IPCActiveShare in a child JVM that has the same classpath and native library path.
 * Most tests begin with writer(), which opens the channel, releases anything left pending and
 * drains it, so the counts they assert start from zero even though the segment outlives each run.
 * Child JVMs run in the temporary folder and write their combined output to a file, which the test
 * reads back. The last test checks that LiveStat counters added through one instance are seen by a
 * new one.
 */
package com.rentavo.m1.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Shared-memory channels of libm1core (config/m1queues.conf, T_CORE_*), through IPCWriter,
 * IPCReader and SmsqmJ. Each test empties its channel first, so the segment can be reused.
 */
public class SharedQueueTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	byte[] buf = new byte[256];

	/**
	 * Returns an open writer on an emptied channel, and the caller must close it. The writer's
	 * rollback drops slots that were reserved but never committed. The reader's rollback puts
	 * messages that an earlier reader marked but never committed back in reach of the read loop,
	 * as rollbackReturnsTheMessageAndCommitRemovesIt shows.
	 */
	static IPCWriter writer(String q) {
		IPCWriter w = new IPCWriter(q);
		assertEquals(0, w.open(3000));
		w.writeRollbackAll();
		IPCReader r = new IPCReader(q);
		assertEquals(0, r.open(1000));
		r.readRollback();
		// With timeout 0 the loop reads until the first negative code, which ends the drain.
		while (r.read(new byte[256], 0, 256, 0) >= 0)
			;
		r.close();
		return w;
	}

	/** starts main in a second JVM, its output going to out */
	Process jvm(File out, Class<?> main, String... args) throws Exception {
		// The command has five fixed elements (java binary, -cp, classpath, library path, main
		// class), and the arguments are copied in from index 5, so smsqmj("view", "T_CORE_RW")
		// builds a command of seven elements.
		String[] cmd = new String[5 + args.length];
		cmd[0] = System.getProperty("java.home") + "/bin/java";
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		// The child gets the same java.library.path, so it can load the native library that maps
		// the segments.
		cmd[3] = "-Djava.library.path=" + System.getProperty("java.library.path");
		cmd[4] = main.getName();
		System.arraycopy(args, 0, cmd, 5, args.length);
		// The working directory is the temporary folder, which is where the first test looks for
		// the files SmsqmJ leaves.
		return new ProcessBuilder(cmd).directory(tmp.getRoot()).redirectErrorStream(true).redirectOutput(out).start();
	}

	/** runs SmsqmJ in a second JVM and returns what it printed */
	String smsqmj(String... args) throws Exception {
		File out = tmp.newFile();
		Process p = jvm(out, SmsqmJ.class, args);
		int rc = p.waitFor();
		String s = new String(Files.readAllBytes(out.toPath()));
		// The child's output is the failure message, so a nonzero exit shows what the child
		// printed.
		assertEquals(s, 0, rc);
		return s;
	}

	@Test
	public void messageWrittenHereIsViewedAndRemovedByAnotherProcess() throws Exception {
		IPCWriter w = writer("T_CORE_RW");
		assertEquals(0, w.write("HELLO-CORE".getBytes(), 0, 10, 1000));
		assertTrue(smsqmj("view", "T_CORE_RW").contains("(FILL) VIEW DATA SZ=10 :HELLO-CORE"));
		// The view left the message in place, and only the remove below brings the count to zero.
		assertEquals(1, w.getCount());
		assertTrue(smsqmj("remove", "T_CORE_RW").contains("(FILL) REMOVED DATA SZ=10 :HELLO-CORE"));
		assertEquals(0, w.getCount());
		assertEquals(1, tmp.getRoot().list((d, n) -> n.startsWith("msg.T_CORE_RW.x.")).length);
		w.close();
	}

	@Test
	public void rollbackReturnsTheMessageAndCommitRemovesIt() {
		IPCWriter w = writer("T_CORE_RW");
		IPCReader r = new IPCReader("T_CORE_RW");
		assertEquals(0, r.open(1000));
		w.write("A".getBytes(), 0, 1, 0);
		w.write("B".getBytes(), 0, 1, 0);
		// The reader asks to mark up to 5 messages and gets the 2 that are queued. While it holds
		// those marks its state is MF_READING.
		assertEquals(2, r.readMark(5, 0));
		assertEquals(IPCFunctions.MF_READING, r.stat());
		assertEquals(2, r.readRollback());
		// After the rollback, marking one message takes A again. readMarked(0, ...) copies that
		// first marked message, and committing it leaves B as the only message for the plain read.
		assertEquals(1, r.readMark(1, 0));
		assertEquals(1, r.readMarked(0, buf, 0, buf.length));
		assertEquals('A', buf[0]);
		assertEquals(0, r.readCommit(1));
		assertEquals(1, r.read(buf, 0, buf.length, 0));
		assertEquals('B', buf[0]);
		assertEquals(0, w.getCount());
		r.close();
		w.close();
	}

	@Test
	public void reservedSlotsCommitOnlyWhatWasFilledAndShortReservationsHoldNone() {
		IPCWriter w = writer("T_CORE_RW");
		// Taken as a baseline because pcountFor is not reset by writer() and the test only checks
		// the increase.
		long typed = w.pcountFor(1);
		assertEquals(3, w.writeWait4N(3, 0));
		assertEquals(IPCFunctions.MF_WRITING, w.stat());
		// Slots 0 and 1 of the three reserved are filled. Nothing counts until the commit, which
		// reports only the 2 filled slots and not the empty third one.
		assertEquals(0, w.writeMarkAt(1, "X".getBytes(), 0, 1, 0));
		assertEquals(0, w.writeMarkAt(1, "Y".getBytes(), 0, 1, 1));
		assertEquals(0, w.getCount());
		assertEquals(2, w.writeCommitAll());
		assertEquals(2, w.getCount());
		assertEquals(typed + 2, w.pcountFor(1));
		// A request for 15 slots, made with two messages already queued, returns 14 and leaves the
		// writer in MF_BLANK, so a reservation shorter than requested holds no slot.
		assertEquals(14, w.writeWait4N(15, 0));
		assertEquals(IPCFunctions.MF_BLANK, w.stat());
		w.close();
	}

	@Test
	public void fullRingGivesFull() {
		IPCWriter w = writer("T_CORE_FULL");
		// Fills exactly countOfBlocks messages, each accepted. The next one gives ESMS_FULL, and
		// even on the full ring a 65-byte message is reported as ESMS_EXEED.
		for (int i = 0; i < IPCFunctions.countOfBlocks(IPCFunctions.channelByName("T_CORE_FULL")); i++)
			assertEquals(0, w.write("x".getBytes(), 0, 1, 0));
		assertEquals(IPCFunctions.ESMS_FULL, w.write("x".getBytes(), 0, 1, 0));
		assertEquals(IPCFunctions.MF_FILL, w.stat());
		assertEquals(IPCFunctions.ESMS_EXEED, w.write(new byte[65], 0, 65, 0));
		w.close();
	}

	@Test
	public void timedReadOnEmptyQueueTimesOut() {
		// The writer is needed only to empty the channel, so it is closed at once.
		writer("T_CORE_RW").close();
		IPCReader r = new IPCReader("T_CORE_RW");
		assertEquals(0, r.open(1000));
		long t = System.currentTimeMillis();
		assertEquals(IPCFunctions.ESMS_TIMEOUT, r.read(buf, 0, buf.length, 300));
		t = System.currentTimeMillis() - t;
		// The 290 ms lower bound allows for clock granularity, the 1000 ms upper bound allows for
		// scheduling delay, and the elapsed time is the failure message.
		assertTrue("" + t, t >= 290 && t < 1000);
		r.close();
	}

	/** a share-ring reader killed while it waits blocks neither the writer nor a later reader */
	@Test(timeout = 30000)
	public void readerKilledWhileWaitingWedgesNothing() throws Exception {
		File out = tmp.newFile();
		// The loop polls the child's output until "timeout:" appears, which shows the reader is
		// waiting. Only then is the child killed.
		Process p = jvm(out, IPCActiveShare.class, "rcv", "T_CORE_SHARE", "100");
		while (!new String(Files.readAllBytes(out.toPath())).contains("timeout:"))
			Thread.sleep(100);
		p.destroyForcibly().waitFor();
		IPCActiveShare w = new IPCActiveShare("T_CORE_SHARE", 0), r = new IPCActiveShare("T_CORE_SHARE", 0);
		List<String> got = new ArrayList<String>();
		String k = Long.toString(System.nanoTime(), 36);	// the ring keeps earlier runs' keys
		Thread t = new Thread(() -> {
			// Stops when k+3 has arrived or when a read returns 0 or less, for example after 5 s
			// with no data. got is only read after the join below.
			for (int n; !got.contains(k + 3) && (n = r.readShareNext(buf, 0, buf.length, 5000)) > 0;)
				got.add(new String(buf, 0, n));
		});
		t.start();
		for (int i = 1; i <= 3; i++) {
			Thread.sleep(200);
			// i is a single digit, so k.length() + 1 is the whole string: with k = "abc", "abc1"
			// is written as 4 bytes.
			assertEquals(0, w.writeShare((k + i).getBytes(), 0, k.length() + 1, true, 1000));
		}
		t.join(10000);
		// Only the last three entries are compared, because the ring can deliver messages of
		// earlier runs first.
		assertEquals("[" + k + "1, " + k + "2, " + k + "3]", got.subList(got.size() - 3, got.size()).toString());
	}

	@Test
	public void liveStatUpdateAddsToTheKeySlot() {
		LiveStat ls = LiveStat.getNewInstance();
		// All zeros stand in when the key has no slot yet. The update adds 3 to slot 0 and 1 to
		// slot 2, and slot 1 is not checked.
		long[] before = (long[]) ls.snapshot().getOrDefault("B:T_CORE", new long[4]);
		ls.update("B:T_CORE", 3, 2, 1);
		// A new instance sees the update, so the counters are not held per instance.
		Map m = LiveStat.getNewInstance().snapshot();
		long[] v = (long[]) m.get("B:T_CORE");
		assertEquals(before[0] + 3, v[0]);
		assertEquals(before[2] + 1, v[2]);
		assertTrue(v[3] > 0);
	}
}
