/*
 * Authentication result codes, each pairing a four-digit code with a Korean description. A static
 * map built from values() lets getDesc(String) turn a received code into its text.
 */
package com.rentavo.m1.openagent.biztalk.constants;

import java.util.HashMap;
import java.util.Map;

public enum AuthResCode {
	SUCCESS("1000", "성공"),
	ID_NOT_EXIST("1001", "ID 존재하지 않음"),
	NO_PERMISSION("1002", "인증 오류 (권한 없음)"),
	INTERNAL_ERROR("1003", "서버 내부 오류 (DB 접속 실패 등)"),
	WRONG_PASSWORD("1004", "클라이언트 패스워드 틀림");

	private final String code;
	private final String desc;

	private final static Map<String, AuthResCode> map = new HashMap<String, AuthResCode>();

	static {
		for (AuthResCode type : AuthResCode.values()) {
			map.put(type.getCode(), type);
		}
	}

	AuthResCode(String code, String desc) {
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
	 * For a code with no constant, map.get returns null, the NPE is caught and the fixed
	 * 'undefined code' text is returned: "1004" gives the wrong-password text, "2000" the
	 * fallback.
	 */
	public static String getDesc(String code) {
		try {
			return map.get(code).desc;
		} catch (NullPointerException e) {
			return "정의 되지 않은 코드";
		}
	}

}
