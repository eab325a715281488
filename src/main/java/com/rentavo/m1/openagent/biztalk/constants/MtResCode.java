/*
 * Result codes for the send response, from 1000 (success) to 1009 (no permission), looked up by
 * code string the same way as the other code enums.
 */
package com.rentavo.m1.openagent.biztalk.constants;

import java.util.HashMap;
import java.util.Map;

public enum MtResCode {
	SUCCESS("1000", "수신 성공"),
	SERVER_BUSY("1001", "Server Busy (Bridge 내부 저장 Queue Full)"),
	USAGE_EXCEEDED("1002", "사용 건수 초과"),
	CLIENT_MSG_KEY_NULL("1004", "CLIENT_MSG_KEY 없음"),
	CONTENT_NULL("1005", "CONTENT 없음"),
	CALL_BACK_NULL("1006", "CALLBACK 없음"),
	RECIPIENT_NULL("1007", "수신 번호 없음"),
	SUBJECT_NULL("1008", "SUBJECT 없음"),
	NO_PERMISSION("1009", "전송 권한 없음");
	
	private final String code;
	private final String desc;

	private final static Map<String, MtResCode> map = new HashMap<String, MtResCode>();

	static {
		for (MtResCode type : MtResCode.values()) {
			map.put(type.getCode(), type);
		}
	}

	MtResCode(String code, String desc) {
		this.code = code;
		this.desc = desc;
	}

	public String getCode() {
		return code;
	}

	public String getDesc() {
		return desc;
	}
	
	/**
	 * Returns the fallback text when the code is absent, for example "1003", which no constant
	 * here uses.
	 */
	public static String getDesc(String code) {
		try {
			return map.get(code).desc;
		} catch(NullPointerException e) {
			return "정의 되지 않은 코드";
		}
	}
}
