/*
 * Polls the target rows of one batch schedule from TSCBZSU28 and writes one message per row to an
 * IPC queue, committing the queue and the database together. init must run before doTask: it
 * builds the row-limited claim update and creates the queue writer. Each doTask pass checks the
 * queue, claims up to countFetch pending rows under a new poll key, reads them back, and fills the
 * shared hdr, batch and dataQ objects from the schedule values and each row's substitution
 * variables. When no row can be claimed, it closes the group and the schedule and returns -300.
 */
package com.rentavo.m1.frwx.task;

import com.rentavo.m1.frwx.message.MSG_FWXHEADER;
import com.rentavo.m1.frwx.message.MSG_FWXREQUEST_BATCH;
import com.rentavo.m1.frwx.util.SMSSequence;
import com.rentavo.m1.ipc.IPCWriter;
import com.rentavo.m1.util.CVSTool;
import com.rentavo.m1.util.TimeTool;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Hashtable;

/**====================================================================
 * DB2Q Task
 * TSCBZSU28 배치대상을 폴링하여 큐에 쓰기
 *====================================================================
 *
 */
public class DB2QTaskSU28 extends AbstractTask {
	
	String procName = "";
	int []posToks = new int[6]; 
	/**
	 * Number of rows claimed per pass and number of queue slots requested before claiming; init
	 * reads it from the "countFetch" property with a default of 1.
	 */
	int countFetch = 1; 
	/**
	 * Each pass takes a fresh sequence value as its poll key, so the rows it claims can be told
	 * apart from rows claimed by other passes.
	 */
	final String sqlSelectPollKey = "select SQ_CBZSU01_POLLKEY.NextVal from dual";
	/**
	 * Claims pending rows (status 1 to 2) under the poll key. It only matches while the group in
	 * TSCBZSU21 is still in state 'S'. Parameters are poll key, batch target ID, group ID.
	 */
	final String sqlUpdatePoll28 = 
		"update /*+index(TSCBZSU28 XSCBZSU28A01)*/ INST1.TSCBZSU28 set 발송상태구분 = 2,폴링키=?,폴링시각 =sysdate " +  
		" where 그룹회사코드=\'KB0\' " + 
		"  and 발송상태구분=1 and 배치대상고유번호 = ? " +  
		"  and exists( select * from inst1.tscbzsu21 where 그룹회사코드=\'KB0\' and  그룹고유번호 = ? and 처리상태구분 = 'S' ) "; 

	final String sqlSelectPolled =
		"select /*+index(TSCBZSU28 XSCBZSU28A01)*/ distinct t28.*, tout.카드SMS수신거부여부 "
		+ " from INST1.TSCBZSU28 t28 "
		+ " left join CCB000.tsccbem00 tout on t28.고객고유번호 = tout.고객고유번호 "
		+ "where t28.폴링키 = ? and t28.발송상태구분=2 and t28.배치대상고유번호 = ? and "
		+ " t28.폴링시각 > (sysdate - 1/24) "// 1시간 이내의 데이터만 인터페이스 한다.
		;
	/**
	 * Returns the constant 'N' in the denial column, so the loop can read that column whichever
	 * query ran.
	 */
	final String sqlSelectPolledNoDenial =
		"select /*+index(TSCBZSU28 XSCBZSU28A01)*/ distinct t28.*, 'N' 카드SMS수신거부여부 from INST1.TSCBZSU28 t28 "
		+ "where t28.폴링키 = ? and t28.발송상태구분=2 " 
		+ " and t28.배치대상고유번호 = ? " 
		+ " and t28.폴링시각 > (sysdate - 1/24) "
		;
	
	/**
	 * decode turns a group in state 'S' into 'D' and leaves any other state unchanged; the expiry
	 * time is stored as a yyyymmddHH24MISS string.
	 */
	final String sqlUpdateGroupStat = "update INST1.TSCBZSU21 set " + 
			"처리상태구분 = decode(처리상태구분,'S','D',처리상태구분), " + 
			"발송만료일시 = to_char(sysdate,'yyyymmddHH24MISS') " + 
			" where 그룹회사코드=\'KB0\' " + 
			"   and 그룹고유번호 = ? " 
			;
	/**
	 * Copies the group's state onto the schedule row, stamped with the current time. This only
	 * happens while the schedule is still 'S'; rownum < 2 takes a single group row.
	 */
	final String sqlUpdateScheduleStat = "update INST1.TSCBZSU31 t31 set ( 처리상태구분 ,폴링시각 )= " + 
			" ( select 처리상태구분, sysdate from  INST1.TSCBZSU21 t21 " + 
			"where t21.그룹회사코드 = t31.그룹회사코드 and t21.그룹고유번호 = t31.그룹고유번호 and rownum < 2) " + 
			" where 그룹회사코드=\'KB0\' " + 
			"  and 스케줄고유번호 = ? " + 
			" and 그룹고유번호 = ? " + 
			" and 처리상태구분 = 'S' " ;
	
