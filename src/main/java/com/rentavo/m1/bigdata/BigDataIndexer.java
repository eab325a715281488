/*
 * Keeps data indexes in insertion order, keyed by the first 20 bytes of their data, and evicts the
 * oldest entries when the map grows too large or when entries get too old. put() first trims by
 * size, then runs expire(), then inserts; get() runs expire() before each lookup, so reads also
 * age entries out. The last entry removed, by either path, stays readable through
 * getLastRemoved().
 */
package com.rentavo.m1.bigdata;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 빅데이터파일큐 엔진에서 라이터에 의해 쓰이는 인덱스를 
 * <code>HashMap</code> 테이블에 저장 유지하는 인덱스 저장소   
 * 크기는 시스템정책에 따라 적당량을 제한하도록 설계 되어야 한다. 
 *
 *
 */
public class BigDataIndexer extends LinkedHashMap<DataIndex, DataIndex>{
	DataIndex diRemovedLast = null ;
	int maxSize = 1000000 ;
	/**
	 * Default age limit is 24 hours in milliseconds; a value of zero or less turns age expiry off.
	 */
	long expireInterval = 1000L*60*60*24; //24:00:00
	long expireChkLast = 0 ;
	public BigDataIndexer(int initSz,int maxSize,long expireInterval) {
		super(initSz);
		this.maxSize = maxSize ;
		this.expireInterval = expireInterval ;
	}
	public BigDataIndexer() {
		super() ;
	}
	public DataIndex get(DataIndex di){
		this.expire();
		return super.get(di);
	};
	/**
	 * Looks up the index by the first 20 bytes of the key, expiring old entries first.
	 * @param key
	 * @return
	 */
	public DataIndex get(String key){
		// convert to Key object
		byte bytes[] = key.getBytes() ;
		// The key is cut to 20 bytes because DataIndex compares only the first 20; a key shorter
		// than 20 bytes never equals a stored index.
		DataIndex di = new DataIndex(bytes, 0, bytes.length>20?20:bytes.length);
		return get(di);
	}
	void expire(){
		if ( expireInterval <= 0 ) return ;
		long now = System.currentTimeMillis();
		// Scans at most once every 5 seconds. It walks entries oldest-inserted first and stops at
		// the first one young enough, so later entries are not examined. Example: with a 24h
		// limit, an entry written 25h ago is removed and one written 23h ago ends the scan.
		if ( now - expireChkLast > 5000L){
			Iterator<Map.Entry<DataIndex,DataIndex> > itr = entrySet().iterator();
			while(itr.hasNext()){
				Map.Entry<DataIndex, DataIndex> e = itr.next();
				if (  now - e.getValue().wtime <= this.expireInterval) break ;
				diRemovedLast = e.getValue();
				itr.remove();
			}
			expireChkLast = now ;
		}
	}
	public DataIndex put(DataIndex di){
		// Drops the oldest entries only while the size is already above maxSize, so after the
		// insert the map can hold maxSize + 1 entries.
		while(size() > maxSize) {
			Iterator<Map.Entry<DataIndex,DataIndex> > itr = entrySet().iterator();
			Map.Entry<DataIndex, DataIndex> e = itr.next() ;
			diRemovedLast = e.getValue();
			itr.remove();
		}
		expire();
		// Calls the two-argument LinkedHashMap.put, not this method, and stores the index as both
		// key and value.
		return put(di, di);
	}
	public DataIndex getLastRemoved(){
		return diRemovedLast ;
	}
	public static void main(String args[]){
		BigDataIndexer idxr = new BigDataIndexer() ;
		// Shows that a 23-byte key sharing its first 20 bytes with di0 finds di0.
		DataIndex di0 = new DataIndex("12345678901234567890".getBytes(),0,20) ;
		di0.wtime = System.currentTimeMillis() ;
		
		DataIndex di1 = new DataIndex("12345678901234567890000".getBytes(),0,23) ;
		DataIndex di2 = new DataIndex("1234567890".getBytes(),0,10) ;
		
		idxr.put(di0);
		
		DataIndex o = idxr.get(di1);
		System.out.println("di0["+di0.key()+"==di1["+di1.key()+"] ? "+(di0 == o)+" o="+o) ;
		System.out.println("di0["+di0.hashCode()+"==di1["+di1.hashCode()+"] ? "+(di0 == o)+" o="+o) ;
		System.out.println("di0.equals(di1)="+di0.equals(di1)) ;
	}
		
}
