/*
 * Claims the pending targets of one schedule in INST1.TSCBZSU28 with a fresh poll key, turns each
 * claimed row into a common header plus a batch MMS body, and writes them to an IPC queue inside a
 * queue transaction, batching one stored procedure call per message. init must run before doTask,
 * because it builds the claim statement with its row limit and creates the queue writer. The claim
 * update, the procedure calls and the queue writes are committed together at the end of doTask, or
 * rolled back together on a queue write failure or a SQLException. When nothing is left to claim,
 * the group and schedule statuses are closed out and doTask returns -300.
 */
package com.rentavo.m1.mo.task;

import com.rentavo.m1.db.SMSConnectionFactory;
import com.rentavo.m1.frwx.message.MSG_FWXHEADER;
import com.rentavo.m1.frwx.message.MSG_FWXREQUEST_BATCH_MMS;
import com.rentavo.m1.frwx.task.AbstractTask;
import com.rentavo.m1.frwx.task.DB2QTaskSU28Barcode;
import com.rentavo.m1.frwx.task.DB2QTaskSU31;
import com.rentavo.m1.frwx.util.SMSSequence;
import com.rentavo.m1.ipc.IPCWriter;
import com.rentavo.m1.util.CVSTool;
import com.rentavo.m1.util.TimeTool;

import java.io.File;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * 발송 스케줄 대상을 읽어와서 메시지를 생성하고, 큐에 전송합니다. . <br>
 */
public class DB2QTaskSU28MMSMO extends AbstractTask  {

	String procName = "";
	int[] posToks = new int[6];
	/**
	 * Upper bound on rows claimed per doTask call; the same value reserves queue write slots, so
	 * every claimed row has room in the queue.
	 */
	int countFetch = 1;
	
	final String sqlSelectPollKey = "select SQ_CBZSU01_POLLKEY.NextVal from dual";

	/** 발송 대상을 폴링키로 마킹.*/
	final String  
	sqlUpdatePoll28 
	= "update /*+index(TSCBZSU28 XSCBZSU28A01)*/ INST1.TSCBZSU28 "
	+ "set 발송상태구분 = 2,폴링키=?,폴링시각 =sysdate "
	+ " where 그룹회사코드='KB0' "
	+ "  and 발송상태구분=1 and 배치대상고유번호 = ?  "
	+ "and exists( select * from inst1.tscbzsu21 where "
	+ " 그룹회사코드='KB0' and 그룹고유번호 = ? and 처리상태구분 = 'S' ) "
	;
	
	/**
	 * Called once per written message through addBatch, and only executed after every queue write
	 * succeeded.
	 */
	final String 
	sqlCallMoPreAccept = "{ call PRC_CDMMB1_RGST(?,?,? ) } ";

	/**
	 * 폴링키로 마킹한 대상을 다시 가져옴. <br>
	 * 카드SMS 수신거부 여부를 함께 보기 위해 카드SMS 수신거부 테이블과 조인. 
	 * 
	 * 1시간 이내.
	 */
	final String 
	sqlSelectPolled 
	= "select /*+index(TSCBZSU28 XSCBZSU28A01)*/ distinct t28.*,tout.카드SMS수신거부여부  from INST1.TSCBZSU28 t28 "
	+ " left join  CCB000.tsccbem00 tout on t28.고객고유번호 = tout.고객고유번호 "
	+ "  where t28.폴링키 = ? and t28.발송상태구분=2"
	+ " and t28.배치대상고유번호 = ? "
	+ " and  t28.폴링시각 > (sysdate - 1/24)" ;

	/**
	 * Same re-read as sqlSelectPolled but without the join, so the denial flag is the literal N.
	 * Both queries return only rows with this poll key, status 2 and the schedule's target master
	 * that were claimed within the last hour (sysdate - 1/24). The left join in sqlSelectPolled
	 * keeps rows with no match, and their null flag later counts as not denied.
	 */
	final String 
	sqlSelectPolledNoDenial 
	= "select /*+index(TSCBZSU28 XSCBZSU28A01)*/ distinct t28.* , 'N' 카드SMS수신거부여부 from INST1.TSCBZSU28 t28 "
	+ "where t28.폴링키 = ? and t28.발송상태구분=2"
	+ " and t28.배치대상고유번호 = ? "
	+ " and  t28.폴링시각 > (sysdate - 1/24)" ;

