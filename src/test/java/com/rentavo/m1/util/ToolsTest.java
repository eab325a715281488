package com.rentavo.m1.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.sql.Connection;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Test;

import com.rentavo.m1.db.SMSConnectionFactory;
import com.rentavo.m1.frwx.xconn.target.VarConverter;
import com.rentavo.m1.ipc.CachedPropertiesEx.SimpleCachedProperties;
import com.rentavo.m1.jsont1.JAttributes;
import com.rentavo.m1.jsont1.JTemplate;
import com.rentavo.m1.msggen.test.ImageConverter;
import com.rentavo.m1.msggen.test.MessageConverter;

public class ToolsTest {

	/** composite: listed or pattern-matched senders pass (with their substitute), a negative pattern or no entry blocks. */
	@Test
	public void phoneRegistryCompositePolicy() throws Exception {
		File f = new File(getClass().getResource("/util/phone_sample.properties").toURI());
		f.setLastModified(System.currentTimeMillis() - 60000);	// older than the 5 s settle time
		PhoneRegistry.fProp = f;
		PhoneRegistry.lastModified = 0;
		PhoneRegistry.lastCheckModified = 0;
		try {
			assertEquals("15770000", PhoneRegistry.queryPhone("0215770000"));
			assertEquals(PhoneRegistry.PHONE_MATCH, PhoneRegistry.queryPhone("01012345678"));
			assertEquals("15990000", PhoneRegistry.queryPhone("0215990000"));
			assertEquals(PhoneRegistry.PHONE_MATCH, PhoneRegistry.queryPhone("025551150"));
			assertEquals(PhoneRegistry.PHONE_NOMATCH, PhoneRegistry.queryPhone("025551102"));
			assertEquals(PhoneRegistry.PHONE_NOMATCH, PhoneRegistry.queryPhone("0299990000"));
		} finally {
			// back to the shipped file (policy off) for the other tests in this JVM
			PhoneRegistry.fProp = null;
			PhoneRegistry.lastModified = 0;
			PhoneRegistry.lastCheckModified = 0;
			PhoneRegistry.policy = PhoneRegistry.POLICY_OFF;
		}
	}

	@Test
	public void masking() {
		assertEquals("900101-1******", MaskingUtil.getIdMasking("900101-1234567"));
		assertEquals("1234-56**-****-****", MaskingUtil.getCardNoMasking("1234-5678-9012-3456"));
		assertEquals("123-4**-******", MaskingUtil.getAccountMasking("123-456-789012"));
		assertEquals("M123*****", MaskingUtil.getPassportMasking("M12345678"));
		assertEquals("010****5678", MaskingUtil.getPhoneMasking("01012345678"));
		assertEquals("abc***@mail.example", MaskingUtil.getEmailMasking("abcdef@mail.example"));
	}

	/** every ${name} filled, the title as ${VALSB}, IB contracts turn newlines into <br/>, a missing value gives null. */
	@Test
	public void varConverterFillsTemplate() {
		String t = "${VALSB}: ${회원명}님 ${금액}원, ${회원명}님";
		assertEquals("안내: 홍길동님 1,000원, 홍길동님", VarConverter.var2message("KTXX", t, "안내", "$회원명=홍길동|$금액=1,000").toString());
		assertEquals("a<br/>b", VarConverter.var2message("IB01", "${v}", "", "$v=a\r\nb").toString());
		assertNull(VarConverter.var2message("KTXX", t, "안내", "$회원명=홍길동"));
	}

	/** MessageConverter loads <SendVia>Converter: IB's decode strips the IBML markup, KT keeps an unpaired span, an unknown one gives null; ImageConverter resizes, and refuses data it cannot read. */
	@Test
	public void sendViaConverters() throws Exception {
		assertEquals("a\\\"b", MessageConverter.getDecodeMessage("MM", "IB", "<?xml version=\"1.0\"?><head><subject>s</subject></head><body><text>a\"b</text></body>"));
		assertNull(MessageConverter.getConvtertedMessage("MM", "XX", new Vector<String>(), "hi"));
		assertTrue(MessageConverter.getConvtertedMessage("MM", "KT", new Vector<String>(), "a</span>").endsWith("<body>a</span></body></html>"));

		ByteArrayOutputStream png = new ByteArrayOutputStream(), jpg = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
		assertTrue(ImageConverter.convertImage(new ByteArrayInputStream(png.toByteArray()), jpg, "jpg", 20, 15));
		assertEquals(20, ImageIO.read(new ByteArrayInputStream(jpg.toByteArray())).getWidth());
		assertFalse(ImageConverter.convertImage(new ByteArrayInputStream("no image".getBytes()), jpg, "jpg"));
		assertFalse(ImageConverter.convertImage(new ByteArrayInputStream("no image".getBytes()), jpg, "jpg", 20, 15));
	}

	/** a post on counter 1 reaches the thread waiting on 1, though a thread on counter 0 has waited longer */
	@Test
	public void semaphorePostWakesItsCounter() throws Exception {
		Semaphore sem = new Semaphore(false);
		int[] got = { 9, 9 };
		Thread[] w = new Thread[2];
		for (int i = 0; i < 2; i++) {
			int idx = i;
			w[i] = new Thread(() -> { try { got[idx] = sem.lock(0, idx); } catch (InterruptedException e) { } });
			w[i].setDaemon(true);
			w[i].start();
			while (w[i].getState() != Thread.State.WAITING)
				Thread.sleep(10);
		}
		sem.post(1);
		w[1].join(2000);
		w[0].interrupt();
		assertEquals(0, got[1]);
	}

	/** JTemplate's main: the sample template with its JSON, forEach once per item */
	@Test
	public void jtemplateRendersJson() throws Exception {
		JTemplate t = new JTemplate().compile(JTemplate.readAll("config/jsont1/templates/first.tmpl"));
		StringBuilder sb = new StringBuilder();
		t.transformB((JSONObject) new JSONParser().parse(JTemplate.readAll("config/jsont1/templates/first.json")), sb);
		assertEquals("<h1>주문 내역</h1>\n<ul>\n<li>사과: 1000원</li>\n<li>배: 2000원</li>\n</ul>\n", sb.toString());
		assertEquals("a.jsp?x=1", new JAttributes(" href=\"a.jsp?x=1\"").get("href"));
	}

	/** CachedPropertiesEx: a rebuild query that fails after the hash check keeps the saved cache file and its entries */
	@Test
	public void dbCacheKeepsItsFileWhenTheRebuildFails() throws Exception {
		File f = File.createTempFile("dbcache", ".properties");
		ClassProperties.global.setProperty("com.rentavo.m1.frwx.cachefile.T_CACHE", f.getPath());
		Connection c = SMSConnectionFactory.getConnectionEx();
		c.createStatement().execute("create sequence T_CACHE_SEQ");
		c.close();
		try {
			SimpleCachedProperties p = new SimpleCachedProperties("T_CACHE");
			assertEquals(1, p.storeCache("select 'A', 'x' from dual", "", 0));
			assertEquals("x", p.getProperty("A"));	// loads the saved file
			long len = f.length();
			// the second run of this query (the rebuild) divides by zero
			assertEquals(-1, p.storeCache("select 'A', 1 / (2 - T_CACHE_SEQ.nextval) from dual", "", 0));
			assertEquals(len, f.length());
			assertEquals("x", p.getProperty("A"));
		} finally {
			ClassProperties.global.remove("com.rentavo.m1.frwx.cachefile.T_CACHE");
			f.delete();
		}
	}
}
