/*
 * Shares key records between processes through IPCActiveShare queues and uses them for duplicate
 * detection. run reads the configuration, opens one writer on the writes queue and one QueueReader
 * per name in the comma-separated reads list; the reader whose name equals writes is the local
 * one. Each reader keeps an insertion-ordered key map fed from its queue. put and isDupKey update
 * the local map under its lock and append a record to the writer queue, while get and isDupKey
 * look in the local map first and then in the remote readers. run must have built localReader
 * before put, get, isDupKey or stop is called.
 */
package com.rentavo.m1.as;

import com.rentavo.m1.frwx.task.AbstractTask;
import com.rentavo.m1.ipc.IPCActiveShare;
import com.rentavo.m1.util.ClassProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 태그별로 데이터공유를 하는 서비스
 * 공유정보(키,값)을 갖는다.
 */
public class ActiveShareService extends AbstractTask {
	private String reads = "NOT-SPECIFIED";
	private String writes = "NOT-SPECIFIED";
	int channel = 1;
	/**
	 * True unless the m1.activeshare system property is set to something other than "off"; when
	 * true, readers are built but not started and getInstance returns null.
	 */
	public static final boolean SERVICE_OFF = System.getProperty("m1.activeshare", "off").equals("off") ;
	private IPCActiveShare aShare4Write = null; 
	static ActiveShareService acs = null ;
	private volatile QueueReader localReader = null ;
	private Logger log = null ;
	private ArrayList<QueueReader> remoteReaders = new ArrayList<QueueReader>();
	private ArrayList<QueueReader> allReaders = new ArrayList<QueueReader>();
	static ClassProperties props = null ;
	/**
	 * Read by each QueueReader as its map's initial capacity when it is constructed, so init must
	 * set it before readers exist, as run does.
	 */
	int maxKeys = 500000 ;
	int magicTop = 8 ;
	int magicDown =  15 ;
	/**
	 * Replaced in init by magicTop/magicDown, 8/15 ≈ 0.533 with the defaults.
	 */
	float magicNum = 0.5F ;
	boolean sleepOnDup = true ;
	long sleepByCount = 0;
	int checkCount = 0 ;
	int dupCount = 0 ;
	long t0 = System.currentTimeMillis();
	/**
	 * 중복건수/전체건수와의 비율을 계산해서 슬립타임을 구한다.
	 * @param T 건수기준 소요시간
	 * @param x	중복이 아닌 카운트
	 * @param y 중복인 카운트 
	 * @param r 중복율 0~1
	 * @return 슬립시간(ms)
	 */
	public long getSleepTime(long T , int x,  int y, float r) {
		// The sleep grows with the duplicate count y and the elapsed time T; with T=1000, x=400,
		// y=100, r=0.5 it is 1000/450·0.5·100 ≈ 111, and y=0 gives 0. The division is done in
		// float because r is a float.
		long a = (long) (T/(x + r*y)*(1-r)*y);
		return a ;
	}
	
	/**
	 * 생성자
	 * @param configTag 설정정보 태그
	 */
	public ActiveShareService(String configTag) {
		super(configTag);
	}
	/**
	 * 초기화 메소드
	 */
	public void init() {
		props = new ClassProperties(getClass().getName() , getConfigTag());
		reads = props.getProperty("reads", reads) ;
		writes = props.getProperty("writes", writes).trim() ;
		channel = props.getProperty("channel", channel) ;
		maxKeys = props.getProperty("maxKeys", maxKeys) ;
		magicTop = props.getProperty("magicTop" , magicTop);
		magicDown = props.getProperty("magicDown" , magicDown);
		magicNum = (float) magicTop / magicDown ;
		log =  Logger.getRootLogger() ;
		log.debug("[설정]\t 중복 딜레이비율=" + magicNum);
		log.info("[설정]\t SERVICE_OFF="+SERVICE_OFF);
	}
	public void close() {}

	public int doTask() { return 0 ;}
	public int idle( long t  ) { return 0 ; }

	/**
	 * 쓰레드 
	 */
	public void run() {
		init() ;
		aShare4Write = new IPCActiveShare(writes, channel);
		// Names are trimmed inside the loop before use as queue names and map keys.
		String[] rds =  reads.split(",") ;
		for( String rd : rds ) {
			rd = rd.trim() ;
			IPCActiveShare atvs = new IPCActiveShare(rd, channel) ;
			// A reader is local when its trimmed name equals writes, which init has also trimmed.
			QueueReader  qr = new QueueReader(atvs,rd.equals(writes)) ;
			allReaders.add(qr) ;
			if( qr.isLocal )
				localReader = qr ;
			else 
				remoteReaders.add(qr) ;
			if( !SERVICE_OFF ) {
				qr.start(); 
				queueReaderMap.put(rd, qr) ;
			}
		}

		// Blocks the service thread until each started reader ends, after stop or a fatal read
		// result.
		for( String rd : rds ) {
			QueueReader queueReader = queueReaderMap.get(rd) ;
			if( queueReader != null ) {
				try { queueReader.join(); } catch ( InterruptedException e ) { log.error("",e) ; }
			}
		}
	}

