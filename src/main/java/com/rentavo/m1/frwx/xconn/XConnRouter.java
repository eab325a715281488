/*
 * Moves messages from one source queue to a set of target queues, one message per doDispatch call,
 * under read and write transactions on both sides. doInit builds the selector, mapper, source,
 * targets and optional log targets by reflection from properties; doDispatch marks a source
 * message, maps it, picks a target, writes it, then commits both sides or rolls the read back;
 * doClear closes them. Messages that cannot be mapped or delivered are written to a log target
 * before the source read is committed, and a failed log write ends the process. doRecall runs from
 * each dispatch pass to move pending messages off a target channel that has stopped responding.
 */
package com.rentavo.m1.frwx.xconn;

import com.rentavo.m1.frwx.message.MSG_FWXHEADER;
import com.rentavo.m1.frwx.message.MSG_FWXREQUEST;
import com.rentavo.m1.frwx.xconn.target.IPCMultiSource;
import com.rentavo.m1.frwx.xconn.target.VoidTarget;
import com.rentavo.m1.ipc.IPCAlert;
import com.rentavo.m1.ipc.IPCFunctions;
import com.rentavo.m1.util.TimeTool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Scanner;

import org.apache.log4j.Logger;

public class XConnRouter extends XAbstractRouter
{

	/**
	 * Source read with mark, commit and rollback; created in doInit from source.class and set to
	 * null on open failure and in doClear.
	 */
	XSourceEx _rdr = null;
	XMessageMapper mMap = null;

	/**
	 * Holds the targets added in doInit and is asked for selection, the validated target list and
	 * counter resets.
	 */
	XSelector mSelector = null;

	/**
	 * Log target; stays null when the "log" property is empty, and every failure path then skips
	 * the log write and just commits or rolls back.
	 */
	XTarget mTargetLog = null;
	
	/**
	 * Read buffer sized to the source's getMsgMax in doInit; doDispatch fills it with spaces
	 * before each read, so bytes past readBytes are 0x20.
	 */
	byte[] _data = null; 	
	/**
	 * Console input read only by the debugging prompts in doDispatch.
	 */
	Scanner scanner = new Scanner(System.in); 

	boolean bRecallEnable = false;

	/**
	 * Recall timings in milliseconds; tRecallDeadOut is divided by 1000 for isAlive, so 60000 is
	 * passed as 60.
	 */
	long tRecallCheckInterval = 3000;
	long tRecallDeadOut = 60000;

	/**
	 * Time of the last recall scan; an unforced recall runs only when at least
	 * tRecallCheckInterval ms have passed since it.
	 */
	long tRecallCheckLast = System.currentTimeMillis();
	
	/**
	 * Comma separated target names that recall scans skip; doInit splits and trims it into
	 * sUnrecallQueueArr.
	 */
	String sUnrecallQueue = "";
	String[] sUnrecallQueueArr;


	/**
	 * Last time every target counter was reset with setCounter(-2, 0); doDispatch repeats the
	 * reset once resetInterval ms have passed.
	 */
	long mLastReset = 0;

	/**
	 * When true, a delivered message is written to the log target only if its header error code is
	 * neither "00" nor two spaces.
	 */
	boolean bIgnoreNormalAcceptLog = false;
	
	/**
	 * Tow-away tracking: first 20 source bytes of the last mapped message, when that key was first
	 * seen, and how many passes in a row have seen it.
	 */
	String mLastMappedKey = "";
	long   mLastMappedTime = 0;
	long   mMappingRetried = 0;
	
	/**
	 * Zero turns tow-away off; otherwise a key that keeps reappearing for at least this many ms is
	 * stamped with TOWED_CTRCT, logged and removed.
	 */
	int     towAwayInterval = 0;
	static final byte[] TOWED_CTRCT = "NEEDTORTRY".getBytes();		
	
	/**
	 * When on, the target last written for a receiver key is reused for that key while the entry
	 * is younger than preserveRcvDuration ms.
	 */
	boolean preserveRcvOrder = false;
	int     preserveRcvMax = 15000;
	int     preserveRcvDuration = 30000;
	
	/**
	 * Insertion-ordered, so trimming removes the earliest inserted keys first; putting an existing
	 * key again keeps its old position.
	 */
	LinkedHashMap<String,Targeted> orderedRcvs 
				= new LinkedHashMap<String,Targeted>(preserveRcvMax);
	/**
	 * Target name to its own log target, built from dbx4targets "name:log" pairs; null unless that
	 * property is set.
	 */
	Hashtable<String,XTarget> mapDbx4Targets = null;
	int resetInterval = 30000;
	int targetTimeout = 2000;
	/**
	 * Cleared when the operator answers "i", which stops both debugging prompts for the rest of
	 * the run.
	 */
	boolean allowDebugRollback = true;
	Logger logger = Logger.getLogger("m1transaction");

	public XConnRouter(String tagName)
	{
		super(tagName);
	}

	/**
	 * Returns the remembered target when its entry was written within preserveRcvDuration ms, else
	 * "". With 30000 ms and an entry written 31000 ms ago, the entry is removed and "" returned,
	 * so the caller falls back to the selector.
	 */
	public String getLattestTargeted(String key) {
		Targeted v = orderedRcvs.get(key);
		if (v != null) {
			if (System.currentTimeMillis() - v.written 
					<= preserveRcvDuration)
				return v.target;
			else {
				orderedRcvs.remove(key);
				return "";
			}
		} 
		return "";
	}
	
	/**
	 * Evicts earliest inserted keys while the size exceeds preserveRcvMax, then stores the new
	 * entry; since the check runs before the put, a new key can leave preserveRcvMax + 1 entries,
	 * e.g. 15000 grows to 15001.
	 */
	public void setLattestTargeted(String key, String targetName) {
		while(orderedRcvs.size() > preserveRcvMax) {
			orderedRcvs.remove(
					orderedRcvs.keySet().iterator().next()
			);
		}
		Targeted v = new Targeted();
		v.target = targetName;
		v.written = System.currentTimeMillis();
		orderedRcvs.put(key,v);
		
	}
	
