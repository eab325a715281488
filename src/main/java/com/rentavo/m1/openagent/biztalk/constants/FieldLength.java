/*
 * Widths of the fields of each BizTalk PDU, grouped under the name of the PDU that heads each
 * block. Names ending in _T are tag widths, _L are length-field widths and _V are value widths.
 * The 4 used for every _T equals the length of the tag strings in PduTag.
 */
package com.rentavo.m1.openagent.biztalk.constants;

/**
 * <pre>
 * @description 각 필드에 대한 length 정보
 */
public class FieldLength {

	
	// HEADER
	public static final int PDU_TYPE = 4;
	public static final int PDU_VERSION = 4;
	/**
	 * The header is 4 + 4 + 12 = 20 wide, and the PDU type and version widths fit the four-digit
	 * strings in PduType and PduConstants.
	 */
	public static final int BODY_LENGTH = 12;
	
	// AUTH_CLIENT_PLAIN_REQ
	public static final int CLIENT_ID = 20;
	public static final int CLIENT_PASSWORD_L = 4;
	
	// AUTH_CLIENT_PLAIN_RES
	public static final int SESSION_TYPE = 4;
	public static final int REPORT_RECEIVE_YN_T = 4;
	public static final int REPORT_RECEIVE_YN_V = 1;
	public static final int AUTH_RES_CODE = 4;
	
	// BRIDGE_MT_MMS_REQ 
	public static final int CLIENT_MSG_KEY_L = 2;
	public static final int SUBJECT_L = 4;
	public static final int CONTENT_TYPE = 1;
	public static final int CONTENT_L = 4;
	public static final int CALLBACK_L = 4;
	public static final int RECIPIENT_CNT = 6;
	public static final int RECIPIENT_INFO_L = 4;
	public static final int RECIPIENT_NUM_L = 4;

	public static final int COUNTRY_CODE_T = 4;
	/**
	 * Values marked max are upper bounds, so the actual value may be shorter.
	 */
	public static final int COUNTRY_CODE_V = 8; // max

	public static final int CHARSET_T = 4;
	public static final int CHARSET_V = 10; // max

	public static final int MSG_TYPE_T = 4;
	public static final int MSG_TYPE_V = 4;

	public static final int PAYMENT_CODE_T = 4;
	public static final int PAYMENT_CODE_V = 20; // max

	public static final int DIVISIONKEY_T = 4;
	public static final int DIVISIONKEY_L = 4;
	/**
	 * DIVISIONKEY_L is the width of the division key's length field, while this caps the value
	 * itself.
	 */
	public static final int DIVISIONKEY_V_MAX = 4000;
	
	// BRIDGE_MT_MMS_RES
	public static final int MT_RES_CODE = 4;
	public static final int BRIDGE_ID = 20;
	public static final int REPORT_TYPE = 1;
	
	// BRIDGE_MT_REPORT_REQ
	public static final int MT_REPORT_CODE = 4;
	public static final int RECIPIENT_ORDER = 6;
	public static final int CARRIER = 5;
	public static final int DATE_SENT = 14;
	public static final int DATE_RSLT = 14;
	public static final int DATE_MT_REPORT = 14;
	public static final int RS_ID_T = 4;
	public static final int RS_ID_L = 2;
	/**
	 * Tag width and one-character value for the report-receipt flag in report requests, kept
	 * separate from the send request's REPORT_RECEIVE_YN pair.
	 */
	public static final int REPORT_RECV_YN_T = 4;
	public static final int REPORT_RECV_YN_V = 1;
	public static final int REPORT_RES_CODE = 4;	
	
	// SESSION_CHECK_REQ/RES
	public static final int SESSION_CHECK_KEY = 4;
	
	// 친구톡
	public static final int FWXREQUEST_EXT_KA_SENDER_KEY = 40;
	public static final int FWXREQUEST_EXT_KA_TEMPLATE_CODE = 30;
	public static final int FWXREQUEST_EXT_KA_BUTTON = 1;
	public static final int FWXREQUEST_EXT_KA_REDUNDANCY = 1;
	public static final int FWXREQUEST_EXT_KA_DIVISIONKEY = 2198;
}
