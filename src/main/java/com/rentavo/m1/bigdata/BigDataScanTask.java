/*
 * Runs as a scheduled task that reads items, one per doTask() call, from a chain of numbered queue
 * files and passes each to a BigDataHandler loaded by class name. init() finds the first queue
 * file, opens a QueueReader and reads the last logged index, so items at or before it are flagged
 * as rescans. At the end of a file, doTask() moves to the next existing file. When the handler
 * returns MARK, the reader logs that item's position. idle() tunes the superclass waitOnNoData
 * and, if the open file was deleted, moves to the next file number.
 */
package com.rentavo.m1.bigdata;

import com.rentavo.m1.frwx.task.AbstractTask;
import com.rentavo.m1.ipc.IPCAlert;
import com.rentavo.m1.ipc.IPCFileQueue;
import com.rentavo.m1.util.ClassProperties;
import com.rentavo.m1.util.Log4jConf;

import java.io.IOException;

/**
 * 울트라파일큐에 쓰인 데이터를 스캐닝(read)하는 스케줄 태스크
 *
 */
public class BigDataScanTask extends AbstractTask{
	QueueReader fqreader = null ;
	String fqname = "";
	String fqpath = "";
	QueueFile qfile = null ;
	/**
	 * Last position logged in an earlier run; items at or before it count as rescanned.
	 */
	DataIndex ilogAlready = null ;
	BigDataHandler hdlr = null ;
	boolean initFailed = false ;
	/**
	 * itemsUpto and timesUpto mark the start of the current throughput window; the window is reset
	 * each time reading runs out of data.
	 */
	long itemsProcessed = 0, itemsUpto = 0 ;
	long timesUpto = System.currentTimeMillis() ;
	long itemsMarked = 0 ;
	/**
	 * Keeps the configured wait so the throttling in doTask() and idle() can shrink it and then
	 * grow it back to no more than this value.
	 */
	long waitOnNoDataInit = super.waitOnNoData ;
	long idles = 0 ; 
	
