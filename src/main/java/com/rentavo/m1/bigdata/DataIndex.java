/*
 * Holds one queue position: file number, byte offset, write time and a data key. Equality uses
 * only the first 20 bytes of the data, and only when both sides have at least 20 bytes, so
 * hashCode hashes the same bytes to stay consistent with equals. toString() writes a tab-separated
 * line that parse() reads back.
 */
package com.rentavo.m1.bigdata;

import com.rentavo.m1.util.TimeTool;

import java.util.Arrays;

/**
 * QueueWriter와 QueueReader 에서 사용하는 단건의 인덱스
 *
 */
public class DataIndex{
	int fileNo = -1 ;
	long offset = -1 ;
	long wtime =  0 ;
	int size = -1 ; // byte array size on offset
	private byte data [] = null ;
	int phoneNo = 0 ; 
	
	public DataIndex(){}
	public DataIndex(byte[] data,int start,int count){
		// Copies the range only when it lies within the array; otherwise data stays null.
		if ( data != null && start + count <= data.length )
			this.data = Arrays.copyOfRange(data, start, start+count);
	}
	public String key(){
		// Throws if data is null; toString() checks for that before calling it.
		int sz = data.length < 20?data.length:20 ;
		return new String(data,0,sz );
	}
	@Override
	public boolean equals(Object dataindex){
		byte []thisData = this.data, otherData = ((DataIndex)dataindex).data;
		if ( thisData == otherData ) return true ;
		if ( thisData == null || otherData == null) return false ;
		if ( thisData.length < 20 || otherData.length < 20 ) return false ;
		for(int i=0,len=20;i<len;i++) if ( thisData[i] != otherData[i]) return false ;
		return true ;
	}
	@Override
	public int hashCode(){
		if ( this.data == null ) 
			return 0 ; // hashing with constant
		int result = 1, sz = data.length < 20 ? data.length : 20 ;
		for(int i=0,len=sz;i<len;i++)
			result = 31 * result + data[i] ;
		return result ;
	}
	@Override
	public String toString(){
		// The format is: key padded to 20 characters, file number as 9 digits, offset as 10
		// digits, write time, then a newline.
		return String.format("%-20s\t%09d\t%010d\t%-14s\n"
				, (this.data== null?"":key())
				, fileNo
				, offset
				, TimeTool.ymdhms(wtime));
	}
	/**
	 * Reads only the last line. Example: "K\t000000003\t0000001024\t…" sets fileNo 3 and offset
	 * 1024. wtime is not restored, and the padded key keeps its trailing spaces.
	 */
	int parse(String log){
		log = log.trim();
		int i = log.lastIndexOf("\n") ;
		if ( i >= 0 ) log = log.substring(i+1);
		String toks[] = log.split("\\t") ;
		if ( toks.length<4) return -1 ;
		data = toks[0].getBytes() ;
		fileNo = Integer.parseInt(toks[1]);
		offset = Long.parseLong(toks[2]); 
		
		return 0 ;
	}
	/**
	 * Same idea with space-separated fields. At least three fields are needed; only the first two
	 * are used.
	 */
	int parseHeadPosition(String log){
		log = log.trim();
		int i = log.lastIndexOf("\n") ;
		if ( i >= 0 ) log = log.substring(i+1);
		String toks[] = log.split(" ") ;
		if ( toks.length<3) return -1 ;
		fileNo = Integer.parseInt(toks[0]);
		offset = Long.parseLong(toks[1]); 
		
		return 0 ;
	}
	public DataIndex copy(){
		// Needs data of at least 20 bytes, or arraycopy throws.
		return copy(0,20);
	}
	public DataIndex copy(int from, int to){
		DataIndex di = new DataIndex();
		di.data = new byte[to-from] ;
		System.arraycopy(this.data, from, di.data, 0, to-from);
		di.fileNo = this.fileNo ;
		di.offset = this.offset ;
		di.wtime = this.wtime ;
		di.phoneNo = this.phoneNo ;
		return di ;
	}
	
	public byte[] getData() {
		return data;
	}
	public void setData(byte[] value) {
		this.data = value;
	}
	public int getFileNo() {
		return fileNo;
	}
	public void setFileNo(int fileNo) {
		this.fileNo = fileNo;
	}
	public long getOffset() {
		return offset;
	}
	public void setOffset(long offset) {
		this.offset = offset;
	}
	public long getWtime() {
		return wtime;
	}
	public void setWtime(long wtime) {
		this.wtime = wtime;
	}
	public int getPhoneNo() {
		return phoneNo;
	}
	public void setPhoneNo(int phoneNo) {
		this.phoneNo = phoneNo;
	}
	public int getSize() {
		return size;
	}
	public void setSize(int size) {
		this.size = size;
	}
}
