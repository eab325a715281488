package com.rentavo.m1vela.ftl;

import freemarker.template.SimpleNumber;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateScalarModel;
import freemarker.template.TemplateSequenceModel;

/**
 * 바이트 배열의 일부(start, count)를 템플릿에 보여주는 view (복사하지 않음).
 * 문자열로는 기본 charset 으로, 시퀀스로는 바이트 값(0~255)으로 읽힌다.
 */
public class ByteSequence implements TemplateScalarModel, TemplateSequenceModel {
	byte[] base;
	int start;
	int count;

	public ByteSequence(byte[] base, int start, int count) {
		this.base = base;
		this.start = start;
		this.count = count;
	}

	/** 원본 배열 그 자체. 인덱스는 배열 기준이다. */
	public byte[] getBaseBytes() {
		return base;
	}

	public String getAsString() {
		return new String(base, start, count);
	}

	public TemplateModel get(int index) throws TemplateModelException {
		if (index < 0 || index >= count)
			return null;
		return new SimpleNumber(base[start + index] & 0xff);
	}

	public int size() throws TemplateModelException {
		return count;
	}

	public String toString() {
		return getAsString();
	}
}
