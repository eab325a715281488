package com.rentavo.m1.openagent.biztalk.message;

/**
 * Thrown when a field fails validation. The message is one of the constants below, and it is the
 * only thing that tells the failures apart.
 */
public class BizTalkMessageFormatException extends Exception
{
	public BizTalkMessageFormatException()
	{
	}
	public BizTalkMessageFormatException(String message)
	{
		super(message);
	}

	/**
	 * Header group. MSG_BIZTALK_HEADER.setData throws these in order, HEAD1 through HEAD6, and
	 * stops at the first one that fails. Each field has a missing message and a length-exceeded
	 * message.
	 */
	public static final String HEAD1_PDU_TYPE_NULL = "헤더 PDU_TYPE 없음";						/** 헤더 PDU_TYPE 없음 */
	public static final String HEAD2_PDU_TYPE_LENGTH_EXCEEDED = "헤더 PDU_TYPE 길이 초과";			/** 헤더 PDU_TYPE 길이 초과 */
	public static final String HEAD3_PDU_VERSION_NULL = "헤더 PDU_VERSION 없음";					/** 헤더 PDU_VERSION 없음 */
	public static final String HEAD4_PDU_VERSION_LENGTH_EXCEEDED = "헤더 PDU_VERSION 길이 초과";	/** 헤더 PDU_VERSION 길이 초과 */
	public static final String HEAD5_BODY_LENGTH_NULL = "헤더 BODY_LENGTH 없음";					/** 헤더 BODY_LENGTH 없음 */
	public static final String HEAD6_BODY_LENGTH_EXCEEDED = "헤더 BODY_LENGTH 길이 초과";            /** 헤더 BODY_LENGTH 길이 초과 */

	/**
	 * Authentication group. Fields are checked for missing values and for byte length over their
	 * width.
	 */
	public static final String AUTH1_CLIENT_ID_NULL = "인증 CLIENT_ID 없음";                        /** 인증 CLIENT_ID 없음 */
	public static final String AUTH2_CLIENT_ID_LENGTH_EXCEEDED= "인증 CLIENT_ID 길이 초과";         /** 인증 CLIENT_ID 길이 초과 */
	public static final String AUTH3_CLIENT_PASSWORD_NULL = "인증 CLIENT_PASSWORD 없음";            /** 인증 CLIENT_PASSWORD 없음 */
	public static final String AUTH4_CLIENT_PASSWORD_LENGTH_EXCEEDED= "인증 CLIENT_PASSWORD 길이 초과";   /** 인증 CLIENT_PASSWORD 길이 초과 */
	public static final String AUTH5_CLIENT_SESSION_TYPE_NULL = "인증 SESSION_TYPE 없음";         /** 인증 SESSION_TYPE 없음 */
	public static final String AUTH6_CLIENT_SESSION_TYPE_LENGTH_EXCEEDED= "인증 SESSION_TYPE 길이 초과";   /** 인증 SESSION_TYPE 길이 초과 */
	/**
	 * REPORT_RECEIVE_YN_T has only a length message. No missing-value message exists for it in
	 * this class.
	 */
	public static final String AUTH7_REPORT_RECEIVE_YN_T_LENGTH_EXCEEDED= "인증 REPORT_RECEIVE_YN_T 길이 초과";   /** 인증 REPORT_RECEIVE_YN_T 길이 초과 */
	public static final String AUTH8_REPORT_RECEIVE_YN_V_NULL = "인증 REPORT_RECEIVE_YN_V 없음";  /** 인증 REPORT_RECEIVE_YN_V 없음 */
	public static final String AUTH9_REPORT_RECEIVE_YN_V_LENGTH_EXCEEDED= "인증 REPORT_RECEIVE_YN_V 길이 초과";   /** 인증 REPORT_RECEIVE_YN_V 길이 초과 */

	/**
	 * Send group. Numbering pairs a missing message with the length message that follows it for
	 * the same field.
	 */
	public static final String SEND1_CLIENT_MSG_KEY_NULL = "발송 CLIENT_MSG_KEY 없음";            /** 발송 CLIENT_MSG_KEY 없음 */
	public static final String SEND2_CLIENT_MSG_KEY_LENGTH_EXCEEDED = "발송 CLIENT_MSG_KEY 길이 초과";	/** 발송 CLIENT_MSG_KEY 길이 초과 */
	public static final String SEND3_SUBJECT_NULL = "발송 SUBJECT 없음";                          /** 발송 SUBJECT 없음 */
	public static final String SEND4_SUBJECT_LENGTH_EXCEEDED= "발송 SUBJECT 길이 초과";           /** 발송 SUBJECT 길이 초과 */
	public static final String SEND5_CONTENT_TYPE_NULL= "발송 CONTENT_TYPE 없음";                 /** 발송 CONTENT_TYPE 없음 */
	public static final String SEND6_CONTENT_TYPE_LENGTH_EXCEEDED= "발송 CONTENT_TYPE 길이 초과";  /** 발송 CONTENT_TYPE 길이 초과 */
	public static final String SEND7_CONTENT_NULL= "발송 CONTENT 없음";                           /** 발송 CONTENT 없음 */
	/**
	 * The wording states a 1000-character limit. It is only text, so keep it in step with the
	 * check that throws this constant.
	 */
	public static final String SEND8_CONTENT_LENGTH_EXCEEDED= "발송 CONTENT 길이 초과, 문자열 1000자";  /** 발송 CONTENT 길이 초과, 문자열 1000자 */
	public static final String SEND9_CALLBACK_NULL= "발송 CALLBACK 없음";                         /** 발송 CALLBACK 없음 */
	public static final String SEND10_CALLBACK_LENGTH_EXCEEDED= "발송 CALLBACK 길이 초과";        /** 발송 CALLBACK 길이 초과 */
	public static final String SEND11_RECIPIENT_CNT_NULL= "발송 RECIPIENT_CNT 없음";              /** 발송 RECIPIENT_CNT 없음 */
	public static final String SEND12_RECIPIENT_CNT_LENGTH_EXCEEDED= "발송 RECIPIENT_CNT 길이 초과";	/** 발송 RECIPIENT_CNT 길이 초과 */
	public static final String SEND13_RECIPIENT_NUM_NULL= "발송 RECIPIENT_NUM 없음";              /** 발송 RECIPIENT_NUM 없음 */
	public static final String SEND14_RECIPIENT_NUM_LENGTH_EXCEEDED= "발송 RECIPIENT_NUM 길이 초과";   /** 발송 RECIPIENT_NUM 길이 초과 */

