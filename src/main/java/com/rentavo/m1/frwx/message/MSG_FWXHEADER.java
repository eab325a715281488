/*
 * Maps a 100-byte message header to string fields. toMessage writes every field into its slot and
 * fromMessage reads every slot back, using the platform default charset rather than the encoding
 * field. Overloads taking a byte array and header offset read or write one slot in place and also
 * update the cached field, while the static getters read a slot without touching any instance. The
 * sequence, error code, group identifier and content length slots are right-aligned with '0'; the
 * rest are left-aligned and space-padded.
 */
package com.rentavo.m1.frwx.message;

public class MSG_FWXHEADER extends MSG_FIXEDTEXT {
	private String SeqLocal = "";	//	char 20	*일련번호(송신기관)
	private String FTrnCd = "";	//	char 10	*전문코드
	private String Ver = "20";	//	char 2	전문버전
	private String Sndr = "";	//	char	10	*송신 구분코드(S10)
	private String TrnCd = "";//	char	10	*참조 전문코드
	private String YmdHmsCrt = "";//	char	14	송신일자시각 YYYYMMDDHHMISS
	private String ErrCd = "";//	char	2	*전문처리 성공/수신여부
	private String CntrctTrgt = "";	//char	17	처리계약번호 (H)
	private String grpIdnfr = "";	//char	10	복수전문 구분자 (selectbox T 필수, R임시전문사용 B배치) (char 10)
	private String CtntType = "";		//char 2 // 전문키타입 (등록전문(예약, 접수, 발송결과, 수신결과에서 진행)) RQ:접수, MS:발송, RS:수신, CC:취소, CR: 결과
	private String Rsrvd = "";	//char 		5 *예비필드
	private String CtntLen = "";	//char		5	*전문내용길이
	// static members
	public static final String FWX_REQUEST = "F_REQ";	// 일반전문
	public static final String FWX_REQUESTT = "F_REQT";	// 일반전문-테스트
	public static final String FWX_REQUEST_BATCH = "F_REQ_BTCH";	// 배치전문
	public static final String FWX_REQUEST_BATCH_MMS = "F_REQ_BTCM"; //mms
	public static final String FWX_REQUEST_BATCHT = "F_REQ_BTCT"; //배치테스트전문
	public static final String FWX_REQUEST_BATCH_MMST = "F_REQ_BTMT"; //mms test
	public static final String FWX_REQUEST_MMS = "F_REQ_MMS";
	public static final String FWX_REQUEST_MMST = "F_REQ_MMST";
	public static final String FWX_ACK = "F_ACK";
	public static final String FWX_RESULT = "F_RSLT";
	public static final String FWX_LREQUEST_EAI = "F_LREQ_EAI"; //EAI 전송
	
