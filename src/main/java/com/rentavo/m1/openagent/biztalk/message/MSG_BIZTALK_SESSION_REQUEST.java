/*
 * Encodes and decodes a session authentication request laid out as a 20-byte client id, a 4-byte
 * decimal password length, the password, a 4-byte session type, then an optional 4-byte plus
 * 1-byte report pair. setData fills the fields from a FreeMarker hash and checks them.
 * setCLIENT_PASSWORD_V also derives CLIENT_PASSWORD_L, so it must run before getSize or toMessage.
 * fromMessage walks an index through the slots and reads the report pair only when enough bytes
 * remain. getData decodes and exposes all six fields.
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

/**
 * 세션인증 Message Class
 */
public class MSG_BIZTALK_SESSION_REQUEST extends MSG_FIXEDTEXT implements BizTalkMessage {
	static final Logger logger = Logger.getLogger(MSG_BIZTALK_SESSION_REQUEST.class);

	private String CLIENT_ID; // 20 Bytes
	/**
	 * Decimal text giving the password slot's byte length; it comes from setCLIENT_PASSWORD_V when
	 * encoding and from the buffer when decoding.
	 */
	private String CLIENT_PASSWORD_L; // 4 Bytes
	private String CLIENT_PASSWORD_V; // Variable-Length
	private String SESSION_TYPE; // 4 Bytes
	private String REPORT_RECEIVE_YN_T;// 4 Bytes
	private String REPORT_RECEIVE_YN_V;// 1 Bytes

	public String getCLIENT_ID() {
		return CLIENT_ID;
	}

	public void setCLIENT_ID(String cLIENT_ID) {
		CLIENT_ID = cLIENT_ID;
	}

	public String getCLIENT_PASSWORD_L() {
		return CLIENT_PASSWORD_L;
	}

	public String getCLIENT_PASSWORD_V() {
		return CLIENT_PASSWORD_V;
	}

	public void setCLIENT_PASSWORD_V(String CLIENT_PASSWORD_V) {
		this.CLIENT_PASSWORD_V = CLIENT_PASSWORD_V;
		// The slot is one byte longer than the encoded password; for example "secret" (6 bytes)
		// gives "7", so toMessage reserves 7 bytes for it.
		this.CLIENT_PASSWORD_L = Integer.toString(CLIENT_PASSWORD_V.getBytes(charset).length + 1);
	}

	public String getSESSION_TYPE() {
		return SESSION_TYPE;
	}

	public void setSESSION_TYPE(String sESSION_TYPE) {
		SESSION_TYPE = sESSION_TYPE;
	}

	public String getREPORT_RECEIVE_YN_T() {
		return REPORT_RECEIVE_YN_T;
	}

	public void setREPORT_RECEIVE_YN_T(String REPORT_RECEIVE_YN_T) {
		this.REPORT_RECEIVE_YN_T = REPORT_RECEIVE_YN_T;
	}

	public String getREPORT_RECEIVE_YN_V() {
		return REPORT_RECEIVE_YN_V;
	}

	public void setREPORT_RECEIVE_YN_V(String REPORT_RECEIVE_YN_V) {
		this.REPORT_RECEIVE_YN_V = REPORT_RECEIVE_YN_V;
	}

	public int getSize() {
		// 24 covers the 20-byte id plus the 4-byte length field. With "secret" the size is 24+7+4
		// = 35, or 40 with the 5-byte report pair. CLIENT_PASSWORD_L must hold a number.
		return 24 + Integer.parseInt(CLIENT_PASSWORD_L) + 4 + (REPORT_RECEIVE_YN_T!= null? ( REPORT_RECEIVE_YN_T.isEmpty()? 0:5) : 0);
	}

	@Override
	public boolean toMessageBS(ByteSequence bs, int offset) {
		return toMessage(bs.getBaseBytes(), offset);
	}

	public boolean toMessage(byte[] buf, int offset) {
		int _idx = offset;

		setField(buf, _idx, 20, (byte) 0x00, false, CLIENT_ID.getBytes(charset));
		_idx += 20;

		setField(buf, _idx, 4, (byte) 0x00, false, CLIENT_PASSWORD_L.getBytes(charset));
		_idx += 4;

		setField(buf, _idx, Integer.parseInt(CLIENT_PASSWORD_L), (byte) 0x00, false, CLIENT_PASSWORD_V.getBytes(charset));
		_idx += Integer.parseInt(CLIENT_PASSWORD_L);

		// _idx is not advanced past the session type here; the report branch adds those 4 bytes
		// itself before writing.
		setField(buf, _idx, 4, (byte) 0x00, false, SESSION_TYPE.getBytes(charset));
		
		// The pair is written only when REPORT_RECEIVE_YN_T is non-empty, which matches the extra
		// 5 bytes counted in getSize.
		if (this.REPORT_RECEIVE_YN_T != null && !this.getREPORT_RECEIVE_YN_T().isEmpty()){
			_idx += 4;

			setField(buf, _idx, 4, (byte) 0x00, false, REPORT_RECEIVE_YN_T.getBytes(charset));
			
			_idx += 4;

			setField(buf, _idx, 1, (byte) 0x00, false, REPORT_RECEIVE_YN_V.getBytes(charset));
		}
		return true;
	}

