package com.rentavo.email;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContentTypeMapTest {

	@Test
	public void extensionGivesTypeAndUnknownGivesOctetStream() {
		ContentTypeMap m = new ContentTypeMap();
		m.init();
		assertEquals("text/html", m.ext2ctype("/data/mail/20261217.A1.body.html"));
		assertEquals("application/octet-stream", m.ext2ctype("/data/mail/report.xyz1"));
	}
}
