/*
 * Appends each message to a named IPCFileQueue as a log record, writing at once, so there is no
 * real transaction: writeMark is writeOne, commit returns 0 and rollback returns -1. When a
 * distinct mapped message exists, the record joins it with the source body.
 */
package com.rentavo.m1.frwx.xconn.target;

import com.rentavo.m1.frwx.message.MSG_FWXHEADER;
import com.rentavo.m1.frwx.xconn.XMessage;
import com.rentavo.m1.frwx.xconn.XTarget;
import com.rentavo.m1.ipc.IPCFileQueue;

public class IPCEAILogTarget implements XTarget {
	IPCFileQueue fq = null;
	String name="";
	public boolean writable( byte[] msg ){ return fq!=null; }
	public boolean aliveStatChanged(){
		return false;
	}
	public long getCounter(int key) { return 0;	}
	public long setCounter(int key, long value) { return 0; }
	
	public long getRatio(int key) { 
		return 0;
	}
	public long setRatio(int key, long ratio) { return 0; }

	public int writeMark(XMessage msg, int timeout){
		return writeOne(msg,timeout);
	}			
	public int writeCommit(){
		return 0;
	}	
	public int writeRollback(){
		return -1;
	}		
	public int getTimeout(){ return 0; }
	public int writeOne(XMessage xm, int timeout){
		// Builds the mapped bytes followed by the source body after its header, then rewrites the
		// content length in the header at the front to the sum: mapped content 180 plus source
		// content 50 gives 230. A non-numeric length field throws NumberFormatException, and a
		// source length beyond the bytes after the header returns -1.
		if(xm.mapped!=null && xm.src!=xm.mapped)
		{
			MSG_FWXHEADER mhdr = new MSG_FWXHEADER();
			mhdr.getTrnCd(xm.mapped,0).trim();
			

			int srcCntSz = Integer.parseInt(mhdr.getCtntLen(xm.src,xm.srcStart).trim());
			int mapCntSz = Integer.parseInt(mhdr.getCtntLen(xm.mapped,xm.mapStart).trim());
			if(srcCntSz < 0 || srcCntSz > xm.srcLength - mhdr.getSize()) return -1;
			byte[] datLog = new byte[xm.mapLength+srcCntSz];
			System.arraycopy(xm.mapped, xm.mapStart, datLog, 0, xm.mapLength); // length of mapped
			System.arraycopy(xm.src, xm.srcStart+mhdr.getSize(), datLog, xm.mapLength, srcCntSz);

			mhdr.setCtntLen(""+(mapCntSz+srcCntSz), datLog, 0);

			return fq.write(-1, datLog, 0, datLog.length);
		}
		// Either way the unchanged source region is written.
		if(xm.errCode!=0 && xm.mapped==null){
			return fq.write(-1,xm.src,xm.srcStart,xm.srcLength);
		}
		return fq.write(-1,xm.src,xm.srcStart,xm.srcLength);
	}
	public int open(int timeout){ return 0; }	
	public int close(){ return 0; }		
	public void init(String nameTag){ 
		name = nameTag; 
		fq = new IPCFileQueue(nameTag);
	}
	public int stat(){ return 0; }
	public String getName() { return name; }			
			 
	
}
