/*
 * Converts a send reply between its fields and bytes: a four-byte result code, a twenty-byte
 * bridge id, a two-byte length text, and the client key whose width that text gives. Only
 * setCLIENT_MSG_KEY_V or fromMessage sets the length text, and getSize and toMessage both parse
 * it, so one of those must run first. getData parses a buffer into a template map, and setData
 * fills the fields from one without checking lengths.
 */
package com.rentavo.m1.openagent.biztalk.message;

import com.rentavo.m1.frwx.message.MSG_FIXEDTEXT;
import com.rentavo.m1vela.ftl.ByteSequence;

import freemarker.template.SimpleHash;
import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateModelException;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class MSG_BIZTALK_SEND_RESPONSE extends MSG_FIXEDTEXT implements BizTalkMessage {
	static final Logger logger = Logger.getLogger(MSG_BIZTALK_SEND_RESPONSE.class);
	
	// Value
	private String MT_RES_CODE;
	private String BRIDGE_ID;
	private String CLIENT_MSG_KEY_L;
	private String CLIENT_MSG_KEY_V;

	public String getMT_RES_CODE() {
		return MT_RES_CODE;
	}

	public void setMT_RES_CODE(String mT_RES_CODE) {
		MT_RES_CODE = mT_RES_CODE;
	}

	public String getBRIDGE_ID() {
		return BRIDGE_ID;
	}

	public void setBRIDGE_ID(String bRIDGE_ID) {
		BRIDGE_ID = bRIDGE_ID;
	}

	public String getCLIENT_MSG_KEY_L() {
		return CLIENT_MSG_KEY_L;
	}

	public String getCLIENT_MSG_KEY_V() {
		return CLIENT_MSG_KEY_V;
	}

	public void setCLIENT_MSG_KEY_V(String cLIENT_MSG_KEY_V) {
		CLIENT_MSG_KEY_V = cLIENT_MSG_KEY_V;
		CLIENT_MSG_KEY_L = Integer.toString(CLIENT_MSG_KEY_V.getBytes(charset).length + 0x1);
	}

	/**
	 * The fixed parts sum to 26 bytes; with a length text of "4" the total is 30.
	 */
	public int getSize() {
		return 0x4					// MT_RES_CODE
				+ 0x14				// BRIDGE ID
				+ 0x2				// L
				+ Integer.parseInt(CLIENT_MSG_KEY_L);	// V
	}

	@Override
	public boolean toMessageBS(ByteSequence byteSequence, int idxStart) {
		return toMessage(byteSequence.getBaseBytes(), idxStart);
	}

	public boolean toMessage(byte[] message, int idxStart) {
		int temp = idxStart;
		setField(message, temp, 0x4, (byte)0, false, MT_RES_CODE.getBytes(charset));
		temp += 0x4;
		setField(message, temp, 0x14, (byte)0, false, BRIDGE_ID.getBytes(charset));
		temp += 0x14;
		setField(message, temp, 0x2, (byte)0, false, CLIENT_MSG_KEY_L.getBytes(charset));
		temp += 0x2;
		// This is the last field, so temp stops here; its width comes from the length text, so key
		// and length must come from the same setter call.
		setField(message, temp, Integer.parseInt(CLIENT_MSG_KEY_L), (byte)0, false, CLIENT_MSG_KEY_V.getBytes(charset));
		return true;
	}
	
	public void fromMessage(byte[] message, int idxStart) {
		int temp = idxStart;
		MT_RES_CODE = new String(message, temp, 0x4, charset).trim();
		temp += 0x4;
		BRIDGE_ID = new String(message, temp, 0x14, charset).trim();
		temp += 0x14;
		CLIENT_MSG_KEY_L = new String(message, temp, 0x2, charset).trim();
		temp += 0x2;
		// fieldLength throws IllegalArgumentException if the length text is non-numeric, negative,
		// or exceeds the bytes left after the length field.
		CLIENT_MSG_KEY_V = new String(message, temp, fieldLength(CLIENT_MSG_KEY_L, message, temp), charset).trim();
	}

	private static int fieldLength(String lengthField, byte[] message, int offset) {
		int length = Integer.parseInt(lengthField);
		if (length < 0 || offset < 0 || offset > message.length || length > message.length - offset) {
			throw new IllegalArgumentException("invalid field length: " + lengthField);
		}
		return length;
	}

	@Override
	public TemplateHashModel getData(ByteSequence byteSequence, int idxStart) {
		// The map values come from this parse, which overwrites the fields first.
		fromMessage(byteSequence.getBaseBytes(), idxStart);
		Map<String, Object> testMap = new HashMap<String, Object>();
		testMap.put("MT_RES_CODE", MT_RES_CODE);
		testMap.put("BRIDGE_ID", BRIDGE_ID);
		testMap.put("CLIENT_MSG_KEY_L", CLIENT_MSG_KEY_L);
		testMap.put("CLIENT_MSG_KEY_V", CLIENT_MSG_KEY_V);
		TemplateHashModel tm = new SimpleHash(testMap);
		return tm;
	}

	/**
	 * Every key must be present, since each value is dereferenced with toString. A
	 * TemplateModelException is printed and swallowed, so fields set before it keep their new
	 * values and later ones keep their old.
	 */
	@Override
	public void setData(TemplateHashModel hm) {
		try {
			setMT_RES_CODE(hm.get("MT_RES_CODE").toString().trim());
			setBRIDGE_ID(hm.get("BRIDGE_ID").toString().trim());
			setCLIENT_MSG_KEY_V(hm.get("CLIENT_MSG_KEY_V").toString().trim());
		} catch (TemplateModelException e) {
			e.printStackTrace();
		}
	}
}
