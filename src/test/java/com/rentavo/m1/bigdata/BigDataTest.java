package com.rentavo.m1.bigdata;

import static org.junit.Assert.assertEquals;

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

	IPCFileQueue queue(String q) {
		ClassProperties.global.setProperty(IPCFileQueue.class.getName() + ".bufpath." + q, tmp.getRoot().getPath());
		return new IPCFileQueue(q, false);
	}

	static String read(QueueReader r) {
		Item item = r.readNextItem();
		return item.ret > 0 ? new String(item.getData()) : "" + item.ret;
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
}
