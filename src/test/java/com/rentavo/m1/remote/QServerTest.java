package com.rentavo.m1.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.junit.BeforeClass;
import org.junit.Test;

import com.rentavo.m1.eai.process.EAIListenerNio;
import com.rentavo.m1.eai.process.EAIListenerWorkers;
import com.rentavo.m1.eai.process.EAIReporterNio;

/**
 * QServer runs in this JVM on a free loopback port, as its main starts it; queues come from
 * config/m1queues.conf (RQTEST memory, RQFILE file queue). QSync (RMT_MQ to RMT_FQ) and the EAI
 * listeners (EAI_Q) run by their mains in JVMs of their own.
 */
public class QServerTest {
	static int port;

	static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@BeforeClass
	public static void startServer() throws Exception {
		port = freePort();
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

	/** a touch ("13") request */
	static byte[] touch() {
		MSG_M1REMOTE msg = new MSG_M1REMOTE();
		byte[] req = new byte[msg.getSize()];
		msg.setTelgrmLen("256");
		msg.setMothodID("13");
		msg.toMessage(req, 0);
		return req;
	}

	@Test
	public void frameSplitAcrossTwoReadsIsDeliveredWhole() throws Exception {
		MSG_M1REMOTE msg = new MSG_M1REMOTE();
		byte[] req = touch();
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

	/** writes a new message of size bytes (its id the first 20) through a writer named name open on q; returns it */
	static byte[] writeOne(String name, String q, int size) {
		byte[] data = payload(String.format("%020d", System.nanoTime()), size);
		QClientWriter wr = new QClientWriter();
		assertEquals(0, wr.open(name, url(q, "write"), 5000));
		assertEquals(0, wr.writeOnce(new String(data, 0, 20), data, 0, data.length));
		wr.close();
		return data;
	}

	@Test
	public void writeThenReadThroughServer() {
		readBack("m/RQTEST", writeOne("wr", "m/RQTEST", 1000));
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

	/** false: m1.NioListenerClass is left unset */
	static boolean handlerSet = true;

	/** a main in a JVM of its own, as the README starts it; the EAI listeners get QAdapter as their handler */
	static Process java(Class<?> main, String... args) throws IOException {
		List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Djava.library.path=" + System.getProperty("java.library.path"), "-Dm1.NioListenerClass=" + QAdapter.class.getName(), main.getName()));
		cmd.removeIf(o -> !handlerSet && o.startsWith("-Dm1.NioListenerClass="));
		cmd.addAll(Arrays.asList(args));
		return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File("target", main.getSimpleName() + ".out")).start();
	}

	/** true once a data file of file queue q (data/fq/q.NNNNNNNNN) holds id; waits up to 20 s */
	static boolean inFileQueue(String q, String id) throws Exception {
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(200))
			for (File f : Objects.requireNonNullElse(new File(System.getenv("M1_HOME"), "data/fq").listFiles((d, n) -> n.matches(q + "\\.\\d+")), new File[0]))
				if (new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1).contains(id))
					return true;
		return false;
	}

	@Test
	public void qsyncMovesMessagesIntoAnotherQueue() throws Exception {
		Process sync = java(QSync.class, url("m/RMT_MQ", "read"), url("f/RMT_FQ", "write"));
		try {
			assertTrue(inFileQueue("RMT_FQ", new String(writeOne("sy", "m/RMT_MQ", 500), 0, 20)));
		} finally {
			sync.destroy();
			sync.waitFor();
		}
	}

	/** a QAdapter client's record lands in the file queue EAI_Q; a connection from 127.0.0.2 (reject) gets no answer */
	static void eaiListener(Class<?> main) throws Exception {
		int eai = freePort();
		Process p = java(main, "eaitest", "" + eai);
		try {
			String id = String.format("%020d", System.nanoTime());
			byte[] data = payload(id, 300);
			QClientWriter wr = new QClientWriter();
			int r;
			for (long end = System.currentTimeMillis() + 20000; (r = wr.open("eai", "m1://127.0.0.1:" + eai + "/f/EAI_Q/write", 5000)) != 0
					&& System.currentTimeMillis() < end;)
				Thread.sleep(300);
			assertEquals(0, r);
			assertEquals(0, wr.writeOnce(id, data, 0, data.length));
			wr.close();
			assertTrue(inFileQueue("EAI_Q", id));
			try (Socket s = new Socket()) {
				s.bind(new InetSocketAddress("127.0.0.2", 0));
				s.connect(new InetSocketAddress("127.0.0.1", eai));
				s.setSoTimeout(1500);
				s.getOutputStream().write(touch());
				assertThrows(SocketTimeoutException.class, () -> s.getInputStream().read());
			}
		} finally {
			p.destroy();
			p.waitFor();
		}
	}

	@Test
	public void eaiListenerNio() throws Exception {
		eaiListener(EAIListenerNio.class);
	}

	@Test
	public void eaiListenerWorkers() throws Exception {
		eaiListener(EAIListenerWorkers.class);
	}

	/** with m1.NioListenerClass unset the listeners take QAdapter, as QServer does */
	@Test
	public void eaiListenersWithoutHandlerClass() throws Exception {
		handlerSet = false;
		try {
			eaiListener(EAIListenerNio.class);
			eaiListener(EAIListenerWorkers.class);
		} finally {
			handlerSet = true;
		}
	}

	/** with m1.NioReporterClass unset the reporter keeps its one session to the peer (QAdapter), no new connection every 5 s */
	@Test
	public void eaiReporterWithoutHandlerClass() throws Exception {
		try (ServerSocket peer = new ServerSocket(0)) {
			peer.setSoTimeout(15000);
			Process p = java(EAIReporterNio.class, "rpttest", "127.0.0.1", "" + peer.getLocalPort());
			try (Socket first = peer.accept()) {
				peer.setSoTimeout(12000);
				assertThrows(SocketTimeoutException.class, () -> peer.accept().close());
			} finally {
				p.destroy();
				p.waitFor();
			}
		}
	}
}
