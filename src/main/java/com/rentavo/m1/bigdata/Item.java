/*
 * Carries one read result: the read status code in ret, a message, and the position and data
 * inherited from DataIndex. BigDataScanTask treats ret > 0 as an item, -5 as end of file, 0 or -2
 * as no more data, and other values as errors.
 */
package com.rentavo.m1.bigdata;

/**
 * 빅데이터 큐 파일에서 하나의 데이터 레코드도 실어 나르는 컨테이너 클래스
 *
 */
public class Item  extends DataIndex{
	long type = 0;
	int ret = 0 ;
	char status = ' ' ;
	byte statusEx = 0 ;
	String msg = "" ;
	Item(int status){
		super();
		this.ret = status ;
	}
	Item(int status, String msg){
		super() ;
		this.ret = status ;
		this.msg = msg ;
	}
	public long getType() {
		return type;
	}
	public void setType(long type) {
		this.type = type;
	}
	public int getRet() {
		return ret;
	}
	public void setRet(int ret) {
		this.ret = ret;
	}
	public char getStatus() {
		return status;
	}
	public void setStatus(char status) {
		this.status = status;
	}
	public byte getStatusEx() {
		return statusEx;
	}
	public void setStatusEx(byte statusEx) {
		this.statusEx = statusEx;
	}
	public String getMsg() {
		return msg;
	}
	public void setMsg(String msg) {
		this.msg = msg;
	}
}
