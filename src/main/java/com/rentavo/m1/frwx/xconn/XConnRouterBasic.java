/*
 * Moves one message per doDispatch from a source to one of several targets, using read-mark and
 * write-mark transactions. doInit builds the source, selector, mapper, targets and optional log
 * target from classes named in properties. doDispatch marks and reads one message, maps it,
 * selects a target and writes there or to another valid target. It then logs the message and
 * commits both sides, or rolls back. Counters on all targets are zeroed every resetInterval ms,
 * and doClear releases the source, selector and log target.
 */
package com.rentavo.m1.frwx.xconn;

import java.util.Iterator;

public class XConnRouterBasic extends XAbstractRouter {
	XSource _rdr = null;
	XMessageMapper mMap = null;
	XSelector mSelector = null;
	XTarget mTargetLog = null;
	/**
	 * Reusable buffer sized in doInit to the source's getMsgMax. Each message is read into it and
	 * XMessage.src points at it, so a message's bytes are only valid until the next dispatch.
	 */
	byte[] _data = null;
	/**
	 * Time of the last counter reset, compared against resetInterval in doDispatch.
	 */
	long mLastReset = 0;
	
	public XConnRouterBasic(String tagName) {
		super(tagName);
	}
	@Override
	public int doDispatch() {		
		int r = 0;
		boolean written=false;
		XTarget targetWritten=null;
		_rdr.touch();
		
		// validTargetsFor(null) is used only to learn whether any target is usable; nothing is
		// marked before this check.
		if ( !mSelector.validTargetsFor(null).hasNext() ) {
			// 활성화된 타겟이 없으면 수신을 하지 않는다.
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
				// Restores the interrupt flag so the calling task can still see the interruption.
				Thread.currentThread().interrupt();
			}
			return 0;
		}
		
		// 읽기 커밋 안되어 있으면 롤백한다.
		r = _rdr.readMarkedCount();
		// A mark left over from an earlier dispatch that never committed is rolled back, so each
		// new mark starts from a clean state.
		if ( r > 0 ) {
			_rdr.readRollback();
			WARN("잔류 트랜잭션 롤백(read).");
		}
		
		// MARKING
		r = _rdr.readMark( 1, _rdr.getTimeout() );
		// 0 means nothing was marked within the source timeout. A negative value is an error and
		// makes doDispatch return -1.
		if ( r == 0 ) return 0;
		if ( r < 0 ) {
			// 읽기 실패.
			ERROR("readMark error "+r);
			return -1;
		}
		
		int			readBytes = 0;
		
		// 메시지를 읽는다.
		readBytes = _rdr.readMarked( 0, _data, 0, _data.length );

		// 메시지 읽기 실패 (drop 퍼널의 크기가 너무 작은 경우에 대비함.)
		if ( readBytes <= 0 ) {
			// Committing with checkpoint true drops the unreadable message instead of retrying it
			// forever.
			_rdr.readCommit( 1, true );
			WARN("FAILED readMarked. Message Removed.");
			return 0;
		}
			
		Iterator<XTarget> itr = null;
		
		// 리셋 시간이 되었으면 카운터값을 리셋한다.
		if ( (System.currentTimeMillis() - mLastReset ) > resetInterval ) {
			itr = mSelector.targets();
			while ( itr.hasNext() ) {
				itr.next().setCounter( 0, 0 );
			}
			mLastReset = System.currentTimeMillis();
		}
		
		// 메시지 구조체 생성
		XMessage xm = new XMessage();
		xm.src = _data;
		xm.srcStart = 0;
		xm.srcLength = readBytes;
		