	/**
	 * False while any reader is still in its initial load; true once all have finished it, and
	 * also, with a warning, when there are no readers.
	 */
	public boolean getAllisNotFirst() {
		if( allReaders.size() == 0 ) {
			this.log.warn("[경고]\t Queue Reader가 존재하지 않습니다.") ;
			return true ;
		}
		for( int i =0 ; i < allReaders.size() ; i++ )  if( allReaders.get(i).getIsFirst() ) return false ;
		return true ;
	}

	/**
	 * The config tag is the property value itself. The new thread runs init and builds the readers
	 * on its own, so they exist only after run has reached them.
	 */
	public static synchronized ActiveShareService getInstance() { 
		
		if( acs == null && !SERVICE_OFF ) {
			acs = new ActiveShareService(System.getProperty("m1.activeshare","off")) ;
			new Thread(acs).start() ;
		}
		return acs ;
	}
	/**
	 * 키로 정보를 얻어온다.
	 * @param key 조회키
	 * @return 해당데이터
	 */
	public String get(String key) {
		String v = localReader.get(key) ;
		if( v != null ) return v ;
		// Only reached when the local map has no value for the key.
		return getRemote(key);

	}
	
	private String getRemote(String key) {
		String v = localReader.get(key) ;
		// Remote readers are asked in the order of the reads list and the first non-null value
		// wins.
		Iterator<QueueReader> itr = remoteReaders.iterator() ;
		while(itr.hasNext()) {
			QueueReader qr = itr.next() ;  
			if( ( v = qr.get(key)) != null ) return v ;
		}
		return null ;
		
	}	

	public int put(String key, String info) {
		MSG_QDATA qdata = new MSG_QDATA() ;
		qdata.setConfigTag(getConfigTag());
		qdata.setKey(key);
		qdata.setData(info.getBytes());
		byte[] data = qdata.getBytes() ;
		synchronized (localReader.tandemKeysMap) {
			// Removing and re-inserting moves an existing key to the end of the insertion-ordered
			// map, so the head is always the least recently written key. Both branches write the
			// record with the OK flag.
			String v = localReader.tandemKeysMap.remove(key) ;
			if( v != null )  {
				localReader.tandemKeysMap.put(key,info);
				writeToLocalQ( data, data.length,true);
			}
			else {
				// Eviction happens only when the size already exceeds maxKeys, so the map settles
				// at maxKeys+1 entries.
				if( localReader.tandemKeysMap.size() > maxKeys ) localReader.tandemKeysMap.remove(localReader.tandemKeysMap.keySet().iterator().next()) ;
				localReader.tandemKeysMap.put(key, info);
				writeToLocalQ( data, data.length,true);
			}
			return localReader.tandemKeysMap.size() ;
		}
	}
	boolean isDupFirst = true ;
	int fstDupReadCount = 0;
	int fstDupCount = 0;
	long ft0 = System.currentTimeMillis();

