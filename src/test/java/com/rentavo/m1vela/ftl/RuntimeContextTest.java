/*
 * Checks that RuntimeContext.getIn turns a stored value into the type of the default: template
 * numbers, scalars and booleans or plain longs, from a map stack or a SimpleHash. Missing keys,
 * unparsable text and a null container give the default.
 */
package com.rentavo.m1vela.ftl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import freemarker.template.SimpleHash;
import freemarker.template.SimpleNumber;
import freemarker.template.SimpleScalar;
import freemarker.template.TemplateBooleanModel;

import java.util.Map;

import org.junit.Test;

/** RuntimeContext.getIn: template models and plain values, from maps and hashes; defaults. */
public class RuntimeContextTest {
	@Test
	public void getInCoercesAndDefaults() {
		Map<Object, Object> m = new RuntimeContext().getMapStack();
		m.put("n", new SimpleNumber(7));
		m.put("s", new SimpleScalar("12"));
		m.put("b", TemplateBooleanModel.FALSE);
		m.put("j", 5L);
		m.put("x", new SimpleScalar("abc"));
		assertEquals(7, RuntimeContext.getIn(m, "n", 0));
		// Scalar "12" parses to a long when the default is a long; "abc" cannot parse, so -1 comes
		// back.
		assertEquals(12L, RuntimeContext.getIn(m, "s", 0L));
		assertEquals("7", RuntimeContext.getIn(m, "n", ""));
		assertFalse(RuntimeContext.getIn(m, "b", true));
		assertEquals("false", RuntimeContext.getIn(m, "b", ""));
		// A number read as a boolean gives true for 7, and a boolean read as a string gives
		// "false".
		assertTrue(RuntimeContext.getIn(m, "n", false));
		assertEquals(5, RuntimeContext.getIn(m, "j", 0));
		assertEquals(-1, RuntimeContext.getIn(m, "x", -1));
		assertEquals(3, RuntimeContext.getIn(m, "missing", 3));
		assertEquals("dflt", RuntimeContext.getIn(m, "missing", "dflt"));

		SimpleHash h = new SimpleHash(new VelaObjectWrapper());
		h.put("port", "8080");
		// A SimpleHash with VelaObjectWrapper holds "8080" as a string, which getIn parses to the
		// int 8080.
		assertEquals(8080, RuntimeContext.getIn(h, "port", 0));
		assertTrue(RuntimeContext.getIn(null, "port", true));
	}
}
