/*
 * Starts VELAHTTP once on a free loopback port through its main, then posts to its echo, jwt and
 * enc contexts and compares "status body" strings. call reads the error stream for status 400 and
 * above, so failure bodies are compared too. The HTTPS test creates a keystore with keytool,
 * starts VELAHTTPS on a second port and trusts only that keystore.
 */
package com.rentavo.m1.open.agent;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * VelaOpenHttpServer VELAHTTP started by its main on loopback; its contexts run the domap templates in
 * config/vela (echo, jwt, enc).
 */
public class VelaOpenHttpServerTest {
	static int port;

	/**
	 * Binding to port 0 makes the OS pick an unused port, which is released when the socket closes
	 * so the server can bind it.
	 */
	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		port = freePort();
		// main is called on this thread, and the tests run only after it returns.
		VelaOpenHttpServer.main(new String[] { "VELAHTTP", "" + port });
	}

	/** "status body" of a POST (GET when body is null) */
	static String call(HttpURLConnection c, String body) throws Exception {
		c.setReadTimeout(5000);
		// A null body gives a GET. An empty string still sends a POST with no bytes, which the
		// echo context answers with 400.
		if (body != null) {
			c.setDoOutput(true);
			try (OutputStream os = c.getOutputStream()) {
				os.write(body.getBytes("UTF-8"));
			}
		}
		int code = c.getResponseCode();
		// For status 400 and above, getInputStream would throw, so the error stream is read
		// instead. It can be null, which gives a body of "" as in "400 ".
		InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null)
			in.transferTo(out);
		return code + " " + out.toString("UTF-8");
	}

	static String post(String path, String body) throws Exception {
		return call((HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection(), body);
	}

	@Test
	public void echoContextAnswers200OrWith400OnEmptyBody() throws Exception {
		assertEquals("200 hello", post("/echo", "hello"));
		assertEquals("400 ", post("/echo", ""));
	}

	@Test
	public void jwtIssuedVerifiedAndTamperedRejected() throws Exception {
		// substring(4) strips "200 ", the three-digit status and its space, leaving the issued
		// token.
		String token = post("/jwt", "").substring(4);
		assertEquals("200 m1", post("/jwt", token));
		// Replacing the last two characters of the signature must fail verification.
		assertEquals("400 Not matched signature", post("/jwt", token.substring(0, token.length() - 2) + "xx"));
	}

	@Test
	public void templateErrorGivesClosed400() throws Exception {
		// a header that is not JSON gives result false and the parse error
		assertEquals("400 Unexpected token END OF FILE at position 0.", post("/jwt", "a.b.c"));
		// a verified token whose payload has no "sub" leaves r.payload.sub missing: the template fails
		Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
		// Header and payload are base64url without padding, signed with HMAC-SHA256 under the key
		// the jwt context verifies with, so only the missing sub can fail.
		String signed = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes("UTF-8")) + "." + b64.encodeToString("{}".getBytes("UTF-8"));
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec("vela-secret".getBytes("UTF-8"), "HmacSHA256"));
		assertEquals("400 ", post("/jwt", signed + "." + b64.encodeToString(mac.doFinal(signed.getBytes("UTF-8")))));
	}

	@Test
	public void encContextEncodesAndDigests() throws Exception {
		// The text has a space, '&', '?' and Korean. In the url line the space becomes '+', '&'
		// becomes %26 and '?' becomes %3F, and the Korean is percent-encoded from its UTF-8 bytes.
		String text = "a b&c?한글";
		byte[] b = text.getBytes("UTF-8");
		String sha = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(b));
		assertEquals("200 base64=" + Base64.getEncoder().encodeToString(b)
				+ "\nbase64url=" + Base64.getUrlEncoder().withoutPadding().encodeToString(b)
				+ "\nurl=a+b%26c%3F%ED%95%9C%EA%B8%80\nback=" + text + "\nsha256=" + sha + "\n", post("/enc", text));
		// An empty body gives empty encodings but still a digest, that of zero bytes.
		String empty = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest());
		assertEquals("200 base64=\nbase64url=\nurl=\nback=\nsha256=" + empty + "\n", post("/enc", ""));
	}

	@Test
	public void httpsWithKeystoreMadeForTheRun() throws Exception {
		// VELAHTTPS's session names data/vela/vela.p12 (password changeit) under M1_HOME
		File ks = new File("data/vela/vela.p12");
		ks.getParentFile().mkdirs();
		// Deleted first because keytool -genkeypair fails if the alias already exists in the
		// store.
		ks.delete();
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", ks.getPath(),
				"-storetype", "PKCS12", "-storepass", "changeit", "-alias", "vela", "-keyalg", "RSA", "-dname", "CN=localhost",
				"-ext", "SAN=ip:127.0.0.1", "-validity", "2").inheritIO().start();
		assertEquals(0, p.waitFor());
		int sport = freePort();
		VelaOpenHttpServer.main(new String[] { "VELAHTTPS", "" + sport });

		// The trust store is the keystore itself, so only the server's own certificate is trusted,
		// and only on this connection.
		KeyStore trust = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(ks)) {
			trust.load(in, "changeit".toCharArray());
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
		tmf.init(trust);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(null, tmf.getTrustManagers(), null);
		HttpsURLConnection c = (HttpsURLConnection) new URL("https://127.0.0.1:" + sport + "/echo").openConnection();
		c.setSSLSocketFactory(ssl.getSocketFactory());
		assertEquals("200 over tls", call(c, "over tls"));
	}
}
