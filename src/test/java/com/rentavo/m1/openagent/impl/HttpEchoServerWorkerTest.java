package com.rentavo.m1.openagent.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import freemarker.template.SimpleHash;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * HttpEchoServerWorker with one context (config/vela/AGTHTTP/contexts/hello).
 */
public class HttpEchoServerWorkerTest {
	@Test
	public void singleContextIsServed() throws Exception {
		Map<String, Object> cfg = new HashMap<String, Object>(Map.of("AcceptPort", 0, "threadCount", 1, "socketBackLog", 4));
		cfg.put("contexts", new SimpleHash(Map.of("hello", "/hello")));
		HttpEchoServerWorker w = new HttpEchoServerWorker();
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
			w.server.stop(0);
		}
	}
}
