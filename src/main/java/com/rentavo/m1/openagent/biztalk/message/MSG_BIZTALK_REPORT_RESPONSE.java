/*
 * Converts a report reply between its fields and bytes: a four-byte result code, a two-byte length
 * text, and the client key whose width that text gives. setCLIENT_MSG_KEY_V or fromMessage must
 * fill the length text before getSize or toMessage, since both parse it. setData is the one path
 * here that validates, rejecting an empty or oversized code or key with
 * BizTalkMessageFormatException.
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

public class MSG_BIZTALK_REPORT_RESPONSE extends MSG_FIXEDTEXT implements BizTalkMessage {
	static final Logger logger = Logger.getLogger(MSG_BIZTALK_REPORT_RESPONSE.class);
	
	// Value
	private String REPORT_RES_CODE;
	private String CLIENT_MSG_KEY_L;
	private String CLIENT_MSG_KEY_V;

	public String getREPORT_RES_CODE() {
		return REPORT_RES_CODE;
	}

	public void setREPORT_RES_CODE(String rEPORT_RES_CODE) {
		REPORT_RES_CODE = rEPORT_RES_CODE;
	}

	public String getCLIENT_MSG_KEY_L() {
		return CLIENT_MSG_KEY_L;
	}

	public String getCLIENT_MSG_KEY_V() {
		return CLIENT_MSG_KEY_V;
	}

	public void setCLIENT_MSG_KEY_V(String clIENT_MSG_KEY_V) {
		CLIENT_MSG_KEY_V = clIENT_MSG_KEY_V;
		CLIENT_MSG_KEY_L = Integer.toString(CLIENT_MSG_KEY_V.getBytes(charset).length + 0x1);
	}

	/**
	 * With a length text of "4" the size is 4 + 2 + 4 = 10 bytes.
	 */
	public int getSize() {
		return 0x4					// REPORT_RES_CODE V
				+ 0x2				// L
				+ Integer.parseInt(CLIENT_MSG_KEY_L);	// V
	}

	@Override
	public boolean toMessageBS(ByteSequence byteSequence, int idxStart) {
		return toMessage(byteSequence.getBaseBytes(), idxStart);
	}

	public boolean toMessage(byte[] message, int idxStart) {
		int temp = idxStart;
		setField(message, temp, 0x4, (byte)0, false, REPORT_RES_CODE.getBytes(charset));
		temp += 0x4;
		setField(message, temp, 0x2, (byte)0, false, CLIENT_MSG_KEY_L.getBytes(charset));
		temp += 0x2;
		// This is the last field, so temp is not advanced after it.
		setField(message, temp, Integer.parseInt(CLIENT_MSG_KEY_L), (byte)0, false, CLIENT_MSG_KEY_V.getBytes(charset));
		return true;
	}

	public void fromMessage(byte[] message, int idxStart) {
		int temp = idxStart;
		REPORT_RES_CODE = new String(message, temp, 0x4, charset).trim();
		temp += 0x4;
		CLIENT_MSG_KEY_L = new String(message, temp, 0x2, charset).trim();
		temp += 0x2;
		// fieldLength throws IllegalArgumentException for a length text that is non-numeric,
		// negative, or longer than the bytes left.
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
		fromMessage(byteSequence.getBaseBytes(), idxStart);
		Map<String, Object> testMap = new HashMap<String, Object>();
		testMap.put("REPORT_RES_CODE", REPORT_RES_CODE);
		testMap.put("CLIENT_MSG_KEY_L", CLIENT_MSG_KEY_L);
		testMap.put("CLIENT_MSG_KEY_V", CLIENT_MSG_KEY_V);
		TemplateHashModel tm = new SimpleHash(testMap);
		return tm;
	}

	/**
	 * The checks run after the setters, so a rejected model has already overwritten the fields.
	 * The code must encode to at most four bytes. The key's length text must fit in two bytes, so
	 * the key holds at most 98 bytes, with length text "99". A TemplateModelException is printed
	 * and then rethrown as BizTalkMessageFormatException.
	 */
	@Override
	public void setData(TemplateHashModel hm) throws BizTalkMessageFormatException {
		try {
			setREPORT_RES_CODE(hm.get("REPORT_RES_CODE").toString().trim());
			setCLIENT_MSG_KEY_V(hm.get("CLIENT_MSG_KEY_V").toString().trim());
		} catch (TemplateModelException e) {
			e.printStackTrace();
			throw new BizTalkMessageFormatException("결과 데이터 오류: " + e.getMessage());
		}
		if ( REPORT_RES_CODE != null && !REPORT_RES_CODE.isEmpty()) {
			if ( REPORT_RES_CODE.getBytes(charset).length > 4) {
				throw new BizTalkMessageFormatException("결과 REPOST_RES_CODE 길이 초과");
			}
		} else {
			throw new BizTalkMessageFormatException("결과 REPOST_RES_CODE 없음");
		}

		if ( CLIENT_MSG_KEY_V != null && !CLIENT_MSG_KEY_V.isEmpty()) {
			if ( CLIENT_MSG_KEY_L.getBytes(charset).length > 2) {
				throw new BizTalkMessageFormatException("결과 CLIENT_MSG_KEY 길이 초과");
			}
		} else {
			throw new BizTalkMessageFormatException("결과 CLIENT_MSG_KEY 없음");
		}
	}
}
