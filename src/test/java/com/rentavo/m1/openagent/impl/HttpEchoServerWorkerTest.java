/*
 * Starts an HttpEchoServerWorker from an in-memory process config with one context and requests it
 * over HTTP, then separately mounts an HttpEchoRequestHandler whose first template only names a
 * follow-up template. Both expect the body "hello <name>" from the hello context template of the
 * AGTHTTP task.
 */
package com.rentavo.m1.openagent.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rentavo.m1.openagent.handler.HttpEchoRequestHandler;
import com.rentavo.m1.openagent.util.SynchronizationUtil;
import com.rentavo.m1vela.ftl.VelaTemplates;
import com.sun.net.httpserver.HttpServer;

import freemarker.template.SimpleHash;
import freemarker.template.Template;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * HttpEchoServerWorker with one context (config/vela/AGTHTTP/contexts/hello).
 */
public class HttpEchoServerWorkerTest {
	@Test
	public void singleContextIsServed() throws Exception {
		// AcceptPort 0 lets the server bind any free port, read back from w.server after init; the
		// HashMap copy is needed because Map.of is immutable and contexts is added next.
		Map<String, Object> cfg = new HashMap<String, Object>(Map.of("AcceptPort", 0, "threadCount", 1, "socketBackLog", 4));
		// Maps the context name hello to the path /hello, which the request below uses.
		cfg.put("contexts", new SimpleHash(Map.of("hello", "/hello")));
		HttpEchoServerWorker w = new HttpEchoServerWorker();
		// Task, process map and config are all set before init, which must return true for the
		// server to be usable.
		w.setVelaTask("AGTHTTP");
		w.setMapProcess(new HashMap<Object, Object>());
		w.setProcessConfig(new SimpleHash(cfg));
		assertTrue(w.init());
		try {
			int port = w.server.getAddress().getPort();
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/hello?name=one").openConnection();
			assertEquals(200, c.getResponseCode());
			assertEquals("hello one", new String(c.getInputStream().readAllBytes()));
		} finally {
			// stop(0) closes the listener at once, freeing the port even when an assertion fails.
			w.server.stop(0);
		}
	}

	@Test
	public void followUpTemplateRunsOnFirstUse() throws Exception {
		VelaTemplates vtmpls = new VelaTemplates("AGTHTTP");
		assertTrue(vtmpls.config());
		// The first template only stores the hello template's path under invokeftl in the stack; a
		// "hello two" body shows the handler then ran it. It borrows the hello template's
		// Configuration so both share the same settings.
		Template first = new Template("invoke", "${m1.stack.put(\"invokeftl\", \"contexts/hello.AGTHTTP.ftl\")}",
				vtmpls.getEventTemplate("/contexts/hello").getConfiguration());
		HttpServer server = HttpServer.create(new InetSocketAddress(0), 4);
		server.createContext("/invoke", new HttpEchoRequestHandler(null, "AGTHTTP", new HashMap<Object, Object>(), "echo",
				null, first, "/contexts/invoke", StandardCharsets.UTF_8, new SynchronizationUtil()));
		server.start();
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/invoke?name=two").openConnection();
			assertEquals(200, c.getResponseCode());
			assertEquals("hello two", new String(c.getInputStream().readAllBytes()));
		} finally {
			server.stop(0);
		}
	}
}
