package com.rentavo.m1.remote;

import com.rentavo.m1.frwx.message.MSG_FIXEDTEXT;

/**
 * 원격 큐 전문 헤더, 고정 256 bytes. 본문(쓰기 데이터, 읽은 메시지, 파일)은 헤더 뒤에 붙고 TelgrmLen 은
 * 헤더를 포함한 전체 길이. Offsets: TelgrmLen 0 (8, '0' 채움), MothodID 8, ParamCount 10, ReturnValue 12,
 * ResendYn 22, Param1 23 (100: 메시지 ID 또는 파일 경로), Param2 123 (40), Param3 163 (10), Param4 173 (40),
 * Param5..8 213, 223, 233, 243 (10 씩). fromMessage 는 값의 공백을 잘라냄.
 */
public class MSG_M1REMOTE extends MSG_FIXEDTEXT {
	private static final int[] OFFSET = { 0, 8, 10, 12, 22, 23, 123, 163, 173, 213, 223, 233, 243, 253 };
	// TelgrmLen, MothodID, ParamCount, ReturnValue, ResendYn, Param1..8
	private String[] field = { "0", "", "", "", "N", "", "", "", "", "", "", "", "" };

	@Override
	public int getSize() {
		return 256;
	}

	@Override
	public boolean toMessage(byte[] data, int idxStart) {
		setField(data, idxStart, 8, (byte) '0', true, field[0].getBytes());
		for (int i = 1; i < field.length; i++) {
			setField(data, idxStart + OFFSET[i], OFFSET[i + 1] - OFFSET[i], (byte) ' ', false, field[i].getBytes());
		}
		setField(data, idxStart + 253, 3, (byte) ' ', false, new byte[0]);
		return true;
	}

	@Override
	public void fromMessage(byte[] data, int idxStart) {
		for (int i = 0; i < field.length; i++) {
			field[i] = new String(data, idxStart + OFFSET[i], OFFSET[i + 1] - OFFSET[i]).trim();
		}
	}

	public String getTelgrmLen() { return field[0]; }
	public void setTelgrmLen(String v) { field[0] = v; }
	public String getMothodID() { return field[1]; }
	public void setMothodID(String v) { field[1] = v; }
	public void setParamCount(String v) { field[2] = v; }
	public String getReturnValue() { return field[3]; }
	public void setReturnValue(String v) { field[3] = v; }
	public void setResendYn(String v) { field[4] = v; }
	public String getParam1() { return field[5]; }
	public void setParam1(String v) { field[5] = v; }
	public String getParam2() { return field[6]; }
	public void setParam2(String v) { field[6] = v; }
	public String getParam3() { return field[7]; }
	public void setParam3(String v) { field[7] = v; }
	public String getParam4() { return field[8]; }
	public void setParam4(String v) { field[8] = v; }
	public void setParam5(String v) { field[9] = v; }
	public void setParam6(String v) { field[10] = v; }
	public void setParam7(String v) { field[11] = v; }
	public void setParam8(String v) { field[12] = v; }
}
