package com.rentavo.m1vela.ftl;

import com.rentavo.m1.open.vela.VelaOpenTemplates;

/**
 * $M1_HOME/config/vela/<task>/<event>.<task>.ftl 템플릿 로더. 내용은 VelaOpenTemplates 그대로.
 */
public class VelaTemplates extends VelaOpenTemplates {
	public VelaTemplates(String processName) {
		super(processName);
	}
}
