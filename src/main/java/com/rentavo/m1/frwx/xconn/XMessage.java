package com.rentavo.m1.frwx.xconn;

import com.rentavo.m1.msggen.MappingResult;

/**
 * Carries one message through a dispatch: source bytes and range, mapped bytes and range,
 * selection keys and an error code.
 */
public class XMessage {
	// error definition
	public static final int EMAP_UNKBIZ = -1;		// 사용되지 않는 업무인 경우
	public static final int EMAP_NOBIZCODE = -2;	// 메시지 헤더에서 업무식별자를 추출할 수 없는 경우
	public static final int EMAP_NOFIELD = -3;		// 업무정의엔 들어있지만, 전문엔 없는 필드가 있는 경우
	public static final int EMAP_DUPKEY = -4;		// 메시지 전문파트를 하나 이상 맵핑하기 위해 스프릿한 경우
	public static final int EMAP_NOMSG = -5;		// 전문을 전혀 추출할 수 없는 경우
	public static final int EMAP_OVER80 = -6;		// 맵핑결과가 80바이트를 초과하여 맵핑불가한 경우
	public static final int EMAP_OVER2000 = -7;		// 전문결과가 2000을 초과하는 경우
	public static final int EMAP_DUPMSG = -8;		// 동일한 태스크 이름으로 두건의 전문 이상이 들어오는 경우
	public static final int EMAP_OTHER = -9;		// 기타 오류 경우
	public static final int EMAP_RETRYONERROR = -10;	// 재시도 대상 전문

	public static final int EMAP_NOSPECIFIED_TARGET = 9;	// 타겟이 지정되었지만 해당 타겟가용불가인 경우
	public static final int EMAP_EXPIRED = 10; // 스큐시간에 도달하거나, FailTarget으로 전달되어 해당 전문을 횡설수설하는 경우 (기타 장비에서 재전달 되었을 경우)
	public static final int EMAP_OUTOFSERVICE = 11;// 특정 프로파일이 활성화되어 있지 않은 경우
	public static final int EMAP_OK = 0;
	
	// message type
	public static final int MSGTYPE_SMS = 0;
	public static final int MSGTYPE_LMS = 1;
	public static final int MSGTYPE_MMS = 2;
	public static final int MSGTYPE_URL = 3;
	public static final int MSGTYPE_FRN = 4;
	public static final int MSGTYPE_PUSH= 5;
	
	public int msgType = 0; ///< 메시지의 타입
	
	public String srcTrCd="";
	public String srcQ="";	
	public String selectKey = "";
	public String selectKey2nd="";
	public String specifiedTarget = "";
	public int selectKeyIndex = 0;
	
	/**
	 * The router sets src to its reused read buffer. Only srcLength bytes from srcStart belong to
	 * this message.
	 */
	public byte[] src = null;		///< 원본 메시지
	public int srcStart = 0;
	public int srcLength = 0;
	
	public String mapType = ""; 	///< 맵핑룰 타입
	
	/**
	 * When mapped is the same array as src, the router copies the source range into mapStart and
	 * mapLength.
	 */
	public byte[] mapped = null;	///< 맵핑된 메시지
	public int mapStart = 0;
	public int mapLength = 0;
	
    public int errCode = 0;
	public XSelector targetSelector = null;
	public MappingResult mmResult = new MappingResult();

}
