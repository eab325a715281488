/*
 * Checked exception with a message, which makeTree throws when tags are badly nested.
 */
package com.rentavo.m1.jsont1;

public class JTemplateException extends Exception {
	public JTemplateException(String msg) {
		super(msg);
	}
}
