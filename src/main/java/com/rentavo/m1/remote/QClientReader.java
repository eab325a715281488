/*
 * Reader-side client built on QClientAPI. read fetches a message with "02" into the caller's
 * buffer, and readCommit acknowledges it with "04", which is logged until its reply arrives.
 * getFileTo requests a file with "14" and streams the reply body into a local file in 256-byte
 * chunks.
 */
package com.rentavo.m1.remote;

import java.io.FileOutputStream;
import java.io.IOException;

public class QClientReader extends QClientAPI {
	public int read(byte [] buf)
	{
        int r=invokeAndRead("02",buf,0,new Object[] {});
        return r;
	}
	public int getFileTo(String filepathDown,String filepathStore)
	{
        byte [] buf = new byte[256];
        // With readFully false, a non-negative result is the reply's total telegram length and the
        // body is still unread on the socket.
        int r = invokeAndRead("14",buf,0,new Object[] {filepathDown},false);
        if(r<0)
        	return r;
        MSG_M1REMOTE out = new MSG_M1REMOTE();
        // The file size is the total telegram length minus the fixed header size.
        int remains = r-out.getSize();
        System.out.println( "file size " + remains);
        FileOutputStream fout = null;
        int rbytes=0;
        try{
        	fout =new FileOutputStream(filepathStore);
            int stored=0;
        	while(stored<remains)
        	{
        		// Each chunk is at most 256 bytes or whatever is left. A negative error code from
        		// readRemains makes write throw, which is caught and reported as -104.
        		rbytes=readRemains(buf,0,buf.length<remains-stored?buf.length:remains-stored);
        		fout.write(buf,0,rbytes);
        		stored=stored+rbytes;
        	}
        	fout.close();
        	fout=null;
        	return 0;
        }catch(Exception e){
        	e.printStackTrace();
        	return -104;
        }finally{
        	if(fout!=null){
        		try {
					fout.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
        		fout=null;
        	}
        }
	}
	public int readCommit(String msgid,String resultCd)
	{
		int r=invoke("04",msgid,resultCd);
		return r;
	}
	@Override
	public int open(String sessionid,String qurl,int timeout)
	{
		int r = super.open(sessionid,qurl,timeout);
		return r;
	}
}
