/*
 * Builds the batch task DB2QTaskSU28Barcode for batch 92601 with a schedule and a tag, then checks
 * two paths. Run as a thread, the task dies on the licence refusal and the batch keeps status H.
 * Called directly after a failed init, doTask uploads each code file to a loopback receiver. Each
 * upload is framed as a 10-digit decimal length and a serialized command map, then a 10-digit
 * length and the file bytes. The receiver answers with a serialized map holding RET_CODE 0 in the
 * same framing.
 */
package com.rentavo.m1.frwx.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rentavo.m1.db.SMSConnectionFactory;
import com.rentavo.m1.util.ClassProperties;
import com.rentavo.m1.util.TimeTool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * DB2QTaskSU28Barcode as DB2QTaskSU26 spawns it for the claimed batch 92601 (src/test/resources/barcode/rows.sql;
 * the claim itself, UPDATE ... RETURNING INTO, does not run on H2, so the test sets the row to H as it would).
 */
public class BarcodeTest {
	/**
	 * Prefix of the task's class settings; each key gets the tag BAR26 as suffix.
	 */
	static final String P = "com.rentavo.m1.frwx.task.DB2QTaskSU28Barcode.";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A statement that does not start with "select" is executed and returns null. A select returns
	 * the first column of the first row, or null when there is no row.
	 */
	static String sql(String q) throws Exception {
		Connection c = SMSConnectionFactory.getConnectionEx();
		try {
			if (!q.startsWith("select"))
				c.createStatement().execute(q);
			else for (ResultSet rs = c.createStatement().executeQuery(q); rs.next();)
				return rs.getString(1);
			return null;
		} finally {
			c.close();
		}
	}

	static DB2QTaskSU28Barcode spawned() throws Exception {
		sql("RUNSCRIPT FROM 'classpath:/barcode/rows.sql'");
		// Sets the batch row to H.
		sql("update INST1.TSCBZSU26 set 처리상태구분 = 'H' where 배치대상고유번호 = 92601");
		DB2QTaskSU31.Schedule s = new DB2QTaskSU31.Schedule();
		s.targetMasterID = 92601;
		s.groupName = "T26 COUPON";
		DB2QTaskSU28Barcode task = new DB2QTaskSU28Barcode("BAR26", s);
		// Binds the task to the tag BAR26, whose settings the tests set.
		task.setConfig("BAR26");
		return task;
	}

	@Test
	public void spawnedTaskStopsAtTheLicenceRefusal() throws Exception {
		// An array so that the handler lambda can store the thread's exception.
		final Throwable[] died = new Throwable[1];
		Thread t = new Thread(spawned());
		t.setUncaughtExceptionHandler((th, e) -> died[0] = e);
		t.start();
		// Waits up to 10 s for the thread to die.
		t.join(10000);
		assertTrue(died[0].getMessage().contains("licence refused"));
		// The refusal leaves the batch in status H.
		assertEquals("H", sql("select 처리상태구분 from INST1.TSCBZSU26 where 배치대상고유번호 = 92601"));
	}

	@Test
	public void doTaskUploadsEachCodeFramedAsTheReceiverReads() throws Exception {
		// An ephemeral port on loopback with a backlog of 5. accept gives up after 20 s.
		final ServerSocket ss = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		ss.setSoTimeout(20000);
		ClassProperties.global.setProperty(P + "remotePort.BAR26", "" + ss.getLocalPort());
		ClassProperties.global.setProperty(P + "barcodePath.BAR26", tmp.getRoot().getPath());
		final Map<Object, byte[]> got = new HashMap<Object, byte[]>();
		Thread receiver = new Thread(() -> {
			try {
				// Two connections are accepted, one for each uploaded code.
				for (int n = 0; n < 2; n++)
					try (Socket s = ss.accept()) {
						DataInputStream in = new DataInputStream(s.getInputStream());
						byte[] head = new byte[10], cmd;
						in.readFully(head);
						// The header is 10 ASCII digits in decimal, for example "0000000123" for a
						// command of 123 bytes.
						in.readFully(cmd = new byte[Integer.parseInt(new String(head))]);
						Map<?, ?> command = (Map<?, ?>) new ObjectInputStream(new ByteArrayInputStream(cmd)).readObject();
						in.readFully(head);
						byte[] file = new byte[Integer.parseInt(new String(head))];
						in.readFully(file);
						// Keyed by CMD_FILE, SRC_FILE and TAR_FILE joined by spaces, so each
						// upload can be looked up by its paths.
						got.put(command.get("CMD_FILE") + " " + command.get("SRC_FILE") + " " + command.get("TAR_FILE"), file);
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						ObjectOutputStream oos = new ObjectOutputStream(bos);
						oos.writeObject(new HashMap<String, Object>(Map.of("RET_CODE", "0")));
						oos.close();
						// The reply uses the same framing: the length as 10 digits, then the
						// serialized map.
						s.getOutputStream().write(String.format("%010d", bos.size()).getBytes());
						s.getOutputStream().write(bos.toByteArray());
					}
				ss.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		receiver.start();
		DB2QTaskSU28Barcode task = spawned();
		try {
			task.init();
		} catch (IllegalStateException refused) {
			// the settings are read before the licence check
		}
		try {
			// doTask returns -300 on this path.
			assertEquals(-300, task.doTask());
		} finally {
			ClassProperties.global.remove(P + "remotePort.BAR26");
			ClassProperties.global.remove(P + "barcodePath.BAR26");
		}
		receiver.join(20000);
		// After the uploads the batch is in status J.
		assertEquals("J", sql("select 처리상태구분 from INST1.TSCBZSU26 where 배치대상고유번호 = 92601"));
		assertEquals(2, got.size());
		for (String serial : new String[] { "T26-0001", "T26-0003" }) {
			// The file path is the first eight characters of ymdhms, then C_ with the batch id,
			// then the serial.
			String rel = TimeTool.ymdhms().substring(0, 8) + "/C_92601/" + serial + ".jpg";
			File local = new File(tmp.getRoot(), rel);
			// The received bytes must equal the local file, sent under command 9 to /barcode/ with
			// the same relative path.
			assertArrayEquals(Files.readAllBytes(local.toPath()), got.get("9 " + local.getPath() + " /barcode/" + rel));
		}
	}
}
