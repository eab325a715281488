/*
 * Logs records to an IPCFileQueue named by init, where writeMark and writeOne both append one
 * record and return the queue's result. The transaction, counter and ratio calls do nothing. init
 * must run before any write, because the queue is created there and writable reports false until
 * then.
 */
package com.rentavo.m1.frwx.xconn.target;

import com.rentavo.m1.frwx.message.MSG_FWXHEADER;
import com.rentavo.m1.frwx.xconn.XMessage;
import com.rentavo.m1.frwx.xconn.XTarget;
import com.rentavo.m1.ipc.IPCFileQueue;

public class UMSLogTarget implements XTarget {
	IPCFileQueue fq=null;
	String name="";

	public boolean writable(byte[] msg) {
		return (fq!=null);
	}
	public boolean aliveStatChanged() {
		return false;
	}
	public long getCounter(int key) {
		return 0;
	}
	public long setCounter(int key, long value) {
		return 0;
	}
	public long getRatio(int key) {
		return 0;
	}
	public long setRatio(int key, long ratio) {
		return 0;
	}
	public int writeMark(XMessage msg, int timeoutMillis) {
		return writeOne(msg, timeoutMillis);
	}
	public int writeCommit() {
		return 0;
	}
	public int writeRollback() {
		return -1;
	}
	public int getTimeout() {
		return 0;
	}
	/**
	 * Without a separate mapped copy, the source bytes are logged exactly as they are.
	 */
	public int writeOne(XMessage xm, int timeoutMillis) {
		if (xm.mapped==null || xm.src==xm.mapped) {
			if (xm.errCode!=0 && xm.mapped==null) {
				return fq.write(xm.selectKeyIndex, xm.src, xm.srcStart, xm.srcLength); 
			}
			else {
				return fq.write(xm.selectKeyIndex, xm.src, xm.srcStart, xm.srcLength);
			}
		}
		else {
			MSG_FWXHEADER mhdr = new MSG_FWXHEADER();
			String 	trnCd  = mhdr.getTrnCd(xm.mapped, 0).trim();
			// The source header's content length, parsed from its text field, sizes the source
			// content that is copied.
			int 	srcCntSz = Integer.parseInt(mhdr.getCtntLen(xm.src, xm.srcStart).trim());
			int 	mapCntSz = Integer.parseInt(mhdr.getCtntLen(xm.mapped, xm.mapStart).trim());
			// mapped header+content followed by the original source content
			byte datLog[] = new byte[xm.mapLength+srcCntSz];
			System.arraycopy(xm.mapped, xm.mapStart, datLog, 0,           xm.mapLength);
			// Source content starts just after its header and follows the mapped header and
			// content in the record.
			System.arraycopy(xm.src   , xm.srcStart+mhdr.getSize(), datLog, xm.mapLength, srcCntSz);
			if (xm.errCode!=0) {
				// The error code is left-padded to two chars, e.g. 5 becomes " 5", and set in the
				// record's header.
				String estr = xm.errCode+"";
				while (estr.length()<2)	estr=" "+estr;
				MSG_FWXHEADER.setErrCd(estr, datLog, 0);
			}
			return fq.write(xm.selectKeyIndex, datLog, 0, datLog.length);
		}
	}
	public int open(int timeoutMillis) {
		return 0;
	}
	public int close() {
		return 0;
	}
	public void init(String nameTag) {
		name = nameTag;
		fq = new IPCFileQueue(nameTag);
	}

	public int stat() {
		return 0;
	}
	public String getName() {
		return name;
	}
}
/* end of com.rentavo.m1.frwx.xconn.target.UMSLogTarget */
