package com.rentavo.m1.diagnostics;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class FTLFormatterTest {

	/** The command line re-indents a template file onto stdout, and nothing else goes there. */
	@Test
	public void commandLineReindentsFileToStdout() throws Exception {
		File f = File.createTempFile("ftlf", ".ftl");
		f.deleteOnExit();
		Files.write(f.toPath(), "<#if a>\n<#list xs as x>\n<#assign y = x>\n</#list>\n</#if>\n".getBytes(StandardCharsets.UTF_8));
		PrintStream old = System.out;
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		int rc;
		try {
			System.setOut(new PrintStream(bout, true, "UTF-8"));
			rc = new FTLFormatter().runCommandLine(new String[] { "-ln", "\n", "-tab", "  ", f.getPath() });
		} finally {
			System.setOut(old);
		}
		assertEquals(0, rc);
		assertEquals("<#if a>\n  <#list xs as x>\n    <#assign y = x>\n  </#list>\n</#if>\n", bout.toString("UTF-8"));
	}

	/** A directive right after a comment that closes on the same line still opens its block. */
	@Test
	public void directiveAfterCommentOnSameLineIsIndented() throws Exception {
		FTLFormatter ff = new FTLFormatter();
		ff.setOptionValue("lineSeparator", "\n");
		ff.setOptionValue("indentString", "  ");
		assertEquals("<#-- c --><#if a>\n  <#assign y = 1>\n</#if>\n", ff.formatString("<#-- c --><#if a>\n<#assign y = 1>\n</#if>\n"));
	}
}
