/*
 * Writes messages into a named IPCFileQueue, sending the source bytes rather than the mapped ones.
 * writeMark buffers a write that writeCommit or writeRollback then settles, while writeOne writes
 * at once. The channel looked up at init backs the ratio and liveness touch calls.
 */
package com.rentavo.m1.frwx.xconn.target;

import com.rentavo.m1.frwx.xconn.XMessage;
import com.rentavo.m1.frwx.xconn.XTarget;
import com.rentavo.m1.ipc.IPCFileQueue;
import com.rentavo.m1.ipc.IPCFunctions;

import org.apache.log4j.Logger;

public class FileQTarget implements XTarget {
	IPCFileQueue fq = null;
	String name="";
	public boolean writable( byte[] msg ){ return fq!=null; }
	public boolean aliveStatChanged(){
		// Refreshes the channel's liveness and always reports no change.
		IPCFunctions.touch(_chnnl, 1);
		return false;
	}
	public long getCounter(int key) { return 0;	}
	public long setCounter(int key, long value) { return 0; }
	
	int _chnnl=-1;
	public long getRatio(int key) { 
		return IPCFunctions.ratio(_chnnl,key);
	}
	public long setRatio(int key, long ratio) { return 0; }

	String msgid = "";
	public int writeMark(XMessage msg, int timeout){
		// Keeps 20 bytes of src starting at mapStart only for the rollback log line, so src must
		// hold at least mapStart+20 bytes.
		msgid = new String(msg.src,msg.mapStart,20);
		return fq.writeBuf(0, msg.src, msg.srcStart, msg.srcLength,true );
	}				
	public int writeCommit(){
		return fq.writeBufCommit();
	}	
	public int writeRollback(){
		Logger.getRootLogger().info(" FileQTarget[" + name + "] msgid=" + msgid +" rollbacked" );
		return fq.writeBufRollback();
	}		
	public int getTimeout(){ return 3000; }
	public int writeOne(XMessage msg, int timeout){
		return fq.write(0,msg.src,msg.srcStart,msg.srcLength);
	}
	public int open(int timeout){ return 0; }	
	public int close(){ return 0; }		
	public void init(String nameTag){ 
		name = nameTag; 
		fq = new IPCFileQueue(nameTag);
		_chnnl=IPCFunctions.channelByName(nameTag);
	}
	public int stat(){ return 0; }
	public String getName() { return name; }			
	public Object getUnderlineObect() { return fq; }		 
	
}