	public BigDataScanTask(String configTag) {
		super(configTag);
	}
	public String nvl(String v){
		return v== null ? "" : v;
	}
	@Override
	public void init()  {
		waitOnNoDataInit = super.waitOnNoData ;
		fqname = this.getProperty("fileqSource", "");
		if ( fqname.equals("") ) {
			FATAL("fileqSource 가 설정되지 않았습니다.");
			initFailed = true ;
		}
		if ( this.initFailed ) return ;
		
		fqpath = ClassProperties.global
				.getProperty( IPCFileQueue.class.getName()+".bufpath", "./") ;
		
		qfile = QueueSystem.findFirstFile(fqpath, fqname);
		fqreader = new QueueReader();
		// Leaves qfile null, so each later doTask() calls init() again. The handler is not loaded
		// until a file exists.
		if ( qfile == null ) {
			INFO(fqpath+"에 아직 "+fqname+" 데이터 파일이 없습니다.");
			return ; // not play , yet
		}
		
		int r = fqreader.open(qfile);
		if ( r != 0 ) 
			ERROR(qfile.file().getPath()+"를 열수 없습니다.");
		try {
			ilogAlready = fqreader != null ? fqreader.lastLoggedIndex() : null;
			if ( ilogAlready != null )
				INFO(" 최종처리 포인트 탐지."+ilogAlready.toString().trim());
		} catch (IOException e) {
			e.printStackTrace();
			initFailed = true ;
		}
		// Defaults to DummyHandler. A negative init() result or any loading exception marks the
		// task as failed, and doTask() then returns -1.
		String hcls = this.getProperty("handlerClass",  DummyHandler.class.getName() );
		try{
			@SuppressWarnings("rawtypes")
			Class cls = Class.forName(hcls);
			hdlr = (BigDataHandler) cls.newInstance() ;
			int ri = hdlr.init(this.getConfigTag(), fqreader, this);
			if ( ri< 0 ) {
				initFailed =true ;
				FATAL(hcls+" 초기화 실패.");
			}
				
		}catch(Exception cx){
			initFailed =true ;
			ERROR(hcls+" 로딩 실패.", cx);
		}
	}
	@Override
	public void close(){
		fqreader.close();
	}
	public int doTask() {
		if ( this.initFailed ) return -1 ;
		if ( this.fqname.equals("") ) {
			return -1 ;
		}
		if ( this.qfile == null ) {
			this.init();
			return 0 ;
		}
		if ( !this.fqreader.isOpen() ){
			if ( !qfile.file().exists() ) {
				INFO(qfile + " 아직 존재하지 않습니다.");
				return 0 ;
			}
			if ( this.fqreader.open(qfile) != 0 ){
				INFO( qfile +"을 열 수 없습니다.");
				return 0 ;
			}
		}
		Item item = fqreader.readNextItem();
		// A ret of -5 means the current file has ended. If no later file exists, the reader stays
		// open on this file and the handler's endOfData() is called.
		if ( item.ret == -5 ){ // end of data in the current file
			INFO(fqreader.file()+"의 마지막 데이터(EOD)를 만났습니다.");
			int r = 0 ;
			QueueFile nf = this.qfile.findNextFile() ; // 다음파일을 찾는다.
			if ( nf == null ) {
				INFO(fqreader.file()+" 의 EOD에서 아직! 다음 파일이  없습니다.");
				hdlr.endOfData(item);
				return 0 ;
			} else {
				fqreader.close();
			}
			qfile = nf ;
			r = fqreader.open(qfile);
			if ( r != 0 ) {
				INFO(nf.file().getPath()+" 열 수 없습니다.");
				return -1 ;
			}
			item = fqreader.readNextItem();
		}

		if ( item.ret > 0 ){
			if ( this.itemsProcessed == this.itemsUpto ) this.timesUpto = System.currentTimeMillis() ;
			this.itemsProcessed ++ ;  
			int ret = 0 ;
			boolean bRescan = false ;
			// Rescan test: an earlier file number, or the same file number at an offset not beyond
			// the logged one. Example: logged (3, 1024) flags the item at (3, 1024) and every item
			// in file 2.
			if ( ilogAlready != null ) {
				if ( fqreader.file().fileNo < ilogAlready.fileNo
						|| (fqreader.file().fileNo== ilogAlready.fileNo
						&& item.offset <= ilogAlready.offset)
					) bRescan = true ;
			}
			ret = hdlr.dataScanned(item, bRescan);
			if ( ret == BigDataHandler.MARK ) {
				itemsMarked++ ;
				// A failed mark stops the task with -1 so that an unlogged position is not skipped
				// past.
				if ( fqreader.logIndex(item) < 0 ){
					FATAL(fqreader.file()+"의 "+item.toString()+" 에서 처리 포인트 마킹에 실패했습니다.");
					return -1 ;
				}
			}else if ( ret < 0 ){
				FATAL(fqreader.file()+"의 "+item.toString()+" 에서 핸들러("+hdlr.getClass().getName()+")가 오류를 리턴했습니다.");
				return ret ;
			}
			// throttle up
			if ( waitOnNoDataInit < 1000L && idles == 1)  {
				super.waitOnNoData /= 1.5 ;
				if ( super.waitOnNoData <= 0 )	super.waitOnNoData = 2 ;
			}
			
			idles = 0 ;
			return 1 ;
		} else {
			// elapsed is forced to at least 1 to avoid dividing by zero. Example: 500 items over
			// 2000 ms gives tps 250.
			long elapsed = System.currentTimeMillis() - this.timesUpto ;  elapsed = elapsed==0?1:elapsed ;
			long throughput = itemsProcessed-itemsUpto;
			long tps = (long) (1000f*throughput) / elapsed;
			// A ret of 0 or -2 is treated as no more data. Any other non-positive code is logged
			// as an error and raises an interval-limited alert.
			if ( item.ret == 0 || item.ret == -2 ) {
				INFO(qfile.file().getName()+" No More Data (fno:"+item.fileNo+",offs:"+item.offset+","+item.msg+" tot="+itemsProcessed+",tps="+tps+"="+throughput+"/"+elapsed+" ,marked="+itemsMarked+")");
			} else {
				INFO(qfile.file().getName()+" ERROR["+item.ret+"] (fno:"+item.fileNo+",offs:"+item.offset+","+item.msg+" tot="+itemsProcessed+",tps="+tps+"="+throughput+"/"+elapsed+" ,marked="+itemsMarked+")");
				IPCAlert.alertWithInterval(getConfigTag(), qfile.file().getName()+" 읽는 중 오류 발생 ret="+item.ret) ;
			}
			this.hdlr.endOfData(item) ;
			this.itemsUpto = itemsProcessed ;
			this.timesUpto = System.currentTimeMillis() ;
		}
		return 0 ;
	}
	public int idle(long t){
		idles ++ ;
		// throttle down
		if ( waitOnNoDataInit < 1000L && idles >1 ) {
			super.waitOnNoData *= 1.5 ;
			if ( super.waitOnNoData > waitOnNoDataInit )	
				super.waitOnNoData = waitOnNoDataInit ;
		}
		
		if ( this.fqreader.isOpen() && ! fqreader.file().file().exists()) {
			WARN(fqreader.file().file().getName()+"이 읽는 도중 삭제 되었습니다. ") ;
			IPCAlert.alertWithInterval(getConfigTag(),  fqreader.file().file().getName()+"이 읽는 도중 삭제 되었습니다. ");
			// The next file is computed from the current reader before it is closed. doTask()
			// reopens it once it exists.
			qfile = fqreader.file().nextFile();
			fqreader.close();
		}
		return 0 ;
	}
	static String NON = "" ;
	static String get() {
		return NON ;
	}
	static boolean set(String s)  {
		s = "aaaa" ;
		return s==NON ;
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		// making up the guarantee for closing file.
		if ( fqreader  != null && fqreader.isOpen() ) fqreader.close();
	}
	public static void main(String args[]) {
		Log4jConf.config("RCX_BZSMR1_ZZZ");
		BigDataScanTask task = new BigDataScanTask("RCX_BZSMR1_ZZZ");
		Thread tr = new Thread(task);
		tr.start();

	}

}
