package com.rentavo.m1.openagent.biztalk.constants;

/**
 * <pre>
 * @description BizTalk 전송에 사용되는 pdutype
 * 인증 1002/1003
 * MT 2004/2005
 * report 2008/2009
 */
public class PduType {
	// Authentication
	public static final String AUTH_CLIENT_PLAIN_REQ = "1002";
	/**
	 * Each response type is its request type plus one: 1002→1003, 1008→1009, 2004→2005, 2008→2009.
	 */
	public static final String AUTH_CLIENT_PLAIN_RES = "1003";
	
	// session check
	public static final String SESSION_CHECK_REQ = "1008";
	public static final String SESSION_CHECK_RES = "1009";
	
	// Send MT
	public static final String BRIDGE_MT_MMS_REQ = "2004";
	public static final String BRIDGE_MT_MMS_RES = "2005";
	
	// Report
	public static final String BRIDGE_MT_REPORT_REQ = "2008";
	public static final String BRIDGE_MT_REPORT_RES = "2009";
}
