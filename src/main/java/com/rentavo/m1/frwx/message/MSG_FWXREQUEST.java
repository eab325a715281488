/*
 * Maps a 330-byte send request to fifteen string fields, each with a fixed offset and width: three
 * sequence numbers, a 36-byte trace GUID, service and message-type codes, three 16-byte phone
 * numbers, two 14-byte times, a priority, a 12-byte sending window, an assignment number and 124
 * bytes of message text. Unlike the header, every conversion goes through getEncoding(), so widths
 * count encoded bytes, not characters. toMessage() and fromMessage(byte[]) wrap the offset
 * versions at index 0. The getters and setters that take a buffer read or write one slot without
 * touching the cached field.
 */
package com.rentavo.m1.frwx.message;

import java.io.UnsupportedEncodingException;

public class MSG_FWXREQUEST extends MSG_FIXEDTEXT {
	private String SeqLocal = "";	//	char 20	*일련번호(송신기관)
	private String SeqBatch = "";	//	char 20 일련번호(배치)
	private String SeqExtern = "";	// char 20 추기응용 SEQ
	private String GuidTrace = "";	//	char 36	GUID
	private String CodeService = "";	//	char 10	서비스구분 V016
	private String CodeMsgType = "";	//	char 1	메시지유형 V011 SMS, LMS, MMS
	private String TelnoRcv = "";	//	char 16	*수신번호
	private String TelnoSnd = "";	//	char 16	*회신번호
	private String TelnoRply = "";	//	char 16	*발신번호
	private String YmdHmsReq = "";	//	char 14	발송요청시각
	private String YmdHmsRcv = "";	//	char 14	발송만료시간
	private String Priority = "";	//	char 1	우선순위
	private String AvailableBetween = "";	//	char 12	발송가능시간대 HHMMSS~HHMMSS
	private String CntrctAssign = "";	//	char 10	발송할당번호
	private String MsgCtnt = "";	//	char 124	메시지텍스트
	public String getAvailableBetween() {
		return AvailableBetween;
	}
	public void setAvailableBetween(String availableBetween) {
		AvailableBetween = availableBetween;
	}
	public String getCntrctAssign() {
		return CntrctAssign;
	}
	public void setCntrctAssign(String cntrctAssign) {
		CntrctAssign = cntrctAssign;
	}
	public String getCodeMsgType() {
		return CodeMsgType;
	}
	public void setCodeMsgType(String codeMsgType) {
		CodeMsgType = codeMsgType;
	}
	public String getCodeService() {
		return CodeService;
	}
	public void setCodeService(String codeService) {
		CodeService = codeService;
	}
	public String getGuidTrace() {
		return GuidTrace;
	}
	public void setGuidTrace(String guidTrace) {
		GuidTrace = guidTrace;
	}
	public String getMsgCtnt() {
		return MsgCtnt;
	}
	public void setMsgCtnt(String msgCtnt) {
		this.MsgCtnt = msgCtnt;
	}
	public String getPriority() {
		return Priority;
	}
	public void setPriority(String priority) {
		Priority = priority;
	}
	public String getSeqBatch() {
		return SeqBatch;
	}
	public void setSeqBatch(String seqBatch) {
		SeqBatch = seqBatch;
	}
	public String getSeqExtern() {
		return SeqExtern;
	}
	public void setSeqExtern(String seqExtern) {
		SeqExtern = seqExtern;
	}
	public String getSeqLocal() {
		return SeqLocal;
	}
	public void setSeqLocal(String seqLocal) {
		SeqLocal = seqLocal;
	}
	public String getTelnoRcv() {
		return TelnoRcv;
	}
	/**
	 * Decodes the 16-byte slot at idxStart+107 with padding kept. Returns null if the encoding
	 * name is unsupported and leaves TelnoRcv unchanged.
	 */
	public String getTelnoRcv(byte[] data, int idxStart) {
		String v = null;
		try {
			v = new String (data, idxStart + 107, 16, this.getEncoding());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return v;
	}
	public void setTelnoRcv(String telnoRcv) {
		TelnoRcv = telnoRcv;
	}
	public String getTelnoRply() {
		return TelnoRply;
	}
	public void setTelnoRply(String telnoRply) {
		TelnoRply = telnoRply;
	}
	/**
	 * Writes only the buffer slot at idxStart+139, left-aligned and space-padded, and does not
	 * update TelnoRply. An unsupported encoding fails before setField, so the slot stays
	 * untouched.
	 */
	public void setTelnoRply (byte[] data, int idxStart, String v) {
		try {
			this.setField (data, idxStart + 139, 16, (byte) ' ', false, v.getBytes(this.getEncoding()));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

	}
	public String getTelnoSnd() {
		return TelnoSnd;
	}
	/**
	 * Same as getTelnoRcv(data, idxStart), but for the slot at idxStart+123.
	 */
	public String getTelnoSnd(byte[] data, int idxStart) {
		String v = null;
		try {
			v = new String (data, idxStart + 123, 16, this.getEncoding());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return v;
	}
	/**
	 * Writes only the slot at idxStart+123; a value over 16 encoded bytes is cut to its first 16.
	 */
	public void setTelnoSnd(byte[] data, int idxStart, String v) {
		try {
			this.setField (data, idxStart + 123, 16, (byte) ' ', false, v.getBytes(this.getEncoding()));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	public void setTelnoSnd(String telnoSnd) {
		TelnoSnd = telnoSnd;
	}
	public String getYmdHmsRcv() {
		return YmdHmsRcv;
	}
	public void setYmdHmsRcv(String ymdHmsRcv) {
		YmdHmsRcv = ymdHmsRcv;
	}
	public String getYmdHmsReq() {
		return YmdHmsReq;
	}
	public void setYmdHmsReq(String ymdHmsReq) {
		YmdHmsReq = ymdHmsReq;
	}
	
	/**
	 * Every field uses the same charset, so an unsupported encoding fails on SeqLocal before any
	 * byte is written. In that case the method returns false.
	 */
	@Override
	public boolean toMessage(byte[] data, int idxStart) {
		String enc = this.getEncoding();
		try {
			// Only SeqLocal is right-aligned with '0'; every later field is left-aligned with
			// spaces.
			this.setField(data, idxStart + 0, 20, (byte) '0', true, SeqLocal.getBytes(enc));
			this.setField(data, idxStart + 20, 20, (byte) ' ', false, SeqBatch.getBytes(enc));
			this.setField(data, idxStart + 40, 20, (byte) ' ', false, SeqExtern.getBytes(enc));
			this.setField(data, idxStart + 60, 36, (byte) ' ', false, GuidTrace.getBytes(enc));
			this.setField(data, idxStart + 96, 10, (byte) ' ', false, CodeService.getBytes(enc));
			this.setField(data, idxStart + 106, 1, (byte) ' ', false, CodeMsgType.getBytes(enc));
			this.setField(data, idxStart + 107, 16, (byte) ' ', false, TelnoRcv.getBytes(enc));
			this.setField(data, idxStart + 123, 16, (byte) ' ', false, TelnoSnd.getBytes(enc));
			this.setField(data, idxStart + 139, 16, (byte) ' ', false, TelnoRply.getBytes(enc));
			this.setField(data, idxStart + 155, 14, (byte) ' ', false, YmdHmsReq.getBytes(enc));
			this.setField(data, idxStart + 169, 14, (byte) ' ', false, YmdHmsRcv.getBytes(enc));
			this.setField(data, idxStart + 183, 1, (byte) ' ', false, Priority.getBytes(enc));
			this.setField(data, idxStart + 184, 12, (byte) ' ', false, AvailableBetween.getBytes(enc));
			this.setField(data, idxStart + 196, 10, (byte) ' ', false, CntrctAssign.getBytes(enc));
			// The 124-byte limit counts encoded bytes. In UTF-8 a Hangul syllable takes 3 bytes,
			// so at most 41 fit before the text is cut, and the false result from setField is
			// ignored.
			this.setField(data, idxStart + 206, 124, (byte) ' ', false, MsgCtnt.getBytes(enc));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	/**
	 * Allocates exactly getSize() bytes, so every slot fits and only values wider than their slot
	 * are cut.
	 */
	public byte[] toMessage() {
		byte [] data = new byte [this.getSize()];
		this.toMessage(data, 0);
		return data;
	}
	/**
	 * Reads a request that starts at index 0.
	 */
	public void fromMessage(byte[]data) {
		this.fromMessage(data, 0);
	}
	/**
	 * The static getters decode with the platform default charset, not with an instance's
	 * encoding.
	 */
	public static String getCodeMsgType(byte[] data, int idxStart) {
		return new String (data, idxStart + 106, 1);
	}
	public static String getCodeService(byte[] data, int idxStart) {
		return new String (data, idxStart + 96, 10);
	}
	
	/**
	 * Reads the 20-byte SeqBatch slot with its trailing space padding kept.
	 */
	public static String getSeqBatch(byte[] data, int idxStart) {
		return new String (data, idxStart + 20, 20);
	}
	/**
	 * If the encoding is unsupported, the failure comes on the first field and is reported to the
	 * caller as an unchecked exception. Decoded values keep their space or zero padding.
	 */
	@Override
	public void fromMessage(byte[] data, int idxStart) {
		String enc = this.getEncoding();
		try {
			SeqLocal = new String(data, idxStart + 0, 20, enc);
			SeqBatch = new String(data, idxStart + 20, 20, enc);
			SeqExtern = new String(data, idxStart + 40, 20, enc);
			GuidTrace = new String(data, idxStart + 60, 36, enc);
			CodeService = new String(data, idxStart + 96, 10, enc);
			CodeMsgType = new String(data, idxStart + 106, 1, enc);
			TelnoRcv = new String(data, idxStart + 107, 16, enc);
			TelnoSnd = new String(data, idxStart + 123, 16, enc);
			TelnoRply = new String(data, idxStart + 139, 16, enc);
			YmdHmsReq = new String(data, idxStart + 155, 14, enc);
			YmdHmsRcv = new String(data, idxStart + 169, 14, enc);
			Priority = new String(data, idxStart + 183, 1, enc);
			AvailableBetween = new String(data, idxStart + 184, 12, enc);
			CntrctAssign = new String(data, idxStart + 196, 10, enc);
			MsgCtnt = new String(data, idxStart + 206, 124, enc);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new IllegalStateException(e);
		}
	}
	/**
	 * Equals the end of the last slot: MsgCtnt at 206 plus 124.
	 */
	@Override
	public int getSize() {
		return 330;
	}

}
