/*
 * Checks the file queues of libm1core through IPCFileQueue, IPCAlert and NonstopQ. queue() points
 * each queue's files at the temporary folder before opening it. The tests cover the record format,
 * buffered write transactions, read transactions holding the head, deleting consumed files on
 * commit, suppressing a repeated alert, and a NonstopQ spool that is fed to a reader later. Reads
 * go into the shared buf, and text turns a transaction handle into the record it read.
 */
package com.rentavo.m1.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rentavo.m1.util.ClassProperties;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * File queues of libm1core through IPCFileQueue, IPCAlert and NonstopQ; each queue's bufpath is
 * set to a temporary folder.
 */
public class FileQueueTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	byte[] buf = new byte[4096];

	/**
	 * The property must be set before the constructor runs, so the queue opens its files in the
	 * temporary folder.
	 */
	IPCFileQueue queue(String q) {
		ClassProperties.global.setProperty(IPCFileQueue.class.getName() + ".bufpath." + q, tmp.getRoot().getPath());
		return new IPCFileQueue(q, false);
	}

	static void write(IPCFileQueue fq, String... recs) {
		for (String s : recs)
			assertEquals(s.length(), fq.write(0, s.getBytes(), 0, s.length()));
	}

	/** the record read into trans, or null when there is none */
	String text(IPCFileQueue fq, long trans) {
		// A non-positive handle means nothing was read.
		return trans > 0 ? new String(buf, 0, fq.readBytes(trans)) : null;
	}

	@Test
	public void mainWritesRecordsThatQueueDataFileParses() {
		queue("T_FQMAIN");
		// Called twice, so the data file holds two items.
		IPCFileQueue.main(new String[] { "T_FQMAIN" });
		IPCFileQueue.main(new String[] { "T_FQMAIN" });
		QueueDataFile f = new QueueDataFile(tmp.getRoot() + "/T_FQMAIN.000000001");
		assertEquals(0, f.open());
		QueueDataFile.QueueItem prev = new QueueDataFile.QueueItem(), next = new QueueDataFile.QueueItem();
		// For the first item, readNextItem returns 0, and the item is 8 bytes long with status
		// 'O'.
		assertEquals(0, f.readNextItem(prev, next, false));
		assertEquals(8, next.size);
		assertEquals('O', next.status);
		prev.copy(next);
		// The second item gives 42 and the end gives -1. prev must hold the item just read before
		// each call.
		assertEquals(42, f.readNextItem(prev, next, false));
		prev.copy(next);
		assertEquals(-1, f.readNextItem(prev, next, false));
		f.close();
	}

	@Test
	public void bufferedRecordsAreVisibleOnlyAfterCommit() {
		IPCFileQueue w = queue("T_FQBUF"), r = new IPCFileQueue("T_FQBUF", false);
		assertEquals(0, w.writeBuf(0, "a".getBytes(), 0, 1, true));
		w.writeBufNext(0, "b".getBytes(), 0, 1, true);
		// Buffered records are not readable before writeBufCommit.
		assertEquals(0, r.read(buf, 0, buf.length));
		assertEquals(0, w.writeBufCommit());
		w.writeBuf(0, "c".getBytes(), 0, 1, true);
		// The rollback discards "c", so only "a" and "b" are readable.
		assertEquals(0, w.writeBufRollback());
		long t = r.read(buf, 0, buf.length);
		assertEquals("a", text(r, t));
		assertEquals("b", text(r, r.readNext(t, buf, 0, buf.length)));
		// readNext returns 0 when the transaction has no more records.
		assertEquals(0, r.readNext(t, buf, 0, buf.length));
		assertEquals(0, r.readCommit(t));
		// After the commit the queue is empty.
		assertEquals(0, r.read(buf, 0, buf.length));
	}

	@Test
	public void readerResumesAtHeadAfterRestart() {
		IPCFileQueue r1 = queue("T_FQHEAD");
		write(r1, "1", "2", "3");
		long t = r1.read(buf, 0, buf.length);
		assertEquals("1", text(r1, t));
		// the open read transaction holds the head
		assertEquals(IPCFunctions.ESMS_ACCESS, new IPCFileQueue("T_FQHEAD", false).read(buf, 0, buf.length));
		assertEquals(0, r1.readCommit(t));
		t = r1.read(buf, 0, buf.length);
		assertEquals("2", text(r1, t));
		// The rollback leaves "2" at the head.
		assertEquals(0, r1.readRollback(t));
		// a restarted reader has nothing but T_FQHEAD.head
		IPCFileQueue r2 = new IPCFileQueue("T_FQHEAD", false);
		// A new reader has no state of its own and starts from the head, so it reads "2" again.
		assertEquals("2", text(r2, r2.read(buf, 0, buf.length)));
	}

	@Test
	public void commitDeletesConsumedFilesUnlessAutoUnlinkIsOff() throws Exception {
		for (String q : new String[] { "T_FQDEL", "T_FQKEEP" }) {
			IPCFileQueue fq = queue(q);
			write(fq, "a");
			// as the writer does when file 1 is full: the next record goes to file 2
			new File(tmp.getRoot(), q + ".000000002").createNewFile();
			write(fq, "b");
			// Applies only to T_FQKEEP, and it is set before that queue's reader is opened.
			ClassProperties.global.setProperty(IPCFileQueue.class.getName() + ".autoUnlink.T_FQKEEP", "0");
			IPCFileQueue r = queue(q);
			long t = r.read(buf, 0, buf.length);
			// A single read transaction spans both files: "a" from file 1, then "b" from file 2.
			assertEquals("b", text(r, r.readNext(t, buf, 0, buf.length)));
			assertEquals(0, r.readCommit(t));
			// After the commit, file 1 is gone for T_FQDEL and still there for T_FQKEEP.
			assertEquals(q.equals("T_FQKEEP"), new File(tmp.getRoot(), q + ".000000001").exists());
		}
	}

	@Test
	public void alertQueuedAndRepeatWithinIntervalSuppressed() {
		// a queue of its own, unless IPCAlert was loaded before this test
		ClassProperties.global.setProperty(IPCAlert.class.getName() + ".fileQueue", "T_ALERT");
		ClassProperties.global.setProperty(IPCAlert.class.getName() + ".registeredQueue", "false");
		// Opens a reader on the queue IPCAlert writes to, whichever name it holds.
		IPCFileQueue r = queue(IPCAlert.fileQueue);
		IPCAlert.main(new String[] { "FileQueueTest", "BZ0001", "disk full" });
		IPCAlert.alertWithInterval("NonstopQNB/T", "queue stuck");
		// The same alert is repeated within the interval.
		IPCAlert.alertWithInterval("NonstopQNB/T", "queue stuck");
		long t = r.read(buf, 0, buf.length);
		assertTrue(text(r, t).contains("F_REQ"));
		assertTrue(text(r, t).contains("disk full"));
		assertTrue(text(r, r.readNext(t, buf, 0, buf.length)).contains("queue stuck"));
		// Only two records were queued, so the repeated alert was suppressed.
		assertEquals(0, r.readNext(t, buf, 0, buf.length));
		// The rollback leaves the records in the queue.
		r.readRollback(t);
	}

	@Test
	public void nonstopQSpoolsWithoutReaderAndRefeedsLater() throws Exception {
		ClassProperties.global.setProperty(NonstopQ.class.getName() + ".bufpath", tmp.getRoot().getPath());
		NonstopQ nq = new NonstopQ("T_NSQ");
		// Spooled data is re-sent after a pause of 100 ms when there is no data.
		nq.setSleepOnNoData(100);
		assertEquals(0, nq.open());
		// With no reader open, the send succeeds and the record is spooled to file 1.
		assertEquals(NonstopQ.EOK, nq.send(0, "spooled".getBytes(), 7));
		assertTrue(new File(tmp.getRoot(), "T_NSQ.000000001").length() > 0);
		IPCReader rdr = new IPCReader("T_NSQ");
		assertEquals(0, rdr.open(1000));
		int n = 0;
		// Up to 30 reads with a 500 ms timeout each, while NonstopQ feeds the spool to the reader.
		for (int i = 0; i < 30 && n <= 0; i++) {
			rdr.touch();
			n = rdr.read(buf, 0, buf.length, 500);
		}
		// Math.max turns a negative result into an empty string, so the failure message stays
		// readable.
		assertEquals("spooled", new String(buf, 0, Math.max(n, 0)));
		rdr.close();
		nq.close();
	}
}
