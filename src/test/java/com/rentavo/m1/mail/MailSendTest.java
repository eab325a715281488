/*
 * Runs one MailSendThread round per request, end to end. A request is queued on m/KTEM000000_1
 * through QServer. fetchAndSend takes it, resolves the recipient's domain through the local DNS
 * server and delivers over SMTP to GreenMail. A result record comes back on f/DBX_BKEM01. send
 * builds the JSON request, and deliver frames and queues it, runs the round, then drains the
 * result queue and returns "dstcd telco". The hosts start once in startHosts, with QServer on a
 * daemon thread of this JVM.
 */
package com.rentavo.m1.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.rentavo.m1.frwx.message.MSG_FWXHEADER;
import com.rentavo.m1.frwx.message.MSG_FWXRESULT;
import com.rentavo.m1.remote.QClientReader;
import com.rentavo.m1.remote.QClientWriter;
import com.rentavo.m1.remote.QServer;

/**
 * MailSendThread as MailSend starts it, against QServer on 127.0.0.1:30001 (config/m1.properties),
 * dnsmasq on 127.0.0.1:5053 (config/mail/dnsmasq.conf) and a GreenMail sink on 127.0.0.1:25.
 */
public class MailSendTest {
	static Process dns;
	static GreenMail sink;
	/**
	 * An absolute path, because it is both the download root property and the prefix of every file
	 * path in the requests.
	 */
	static String files = new File("src/test/resources/mail").getAbsolutePath();

	@BeforeClass
	public static void startHosts() throws Exception {
		// -k keeps the DNS server in the foreground, so dns.destroy() in stopHosts stops it.
		dns = new ProcessBuilder("dnsmasq", "-k", "--conf-file=config/mail/dnsmasq.conf").inheritIO().start();
		// Points JNDI DNS lookups in this JVM at the local server on port 5053.
		System.setProperty("java.naming.provider.url", "dns://127.0.0.1:5053");
		System.setProperty("m1.downloadRoot", files);
		sink = new GreenMail(new ServerSetup(25, "127.0.0.1", "smtp"));
		sink.start();
		Thread q = new Thread(() -> QServer.main(new String[] { "mailq", "30001" }));
		q.setDaemon(true);
		q.start();
		// Gives QServer one second to start listening before drain connects. Nothing checks that
		// it is ready.
		Thread.sleep(1000);
		// requests and results an earlier run left in the queues
		drain("m/KTEM000000_1");
		drain("f/DBX_BKEM01");
	}

	/**
	 * Reads and commits every message in q. The 8192-byte buffer is reused, so each message
	 * overwrites the one before. The buffer is returned for deliver to decode as the result
	 * record.
	 */
	static byte[] drain(String q) {
		QClientReader r = new QClientReader();
		assertEquals(0, r.open("mailtest", "m1://127.0.0.1:30001/" + q + "/read", 5000));
		byte[] buf = new byte[8192];
		while (r.read(buf) > 0) {
			// The first 20 bytes are the commit key, which is the length of the 20-digit ids the
			// tests use.
			r.readCommit(new String(buf, 0, 20), "01");
		}
		r.close();
		return buf;
	}

	@AfterClass
	public static void stopHosts() {
		sink.stop();
		dns.destroy();
		System.clearProperty("java.naming.provider.url");
	}

	/** puts one request (header + JSON) in the queue MailSend reads, returns the result code. */
	static String send(String id, String to) {
		// Keeps only dstcd from "dstcd telco", so "02 -99" becomes "02".
		return send(id, to, files + "/body.html", files + "/list.csv").substring(0, 2);
	}

	/** as above with the body and attachment files given; "dstcd telco" */
	@SuppressWarnings("unchecked")
	static String send(String id, String to, String... paths) {
		// The first path is the mail body and later ones become attachments;
		// deliversToMxHostWithAttachment finds list.csv as part 1.
		JSONArray fl = new JSONArray();
		for (String p : paths)
			fl.add(p);
		JSONObject j = new JSONObject();
		j.put("메시지구분", "E");
		j.put("발송서버접수식별자", id);
		j.put("수신주소", to);
		j.put("수신주소명", "홍길동");
		j.put("발신주소", "sender@mail.test");
		j.put("발신주소명", "김철수");
		j.put("인코딩", "euc-kr");
		j.put("내용유형", "text/html; charset=euc-kr");
		j.put("제목", "메일 " + id);
		j.put("내용파일들", fl);
		// The id is also the expected seq, because a request with fields is reported under its own
		// id.
		return deliver(id, j.toJSONString().getBytes(), id);
	}

