package com.rentavo.m1.openagent.biztalk.constants;

/**
 * <pre>
 * @description PDU 관련 값에 대한 상수
 */
public class PduConstants {

	// pdu 버전
	public final static String PDU_VERSION = "1014";
	// MT MSG
	public final static String MT_SEND_LINE = "1001";
	// MT Report
	public final static String MT_REPORT_LINE = "1002";
	// Content Type
	public final static String CONTENT_TYPE_NORMAL = "0";

	// 국가 코드
	public final static String COUNTRY_CODE_KOREA = "82";
	// CHARSET
	public final static String CHARSET_UTF8 = "UTF-8";
	// 알림톡
	public final static String MSG_TYPE_KAKAO_NOTICE = "1008";
	// 친구톡
	public final static String MSG_TYPE_KAKAO_FRIEND = "1009";

}
