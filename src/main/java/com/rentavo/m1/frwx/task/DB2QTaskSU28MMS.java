/*
 * Claims a batch of pending MMS target rows for one schedule, builds one header-plus-body message
 * per row and writes them to an IPC queue. It pairs a queue write transaction with a database
 * transaction so that both are committed together or both are rolled back. init must run before
 * doTask: it builds the row-limited claim SQL, opens the queue writer and, for input source "B",
 * sets up the barcode helper. Each doTask call opens the queue, reserves countFetch write slots,
 * marks rows with a fresh poll key, reads those rows back and writes them. It returns the number
 * of claimed rows, 0 when it should simply retry, -300 when the schedule has nothing left, or a
 * negative error.
 */
package com.rentavo.m1.frwx.task;

import com.rentavo.m1.frwx.message.MSG_FWXHEADER;
import com.rentavo.m1.frwx.message.MSG_FWXREQUEST_BATCH_MMS;
import com.rentavo.m1.frwx.util.SMSSequence;
import com.rentavo.m1.ipc.IPCWriter;
import com.rentavo.m1.util.CVSTool;
import com.rentavo.m1.util.TimeTool;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Hashtable;

public class DB2QTaskSU28MMS extends AbstractTask {
	String procName = "";
	int posToks[] = new int[6];
	/**
	 * Upper bound on rows claimed per doTask call, and also the number of queue write slots
	 * reserved before claiming; init reads it from configuration with a default of 1.
	 */
	int countFetch = 1;
	final String sqlSelectPollKey      = "select SQ_CBZSU01_POLLKEY.NextVal from dual";
	final String sqlUpdatePoll28   = "update /*+index(TSCBZSU28 XSCBZSU28A01)*/ INST1.TSCBZSU28 set 발송상태구분 = 2,폴링키=?,폴링시각 =sysdate  where 그룹회사코드='KB0'   and 발송상태구분=1 and 배치대상고유번호 = ?  and exists( select * from inst1.tscbzsu21 where  그룹회사코드='KB0' and 그룹고유번호 = ? and 처리상태구분 = 'S' ) ";
	/**
	 * Reads back the rows marked with this poll key, joined with the customer's card SMS denial
	 * flag; rows polled more than an hour ago (1/24 of a day) are ignored.
	 */
	final String sqlSelectPolled = "select /*+index(TSCBZSU28 XSCBZSU28A01)*/ distinct t28.*,tout.카드SMS수신거부여부  from INST1.TSCBZSU28 t28  left join  CCB000.tsccbem00 tout on t28.고객고유번호 = tout.고객고유번호  where t28.폴링키 = ? and t28.발송상태구분=2 and t28.배치대상고유번호 = ?  and  t28.폴링시각 > (sysdate - 1/24)";
	/**
	 * Same read without the join, reporting the denial flag as a constant 'N'; used when the
	 * schedule does not apply denial.
	 */
	final String sqlSelectPolledNoDenial = "select /*+index(TSCBZSU28 XSCBZSU28A01)*/ distinct t28.* , 'N' 카드SMS수신거부여부 from INST1.TSCBZSU28 t28 where t28.폴링키 = ? and t28.발송상태구분=2 and t28.배치대상고유번호 = ?  and  t28.폴링시각 > (sysdate - 1/24)";
	
	/**
	 * decode turns status S into D and leaves every other status unchanged, and stamps the expiry
	 * time as yyyymmddHH24MISS.
	 */
	final String sqlUpdateGroupStat   = "update INST1.TSCBZSU21 set 처리상태구분 = decode(처리상태구분,'S','D',처리상태구분), 발송만료일시 = to_char(sysdate,'yyyymmddHH24MISS')  where 그룹회사코드='KB0'    and 그룹고유번호 = ? ";
	/**
	 * Copies the group's current status onto the schedule row while that row is still S; rownum <
	 * 2 keeps the subquery to one row.
	 */
	final String sqlUpdateScheduleStat   = "update INST1.TSCBZSU31 t31 set ( 처리상태구분 ,폴링시각 )=  ( select 처리상태구분, sysdate from  INST1.TSCBZSU21 t21 where t21.그룹회사코드 = t31.그룹회사코드 and t21.그룹고유번호 = t31.그룹고유번호 and rownum < 2)  where 그룹회사코드='KB0'   and 스케줄고유번호 = ?  and 그룹고유번호 = ?  and 처리상태구분 = 'S' ";

