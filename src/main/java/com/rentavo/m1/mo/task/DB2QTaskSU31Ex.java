/*
 * Claims send schedules that are due from INST1.TSCBZSU31 and hands each one to a sending task on
 * its own thread. Each doTask run draws a new poll key from a sequence and stamps up to countFetch
 * waiting rows with that key and status 'S'. It commits, then reads those rows back joined with
 * the group, approval, staff, business and ARS tables. Each row read back becomes a
 * DB2QTaskSU31.Schedule, and its send/receive and message codes choose which task class is
 * started. init loads the channel and message codes used to filter the claim; until it runs, the
 * field defaults "BK" and "SM" apply.
 */
package com.rentavo.m1.mo.task;

import com.rentavo.m1.db.SMSConnectionFactory;
import com.rentavo.m1.frwx.task.AbstractTask;
import com.rentavo.m1.frwx.task.DB2QTaskSU28;
import com.rentavo.m1.frwx.task.DB2QTaskSU28MMS;
import com.rentavo.m1.frwx.task.DB2QTaskSU31;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DB2QTaskSU31Ex extends AbstractTask {

	String procName = "";
	int[] posToks = new int[6];
	/**
	 * Row cap appended to the claim update as a rownum limit; with 1, each doTask call claims at
	 * most one schedule.
	 */
	int countFetch = 1;
	/**
	 * Each call draws a new value, so the rows claimed in one run are told apart from other runs'
	 * rows by their poll key.
	 */
	final String sqlSelectPollKey = "select SQ_CBZSU01_POLLKEY.NextVal from dual";

	String bizChlCd = "BK";
	String msgDstCd = "SM";
	final String sqlUpdatePoll31 = "update INST1.TSCBZSU31 set "
			+ "처리상태구분 = 'S',폴링키=?,폴링시각 =sysdate,  작업시작일시 = to_char(sysdate,'yyyymmddHH24MISS') "
			+ " where 그룹회사코드='KB0' and 처리상태구분='Y' "
			+ " and 발송예약일시  >=   to_char(sysdate-1,'yyyymmddHH24MISS') "
			+ " and 발송예약일시  < to_char(sysdate,'yyyymmddHH24MISS') "
			+ "and 그룹고유번호 in ( select 그룹고유번호 from inst1.tscbzsu21 where 업무채널코드 = ? and 메시지구분 = ? and 처리상태구분='S' )";
	final String sqlWeb2Schedul = "call PRC_KBWEB2_SCHDL(?)";

	/**
	 * t25 joins only the first approver (승인순번 = 1) and t62 only rows whose 전처리절차고유번호 is 0. Every
	 * join is a left join, so a schedule is still returned when those rows are absent, and their
	 * columns read as null. In Oracle date arithmetic 1/24 is one hour, so rows polled earlier
	 * than that are not read back.
	 */
	final String sqlSelectPolled = "select t31.*, t21.*, t12.직원번호, t12.부점코드 "
			+ ", t16.업무식별자 , t16.유효서비스시구간"
			+ ",  t26.입력소스구분, t26.치환변수값 치환변수값26 "
			+ ",  t25.승인직원번호 "
			+
			", t61.송수신구분 , t61.ARS본인인증구분 , t61.ARS전화번호 "
			+ ", t62.대표전화번호 ,t62.그룹특번 , t62.단계특번 , t62.절차고유번호 "
			+ " from INST1.TSCBZSU31 t31 "
			+ "  left join INST1.TSCBZSU21 t21 on t31.그룹회사코드 = t21.그룹회사코드 and t31.그룹고유번호 = t21.그룹고유번호 "
			+ "  left join INST1.TSCBZSU26 t26 on t26.그룹회사코드 = t21.그룹회사코드 and t26.배치대상고유번호 = t21.배치대상고유번호 "
			+ "  left join INST1.TSCBZSU25 t25 on t31.그룹회사코드 = t25.그룹회사코드 and t31.그룹고유번호 = t25.그룹고유번호 "
			+ "and t25.승인순번 =1 "
			+ "  left join INST1.TSCBZSU12 t12 on t31.그룹회사코드 = t12.그룹회사코드 and t25.승인직원번호 = t12.직원번호 "

			+ "  left join INST1.TSCBZSU16 t16 on t31.그룹회사코드 = t16.그룹회사코드 and t21.업무식별자  = t16.업무식별자 "

			+ "  left join INST1.TSCBZSU61 t61 on t31.그룹회사코드 = t61.그룹회사코드 and t31.그룹고유번호 "
			+ " = t61.그룹고유번호 "

			+ "  left join INST1.TSCBZSU62 t62 on t31.그룹회사코드 = t62.그룹회사코드 and t31.그룹고유번호 "
			+ " = t62.그룹고유번호 and t62.전처리절차고유번호=0 "

			+ " where t31.폴링키 = ? and t31.처리상태구분='S' and t31.폴링시각 > (sysdate - 1/24) ";

	public DB2QTaskSU31Ex(String configTag) {
		super(configTag);
	}

	@Override
	public String nvl(String value) {
		return value == null ? "" : value;
	}
	
	@Override
	

	public void init() {

		// Each init brings the claim cap back to one row per call.
		countFetch = 1;
		bizChlCd = getProperty("bizChlCd", "BK");
		msgDstCd = getProperty("msgDstCd", "SM");
		moduleName = bizChlCd + "/"+msgDstCd+"스케줄31";
	}

	@Override
	public void close() {
	}

	@Override
	public int doTask() {
		Connection conn = null;
		Statement stmt = null;
		PreparedStatement pstmt = null;
		CallableStatement cstmt = null;
		ResultSet rs = null;

		// Claims only 'Y' rows reserved within the day before now. With sysdate at 10:00, a row
		// reserved for 10:00 yesterday qualifies, but rows for 09:59 yesterday or 10:00 today do
		// not.
		String sqlUpdatePoll = "update INST1.TSCBZSU31 set "
				+ "처리상태구분 = 'S',폴링키=?,폴링시각 =sysdate,  작업시작일시 = to_char(sysdate,'yyyymmddHH24MISS') "
				+ " where 그룹회사코드='KB0' and 처리상태구분='Y' "
				+ " and 발송예약일시  >=   to_char(sysdate-1,'yyyymmddHH24MISS') "
				+ " and 발송예약일시  < to_char(sysdate,'yyyymmddHH24MISS') "
				+ "and 그룹고유번호 in ( select 그룹고유번호 from inst1.tscbzsu21 where 업무채널코드 = ? and 메시지구분 = ? and 처리상태구분='S' )";

		if (sqlUpdatePoll.equals("")) {
			FATAL("작업설정정보오류." + getConfigTag());
			return -1;
		}

		// With countFetch = 1 this appends " and rownum <= 1".
		sqlUpdatePoll += " and rownum <= " + countFetch;

		try {
			conn = SMSConnectionFactory.getConnectionEx();
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sqlSelectPollKey);
			// Stays -1 if the sequence query returns no row, and -1 is then written as the poll
			// key.
			long pollkey = -1;
			if (rs.next())
				pollkey = rs.getLong(1);
			rs.close();
			rs = null;
			stmt.close();
			stmt = null;

			pstmt = conn.prepareStatement(sqlUpdatePoll);
			pstmt.setLong(1, pollkey);
			pstmt.setString(2, bizChlCd);
			pstmt.setString(3, msgDstCd);

			int upCnt = pstmt.executeUpdate();
			pstmt.close();
			pstmt = null;
			// Nothing was claimed, so the connection is closed and nulled here. That keeps the
			// finally block from rolling back, and 0 tells the caller no schedule was due.
			if (upCnt <= 0) {
				TRACE("발송할 스케줄이 없습니다.");
				conn.close();
				conn = null;
				return 0;
			}
			// The commit stores status 'S' before any task starts. Because the update matches only
			// status 'Y', a later run does not claim the same rows again.
			conn.commit();
			INFO("발송할 스케줄(" + upCnt + ") 검출.");

			pstmt = conn.prepareStatement(sqlSelectPolled);
			pstmt.setLong(1, pollkey);
			rs = pstmt.executeQuery();
			int selCnt = 0;
			while (rs.next()) {
				++selCnt;
				AbstractTask task = null;

				String ioDstCd = "";
				DB2QTaskSU31.Schedule schdl = new DB2QTaskSU31.Schedule();
				schdl.groupID = rs.getLong("그룹고유번호");
				schdl.count = rs.getLong("요청건수");
				schdl.targetMasterID = rs.getLong("배치대상고유번호");
				schdl.groupName = nvl(rs.getString("그룹명")).trim();

				schdl.scheduleid = rs.getLong("스케줄고유번호");
				schdl.sndBrncno = rs.getString("부점코드");
				schdl.sndEmpno = rs.getString("승인직원번호");
				schdl.sndTelno = rs.getString("발신처전화번호");

				schdl.scheduleDstCd = nvl(rs.getString("스케줄구분"), "");
				schdl.msgDstCd = nvl(rs.getString("메시지구분"), msgDstCd);
				// yyyymmddHH24miss
				schdl.rcptYmdhms = nvl(rs.getString("등록일시"), "");
				schdl.sendYmdhms = nvl(rs.getString("예약발송일시"), "");
				// Y|N
				schdl.filterLimitYn = nvl(rs.getString("필터제한여부"), "N");
				schdl.inputSrcDstCd = nvl(rs.getString("입력소스구분"), "N");
				schdl.inputSrcVars = nvl(rs.getString("치환변수값26"), "N");
				// Y:수신거부적용
				schdl.applyDenial = rs.getString("수신거부적용여부");

				schdl.bizIdfr = rs.getString("업무식별자");
				schdl.validSvcTime = nvl(rs.getString("유효서비스시구간"),
						"090000200000");

				ioDstCd = nvl(rs.getString("송수신구분"), "O");
				schdl.normalize();
				// For example, 송수신구분 'I' with 메시지구분 'LM' starts DB2QTaskSU28MMSMO. A null 송수신구분,
				// read as 'O', with 'SM' starts DB2QTaskSU28.
				if (ioDstCd.equals("I")) {
					// The sender number is set after normalize() has already run. When ARS본인인증구분
					// is "BF", the ARS number replaces the concatenated one.
					schdl.sndTelno = nvl(rs.getString("대표전화번호"), "")
							+ nvl(rs.getString("그룹특번"), "")
							+ nvl(rs.getString("단계특번"), "");
					if (nvl(rs.getString("ARS본인인증구분")).equals("BF")) {
						schdl.sndTelno = rs.getString("ARS전화번호");
					}

					if (rs.getString("메시지구분").equals("LM")
							|| rs.getString("메시지구분").equals("MM")) {
						task = new DB2QTaskSU28MMSMO(getConfigTag(), schdl);
					} else {
						task = new DB2QTaskSU28(getConfigTag(), schdl);
					}

				} else {

					if (rs.getString("메시지구분").equals("LM")
							|| rs.getString("메시지구분").equals("MM")) {
						task = new DB2QTaskSU28MMS(getConfigTag(), schdl);
					} else {
						task = new DB2QTaskSU28(getConfigTag(), schdl);
					}

				}

				task.setConfig(getModuleName());
				// Tasks are started but not joined, so doTask can return while they are still
				// sending.
				Thread t = new Thread(task);
				t.start();
			} // end of while(rs.next)

			rs.close();
			rs = null;
			pstmt.close();
			pstmt = null;

			conn.close();
			conn = null;

			// The result is the count of claimed rows (upCnt), not the count read back into tasks
			// (selCnt).
			return upCnt;

		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (cstmt != null) {
				try {
					cstmt.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
				cstmt = null;
			}
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
				pstmt = null;
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
				stmt = null;
			}

			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
				rs = null;
			}

			// On the normal paths conn is already null, so this rollback runs only after an
			// exception and undoes any uncommitted claim.
			if (conn != null) {
				try {
					conn.rollback();
					conn.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
				conn = null;
			}
		}
		// Returned after an SQLException, so a database error is not reported as no data.
		return -1;
	}

	@Override
	public int idle(long t) {
		return 0;
	}

}