	/**
	 * Returns 1 when a message left the source (delivered, or logged and removed), 0 when idle,
	 * retried later or removed without delivery, -1 on a read error or log failure, and -303 after
	 * a rollback asked for by the debug prompt or by mapper error code -10.
	 */
	@Override
	public int doDispatch()  
	{		
		int r = 0;
		boolean written = false;
		XTarget targetWritten = null;
		_rdr.touch(); 
		// With no valid target at all the source is not read, so the message stays queued; the one
		// second sleep keeps this loop from spinning.
		if (!mSelector.validTargetsFor(null).hasNext()) {
			try {
				DEBUG("활성 대상큐가 없음."); 
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();  
				Thread.currentThread().interrupt();
			}
			return 0;
		}

		doRecall(false); 
		
		// Marked reads left from an earlier pass are rolled back so readMark starts with nothing
		// pending.
		r = _rdr.readMarkedCount();

		if (r > 0) {
			_rdr.readRollback(); 
			WARN("잔류 트랜잭션 롤백(read).");
		}
		
		// Marks one message; 0 means nothing arrived within the source timeout, and the idle time
		// is used for a forced recall.
		r = _rdr.readMark(1,_rdr.getTimeout());
		if (r == 0 ) {
			doRecall(true);
			return 0; 
		} 
		else if (r < 0) {
			ERROR("readMark error " + r);
			return -1;
		}

		Arrays.fill(_data,(byte)0x20);
		int readBytes = _rdr.readMarked(0, _data, 0, _data.length);
		
		// A marked message that yields no bytes is committed, which drops it instead of reading it
		// again forever.
		if(readBytes <= 0)
		{
			_rdr.readCommit(1, true);
			WARN("FAILED readMarked. Message Removed.");
			return 0;
		}
		
		Iterator<XTarget> itr = null;
		if (System.currentTimeMillis() - mLastReset > resetInterval) {
			itr = mSelector.targets();
			while(itr.hasNext()) {
				itr.next().setCounter(-2, 0);
			}
			mLastReset = System.currentTimeMillis();
		}

		// The mapper receives the raw buffer and the selector and fills mapped, selectKey,
		// specifiedTarget and errCode.
		XMessage xm = new XMessage();
		xm.src = _data;
		xm.srcStart = 0;
		xm.srcLength = readBytes;
		xm.srcQ = _rdr.getName();
		xm.targetSelector = mSelector;
		boolean mapOk = false;
		
		try {
			mapOk = mMap.mapMessage(xm);
			// Error code -9 without an exception also replaces the mapped bytes with a generated
			// error request through mapException.
			if (xm.errCode == -9) {
				mapException(xm,"mapMessage(xm)");
			}
		} catch (Exception  ex) {
			xm.errCode = -9;
			mapException(xm,ex.getMessage());
			if (xm.mmResult.format == null)
				ERROR("맵핑 예외:",ex);
			else 
				ERROR("맵핑 예외:UID " + xm.mmResult.format.uid 
						+ " "+ xm.mmResult.format.formatString + 
						" 전문:" + new String(_data,0,readBytes), ex);
		}
		
		if(!mapOk)
		{
			logger.info("["+new String(xm.src,0,20)+"] 분배오류  r="+ xm.errCode );
			
			// Debug answer "y" rolls the read back and returns -303 so the same message is read
			// again.
			if (debugging && (allowDebugRollback))
			{
				System.out.print("\n\n맵핑결과(" + (mapOk) + ") " + "큐데이터를 롤백(재처리) 하시겠습니까?[y|n|i] ");
    
				String opt = scanner.next();
				if(opt.trim().toLowerCase().equals("y"))
				{
					_rdr.readRollback();
					System.out.print("분배큐 데이터를 롤백하였습니다.");
					return -303;
				} else if (opt.trim().toLowerCase().equals("i")) {
					allowDebugRollback = false;
					System.out.print("앞으로는 무시하고 계속진행합니다.");
				}
			}    
			
			// Error code -10 keeps the message in the source for a later pass instead of logging
			// and removing it.
			if ( xm.errCode == -10 ) {
				_rdr.readRollback(); 
				return -303;				
			}
			
			// The log target is the one mapped to specifiedTarget, else mTargetLog; on a failed
			// write the read is rolled back before exit, so the message is not removed.
			if (mTargetLog != null) {
				XTarget t = null;
				if (mapDbx4Targets != null) {
					t = mapDbx4Targets.get(xm.specifiedTarget);
				}
				if (t == null)
					t = mTargetLog;
				int r3 = t.writeOne(xm,t.getTimeout()); 
				logger.info("["+new String(xm.src,0,20)+"] DBX쓰기 "+t.getName()+ " r=" + r3);
					
				if (r3 < 0) {
					_rdr.readRollback(); 
					FATAL("1.DBX["+t.getName()+"] 쓰기 실패(" + r3 + ").시스템 중지.");
					System.exit(-1);
					return -1;
				}
			}
			_rdr.readCommit(1, true);
			if (xm.mapped != null) {
				ERROR("메시지 분배오류(r=" + xm.errCode 
						+ " ERR=" + MSG_FWXHEADER.getErrCd(xm.mapped,xm.mapStart)
						+") input:"
				+ new String(xm.src,0,xm.srcLength));
			} else {
				ERROR("메시지 맵핑오류(r=" + xm.errCode + ") input:"
						+ new String(xm.src,0,xm.srcLength)
				);
			}
			return 0;
		
		} else {			
			// When the mapper passed the source through unchanged, the mapped range is set to the
			// source range.
			if (xm.src == xm.mapped) {
				xm.mapStart = xm.srcStart;
				xm.mapLength = xm.srcLength;
			}
			
			// A key reappears after an earlier pass rolled its message back. With 10000 ms, a key
			// first seen at 0 counts retries at 4000 and 8000, and at 10000 or later the message
			// is towed; a different key resets the tracking.
			if (towAwayInterval > 0) { 
				String mappedKey = new String(xm.src,xm.srcStart,20); 
				long   tnow = System.currentTimeMillis(); // 현재 
				
				if(mappedKey.equals(mLastMappedKey)) {
					if(tnow - mLastMappedTime >= towAwayInterval) {
						if (mTargetLog != null) {
							xm.errCode = -9;
							// Ten bytes are copied at absolute offsets 68 and 296 of the mapped
							// array, not relative to mapStart, so it must be at least 306 bytes
							// long.
							System.arraycopy(TOWED_CTRCT, 0, xm.mapped, 68, 10);
							System.arraycopy(TOWED_CTRCT, 0, xm.mapped, 296, 10);
							int r3 = mTargetLog.writeOne(xm,mTargetLog.getTimeout());   // !! idx 68 계약번호 
							logger.info("["+new String(xm.src,0,20)+"] DBX쓰기 "+mTargetLog.getName()+ " r=" + r3);
							if (r3 < 0) {
								FATAL("1. DBX WRITE FAILED.SYSTEM EXIT(ERROR CODE="+r3+")");
								System.exit(-1);
								return 0;
							}
						}
						_rdr.readCommit(1, true); // !! 메시지 제거
						// Sender and transaction code are read from source offsets 32 and 42, ten
						// bytes each, only for the error text and alert.
						String sndr = new String(xm.src,xm.srcStart+32,10);
						String trcd = new String(xm.src,xm.srcStart+42,10);
						String emsg = "분배 불가 메시지 제거 id:" + mappedKey + " sndr:" + sndr + " trcd:" + trcd + " 분배시도:" + mMappingRetried + "회";
						ERROR(emsg);
						IPCAlert.alertWithInterval(super.getConfigTag(), emsg + " - 설정값("+towAwayInterval+"ms)");
						return 1;
						
					} else {
						mMappingRetried++;
					}
				} else {
					mLastMappedKey = mappedKey; mLastMappedTime = tnow;
					mMappingRetried = 1;
				}				
			}
		}
		
		// Null means no target accepts this message under its selectKey.
		XTarget targetSel = mSelector.selectFor(xm,xm.selectKey);
		
		if(targetSel == null)
		{
			logger.info("["+new String(xm.src,0,20)+"] 가용 에이전트 없음  r="+ xm.errCode );
			
			Long backoffed = IPCMultiSource.choosedSourceBackoffStart.get();
			int penalty = _rdr.penalty();
			
			// Drops the message when dropMaxBackoff is set and either the previous message was
			// already dropped this way (penalty 1) or backoff began more than dropMaxBackoff ms
			// ago; with 60000, a backoff started 61000 ms ago drops it.
			if ( _rdr.dropMaxBackoff() > 0  
			&&	(
					// penalty 혹은 설정시간 초과
					(_rdr.penalty() == 1 || (
							backoffed != null 
							&& backoffed > 0 
							&& System.currentTimeMillis() - backoffed > _rdr.dropMaxBackoff()
							)) 
				)
			) {
				// Penalty 1 makes later unselectable messages drop at once, until a successful
				// selection clears it below.
				_rdr.penalty(1);
				if (mTargetLog != null) {
					xm.errCode = 9;
					XTarget t = null;
					if (mapDbx4Targets != null) {
						t = mapDbx4Targets.get(xm.specifiedTarget);
					}
					if (t == null)
						t = mTargetLog;
					int r3 = t.writeOne(xm,t.getTimeout()); 
					logger.info("["+new String(xm.src,0,20)+"] DBX쓰기 "+t.getName()+ " r=" + r3);
						
					if (r3 < 0) {
						_rdr.readRollback();
						FATAL("2.DBX["+t.getName()+"] 쓰기 실패(" + r3 + ").시스템 중지.");
						System.exit(-1);
						return -1;
					}
				}

				// penalty was captured before being set to 1, so it tells a repeated failure from
				// a first one.
				if (penalty != 0) //첫실패가 아님 (연속실패임)
					ERROR("백오프(롤백) 패널티에 의한 \"연속실패\" 중계사 발송불가..버림옵션 켜짐("+
							_rdr.getName() + ".dropMaxBackoff=" + _rdr.dropMaxBackoff() + ")" +
							" " + new String(_data,0,_data.length>100?100:_data.length)
					);
				else
					ERROR("백오프(롤백)  \"최초실패\" 한계시간("+ _rdr.getName() + ".dropMaxBackoff=" + _rdr.dropMaxBackoff() + ") " 
							+"초과 중계사 발송불가.." +
							new String(_data,0,_data.length>100?100:_data.length)
					);
					
				_rdr.readCommit(1, true);
				return 1;
			}
			// With no specified target the read is rolled back and retried after 300 ms; with one,
			// the message is logged with code 9 and removed.
			if (xm.specifiedTarget.length() == 0) {
				_rdr.readRollback();
				try{
					DEBUG("수용가능  대상큐가 없음.");
					Thread.sleep(300);
				} catch(InterruptedException e) {
					e.printStackTrace();
					Thread.currentThread().interrupt();
				}
				return 0;
			}
			
			if (mTargetLog != null) {
				xm.errCode = 9;
				XTarget t = null;
				if (mapDbx4Targets != null) {
					t = mapDbx4Targets.get(xm.specifiedTarget);
				}
				if (t == null)
					t = mTargetLog;
				int r3 = t.writeOne(xm,t.getTimeout()); 
				logger.info("["+new String(xm.src,0,20)+"] DBX쓰기 "+t.getName()+ " r=" + r3);
				if (r3 < 0) {
					_rdr.readRollback(); 
					FATAL("3.DBX["+t.getName()+"] 쓰기 실패(" + r3 + ").시스템 중지.");
					System.exit(-1);
					return -1;
				}
			}
			_rdr.readCommit(1, true);
			ERROR("지정 중계사 발송불가.." + new String(_data,0,_data.length>200?200:_data.length));
			return 1;
		}

		// A successful selection ends the drop streak started by the penalty.
		if (_rdr.penalty() == 1) 
			_rdr.penalty(0);
		
		// Set to false when order preservation pins a target, so a failed write is not retried on
		// other targets.
		boolean allowNextTargetSelecting = true;
		// 보장선택
		if (preserveRcvOrder) {
			//보장수신 
			String rcvKey = new String(xm.mapped,xm.mapStart + 100 + 107,16).trim();
			String tgtLasttest = getLattestTargeted(rcvKey);
			// The remembered target is used only if it is still among the validated targets;
			// otherwise the selector's choice stands.
			if (!tgtLasttest.equals("")) {
				//보장수신  대상큐가 발견되었으므로, 우선대상으로 삼는다.
				itr = mSelector.validatedTargets();
				while(itr.hasNext()) {
					XTarget target = itr.next();
					if (target.getName().equals(tgtLasttest)) {
						targetSel = target;
						allowNextTargetSelecting = false;
						DEBUG("순서보장선택 " + rcvKey + " to " + target.getName() + " tot=" + orderedRcvs.size() +"/" + preserveRcvMax ); 
						break;
					}
				}
			}
		}
		// 0 means written; -100 means the target refuses this message, which is handled as
		// undeliverable below.
		r = targetSel.writeMark(xm,targetTimeout);
		
		logger.info("["+new String(xm.src,0,20)+"] 분배 "+targetSel.getName()+ " r=" + r);
		
		if (debugging && (allowDebugRollback))
		{
			System.out.print("\n\n발송큐 쓰기 결과(" + (r==0) + ") " + "큐데이터를 롤백(재처리) 하시겠습니까?[y|n|i] ");
    
			String opt = scanner.next();
			if(opt.trim().toLowerCase().equals("y"))
			{
				// A target write is rolled back only when one was actually made (r == 0), then the
				// source read.
				if (r == 0) {
					int wr = targetSel.writeRollback();
					System.out.println("발송큐 데이터를 롤백하였습니다.("+ wr+")");
				}
				_rdr.readRollback();
				System.out.println("분배큐 데이터를 롤백하였습니다.");
				return -303;
			} else if (opt.trim().toLowerCase().equals("i")) {
				allowDebugRollback = false;
				System.out.print("앞으로는 무시하고 계속진행합니다.");
			}
		} 
    
    
		if (r == 0) {
			written = true;
			targetWritten = targetSel;
		} else {
			// A refused message is logged with code -9 and removed, without trying the other
			// targets.
			if( r==-100 ) {
				if (mTargetLog != null) {
					xm.errCode = -9;
					int r3 = mTargetLog.writeOne(xm,mTargetLog.getTimeout()); 
					logger.info("["+new String(xm.src,0,20)+"] DBX쓰기 "+mTargetLog.getName()+ " r=" + r3);
					if (r3 < 0) {
						FATAL("3. DBX WRITE FAILED.SYSTEM EXIT(ERROR CODE="+r3+")");
						System.exit(-1);
						return 0;
					}
				}
				_rdr.readCommit(1, true);
				ERROR("대상큐 수용불가 전문 ." + new String(_data,0,_data.length>200?200:_data.length));
				return 1;
			}	
			WARN("선택 대상큐에 쓰지 못했습니다." + targetSel.getName() + "["+r+"]");
		}
			
		
		if(!written && allowNextTargetSelecting) // 2차 큐에 쓸것을 시도..
		{
			// Each other validated target is tried in order; unlike the first choice, any result
			// of 0 or more counts as written.
			itr = mSelector.validatedTargets();
			while(itr.hasNext()) { 	
				XTarget target = itr.next();				
				if (target == targetSel) 
					continue;
				int r2 = target.writeMark(xm,targetTimeout);
				if (r2 >= 0) {
					written = true;
					targetWritten = target;
					INFO("후처리 대상큐[" + target.getName()+" <- " + targetSel.getName() + "]"
							+"에 썼습니다.");
					break;
				}
				WARN("후처리 선택 대상큐[" + target.getName()+" <- " + targetSel.getName()+ "]"
				+" 에 쓰지 못했습니다.ret=" +r2);
				
			}			
		}

		// After endMessage and recording the receiver order, the target write is committed before
		// the source read, so a failure between them leaves the message in both queues rather than
		// in neither.
		if (written) {
			mMap.endMessage(xm);
			
			if (preserveRcvOrder) {
				String rcvKey = new String(xm.mapped,xm.mapStart + 100 + 107,16).trim();
				setLattestTargeted(rcvKey,targetWritten.getName());
			}
			
			// The error code is read at offset 0 of the mapped array, not at mapStart.
			String errcd = MSG_FWXHEADER.getErrCd(xm.mapped, 0); 
			if( mTargetLog != null 
				&& ( 
					!bIgnoreNormalAcceptLog  
					|| (!(errcd.equals("00") || MSG_FWXHEADER.getErrCd(xm.mapped, 0).equals("  ")) ) )
			) {
				XTarget t = null;
				if (mapDbx4Targets != null) {
					// Log target is looked up by the name of the target actually written, which
					// may be a fallback target.
					t = mapDbx4Targets.get(targetWritten.getName());
				}
				if (t == null)
					t = mTargetLog;
				int r3 = t.writeOne(xm,t.getTimeout());
				logger.info("["+new String(xm.src,0,20)+"] DBX쓰기 "+t.getName()+ " r=" + r3);
				if (r3 < 0) {
					_rdr.readRollback(); 
					FATAL("4.DBX["+t.getName()+"] 쓰기 실패(" + r3 + ").시스템 중지.");
					System.exit(-1);
					return -1;
				}
				targetWritten.writeCommit();				
				_rdr.readCommit(1, false);
				return 1;
			}
			targetWritten.writeCommit();
			
			_rdr.readCommit(1, false);
			
			return 1;
		}

		// write 실패한경우에만 이쪽으로 빠진다.
		_rdr.readRollback();
		return 0;
	}