	IPCWriter mq = null;
	/**
	 * 20480-byte buffer reused for every row; header and batch are serialized into it back to
	 * back.
	 */
	byte [] dataQ = new byte[1024*20];
	
	MSG_FWXHEADER hdr = new MSG_FWXHEADER();
	MSG_FWXREQUEST_BATCH batch = new MSG_FWXREQUEST_BATCH();
	
	/**
	 * Empty until init builds it; doTask refuses to run while it is still empty.
	 */
	String sqlUpdatePoll = "";
	
	DB2QTaskSU31.Schedule schedule = null;
	
	public DB2QTaskSU28(String tag, DB2QTaskSU31.Schedule schdl) {
		super(tag);
		this.schedule = schdl;
	}

	@Override
	public void init() {
		this.sqlUpdatePoll = sqlUpdatePoll28;
		
		this.countFetch = getProperty("countFetch",1);
		
		this.mq = new IPCWriter(getProperty("queue", "unknownq"));
		
		// Caps the claim at countFetch rows. For example, countFetch 100 appends " and rownum <=
		// 100".
		sqlUpdatePoll += " and rownum <= " + countFetch;
		
		this.moduleName = this.schedule.groupName + "(" + this.schedule.groupID + ")"; 
		
		if(this.mq == null)
			this.FATAL(" 큐 접근 오류.null init");
	}

	@Override
	public void close() {
		
	}