	/**
	 * 폴링할 대상이 없으면 그룹 처리상태를 S에서 D로 바꾸고 발송만료일시를 기록. <br>
	 */
	final String
	sqlUpdateGroupStat
	= "update INST1.TSCBZSU21 set 처리상태구분 = decode(처리상태구분,'S','D',처리상태구분), 발송만료일시 = to_char(sysdate,'yyyymmddHH24MISS') "
	+ " where 그룹회사코드='KB0'    and 그룹고유번호 = ? ";

	/**
	 * 스케줄 처리상태를 그룹 처리상태에 맞춤. <br>
	 */
	final String
	sqlUpdateScheduleStat
		= "update INST1.TSCBZSU31 t31 set ( 처리상태구분 ,폴링시각 )=  "
		+ "( select 처리상태구분, sysdate from  INST1.TSCBZSU21 t21 "
		+ "where t21.그룹회사코드 = t31.그룹회사코드 and t21.그룹고유번호 = t31.그룹고유번호 and rownum < 2) "
		+ " where 그룹회사코드='KB0' "
		+ "  and 스케줄고유번호 = ?  and 그룹고유번호 = ? "
		+ " and 처리상태구분 = 'S' " ;

	IPCWriter mq = null;
	/**
	 * Shared 20480-byte output buffer reused for every row; it must hold the header plus the body
	 * of one message.
	 */
	byte[] dataQ = new byte[4096*5];

	/**
	 * hdr and batch are reused across rows, so a field not set for the current row keeps the value
	 * from the previous row.
	 */
	MSG_FWXHEADER hdr = new MSG_FWXHEADER();
	MSG_FWXREQUEST_BATCH_MMS batch = new MSG_FWXREQUEST_BATCH_MMS();

	/**
	 * Built by init from sqlUpdatePoll28, which moves status 1 rows of the target master to status
	 * 2 with this poll key, but only while the group in TSCBZSU21 has status S. With countFetch 3
	 * the suffix is " and rownum <= 3", so one call claims at most three rows.
	 */
	String sqlUpdatePoll = "";

	DB2QTaskSU31.Schedule schedule = null;

	DB2QTaskSU28Barcode taskBarcode = null;

	/**
	 * schedule supplies the group, schedule and target master IDs bound into every statement
	 * below.
	 */
	public DB2QTaskSU28MMSMO(String tag, DB2QTaskSU31.Schedule schdl) {
		super(tag);
		this.schedule = schdl;
	}

	public void init() {
		sqlUpdatePoll = sqlUpdatePoll28;
		this.countFetch = getProperty( "countFetch" , 1);
		// The queue name comes from the "queue" property, falling back to unknownq.
		this.mq = new IPCWriter(getProperty( "queue" , "unknownq"));
		sqlUpdatePoll = sqlUpdatePoll + " and rownum <= " + this.countFetch ;
		moduleName = schedule.groupName + "(" + schedule.groupID + ")";
		if( mq == null ) {
			FATAL( " 큐 접근 오류.null init");
		}
		if( schedule.inputSrcDstCd.equals("B")  ) { // 입력변수구분코드가 바코드(B)이면 DB2QTaskSU28Barcode를 생성.
			taskBarcode = new DB2QTaskSU28Barcode(getConfigTag(), schedule);
			taskBarcode.init();
		}
	}

	public void close(){
		
	}

