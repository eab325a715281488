/*
 * Runs M1HttpOpenAgent AGTHTTP in its own JVM and checks its HTTP answers and its log. start
 * launches a main class with -D settings and captures its output in a temporary log. waitFor polls
 * that log and waitPort polls a TCP port. startAgent picks free ports for HTTP and LDAP, launches
 * the agent and waits for the HTTP port. The processes in procs, the agent and slapd when the LDAP
 * test runs, are destroyed in stop.
 */
package com.rentavo.m1.openagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * M1HttpOpenAgent AGTHTTP started by its main in its own JVM (config/vela/AGTHTTP): the echo worker's
 * contexts, the request task posting to /upload, the queue and LDAP templates.
 */
public class M1HttpOpenAgentTest {
	static int port, ldapPort;
	static List<Process> procs = new ArrayList<Process>();
	static File out;

	/** main of cls with tag and settings given as -D (the tagged key wins over the shipped one); log (m1.ftl.debugger: stdout) in a temp file */
	static File start(String cls, String tag, String... settings) throws Exception {
		File log = File.createTempFile("agent", ".log");
		log.deleteOnExit();
		List<String> cmd = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "-Djava.library.path=" + System.getProperty("java.library.path"),
				"-Dm1.ftl.debugger=on"));
		// Each "key=value" becomes "-D<cls>.key.AGTHTTP=value"; "port=8080" gives
		// "-D<cls>.port.AGTHTTP=8080". Only the first '=' is replaced, so a value can contain
		// more.
		for (String s : settings)
			cmd.add("-D" + cls + "." + s.replaceFirst("=", "." + tag + "="));
		cmd.addAll(List.of(cls, tag));
		procs.add(new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start());
		return log;
	}

	static void waitFor(File log, String text) throws Exception {
		// Polls up to 150 times at 100 ms, about 15 s, and then asserts with the text as the
		// failure message.
		for (int i = 0; i < 150 && !Files.readString(log.toPath()).contains(text); i++)
			Thread.sleep(100);
		assertTrue(text, Files.readString(log.toPath()).contains(text));
	}

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static void waitPort(int port) throws Exception {
		// Returns at the first successful connect. After about 15 s it returns without failing,
		// and the first call would then fail instead.
		for (int i = 0; i < 150; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
	}

	@BeforeClass
	public static void startAgent() throws Exception {
		port = freePort();
		ldapPort = freePort();
		// The LDAP port is only reserved here. The agent gets its URL at start, and slapd binds it
		// later in ldapSearchFromTemplate.
		out = start("com.rentavo.m1.openagent.M1HttpOpenAgent", "AGTHTTP", "port=" + port, "ldapUrl=ldap://127.0.0.1:" + ldapPort);
		waitPort(port);
	}

	@AfterClass
	public static void stop() {
		for (Process p : procs)
			p.destroy();
		procs.clear();
	}

	/** "status body"; a POST when type is given */
	static String call(String path, String type, byte[] body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		c.setReadTimeout(5000);
		// A null type gives a GET with no body.
		if (type != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", type);
			try (OutputStream os = c.getOutputStream()) {
				os.write(body);
			}
		}
		int code = c.getResponseCode();
		InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		if (in != null)
			in.transferTo(b);
		return code + " " + b.toString("UTF-8");
	}

	@Test
	public void echoAnswersGetAndMultipartAndRequestTaskPostsToIt() throws Exception {
		assertEquals("200 hello kim", call("/hello?name=kim", null, null));
		String body = "--XB\r\nContent-Disposition: form-data; name=\"note\"\r\n\r\n안녕\r\n"
				+ "--XB\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.bin\"\r\nContent-Type: application/octet-stream\r\n\r\n"
				+ "ab\r\nc\r\n--XB--\r\n";
		// The file part's data is "ab\r\nc": the CRLF before the next boundary belongs to the
		// delimiter and the inner one is data, which gives 5 bytes.
		assertEquals("200 note=안녕\nfile=a.bin (5 bytes)\n", call("/upload", "multipart/form-data; boundary=XB", body.getBytes("UTF-8")));
		// Waits for the line the agent's own request task logs after posting to /upload.
		waitFor(out, "[HTTP] reply 200 run=1 | file=sample.txt (28 bytes)");
	}

	@Test
	public void filePartWithoutContentTypeLine() throws Exception {
		String body = "--XB\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.bin\"\r\n\r\nab\r\n--XB--\r\n";
		// Without a Content-Type line the data starts right after the blank line, so "ab" gives 2
		// bytes.
		assertEquals("200 file=a.bin (2 bytes)\n", call("/upload", "multipart/form-data; boundary=XB", body.getBytes("UTF-8")));
	}

	@Test
	public void templateFailureAnswers500() throws Exception {
		// /upload without a multipart body: the template has no multiPartList
		assertEquals("500 ", call("/upload", null, null));
	}

	@Test
	public void queueTemplateGoesThroughMemoryAndFileQueue() throws Exception {
		// One body goes through the memory queue and then the file queue, and each report shows
		// the same text.
		assertEquals("200 mq 0/10: 주문 123\nfq 10/10: 주문 123\n", call("/queue", "text/plain", "주문 123".getBytes("UTF-8")));
	}

	@Test
	public void ldapSearchFromTemplate() throws Exception {
		// Skips the test, instead of failing it, when slapd is not installed.
		Assume.assumeTrue(new File("/usr/sbin/slapd").exists());
		File dir = Files.createTempDirectory("slapd").toFile();
		File conf = new File(dir, "slapd.conf");
		// Points the copied configuration at a fresh temporary directory, so slapadd loads m1.ldif
		// into an empty database before slapd starts.
		Files.writeString(conf.toPath(), Files.readString(new File("config/ldap/slapd.conf").toPath()).replace("data/ldap", dir.getPath()));
		assertEquals(0, new ProcessBuilder("/usr/sbin/slapadd", "-f", conf.getPath(), "-l", "config/ldap/m1.ldif").start().waitFor());
		// With -d slapd stays in the foreground, so the process in procs is the server itself and
		// stop() ends it.
		procs.add(new ProcessBuilder("/usr/sbin/slapd", "-d", "0", "-f", conf.getPath(), "-h", "ldap://127.0.0.1:" + ldapPort + "/").start());
		waitPort(ldapPort);
		assertEquals("200 cn=Kim Minsu\nmail=kim@m1.test\nobjectClass=inetOrgPerson\nsn=Kim\ntelephoneNumber=01012345678\nuid=kim\n",
				call("/ldap?uid=kim", null, null));
		// A uid that is not in the loaded data gives 404 with an empty body.
		assertEquals("404 ", call("/ldap?uid=lee", null, null));
	}
}
