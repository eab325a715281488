/*
 * Discards all output: both write methods ignore their arguments and return at once.
 */
package com.rentavo.m1vela.ftl;

import java.io.OutputStream;

/**
 * 템플릿 출력을 버리는 스트림.
 */
public class DevNullOutput extends OutputStream {
	public void write(int b) {
	}

	public void write(byte[] b, int off, int len) {
	}
}
