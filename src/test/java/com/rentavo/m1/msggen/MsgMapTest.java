/*
 * Writes a mapping definition to a temporary file, loads it with MsgMap and maps name-value
 * strings. Format 0 tests a field that the input never has, so only format 1 can match. Format 1
 * requires 구분=A, fills both %s from 이름 and 메모, and takes its callback from $회신.
 */
package com.rentavo.m1.msggen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * MsgMap.map(String, ...) reads "$name=value|..." through CVSTool.parseNVPairs: '$' stays in the
 * keys, a value keeps any later '=', a token without '=' is skipped and a later pair wins.
 */
public class MsgMapTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mapsNameValuePairsIntoTheMatchingFormat() throws Exception {
		File def = tmp.newFile("map.xml");
		Files.write(def.toPath(), ("<message-mapping><fields><field name=\"구분\"/><field name=\"이름\"/>"
				+ "<field name=\"메모\"/><field name=\"회신\"/></fields><formats>"
				+ "<format uid=\"0\"><if field=\"없는필드\" test=\"A\"/><text>x</text></format>"
				+ "<format uid=\"1\" svcid=\"SVC1\" callback=\"$회신\"><if field=\"구분\" test=\"A\"/>"
				+ "<text>%s님 %s</text><v field=\"이름\"/><v field=\"메모\"/></format>"
				+ "</formats></message-mapping>").getBytes("UTF-8"));
		MsgMap map = new MsgMap();
		assertTrue(map.loadDefinition(def.getPath()));

		MappingResult rst = new MappingResult();
		// Traced: $이름 is KIM and then LEE, so LEE wins; $메모=a=b keeps "a=b"; noequal is dropped.
		// The text "%s님 %s" becomes "LEE님 a=b".
		assertTrue(map.map("$구분=A|$이름=KIM|noequal|$메모=a=b|$회신=0212345678|$이름=LEE", rst));
		assertEquals("LEE님 a=b", rst.msg);
		assertEquals("0212345678", rst.callback);
		// With 구분=B neither format's condition holds, so map returns false.
		assertFalse(map.map("$구분=B|$이름=KIM", new MappingResult()));
	}
}