	/**
	 * Builds an F_REQ header and an "S" type request from the source header at offset 0, with the
	 * error code in the header, exMsg as content and filler values elsewhere, then replaces
	 * xm.mapped with the new array and returns its length.
	 */
	protected int mapException(XMessage xm, String exMsg) {
		MSG_FWXHEADER hdr = new MSG_FWXHEADER();
		hdr.fromMessage(xm.src, 0); 
		MSG_FWXREQUEST req =  null;

		hdr.setFTrnCd("F_REQ");
		req = new MSG_FWXREQUEST();        
		req.setCodeMsgType("S");

		hdr.setCtntLen(""+req.getSize());
		hdr.setErrCd(""+ xm.errCode);
		hdr.setCntrctTrgt("XXXXXXXXXX");
		hdr.setYmdHmsCrt(TimeTool.ymdhms());
		req.setEncoding("EUC-KR");
		req.setSeqLocal(hdr.getSeqLocal()); 
		req.setAvailableBetween("000000000000");
		req.setCntrctAssign("XXXXXXXXXX");
		req.setMsgCtnt(exMsg);
		req.setTelnoRcv("00000000000");
		req.setTelnoSnd("00000000000");
		req.setTelnoRply("00000000000");
		req.setYmdHmsRcv(hdr.getYmdHmsCrt());
		req.setYmdHmsReq(hdr.getYmdHmsCrt());

		byte[] data = new byte[hdr.getSize() + req.getSize()];
		hdr.toMessage(data, 0);
		req.toMessage(data, hdr.getSize());
		xm.mapped = data;
		xm.mapStart = 0;
		xm.mapLength = data.length; 
		return xm.mapLength;
	}
	/**
	 * Steps run in order selector, mapper, source, buffer, targets, log; a reflection failure is
	 * only logged and then caught by the null check after it, so any failure returns -1, and
	 * target or log failure closes the source and clears the selector.
	 */
	@Override
	public int doInit() {
		String source = getProperty("source", "");
		String sourceCls = getProperty("source.class", "PleseSpecifyTheClass");
		
		String selCls = getProperty("selector.class", "PleseSpecifyTheClass");  
		String mmapCls = getProperty("mapper.class", "PleseSpecifyTheClass");  
		String targetCls = getProperty("target.class", "PleseSpecifyTheClass");
		String targets = getProperty("targets", "");
		String logCls = getProperty("log.class", "");
		String log = getProperty("log", "");
		
		
		// waitOnError is set to 0 for this source class, whose backoff replaces the sleep on
		// error.
		if (sourceCls.equals("com.rentavo.m1.frwx.xconn.target.IPCMultiSource")) {
			System.out.println(">>>> 중요! IPCMultiSource 소스의 경우,exp backoff가 지원되므로, 에러시 sleep을 해제합니다.");
			waitOnError = 0;
		}
		
		resetInterval =  getProperty("resetInterval", resetInterval); 
		
		targetTimeout = getProperty("targetTimeout", targetTimeout);
		
		preserveRcvOrder =  getProperty("preserveRcvOrder",preserveRcvOrder);
		preserveRcvMax =  getProperty("preserveRcvMax",preserveRcvMax);
		preserveRcvDuration = getProperty("preserveRcvDuration",preserveRcvDuration);
		
		bRecallEnable = getProperty("recallEnable", bRecallEnable);
		
		tRecallCheckInterval = getProperty("recallCheckInterval", (int)tRecallCheckInterval);
		tRecallDeadOut = getProperty("recallDeadOut", (int)tRecallDeadOut);
		
		sUnrecallQueue = getProperty("unrecallQueue", sUnrecallQueue);
		if(sUnrecallQueue != null) {
			sUnrecallQueueArr = sUnrecallQueue.split(",");
			for(int i = 0, m = sUnrecallQueueArr.length; i < m; i++) {
				sUnrecallQueueArr[i] = sUnrecallQueueArr[i].trim();
			}
		}
		
		bIgnoreNormalAcceptLog = getProperty("ignoreNormalAcceptLog", bIgnoreNormalAcceptLog);
		
		towAwayInterval = getProperty("towAwayInterval", towAwayInterval);

		// Both targets and source must be non-empty; nothing has been created yet at this point.
		if (targets.equals("")) {FATAL("No target is set.");return -1;}  
		if (source.equals("")) {FATAL("No source is set.");return -1;}
		
		
		try {
			Class scls = Class.forName(selCls);
			mSelector = (XSelector)scls.newInstance(); 
		} catch (ClassNotFoundException e) {
			ERROR("SelectorClass NotFound",e);
		} catch (InstantiationException e) {
			ERROR("Selector Creation Error",e);
		} catch (IllegalAccessException e) {
			ERROR("Selector Creation Error",e);
		}
		
		if (mSelector == null) return -1;
		
		try {
			Class mmcls = Class.forName(mmapCls);
			mMap = (XMessageMapper)mmcls.newInstance();
			
			String mdef = getProperty("msgmap", "plese set the map xml file.");
			if(!mMap.initialize(mdef)) {
				FATAL("Mapper Definition Load Error[ " + mdef +"]");
				return -1;
			}
		} catch (ClassNotFoundException e) {
			ERROR("MapperClass NotFound",e);
		} catch (InstantiationException e) {
			ERROR("Mapper Creation Error",e);
		} catch (IllegalAccessException e) {
			ERROR("Mapper Creation Error",e);
		}
		
		if (mMap == null) return -1;
		
		
		try {
			Class srcCls = Class.forName(sourceCls);
			_rdr = (XSourceEx)srcCls.newInstance(); 
		} catch (ClassNotFoundException e) {
			ERROR("SourceClass NotFound",e);
		} catch (InstantiationException e) {
			ERROR("Source Creation Error",e);
		} catch (IllegalAccessException e) {
			ERROR("Source Creation Error",e);
		}
		
		if (_rdr == null) { 
			return -1;			
		}
		

		_rdr.init(source); 
		if ( _rdr.open(_rdr.getTimeout())  < 0 ) { 
			
			_rdr = null;
			FATAL("Source[" + source + "] open error.");
			return -1;
		}

		INFO(" source[" + source + "] open ok.");
		
		_data = new byte[_rdr.getMsgMax()]; 
		
		String[] chnnlNames = targets.split(",");
		
		// A list made only of commas, such as ",", splits into zero names and fails here.
		if(chnnlNames.length == 0)
		{
			_rdr.close();
			return -1;
		}
		
		boolean openAll = true;
		// The first target that cannot be created or opened stops the loop and clears openAll, so
		// no partial target set is kept.
		for (int i = 0 ; i < chnnlNames.length; i++) {
			String chnnlnm = chnnlNames[i].trim();
			
			XTarget t = null;
			
			try {
				Class tcls = Class.forName(targetCls);
				t = (XTarget)tcls.newInstance();  
				t.init(chnnlnm);
			} catch (ClassNotFoundException e) {
				ERROR("TargetClass NotFound",e);
			} catch (InstantiationException e) {
				ERROR("Target Creation Error",e);
			} catch (IllegalAccessException e) {
				ERROR("Target Creation Error",e);
			}
			
			
			if (t == null) { 
				openAll = false;
				FATAL("Target Creation Error");
				break;
			}
			if (t.open(t.getTimeout())  < 0) {
				FATAL(" target[" + chnnlnm + "] open error!!");
				t = null;
				openAll = false;
				break;
			}
			
			mLastReset = System.currentTimeMillis();
			t.setCounter(-2, 0);
			mSelector.addTarget(t);
			INFO(" target[" + chnnlnm + "] open ok.");

			// A target whose stat() is 5 or 6 has a write transaction pending from earlier, which
			// is rolled back at startup.
			if (t.stat() == 5 || t.stat() == 6) {
				t.writeRollback();
				WARN("잔류 트랜잭션 롤백."+t.getName());
			}
		}
		
		if (openAll 
				&& mSelector.size() != 0 
		) 
		{
			
			if (log != null && !log.equals("")) {
				try {
					Class lcls = Class.forName(logCls);
					mTargetLog = (XTarget)lcls.newInstance();
					mTargetLog.init(log);
					//special target
					String dbx4targets = getProperty("dbx4targets","").trim();
					if (!dbx4targets.equals("")) {
						INFO(">>>>>> 주의 : dbx4targets(TARGET별 DBX)가 설정됨( " + dbx4targets + " ) <<<<<<");
						mapDbx4Targets = new Hashtable<String,XTarget>();
						String[] t2ds = dbx4targets.split(",");
						for(String t2d : t2ds) {
							String[] pair = t2d.trim().split(":");
							if (pair.length == 2
								&& pair[0].trim().length() > 0 
								&& pair[1].trim().length() > 0
							) {
								XTarget ti = pair[1].trim().equals("void") ? new VoidTarget() : (XTarget)lcls.newInstance();
								ti.init(pair[1].trim());
								ti.open(ti.getTimeout());
								mapDbx4Targets.put(pair[0].trim(), ti);
								INFO(" dbx4targets: TARGET " + pair[0] + "에  DBX " + pair[1] + " 가 맵핑됨.");
							}
						}
					}
				} catch (ClassNotFoundException e) {
					ERROR("LogClass NotFound",e);
				} catch (InstantiationException e) {
					ERROR("Log Creation Error",e);
				} catch (IllegalAccessException e) {
					ERROR("Log Creation Error",e);
				} 
				
				if (mTargetLog == null) {
					INFO(" LogTarget [" + log + "] creation ok.");
					openAll = false;
					_rdr.close();
					_rdr = null;
					mSelector.clear();
					return -1;
				}
				// Any nonzero open result fails startup and releases the source and targets.
				if (mTargetLog.open(mTargetLog.getTimeout()) != 0 ) {
					FATAL(" LogTarget [" + log + "] open error.");
					openAll = false;
					_rdr.close();
					_rdr = null;
					mSelector.clear();
					return -1;
				} else {
					INFO(" LogTarget [" + log + "] open ok.");
				}
			}
			
			return 0;
		}
		
		
		FATAL(" targets open failed.");
		_rdr.close();
		_rdr = null;
		mSelector.clear();
		return -1;
	}

