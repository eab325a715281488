package com.rentavo.m1.openagent.biztalk.constants;

/**
 * <pre>
 * @description 리포트 응답 결과
 */
public class ReportResCode {

	// ok
	public static final String SUCCESS = "1000";
	
	
	// fail
	public static final String FAIL = "1001";
}
