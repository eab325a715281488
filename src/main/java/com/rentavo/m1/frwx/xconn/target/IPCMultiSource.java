/*
 * Merges several IPCSource queues, named in a group property, into one XSourceEx. Each readMark or
 * readBuf first calls choose and keeps the pick in onTrans; marked reads, commit, rollback and
 * penalty calls then go to that source, so they must follow a read. A rollback puts that source
 * into exponential backoff and a commit clears it, but backoff only lowers its priority in choose
 * and never blocks it.
 */
package com.rentavo.m1.frwx.xconn.target;

import com.rentavo.m1.frwx.xconn.XSourceEx;
import com.rentavo.m1.ipc.IPCReader;
import com.rentavo.m1.util.ClassProperties;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class IPCMultiSource implements XSourceEx {
	/**
	 * Wraps one source with its backoff window and its own dropMaxBackoff.
	 */
	private class SourceStat{
		IPCSource source;
		long tCheckWaits =0; // time since this source has been waiting with pending messages, 0 if none
		long tBackoffStart = 0;
		int dropMaxBackoff = 0;
		String name="";
		private long tBackoffTo=0;
		private long tBackoffFor=500;
		boolean isBackoffing(long tNow){ return tBackoffTo > 0 && tNow < tBackoffTo;  }
		/**
		 * A first call opens a 500 ms window; a call after the window has passed multiplies it by
		 * backoffExp up to maxBackoffFor, giving 500, 1000, 2000 ms and so on until the 30000 ms
		 * default cap; a call inside the window only logs.
		 */
		long backOff(){
			long tNow = System.currentTimeMillis();
			if(tBackoffTo > 0) {				
				if(tNow > tBackoffTo) {
					tBackoffFor *= backoffExp;
					if(tBackoffFor > maxBackoffFor) tBackoffFor = maxBackoffFor;
					tBackoffTo = tNow + tBackoffFor;					
					System.out.println("연속롤백["+name + "] 백오프 /증가/ 호출..재시도까지 남은 시간 " + (tBackoffTo-tNow)+"ms" + "  waitFor=" + tBackoffFor);
				}else System.out.println("경고! 소스큐[" + name + "]에 대한 백오프 /중/ 호출..재시도까지 남은 시간 " + (tBackoffTo-tNow)+"ms" + "  waitFor=" + tBackoffFor);
			}else{
				tBackoffStart=tNow;
				tBackoffFor  = 500; //FIXME autoconf
				tBackoffTo = tNow + tBackoffFor;  
				System.out.println("롤백 소스큐[" + name + "] 백오프 /새로 진입/..재시도까지 남은 시간 " + (tBackoffTo-tNow)+"ms" + "  waitFor=" + tBackoffFor);
			}
			return tBackoffTo;
		}
		long clearBackoff(){
			tBackoffStart=0;
			tBackoffTo = 0;
			tBackoffFor = 500; //FIXME autoconf
			return tBackoffTo;
		}
	}
	String name = "noname";
	SourceStat onTrans=null;
	ArrayList<SourceStat> sources = new ArrayList<SourceStat>();
	/**
	 * Needs at least one source. A source out of backoff beats one in backoff, then one with
	 * pending messages beats an empty one; otherwise a source replaces the current pick only if
	 * its nonzero wait start is earlier. With A in backoff and B not, B wins even if A holds more
	 * messages.
	 */
	private SourceStat choose()
	{
		long t = System.currentTimeMillis();
		SourceStat toRead=sources.get(0);
		for( SourceStat isrc : sources ){		
			if( isrc == toRead ) continue;
			if( toRead.isBackoffing( t ) && !isrc.isBackoffing( t )) {
				toRead = isrc;
				continue;
			}else if(!toRead.isBackoffing( t ) && isrc.isBackoffing( t )) continue;
			
			long cRemains = toRead.source.rdr.getCount();
			long iRemains = isrc.source.rdr.getCount();
			if(cRemains <= 0 && iRemains > 0) toRead = isrc;
			else if(cRemains > 0 && iRemains  <=  0);
			else if(isrc.tCheckWaits==0) continue;
			else if(isrc.tCheckWaits < toRead.tCheckWaits) toRead = isrc;
		}
 		// Stamping the pick with now sends it to the back of the waiting order, while unpicked
 		// sources keep their first wait time or reset to 0 when empty, so waiting sources take
 		// turns.
 		toRead.tCheckWaits = t;
		for( SourceStat isrc : sources ){
			if( isrc == toRead) continue;
			IPCReader rdr=isrc.source.rdr;
			if(rdr.getCount()>0){
				if(isrc.tCheckWaits==0)  isrc.tCheckWaits=t;
			}
			else isrc.tCheckWaits = 0; 
		}
		// Publishes the pick's backoff start to the calling thread; 0 means it is not backing off.
		choosedSourceBackoffStart.set( toRead.tBackoffStart );
		return toRead;
	}
	int tout = 300;
	public int getTimeout() { return tout; }
	int maxBackoffFor= 30000;
	float backoffExp = 2.0f;
	boolean debugging = !System.getProperty("m1.ftl.debugger","off").equals("off");
	public int open(int timeout){ 
		for( SourceStat isrc : sources ){	
			int r=isrc.source.open(timeout);
			if( r < 0 ){
				Logger.getRootLogger().fatal( "GroupQ[" + name + "] open " + isrc.name + " error =" + r );
				return r;
			}
		}
		return 0;
	}	
	public int close(){ 
		for( SourceStat isrc : sources ){	
			int r=isrc.source.close();
			if( r < 0 ){
				return r;
			}
		}
		return 0;
	}	
	 
	public void init(String groupq){
		name = groupq.trim();
		ClassProperties props = new ClassProperties( this, groupq ); 
		String srcs=props.getProperty("groups",groupq);
		tout = props.getProperty("timeout", tout);
		maxBackoffFor = (int)props.getProperty("maxBackoffFor", maxBackoffFor);
		backoffExp=props.getProperty( "backoffExp", backoffExp );
		int dropMaxBackoff = props.getProperty( "dropMaxBackoff", 0 );
		// A debugger property other than off caps the backoff at 3000 ms.
		if(debugging){
			System.out.println("##디버깅##  멀티소스큐의 최대 Backoff는 3000ms로 강제됩니다. 설정="+maxBackoffFor);
			maxBackoffFor = 3000;
		}
		
		
		// Names are joined by '+'; blank entries are skipped, and each source may override the
		// group dropMaxBackoff with <name>.dropMaxBackoff.
		String[] snms = srcs.split("\\+"); //FIXME tag로 대체 ( g0.a + g0.b + g1.* )
		for(int s=0; s<snms.length;++s)
		{
			if(!snms[s].trim().isEmpty())
			{
				IPCSource ipcsrc = new IPCSource();
				ipcsrc.init(snms[s].trim());
				SourceStat stat   = new SourceStat();
				stat.source = ipcsrc;
				stat.name = snms[s].trim();
				stat.dropMaxBackoff=props.getProperty(stat.name+".dropMaxBackoff", dropMaxBackoff );
				sources.add(stat);
				
			}
		}	
	}
	public int touch(){
		for( SourceStat isrc : sources )
			isrc.source.touch();		
		return 0;
	}	
	public static ThreadLocal<Long> choosedSourceBackoffStart = new ThreadLocal<Long>();

	public int readMark(int max, int timeout){
		onTrans  = choose();
		int r = onTrans.source.readMark( max, timeout );
		return r;
	}
	public int getMsgMax()
	{
		int r=0;
		for( SourceStat isrc : sources ){	
			int sr=isrc.source.getMsgMax();
			if(r<sr)r=sr;
		}
		return r;
	}
	
	public int readMarked(int idx,byte[] data, int start, int count){
		return onTrans.source.readMarked(idx, data, start, count);
	}
	public int readBuf(int idx,byte[] data, int start, int count)
	{
		onTrans=choose();
		return onTrans.source.readBuf(idx,data,start,count);
	}
	public int readBufClear(int idx){
		return onTrans.source.readBufClear( idx );
	}
	public int readMarkedCount()
	{
		if(onTrans!=null) return onTrans.source.readMarkedCount();
		int r=0;
		for( SourceStat isrc : sources ){	
			int sr=isrc.source.readMarkedCount();
			if(sr < 0 ) return sr;
			r+=sr;
		}
		return r;
	}
	public int readRollback(){
		// Without a current source, the sources are rolled back in turn and their counts summed,
		// stopping at the first negative result.
		if(onTrans!=null)
		{
			int r=onTrans.source.readRollback();
			onTrans.backOff();	
			onTrans = null;
			return r;
		}
		int r=0;
		for( SourceStat isrc : sources ){	
			int sr=isrc.source.readRollback();
			if(sr < 0 ) return sr;
			r+=sr;
		}
		return r;
	}
	public int readCommit(int count, boolean iserror){
		// Needs a prior read to set onTrans; any commit, error or not, resets that source's
		// backoff.
		int r=onTrans.source.readCommit(count,iserror);
		onTrans.clearBackoff();
		onTrans = null;
		return r;
	}		
	public Object getUnderlineObject() { 
		return onTrans.source.getUnderlineObject();
	}
	public String getName() {
		return onTrans!=null ? onTrans.source.getName():null;
	}
	@Override
	public int penalty() {
		if(onTrans!=null) return onTrans.source.penalty();
		return 0;
	}
	@Override
	public int penalty(int key) {
		if(onTrans!=null) return onTrans.source.penalty(key);
		return 0;
	}
	@Override
	public int dropMaxBackoff() {
		if(onTrans!=null) return onTrans.dropMaxBackoff;
		return 0;
	}
}
