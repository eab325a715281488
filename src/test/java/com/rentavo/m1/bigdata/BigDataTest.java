package com.rentavo.m1.bigdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rentavo.m1.ipc.IPCFileQueue;
import com.rentavo.m1.util.ClassProperties;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** QueueReader and QueueSystem over data files that IPCFileQueue (libm1core) writes; BigDataIndexer main */
public class BigDataTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	IPCFileQueue queue(String q) {
		ClassProperties.global.setProperty(IPCFileQueue.class.getName() + ".bufpath." + q, tmp.getRoot().getPath());
		return new IPCFileQueue(q, false);
	}

	static String read(QueueReader r) {
		Item item = r.readNextItem();
		return item.ret > 0 ? new String(item.getData()) : "" + item.ret;
	}

	@Test
	public void readsRecordsAcrossTwoDataFiles() throws Exception {
		IPCFileQueue fq = queue("T_BIG2");
		fq.write(0, "a".getBytes(), 0, 1);
		QueueReader r = new QueueReader();
		assertEquals(0, r.open(QueueSystem.findFirstFile(tmp.getRoot().getPath(), "T_BIG2")));
		assertEquals("a", read(r));
		// end of file 1, but no file 2 yet: more may come
		assertEquals("0", read(r));
		new File(tmp.getRoot(), "T_BIG2.000000002").createNewFile();
		fq.write(0, "b".getBytes(), 0, 1);
		assertEquals("-5", read(r));
		assertEquals(0, r.open(r.file().findNextFile()));
		assertEquals("b", read(r));
		assertEquals(2, r.file().fileNo);
	}

	@Test
	public void partialRecordIsReadOnceComplete() throws Exception {
		queue("T_BIGP").write(0, "complete".getBytes(), 0, 8);
		byte[] rec = Files.readAllBytes(new File(tmp.getRoot(), "T_BIGP.000000001").toPath());
		File f = new File(tmp.getRoot(), "T_BIGQ.000000001");
		Files.write(f.toPath(), Arrays.copyOf(rec, 36));
		QueueReader r = new QueueReader();
		assertEquals(0, r.open(new QueueFile(f.getPath())));
		assertEquals("0", read(r));
		try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
			raf.seek(36);
			raf.write(rec, 36, rec.length - 36);
		}
		assertEquals("complete", read(r));
	}

	@Test
	public void indexerMainFindsA23ByteKeyUnderItsFirst20Bytes() {
		PrintStream out = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		System.setOut(new PrintStream(b));
		try {
			BigDataIndexer.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertTrue(b.toString().startsWith("di0[12345678901234567890==di1[12345678901234567890] ? true"));
	}
}