	/**
	 * 전송신 중복 체크를 위한 함수.  
	 * 존재하지 않는 키라면 자동적으로 등록도 한다. 
	 * @param key 데이터키
	 * @return true : 중복 발생,
	 */
	public boolean isDupKey(String key) {
		MSG_QDATA qdata = new MSG_QDATA() ;
		qdata.setConfigTag(getConfigTag());
		qdata.setKey(key);
		byte[] data = qdata.getBytes() ;
		// The lock covers lookup, registration, the queue write and the throttling sleep, so other
		// callers and the local reader's updates wait while it sleeps.
		synchronized (localReader.tandemKeysMap) {
			String v = localReader.tandemKeysMap.remove(key) ;
			// The key is registered with an empty value whether or not it was a duplicate.
			boolean isDup = v != null || getRemote(key) != null ;
			if( localReader.tandemKeysMap.size() > maxKeys ) localReader.tandemKeysMap.remove(localReader.tandemKeysMap.keySet().iterator().next()) ;
			localReader.tandemKeysMap.put(key, "");
			// The record carries no data, and its OK flag is false for duplicates.
			writeToLocalQ( data, data.length, !isDup);
			checkCount++ ;
			if( checkCount >= 500 )  {
				try {
					long t1 = System.currentTimeMillis() ;
					// Every 500 checks the window is throttled: 500 checks in 1000 ms with 100
					// duplicates and r=8/15 give about 102 ms, cut to 100 below.
					long sleepTime = getSleepTime( (t1 - t0) , 500 - dupCount, dupCount,magicNum);
					if(sleepTime > 0 )  {
						Thread.sleep(sleepTime > 100 ? 100 : sleepTime);	
					}
					log.debug("[정보]\t 중복 건수="+ dupCount +"\t 슬립타임="+sleepTime+"ms");
					checkCount = 0 ;
					dupCount = 0 ;
					t0 = System.currentTimeMillis();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// Counted after the window check, so a duplicate on the 500th call is counted in the
			// next window.
			if( isDup ) dupCount++ ;				
			return isDup ;
		}
	}
	/**
	 * 로컬큐와 연동된 액티브 쉐어에 데이터를 쓴다.  
	 */
	public int writeToLocalQ( byte[] msg, int count ,boolean  isOk ) { 
		// Returns -1 until run has created the writer.
		if(aShare4Write == null ) return -1 ;
		int r=aShare4Write.writeShare( msg, 0, count,isOk, 1000) ;
		return r;
		
	}

	public synchronized boolean stop() { 
		// The local reader is stopped and joined first; a reader sees isStop only after its
		// current readShareNext returns.
		if( !localReader.isStop ) {
			localReader.isStop = true ;
			try {
				localReader.join()  ;
			} catch(InterruptedException e ) {
				log.error("",e) ;
			}
		}
		for( int i=0 ; i < remoteReaders.size() ; i++ ) {
			if( !remoteReaders.get(i).isStop ) {
				remoteReaders.get(i).isStop = true ;
				try {
					remoteReaders.get(i).join() ;
				} catch(InterruptedException e ) {
					log.error("",e) ;
				}
			}
		}
		
		return true ;
	}
	private Map<String,QueueReader> queueReaderMap = new HashMap<String,QueueReader>();
	/**
	 * 액티브쉐어 공유정보를 읽는 스레드
	 * 초기가동 시 최초 읽은 데이터셋을 가공해서 키리스트를 구축한다.
	 */
	class QueueReader extends Thread {
		IPCActiveShare atvShare4Read = null ;
		LinkedHashMap<String,String> tandemKeysMap = new LinkedHashMap<String, String>(maxKeys) ;
		volatile boolean isStop = false ;
		boolean isLocal = true ;
		volatile boolean isFirst = true ;
		
		QueueReader( IPCActiveShare atvShare , boolean isLocal) {
			atvShare4Read = atvShare ;
			// A daemon thread, so a running reader does not keep the JVM alive.
			setDaemon(true);
			this.isLocal = isLocal ;			
		}

		public String get(String key) { 
			synchronized(tandemKeysMap )  {
				return tandemKeysMap.get(key);
			}
				
		}
		public boolean getIsFirst()  { return isFirst; }

		public void run() {
			byte[] payload = new byte[1028];
			int r = 0;
			long count = 0 ;
			long t = System.currentTimeMillis();
			MSG_QDATA qData = new MSG_QDATA();
			while(!isStop ) {
				// Passes 0 as the wait argument while loading and 500 afterwards.
				r = atvShare4Read.readShareNext(payload, 0, payload.length, (isFirst?0:500));
				// -3 ends the initial load only while isFirst; afterwards it falls into the fatal
				// branch and ends the thread, while -1 is always retried.
				if( isFirst && r == -3 ) {
					log.info("[정보]\t 큐리더 최초 로딩 완료\t 총 건수="+count+"\t 총 소요시간="+(System.currentTimeMillis()-t)+"ms\t 해쉬맵 크기=" + tandemKeysMap.size());
					count = 0 ;
					isFirst = false ;
					continue ;
				}
				else if( r == -1 ) continue ;
				else if( r < 0 ) {
					log.fatal("[에러]\t 큐리더\t 치명적 오류 발생\t 읽기 쓰레드 중지\t 읽기 결과="+r);
					return ;
				}
				else if( r == 0 ) {
					log.error("큐리더\t 제로 길이 데이타 발견..."); 
					continue ;
				}
				// Trimming to r bytes matters because MSG_QDATA's data part runs to the end of the
				// array; it is exactly r-30 bytes.
				qData.fromMessage(Arrays.copyOf(payload, r), 0);
				// After the initial load the local reader skips records carrying its own config
				// tag, since put and isDupKey already wrote them into this map; during loading
				// they are replayed to rebuild it.
				if( !isFirst && isLocal && qData.getConfigTag().equals(getConfigTag()) ) continue ;
					count++ ;
				synchronized(tandemKeysMap )  {
					// Same move-to-end and evict-oldest rule as put. The value is the record's data, as
					// put stores it; a record without data (isDupKey) gives an empty string.
					String info = qData.getData() == null ? "" : new String(qData.getData()) ;
					String v = tandemKeysMap.remove(qData.getKey()) ;
					if( v != null ) tandemKeysMap.put(qData.getKey(), info) ;
					else {
						if( tandemKeysMap.size() > maxKeys ) tandemKeysMap.remove(tandemKeysMap.keySet().iterator().next()) ;
						tandemKeysMap.put(qData.getKey(), info);
					}
				}
			}
		}
	}
}
