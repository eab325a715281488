/*
 * Client-side writer that sends each message as method "08". When transactional (the default), a
 * successful open is followed by sendPendingIf, whose result becomes open's return value.
 */
package com.rentavo.m1.remote;

public class QClientWriter extends QClientAPI {
	

	boolean bTransactional=true;

	public QClientWriter(){}
	public QClientWriter(boolean transactional){
		bTransactional=transactional;
	}
	public int writeOnce(String msgid, byte[] buf,int start, int length) {
		return invokeWrite("08", buf, start, length,msgid);
	}
	
	@Override
	public int open(String sessionid, String qurl,int timeout){
		int r = super.open(sessionid, qurl,timeout);
		if (r == 0 && bTransactional) {
			r = super.sendPendingIf();
		}
		return r;
	}


}