	public int doTask() {
		// Return codes -1 and -16 are handled as a wait timeout and give 0 instead of an error;
		// other negative codes are returned as they are.
		int r = mq.open(mq.getTimeout());
		if( r == -1 || r == -16 ) {// 큐 생성 대기시간 타임아웃.
			TRACE( " 대상 큐 타임아웃." + mq.getName() + " E=" + r);
			return 0;
		}
		else if( r < 0 ) {
			ERROR( " 대상 큐를 열  수 없습니다." + mq.getName() + " E=" + r);
			return r;
		}
		// When stat() is 5, the pending write transaction is rolled back before and after touch,
		// so this run starts without leftover writes.
		if( mq.stat() == 5	) {
			mq.writeRollbackAll();
			INFO( " 대상 큐 잔류 트랜잭션을 롤백합니다." + mq.getName() + " E=" + r);
		}
		mq.touch( );
		if( mq.stat() == 5	) {
			mq.writeRollbackAll();
			TRACE( " 대상 큐를 열  수 없습니다." + mq.getName() + " E=" + r);
		}
		if( mq.counterPartIsAlive() == false ) {
			TRACE(" 대상 큐가 활성화되어 있지 않습니다." + mq.getName()  );
			mq.close();
			return 0;
		}
		// Reserves countFetch write slots before the database is touched, so no rows get claimed
		// that could not be written. For example, countFetch 10 with only 7 free slots returns 0.
		r = mq.writeWait4N(countFetch, mq.getTimeout());
		if( r == -1 ) {
			TRACE(" 대상 큐에 버퍼가 부족합니다. " + mq.getName() + " E=" + r);
			mq.close();
			return 0;
		}
		else if( r < 0 ) {
			TRACE(" 대상 큐에 트랜잭션을 시작할 수 없습니다." + mq.getName() + " E=" + r);
			mq.close();
			return r;
		}
		else if( r < countFetch && countFetch > 0) {
			TRACE(" 대상 큐에 쓰기 버퍼가 부족합니다." + mq.getName() + " E=" + r);
			mq.close();
			return 0;
		}
		Connection conn = null;
		Statement stmt = null;
		PreparedStatement pstmt = null;
		CallableStatement cstmt = null;
		ResultSet rs = null;
		if( sqlUpdatePoll.equals("") ) {
			FATAL( "작업설정정보오류."  + getConfigTag() );
			return -1;
		}
		try {
			try {
				conn = SMSConnectionFactory.getConnectionEx();
			}
			finally {
				// If no connection was obtained, the queue reservation is rolled back and the
				// queue closed here.
				if( conn == null ) { mq.writeRollbackAll(); mq.close(); }
			}
			// Autocommit is off, so the claim update stays uncommitted until the queue writes
			// succeed; a rollback leaves the rows at status 1.
			conn.setAutoCommit(false);
			stmt = conn.createStatement();


			/* 폴링키를 발급받아 sqlUpdatePoll 조건으로 나만 읽을 수 있게 해준다. */
			rs = stmt.executeQuery(sqlSelectPollKey);
			// If the sequence query yields no row, the key stays -1.
			long pollkey = -1;
			if( rs.next() ) {
				pollkey = rs.getLong(1);
			}
			rs.close();
			rs = null;
			stmt.close();
			stmt = null;

			pstmt = conn.prepareStatement(sqlUpdatePoll);
			pstmt.setLong(1, pollkey);
			pstmt.setLong(2, schedule.targetMasterID);
			pstmt.setLong(3, schedule.groupID);
			int upCnt = pstmt.executeUpdate();
			pstmt.close();
			pstmt = null;
			
			// No row was claimed. sqlUpdateGroupStat turns group status S into D, leaves any other
			// status unchanged, and stamps the expiry time as yyyymmddHH24MISS.
			// sqlUpdateScheduleStat then copies the group status into the schedule row if that row
			// is still S. Both updates are committed before returning -300.
			if( upCnt <= 0 ) {
				// 더이상 나의 폴링 대상이 없는 상태 --> 모두 폴링되었거나, 그사이에 전부 다른 놈으로 부터 발송요청되었거나 등등.
				int upCntG = 0;

				pstmt = conn.prepareStatement(sqlUpdateGroupStat);
				pstmt.setLong(1, schedule.groupID);
				upCntG = pstmt.executeUpdate();
				pstmt.close();
				pstmt = null;
				
				pstmt = conn.prepareStatement(sqlUpdateScheduleStat);
				pstmt.setLong(1, schedule.scheduleid);
				pstmt.setLong(2, schedule.groupID);
				pstmt.executeUpdate();
				pstmt.close();
				pstmt = null;
				
				conn.commit();
				mq.close();
				conn.close();
				conn = null;
				TRACE("발송할 데이터가 없습니다. 해당 스케줄러가 종료합니다." + upCntG );
				return -300;
			}
			// 스케줄 처리상태를 그룹 처리상태에 맞춘다.
			pstmt = conn.prepareStatement(sqlUpdateScheduleStat);
			pstmt.setLong(1, schedule.scheduleid);
			pstmt.setLong(2, schedule.groupID);
			pstmt.executeUpdate();
			pstmt.close();
			pstmt = null;
			
			
			
			
			TRACE("발송할 데이터" + "(" + upCnt + ") 검출."  );
			
			// 폴링키로 마킹한 대상을 다시 읽어 큐에 쓴다.
			if( this.schedule.applyDenial.equals("Y") ) {
				pstmt = conn.prepareStatement(sqlSelectPolled);
			}
			else {
				pstmt = conn.prepareStatement(sqlSelectPolledNoDenial);
			}
			pstmt.setLong(1, pollkey);
			pstmt.setLong(2, schedule.targetMasterID);
			rs = pstmt.executeQuery();
			int selCnt = 0;
			boolean wStat = true;
			Hashtable<String, String> dic = new Hashtable<String, String>(10);
			cstmt = conn.prepareCall(sqlCallMoPreAccept);
			int rowIdx = 0;
			while(rs.next() ) {
				// Filling with spaces blanks any bytes left over from a previous, longer message.
				Arrays.fill(dataQ, (byte)0x20);
				selCnt++;
				String yms =  TimeTool.ymdhms();
				if( this.schedule.scheduleDstCd.equals("B") ) { 
					hdr.setFTrnCd("F_REQ_BTCM"); // mms 그룹바코드
				}
				else {
					hdr.setFTrnCd("F_REQ_BTMT"); // mms 그룹
				}
				// 여기까지는 공통 헤더. 
				hdr.setYmdHmsCrt(yms);
				hdr.setTrnCd("CBZ9999994");
				hdr.setSeqLocal("" + SMSSequence.nextSequence() );
				// A null validation code becomes 00, and with filterLimitYn N a TD code also
				// becomes 00, so TD rows are sent as normal. batch.setTrgtRsltCd below still takes
				// the raw code from the row.
				hdr.setErrCd( nvl( rs.getString("검증결과코드") , "00"));
				
				// MO 메시지를 동적 생성하여 전달
				if( "N".equals( this.schedule.filterLimitYn) ) {
					if( "TD".equals(hdr.getErrCd())) {// 필터 제한을 적용하지 않으면 TD는 정상으로 처리.
						hdr.setErrCd("00");
					}
				}
				// dic is filled in three layers: fixed group values, then schedule.inputSrcVars,
				// then the row's 치환변수값. A later layer can therefore replace an earlier key.
				dic.clear();
				hdr.setFTrnCd("F_REQ_BTMT"); // mms 그룹
				
				dic.put( "$그룹고유번호" , "" + schedule.groupID );
				dic.put( "$그룹발신처전화번호" , schedule.sndTelno );
				dic.put( "$그룹발송직원번호"  , nvl(schedule.sndEmpno) );
				dic.put( "$그룹발송부점코드" , nvl(schedule.sndBrncno) );
				dic.put( "$그룹메시지구분" , schedule.msgDstCd );
				dic.put( "$접수일시" , schedule.rcptYmdhms );
				dic.put( "$스케줄고유번호" , "" + schedule.scheduleid );
				dic.put( "$제목" , schedule.groupName );
				dic.put( "$업무식별자" , schedule.bizIdfr );
				dic.put( "$유효시간대" , schedule.validSvcTime );
				CVSTool.parseNVPairs( schedule.inputSrcVars , dic); // 전송정책데이터 타입 : 메시지데이터기록기본값 
				String nvs = nvl(rs.getString("치환변수값")); 
				CVSTool.parseNVPairs( nvs , dic); // 전송정책데이터 타입 : 치환변수값
				
				batch.setTrgtMasterID( nvl(rs.getString("배치대상고유번호")));
				batch.setTrgtUnqID( nvl(rs.getString("대상자고유번호")));
				batch.setTrgtRsltCd( nvl(rs.getString("검증결과코드")));
				batch.setGroupCoCd( nvl(dic.get("$그룹회사코드"),"KB0") );
				batch.setSendSevrRceptIdnfr( hdr.getSeqLocal() );
				// 업무식별자 생성.
				batch.setBzIdnfr( 
						nvl(dic.get("$업무식별자")
						)
				);
				// A missing value defaults to "  ", and a shorter identifier is padded with spaces
				// to two characters.
				batch.setBzChlCd( 
						(nvl(dic.get("$업무식별자"),"  ") + "  ")
						.substring(0, 2)
				);
				// Fallback chains go from row value to group value to a fixed default. For
				// example, with neither $메시지구분 nor $그룹메시지구분 present, the code is SM.
				batch.setMsgDstCd( nvl(dic.get("$메시지구분"), nvl(dic.get("$그룹메시지구분"),"SM"))  );
				batch.setTrnYms( nvl(dic.get("$거래일시")) );
				batch.setRcptYms( nvl( dic.get("$접수일시") )  ); 
				batch.setValdYms( nvl( dic.get("$유효시간대") , "080000200000" ) );
				batch.setExprYms( nvl( dic.get("$발송제한일시") )  ); // 발송제한
				batch.setSendPshistIdnfr( nvl( dic.get("$발송이력식별자" ) ) );
				batch.setBzSbDstCd( nvl( dic.get("$업무내구분") ) );
				batch.setGrpIdnfr( nvl( dic.get("$그룹고유번호" ) ) );
				batch.setSchdlIdnfr( nvl( dic.get("$스케줄고유번호" ) ) );
				// Only the first character of the priority is kept, and it is S when absent.
				batch.setPriOrdr( nvl( dic.get("$발송우선순위구분"), "S" ).substring(0,1) ); // 발송 우선순위구분
				batch.setMgtBrncd(nvl( dic.get("$관리부점코드")));
				batch.setSendBrncd( nvl(dic.get("$발송부점코드"),nvl(dic.get("$그룹발송부점코드"))));
				batch.setCustDstCd(nvl(dic.get("$고객구분"))); // 고객구분은 일단 입력에서 가지고 온다. ( 없으면 빈값일 수도.. )
				batch.setCuniqNo(nvl(dic.get("$고객고유번호")));
				batch.setCustIdnfr(nvl(dic.get("$고객식별자"))); 
				batch.setCustMgtNo(nvl(dic.get("$고객관리번호"))); 
				batch.setCustnm(nvl(dic.get("$회원명"))); 
				batch.setCphnNo(nvl(dic.get("$휴대폰번호"))); 
				batch.setAcNo(nvl(dic.get("$계좌번호")));
				batch.setCardNo(nvl(dic.get("$카드번호")));
				batch.setSndrTelno(nvl(dic.get("$발신처전화번호"), nvl(dic.get("$그룹발신처전화번호"))));
				batch.setRplyTelno(nvl(dic.get("$회신처전화번호")));
				batch.setSendEmpid(nvl(dic.get("$발송직원번호"), nvl(dic.get("$그룹발송직원번호"))));
				batch.setSpcfSndCtrct(nvl(dic.get("$지정발송계약식별자")));
				batch.setTrnCd(nvl(dic.get("$거래구분")));
				batch.setMsgCtnt(nvl(dic.get("$제목")));
				batch.setInptMsg(nvs);
				batch.setMMSMsgCtnt(nvl(dic.get("$완성전문")));
				// These calls run after setTrnYms and setRcptYms above, so the values sent are
				// schedule.sendYmdhms and the time taken at the start of this row.
				batch.setTrnYms(schedule.sendYmdhms);
				batch.setRcptYms(yms);
				// 사전 카드SMS 수신 거부 적용 
				if(schedule.applyDenial.equals("Y") &&
						nvl(rs.getString("카드SMS수신거부여부"),"").equals("Y")) {
					hdr.setErrCd("DN");
					batch.setTrgtRsltCd("DN");
				}
				// The barcode serial falls back from $바코드일련번호 to $변수1 and then to the empty
				// string. The three barcode settings are appended to the input message as
				// |$key=value pairs.
				if(schedule.inputSrcDstCd.equals("B") && taskBarcode != null) {
					String spec = nvl(dic.get("$바코드규격"), "CODE128");
					String serial = dic.get("$바코드일련번호");
					if( serial == null )  {
						serial = dic.get("$변수1");
					}
					if( serial == null ) {
						serial = "";
					}
					String imageYn = nvl(dic.get("$바코드첨부여부"), "Y");
					batch.setInptMsg( batch.getInptMsg()
							+  "|$바코드규격=" + spec
							+  "|$바코드일련번호=" + serial
							+  "|$바코드첨부여부=" + imageYn
					);
					// An image was requested but there is no serial, so the row is flagged BC, unless
					// it is already DN, and no file is attached.
					if( imageYn.equals("Y") && serial.equals("")) {
						if( !"DN".equals(hdr.getErrCd()) ) hdr.setErrCd( "BC" );
						batch.setMMSFile1("");
					}
					else {
						// Example: targetMasterID 77 and serial A1 give the first eight characters
						// of ymdhms, then C_77, then A1.jpg, resolved under
						// taskBarcode.barcodePath.
						String relativepath = TimeTool.ymdhms().substring(0, 8) + File.separator + "C_"+schedule.targetMasterID+ File.separator + serial + ".jpg" ;
						batch.setMMSFile1 (  new File(taskBarcode.barcodePath, relativepath).getPath());
					}
				}

				// The header's content length counts only the body; the body is written right
				// after the header, so tot bytes are sent.
				int tot = hdr.getSize() + batch.getSize();
				hdr.setCtntLen("" + batch.getSize()); // 전문 길이.
				hdr.toMessage(dataQ, 0); // 공통헤더 만들고..
				batch.toMessage(dataQ, hdr.getSize()); // 배치헤더 만들고..
				
				// rowIdx marks the slot within the reserved batch. On a failure the loop stops and
				// all writes are rolled back below.
				int wr = mq.writeMarkAt(1, dataQ, 0, tot , rowIdx); // 헤더+전문을 큐에 쓴다.
				if( wr < 0 ) {
					FATAL("큐["+mq.getName()+"]에 쓰기 실패(" + wr+ ")");
					wStat = false;
					break;
				}
				cstmt.setString(1, "param1");
				cstmt.setString(2, "param1");
				// The procedure receives the body bytes decoded with the platform default charset.
				cstmt.setString(3, new String( dataQ , hdr.getSize(), batch.getSize() ) );
				cstmt.addBatch();
				rowIdx++;
			}
			rs.close();
			rs = null;
			pstmt.close();
			pstmt = null;
			// The queue is committed before the database, and upCnt, the number of claimed rows,
			// is returned. On a write failure both are rolled back and -1 is returned.
			if( wStat == true ) { // 큐 라이팅 성공
				cstmt.executeBatch();
				cstmt.close();
				cstmt = null;
				mq.writeCommitAll(); // 큐 커밋 
				conn.commit(); // DB 커밋
			}
			else {
				cstmt.close();
				cstmt = null;
				mq.writeRollbackAll(); // 큐 롤백
				conn.rollback();
				upCnt = -1;
			}
			mq.close();
			conn.close();
			conn = null;
			return upCnt;
			 
		} catch (SQLException e) {
			e.printStackTrace();
		}
		finally {
			// conn is still non-null here only when an exception left the normal path, so queue
			// and database are rolled back, and 0 is returned after the catch.
			if( pstmt != null ) { try {pstmt.close(); } catch (SQLException e) { e.printStackTrace(); } pstmt = null; }
			if( stmt != null ) { try {stmt.close(); } catch (SQLException e) { e.printStackTrace(); } stmt = null; }
			if( cstmt != null ) { try {cstmt.close(); } catch (SQLException e) { e.printStackTrace(); } cstmt = null; }
			if( rs != null ) { try {rs.close(); } catch (SQLException e) { e.printStackTrace(); } rs = null; }
			if( conn != null ) { 
				try {
					mq.writeRollbackAll();
					conn.rollback(); 
				} 
				catch (SQLException e) { e.printStackTrace(); }
				mq.close();
				try { conn.close(); } catch (SQLException e) { e.printStackTrace(); }
				conn = null; 
			}
		}
		
		return 0;
	}

	@Override
	public int idle(long t) {
		return 0;
	}

	
}