	/** queues the header and body under id, runs one MailSendThread round; the result is reported under seq */
	static String deliver(String id, byte[] body, String seq) {
		MSG_FWXHEADER h = new MSG_FWXHEADER();
		h.setSeqLocal(id);
		h.setFTrnCd("F_REQ");
		h.setCtntLen("" + body.length);
		// The message is the header bytes followed by the body, with the body length written into
		// the header as a decimal string.
		byte[] msg = new byte[h.getSize() + body.length];
		h.toMessage(msg, 0);
		System.arraycopy(body, 0, msg, h.getSize(), body.length);
		QClientWriter w = new QClientWriter();
		assertEquals(0, w.open("mailtest", "m1://127.0.0.1:30001/m/KTEM000000_1/write", 5000));
		assertEquals(0, w.writeOnce(id, msg, 0, msg.length));
		w.close();

		// A new thread is configured for each round, and its reader and writer are closed right
		// after, so rounds share no connection.
		MailSendThread t = new MailSendThread();
		t.config("mailtest#0", new Hashtable<String, Object>());
		assertTrue(t.fetchAndSend() >= 0);
		t.rdr.close();
		t.wrr.close();

		MSG_FWXRESULT rslt = new MSG_FWXRESULT();
		// The result record starts after a header of the same size, and reading it through drain
		// also empties the result queue for the next test.
		rslt.fromMessage(drain("f/DBX_BKEM01"), h.getSize());
		assertEquals(seq, rslt.getSeqLocal().trim());
		return rslt.getSmsRsultDstcd() + " " + rslt.getSmsRsultTelco().trim();
	}

	@Test
	public void deliversToMxHostWithAttachment() throws Exception {
		String id = String.format("%020d", System.nanoTime());
		assertEquals("01", send(id, "receiver@mail.test"));
		// No other test here delivers to the sink, so its first message is this one.
		MimeMessage m = sink.getReceivedMessages()[0];
		assertEquals("메일 " + id, m.getSubject());
		Multipart mp = (Multipart) m.getContent();
		assertTrue(mp.getBodyPart(0).getContentType().contains("euc-kr"));
		assertTrue(mp.getBodyPart(0).getContent().toString().contains("메일 발송 시험"));
		assertEquals("list.csv", mp.getBodyPart(1).getFileName());
		// the files fetched for it are gone
		File day = new File(System.getenv("M1_HOME"), "data/mail/" + new SimpleDateFormat("yyyyMMdd").format(new Date()));
		assertEquals(0, day.list((d, n) -> n.contains(id)).length);
	}

	@Test
	public void requestWithoutFieldsIsReported() {
		// The body "{}" has no id field, so the failure is reported under twenty zeros with dstcd
		// 02 and telco -88.
		assertEquals("02 -88", deliver(String.format("%020d", System.nanoTime()), "{}".getBytes(), "00000000000000000000"));
	}

	@Test
	public void domainWithoutMxIsReportedAsFailure() {
		String id = String.format("%020d", System.nanoTime());
		// Only dstcd is checked for a recipient under nomx.test.
		assertEquals("02", send(id, "receiver@nomx.test"));
	}

	@Test
	public void refusedOrMissingFileIsNotSent() {
		// Both requests fail with "02 -99": one names a file outside the download root and the
		// other a file that does not exist. The sink's count must not change.
		int sent = sink.getReceivedMessages().length;
		assertEquals("02 -99", send(String.format("%020d", System.nanoTime()), "receiver@mail.test", files + "/body.html", "/etc/hostname"));
		assertEquals("02 -99", send(String.format("%020d", System.nanoTime()), "receiver@mail.test", files + "/missing.html"));
		assertEquals(sent, sink.getReceivedMessages().length);
	}
}
