/*
 * Adapts an IPCWriter to XTarget; most methods return -1, 0, false or an empty name until init has
 * created a writer. Writes go through writeMark followed by writeCommit or writeRollback, or
 * through a single writeOne, and send the mapped region.
 */
package com.rentavo.m1.frwx.xconn.target;

import com.rentavo.m1.frwx.xconn.XMessage;
import com.rentavo.m1.frwx.xconn.XTarget;
import com.rentavo.m1.ipc.IPCWriter;

public class IPCTarget implements XTarget {
	protected IPCWriter wrr = null;
	long ratio = 1;
	public boolean writable( byte[] msg ){
		// Touches the writer first, then needs both a live counterpart and room to write.
		if(wrr==null) return false;
		wrr.touch();
		return wrr.counterPartIsAlive() && wrr.writable();
	}
	public boolean aliveStatChanged(){
		if(wrr==null) return false;
		return wrr.aliveStatChanged();
	}
	public long getCounter(int key) {
		if(wrr==null) return 0;
		// Key -1 gives the total count; any other key gives that key's count.
		if(key==-1) return wrr.getCount();
		return wrr.pcountFor(key);
	}
	public long setCounter(int key, long value) {
		if(wrr==null) return 0;
		// The value is not used; the key's count is reset.
		return wrr.resetPCountFor(key);
	}
	public long getRatio(int key) { 
		if(wrr==null) return 0;
		return wrr.ratio(key); 	
	}
	public long setRatio(int key, long ratio) {
		this.ratio = ratio;
		return ratio;
	}

	public int writeMark(XMessage msg, int timeout){
		if(wrr==null) return -1;
		
		if(msg.mapped!=null)
		{		
			// Copies up to ten name bytes to absolute offset 68 of mapped, ignoring mapStart, with
			// the third byte set to 'L' for logical messages.
			byte[] ctrct = (byte[])getName().getBytes();
			if( msg.msgType == 1 ) ctrct[2] = 'L'; // override to Logical
			System.arraycopy(ctrct, 0, msg.mapped, 68, ctrct.length<=10 ? ctrct.length : 10);
		}

		return wrr.writeMark(msg.selectKeyIndex,msg.mapped, msg.mapStart, msg.mapLength,timeout);
	}				
	public int writeCommit(){
		if(wrr==null) return -1;
		return wrr.writeCommit();
	}	
	public int writeRollback(){
		if(wrr==null) return -1;
		return wrr.writeRollback();
	}		
	public int getTimeout(){ 
		if(wrr==null) return -1;
		return wrr.getTimeout(); 
	}
	public int writeOne(XMessage msg, int timeout){
		if(wrr==null) return -1;
		return wrr.write(msg.selectKeyIndex, msg.mapped,msg.mapStart, msg.mapLength, timeout);
	}
	public int open(int timeout){ 
		if(wrr==null) return -1;
		return wrr.open(timeout);
	}	
	public int touch(){
		if(wrr==null) return -1;
		return wrr.touch();
	}
	public int close(){
		if(wrr==null) return -1;
		return wrr.close();
	}		
	public void init(String nameTag){ 
		// Closes any previous writer so that re-init does not leave it open.
		if(wrr!=null)
		{ wrr.close(); wrr=null; }
		wrr = new IPCWriter(nameTag); 
	}
	public int stat(){ 
		if(wrr!=null)
		return wrr.stat();
		return -1;
	}
	public String getName() { 
		if(wrr==null) return "";
		return wrr.getName();  
	}		
	public IPCWriter getWriter(){
		return wrr;
	}
	
}
