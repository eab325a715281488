/*
 * Adapts a file-backed IPCFileQueue to the XSourceEx read-transaction protocol, one message at a
 * time. readMark fills a 30 KB buffer and keeps the read length in trans. readMarked copies from
 * that buffer, and readCommit or readRollback settle that same length and reset trans to zero.
 */
package com.rentavo.m1.frwx.xconn.target;

import com.rentavo.m1.frwx.xconn.XSourceEx;
import com.rentavo.m1.ipc.IPCFileQueue;

public class FileQSource implements XSourceEx {
	int mPenalty = 0;
	IPCFileQueue rdr = null;	
	byte[] buf =  new byte[30*1024];
	int marked=0;
	long trans=0;
	public int getTimeout() { return 100; }
	public int open(int timeout) { return 0; }	
	public int close() { return 0; }	
 
	public void init(String nameTag)
	{
		rdr = new IPCFileQueue(nameTag);
	}
	public int touch(){
		if(rdr!=null) rdr.touch(0);
		return 0;
	}	
	public int readMark(int max, int timeout){
		int t=0;
		// Polls every 100 ms until data arrives or the waited time reaches timeout: with timeout
		// 250 the queue is read at 0, 100 and 200 ms. An interrupt restores the flag and stops
		// waiting.
		do{
			trans= rdr.read( buf,0, buf.length);
			if(trans<=0 && timeout>0) {
				try {
					Thread.sleep(100);
				} catch ( InterruptedException e) { e.printStackTrace(); Thread.currentThread().interrupt(); break; }		
				t+=100;
			}
		}while(trans<=0 && t < timeout);
		if(trans>0) return 1;
		return (int)trans;
	}
	public int getMsgMax()
	{
		return buf.length;
	}
	public int readMarked(int idx,byte[] data, int start, int count){
		if(trans>0 && idx==0) {
			System.arraycopy((byte[])buf,0,data,start,count);
			return (int)rdr.readBytes( trans );
		}
		return -1;
	}
	@Override public int readMarkedCount() {
		if(trans>0) return 1;
		return 0;
	}	
	public int readRollback(){
		int r=(int)rdr.readRollback(trans);
		trans=0;
		return r;
	}
	public int readCommit(int count, boolean iserror){
		// Passes count to the queue only for an error commit; a normal commit passes 0.
		int r=(int)rdr.readCommit(trans, iserror ? count : 0);
		trans=0;
		return r;
	}		
	public Object getUnderlineObject() {
		return rdr;
	}
	public String toString(){
		return "FileQSource["+(rdr!=null ? rdr.getName() : "NULL")+"]";
	}
	public String getName() {
		return rdr==null ? null : rdr.getName();
	}
	public int penalty() {
		return mPenalty;
	}
	public int penalty(int key) {
		int old=mPenalty;
		mPenalty = key;
		return old;
	}
	public int dropMaxBackoff(){ return 0; };
}
