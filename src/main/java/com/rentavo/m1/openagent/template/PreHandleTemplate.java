package com.rentavo.m1.openagent.template;

import com.rentavo.m1vela.ftl.RuntimeContext;

import freemarker.template.Template;

/**
 * HttpRequestTask 의 prehandle 템플릿 하나와 그 파일명.
 */
public class PreHandleTemplate {
	private Template template;
	private String fileName;

	public PreHandleTemplate(Template template, String fileName) {
		this.template = template;
		this.fileName = fileName;
	}

	public Template getTemplate() {
		return template;
	}

	public String getFileName() {
		return fileName;
	}

	/** 이 템플릿을 이번 실행에 돌릴지 여부. 항상 실행한다. */
	public boolean isTmplValid(RuntimeContext ctxRuntime) {
		return template != null;
	}
}
