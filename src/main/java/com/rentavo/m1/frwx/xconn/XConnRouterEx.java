/*
 * Routes messages from one or more input queues (sources) to output queues (targets). Each
 * doDispatch call picks a source, reads one marked message, maps it with a pluggable mapper and
 * picks a target with a pluggable selector. It then writes the message, optionally writes a log
 * target, and commits both sides. doInit must succeed first, since it builds the sources,
 * selector, mapper, targets and log from properties, and doClear releases them. Before each read,
 * doDispatch calls doRecall, which moves pending messages from a target queue that is no longer
 * alive into a live one, either one by one as the mapper directs (doRecallEx) or as one batch
 * (doRecallAnyway).
 */
package com.rentavo.m1.frwx.xconn;

import com.rentavo.m1.frwx.message.MSG_FWXHEADER;
import com.rentavo.m1.ipc.IPCAlert;
import com.rentavo.m1.ipc.IPCFunctions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class XConnRouterEx extends XAbstractRouter {
	/**
	 * Per-source state: the reader, a read buffer sized to the reader's maximum message, the IPC
	 * channel used for polling, and the tow-away tracking for the message most recently read from
	 * this source.
	 */
	class SourceContext {
		XSource rdr = null;
		/**
		 * These three fields hold the first 20 bytes of the last mapped message, when that key was
		 * first seen, and how many times it has been read since. A message that keeps coming back
		 * after rollbacks can then be dropped once towAwayInterval has passed.
		 */
		String lastMappedKey = "";
		long lastMappedTime = 0;
		long mappingRetried = 0;
		byte[] data = null;
		int channel = -1;
		/**
		 * Refreshed by selectSource on every call when there is more than one source, and read
		 * only there.
		 */
		long curCount = 0;
		long curTimeLastInput = 0;
		
	}
	/**
	 * One entry per '+'-separated name in the "source" property, set to null by clearSources.
	 */
	SourceContext[] sources = null;
	XMessageMapper mMap = null;
	XSelector mSelector  = null;
	XTarget mTargetLog = null;
	
	boolean bRecallEnable = false;
	/**
	 * Defaults in milliseconds, which doInit may override. The dead-out is passed to isAlive in
	 * seconds, so 60*1000 becomes 60.
	 */
	long tRecallCheckInterval = 3*1000;
	long tRecallDeadOut = 60*1000;
	long tRecallCheckLast = System.currentTimeMillis();
	/**
	 * Comma-separated target names that recall never touches. doInit splits and trims it into
	 * sUnrecallQueueArr.
	 */
	String sUnrecallQueue = "";
	String[] sUnrecallQueueArr;
	/**
	 * Time of the last counter reset, compared with resetInterval at the start of each dispatched
	 * message.
	 */
	long mLastReset = 0;
	/**
	 * When true, accepted messages go to the log target only if their header error code is neither
	 * "00" nor two spaces.
	 */
	boolean bIgnoreNormalAcceptLog = false;
	
	/**
	 * Milliseconds a message with the same key may keep being re-read before it is removed; 0
	 * turns the check off.
	 */
	int towAwayInterval = 0;
	/**
	 * These 10 bytes are copied into the mapped message at offsets 68 and 296 before a towed
	 * message is logged.
	 */
	static final byte[] TOWED_CTRCT = "NEEDTORTRY".getBytes();

	public XConnRouterEx(String tagName) {
		super(tagName);
	}
	
	/**
	 * Entries with no reader are skipped, so this also works on an array that doInit filled only
	 * partly.
	 */
	void clearSources(){
		if(sources == null )return;
		for(SourceContext sctx : sources){
			if(sctx ==null || sctx.rdr == null )continue;
			sctx.rdr.close();
			sctx.rdr = null;
		}
		sources = null;
	}
	int itrLoop = 0;
	/**
	 * With one source, that source is returned without polling. Otherwise the count and
	 * stat(channel, 3) value of each channel are refreshed, and the candidates are compared
	 * starting from a rotating index.
	 */
	SourceContext selectSource(){
		if(sources == null)return null;
		if(sources.length== 1)return sources[0];
		for(SourceContext sctx : sources){
			sctx.curCount = IPCFunctions.getCount(sctx.channel);
			sctx.curTimeLastInput  = IPCFunctions.stat(sctx.channel, 3);
			sctx.rdr.touch();
		}
		
		// itrLoop rotates the starting source so that equal candidates are taken in turn, and it
		// wraps to 0 after 10000 to stay bounded.
		int idx = itrLoop% sources.length;
		SourceContext sel = sources[idx];
		itrLoop++;if( itrLoop > 10000 )itrLoop = 0;
		// A source with pending messages beats an empty one. Between two non-empty sources the
		// lower stat value wins, and between two empty ones the higher wins. Example: start A
		// (count 0), then B (count 3, value 100) replaces A, then C (count 2, value 50) replaces
		// B, so C is returned.
		for(int s = 1; s< sources.length;s++){
			idx ++; if( idx >= sources.length )idx = 0;
			SourceContext nxt = sources[idx];
			if( nxt.curCount > 0 && sel.curCount <= 0 ){
				sel = nxt;
			}else if( nxt.curCount > 0 && sel.curCount > 0 ){
				if( nxt.curTimeLastInput < sel.curTimeLastInput ){
					sel = nxt;
				}
			}else if( nxt.curCount <= 0 && sel.curCount <= 0 ){
				if( nxt.curTimeLastInput > sel.curTimeLastInput) {
					sel = nxt;
					System.out.println("Sel 4");
				}
			}
		}
		return sel;
	}
	/**
	 * Returns 1 when a message was consumed (delivered or removed), 0 when idle or when the
	 * message was left for a retry, and -1 on a read error. selectSource returns null only when
	 * sources is null, so doInit must have succeeded.
	 */
	@Override
	public int doDispatch() {
		SourceContext sctx = selectSource();
		int r = 0;
		boolean written = false;
		XTarget targetWritten = null;
		sctx.rdr.touch();
		// With no active target, the method sleeps one second and reports idle instead of reading
		// a message it would have to roll back.
		Iterator<XTarget> activeTargets = mSelector.validTargetsFor(null);
		if(!activeTargets.hasNext() ){
			try {
				this.DEBUG("활성 대상큐가 없음.");
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
				Thread.currentThread().interrupt();
			}
			
			return 0; //유휴상태
		}
		// Runs recall only if its check interval has passed. The forced call on an empty read
		// below lets idle periods drain dead queues.
		doRecall(false);
		// A read mark left from an earlier call is rolled back first, so the new readMark starts
		// from an unmarked queue.
		r = sctx.rdr.readMarkedCount();
		if(r > 0){ 
			sctx.rdr.readRollback();
			this.WARN("잔류 트랜잭션 롤백(read).");
		}
		r = sctx.rdr.readMark(1, sctx.rdr.getTimeout());
		if( r==0) { doRecall(true); return 0; }  //유휴상태
		if( r < 0 ){
			this.ERROR("readMark error "+r);
			return -1;
		}else{
			// The message is copied into the source's reused buffer. An unreadable entry is
			// committed, which removes it so it cannot block the queue.
			int readBytes = sctx.rdr.readMarked(0, sctx.data, 0, sctx.data.length);
			
			if( readBytes <= 0 ){
				sctx.rdr.readCommit(1, true);
				WARN("FAILED readMarked. Message Removed.");
				return 0;
			}
			
			//리셋주기 판단하여 카운터 초기화
			Iterator<XTarget> itr = null;
			// resetInterval comes from the parent class. Every target's counter is set with
			// setCounter(-2, 0) at most once per interval.
			if ( System.currentTimeMillis() - mLastReset > this.resetInterval){
				itr = this.mSelector.targets();
				while ( itr.hasNext()){
					itr.next().setCounter(-2, 0);
				}
				mLastReset =System.currentTimeMillis(); 
			}
			
			// read to message , map message...
			XMessage xm = new XMessage();
			// The XMessage points at sctx.data without copying it, so its contents are valid only
			// until the next read from this source.
			xm.src = sctx.data;
			xm.srcStart = 0; 
			xm.srcLength = readBytes;
			boolean mapOk = false;
			try{
				// A mapper exception counts as a mapping failure with errCode -9. The log line
				// includes the format uid and the raw message when the mapper had chosen a format.
				mapOk = mMap.mapMessage(xm);
			}catch(Exception ex){
				mapOk = false;
				xm.errCode = -9;
				if(xm.mmResult.format == null ){
					ERROR("맵핑 예외:",ex);
				}else{
					ERROR("맵핑 예외:UID "+xm.mmResult.format.uid+" "+xm.mmResult.format.formatString+" 전문:"
						+new String(sctx.data,0,readBytes),ex);
				}
			}
			// An unmappable message is logged (if a log target exists) and then committed, which
			// removes it. If the log write fails, the read is rolled back before exiting, so the
			// message stays queued.
			if( !mapOk){
				if( this.mTargetLog!= null ){
					int r3 = this.mTargetLog.writeOne(xm, mTargetLog.getTimeout());
					if( r3 < 0 ){
						sctx.rdr.readRollback();
						this.FATAL("DBLOG 쓰기 실패.시스템 중지.");
						System.exit(-1);
						return -1;
					}
				}
				sctx.rdr.readCommit(1, true);
				this.ERROR("메시지 맵핑에러(메시지 제거됨:"+xm.errCode+"): "+new String(xm.src,0,xm.srcLength));
				return 0;
			}
			// When the mapper left mapped pointing at src, the mapped range is copied from the
			// source range so later writes see a valid region.
			if( xm.src == xm.mapped ){
				xm.mapStart = xm.srcStart;
				xm.mapLength = xm.srcLength;
			}
			
			//같은 메시지가 설정시간 이상 계속 분배되지 못하면 제거한다.
			if( this.towAwayInterval> 0){
				String mappedKey = new String(xm.src, xm.srcStart,20); 
				long tnow = System.currentTimeMillis();
				if( mappedKey.equals(sctx.lastMappedKey) ){
					if( tnow - sctx.lastMappedTime >= this.towAwayInterval ){
						if( this.mTargetLog!= null ){
							xm.errCode = -9;
							System.arraycopy(TOWED_CTRCT,0, xm.mapped, 68, 10);
							System.arraycopy(TOWED_CTRCT,0, xm.mapped, 296, 10);
							int r3 = this.mTargetLog.writeOne(xm, mTargetLog.getTimeout());
							if( r3 < 0 ){
								this.FATAL("DBLOG WRITE FAILED.SYSTEM EXIT");
								System.exit(-1);
								return 0;
							}
						}
						sctx.rdr.readCommit(1, true);
						// The 10-byte fields at offsets 32 and 42 are used only for the error text
						// and alert. Returning 1 reports the message as consumed.
						String sndr = new String(xm.src,xm.srcStart+32,10);
						String trcd = new String(xm.src,xm.srcStart+42,10);
						String emsg = "분배 불가 메시지 제거 id:"+mappedKey+" sndr:"+sndr+" trcd:"+trcd
							+" 분배시도:"+sctx.mappingRetried+"회";
						this.ERROR(emsg);
						IPCAlert.alertWithInterval(super.getConfigTag(), emsg+" - 설정값("+towAwayInterval+"ms)");
						return 1;
					}else{
						sctx.mappingRetried ++;
					}
				}else{
					sctx.lastMappedKey = mappedKey;
					sctx.lastMappedTime = tnow;
					sctx.mappingRetried = 1;
				}
			}
			
			//해당 전문에 따른 큐를 선정한다.
			XTarget targetSel = mSelector.selectFor(xm, xm.selectKey);
			if(targetSel == null){
				if(xm.specifiedTarget.length()==0){
					sctx.rdr.readRollback();
					try {
						this.DEBUG("수용가능  대상큐가 없음.");
						Thread.sleep(300L);
					} catch (InterruptedException e) {
						e.printStackTrace();
						Thread.currentThread().interrupt();
					}
					return 0; //유휴상태
				}else{
					if( this.mTargetLog!= null ){
						xm.errCode = 9;//매핑되었지만 지정분배대상 수용불가 
						int r3 = this.mTargetLog.writeOne(xm, this.mTargetLog.getTimeout());
						if( r3 < 0 ){
							this.FATAL("DBLOG WRITE FAILED.SYSTEM EXIT");
							System.exit(-1);
							return 0;
						}
					}
					sctx.rdr.readCommit(1, true);
					this.ERROR("지정 중계사 발송불가.."+new String(sctx.data,0,sctx.data.length>200?200:sctx.data.length));
					return 1;
				}
			}
			//선정된 큐에 쓴다.
			r = targetSel.writeMark(xm, this.targetTimeout);
			if( r == 0 ){
				written = true;
				targetWritten = targetSel;
			}else{
				if( r== -100 ){
					if( this.mTargetLog!= null ){
						xm.errCode = -9;
						int r3 = this.mTargetLog.writeOne(xm, this.mTargetLog.getTimeout());
						if( r3 < 0 ){
							this.FATAL("DBLOG WRITE FAILED.SYSTEM EXIT");
							System.exit(-1);
							return 0;
						}
					}
					sctx.rdr.readCommit(1, true);
					this.ERROR("대상큐 수용불가 전문 ."
						+new String(sctx.data,0,readBytes>200?200:readBytes));
					return 1;
				}else{
					this.WARN("선택 대상큐에 쓰지 못했습니다."+targetSel.getName()+"["+r+"]");
				}
			}
			//선정된 큐에 쓰지 못하면 나머지 유효 대상큐에 쓴다.
			if( !written ){
				itr = this.mSelector.validatedTargets();
				while( itr.hasNext() ){
					XTarget target = itr.next();
					if(target == targetSel)continue;
					int r2 = target.writeMark(xm, this.targetTimeout);
					if(r2>=0){
						written = true;
						targetWritten = target;
						INFO("후처리 대상큐에 썼습니다."+targetWritten.getName());
						break;
					}else{
						WARN("후처리 선택 대상큐에 쓰지 못했습니다.["+r2+"]");
					}
				}
			}
			if(written){
				mMap.endMessage(xm);
				// The error code is read from the mapped header at offset 0 after endMessage, so
				// it reflects the final mapped content.
				String errcd = MSG_FWXHEADER.getErrCd(xm.mapped, 0);
			if( this.mTargetLog!= null 
					&& (!this.bIgnoreNormalAcceptLog
							||(!errcd.equals("00") && 
									!MSG_FWXHEADER.getErrCd(xm.mapped, 0).equals("  ")
									)
						)			 		
			){
				int r3 = this.mTargetLog.writeOne(xm, mTargetLog.getTimeout());
				if( r3 < 0 ){
					//롤백 후 종료하여 재기동 유도.
					sctx.rdr.readRollback();
					targetWritten.writeRollback();
					this.FATAL("DBLOG WRITE FAILED.SYSTEM EXIT");
					System.exit(-1);
					return 0;
				}
				// The target write is committed before the source read, so the source entry is
				// removed only after the target holds the message.
				targetWritten.writeCommit();
				sctx.rdr.readCommit(1,false);
				return 1;
			}else{
				//정상 수신 로그 생략시.
				targetWritten.writeCommit();
				sctx.rdr.readCommit(1,false);
				return 1;
			}
			}else{
				//어느 대상큐에도 쓰지 못함
				sctx.rdr.readRollback();
				return 0;
			}
		}
	}

	/**
	 * Builds components in order: selector, mapper (initialized from "msgmap"), sources, targets,
	 * then the optional log. It returns -1 on the first failure. Unset class properties default to
	 * a placeholder name, which makes Class.forName fail.
	 */
	@Override
	public int doInit() {
		String sourceList = this.getProperty("source", "");
		String sourceCls  = this.getProperty("source.class","PleseSpecifyTheClass");
		String selCls = this.getProperty("selector.class","PleseSpecifyTheClass");
		String mmapCls  = this.getProperty("mapper.class","PleseSpecifyTheClass");
		String targetCls  = this.getProperty("target.class","PleseSpecifyTheClass");
		String targets = this.getProperty("targets", "");
		String logCls  = this.getProperty("log.class","");
		String log = this.getProperty("log", "");
		
		this.bRecallEnable = this.getProperty("recallEnable",bRecallEnable);
		this.tRecallCheckInterval= this.getProperty("recallCheckInterval",(int)tRecallCheckInterval);
		this.tRecallDeadOut= this.getProperty("recallDeadOut",(int)tRecallDeadOut);
		this.sUnrecallQueue = this.getProperty("unrecallQueue",sUnrecallQueue);
		// Example: "Q1, Q2" becomes ["Q1","Q2"], since recall compares names exactly.
		if( sUnrecallQueue!= null){
			this.sUnrecallQueueArr = sUnrecallQueue.split(",");
			int m = sUnrecallQueueArr.length;
			for(int i=0;i<m;i++) sUnrecallQueueArr[i] = sUnrecallQueueArr[i].trim();
		}
		this.bIgnoreNormalAcceptLog = this.getProperty("ignoreNormalAcceptLog",this.bIgnoreNormalAcceptLog);
		
		this.towAwayInterval = this.getProperty("towAwayInterval",this.towAwayInterval);
		
		if( targets.equals("") ){
			this.FATAL("No target is set.");
			return -1;
		}
		if( sourceList.equals("") ){
			this.FATAL("No source is set.");
			return -1;
		}
		// Reflection errors are only logged, and the null field that results makes the method
		// return -1 right after.
		try{
			Class  scls = Class.forName(selCls);
			mSelector = (XSelector)scls.newInstance();
			
		}catch( ClassNotFoundException e){
			this.ERROR("SelectorClass NotFound", e);
		}catch(InstantiationException e){
			this.ERROR("Selector Creation Error", e);
		}catch(IllegalAccessException e){
			this.ERROR("Selector Creation Error", e);
		}
		if( mSelector ==null )return -1;
		
		try{
			Class mmcls = Class.forName(mmapCls);
			mMap = (XMessageMapper)mmcls.newInstance();
			String mdef = this.getProperty("msgmap", "plese set the map xml file.");
			if( !mMap.initialize(mdef) ){
				FATAL("Mapper Definition Load Error[ "+mdef+"]");
				return -1;
			}
		}catch( ClassNotFoundException e){
			this.ERROR("MapperClass NotFound", e);
		}catch(InstantiationException e){
			this.ERROR("Mapper Creation Error", e);
		}catch(IllegalAccessException e){
			this.ERROR("Mapper Creation Error", e);
		}
		if( mMap == null )return -1;
		
		// Example: "IN1+IN2" creates two contexts, each with its own reader instance, a buffer of
		// getMsgMax bytes and the channel looked up by name.
		String[] sourceNames = sourceList.split("\\+");
		sources = new SourceContext[sourceNames.length];
		for(int s=0;s<sourceNames.length;s++){
			String qnm = sourceNames[s].trim();
			SourceContext sctx = new SourceContext();
			try{
				Class srcCls = Class.forName(sourceCls);
				sctx.rdr = (XSource) srcCls.newInstance();
			}catch( ClassNotFoundException e){
				this.ERROR("SourceClass NotFound", e);
			}catch(InstantiationException e){
				this.ERROR("Source Creation Error", e);
			}catch(IllegalAccessException e){
				this.ERROR("Source Creation Error", e);
			}
			if( sctx.rdr == null )return -1;
			sctx.rdr.init(qnm);
			if( sctx.rdr.open(sctx.rdr.getTimeout()) < 0){
				sctx.rdr = null;
				this.FATAL("Source["+qnm+"] open error.");
				return -1;
			}
			this.INFO(" source["+qnm+"] open ok.");
			sctx.data = new byte[sctx.rdr.getMsgMax()];
			sctx.channel = IPCFunctions.channelByName(qnm);
			sources[s] = sctx;
		}

		// Each comma-separated target gets its own instance, is opened, has its counter reset and
		// is added to the selector. Any failure stops the loop and fails init.
		String[] chnnlNames = targets.split(","); 
		if( chnnlNames.length == 0) {
			clearSources();
			return -1;
		}
		XTarget t ;
		boolean openAll = true;
		for( int i = 0; i< chnnlNames.length;i++){
			String chnnlnm = chnnlNames[i].trim();
			t = null;
			try{
				Class tcls = Class.forName(targetCls);
				t = (XTarget) tcls.newInstance();
				t.init(chnnlnm);
			}catch( ClassNotFoundException e){
				this.ERROR("TargetClass NotFound", e);
			}catch(InstantiationException e){
				this.ERROR("Target Creation Error", e);
			}catch(IllegalAccessException e){
				this.ERROR("Target Creation Error", e);
			}
			if(t == null ){
				openAll = false;
				this.FATAL("Target Creation Error");
				break;
			}
			if( t.open(t.getTimeout()) < 0){
				this.FATAL(" target["+chnnlnm+"] open error!!");
				t = null;
				openAll = false;
				break;
			}else{
				mLastReset = System.currentTimeMillis();
				t.setCounter(-2, 0);
				this.mSelector.addTarget(t);
				this.INFO(" target["+chnnlnm+"] open ok.");
				// A target whose stat() reports 5 or 6 right after opening has its pending write
				// rolled back.
				if( t.stat() == 5 || 
					t.stat()== 6
				){
					t.writeRollback();
					WARN("잔류 트랜잭션 롤백."+t.getName());
				}
			}
		}
		// On failure, the sources are closed and the selector emptied before returning -1.
		if( !openAll || mSelector.size() == 0){
			this.FATAL(" targets open failed.");
			clearSources();
			mSelector.clear();
			return -1;
		}
		// A log target is used only when "log" is non-empty. Its class must load and open() must
		// return exactly 0, or init fails like a target failure.
		if( log !=null && !log.equals("")){
			try{
				Class lcls = Class.forName(logCls);
				mTargetLog = (XTarget)lcls.newInstance();
				mTargetLog.init(log);
			}catch( ClassNotFoundException e){
				this.ERROR("LogClass NotFound", e);
			}catch(InstantiationException e){
				this.ERROR("Log Creation Error", e);
			}catch(IllegalAccessException e){
				this.ERROR("Log Creation Error", e);
			}
			if(mTargetLog == null ){
				this.INFO(" LogTarget ["+log+"] creation ok.");
				openAll = false;
				clearSources();
				mSelector.clear();
				return -1;
			}else{
				if(this.mTargetLog.open(mTargetLog.getTimeout()) != 0){
					this.FATAL(" LogTarget ["+log+"] open error.");
					openAll = false;
					clearSources();
					mSelector.clear();
					return -1;
				}else{
					this.INFO(" LogTarget ["+log+"] open ok.");
				}
			}
		}
		return 0;
	}

	/**
	 * Releases what doInit built: sources, then selector, then the log target. It returns 0 even
	 * when nothing was open.
	 */
	@Override
	public int doClear() {
		clearSources();
		if( mSelector != null){
			mSelector.clear();
			mSelector = null;
		}
		if( this.mTargetLog!= null){
			mTargetLog.close();
			mTargetLog = null;
		}
		return 0;
	}
	/**
	 * doRecallEx is used only when the mapper is an XMessageRecaller that reports
	 * hasImplemented(). Otherwise the batch recall runs.
	 */
	public int doRecall(boolean forceRun) {
		if( !(this.mMap instanceof XMessageRecaller ) || !( (XMessageRecaller) this.mMap).hasImplemented() ){
			return this.doRecallAnyway(forceRun); //기본 재적재 로직(맵퍼 정의없는)을 수행..
		}
		return this.doRecallEx(forceRun);
	}
	/**
	 * 비활성 큐의 메시지를 한 건씩 맵퍼가 지정한 활성 대상큐로 재적재함.
	 * @param forceRun 점검 주기와 무관하게 수행
	 * @return 항상 0
	 */
	public int doRecallEx(boolean forceRun){
		// Does nothing when recall is disabled, when the check interval has not passed and the
		// call is not forced, or before a selector exists.
		if(!this.bRecallEnable)return 0;
		if( !forceRun 
				&& System.currentTimeMillis() - this.tRecallCheckLast < this.tRecallCheckInterval ){
			return 0;
		}
		if(this.mSelector == null )return 0;

		XTarget tDead = null;
		XTarget tAlive = null;
		int cDead = -1;
		int cAlive = -1;//채널미설정 기본
		ArrayList<XTarget> targetsToMove = new ArrayList<XTarget>();
		try{
			this.tRecallCheckLast = System.currentTimeMillis();
			Iterator<XTarget> targets = this.mSelector.targets();
			long maxRatio = -1;
			// Each non-excluded target with a channel is classified. It is live if isAlive
			// (dead-out in seconds) is positive and ratio is non-negative, and dead if not alive
			// and still holding messages. The last dead target found is the one drained.
			while( targets!= null && targets.hasNext() ){
				XTarget t = targets.next();
				String targetQName = t.getName();
				//재적재 제외 큐인지 판단
				boolean isSkip = false;
				if( sUnrecallQueue != null ){
					for( String unrecallQueueItem : sUnrecallQueueArr ){
						if( unrecallQueueItem.equals(targetQName) ){
							isSkip= true;
						}
					}
				}
				if( isSkip )continue;
				int channel = IPCFunctions.channelByName(targetQName); 
				if( channel < 0 )continue;
				long ratio = IPCFunctions.ratio(channel, 0);
				if(IPCFunctions.isAlive(channel, 0, (int)this.tRecallDeadOut/1000) > 0
						&& ratio >= 0 
				){
					targetsToMove.add(t);//가용 대상.
				}
				if(IPCFunctions.isAlive(channel, 0, (int)this.tRecallDeadOut/1000) <= 0 
					&& IPCFunctions.getCount(channel) > 0 ){
					tDead = t;
					targetsToMove.remove(t);//가용대상에서 제거..
				}
				
			}
			// Work proceeds only with one dead queue and at least one live candidate.
			if( tDead == null || targetsToMove.size()== 0) {
				return 0;
			}
			cDead = IPCFunctions.channelByName(tDead.getName());
			/* 데드큐에서 인출 */
			long t0 = System.currentTimeMillis();
			// Marks up to countOfBlocks entries of the dead queue and returns how many were
			// marked.
			int toRecall = IPCFunctions.recallMark(cDead
					, (int)IPCFunctions.countOfBlocks(cDead)
					, 0 
			);
			if( toRecall <= 0 ){
				INFO("RecallEx 대상 추출 실패("+IPCFunctions.countOfBlocks(cDead)+"="
					+ toRecall+") "+tDead.getName());
				return 0;
			}
			boolean bOk = true;
			int sz = (int)IPCFunctions.sizeOfData(cDead);
			int m = 0;
			// Each pass reads marked index 0 into a space-filled buffer of the dead queue's data
			// size. The pass then commits exactly one recalled entry with recallCommit(cDead, 1),
			// so messages move one at a time.
			for(m = 0;m<toRecall;m++){
				bOk = true;
				byte msg[] = new byte[sz];
				Arrays.fill(msg, (byte)' ');
				/* 데드큐 메시지 취득.*/
				int msz =  IPCFunctions.recallMarked(cDead, 0, msg, 0, sz, false) ;
				if(msz <= 0){
					INFO("RecallEx 대상 읽기 실패 ("+(m+1)+"/"+toRecall+") "+tDead.getName()+"="+msz);
					bOk  = false;
					break;
				}
				/* 해당 메시지 "전송가능" 대상큐 구하기*/
				XMessageRecaller recaller = (XMessageRecaller)this.mMap;
				XMessage xm = new XMessage();
				xm.src = msg;
				xm.srcStart = 0;
				xm.srcLength = msz;
				// The mapper sees the dead queue's name and the message, then names acceptable
				// targets through mapTargets.
				boolean bMapOk = recaller.mapRecallMessage(tDead.getName(), xm);
				if( !bMapOk ){
					INFO("RecallEx Mapping 오류 ("+(m+1)+"/"+toRecall+") "+tDead.getName()+"="+msz);
					bOk  = false;
					break;
				}
				//맵퍼가 지정한 대상 중 가용 대상큐를 선정.
				String [] rTargets = recaller.mapTargets();
				tAlive = null;
				if( rTargets == null ){
					//지정 대상이 없으면 첫 가용 대상큐
					tAlive = targetsToMove.get(0);
				}else{
					// Every listed name is checked against the candidates, and a later match
					// replaces an earlier one. Example: names {A,B}, both live, gives tAlive B.
					String targetlist  ="";
					for(String tnm : rTargets){
						targetlist += targetlist.equals("")?"":",";
						targetlist += tnm;
						for(int ti = 0; ti<targetsToMove.size();ti++){
							if(tnm.equals(targetsToMove.get(ti).getName())){
								tAlive =  targetsToMove.get(ti);
								break;
							}
						}
					}
					if( tAlive == null ){ //활성수용대상 연결 및 수용가능 대상 없음
						INFO("RecallEx acceptableTargets에 지정된 "+targetlist+" 대상큐가 없거나/모두 비활성입니다. 오류 ("+(m+1)+"/"+toRecall+") "+tDead.getName()+"="+msz);
					}
				}
				if( tAlive == null ){
					INFO("RecallEx 대상큐가 없습니다. 오류 ("+(m+1)+"/"+toRecall+") "+tDead.getName()+"="+msz);
					bOk  = false;
					break;
				}
				cAlive = IPCFunctions.channelByName(tAlive.getName());
				if(cAlive < 0 ){
					INFO("RecallEx 대상큐가 없습니다. 오류 ("+tAlive.getName()+")");
					bOk  = false;
					break;
				}
				//대상수용자 블럭사이즈가  >= 데드큐원소 사이즈여야 함 
				if(IPCFunctions.sizeOfData(cDead) > IPCFunctions.sizeOfData(cAlive)){
					INFO("RecallEx 수용자 메시지크기 부족 "+IPCFunctions.sizeOfData(cDead)+">"+IPCFunctions.sizeOfData(cAlive));
					return 0;
				}
				// Free blocks equal total blocks minus current count. Example: 100 blocks holding
				// 100 gives 0, so the method waits one second, rechecks once, and gives up if
				// still full.
				int toMove = (int)(IPCFunctions.countOfBlocks(cAlive)-IPCFunctions.getCount(cAlive));
				//여유 블록이 없으면 1초 기다려서 다시 확인
				if(toMove == 0 ){
					try{
						Thread.sleep(1000L);
						toMove= (int)(IPCFunctions.countOfBlocks(cAlive)-IPCFunctions.getCount(cAlive));
						if(toMove == 0 ){
							INFO("RecallEx 수용자 Full "+tAlive.getName());
							return 0;
						}
					}catch(InterruptedException e){ 
						e.printStackTrace();
					}
				}
				//전송한다..
				byte[] ctrct = tAlive.getName().getBytes();
				if(xm.mapped == null ){
					xm.mapped = xm.src;
					xm.mapStart = xm.srcStart;
					xm.mapLength = xm.srcLength;
				}
				if( xm.mapLength >= 78 ){
					System.arraycopy(ctrct, 0, xm.mapped, xm.mapStart+68, ctrct.length<=10?ctrct.length:10);
				}
				// The message is written and committed on the live queue before it is committed
				// out of the dead queue.
				int r = IPCFunctions.writeMarkAt(cAlive, 0, xm.mapped,xm.mapStart,xm.mapLength, 0)  ;
				if(r < 0 ){
					bOk  = false;
					ERROR("RecallEx 대상 이동 실패 ("+(m+1)+"/"+toRecall+") "+tAlive.getName()+"="+r);
					break;
				}
				r = IPCFunctions.writeCommit(cAlive) ;
				if( r < 0 ){
					bOk  = false;
					ERROR("recallEx:writeCommit 실패 ("+(m+1)+"/"+toRecall+") "+tDead.getName()+"="+r);
					return 0;
				}
				r = IPCFunctions.recallCommit(cDead, 1);
				if( r < 0 ) {
					bOk  = false;
					ERROR("recallEx:recallCommit 실패 ("+(m+1)+"/"+toRecall+") "+tDead.getName()+"="+r);
					return 0;
				}
				INFO("RecallEx["+m+"] "+tDead.getName()+"("+new String(msg,0,20)+")->"+tAlive.getName());
			}
			return 0;
		}catch(UnsatisfiedLinkError e){
			ERROR("RecallEx 기능 설치안됨", e);
			return 0;
		}catch(Exception e){
			ERROR("RecallEx 오류 ", e);
			return 0;
		}finally{
			//남은 마킹은 롤백
			if( cDead >= 0 ){
				if( IPCFunctions.recallMarkedCount(cDead) > 0 ){
					IPCFunctions.recallRollback(cDead);
				}
			}
			if( tAlive != null ){
				if( tAlive.stat() == 5 ){
					IPCFunctions.writeRollbackAll(cAlive);
				}
			}
		}
	}
	/**
	 * 비활성 큐의 메시지를 가장 여유 있는 활성 대상큐로 한꺼번에 재적재함.
	 * @param forceRun 점검 주기와 무관하게 수행
	 * @return 항상 0
	 */
	public int doRecallAnyway(boolean forceRun){
		// Same guards as doRecallEx: enabled, interval passed or forced, and selector present.
		if(!this.bRecallEnable)return 0;
		
		if( !forceRun 
				&& System.currentTimeMillis() - this.tRecallCheckLast < this.tRecallCheckInterval ){
			return 0;
		}
		if(this.mSelector == null )return 0;

		XTarget tDead = null;
		XTarget tAlive = null;
		int cDead = -1;
		int cAlive = -1;//채널미설정 기본
		try{
			this.tRecallCheckLast = System.currentTimeMillis();
			Iterator<XTarget> targets = this.mSelector.targets();
			long maxRatio = -1;
			// The live receiver is the target with the highest non-negative ratio, and a strictly
			// higher ratio is needed to replace an earlier one. The dead queue is the last
			// non-alive target still holding messages.
			while( targets!= null && targets.hasNext() ){
				XTarget t = targets.next();
				String targetQName = t.getName();
				//재적재 제외 큐인지 판단
				boolean isSkip = false;
				if( sUnrecallQueue != null ){
					for( String unrecallQueueItem : sUnrecallQueueArr ){
						if( unrecallQueueItem.equals(targetQName) ){
							isSkip= true;
						}
					}
				}
				if( isSkip )continue;
				int channel = IPCFunctions.channelByName(targetQName); 
				if( channel < 0 )continue;
				long ratio = IPCFunctions.ratio(channel, 0);
				if(IPCFunctions.isAlive(channel, 0, (int)this.tRecallDeadOut/1000) > 0   
					&& ratio >= 0  
				){
					if( ratio > maxRatio ){
						tAlive = t;
						cAlive = channel;
						maxRatio  = ratio;
					}
				}
				if(	IPCFunctions.isAlive(channel, 0, (int)this.tRecallDeadOut/1000) <= 0  
					&& IPCFunctions.getCount(channel) > 0 
				){
					tDead = t;
					cDead = channel;
				}
			}
			if( tDead == null || tAlive == null ) {
				return 0;
			}
			// Moving only happens between two distinct, resolved channels.
			if( cDead!=-1 && cAlive!=-1 && cDead!=cAlive ){
				//대상수용자 블럭사이즈가  >= 데드큐원소 사이즈여야 함 
				if(IPCFunctions.sizeOfData(cDead) > IPCFunctions.sizeOfData(cAlive)){
					INFO("Recall 수용자 메시지크기 부족 "+IPCFunctions.sizeOfData(cDead)+">"+IPCFunctions.sizeOfData(cAlive));
					return 0;
				}
				//여유 블록이 없으면 1초 기다려서 다시 확인
				int toMove = (int)(IPCFunctions.countOfBlocks(cAlive)-IPCFunctions.getCount(cAlive));
				if(toMove == 0 ){
					try{
						Thread.sleep(1000L);
						toMove= (int)(IPCFunctions.countOfBlocks(cAlive)-IPCFunctions.getCount(cAlive));
						if(toMove == 0 ){
							INFO("Recall 수용자 Full "+tAlive.getName());
							return 0;
						}
					}catch(InterruptedException e){ 
						e.printStackTrace();
					}
				}
				//전송한다..
				ArrayList<String> recalledKeys = new ArrayList<String>();
				byte[] ctrct = tAlive.getName().getBytes();
				long t0 = System.currentTimeMillis();
				// At most toMove entries are marked, so the batch fits in the free blocks just
				// measured.
				int toRecall = IPCFunctions.recallMark(cDead
						, toMove 
						, 0 
				);
				if( toRecall <= 0 ){
					INFO("Recall 대상 추출 실패("+toRecall+") "+tDead.getName());
					return 0;
				}
				boolean bOk = true;
				int sz = (int)IPCFunctions.sizeOfData(cDead);
				int m = 0;
				// Marked entry m is written at write index m, with the receiver name placed at
				// offset 68 when the message holds at least 78 bytes. The first 20 bytes of each
				// message are kept for logging after commit.
				for(m = 0;m<toRecall;m++){
					byte msg[] = new byte[sz];
					int msz =  IPCFunctions.recallMarked(cDead, m, msg, 0, sz, false) ;
					if(msz <= 0){
						INFO("Recall 대상 읽기 실패 ("+(m+1)+"/"+toRecall+") "+tDead.getName()+"="+msz);
						bOk  = false;
						break;
					}
					if( msz >= 78 ){
						System.arraycopy(ctrct, 0, msg, 68, ctrct.length<=10?ctrct.length:10);
					}
					int r = IPCFunctions.writeMarkAt(cAlive, 0, msg, 0, msz, m)  ;
					if(r < 0 ){
						bOk  = false;
						INFO("Recall 대상 이동 실패 ("+(m+1)+"/"+toRecall+") "+tAlive.getName()+"="+r);
						break;
					}
					recalledKeys.add(new String(msg,0,20));
				}
				// The batch is all-or-nothing. All writes are committed, then all recalls with
				// recallCommit(cDead, 0), and any read or write failure rolls back both sides.
				if( bOk ){
					long t1 = System.currentTimeMillis();
					int rc = IPCFunctions.writeCommitAll(cAlive) ;
					if( rc < 0 ){
						ERROR("Recall:writeCommitAll 실패 "+tAlive.getName()+"="+rc);
						return 0;
					}
					rc = IPCFunctions.recallCommit(cDead, 0);
					if( rc < 0 ){
						ERROR("Recall:recallCommit 실패 "+tDead.getName()+"="+rc);
						return 0;
					}
					INFO("Recall 대상 " +" ("+toRecall+")건 큐= "+tDead.getName()+" for "
						+(t1-t0)+"ms");
					int m2 = 0;
					Iterator<String> itr = recalledKeys.iterator();
					while( itr.hasNext() ){
						String skey = itr.next();
						INFO("Recall["+m2+"] "+tDead.getName()+"("+skey+")->"+tAlive.getName());
						m2++;
					}
				}else{
					//작업 오류
					IPCFunctions.recallRollback(cDead);
					IPCFunctions.writeRollbackAll(cAlive);
				}
			}
			return 0;
		}catch(UnsatisfiedLinkError e){
			ERROR("Recall 기능 설치안됨", e);
			return 0;
		}catch(Exception e){
			ERROR("Recall 오류 ", e);
			return 0;
		}finally{
			//남은 마킹은 롤백
			if( cDead >= 0 ){
				if( IPCFunctions.recallMarkedCount(cDead) > 0 ){
					IPCFunctions.recallRollback(cDead);
				}
			}
			if( tAlive != null ){
				if( tAlive.stat() == 5 ){
					IPCFunctions.writeRollbackAll(cAlive);
				}
			}
		}
	}
	
}
