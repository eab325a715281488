/*
 * Maps the fixed 256-byte remote queue header to and from named string fields. toMessage writes
 * each field at its own offset with a fixed length and pad byte, and fromMessage reads the same
 * slices back and trims them. getSize reports the length that both methods rely on. Callers fill
 * the fields through setters before toMessage, or read them through getters after fromMessage.
 */
package com.rentavo.m1.remote;

import com.rentavo.m1.frwx.message.MSG_FIXEDTEXT;

/**
 * 원격 큐 전문 헤더, 고정 256 bytes. 본문(쓰기 데이터, 읽은 메시지, 파일)은 헤더 뒤에 붙고 TelgrmLen 은
 * 헤더를 포함한 전체 길이. Offsets: TelgrmLen 0, MothodID 8, ParamCount 10, ReturnValue 12, ResendYn 22,
 * Param1 23, Param2 123, Param3 163, Param4 173, Param5..8 213, 223, 233, 243, 예비 253.
 * fromMessage 는 값의 공백을 잘라냄.
 */
public class MSG_M1REMOTE extends MSG_FIXEDTEXT {
	/**
	 * This is the only field passed to setField with the true flag; every other field passes
	 * false.
	 */
	private String TelgrmLen = "0";	//	char 8	*전체 길이(헤더 포함), '0' 채움
	private String MothodID = "";	//	char 2	*메소드 (01 open, 02 read, 04 commit, 08 write, 13 touch, 14 download)
	private String ParamCount = "";	//	char 2	파라미터 수
	private String ReturnValue = "";	//	char 10	반환값
	/**
	 * Defaults to "N", so a header built without setResendYn still carries a value in its one-byte
	 * slot.
	 */
	private String ResendYn = "N";	//	char 1	재전송 여부
	private String Param1 = "";	//	char 100	메시지 ID 또는 파일 경로
	private String Param2 = "";	//	char 40
	private String Param3 = "";	//	char 10
	private String Param4 = "";	//	char 40
	private String Param5 = "";	//	char 10
	private String Param6 = "";	//	char 10
	private String Param7 = "";	//	char 10
	private String Param8 = "";	//	char 10
	// 예비 char 3

	@Override
	public int getSize() {
		// Equals the end of the last slice: the reserve field starts at 253 and runs 3 bytes, and
		// the slice lengths 8+2+2+10+1+100+40+10+40+4×10+3 add up to 256.
		return 256;
	}

	@Override
	public boolean toMessage(byte[] data, int idxStart) {
		this.setField(data, idxStart + 0, 8, (byte) '0', true, TelgrmLen.getBytes());
		this.setField(data, idxStart + 8, 2, (byte) ' ', false, MothodID.getBytes());
		this.setField(data, idxStart + 10, 2, (byte) ' ', false, ParamCount.getBytes());
		this.setField(data, idxStart + 12, 10, (byte) ' ', false, ReturnValue.getBytes());
		this.setField(data, idxStart + 22, 1, (byte) ' ', false, ResendYn.getBytes());
		this.setField(data, idxStart + 23, 100, (byte) ' ', false, Param1.getBytes());
		this.setField(data, idxStart + 123, 40, (byte) ' ', false, Param2.getBytes());
		this.setField(data, idxStart + 163, 10, (byte) ' ', false, Param3.getBytes());
		this.setField(data, idxStart + 173, 40, (byte) ' ', false, Param4.getBytes());
		this.setField(data, idxStart + 213, 10, (byte) ' ', false, Param5.getBytes());
		this.setField(data, idxStart + 223, 10, (byte) ' ', false, Param6.getBytes());
		this.setField(data, idxStart + 233, 10, (byte) ' ', false, Param7.getBytes());
		this.setField(data, idxStart + 243, 10, (byte) ' ', false, Param8.getBytes());
		// The reserve slot is given no bytes, only the space pad value.
		this.setField(data, idxStart + 253, 3, (byte) ' ', false, new byte[0]);
		return true;
	}

	@Override
	public void fromMessage(byte[] data, int idxStart) {
		TelgrmLen = new String(data, idxStart + 0, 8).trim();
		MothodID = new String(data, idxStart + 8, 2).trim();
		ParamCount = new String(data, idxStart + 10, 2).trim();
		ReturnValue = new String(data, idxStart + 12, 10).trim();
		ResendYn = new String(data, idxStart + 22, 1).trim();
		Param1 = new String(data, idxStart + 23, 100).trim();
		Param2 = new String(data, idxStart + 123, 40).trim();
		Param3 = new String(data, idxStart + 163, 10).trim();
		Param4 = new String(data, idxStart + 173, 40).trim();
		Param5 = new String(data, idxStart + 213, 10).trim();
		Param6 = new String(data, idxStart + 223, 10).trim();
		Param7 = new String(data, idxStart + 233, 10).trim();
		Param8 = new String(data, idxStart + 243, 10).trim();
	}

	public String getTelgrmLen() {
		return TelgrmLen;
	}
	public void setTelgrmLen(String telgrmLen) {
		TelgrmLen = telgrmLen;
	}
	public String getMothodID() {
		return MothodID;
	}
	public void setMothodID(String mothodID) {
		MothodID = mothodID;
	}
	public void setParamCount(String paramCount) {
		ParamCount = paramCount;
	}
	public String getReturnValue() {
		return ReturnValue;
	}
	public void setReturnValue(String returnValue) {
		ReturnValue = returnValue;
	}
	public void setResendYn(String resendYn) {
		ResendYn = resendYn;
	}
	public String getParam1() {
		return Param1;
	}
	public void setParam1(String param1) {
		Param1 = param1;
	}
	public String getParam2() {
		return Param2;
	}
	public void setParam2(String param2) {
		Param2 = param2;
	}
	public String getParam3() {
		return Param3;
	}
	public void setParam3(String param3) {
		Param3 = param3;
	}
	public String getParam4() {
		return Param4;
	}
	public void setParam4(String param4) {
		Param4 = param4;
	}
	public void setParam5(String param5) {
		Param5 = param5;
	}
	public void setParam6(String param6) {
		Param6 = param6;
	}
	public void setParam7(String param7) {
		Param7 = param7;
	}
	public void setParam8(String param8) {
		Param8 = param8;
	}
}
