/*
 * Filters an IPC target by service code: after the parent's own check passes, a message is
 * accepted only if its service code is in the list that init loads.
 */
package com.rentavo.m1.frwx.xconn.target;

import com.rentavo.m1.frwx.message.MSG_FWXHEADER;
import com.rentavo.m1.util.ClassProperties;

public class IPCTarget4DP extends IPCTarget {
	String mAcceptables[] = {"*"};
	
	public static final int MAPTYPE_BYPASS = 0;
	public static final int MAPTYPE_SOURCE = 1;
	public static final int MAPTYPE_MAPPED = 2;
	int mMapType = MAPTYPE_MAPPED;
	
	MSG_FWXHEADER hdr = new MSG_FWXHEADER();
	
	/**
	 * Null goes straight to the parent. An empty list, or exactly {"*"}, accepts everything.
	 * Otherwise the trimmed 10-byte field at header size plus 96 must equal an entry exactly.
	 */
	public boolean writable(byte[] msg) {
		if(msg==null) return super.writable(msg);  // msg is null
		
		if(super.writable(msg)) {  // super class writable;
			if(mAcceptables.length==0) return true;
			if(mAcceptables.length==1) if(mAcceptables[0].equals("*")) return true;

			// service code in the body, right after the header
			String svcCd = new String(msg, hdr.getSize()+96, 10);
			svcCd = svcCd.trim();
			for(int i=0;i<mAcceptables.length;i++) {
				if(svcCd.equals(mAcceptables[i])) return true;
			}
			return false; // service code unmatched;
		}
		return false;
	}

	public void init(String nameTag) {
		super.init(nameTag);
		
		ClassProperties mprops = new ClassProperties(this, nameTag);

		//////////////////////////////////////////////////////////
		// Read Configurations 
		//////////////////////////////////////////////////////////
		String acceptables = mprops.getProperty("accept", "*");
		// An empty setting keeps the default {"*"}.
		if(acceptables==null||acceptables.equals("")) return;
		
		mAcceptables = acceptables.split(",");
		for(int i=0;i<mAcceptables.length;i++) mAcceptables[i] = mAcceptables[i].trim();
	}
	
	
}
