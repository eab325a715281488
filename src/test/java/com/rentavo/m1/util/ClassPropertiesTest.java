/*
 * Covers the configuration utilities: Log4jConf setting up the root logger from a tag,
 * ClassProperties lookup with tag and default fallbacks, CryptoFile encrypting and decrypting a
 * file, and PropertiesV2 loading includes, conditionals, variables and encrypted values into
 * ClassProperties.global. Keys put into that static global stay for the rest of the JVM.
 */
package com.rentavo.m1.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Test;

public class ClassPropertiesTest {

	/**
	 * Writes text as UTF-8, replacing any existing file, and returns the File.
	 */
	static File write(File dir, String name, String text) throws Exception {
		File f = new File(dir, name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/** Log4jConf with the tag shipped in config/m1.properties writes $(M1_HOME)/logs/<TAG>.log at its level. */
	@Test
	public void log4jConfWritesTaggedLog() throws Exception {
		Log4jConf.config("log4j_replace");
		Logger root = Logger.getRootLogger();
		assertEquals(Level.DEBUG, root.getLevel());
		// The appender named M1File must be a DailyRollingFileAppender, or the cast throws
		// ClassCastException.
		DailyRollingFileAppender a = (DailyRollingFileAppender) root.getAppender("M1File");
		File log = new File(System.getenv("M1_HOME"), "logs/log4j_replace.log");
		assertEquals(log.getAbsolutePath(), new File(a.getFile()).getAbsolutePath());
		Logger.getLogger("x").debug("debug-line-" + System.nanoTime());
		assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("debug-line-"));
		// Removing and closing the appender releases the log file so later logging in this JVM no
		// longer goes to it.
		root.removeAppender(a);
		a.close();
	}

	/** Tagged key, then plain key, then default; a bad number gives the default. */
	@Test
	public void lookupOrderAndTypedParsing() {
		String p = Log4jConf.class.getName();
		// Keys are the class name plus the key, with a ".TAG" suffix for the tagged form.
		ClassProperties.global.setProperty(p + ".t.count", "7");
		ClassProperties.global.setProperty(p + ".t.count.TAGA", "9");
		ClassProperties.global.setProperty(p + ".t.bad", "x1");
		ClassProperties tagged = new ClassProperties(new Log4jConf(), "TAGA");
		ClassProperties other = new ClassProperties(p, "TAGB");
		// With tag TAGA the tagged key gives 9; TAGB has no tagged key, so the plain key gives 7.
		// An instance and a class name resolve to the same prefix.
		assertEquals(9, tagged.getProperty("t.count", 1));
		assertEquals(7L, other.getProperty("t.count", 1L));
		assertEquals(3, other.getProperty("t.none", 3));
		// "x1" does not parse, so the int and float lookups return their defaults instead of
		// throwing.
		assertEquals(5, tagged.getProperty("t.bad", 5));
		assertEquals(2.5f, tagged.getProperty("t.bad", 2.5f), 0f);
		assertEquals("dflt", tagged.getProperty("t.none", "dflt"));
	}

	/** CryptoFile -enc256: a 256-bit key round trip */
	@Test
	public void cryptoFile256RoundTrip() throws Exception {
		File dir = Files.createTempDirectory("cf").toFile();
		File plain = write(dir, "pw", "s3cret"), enc = new File(dir, "pw.enc"), back = new File(dir, "pw.dec");
		CryptoFile cf = new CryptoFile();
		// Key string, algorithm and key size in bits; encrypt and decrypt return 0 on success.
		cf.init("unit-key", "AES", 256);
		assertEquals(0, cf.encrypt(plain, enc));
		assertEquals(0, cf.decrypt(enc, back));
		assertEquals("s3cret", new String(Files.readAllBytes(back.toPath())));
	}

	/** PropertiesV2 into global: include, if./else./endif., $(var), context keys and $(M1PWD:...). */
	@Test
	public void propertiesV2IncludeIfVarsAndPassword() throws Exception {
		File dir = Files.createTempDirectory("cp").toFile();
		File plain = write(dir, "pw", "s3cret");
		CryptoFile cf = new CryptoFile();
		// Here the encrypted file is embedded as Base64 inside $(M1PWD:...), which PropertiesV2
		// decrypts with the key from the m1.crypto.key system property.
		cf.init("unit-key", "AES", 128);
		File enc = new File(dir, "pw.enc");
		cf.encrypt(plain, enc);
		String pwd = Base64.getEncoder().encodeToString(Files.readAllBytes(enc.toPath()));
		write(dir, "inc.properties", "cpt.mode=prod\ncpt.host=h1\n");
		File main = write(dir, "main.properties", "include=inc.properties\n"
				+ "if.cpt.mode=prod\ncpt.url=db://$(cpt.host)/p\nelse.cpt.mode\ncpt.url=db://dev\nendif.cpt.mode\n"
				+ "cpt.ctx\n.user=u1\ncpt.pwd=$(M1PWD:" + pwd + ")\n");
		// The key property is set only around the load and cleared in finally, so it does not leak
		// into other tests.
		System.setProperty("m1.crypto.key", "unit-key");
		try {
			new PropertiesV2().load(main, ClassProperties.global);
		} finally {
			System.clearProperty("m1.crypto.key");
		}
		// Prefix "cpt" with an empty tag, so getProperty("url") reads cpt.url.
		ClassProperties cp = new ClassProperties("cpt", "");
		assertEquals("db://h1/p", cp.getProperty("url", ""));
		assertEquals("u1", cp.getProperty("ctx.user", ""));
		assertEquals("s3cret", cp.getProperty("pwd", ""));
	}
}