	public void fromMessage(byte[] buf, int offset) {
		int _idx = offset;

		CLIENT_ID = new String(buf, _idx, 20, charset).trim();
		_idx += 20;

		CLIENT_PASSWORD_L = new String(buf, _idx, 4, charset).trim();
		_idx += 4;

		int passwordLength;
		try {
			passwordLength = Integer.parseInt(CLIENT_PASSWORD_L);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("인증 CLIENT_PASSWORD_L 형식 오류: " + CLIENT_PASSWORD_L, e);
		}
		// The upper bound keeps room for the 4-byte SESSION_TYPE that follows. With a 40-byte
		// buffer and offset 0, _idx is 24, so the length may be at most 12.
		if (passwordLength < 0 || passwordLength > buf.length - _idx - 4) {
			throw new IllegalArgumentException("인증 CLIENT_PASSWORD_L 범위 오류: " + CLIENT_PASSWORD_L);
		}

		// trim removes any filler up to U+0020 at either end of the slot, including the extra byte
		// counted in the length.
		CLIENT_PASSWORD_V = new String(buf, _idx, passwordLength, charset).trim();
		_idx += passwordLength;

		SESSION_TYPE = new String(buf, _idx, 4, charset).trim();
		_idx += 4;

		// The pair is read only if at least 5 bytes remain in the buffer after the session type.
		// Otherwise both report fields keep their earlier values.
		if(buf.length - _idx >= 5){
			REPORT_RECEIVE_YN_T = new String(buf, _idx, 4, charset).trim();
			_idx += 4;
			
			REPORT_RECEIVE_YN_V = new String(buf, _idx, 1, charset).trim();
		}
		
	}

	@Override
	public TemplateHashModel getData(ByteSequence msg, int index) {
		fromMessage(msg.getBaseBytes(), index);
		Map<String, Object> tmp = new HashMap<String, Object>();
		
		tmp.put("CLIENT_ID", CLIENT_ID);
		tmp.put("CLIENT_PASSWORD_L", CLIENT_PASSWORD_L);
		tmp.put("CLIENT_PASSWORD_V", CLIENT_PASSWORD_V);
		tmp.put("SESSION_TYPE", SESSION_TYPE);
		tmp.put("REPORT_RECEIVE_YN_T", REPORT_RECEIVE_YN_T);
		tmp.put("REPORT_RECEIVE_YN_V", REPORT_RECEIVE_YN_V);

		return new SimpleHash(tmp);
	}

	@Override
	public void setData(TemplateHashModel data) throws BizTalkMessageFormatException {
		try {
			setCLIENT_ID(data.get("CLIENT_ID").toString().trim());

			setCLIENT_PASSWORD_V(data.get("CLIENT_PASSWORD_V").toString().trim());
			
			setSESSION_TYPE(data.get("SESSION_TYPE").toString().trim());
			
			// A missing key makes get return null, so toString throws NullPointerException, and
			// the report pair stays optional. If only T is given, T is set and V is not, so the
			// check below rejects it.
			try {
				setREPORT_RECEIVE_YN_T(data.get("REPORT_RECEIVE_YN_T").toString().trim());
				
				setREPORT_RECEIVE_YN_V(data.get("REPORT_RECEIVE_YN_V").toString().trim());
			}catch (NullPointerException e) {
				// REPORT_RECEIVE_YN 항목은 선택 항목
			}

		} catch (TemplateModelException e) {
			e.printStackTrace();
			throw new BizTalkMessageFormatException("인증 데이터 오류: " + e.getMessage());
		}
		
		if(CLIENT_ID == null || CLIENT_ID.isEmpty()){
			throw new BizTalkMessageFormatException("인증 CLIENT_ID 없음");
		}else{
			if(CLIENT_ID.getBytes(charset).length > 20){
				throw new BizTalkMessageFormatException("인증 CLIENT_ID 길이 초과");
			}
		}
		
		if(CLIENT_PASSWORD_V == null || CLIENT_PASSWORD_V.isEmpty()){
			throw new BizTalkMessageFormatException("인증 CLIENT_PASSWORD 없음");
		}else{
			// This checks the digits of the derived length, so the largest password allowed is
			// 9998 bytes, which gives "9999"; 9999 bytes would give "10000" and fail.
			if(CLIENT_PASSWORD_L.length() > 4){
				throw new BizTalkMessageFormatException("인증 CLIENT_PASSWORD 길이 초과");
			}
		}	
		
		if(SESSION_TYPE == null || SESSION_TYPE.isEmpty()){
			throw new BizTalkMessageFormatException("인증 SESSION_TYPE 없음");
		}else{
			if(SESSION_TYPE.getBytes(charset).length > 4){
				throw new BizTalkMessageFormatException("인증 SESSION_TYPE 길이 초과");
			}
		}
		
		// The report pair is checked only when REPORT_RECEIVE_YN_T was given, the same condition
		// toMessage uses to write it.
		if (this.REPORT_RECEIVE_YN_T != null && !this.REPORT_RECEIVE_YN_T.isEmpty()){
			
			if (this.REPORT_RECEIVE_YN_T.getBytes(charset).length > 4) {
				throw new BizTalkMessageFormatException("인증 REPORT_RECEIVE_YN_T 길이 초과");
			}
			
			if(REPORT_RECEIVE_YN_V == null || REPORT_RECEIVE_YN_V.isEmpty()){
				throw new BizTalkMessageFormatException("인증 REPORT_RECEIVE_YN_V 없음");
			}else{
				if(REPORT_RECEIVE_YN_V.getBytes(charset).length > 1){
					throw new BizTalkMessageFormatException("인증 REPORT_RECEIVE_YN_V 길이 초과");
				}
			}
			
		}

	}

}
