/*
 * Encodes and decodes a session response whose body is a single 4-byte result code. setData takes
 * AUTH_RES_CODE from a FreeMarker hash, and toMessage or toMessageBS writes it at the given
 * offset. fromMessage reads and trims the 4 bytes, and getData runs it before returning the code
 * as a one-entry hash.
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

// 세션요청 Response Message Class
public class MSG_BIZTALK_SESSION_RESPONSE extends MSG_FIXEDTEXT implements BizTalkMessage {
	static final Logger logger = Logger.getLogger(MSG_BIZTALK_SESSION_RESPONSE.class);
	
	private String AUTH_RES_CODE;

	public String getAUTH_RES_CODE() {
		return AUTH_RES_CODE;
	}

	public void setAUTH_RES_CODE(String aUTH_RES_CODE) {
		AUTH_RES_CODE = aUTH_RES_CODE;
	}

	@Override
	public boolean toMessageBS(ByteSequence bs, int offset) {
		return toMessage(bs.getBaseBytes(), offset);
	}

	public int getSize() {
		return 4;
	}

	public boolean toMessage(byte[] buf, int offset) {
		// AUTH_RES_CODE must be set first; no length check is made on it here or in setData.
		setField(buf, offset + 0, 4, (byte) 0x00, false, AUTH_RES_CODE.getBytes(charset));
		return true;
	}

	public void fromMessage(byte[] buf, int offset) {
		AUTH_RES_CODE = new String(buf, offset + 0, 4, charset).trim();
	}

	@Override
	public TemplateHashModel getData(ByteSequence msg, int index) {
		fromMessage(msg.getBaseBytes(), index);
		Map<String, Object> tmp = new HashMap<String, Object>();
		
		tmp.put("AUTH_RES_CODE", AUTH_RES_CODE);

		return new SimpleHash(tmp);
	}

	@Override
	public void setData(TemplateHashModel data) {
		try {
			setAUTH_RES_CODE(data.get("AUTH_RES_CODE").toString().trim());
			
		} catch (TemplateModelException e) {
			e.printStackTrace();
		}
	}
}
