package com.rentavo.m1.frwx.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.rentavo.m1.frwx.message.MSG_FWXHEADER;
import com.rentavo.m1.frwx.message.MSG_FWXREQUEST;
import com.rentavo.m1.ipc.IPCFileQueue;
import com.rentavo.m1.util.ClassProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * TaskManager MGR_BIG: BigDataScanTask BIGSCAN with VelaDBXScanHandler and config/vela/BIGSCAN over
 * the file queue DBX_BIG that IPCFileQueue fills (settings in config/m1.properties).
 */
public class BigDataScanTest {
	File dir = new File(ClassProperties.global.getProperty(IPCFileQueue.class.getName() + ".bufpath"));
	IPCFileQueue dbx = new IPCFileQueue("DBX_BIG");
	byte[] buf = new byte[1024];

	void write(int n, String code, String errCd) {
		MSG_FWXHEADER h = new MSG_FWXHEADER();
		h.setSeqLocal("" + n);
		h.setFTrnCd(code);
		h.setErrCd(errCd);
		MSG_FWXREQUEST req = new MSG_FWXREQUEST();
		req.setTelnoRcv("0101234567" + n);
		h.setCtntLen("" + req.getSize());
		byte[] m = new byte[h.getSize() + req.getSize()];
		h.toMessage(m, 0);
		req.toMessage(m, h.getSize());
		assertEquals(m.length, dbx.write(0, m, 0, m.length));
	}

	/** the sequence numbers of the requests resent to BIG_RESEND */
	List<String> resent() {
		IPCFileQueue fq = new IPCFileQueue("BIG_RESEND");
		List<String> l = new ArrayList<String>();
		long t = fq.read(buf, 0, buf.length);
		for (long n = t; n > 0; n = fq.readNext(t, buf, 0, buf.length))
			l.add(new String(buf, 0, 20).replaceFirst("^0+", "") + " " + new String(buf, 20, 5));
		if (t > 0)
			fq.readRollback(t);
		return l;
	}

	void run(Callable<Boolean> done) throws Exception {
		TaskManager.activeTasks.clear();
		TaskManager.isStop = false;
		TaskManager.doTaskMgr("MGR_BIG", false);
		for (int i = 0; i < 100 && !done.call(); i++)
			Thread.sleep(200);
		TaskManager.isStop = true;
		TaskManager.stopTasks(".*");
		TaskManager.activeTasks.clear();
	}

	@Test
	public void resendsFailedRequestsDeletesFinishedFilesAndResumesAfterRestart() throws Exception {
		dir.mkdirs();
		for (File f : dir.listFiles())
			if (f.getName().matches("(DBX_BIG|BIG_RESEND)\\..*"))
				f.delete();
		// at most 1 cached index (+1 while adding): the 3rd and later requests push older ones out
		ClassProperties.global.setProperty("com.rentavo.m1.bigdata.handler.VelaDBXScanHandler.maxSize.BIGSCAN", "1");
		write(1, "F_REQ", "00");
		write(2, "F_REQ", "00");
		write(1, "F_RSLT", "00");
		write(2, "F_RSLT", "99");
		// file 1 is full: the writer goes on in file 2
		new File(dir, "DBX_BIG.000000002").createNewFile();
		for (int n = 3; n <= 5; n++)
			write(n, "F_REQ", "00");
		// the queue's own reader reads everything; its head is in file 2
		IPCFileQueue rdr = new IPCFileQueue("DBX_BIG");
		long t = rdr.read(buf, 0, buf.length);
		while (rdr.readNext(t, buf, 0, buf.length) > 0)
			;
		assertEquals(0, rdr.readCommit(t));

		final File file1 = new File(dir, "DBX_BIG.000000001");
		run(new Callable<Boolean>() {
			public Boolean call() {
				return !file1.exists();
			}
		});
		assertFalse(file1.exists());
		assertEquals("[2 F_REQ]", resent().toString());

		// after a restart the marked items are rescanned (cache only); only the new failure is resent
		write(5, "F_RSLT", "99");
		run(new Callable<Boolean>() {
			public Boolean call() {
				return resent().size() > 1;
			}
		});
		assertEquals("[2 F_REQ, 5 F_REQ]", resent().toString());
		ClassProperties.global.remove("com.rentavo.m1.bigdata.handler.VelaDBXScanHandler.maxSize.BIGSCAN");
	}
}