	IPCWriter mq = null;
	/**
	 * One 20 KB buffer is reused for every message, so header plus body must fit in it.
	 */
	byte dataQ[] = new byte[20*1024];
	/**
	 * The header and body objects are reused for every row and every call; each row overwrites
	 * their fields through the setters below.
	 */
	MSG_FWXHEADER hdr = new MSG_FWXHEADER();
	MSG_FWXREQUEST_BATCH_MMS batch = new MSG_FWXREQUEST_BATCH_MMS();
	/**
	 * Stays empty until init builds it; doTask then refuses to run and returns -1.
	 */
	String sqlUpdatePoll = "";
	DB2QTaskSU31.Schedule schedule = null;
	DB2QTaskSU28Barcode taskBarcode = null;

	public DB2QTaskSU28MMS(String tag, DB2QTaskSU31.Schedule schdl) {
		super(tag);
		schedule = schdl;
	}
	
	@Override
	public void init() {
		// Rebuilt from the base text on each init so the rownum clause is never appended twice.
		sqlUpdatePoll  = "update /*+index(TSCBZSU28 XSCBZSU28A01)*/ INST1.TSCBZSU28 set 발송상태구분 = 2,폴링키=?,폴링시각 =sysdate  where 그룹회사코드='KB0'   and 발송상태구분=1 and 배치대상고유번호 = ?  and exists( select * from inst1.tscbzsu21 where  그룹회사코드='KB0' and 그룹고유번호 = ? and 처리상태구분 = 'S' ) ";
		countFetch =  getProperty("countFetch",1);
		
		mq = new IPCWriter(getProperty("queue","unknownq"));
		// With countFetch 100, at most 100 rows are claimed per call, matching the 100 slots
		// reserved by writeWait4N.
		sqlUpdatePoll += " and rownum <= " + countFetch;
		
		moduleName = schedule.groupName + "(" +  schedule.groupID  + ")";

		if (mq == null){
			FATAL(" 큐 접근 오류.null init");
		}
		
		// Only input source "B" gets a barcode helper, whose barcodePath is the root for attached
		// images.
		if ( schedule.inputSrcDstCd.equals("B")) {
			taskBarcode = new DB2QTaskSU28Barcode(getConfigTag(),schedule);
			taskBarcode.init();
		}
		
	}

	@Override
	public void close() {
	}

