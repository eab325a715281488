/*
 * Reads a file line by line for a template list, keeping one line of lookahead. open reads the
 * first line into next; each iterator step hands that line out and reads the following one;
 * hasNext only checks next for null. open must come before iteration, and all iterators share the
 * one reader, so each continues from the same position. lines counts the lines handed out, and
 * close returns that count.
 */
package com.rentavo.m1vela.csv;

import com.rentavo.m1vela.ftl.RuntimeContext;

import freemarker.template.SimpleNumber;
import freemarker.template.SimpleScalar;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateModelIterator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Map;

/**
 * 파일을 한 줄씩 문자열로 돌려준다. handler 의 "encoding" 으로 charset 지정 (기본: 시스템 charset).
 * close() 는 읽은 줄 수를 돌려준다.
 */
public class FileLineCollection extends FileDataCollection {
	Map handler;
	BufferedReader reader = null;
	String next = null;
	long lines = 0;

	public FileLineCollection(Map handler) {
		this.handler = handler;
	}

	public void open(File file) throws TemplateModelException {
		this.file = file;
		// The charset name comes from the handler through getIn, and a null handler also yields
		// the default. An unknown name makes InputStreamReader throw, which is reported as an open
		// error.
		String enc = RuntimeContext.getIn(handler, "encoding", Charset.defaultCharset().toString());
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			reader = new BufferedReader(new InputStreamReader(in, enc));
			next = reader.readLine();
		} catch (IOException e) {
			reader = null;
			if (in != null) {
				try {
					in.close();
				} catch (IOException ignored) {
				}
			}
			throw new TemplateModelException(file + " open error", e);
		}
	}

	public Object close() throws TemplateModelException {
		try {
			if (reader != null)
				reader.close();
		} catch (IOException e) {
			throw new TemplateModelException(e);
		} finally {
			// Cleared even when close fails, so hasNext is false afterwards.
			reader = null;
			next = null;
		}
		return new SimpleNumber(lines);
	}

	public TemplateModelIterator iterator() throws TemplateModelException {
		return new TemplateModelIterator() {
			public TemplateModel next() throws TemplateModelException {
				if (next == null)
					throw new TemplateModelException("no more lines: " + file);
				String line = next;
				try {
					next = reader.readLine();
				} catch (IOException e) {
					throw new TemplateModelException(e);
				}
				lines++;
				return new SimpleScalar(line);
			}

			public boolean hasNext() throws TemplateModelException {
				return next != null;
			}
		};
	}
}
