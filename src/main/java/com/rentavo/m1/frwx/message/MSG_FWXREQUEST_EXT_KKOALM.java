/*
 * Reads and writes a 5090-byte fixed-width block of three fields in order: a 40-byte sender key, a
 * 50-byte template code and a 5000-byte free field, with widths held in the LENGTH_ constants that
 * getSize also sums. Unlike the other messages, its fields start as null, so all three setters
 * must be called before toMessage, or getBytes throws NullPointerException.
 */
package com.rentavo.m1.frwx.message;

public class MSG_FWXREQUEST_EXT_KKOALM extends MSG_FIXEDTEXT {
	private final int LENGTH_SENDER_KEY = 40;
	private final int LENGTH_TEMPLATE_CODE = 50;
	private final int LENGTH_ETC = 5000;

	private String senderKey;
	private String templateCode;
	private String etc;
	
	public String getSenderKey() {
		return senderKey;
	}
	public void setSenderKey(String senderKey) {
		this.senderKey = senderKey;
	}
	public String getTemplateCode() {
		return templateCode;
	}
	public void setTemplateCode(String templateCode) {
		this.templateCode = templateCode;
	}
	public String getEtc() {
		return etc;
	}
	public void setEtc(String etc) {
		this.etc = etc;
	}
	
	@Override
	public int getSize() {
		return LENGTH_SENDER_KEY + LENGTH_TEMPLATE_CODE + LENGTH_ETC;
	}

	@Override
	public boolean toMessage(byte[] buffer, int startPos) {
		int pos = startPos;
		setField(buffer, pos, LENGTH_SENDER_KEY, (byte) ' ', false, senderKey.getBytes());
		pos += LENGTH_SENDER_KEY;
		setField(buffer, pos, LENGTH_TEMPLATE_CODE, (byte) ' ', false, templateCode.getBytes());
		pos += LENGTH_TEMPLATE_CODE;
		setField(buffer, pos, LENGTH_ETC, (byte) ' ', false, etc.getBytes());

		return true;
	}

	@Override
	public void fromMessage(byte[] buffer, int startPos) {
		int pos = startPos;
		senderKey = new String(buffer, pos, LENGTH_SENDER_KEY);
		pos += LENGTH_SENDER_KEY;
		templateCode = new String(buffer, pos, LENGTH_TEMPLATE_CODE);
		pos += LENGTH_TEMPLATE_CODE;
		// etc ends at startPos + 5090, matching getSize.
		etc = new String(buffer, pos, LENGTH_ETC);

	}
}
