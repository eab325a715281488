/*
 * Forwards the XSourceEx read calls to an IPCReader created by init and keeps only a penalty value
 * of its own.
 */
package com.rentavo.m1.frwx.xconn.target;

import com.rentavo.m1.frwx.xconn.XSourceEx;
import com.rentavo.m1.ipc.IPCReader;

public class IPCSource implements XSourceEx {
	IPCReader rdr = null;
	public int getTimeout() { return rdr.getTimeout(); }
	public int open(int timeout) { return rdr.open(timeout); }	
	public int close() { return rdr.close(); }	
	int mPenalty = 0;
	public void init(String nameTag)
	{
		// Re-initialising closes the previous reader before replacing it.
		if(rdr!=null) rdr.close();
		rdr = new IPCReader(nameTag);
	}
	public int touch(){ return rdr.touch(); }	
	public int readMark(int max, int timeout){
		return rdr.readMark(max, timeout);
	}
	public int getMsgMax(){return rdr.getMsgMax();}
	public int readMarked(int idx,byte[] data, int start, int count){
		return rdr.readMarked(idx, data, start, count);
	}
	public int readBuf(int idx,byte[] data, int start, int count)
	{
		// The reader's own timeout is used, and idx goes last.
		return rdr.readBuf(data,start,count, rdr.getTimeout(), idx);
	}

	public int readBufClear(int idx){
		return rdr.readBufClear( idx );
	}

	
	public int readMarkedCount(){ return rdr.readMarkedCount(); }
	public int readRollback(){ return rdr.readRollback(); }
	public int readCommit(int count, boolean iserror){ return rdr.readCommit(count,iserror); }		
	public Object getUnderlineObject() { return rdr; }
	public String getName() { return rdr!=null ? rdr.getName() : null; }
	
	public int penalty() {
		return mPenalty;
	}
	@Override
	public int penalty(int key) {
		// Stores the new penalty and returns the previous one.
		int old=mPenalty;
		mPenalty = key;
		return old;
	}
	@Override
	public int dropMaxBackoff() { return 0; };
}
