package com.rentavo.m1.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * QServer runs in this JVM on a free loopback port, as its main starts it; queues come from
 * config/m1queues.conf (RQTEST memory, RQFILE file queue).
 */
public class QServerTest {
	static int port;

	@BeforeClass
	public static void startServer() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Thread t = new Thread(() -> QServer.main(new String[] { "qtest", "" + port }));
		t.setDaemon(true);
		t.start();
		Thread.sleep(1000);
	}

	static String url(String q, String role) {
		return "m1://127.0.0.1:" + port + "/" + q + "/" + role;
	}

	static byte[] payload(String id, int size) {
		byte[] b = new byte[size];
		Arrays.fill(b, (byte) 'x');
		System.arraycopy(id.getBytes(), 0, b, 0, 20);
		return b;
	}

	static void readBack(String q, byte[] expected) {
		QClientReader rdr = new QClientReader();
		assertEquals(0, rdr.open("rd", url(q, "read"), 5000));
		byte[] buf = new byte[4096];
		assertEquals(expected.length, rdr.read(buf));
		assertArrayEquals(expected, Arrays.copyOf(buf, expected.length));
		assertEquals(0, rdr.readCommit(new String(buf, 0, 20), "01"));
		rdr.close();
	}

	@Test
	public void frameSplitAcrossTwoReadsIsDeliveredWhole() throws Exception {
		MSG_M1REMOTE msg = new MSG_M1REMOTE();
		byte[] req = new byte[msg.getSize()];
		msg.setTelgrmLen("256");
		msg.setMothodID("13");
		msg.toMessage(req, 0);
		try (Socket s = new Socket("127.0.0.1", port)) {
			OutputStream out = s.getOutputStream();
			out.write(req, 0, 100);
			out.flush();
			Thread.sleep(300);
			out.write(req, 100, req.length - 100);
			byte[] rep = new byte[256];
			new DataInputStream(s.getInputStream()).readFully(rep);
			msg.fromMessage(rep, 0);
			// touch before any open: -18 from the session
			assertEquals("-18", msg.getReturnValue());
		}
	}

	@Test
	public void writeThenReadThroughServer() {
		String id = String.format("%020d", System.nanoTime());
		byte[] data = payload(id, 1000);
		QClientWriter wr = new QClientWriter();
		assertEquals(0, wr.open("wr", url("m/RQTEST", "write"), 5000));
		assertEquals(0, wr.writeOnce(id, data, 0, data.length));
		wr.close();
		readBack("m/RQTEST", data);
	}

	@Test
	public void pendingWriteIsResentOnReconnect() {
		String id = String.format("%020d", System.nanoTime());
		byte[] data = payload(id, 900);
		// the tlog a writer leaves when its "08" got no reply
		QClientAPI.M1URL u = new QClientAPI.M1URL();
		u.parse("pw", url("f/RQFILE", "write"));
		MSG_M1REMOTE msg = new MSG_M1REMOTE();
		byte[] req = new byte[msg.getSize() + data.length];
		msg.setTelgrmLen("" + req.length);
		msg.setMothodID("08");
		msg.setParam1(id);
		msg.toMessage(req, 0);
		System.arraycopy(data, 0, req, msg.getSize(), data.length);
		QTransactionLog tlog = new QTransactionLog();
		assertEquals(0, tlog.open(u.getTransactionFileName()));
		tlog.remember(req, 0, req.length);
		tlog.close();

		QClientWriter wr = new QClientWriter();
		assertEquals(0, wr.open("pw", url("f/RQFILE", "write"), 5000));
		wr.close();
		readBack("f/RQFILE", data);
	}
}
