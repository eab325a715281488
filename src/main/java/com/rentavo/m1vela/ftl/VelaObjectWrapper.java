package com.rentavo.m1vela.ftl;

import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapper;

/**
 * 템플릿 모델 wrapper. 문자열은 SimpleScalar, 그 밖의 객체는 메소드를 보여주는 bean 으로.
 * 하위 클래스가 wrap(Object) 를 재정의해서 자기 객체를 감싼다.
 */
public class VelaObjectWrapper extends DefaultObjectWrapper {
	public VelaObjectWrapper() {
		super(Configuration.VERSION_2_3_32);
	}
}