	/**
	 * Closes the source, clears the selector and closes the main log target, nulling each so a
	 * second call does nothing.
	 */
	@Override
	public int doClear() {
		if(_rdr != null)
		{
			_rdr.close();
			_rdr = null;
		}
		
		if(mSelector != null)
		{
			mSelector.clear();
			mSelector = null;
		}
		
		if (mTargetLog != null) {
			mTargetLog.close();
			mTargetLog = null;
		}
		return 0;
	}
	
	/**
	 * Uses the per-message recall when the mapper is an XMessageRecaller reporting hasImplemented,
	 * otherwise the batch recall.
	 */
	public int doRecall(boolean forceRun) {
		if (mMap instanceof XMessageRecaller 
				&& ((XMessageRecaller)mMap).hasImplemented()) {
			return doRecallEx(forceRun);
		} else {
			return doRecallAnyway(forceRun);
		}
	}
	
	/**
	 * Moves messages one at a time from a non-responding target channel to live ones, remapping
	 * each through the recaller and committing each move separately. Always returns 0; errors are
	 * only logged.
	 */
	public int doRecallEx(boolean forceRun) {
		if (!bRecallEnable) {
			return 0;
		}
		if (!forceRun) {
			if (System.currentTimeMillis() - tRecallCheckLast < tRecallCheckInterval) 
			return 0;
		}
		
		if (mSelector == null)  return 0;
		
		XTarget tDead = null;
		XTarget tAlive = null;
		int cDead = -1;
		int cAlive = -1;
		
		ArrayList<XTarget> targetsToMove = new ArrayList<XTarget>();
		try {
			tRecallCheckLast = System.currentTimeMillis();
			Iterator<XTarget> targets =  mSelector.targets();
			long maxRatio = -1;
			// Live channels (isAlive positive and ratio not negative) are collected; a channel
			// that is not alive and still holds messages becomes the dead one, the last such
			// channel winning, and is removed from the live list.
			while (targets != null && targets.hasNext()) {
				XTarget t = targets.next(); 

				String targetQName = t.getName();
			
				//unrecall 대기열 건너뜀.

				boolean isSkip = false;
				
				if(sUnrecallQueue != null) {
					for(String unrecallQueueItem : sUnrecallQueueArr) {
						if(unrecallQueueItem.equals(targetQName)) {
							isSkip = true;
						}
					}
				}
				
				if(isSkip) {
					continue;
				}
				
				int channel = IPCFunctions.channelByName(targetQName);
				if (channel < 0) {
					continue;
				} 
				long ratio = IPCFunctions.ratio(channel,0);
				//Recall 대상 큐가 딱히 없을 경우. (모두 정상일 경우)
				if(IPCFunctions.isAlive(channel,0,(int)tRecallDeadOut/1000) > 0 && ratio >= 0 
				){
					//가용큐는 모두 대상에 포함한다.
					targetsToMove.add(t);
				}
				//Recall 대상 큐가 있을 경우.
				if (IPCFunctions.isAlive(channel,0,(int)tRecallDeadOut/1000) <= 0 
					&& IPCFunctions.getCount(channel) > 0)	
				{
					tDead = t;
					
					targetsToMove.remove(t);
				} 
			}
			
			if (tDead == null || targetsToMove.size() == 0) {
				return 0;
			}			
			
			cDead = IPCFunctions.channelByName(tDead.getName());
			
			long t0 = System.currentTimeMillis();
			// Marks up to the dead channel's whole block count for recall, so every pending
			// message is a candidate.
			int toRecall = IPCFunctions.recallMark(cDead,IPCFunctions.countOfBlocks(cDead),0);
			
			if (toRecall <= 0) {
				INFO("RecallEx 대상 추출 실패("+IPCFunctions.countOfBlocks(cDead)+"="+toRecall+") " + tDead.getName());
				return 0;
			}			
			boolean bOk = true;
			int sz = IPCFunctions.sizeOfData(cDead);
			for(int m = 0; m < toRecall;m++) { 
				bOk = true;
				byte[] msg = new byte[sz];
				Arrays.fill(msg, (byte)0x20);
				int msz = IPCFunctions.recallMarked(cDead, 0, msg, 0, sz, false);
				if (msz <= 0) {
					INFO("RecallEx 대상 읽기 실패 (" + (m+1)+ "/" + toRecall + ") " + tDead.getName() + "=" +msz);
					bOk = false;
					break;
				}
				
				XMessageRecaller recaller = (XMessageRecaller)mMap;
				XMessage xm = new XMessage();
				xm.src = msg;
				xm.srcStart = 0;
				xm.srcLength = msz;
				boolean bMapOk = recaller.mapRecallMessage(tDead.getName(), xm);
				if (!bMapOk) {
					INFO("RecallEx Mapping 오류 (" + (m+1)+ "/" + toRecall + ") " + tDead.getName() + "=" +msz);
					bOk = false;
					break;
				}
				
				String[] rTargets = recaller.mapTargets();
				tAlive = null;
				if(rTargets == null) {
					tAlive = targetsToMove.get(0);
				} else {
					String targetlist = "";
					// Each listed name that matches a live target overwrites tAlive, so the last
					// match in mapTargets order wins; a null list picks the first live target.
					for (String tnm : rTargets) {
						targetlist += targetlist.equals("") ? "" : "," ;
						targetlist += tnm;
						for(int ti=0; ti < targetsToMove.size(); ti++) {
							if (tnm.equals(targetsToMove.get(ti).getName())) {
								tAlive = targetsToMove.get(ti);
								break;
							}
						}
					}
					if (tAlive == null) {
						INFO("RecallEx acceptableTargets에 지정된 " + targetlist + " 대상큐가 없거나/모두 비활성입니다. 오류 (" + (m+1)+ "/" + toRecall + ") " + tDead.getName() + "=" +msz);
					}
				}
				if ( tAlive == null) {
					INFO("RecallEx 대상큐가 없습니다. 오류 (" + (m+1)+ "/" + toRecall + ") " + tDead.getName() + "=" +msz);
					bOk = false;
					break;
				}
				
				
				
				cAlive = IPCFunctions.channelByName(tAlive.getName());
				if (cAlive < 0) {
					INFO("RecallEx 대상큐가 없습니다. 오류 ("+tAlive.getName()+")");
					bOk = false;
					break;
				}
				// The live channel's data size must be at least the dead one's, or messages could
				// not fit.
				if(IPCFunctions.sizeOfData(cDead) > IPCFunctions.sizeOfData(cAlive)) {
					INFO("RecallEx 수용자 메시지크기 부족 " + IPCFunctions.sizeOfData(cDead) +">"+ IPCFunctions.sizeOfData(cAlive));
					break;
				}
				// Free blocks are block count minus current count; a full target gets one second
				// to drain before the loop stops.
				int toMove =(int) (IPCFunctions.countOfBlocks(cAlive) - IPCFunctions.getCount(cAlive));
				if (toMove == 0) {
					try {
						Thread.sleep(1000);					

						toMove =(int) (IPCFunctions.countOfBlocks(cAlive) - IPCFunctions.getCount(cAlive));
						if (toMove == 0){
							INFO("RecallEx 수용자 Full " + tAlive.getName());
							break;
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				byte[] ctrct = tAlive.getName().getBytes();
				if (xm.mapped == null) {
					xm.mapped = xm.src;
					xm.mapStart = xm.srcStart;
					xm.mapLength = xm.srcLength;
				}
				// Up to ten bytes of the target name go at mapStart + 68, only when at least 78
				// bytes (68 + 10) are mapped.
				if (xm.mapLength >= 78) {
					System.arraycopy(ctrct, 0, xm.mapped, xm.mapStart + 68, (ctrct.length>10?10:ctrct.length));
				}
				
				int r = IPCFunctions.writeMarkAt(cAlive,0,xm.mapped,xm.mapStart,xm.mapLength,0);
				if (r<0) {
					bOk = false;
					ERROR("RecallEx 대상 이동 실패 (" + (m+1)+ "/" + toRecall + ") " + tAlive.getName() + "=" +r);
					break;
				}
				r = IPCFunctions.writeCommit(cAlive);
				if (r < 0) {
					ERROR("recallEx:writeCommit 실패 (" + (m+1)+ "/" + toRecall + ") " + tDead.getName() + "=" +r);
					bOk = false;
					break;		
				}
				// Each message is written and committed on the live channel before it is removed
				// from the dead one.
				r = IPCFunctions.recallCommit(cDead, 1); //발송큐에 선쓰기 후 , 지운다.
				if (r < 0) {
					ERROR("recallEx:recallCommit 실패 (" + (m+1)+ "/" + toRecall + ") " + tDead.getName() + "=" +r);
					bOk = false;
					break;		
				}
				INFO("RecallEx["+m+"] " + tDead.getName()+"("+new String(msg,0,20)+")" + "->" +tAlive.getName());
			}
		}
		catch(UnsatisfiedLinkError e) {
			ERROR("RecallEx 기능 설치안됨",e);
		} catch (Exception e) {
			ERROR("RecallEx 오류 ",e);
		}
		finally {
			// Any recall still marked is rolled back, and a live target left with stat() 5 has its
			// pending writes rolled back.
			if(cDead >= 0) {
				if (IPCFunctions.recallMarkedCount(cDead) > 0) {
					IPCFunctions.recallRollback(cDead);
				}
			}
			if (tAlive != null) {
				if (tAlive.stat() == 5) {
					IPCFunctions.writeRollbackAll(cAlive);
				}
			}			
		}
		
		return 0;
	}
	
	/**
	 * Moves one batch from a non-responding channel to the live channel with the highest ratio,
	 * committing all writes and then the recall, or rolling both back. Always returns 0.
	 */
	public int doRecallAnyway(boolean forceRun) {
		if (!bRecallEnable) {
			return 0;
		}
		if (!forceRun) {
			if (System.currentTimeMillis() - tRecallCheckLast < tRecallCheckInterval) 
			return 0;
		}
		
		if (mSelector == null)  return 0;
		
		XTarget tDead = null;
		XTarget tAlive = null;
		int cDead = -1;
		int cAlive = -1;
		
		try {
			tRecallCheckLast = System.currentTimeMillis();
			Iterator<XTarget> targets =  mSelector.targets();
			long maxRatio = -1;
			while (targets != null && targets.hasNext()) {
				XTarget t = targets.next(); 

				String targetQName = t.getName();
			
				//unrecall 대기열 건너뜀.

				boolean isSkip = false;
				
				if(sUnrecallQueue != null) {
					for(String unrecallQueueItem : sUnrecallQueueArr) {
						if(unrecallQueueItem.equals(targetQName)) {
							isSkip = true;
						}
					}
				}
				
				if(isSkip) {
					continue;
				}
				
				int channel = IPCFunctions.channelByName(targetQName);
				if (channel < 0) {
					continue;
				} 
				long ratio = IPCFunctions.ratio(channel,0);
				//Recall 대상 큐가 딱히 없을 경우. (모두 정상일 경우)
				if(IPCFunctions.isAlive(channel,0,(int)tRecallDeadOut/1000) > 0 && ratio >= 0
						&& ratio > maxRatio 
						// 발송대기 모드에서는 가장 여유큐를 향해.
				){
					tAlive = t;
					cAlive = channel;
					maxRatio = ratio;
				}
				//Recall 대상 큐가 있을 경우.
				if (IPCFunctions.isAlive(channel,0,(int)tRecallDeadOut/1000) <= 0
					&& IPCFunctions.getCount(channel) > 0)	
				{
					tDead = t;					
					cDead = channel;
				} 
			}
			
			if (tDead != null && tAlive != null ) {
				// Unresolved channels or a dead channel that is also the chosen live one end the
				// recall.
				if (cDead == -1 || cAlive == -1 || cDead == cAlive) {
					return 0;
				}
				
				if(IPCFunctions.sizeOfData(cDead) > IPCFunctions.sizeOfData(cAlive)) {
					INFO("Recall 수용자 메시지크기 부족 " + IPCFunctions.sizeOfData(cDead) +">"+ IPCFunctions.sizeOfData(cAlive));
					return 0;
				}
				int toMove =(int) (IPCFunctions.countOfBlocks(cAlive) - IPCFunctions.getCount(cAlive));
				if (toMove == 0) {
					try {
						Thread.sleep(1000);					

						toMove =(int) (IPCFunctions.countOfBlocks(cAlive) - IPCFunctions.getCount(cAlive));
						if (toMove == 0){
							INFO("Recall 수용자 Full " + tAlive.getName());
							return 0;
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				ArrayList<String> recalledKeys = new ArrayList<String>();
				byte[] ctrct = tAlive.getName().getBytes();
				long t0 = System.currentTimeMillis();
				// At most the free block count is marked; with 1000 blocks and 990 queued, up to
				// 10 messages move.
				int toRecall = IPCFunctions.recallMark(cDead,toMove,0);
				if (toRecall <= 0) {
					INFO("Recall 대상 추출 실패("+toRecall+") " + tDead.getName());
					return 0;
				}			
				boolean bOk = true;
				int sz = IPCFunctions.sizeOfData(cDead);
				for(int m = 0; m < toRecall;m++) { 
					byte[] msg = new byte[sz];
					int msz = IPCFunctions.recallMarked(cDead, m, msg, 0, sz, false);
					if (msz <= 0) {
						INFO("Recall 대상 읽기 실패 (" + (m+1)+ "/" + toRecall + ") " + tDead.getName() + "=" +msz);
						bOk = false;
						break;
					}
					if (msz >= 78) {
						System.arraycopy(ctrct, 0, msg, 68, (ctrct.length>10?10:ctrct.length));
					}
					
					// The loop index is passed as the write position, so messages keep their
					// recall order in the live channel.
					int r = IPCFunctions.writeMarkAt(cAlive,0,msg,0,msz,m);
					if (r<0) {
						bOk = false;
						INFO("Recall 대상 이동 실패 (" + (m+1)+ "/" + toRecall + ") " + tAlive.getName() + "=" +r);
						break;
					}
					// Keys are kept so each moved message is logged only after both commits
					// succeed.
					recalledKeys.add(new String(msg,0,20));
				}
			
				if (bOk) {
					long t1 = System.currentTimeMillis();
					int rc = IPCFunctions.writeCommitAll(cAlive);
					if (rc < 0) {
						ERROR("Recall:writeCommitAll 실패 " + tAlive.getName() + "=" + rc);
						return 0;
					}
					rc = IPCFunctions.recallCommit(cDead,0);
					if (rc < 0) {
						ERROR("Recall:recallCommit 실패 " + tDead.getName() + "=" + rc);
						return 0;
					}
					
					INFO("Recall 대상  (" + toRecall + ")건 큐= " + tDead.getName() +" for " +(t1-t0)+ "ms");
					
					int m = 0;
					for(String key : recalledKeys) {
						INFO("Recall["+m+"] " + tDead.getName()+"("+key+")" + "->" +tAlive.getName());
						m++;
					}
				} else {
					IPCFunctions.recallRollback(cDead);
					IPCFunctions.writeRollbackAll(cAlive);
				}
			}
		}
		catch(UnsatisfiedLinkError e) {
			ERROR("Recall 기능 설치안됨",e);
		} catch (Exception e) {
			ERROR("Recall 오류 ",e);
		}
		finally {
			if(cDead >= 0) {
				if (IPCFunctions.recallMarkedCount(cDead) > 0) {
					IPCFunctions.recallRollback(cDead);
				}
			}
			if (tAlive != null) {
				if (tAlive.stat() == 5) {
					IPCFunctions.writeRollbackAll(cAlive);
				}
			}			
		}
		
		return 0;
	}
}
