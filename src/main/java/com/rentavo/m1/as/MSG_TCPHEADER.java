/*
 * Frames key records on streams with an 8-byte big-endian header of start mark, reserved byte,
 * command and body length. readMsg reads a header, then its body, into the 256-byte buf and
 * returns the command or -1. writeQdata and writeKeyData send framed records. Both readMsg and
 * writeKeyData reuse buf and overwrite the header fields.
 */
package com.rentavo.m1.as;

import com.rentavo.m1.frwx.message.MSG_FIXEDTEXT;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * TCP 전문 헤더 
 * 데이터 구성은 
 * [ START_MARK | RESERVED | COMMAND | LENGTH ]
 *  1바이트  1바이트  2바이트  4바이트 
 */
public class MSG_TCPHEADER extends MSG_FIXEDTEXT {
	public static final short CMD_CONNECT = 0x0001 ;//1.접속요청 
	public static final short CMD_DOWNSYNC = 0x0002 ;//2. 동기화요청
	public static final short CMD_DOWNSYNC_START = 0x0003 ;//3. 동기화 시작 신호
	public static final short CMD_DOWNSYNC_DATA = 0x0004 ;// 4. 동기화데이터 전송
	public static final short CMD_DOWNSYNC_END = 0x0005 ;//5. 동기화 종료신호
	public static final short CMD_UPSYNC = 0x0006 ;//6.서버에 공유정보 전송
	
	public static final short CMD_CONNECT_OK = 0x64 ;//100.접속허가
	public static final short CMD_HEALTH_CHECK= 0x65 ;//101. 헬스체크
	
	
	byte startMark = 0x30 ; 
	byte reserved = 0x30;
	short command = 0x0000 ;
	int length = 0 ;
	long sendmsgCount =0;
	long rcvmsgCount = 0;
	
	public byte getStartMark() {
		return startMark;
	}
	void setStartMark(byte startMark) {
		this.startMark = startMark;
	}
	public byte getReserved() {
		return reserved;
	}
	public void setReserved(byte reserved) {
		this.reserved = reserved;
	}
	public short getCommand() {
		return command;
	}
	public void setCommand(short command) {
		this.command = command;
	}
	public int getLength() {
		return length;
	}
	public void setLength(int length) {
		this.length = length;
	}
	public boolean toMessage(byte[] data, int idxStart) {
		ByteBuffer bb = ByteBuffer.wrap(data,idxStart,data.length - idxStart) ;
		bb.order(ByteOrder.BIG_ENDIAN) ;
		bb.put(startMark) ;
		bb.put(reserved);
		bb.putShort(command) ;
		bb.putInt(length);
		
		return true ;
	}
	
	public void fromMessage(byte[] data, int idxStart) {
		ByteBuffer bb = ByteBuffer.wrap(data,idxStart, data.length - idxStart);
		bb.order(ByteOrder.BIG_ENDIAN) ;
		startMark = bb.get() ;
		reserved = bb.get() ;
		command = bb.getShort() ;
		length = bb.getInt() ;

	}
	public int getSize() {
		return 8 ;
	}
	byte[] buf = new byte[256] ;
	
	/**
	 * Loops until toRead bytes are read and returns -1 if the stream ends first; a toRead of 0
	 * returns 0 at once, since a zero-length read returns 0.
	 */
	private int readFull(InputStream is,int start, int toRead) throws IOException {
		
		int rBytes = 0 ;
		int written = 0 ;
		while( ( rBytes = is.read(buf,0 + start + written, toRead - written)) >=  0 ) {
			written += rBytes ;
			if( written >= toRead  ) return written ;
		}
		return -1 ;
	}

	int readMsg(InputStream is, MSG_KEYDATA keydata) throws IOException  {
		Arrays.fill(buf,(byte)0);
		int sz = readFull(is,0, getSize() );
		if( sz < 0 ) return sz;
		
		fromMessage(buf, 0) ;
		// The length must fit in the 248 bytes after the header, otherwise -1 is returned before
		// the body is read.
		if( getLength() < 0 || getLength() > buf.length - getSize() ) return -1 ;
		int bsz = readFull(is,getSize(),getLength());
		if( bsz < 0 ) return bsz;
		// A zero-length body gives an empty key and null data.
		keydata.fromMessage(buf, getSize(),getLength());
		
		return getCommand();
	}

	
	void  writeQdata(OutputStream os,byte[] qdata, int qdataSz ) throws IOException {
		// The 8-byte header overwrites the last 8 bytes of the 10-byte tag, so the tag is not
		// sent; for a 35-byte record, the length is 25 and 33 bytes are written from offset 2.
		int diff = MSG_QDATA.QDATA_HEADER_SIZE - getSize(); 
		setLength(qdataSz - MSG_QDATA.QDATA_HEADER_SIZE );
		toMessage(qdata,diff);
		os.write(qdata,diff,qdataSz - diff);
		os.flush();
	}
	
	void writeKeyData(OutputStream os,MSG_KEYDATA keyData) throws IOException {
		Arrays.fill(buf,(byte)0);
		// The key record must fit in the 248 bytes of buf after the header.
		setLength(keyData.getSize());
		toMessage(buf,0);
		keyData.toMessage(buf, getSize());
		os.write(buf,0, getSize() + keyData.getSize() );
		os.flush();
	}
}