	/**
	 * Decodes bytes 95 to 99 past headOffset and caches them in CtntLen, so a later getCtntLen()
	 * returns the same text.
	 */
	public String getCtntLen(byte[] data, int headOffset) {
		CtntLen = new String(data, headOffset + 95, 5);
		return CtntLen;
	}
	public String getCtntLen() {
		return CtntLen;
	}
	public void setCtntLen(String ctntLen) {
		CtntLen = ctntLen;
	}
	/**
	 * Keeps the field and the buffer in step. A length of "42" is written as "00042", and a value
	 * over 5 bytes is cut to its first 5.
	 */
	public void setCtntLen(String ctntLen, byte[] data, int headOffset) {
		CtntLen = ctntLen;
		this.setField(data, headOffset + 95, 5, (byte) '0', true, CtntLen.getBytes());
	}
	/**
	 * Reads 10 bytes at headOffset+20 with padding kept and stores them in FTrnCd.
	 */
	public String getFTrnCd (byte[] data, int headOffset) {
		FTrnCd = new String(data, headOffset + 20, 10);
		return FTrnCd;
	}
	public String getTrnCd (byte[] data, int headOffset) {
		TrnCd = new String(data, headOffset + 42, 10);
		return TrnCd;
	}
	public String getFTrnCd() {
		return FTrnCd;
	}
	public void setFTrnCd(String trnCd) {
		FTrnCd = trnCd;
	}
	/**
	 * Left-aligns the code and space-pads it to 10 bytes in the buffer, besides setting the field.
	 */
	public void setFTrnCd(String trnCd, byte[] data, int headOffset) {
		FTrnCd = trnCd;
		this.setField (data, headOffset + 20, 10, (byte) ' ', false, FTrnCd.getBytes());
	}
	public String getSeqLocal() {
		return SeqLocal;
	}
	public void setSeqLocal(String seq) {
		SeqLocal = seq;
	}
	public String getSndr() {
		return Sndr;
	}
	public void setSndr(String sndr) {
		Sndr = sndr;
	}
	public String getTrnCd() {
		return TrnCd;
	}
	public void setTrnCd(String trnCd) {
		TrnCd = trnCd;
	}
	public String getVer() {
		return Ver;
	}
	public void setVer(String ver) {
		Ver = ver;
	}
	public String getErrCd() {
		return ErrCd;
	}
	public void setErrCd(String errCd) {
		ErrCd = errCd;
	}
	/**
	 * Copies exactly 2 bytes with no padding, so a code that encodes to fewer than 2 bytes makes
	 * System.arraycopy throw; nothing else in data changes.
	 */
	public static void setErrCd (String ErrCd, byte[] data, int idxStart) {
		System.arraycopy(ErrCd.getBytes(), 0, data, idxStart + 66, 2);
	}
	public static String getErrCd(byte[] data, int idxStart) {
		return new String (data, idxStart + 66, 2);
	}
	public String getRsrvd() {
		return Rsrvd;
	}
	public void setRsrvd(String rsrvd) {
		Rsrvd = rsrvd;
	}
	public String getYmdHmsCrt() {
		return YmdHmsCrt;
	}
	public void setYmdHmsCrt(String ymdHmsCrt) {
		YmdHmsCrt = ymdHmsCrt;
	}
	/**
	 * Fields are written in order at fixed offsets from idxStart. Each setField result is ignored,
	 * so the method returns true even when values are truncated.
	 */
	public boolean toMessage(byte[] data, int idxStart) {
		// A sequence "123" becomes 17 '0' bytes followed by 123.
		this.setField(data, idxStart + 0, 20, (byte) '0', true, SeqLocal.getBytes());
		this.setField(data, idxStart + 20, 10, (byte) ' ', false, FTrnCd.getBytes());
		this.setField(data, idxStart + 30, 2, (byte) ' ', false, Ver.getBytes());
		this.setField(data, idxStart + 32, 10, (byte) ' ', false, Sndr.getBytes());
		this.setField(data, idxStart + 42, 10, (byte) ' ', false, TrnCd.getBytes());
		this.setField(data, idxStart + 52, 14, (byte) ' ', false, YmdHmsCrt.getBytes());
		this.setField(data, idxStart + 66, 2, (byte) '0', true, ErrCd.getBytes());
		this.setField(data, idxStart + 68, 17, (byte) ' ', false, CntrctTrgt.getBytes());
		this.setField(data, idxStart + 78, 10, (byte) '0', true, grpIdnfr.getBytes());
		this.setField(data, idxStart + 88, 2, (byte) ' ', false, CtntType.getBytes());
		this.setField(data, idxStart + 90, 5, (byte) ' ', false, Rsrvd.getBytes());
		this.setField(data, idxStart + 95, 5, (byte) '0', true, CtntLen.getBytes());
		return true;
	}

	/**
	 * Decoded strings keep their padding, so a Ver of "2" reads back as "2 " and a CtntLen of "42"
	 * as "00042".
	 */
	@Override
	public void fromMessage(byte[] data, int idxStart) {
		SeqLocal = new String(data, idxStart + 0, 20);
		FTrnCd = new String(data, idxStart + 20, 10);
		Ver = new String(data, idxStart + 30, 2);
		Sndr = new String(data, idxStart + 32, 10);
		TrnCd = new String(data, idxStart + 42, 10);
		YmdHmsCrt = new String(data, idxStart + 52, 14);
		ErrCd = new String(data, idxStart + 66, 2);
		CntrctTrgt = new String(data, idxStart + 68, 10);
		grpIdnfr = new String(data, idxStart + 78, 10);
		CtntType = new String(data, idxStart + 88, 2);
		Rsrvd = new String(data, idxStart + 90, 5);
		CtntLen = new String(data, idxStart + 95, 5);
	}
	/**
	 * Matches the end of the last slot, 95 + 5.
	 */
	@Override
	public int getSize() {
		return 100;
	}
	public String getCntrctTrgt() {
		return CntrctTrgt;
	}
	public void setCntrctTrgt(String trgtCtrct) {
		CntrctTrgt = trgtCtrct;
	}

	public String getGrpIdnfr() {
		return grpIdnfr;
	}
	public void setGrpIdnfr(String grpIdnfr) {
		this.grpIdnfr = grpIdnfr;
	}
	public String getCtntType() {
		return CtntType;
	}
	public void setCtntType(String ctntType) {
		CtntType = ctntType;
	}
	/**
	 * Assumes the header starts at index 0 of data.
	 */
	public static String getCtntLen(byte[] data) {
		return  new String(data, 95, 5);
	}
	public static String getCtntType(byte[] data, int idxStart) {
		return new String (data, idxStart + 88, 2);
	}
	public static String getCntrctTrgt(byte[] data, int idxStart) {
		return new String (data, idxStart + 68, 10);
	}
	/**
	 * Reads 2 bytes at a caller-chosen offset from idxStart rather than at the fixed slot 88.
	 */
	public static String getCtntType(byte[] data, int idxStart, int offset) {
		return new String (data, idxStart + offset, 2);
	}
	/**
	 * Reads the same slot as getFTrnCd(data, headOffset) without updating any instance.
	 */
	public static String getFTranCd(byte[] data, int idxStart) {
		return new String (data, idxStart + 20, 10);
	}

}
