/*
 * Four-digit tag codes marking tagged fields: the 1xxx group belongs to the MT send request and
 * the 2xxx group to the report request, each 4 wide like the _T widths in FieldLength.
 */
package com.rentavo.m1.openagent.biztalk.constants;

/**
 * <pre>
 * @description TLV 형태 구현시 사용하는 tag 값
 */
public class PduTag {

	// BRIDGE_MT_MMS_REQ
	public static final String CHARSET = "1001";
	public static final String MSG_TYPE = "1002";
	public static final String PAYMENT_CODE = "1003";
	public static final String REPORT_RECEIVE_YN = "1012";
	public static final String COUNTRY_CODE = "1023";
	
	// BRIDGE_MT_REPORT_REQ
	public static final String REPORT_RECV_YN = "2004";
	public static final String RS_ID = "2005";
	public static final String BRIDGE_ID = "2006";
	public static final String DIVISIONKEY = "2007";
	public static final String DATE_MT_REPORT = "2015";
	public static final String MT_REPORT_CODE = "2016";
}
