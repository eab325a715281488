/*
 * Plain result holder whose strings start empty, format null, mapCount 1 and errCode 0.
 */
package com.rentavo.m1.msggen;

public class MappingResult {
	public String msg = "";
	public String callback = "";
	public String rcvphone= "";
	public MsgFormat format = null;
	public long mapCount = 1;
	public int errCode = 0;
	public String Svc_s = "";
}
