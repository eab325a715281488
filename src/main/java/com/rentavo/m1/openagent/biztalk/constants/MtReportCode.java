/*
 * Delivery result codes carried by report requests, each a four-digit code with a Korean
 * description. Codes from the 1000, 2000, 3000 and 9000 ranges sit in one enum. The static block
 * maps each code to its constant once the constants exist, and getDesc(String) resolves a code
 * through that map, falling back to a fixed 'undefined code' text.
 */
package com.rentavo.m1.openagent.biztalk.constants;

import java.util.HashMap;
import java.util.Map;

public enum MtReportCode {
	SUCCESS("1000", "성공"),
	TRANSFER_TIMEOUT("2000", "전송 시간 초과"),
	UNEXPECTED_ERROR("2001", "메시지 전송 불가 (예기치 않은 오류 발생)"),
	MESSAGE_FORMAT_ERROR("3009", "메시지 형식 오류 (카카오 서버로 메시지 전달시 Timeout 발생)"),
	UNKNOWN_MESSAGE_STATUS("3014", "알 수 없는 메시지 상태(버튼 템플릿 사용 중 버튼 URL 형식 오류, URL에 한글 입력 또는 http:// 또는 https:// 입력 하지 않은 경우)"),
	/**
	 * The description names 1008 and 1009, which are the notice and friend-talk message types in
	 * PduConstants.
	 */
	MESSAGE_TYPE_ERROR("3015", "msg_type 오류 (1008 또는 1009 가 아닌 경우)"),
	MESSAGE_SYNTAX_ERROR("3023", "메시지 문법 오류(JSON 형식 오류)"),
	INVALID_SEND_PROFILE_KEY("3024", "발신 프로필 키가 유효하지 않음"),
	TRANSFER_FAIL("3025", "메시지 전송 실패 (테스트 시, 친구 관계가 아닌 경우)"),
	MESSAGE_TEMPLATE_MATCHING_ERROR("3026", "메시지와 템플릿의 일치성 확인 시 오류 발생"),
	UNREGISTERED_RECIPIENT("3027", "카카오톡을 사용하지 않는 사용자 (전화번호 오류 / 050 안심번호)"),
	MESSAGE_NOT_EXIST("3029", "메시지가 존재하지 않음"),
	MESSAGE_DUPLICATED("3030", "메시지 일련 번호가 중복 됨"),
	EMPTY_MESSAGE("3031", "메시지가 비어 있음"),
	MESSAGE_LENGTH_EXCEEDED("3032", "메시지 길이 제한 오류 (공백 포함 1000자)"),
	TEMPLATE_NOT_FOUND("3033", "템플릿을 찾을 수 없음"),
	INVALID_TEMPLATE("3034", "메시지가 템플릿과 일치하지 않음 (버튼 템플릿 사용시 버튼명이 템플릿 등록시 사용한 값과 다를 경우)"),
	INVALID_HUB_PARTNER_KEY("3040", "허브 파트너 키가 유효하지 않음"),
	BODY_NAME_NOT_FOUND("3041", "Request Body 에서 Name을 찾을 수 없음"),
	SEND_PROFILE_NOT_FOUND("3042", "발신 프로필을 찾을 수 없음"),
	SEND_PROFILE_DELETED("3043", "삭제 된 발신 프로필"),
	SEND_PROFILE_BLOCKED("3044", "차단 상태의 발신 프로필"),
	YELLOW_ID_BLOCKED("3045", "차단 상태의 옐로 아이디"),
	YELLOW_ID_CLOSED("3046", "닫힘 상태의 옐로 아이디"),
	YELLOW_ID_DELETED("3047", "삭제된 옐로 아이디"),
	CONTRACT_INFORMATION_NOT_FOUND("3048", "계약 정보를 찾을 수 없음"),
	INTERNAL_ERROR("3049", "내부 시스템 오류로 메시지 전송 실패"),
	INVALID_RECIPIENT("3050", "유효하지 않은 수신자"),
	MESSAGE_NOT_SENT("3051", "메시지가 발송 되지 않은 상태"),
	MESSAGE_INFORMATION_NOT_FOUND("3052", "메시지 확인 정보를 찾을 수 없음"),
	UNAVAILABLE_TIME("3054", "메시지 발송 가능한 시간이 아님"),
	MESSAGE_GROUP_NOT_FOUND("3055", "메시지 그룹 정보를 찾을 수 없음"),
	MESSAGE_RESULT_NOT_FOUND("3056", "메시지 전송 결과를 찾을 수 없음"),
	UNKNOWN_RECEIVING_STATUS("3060", "사용자에게 발송 하였으나 수신여부 불투명 (Polling)"),
	SYSTEM_IN_CHECK1("9998", "시스템에 문제가 발생하여 담당자가 확인 중 (현재 서비스 제공중이 아님)"),
	SYSTEM_IN_CHECK2("9999", "시스템에 문제가 발생하여 담당자가 확인 중 (시스템에 알 수 없는 오류 발생)"),
	/**
	 * The remaining 1xxx codes follow the 9999 entry. SERVER_BUSY here means the RS queue is full,
	 * while MtResCode uses the same code 1001 for the Bridge queue, so a code must be read with
	 * the enum of the PDU it came in.
	 */
	SERVER_BUSY("1001", "Server Busy (RS 내부 저장 Queue Full)"),
	RECIPIENT_NUMBER_FORMAT_ERROR("1002", "수신번호 형식 오류"),
	CALLBACK_NUMBER_FORMAT_ERROR("1003", "회신번호 형식 오류"),
	CLIENT_MSG_KEY_NULL("1009", "CLIENT_MSG_KEY 없음"),
	CONTENT_NULL("1010", "CONTENT 없음"),
	RECIPIENT_INFO_NULL("1012", "RECIPIENT INFO 없음"),
	SUBJECT_NULL("1013", "SUBJECT 없음"),
	NO_PERMISSION("1018", "전송 권한 없음"),
	TTL_TIMEOUT("1019", "TTL 초과"),
	CHARSET_ERROR("1020", "charset conversion error"),
	AUTHENTICATION_FAIL("1099", "인증 실패");
	
	private final String code;
	private final String desc;

	/**
	 * Keyed by code: if two constants ever shared a code, the later one in declaration order would
	 * replace the earlier one in this map.
	 */
	private final static Map<String, MtReportCode> map = new HashMap<String, MtReportCode>();

	static {
		for (MtReportCode type : MtReportCode.values()) {
			map.put(type.getCode(), type);
		}
	}

	MtReportCode(String code, String desc) {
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
	 * For example, "3030" gives the duplicated-serial text, and "1004", which no constant here
	 * uses, gives the fallback.
	 */
	public static String getDesc(String code) {
		try {
			return map.get(code).desc;
		} catch(NullPointerException e) {
			return "정의 되지 않은 코드";
		}
	}
}