	/**
	 * The _T and _V fields each get their own pair of messages, so a failure names exactly one of
	 * the two.
	 */
	public static final String SEND15_COUNTRY_CODE_T_NULL       ="발송 COUNTRY_CODE_T 없음";
	public static final String SEND16_COUNTRY_CODE_T_LENGTH_EXCEEDED  ="발송 COUNTRY_CODE_T 길이 초과";
	public static final String SEND17_COUNTRY_CODE_V_NULL       ="발송 COUNTRY_CODE_V 없음";
	public static final String SEND18_COUNTRY_CODE_V_LENGTH_EXCEEDED  ="발송 COUNTRY_CODE_V 길이 초과";
	public static final String SEND19_CHARSET_T_NULL        ="발송 CHARSET_T 없음";
	public static final String SEND20_CHARSET_T_LENGTH_EXCEEDED   ="발송 CHARSET_T 길이 초과";
	public static final String SEND21_CHARSET_V_NULL        ="발송 CHARSET_V 없음";
	public static final String SEND22_CHARSET_V_LENGTH_EXCEEDED   ="발송 CHARSET_V 길이 초과";
	public static final String SEND23_MSG_TYPE_T_NULL       ="발송 MSG_TYPE_T 없음";
	public static final String SEND24_MSG_TYPE_T_LENGTH_EXCEEDED  ="발송 MSG_TYPE_T 길이 초과";
	public static final String SEND25_MSG_TYPE_V_NULL       ="발송 MSG_TYPE_V 없음";
	public static final String SEND26_MSG_TYPE_V_LENGTH_EXCEEDED  ="발송 MSG_TYPE_V 길이 초과";
	public static final String SEND27_DIVISIONKEY_T_NULL        ="발송 DIVISIONKEY_T 없음";
	public static final String SEND28_DIVISIONKEY_T_LENGTH_EXCEEDED   ="발송 DIVISIONKEY_T 길이 초과";
	public static final String SEND29_DIVISIONKEY_V_NULL        ="발송 DIVISIONKEY_V 없음";
	public static final String SEND30_DIVISIONKEY_V_LENGTH_EXCEEDED   ="발송 DIVISIONKEY_V 최대 길이 초과"; /** 발송 DIVISIONKEY_V 최대 길이 초과 */
	/**
	 * PAYMENT_CODE_T, like REPORT_RECEIVE_YN_T, has a length message and no missing-value message.
	 */
	public static final String SEND31_PAYMENT_CODE_T_LENGTH_EXCEEDED  ="발송 PAYMENT_CODE_T 길이 초과";
	public static final String SEND32_PAYMENT_CODE_V_NULL       ="발송 PAYMENT_CODE_V 없음";
	public static final String SEND33_PAYMENT_CODE_V_LENGTH_EXCEEDED  ="발송 PAYMENT_CODE_V 길이 초과";



	/**
	 * Result group, covering the response code and the client message key.
	 */
	public static final String REPORT1_REPOST_RES_CODE_NULL= "결과 REPOST_RES_CODE 없음";         /** 결과 REPOST_RES_CODE 없음 */
	public static final String REPORT2_REPOST_RES_CODE_LENGTH_EXCEEDED= "결과 REPOST_RES_CODE 길이 초과";   /** 결과 REPOST_RES_CODE 길이 초과 */
	public static final String REPORT3_CLIENT_MSG_KEY_NULL= "결과 CLIENT_MSG_KEY 없음";           /** 결과 CLIENT_MSG_KEY 없음 */
	public static final String REPORT4_CLIENT_MSG_KEY_LENGTH_EXCEEDED= "결과 CLIENT_MSG_KEY 길이 초과";  /** 결과 CLIENT_MSG_KEY 길이 초과 */

	/**
	 * Session check group, covering the session check key.
	 */
	public static final String CHECK1_SESSION_CHECK_KEY_NULL= "세션체크 SESSION_CHECK_KEY 없음";         /** 세션체크 SESSION_CHECK_KEY 없음 */
	public static final String CHECK2_SESSION_CHECK_KEY_LENGTH_EXCEEDED= "세션체크 SESSION_CHECK_KEY 길이 초과";   /** 세션체크 SESSION_CHECK_KEY 길이 초과 */
}
