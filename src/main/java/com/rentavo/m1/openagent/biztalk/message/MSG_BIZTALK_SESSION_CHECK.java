/*
 * Encodes and decodes a session-check message whose body is one 4-byte key. setData takes the key
 * from a FreeMarker hash, checks it and stores it in SESSION_CHECK_KEY. toMessage and toMessageBS
 * then write that key at a given offset. fromMessage reads the 4 bytes back, and getData runs
 * fromMessage before returning the key as a one-entry hash.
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

// 세션체크 Message Class
public class MSG_BIZTALK_SESSION_CHECK extends MSG_FIXEDTEXT implements BizTalkMessage{
	static final Logger logger = Logger.getLogger(MSG_BIZTALK_SESSION_CHECK.class);
	
	private String SESSION_CHECK_KEY;

	public String getSESSION_CHECK_KEY() {
		return SESSION_CHECK_KEY;
	}

	public void setSESSION_CHECK_KEY(String sESSION_CHECK_KEY) {
		SESSION_CHECK_KEY = sESSION_CHECK_KEY;
	}
	
	/**
	 * Fixed body length; it must stay equal to the 4-byte slot that toMessage writes and
	 * fromMessage reads.
	 */
	public int getSize() {
		return 4;
	}	

	@Override
	public boolean toMessageBS(ByteSequence bs, int offset) {
		return toMessage(bs.getBaseBytes(), offset);
	}

	public boolean toMessage(byte[] buf, int offset) {
		int _idx = offset;

		// SESSION_CHECK_KEY must already be set, by setData or the setter; setData only accepts
		// keys of at most 4 encoded bytes.
		setField(buf, _idx, 4, (byte) 0x00, false, SESSION_CHECK_KEY.getBytes(charset));
		
		return true;

	}

	public void fromMessage(byte[] buf, int offset) {
		int _idx = offset;
		
		// String.trim drops every leading and trailing char up to U+0020, so spaces or 0x00 bytes
		// in the slot are not kept in the key.
		SESSION_CHECK_KEY = new String(buf,_idx,4,charset).trim();
		
	}
	@Override
	public TemplateHashModel getData(ByteSequence msg, int index) { 
		fromMessage(msg.getBaseBytes(), index);
		Map<String,Object> tmp = new HashMap<String,Object>();
		
		tmp.put("SESSION_CHECK_KEY", SESSION_CHECK_KEY);

		return new SimpleHash(tmp);
	}
	
	@Override
	public void setData(TemplateHashModel data) throws BizTalkMessageFormatException{
		try {
			setSESSION_CHECK_KEY(data.get("SESSION_CHECK_KEY").toString().trim());
		} catch (TemplateModelException e) {
			e.printStackTrace();
			throw new BizTalkMessageFormatException("세션체크 데이터 오류: " + e.getMessage());
		}

		if(SESSION_CHECK_KEY == null || SESSION_CHECK_KEY.isEmpty()){
			throw new BizTalkMessageFormatException("세션체크 SESSION_CHECK_KEY 없음");
		}else{
			// The limit is in encoded bytes, not chars, because the slot is 4 bytes; for example
			// "AB12" passes and "AB123" is rejected.
			if(SESSION_CHECK_KEY.getBytes(charset).length > 4){
				throw new BizTalkMessageFormatException("세션체크 SESSION_CHECK_KEY 길이 초과");
			}
		}
	}
	
}
