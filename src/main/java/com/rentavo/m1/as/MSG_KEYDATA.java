/*
 * Serializes a key record as a 20-byte key field filled with 0x20 followed by a raw data tail
 * whose length is the record's data length.
 */
package com.rentavo.m1.as;

import com.rentavo.m1.frwx.message.MSG_FIXEDTEXT;

/**
 * 액티브쉐어 데이터 
 * 데이터 구성은 
 * [ KEY | DATA ]
 *  20바이트  가변 
 */
public class MSG_KEYDATA extends MSG_FIXEDTEXT {
	String  key = "" ;
	byte[] data = null ;
	
	public MSG_KEYDATA() {}
	public MSG_KEYDATA(String key) { this.key = key ; }
	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public byte[] getData() {
		return data;
	}
	public void setData(byte[] data) {
		this.data = data;
	}
	public int getSize() { 
		return 20 + (data == null ? 0 :  data.length) ;
	}
	public boolean toMessage(byte[] data, int idxStart) {
		setField(data, idxStart + 0, 20, (byte)0x20, false, key.getBytes()) ;
		if( this.data != null )
			System.arraycopy(this.data, 0, data, idxStart + 20, this.data.length );
		
		return true ;
	}
	
	/**
	 * The data part runs from after the key to the end of the array.
	 */
	public void fromMessage(byte[] data, int idxStart) { fromMessage(data, idxStart , data.length - idxStart) ;} 
	public void fromMessage(byte[] data, int idxStart,int count) { 
		// Fewer than 20 bytes give an empty key and null data, and exactly 20 give null data. The
		// key is trimmed, so surrounding spaces in it are lost.
		if( (count - 20) < 0 ) {
			key = "" ;
			this.data = null ;
			return  ;
		}
			
		key = new String(data, idxStart + 0, 20).trim();
		if( count > 20 )  {
			this.data = new byte[count - 20] ;
			System.arraycopy(data, idxStart + 20, this.data, 0, count - 20 );
		}
		else this.data = null ;
	}
}