		// 메시지 타겟 셀렉션 (메시지 맵핑을 하려면 먼저 해야함)
		XTarget targetSel = mSelector.selectFor(xm, XTarget.KEYNAME_MASTER );
		if ( targetSel == null ) {
			// 타겟선택 에러시 무한 재귀를 막기 위해 일단 읽기를 롤백한다.
			_rdr.readRollback();
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
				Thread.currentThread().interrupt();
			}
			return 0;
		}
		
		boolean mapOk = false;
		
		// 메시지 변환 매핑함.
		try {
			// Any exception from the mapper counts as a failed mapping with errCode EMAP_OTHER.
			// The format uid and raw text are logged only when the mapper filled mmResult.format.
			mapOk = mMap.mapMessage(xm);
		}
		catch( Exception ex ) {
			mapOk = false;
			xm.errCode = XMessage.EMAP_OTHER;
			if ( xm.mmResult.format == null ) {
				ERROR("\ub9f5\ud551 \uc608\uc678:",ex);
			}
			else {
				ERROR("\ub9f5\ud551 \uc608\uc678:"+"UID " + xm.mmResult.format.uid +" " + xm.mmResult.format.formatString + " \uc804\ubb38:"+new String(_data, 0, readBytes ),ex);
			}
		}

		// 메시지 맵핑에 오류가 나는 경우, 메시지를 로그에 남기고, 정상처리처럼
		// 커밋한다.
		if ( !mapOk ) {
			
			// If writing to the log target fails, the read is rolled back and System.exit(-1) ends
			// the process, so the return after it is not reached in normal operation.
			if ( mTargetLog != null ) {
				int r3 = mTargetLog.writeOne( xm, mTargetLog.getTimeout() );
				if ( r3 < 0 ){
					_rdr.readRollback();
					FATAL("DBLOG \uc4f0\uae30 \uc2e4\ud328.\uc2dc\uc2a4\ud15c \uc911\uc9c0.");
					System.exit(-1);
					
					return -1;
				}
			}
			_rdr.readCommit( 1, true );
			ERROR("\uba54\uc2dc\uc9c0 \ub9f5\ud551\uc5d0\ub7ec(\uba54\uc2dc\uc9c0 \uc81c\uac70\ub428): "+new String(xm.src, 0, xm.srcLength));
			
			
			return 0;
		}
		
		// Copying the source offsets lets every target read mapStart and mapLength the same way,
		// whether or not mapping produced a new array.
		if ( xm.src == xm.mapped ) {
			// 메시지 맵핑을 사용하지 않을 경우는 비어 있음. 엔진에서 알아서 할당.
			xm.mapStart = xm.srcStart;
			xm.mapLength = xm.srcLength;
		}
				
		// 0 means success. ENOT_ACCEPTABLE (-100) means the message is logged, committed and
		// reported as handled (1) without trying other targets. Any other nonzero result falls
		// through to the fallback loop.
		r = targetSel.writeMark(xm, targetTimeout);
		if ( r == 0 ) {
			written = true;
			targetWritten = targetSel;
		}
		else if ( r == XTarget.ENOT_ACCEPTABLE ) {
			// 타겟자체가 중지되었을 때는 로그 남기고 무조건 스킵한다.
			if ( mTargetLog != null ) {
				int r3 = mTargetLog.writeOne( xm, mTargetLog.getTimeout() );
				if ( r3 < 0 ){
					FATAL("DBLOG WRITE FAILED.SYSTEM EXIT");
					System.exit(-1);
					return 0;
				}
			}
			
			// 읽기 커밋함.
			_rdr.readCommit( 1, true );
			
			// Only the first 200 bytes of the message are logged.
			ERROR("\ud0c0\ucf13 \uc218\uc6a9\ubd88\uac00 \uc804\ubb38 ."+new String(_data,0, readBytes > 200 ? 200 : readBytes));
			
			// 메시지를 만들었으면 true 반환
			return 1;
		}
		
		if ( !written ) {
			// 실패시 이용가능한 타겟 리스트의 타겟에 써본다.
			itr = mSelector.validTargetsFor(xm);
			while ( itr.hasNext() ) {
				XTarget target = itr.next();
				if ( target == targetSel ) continue;
				r = target.writeMark( xm, targetTimeout );
				if ( r < 0 ) continue;
				written = true;
				targetWritten = target;
				break;
			}
		}
		

		// The write side is committed before the read side, and both use checkpoint false. A log
		// failure rolls back both before exiting.
		if ( written ) {
			// 메시지 로그 남김.
			if ( mTargetLog != null ) {
				int r3 = mTargetLog.writeOne( xm, mTargetLog.getTimeout() );
				
				if ( r3 < 0 ){
					_rdr.readRollback();
					targetWritten.writeRollback();
					FATAL("DBLOG WRITE FAILED.SYSTEM EXIT");
					System.exit(-1);
					
					return 0;
				}
				// 읽기-쓰기 모두 커밋함
				targetWritten.writeCommit();
				_rdr.readCommit(1,false);

				// 메시지를 만들었으면 true 반환
				return 1;
			}
			else {
				// 메시지 로그를 남기지 않아도 쓰기-읽기 커밋함.
				targetWritten.writeCommit();
				_rdr.readCommit(1,false);

				return 1;
			}
		}
		else {
			// No target accepted the message, so rolling back the read lets the next dispatch read
			// it again.
			_rdr.readRollback();
			return 0;
		}			

	}

	@Override
	@SuppressWarnings("rawtypes")
	public int doInit() {
		// source and targets are required; every class name falls back to the default shown when
		// its property is absent.
		String source = getProperty("source", "");
		
		String sourceCls = getProperty("source.class", "com.kbstar.sms.frwx.xconn.target.IPCSource");
		String selCls = getProperty("selector.class","com.kbstar.sms.frwx.xconn.select.BasicRatioSelector");
		String mmapCls = getProperty("mapper.class","com.kbstar.sms.frwx.xconn.msgmap.ByPassMapper");

		String targetCls = getProperty("target.class", "com.kbstar.sms.frwx.xconn.target.IPCTarget");
		String targets = getProperty("targets", "");
		String logCls = getProperty("log.class", "");
		String log = getProperty("log", "");
		
		// 메시지도 없고, 타겟도 없으면 ....끝장임...
		if ( targets.equals("") ) {
			FATAL("No target is set.");
			return -1;
		}
		
		if ( source.equals("") ) {
			FATAL("No source is set.");
			return -1;
		}
		
		// 타겟 셀렉트 생성시도...
		try {
			// Each component is created through its no-argument constructor. A failure is logged
			// and leaves the field null, and the following null check turns that into -1.
			Class scls =  Class.forName(selCls);
			mSelector = (XSelector) scls.newInstance();
		} catch (ClassNotFoundException e) {
			ERROR("SelectorClass NotFound",e);
		} catch (InstantiationException e) {
			ERROR("Selector Creation Error",e);
		} catch (IllegalAccessException e) {
			ERROR("Selector Creation Error",e);
		}
		if ( mSelector == null ) {
			return -1;
		}
		// 메시지 맵퍼 생성 및 초기화
		try {
			Class mmcls =  Class.forName(mmapCls);
			mMap = (XMessageMapper) mmcls.newInstance();

			String mdef = getProperty("msgmap", "plese set the map xml file.");
			// A false result from the mapper's initialize aborts with -1 before any source or
			// target is opened.
			if ( !mMap.initialize(mdef) ) {
				FATAL("Mapper Definition Load Error[ "+ mdef + "]");
				return -1;
			}

		} catch (ClassNotFoundException e) {
			ERROR("SelectorClass NotFound",e);
		} catch (InstantiationException e) {
			ERROR("Selector Creation Error",e);
		} catch (IllegalAccessException e) {
			ERROR("Selector Creation Error",e);
		}
		
		if ( mMap == null ) return -1;
		
		// 소스 생성시도...
		try {
			Class srcCls =  Class.forName(sourceCls);
			_rdr = (XSource) srcCls.newInstance();
		} catch (ClassNotFoundException e) {
			ERROR("SourceClass NotFound",e);
		} catch (InstantiationException e) {
			ERROR("Source Creation Error",e);
		} catch (IllegalAccessException e) {
			ERROR("Source Creation Error",e);
		}
		
		if ( _rdr == null ) {
			return -1;
		}
		_rdr.init( source );
		if ( _rdr.open( _rdr.getTimeout()) < 0 ) {
			_rdr = null;
			FATAL("Source["+source+"] open error.");
			return -1;
		}
		
		INFO(" source["+source+"] open ok.");
		// Allocated only after the source opened, so every readMarked in doDispatch is bounded by
		// getMsgMax.
		_data = new byte[_rdr.getMsgMax()];
		
		// 채널명 목록
		String[] chnnlNames = targets.split(",");
		// 에러나면 전체 오픈 에러로 처리함
		if ( chnnlNames.length == 0 ) {
			_rdr.close();
			return -1;
		}
		
		boolean openAll = true;
		
		// 채널 오픈 (인스턴스 생성)
		for ( int i=0; i<chnnlNames.length; ++i ) {
			String chnnlnm = chnnlNames[i].trim();
			XTarget t = null;
			try {
				Class tcls =  Class.forName(targetCls);
				t = (XTarget) tcls.newInstance();
				t.init( chnnlnm );
			} catch (ClassNotFoundException e) {
				ERROR("TargetClass NotFound",e);
			} catch (InstantiationException e) {
				ERROR("Target Creation Error",e);
			} catch (IllegalAccessException e) {
				ERROR("Target Creation Error",e);
			}
			if ( t == null ) {
				openAll = false;
				FATAL("Target Creation Error");
				break;
			}

			if ( t.open( t.getTimeout() ) < 0 ) {
				FATAL(" target["+chnnlnm+"] open error!!" );
				t = null;
				openAll = false;
				break;
			}
			else {
				// 리셋시간/리셋값 설정
				mLastReset = System.currentTimeMillis();
				// Zeroing key index 0 and setting mLastReset to now means the first counter reset
				// in doDispatch comes resetInterval ms after the last target opened.
				t.setCounter( 0, 0L );
				
				// 셀렉타에 추가함
				mSelector.addTarget(t);
				INFO(" target["+chnnlnm+"] open ok." );
				
				// 비정상 종료로 남은 쓰기 트랜잭션을 롤백함
				if ( t.stat() != XTarget.KEYIDX_MASTER ) {
					t.writeRollback();
					WARN("잔류 트랜잭션 롤백.");
				}

			}
		}
		
		if ( (openAll == false) || (mSelector.size() == 0 ) ) {
			FATAL(" targets open failed.");
			_rdr.close();
			_rdr = null;
			mSelector.clear();
			return -1;
		}
		
		// 로그 파일 생성
		if ( log != null && !log.equals("") ) {
			try {
				Class lcls =  Class.forName(logCls);
				mTargetLog = (XTarget) lcls.newInstance();
				mTargetLog.init( log );
			} catch (ClassNotFoundException e) {
				ERROR("SelectorClass NotFound",e);
			} catch (InstantiationException e) {
				ERROR("Selector Creation Error",e);
			} catch (IllegalAccessException e) {
				ERROR("Selector Creation Error",e);
			}

			if ( mTargetLog == null ) {
				FATAL(" LogTarget ["+log+"] creation error.");
				openAll = false;
				_rdr.close();
				_rdr = null;
				mSelector.clear();
				return -1;
			}

			if ( mTargetLog.open( mTargetLog.getTimeout() ) != 0 ) {
				FATAL(" LogTarget ["+log+"] open error.");
				openAll = false;
				_rdr.close();
				_rdr = null;
				mSelector.clear();
				return -1;
			}
			INFO(" LogTarget ["+log+"] open ok.");
		}
		
		return 0;
	}
	
	@Override
    public int doClear() {
		// Each resource is released only when present and its field is then nulled, so fields
		// already null are skipped.
		if ( _rdr != null ) {
			_rdr.close();
			_rdr = null;
		}
		if ( mSelector != null ) {
			mSelector.clear();
			mSelector = null;
		}
		if ( mTargetLog != null ){
			mTargetLog.close();
			mTargetLog = null;
		}
		
		return 0;
	}
}
