/*
 * Prefixes a key record with a 10-byte config tag, giving 10+20+data bytes; getBytes allocates
 * exactly getSize bytes and fills them with toMessage.
 */
package com.rentavo.m1.as;

/**
 * 액티브쉐어 데이터 
 * 데이터 구성은 
 * [ CONFIG_TAG |  KEY | DATA ]
 *  10바이트  20바이트  가변 
 */
public class MSG_QDATA extends MSG_KEYDATA {

	String configTag = "" ;
	byte[] buf = new byte[256] ;
	public static int QDATA_HEADER_SIZE = 10 ;
	public MSG_QDATA() {}
	public MSG_QDATA(String tag , MSG_KEYDATA body) { 
		this.configTag = tag ; 
		this.key = body.key ;
		// The body's data array is shared, not copied.
		this.data = body.data ;
		
	}
	public String getConfigTag() {
		return configTag;
	}
	public void setConfigTag(String configTag) {
		this.configTag = configTag;
	}
	public int getSize() {return QDATA_HEADER_SIZE + super.getSize(); }
	public boolean toMessage(byte[] data, int idxStart) {
		setField(data,idxStart + 0 , 10, (byte)0x20, false, configTag.getBytes()) ;
		super.toMessage(data, idxStart + 10);
		
		return true ;
	}
	
	public void fromMessage(byte[] data, int idxStart) { 
 	
		configTag =  new String(data,idxStart + 0 , QDATA_HEADER_SIZE).trim() ;
		// The tag is trimmed; key and data are parsed up to the end of the array.
		super.fromMessage(data, idxStart + QDATA_HEADER_SIZE);
	}
	
	public byte[] getBytes() {
		byte[] bsq = new byte[getSize()] ;
		toMessage(bsq,0);
		return bsq ;
	}
}
