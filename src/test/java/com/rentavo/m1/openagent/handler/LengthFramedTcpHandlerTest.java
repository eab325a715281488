/*
 * Feeds strings to a LengthFramedTcpHandler in pieces and records what it hands to a proxy
 * AgentChannel: a split frame waits for its remainder, joined frames come out one by one, a
 * non-numeric length goes to garbage, and a frame that nearly fills the payload buffer does not
 * lose the next one. Each delivered frame includes its eight-digit length header.
 */
package com.rentavo.m1.openagent.handler;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * LengthFramedTcpHandler with its defaults (8 ASCII digits of body length, then the body).
 */
public class LengthFramedTcpHandlerTest {
	List<String> got = new ArrayList<String>();
	LengthFramedTcpHandler h = new LengthFramedTcpHandler();
	/** records frames as "msg:..." and garbage as "garbage:..." */
	AgentChannel ch = (AgentChannel) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { AgentChannel.class }, (p, m, a) -> {
		if (m.getName().startsWith("handle")) {
			got.add((m.getName().equals("handleGarbage") ? "garbage:" : "msg:") + new String((byte[]) a[0], 0, (Integer) a[1]).trim());
			return 0;
		}
		return m.getReturnType() == long.class ? 0L : null;
	});

	void feed(String s) {
		h.handleInput(ByteBuffer.wrap(s.getBytes()), ch);
	}

	@Test
	public void splitFrameIsDeliveredOnceComplete() {
		feed("0000");
		feed("0005he");
		// "0000" plus "0005he" is 10 of the frame's 13 bytes (8 header + 5 body), so nothing is
		// delivered yet.
		assertEquals(0, got.size());
		feed("llo");
		assertEquals(List.of("msg:00000005hello"), got);
	}

	@Test
	public void joinedFramesAreDeliveredOneByOne() {
		// "00000002ab" is 10 bytes and "00000003cde" 11; the trailing "0000" is half a header that
		// the next feed completes into "00000001f".
		feed("00000002ab00000003cde0000");
		feed("0001f");
		assertEquals(List.of("msg:00000002ab", "msg:00000003cde", "msg:00000001f"), got);
	}

	@Test
	public void badLengthGoesToGarbage() {
		feed("xxxxxxxxyz");
		assertEquals(List.of("garbage:xxxxxxxxyz"), got);
	}

	@Test
	public void frameFillingTheBufferIsFollowedByTheNext() {
		// With its 8-digit header the frame is capacity - 2 bytes, so the second feed brings more
		// than the buffer has left, yet both frames must come out.
		String body = "x".repeat(h.payload.capacity() - 10);
		String frame = String.format("%08d", body.length()) + body;
		feed(frame.substring(0, frame.length() - 1));
		feed(frame.substring(frame.length() - 1) + "00000001f");
		assertEquals(2, got.size());
		assertEquals("msg:00000001f", got.get(1));
	}
}
