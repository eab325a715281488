package com.rentavo.m1vela.csv;

import freemarker.template.TemplateCollectionModel;
import freemarker.template.TemplateModelException;

import java.io.File;

/**
 * 파일 내용을 템플릿에서 <#list> 로 읽는 컬렉션. open 후 읽고 close 한다.
 */
public abstract class FileDataCollection implements TemplateCollectionModel {
	protected File file = null;

	public abstract void open(File file) throws TemplateModelException;

	public abstract Object close() throws TemplateModelException;
}
