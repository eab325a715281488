/*
 * Exposes one template method, under the key 'alert', that passes an application name and a
 * message to IPCAlert.alertWithInterval. Templates obtain the object through newInstance().
 */
package com.rentavo.m1.open.template;

import com.rentavo.m1.ipc.IPCAlert;

import freemarker.template.SimpleNumber;
import freemarker.template.SimpleScalar;
import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.util.List;

/**
 * IPC와 연계된 Alert 오브젝트처리용
 * alert.alert(appName, messageContents)
 *
 */
public class TObjAlert implements TemplateHashModel {

	TemplateMethodModelEx alertWithInterval = new TemplateMethodModelEx() { // alertWithInterval 호출시
		public Object exec(List args) throws TemplateModelException {
			String app = "";
			String msg = "";

			// Both arguments must be SimpleScalar strings; other types, including other string
			// models, are rejected with a template error, and any arguments after the second are
			// ignored. On success the method returns the number 0.
			if (args.size() < 2)
				throw new TemplateModelException("Please Input 2 params: 1st APP NAME, 2nd MSG Contents");

			if (args.get(0) instanceof SimpleScalar) {
				app = args.get(0).toString();

				if (args.get(1) instanceof SimpleScalar) {
					msg = args.get(1).toString();

					IPCAlert.alertWithInterval(app, msg);

					return new SimpleNumber(0);
				}

				throw new TemplateModelException("2nd Must be String data");
			}

			throw new TemplateModelException("1st Param Must be String data");
		}
	};

	/**
	 * Any key other than 'alert' yields null, which FreeMarker treats as undefined.
	 */
	public TemplateModel get(String name) throws TemplateModelException {
		if (name.equals("alert"))
			return alertWithInterval;

		return null;
	}

	public boolean isEmpty() throws TemplateModelException {
		return false;
	}

	static public TemplateModel newInstance() {
		return new TObjAlert();
	}
}