	@Override
	public int doTask() {
		int r = mq.open(mq.getTimeout());
		// Results -1 and -16 are treated as a timeout and return 0 so the caller retries; any
		// other negative result is returned as an error.
		if ((r == -1) || (r == -16)) {
			TRACE(" 대상 큐 타임아웃." + mq.getName() + " E=" + r);
			return 0;
		} 
		else if (r<0){
			ERROR(" 대상 큐를 열  수 없습니다." + mq.getName() + " E=" + r);
			return r;
		}
		else  {
			// When stat reports 5, writes left over from an earlier transaction are rolled back
			// before a new one starts.
			if (mq.stat() == 5){
				mq.writeRollbackAll();
				INFO(" 대상 큐 잔류 트랜잭션을 롤백합니다." + mq.getName() + " E=" + r);
			}
			mq.touch();
			if (mq.stat() == 5){
				mq.writeRollbackAll();
				TRACE(" 대상 큐를 열  수 없습니다." + mq.getName() + " E=" + r);
			}
			// Without a live reader, the call returns before touching the database, so no rows are
			// claimed.
			if(!mq.counterPartIsAlive()) {
				TRACE(" 대상 큐가 활성화되어 있지 않습니다." + mq.getName());
				mq.close();
				return 0;
			}
			
			r = mq.writeWait4N(countFetch,mq.getTimeout());
			if (r < 0) {
				TRACE(" 대상 큐에 트랜잭션을 시작할 수 없습니다." + mq.getName() + " E=" + r);
				mq.close();
				return r;
			}
			// Partial reservations are refused: with countFetch 50 and r 30, the queue is closed
			// and 0 is returned, so no rows are claimed that could not be written.
			if ((r < countFetch) && (countFetch > 0)) {
				TRACE(" 대상 큐에 쓰기 버퍼가 부족합니다." + mq.getName() + " E=" + r);
				mq.close();
				return 0;
			}
			
			Connection conn = null;
			Statement stmt = null;
			PreparedStatement pstmt = null;
			ResultSet rs = null;
			if (sqlUpdatePoll.equals("")) {
				FATAL("작업설정정보오류." + getConfigTag());
				return -1;
			}
			
			try {
				conn = getConnection();
				// Autocommit is off so that the claim update, the schedule update and the reads
				// are committed or rolled back together with the queue.
				conn.setAutoCommit(false);

				stmt = conn.createStatement();
				rs = stmt.executeQuery(sqlSelectPollKey);
				// Stays -1 if the sequence query returns no row.
				long pollkey = -1;
				if (rs.next()) {
					pollkey = rs.getLong(1);
				}
				rs.close();
				rs = null;
				stmt.close();
				stmt = null;
				
				// Moves up to countFetch rows of this target from status 1 to 2, stamping them
				// with the poll key and time, but only while the group is still in status S.
				pstmt = conn.prepareStatement(sqlUpdatePoll);
				pstmt.setLong(1,pollkey);
				pstmt.setLong(2,schedule.targetMasterID);
				pstmt.setLong(3,schedule.groupID);
				int upCnt = pstmt.executeUpdate();
				pstmt.close();
				pstmt = null;
				// Nothing claimed: the group goes from S to D, the schedule row copies that
				// status, both are committed, and -300 tells the caller that the schedule has
				// ended.
				if (upCnt <= 0) {
					int upCntG = 0;
					pstmt = conn.prepareStatement(sqlUpdateGroupStat);
					pstmt.setLong(1,schedule.groupID);
					upCntG = pstmt.executeUpdate();
					pstmt.close();
					pstmt = null;
					pstmt = conn.prepareStatement(sqlUpdateScheduleStat);
					pstmt.setLong(1,schedule.scheduleid);
					pstmt.setLong(2,schedule.groupID);
					pstmt.executeUpdate();
					pstmt.close();
					pstmt = null;
					conn.commit();
					mq.close();
					conn.close();
					conn = null;
					TRACE("발송할 데이터가 없습니다. 해당 스케줄러가 종료합니다." + upCntG);
					return -300;
				}
				// When rows were claimed the group is still S, so this copies S back and only
				// refreshes the schedule's polling time.
				pstmt = conn.prepareStatement(sqlUpdateScheduleStat);
				pstmt.setLong(1,schedule.scheduleid);
				pstmt.setLong(2,schedule.groupID);
				pstmt.executeUpdate();
				pstmt.close();
				pstmt = null;
				
				TRACE("발송할 데이터(" + upCnt + ") 검출.");
				if(schedule.applyDenial.equals("Y"))
					pstmt = conn.prepareStatement(sqlSelectPolled);
				else 
					pstmt = conn.prepareStatement(sqlSelectPolledNoDenial);
				pstmt.setLong(1,pollkey);
				pstmt.setLong(2,schedule.targetMasterID);
				rs = pstmt.executeQuery();
				
				int selCnt = 0;
				boolean wStat = true;		
				Hashtable<String,String> dic = new Hashtable<String,String>(10);
				// Slot index for writeMarkAt, counting from 0 for each row written.
				int rowIdx = 0;
				while(rs.next()) {
					// Space-filling means that bytes not written by the messages stay blank.
					Arrays.fill(dataQ, (byte)0x20);
					selCnt++;
					String yms = TimeTool.ymdhms();
					
					if (schedule.scheduleDstCd.equals("B")){
						hdr.setFTrnCd("F_REQ_BTCM");
					}
					else {
						hdr.setFTrnCd("F_REQ_BTMT");
					}
					hdr.setYmdHmsCrt(yms);
					hdr.setTrnCd("CBZ9999994");
					hdr.setSeqLocal(""+SMSSequence.nextSequence());
					hdr.setErrCd(nvl(rs.getString("검증결과코드"),"00"));
					// With limit filtering off ("N"), a TD result code is sent as 00.
					if ( ("N".equals(schedule.filterLimitYn)) && ("TD".equals(hdr.getErrCd())  ) ) hdr.setErrCd("00");
					// The dictionary is rebuilt per row: group values first, then the schedule's
					// input variables, then the row's own substitution string.
					dic.clear();
					hdr.setFTrnCd("F_REQ_BTMT");
					
					dic.put("$그룹고유번호",""+schedule.groupID);
					dic.put("$그룹발신처전화번호",schedule.sndTelno);
					dic.put("$그룹발송직원번호",nvl(schedule.sndEmpno));
					dic.put("$그룹발송부점코드",nvl(schedule.sndBrncno));
					dic.put("$그룹메시지구분",schedule.msgDstCd);
					dic.put("$접수일시",schedule.rcptYmdhms);
					dic.put("$스케줄고유번호",""+schedule.scheduleid);
					dic.put("$제목",schedule.groupName);
					dic.put("$업무식별자",schedule.bizIdfr);
					dic.put("$유효시간대",schedule.validSvcTime);
					CVSTool.parseNVPairs(schedule.inputSrcVars, dic);
					String nvs = nvl(rs.getString("치환변수값"));
					CVSTool.parseNVPairs(nvs, dic);
					batch.setTrgtMasterID(nvl(rs.getString("배치대상고유번호")));
					batch.setTrgtUnqID(nvl(rs.getString("대상자고유번호")));
					batch.setTrgtRsltCd(nvl(rs.getString("검증결과코드")));
					batch.setGroupCoCd(nvl(dic.get("$그룹회사코드"),"KB0"));
					batch.setSendSevrRceptIdnfr(hdr.getSeqLocal());
					batch.setBzIdnfr(nvl(dic.get("$업무식별자")));
					// A missing identifier defaults to two spaces, and a shorter one is padded with
					// spaces to two characters.
					batch.setBzChlCd((nvl(dic.get("$업무식별자"),"  ") + "  ").substring(0,2));
					// Row message type first, then the group's, then "SM".
					batch.setMsgDstCd(nvl(dic.get("$메시지구분"),nvl(dic.get("$그룹메시지구분"),"SM")));
					batch.setTrnYms(nvl(dic.get("$거래일시")));
					batch.setRcptYms(nvl(dic.get("$접수일시")));
					batch.setValdYms(nvl(dic.get("$유효시간대"),"080000200000"));
					batch.setExprYms(nvl(dic.get("$발송제한일시")));
					batch.setSendPshistIdnfr(nvl(dic.get("$발송이력식별자")));
					batch.setBzSbDstCd(nvl(dic.get("$업무내구분")));
					batch.setGrpIdnfr(nvl(dic.get("$그룹고유번호")));
					batch.setSchdlIdnfr(nvl(dic.get("$스케줄고유번호")));
					// A missing priority defaults to "S"; only its first character is sent.
					batch.setPriOrdr(nvl(dic.get("$발송우선순위구분"),"S").substring(0,1));
					batch.setMgtBrncd(nvl(dic.get("$관리부점코드")));
					batch.setSendBrncd(nvl(dic.get("$발송부점코드"),nvl(dic.get("$그룹발송부점코드"))));
					batch.setCustDstCd(nvl(dic.get("$고객구분")));
					batch.setCuniqNo(nvl(dic.get("$고객고유번호")));
					batch.setCustIdnfr(nvl(dic.get("$고객식별자")));
					batch.setCustMgtNo(nvl(dic.get("$고객관리번호")));
					batch.setCustnm(nvl(dic.get("$회원명")));
					batch.setCphnNo(nvl(dic.get("$휴대폰번호")));
					batch.setAcNo(nvl(dic.get("$계좌번호")));
					batch.setCardNo(nvl(dic.get("$카드번호")));
					batch.setSndrTelno(nvl(dic.get("$발신처전화번호"),nvl(dic.get("$그룹발신처전화번호"))));
					batch.setRplyTelno(nvl(dic.get("$회신처전화번호")));
					batch.setSendEmpid(nvl(dic.get("$발송직원번호"),nvl(dic.get("$그룹발송직원번호"))));
					batch.setSpcfSndCtrct(nvl(dic.get("$지정발송계약식별자")));
					batch.setTrnCd(nvl(dic.get("$거래구분")));
					batch.setMsgCtnt(nvl(dic.get("$제목")));
					batch.setInptMsg(nvs);
					batch.setMMSMsgCtnt(nvl(dic.get("$완성전문")));
					// These replace the transaction and receipt times set above from the
					// dictionary with the schedule's send time and this row's creation time.
					batch.setTrnYms(schedule.sendYmdhms);
					batch.setRcptYms(yms);
				
					// A denied customer is marked DN in both header and body, and the barcode step
					// below keeps DN.
					if ((schedule.applyDenial.equals("Y")) && (nvl(rs.getString("카드SMS수신거부여부"),"").equals("Y"))) {
						hdr.setErrCd("DN");
						batch.setTrgtRsltCd("DN");
					}
					
					if ( schedule.inputSrcDstCd.equals("B") && taskBarcode != null) {						
						String spec = nvl(dic.get("$바코드규격"),"CODE128");
						String serial = dic.get("$바코드일련번호");
						if (serial == null) serial = dic.get("$변수1");
						if (serial == null) serial = "";
						String imageYn = nvl(dic.get("$바코드첨부여부"),"Y");
						batch.setInptMsg(batch.getInptMsg() + "|$바코드규격=" + spec + "|$바코드일련번호="+serial+"|$바코드첨부여부="+imageYn);
						// An image was requested but there is no serial, so the header gets error
						// BC, unless it is already DN, and no file is attached.
						if ( (imageYn.equals("Y")) && (serial.equals("")) ) {
							if (!"DN".equals(hdr.getErrCd())) hdr.setErrCd("BC");
							batch.setMMSFile1("");
						}
						else {
							// Image path under barcodePath: the first 8 characters of the
							// timestamp, then C_ plus the target master ID, then the serial plus
							// .jpg; for target 77 and serial A1 this gives <8 chars>/C_77/A1.jpg.
							String relativepath = TimeTool.ymdhms().substring(0,8) + File.separator + "C_"+schedule.targetMasterID+File.separator + serial + ".jpg" ;
							batch.setMMSFile1(new File(taskBarcode.barcodePath, relativepath).getPath());
						}
					}
					// The header's length field carries only the body size, and the body is
					// written directly after the header.
					int tot=hdr.getSize()+batch.getSize();
					hdr.setCtntLen("" + batch.getSize());
					hdr.toMessage(dataQ, 0);
					batch.toMessage(dataQ, hdr.getSize());
					int wr = mq.writeMarkAt(1, dataQ, 0, tot, rowIdx);
					// The first failed write stops the loop, and the whole batch is rolled back
					// below.
					if (wr < 0){
						FATAL("큐["+mq.getName()+"]에 쓰기 실패("+wr+")");
						wStat = false;
						break;
					}
					rowIdx++;
					
				}
				rs.close();
				rs=null;
				pstmt.close();
				pstmt = null;
				
				// Both sides commit together; on failure both roll back and the call returns -1,
				// leaving the claimed rows uncommitted.
				if (wStat) {
					mq.writeCommitAll();	
					conn.commit();
				}
				else {
					mq.writeRollbackAll();
					conn.rollback();
					upCnt = -1;
				}
				mq.close();
				conn.close();
				conn = null;
				return upCnt;
			} catch (SQLException e) {
				e.printStackTrace();
				// With a live connection, rollback and closing are left to the finally block;
				// without one, the queue is rolled back and closed here.
				if(conn == null) {mq.writeRollbackAll(); mq.close();}
				return 0;
			}
			finally
			{
				if(pstmt!=null){try{pstmt.close();} catch (SQLException e1) {e1.printStackTrace();}pstmt=null;}
				if(stmt!=null){try{stmt.close();}catch (SQLException e1) {e1.printStackTrace();}stmt=null;}
				if(rs!=null){ try{rs.close();} catch (SQLException e1) {e1.printStackTrace();}rs=null;}
				// conn is non-null here only when the normal path did not finish, so the queue
				// writes and the database changes are both rolled back before closing.
				if(conn != null) {try{mq.writeRollbackAll();conn.rollback();} catch (SQLException e1) {e1.printStackTrace();}mq.close();try{conn.close();} catch (SQLException e1) {e1.printStackTrace();}conn = null;}
			}
		}
		
	}

	@Override
	public int idle(long t) {
		// Idle periods need no work.
		return 0;
	}

}
