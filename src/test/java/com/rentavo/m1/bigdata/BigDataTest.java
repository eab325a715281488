/*
 * QueueReader is checked against data files that IPCFileQueue writes in a temporary folder. One
 * test cuts a record short and shows the reader returns nothing until the rest arrives; the other
 * drives VelaDBXScanHandler with templates written under M1_HOME.
 */
package com.rentavo.m1.bigdata;

import static org.junit.Assert.assertEquals;

import com.rentavo.m1.bigdata.handler.VelaDBXScanHandler;
import com.rentavo.m1.frwx.message.MSG_FWXHEADER;
import com.rentavo.m1.ipc.IPCFileQueue;
import com.rentavo.m1.util.ClassProperties;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** QueueReader over a data file that IPCFileQueue (libm1core) writes (BigDataScanTest takes the reader across files) */
public class BigDataTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Pointing bufpath at the temporary folder puts the queue's first data file, <q>.000000001,
	 * there, which the tests then open by name.
	 */
	IPCFileQueue queue(String q) {
		ClassProperties.global.setProperty(IPCFileQueue.class.getName() + ".bufpath." + q, tmp.getRoot().getPath());
		return new IPCFileQueue(q, false);
	}

	static String read(QueueReader r) {
		Item item = r.readNextItem();
		// A ret of zero or less comes back as its number, so "0" means no complete item yet.
		return item.ret > 0 ? new String(item.getData()) : "" + item.ret;
	}

	@Test
	public void partialRecordIsReadOnceComplete() throws Exception {
		queue("T_BIGP").write(0, "complete".getBytes(), 0, 8);
		byte[] rec = Files.readAllBytes(new File(tmp.getRoot(), "T_BIGP.000000001").toPath());
		File f = new File(tmp.getRoot(), "T_BIGQ.000000001");
		// Only the first 36 bytes of the real record go into a second queue's file, so the reader
		// opens on an incomplete record.
		Files.write(f.toPath(), Arrays.copyOf(rec, 36));
		QueueReader r = new QueueReader();
		assertEquals(0, r.open(new QueueFile(f.getPath())));
		assertEquals("0", read(r));
		try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
			raf.seek(36);
			raf.write(rec, 36, rec.length - 36);
		}
		// The same reader, without being reopened, now returns the whole record.
		assertEquals("complete", read(r));
	}

	@Test
	public void resultAskingDefaultResendGetsDefaultData() throws Exception {
		File dir = new File(System.getenv("M1_HOME"), "config/vela/T_BIGD");
		String[][] ftl = {{"session", ""}, {"doaccept", "<#assign n = INDEXER.store(ITEM_SCANNED)>"},
				{"doresult", "${m1.stack.put('RESEND', true)}${m1.stack.put('USE_DEFAULT', true)}${m1.stack.put('RESEND_CODE', 'XY')}"},
				{"doresend", "${m1.stack.put('return', (DEFAULT_RESEND_DATA?string[93..94] == 'XY')?then(1, -1))}"}};
		dir.mkdirs();
		try {
			for (String[] t : ftl)
				Files.writeString(new File(dir, t[0] + ".T_BIGD.ftl").toPath(), t[1]);
			IPCFileQueue q = queue("T_BIGD");
			for (String code : new String[] {"F_REQ", "F_RSLT"}) {
				MSG_FWXHEADER h = new MSG_FWXHEADER();
				h.setSeqLocal("1"); h.setFTrnCd(code); h.setCtntLen("0");
				byte[] msg = new byte[h.getSize()];
				h.toMessage(msg, 0);
				q.write(0, msg, 0, msg.length);
			}
			QueueReader r = new QueueReader();
			assertEquals(0, r.open(new QueueFile(new File(tmp.getRoot(), "T_BIGD.000000001").getPath())));
			VelaDBXScanHandler handler = new VelaDBXScanHandler();
			assertEquals(0, handler.init("T_BIGD", r, null));
			assertEquals(1, handler.doScan(r.readNextItem(), false));
			// The F_REQ scans to 1; the F_RSLT, whose doresult asks for a default resend, must
			// scan to 6.
			assertEquals(6, handler.doScan(r.readNextItem(), false));
		} finally {
			for (String[] t : ftl)
				new File(dir, t[0] + ".T_BIGD.ftl").delete();
			dir.delete();
		}
	}
}