	@Override
	public int doTask() {
		
		int r = this.mq.open(mq.getTimeout());
		
		// -1 and -16 are treated as a timeout: the pass is skipped with 0, so the next pass can
		// retry.
		if(r == -1 || r == -16) {
			TRACE(" 대상 큐 타임아웃." + mq.getName() + " E="+r);
			return 0;
		}else if(r < 0) {
			this.TRACE(" 대상 큐를 열  수 없습니다." + mq.getName() + " E=" + r);
			return r;
		}
		
		mq.touch();
		
		// 5: 잔류 트랜잭션 상태
		if(mq.stat() == 5) {
			this.mq.writeRollbackAll();
			this.TRACE(" 대상 큐 잔류 트랜잭션을 롤백합니다."+ mq.getName() + " E=" + r);
		}
		if(!mq.counterPartIsAlive()) {
			this.TRACE(" 대상 큐가 활성화되어 있지 않습니다."+ mq.getName() );
			mq.close();
			return 0;
		}
		
		// Asks for room for countFetch messages before any row is claimed. A result below
		// countFetch counts as not enough room, so no row is marked that could not be written.
		r = this.mq.writeWait4N(countFetch,mq.getTimeout() );
		if(r == -1) {
			this.TRACE(" 대상 큐에 버퍼 공간이 부족합니다."+ mq.getName() + " E=" + r);
			mq.close();
			return 0;
		}else if(r < 0) {
			this.TRACE(" 대상 큐에 트랜잭션을 시작할 수 없습니다."+ mq.getName() + " E=" + r);
			mq.close();
			return r;
		}else if(r < this.countFetch && this.countFetch > 0){
			this.TRACE(" 대상 큐에 쓰기 버퍼가 부족합니다."+ mq.getName() + " E=" + r);
			mq.close();
			return 0;
		}
		
		Connection conn = null;
		Statement stmt  = null;
		PreparedStatement pstmt  = null;
		ResultSet rs = null;
		long pollkey = -1L;
		if(this.sqlUpdatePoll.equals("")) {
			this.FATAL("작업설정정보오류." + this.getConfigTag());
			return -1;
		}
		
		try {
			conn = getConnection(); 
			// Autocommit is off so the claim, the schedule update and the queue writes are
			// committed or rolled back together after the loop.
			conn.setAutoCommit(false);
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sqlSelectPollKey);//폴링 키 생성.
			
			// If the sequence returns no row, pollkey stays -1.
			if(rs.next()) pollkey = rs.getLong(1);
			
			rs.close(); rs = null;
			stmt.close(); stmt = null;
			// 폴링한다.
			pstmt = conn.prepareStatement(sqlUpdatePoll);
			pstmt.setLong(1, pollkey);
			pstmt.setLong(2, this.schedule.targetMasterID);
			pstmt.setLong(3, this.schedule.groupID);
			int upCnt = pstmt.executeUpdate();
			pstmt.close(); pstmt = null;
			// Also taken when the group is no longer 'S', because the exists clause then matches
			// nothing. The group and schedule are closed out and committed, and -300 tells the
			// caller the schedule has ended.
			if( upCnt <= 0 ) {
				// 건이 없으면 그룹 상태를 완료로 바꾸고 스케줄 상태도 갱신한다.
				int upCntG = 0;
				pstmt = conn.prepareStatement("update INST1.TSCBZSU21 set " + 
						"처리상태구분 = decode(처리상태구분,'S','D',처리상태구분), " + 
						"발송만료일시 = to_char(sysdate,'yyyymmddHH24MISS') " + 
						" where 그룹회사코드=\'KB0\' " + 
						"   and 그룹고유번호 = ? ") ;
				pstmt.setLong(1,this.schedule.groupID);
				upCntG =pstmt.executeUpdate();
				pstmt.close(); pstmt = null;
				pstmt = conn.prepareStatement("update INST1.TSCBZSU31 t31 set ( 처리상태구분 ,폴링시각 )= " + 
						" ( select 처리상태구분, sysdate from  INST1.TSCBZSU21 t21 " + 
						"where t21.그룹회사코드 = t31.그룹회사코드 and t21.그룹고유번호 = t31.그룹고유번호 and rownum < 2) " + 
						" where 그룹회사코드=\'KB0\' " + 
						"  and 스케줄고유번호 = ? " + 
						" and 그룹고유번호 = ? " + 
						" and 처리상태구분 = 'S' ") ;
				pstmt.setLong(1, this.schedule.scheduleid);
				pstmt.setLong(2,this.schedule.groupID);
				pstmt.executeUpdate();
				pstmt.close(); pstmt = null;
				conn.commit();
				this.mq.close();
				conn.close(); conn =null;
				this.TRACE("발송할 데이터가 없습니다. 해당 스케줄러가 종료합니다." + upCntG);
				return -300;
			}
			
			// 스케줄 상태를 그룹 상태로 갱신한다.
			pstmt = conn.prepareStatement("update INST1.TSCBZSU31 t31 set ( 처리상태구분 ,폴링시각 )= " + 
					" ( select 처리상태구분, sysdate from  INST1.TSCBZSU21 t21 " + 
					"where t21.그룹회사코드 = t31.그룹회사코드 and t21.그룹고유번호 = t31.그룹고유번호 and rownum < 2) " + 
					" where 그룹회사코드=\'KB0\' " + 
					"  and 스케줄고유번호 = ? " + 
					" and 그룹고유번호 = ? " + 
					" and 처리상태구분 = 'S' ") ;
			pstmt.setLong(1, this.schedule.scheduleid);
			pstmt.setLong(2,this.schedule.groupID);
			pstmt.executeUpdate();
			pstmt.close(); pstmt = null;
			this.TRACE("발송할 데이터("+ upCnt + ") 검출.");

			// applyDenial "Y" joins the customer table to get the card SMS refusal flag.
			if(this.schedule.applyDenial.equals("Y")) {
				pstmt = conn.prepareStatement(sqlSelectPolled
						);
			}else {
				pstmt = conn.prepareStatement(sqlSelectPolledNoDenial);
			}
			
			pstmt.setLong(1, pollkey);//폴링 키로 데이터를 가져옴.
			pstmt.setLong(2, this.schedule.targetMasterID);
			rs = pstmt.executeQuery();
			int selCnt = 0;
			boolean wStat = true;		
			Hashtable<String,String> dic = new Hashtable<String,String>(10);
			
			int rowIdx = 0;
			while(rs.next()) {
				// Filling with spaces means bytes not written by toMessage are blanks, not
				// leftovers from the previous row.
				Arrays.fill(this.dataQ, (byte)0x20);
				selCnt++;
				
				String yms = TimeTool.ymdhms();
				
				dic.clear();
				// Destination "B" sends transaction code F_REQ_BTCH and also carries the row's
				// business-server receipt ID; any other code sends F_REQ_BTCT.
				if(this.schedule.scheduleDstCd.equals("B")) {
					this.hdr.setFTrnCd("F_REQ_BTCH");
					dic.put("$그룹고유번호", "" + this.schedule.groupID)	 	 ;
					dic.put("$그룹발신처전화번호", this.schedule.sndTelno)	 ;
					dic.put("$그룹발송직원번호", nvl(this.schedule.sndEmpno))	 ; 
					dic.put("$그룹발송부점코드", nvl(this.schedule.sndBrncno));
					dic.put("$그룹메시지구분", this.schedule.msgDstCd)	 	 ;
					dic.put("$접수일시", this.schedule.rcptYmdhms)	 		 ;
					dic.put("$스케줄고유번호", "" + this.schedule.scheduleid);
					dic.put("$제목", this.schedule.groupName)	 		 ;
					dic.put("$업무식별자", this.schedule.bizIdfr)	 	 ;
					dic.put("$업무서버접수식별자", nvl(rs.getString("업무서버접수식별자")));

					dic.put("$유효시간대", this.schedule.validSvcTime)	 	 ;
				}else {
					this.hdr.setFTrnCd("F_REQ_BTCT");
					dic.put("$그룹고유번호", "" + this.schedule.groupID)	 	 ;
					dic.put("$그룹발신처전화번호", this.schedule.sndTelno)	 ;
					dic.put("$그룹발송직원번호", nvl(this.schedule.sndEmpno))	 ; 
					dic.put("$그룹발송부점코드", nvl(this.schedule.sndBrncno));
					dic.put("$그룹메시지구분", this.schedule.msgDstCd)	 	 ;
					dic.put("$접수일시", this.schedule.rcptYmdhms)	 		 ;
					dic.put("$스케줄고유번호", "" + this.schedule.scheduleid);
					dic.put("$제목", this.schedule.groupName)	 		 ;
					dic.put("$업무식별자", this.schedule.bizIdfr)	 	 ;
					dic.put("$유효시간대", this.schedule.validSvcTime)	 	 ;
				}
				
				dic.put("$유효시간대", this.schedule.validSvcTime)	 	 ;
				
				this.hdr.setYmdHmsCrt(yms)	;
				this.hdr.setTrnCd("CBZ9999994");
				
				this.hdr.setSeqLocal("" + SMSSequence.nextSequence());
				// A missing verification code becomes "00". When the round-limit filter is off, a
				// "TD" result is also sent as "00".
				this.hdr.setErrCd(nvl(rs.getString("검증결과코드"), "00"));
				if("N".equals(this.schedule.filterLimitYn) && "TD".equals(this.hdr.getErrCd())) {// 회차제한필터 적용안함.
					this.hdr.setErrCd("00");
				}
			
				String nvs = nvl(rs.getString("치환변수값"));
				// Entries parsed from the row's substitution string go into the same dic, so the
				// lookups below see row-level values alongside the schedule-level ones.
				CVSTool.parseNVPairs(nvs, dic);
			
				this.batch.setTrgtMasterID(nvl(rs.getString("배치대상고유번호")));
				this.batch.setTrgtUnqID(nvl(rs.getString("대상자고유번호")));
				this.batch.setTrgtRsltCd(nvl(rs.getString("검증결과코드")));

				this.batch.setGroupCoCd(nvl(dic.get("$그룹회사코드"), "KB0"));
				this.batch.setSendSevrRceptIdnfr(this.hdr.getSeqLocal());
				this.batch.setBzIdnfr(nvl(dic.get("$업무식별자")));
				// substring(0,2) reads the channel code from the first two characters; a shorter
				// identifier is padded with spaces.
				this.batch.setBzChlCd((nvl(dic.get("$업무식별자"), "  ") + "  ").substring(0,2));
				// Fallback order: row message type, then group message type, then "SM".
				this.batch.setMsgDstCd(nvl(dic.get("$메시지구분"),nvl(dic.get("$그룹메시지구분"),"SM")));
				this.batch.setTrnYms(this.schedule.sendYmdhms);
				this.batch.setRcptYms(nvl(dic.get("$접수일시")));
				this.batch.setValdYms(nvl(dic.get("$유효시간대"),"090000200000"));
				this.batch.setExprYms(nvl(dic.get("$발송제한일시")));
				this.batch.setSendPshistIdnfr(nvl(dic.get("$발송이력식별자")));
				this.batch.setBzwkRceptIdnfiID(nvl(dic.get("$업무서버접수식별자")));
				this.batch.setBzSbDstCd(nvl(dic.get("$업무내구분")));
				this.batch.setGrpIdnfr(nvl(dic.get("$그룹고유번호")));
				this.batch.setSchdlIdnfr(nvl(dic.get("$스케줄고유번호")));
				// Only the first character of the priority is kept; the default is "S".
				this.batch.setPriOrdr(nvl(dic.get("$발송우선순위구분"),"S").substring(0,1));
				this.batch.setMgtBrncd(nvl(dic.get("$관리부점코드")));
				this.batch.setSendBrncd(nvl(dic.get("$발송부점코드"),nvl(dic.get("$그룹발송부점코드"))));
				this.batch.setCustDstCd(nvl(dic.get("$고객구분")));
				this.batch.setCuniqNo(nvl(dic.get("$고객고유번호")));
				this.batch.setCustIdnfr(nvl(dic.get("$고객식별자")));
				this.batch.setCustMgtNo(nvl(dic.get("$고객관리번호")));
				this.batch.setCustnm(nvl(dic.get("$회원명")));
				this.batch.setCphnNo(nvl(dic.get("$휴대폰번호")));
				this.batch.setAcNo(nvl(dic.get("$계좌번호")));
				this.batch.setCardNo(nvl(dic.get("$카드번호")));
				this.batch.setSndrTelno(nvl(dic.get("$발신처전화번호"), nvl(dic.get("$그룹발신처전화번호"))));
				this.batch.setRplyTelno(nvl(dic.get("$회신처전화번호")));
				this.batch.setSendEmpid(nvl(dic.get("$발송직원번호"), nvl(dic.get("$그룹발송직원번호"))));
				this.batch.setSpcfSndCtrct(nvl(dic.get("$지정발송계약식별자")));
				this.batch.setTrnCd(nvl(dic.get("$거래구분")));
				this.batch.setMsgCtnt(nvl(dic.get("$완성전문")));
				this.batch.setInptMsg(nvs);
				
				// Replaces the value set from $접수일시 above, so the row's creation timestamp is what
				// gets sent.
				this.batch.setRcptYms(yms);
				
				// A customer who refused card SMS is still written, but marked "DN" in both header
				// and body.
				if(this.schedule.applyDenial.equals("Y")) {
					if(nvl(rs.getString("카드SMS수신거부여부" ),"").equals("Y")) {// 수신거부 고객은 DN 으로 표시한다.
						this.hdr.setErrCd("DN");
						this.batch.setTrgtRsltCd("DN");
					}
				}
				
				
				// Example: with a 100-byte header and a 900-byte body, CtntLen is "900", the body
				// starts at offset 100 and tot is 1000.
				int tot = this.hdr.getSize() + this.batch.getSize();
				this.hdr.setCtntLen(""+this.batch.getSize());
				this.hdr.toMessage(this.dataQ,0);
				this.batch.toMessage(this.dataQ, this.hdr.getSize());
				
				// rowIdx gives each row its own position in the open queue transaction. The first
				// failed write stops the loop.
				int wr = this.mq.writeMarkAt(1, this.dataQ, 0, tot, rowIdx);
				rowIdx ++;
				if(wr < 0) {
					this.FATAL("큐[" + this.mq.getName() + "]에 쓰기 실패(" + wr + ")" );
					wStat = false;
					break;
				}
			}
			rs.close();rs = null;
			pstmt.close(); pstmt= null;
			
			// The queue is committed before the database; on failure both are rolled back, so the
			// claimed rows return to status 1.
			if(wStat) {
				this.mq.writeCommitAll();
				conn.commit();
			}else {
				
				this.mq.writeRollbackAll();
				conn.rollback();
				upCnt = -1;// error
			}
			
			this.mq.close();
			conn.close();conn = null;
			
			// Returns the number of rows claimed by the update, not the number of rows read back;
			// -1 after a write failure.
			return upCnt;// 폴링 건수
			
		} catch (SQLException e) {
			e.printStackTrace();
			// When no connection was ever obtained, the finally block skips its rollback, so the
			// queue transaction is undone here instead.
			if(conn == null) {
				this.mq.writeRollbackAll();
				this.mq.close();
			}
		}finally {
			if(pstmt != null) try { pstmt.close(); } catch (SQLException e) { e.printStackTrace(); } pstmt = null;
			if(stmt != null) try { stmt.close(); } catch (SQLException e) {	e.printStackTrace(); } stmt = null;
			if(rs != null) try {rs.close();} catch(SQLException e) {e.printStackTrace(); } rs=null;
						
			// Success paths set conn to null before returning, so this only runs after an
			// exception once a connection existed; it undoes both the queue writes and the claim.
			if(conn != null)
				try {
					this.mq.writeRollbackAll();
					conn.rollback();
					this.mq.close();
					
					conn.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			conn  = null;
		}
		
		// Reached only after a SQLException, which is reported as 0.
		return 0;
		
	}

	@Override
	public int idle(long t) {
		return 0;
	}

}
