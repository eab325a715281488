/*
 * Extends IPCTarget with a transaction-code filter and a choice of which bytes reach the writer.
 * init reads the accept list and maptype from per-name properties after the parent has created the
 * writer. writable checks the parent first and then the filter, and writeMark stamps the target
 * name into the mapped header before writing the bytes the map type selects.
 */
package com.rentavo.m1.frwx.xconn.target;

import com.rentavo.m1.frwx.message.MSG_FWXHEADER;
import com.rentavo.m1.frwx.xconn.XMessage;
import com.rentavo.m1.util.ClassProperties;

public class IPCEAITarget extends IPCTarget {
	String[] mAcceptables={"*"};
	public static final int MAPTYPE_BYPASS=0x00;
	public static final int MAPTYPE_SOURCE=0x01;
	public static final int MAPTYPE_MAPPED=0x02;
	int mMapType = MAPTYPE_MAPPED;
	@Override
	public boolean writable( byte[] msg ){
		if(msg==null) return super.writable( msg );
		if(super.writable( msg ))
		{
			// An empty list or a lone '*' accepts everything; otherwise the header's transaction
			// code must equal one entry exactly.
			if(mAcceptables.length==0) return true;
			if(mAcceptables.length==1 && mAcceptables[0].equals("*")) return true;
			String trnCd = hdr.getTrnCd(msg,0);
			for(int i=0; i<mAcceptables.length;++i)
			{
				if(trnCd.equals(mAcceptables[i])) return true;
			}
			return false;
		}
		return false;
	}
	MSG_FWXHEADER hdr = new MSG_FWXHEADER();
	
	@Override
	public int writeMark(XMessage msg, int timeout){
		if(msg.mapped!=null)
		{
			byte[] ctrct = (byte[])getName().getBytes();
			// Up to ten name bytes go to offsets 68 and 296 past mapStart, with the third byte
			// replaced according to the message type, so the name needs at least three bytes.
			if(msg.msgType==0) ctrct[2] = 'S'; // override to Syncronous(Direct Mapping)
			else if(msg.msgType==1) ctrct[2] = 'L'; // override to Logical
			else if(msg.msgType==2) ctrct[2] = 'M'; // override to Mapped
			System.arraycopy(ctrct, 0, msg.mapped, msg.mapStart+68, ctrct.length<=10 ? ctrct.length : 10);
			System.arraycopy(ctrct, 0, msg.mapped, msg.mapStart+296, ctrct.length<=10 ? ctrct.length : 10);
		}
		// source writes only the body after the header, checked against srcLength; mapped writes
		// the mapped region; bypass writes the whole source.
		if(mMapType==MAPTYPE_SOURCE){
			MSG_FWXHEADER mhdr = new MSG_FWXHEADER();
			mhdr.fromMessage(msg.src, msg.srcStart);
			int cntSz = Integer.parseInt(mhdr.getCtntLen(msg.src,msg.srcStart).trim());
			if(cntSz < 0 || cntSz > msg.srcLength - mhdr.getSize()) return -1;
			return wrr.writeMark(msg.selectKeyIndex,msg.src, msg.srcStart+mhdr.getSize(), cntSz,timeout);			
		}else if(mMapType==MAPTYPE_MAPPED) return wrr.writeMark(msg.selectKeyIndex,msg.mapped, msg.mapStart, msg.mapLength,timeout);
		else if(mMapType==MAPTYPE_BYPASS) return wrr.writeMark(msg.selectKeyIndex,msg.src, msg.srcStart, msg.srcLength,timeout);
		return super.writeMark(msg, timeout);
	}	
	@Override
	public void init(String nameTag){ 
		
		super.init( nameTag );
		
		ClassProperties mprops = new ClassProperties(this,nameTag);
		
		String acceptables = mprops.getProperty( "accept", "*" );
		if(acceptables!=null && !acceptables.equals("")) 
		{
			mAcceptables = acceptables.split(",");
			for(int i=0; i<mAcceptables.length; ++i) mAcceptables[i] = mAcceptables[i].trim();
		}
		String maptype = mprops.getProperty( "maptype","mapped" );
		// Unknown values fall back to bypass.
		if(maptype.equals("bypass")) mMapType =MAPTYPE_BYPASS;
		else if(maptype.equals("source")) mMapType= MAPTYPE_SOURCE;
		else if(maptype.equals("mapped")) mMapType= MAPTYPE_MAPPED;
		else mMapType = MAPTYPE_BYPASS;
	}
}
