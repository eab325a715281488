/*
 * Moves delivery-result rows from database tables into a file queue in batches. Each doTask run
 * picks an update and select pair by the config tag. It claims up to countFetch eligible rows by
 * moving their 내부상태구분 from 2 to 3 under a fresh sequence poll key, then reads those rows back by
 * that key. Each row is written to the queue as a header, a result record and the raw 입력전문 text,
 * all in one transaction that is committed after the last write. init must run first, and a run is
 * skipped while the queue holds more than maxQueueSize entries.
 */
package com.rentavo.m1.frwx.task;

import com.rentavo.m1.frwx.message.MSG_FWXHEADER;
import com.rentavo.m1.frwx.message.MSG_FWXRESULT;
import com.rentavo.m1.ipc.IPCFileQueue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

public class DB2QTask extends AbstractTask {

	String procName = "";
	int [] posToks = new int[6];
	/**
	 * Upper bound on rows claimed per run, added to the update as a rownum limit. init replaces it
	 * with the countFetch property, default 1.
	 */
	int countFetch = 1;
	/**
	 * Queue backlog above which doTask returns before opening a connection. init replaces it with
	 * the maxQueueSize property and keeps 100 when the property is absent.
	 */
	int maxQueueSize = 100;

	/**
	 * Each run draws a new value from this sequence, so the poll key written by the update and
	 * matched by the select belongs to that run's rows only.
	 */
	final String sqlSelectPollKey =
		"select SQ_CBZSU01_POLLKEY.NextVal from dual";

	/**
	 * Claims rows for the RPT_BKSM01 tag. Only rows in state 2 with 발송상태구분 4, 결과반환여부 '1', a
	 * non-null 후처리프로그램명 and a 분배일 of today or the two days before qualify. On day D, rows dated
	 * D-2, D-1 and D match and older ones are never claimed. Claimed rows get state 3, the poll
	 * key and the current time.
	 */
	final String sqlUpdatePoll_CBZ0001000= 
		"update  /*+INDEX( TSCBZSU01 XSCBZSU01A02 )*/ INST1.TSCBZSU01 set 내부상태구분 = 3,폴링키=?,폴링시각 =sysdate,통지일시=to_char(sysdate,'yyyymmddHH24MISS') "
		+ " where 그룹회사코드='KB0' and ( 거래구분='CBZ0001000' or 거래구분='CBZ0001100') "
		+ " and 내부상태구분='2' and 발송상태구분=4 "
		+ " and 결과반환여부='1' and 후처리프로그램명 is not null "
		+ " and 분배일  in ( to_char(sysdate-2,'yyyymmdd') , to_char(sysdate-1,'yyyymmdd') , to_char(sysdate,'yyyymmdd') )";

	final String sqlUpdatePoll_CBZ0505000= 
		"update   /*+INDEX( TSCBZSU03 XSCBZSU03A02 )*/ INST1.TSCBZSU03 set 내부상태구분 = 3,폴링키=?,폴링시각 =sysdate,통지일시=to_char(sysdate,'yyyymmddHH24MISS') "
		+ " where 그룹회사코드='KB0' and 거래구분='CBZ0505000'  "
		+ " and 내부상태구분='2' and 발송상태구분=4 "
		+ " and 결과반환여부='1' and 후처리프로그램명 is not null "
		+ " and 분배일  in ( to_char(sysdate-2,'yyyymmdd') , to_char(sysdate-1,'yyyymmdd') , to_char(sysdate,'yyyymmdd') )";

	/**
	 * Unlike the first two claims, this one has no check on 결과반환여부 or 후처리프로그램명 and instead
	 * requires 거래유입구분 to equal '0 '.
	 */
	final String sqlUpdatePoll_CBZ0201000= 
		"update   /*+INDEX( TSCBZSU02 XSCBZSU02A02 )*/ INST1.TSCBZSU02 set 내부상태구분 = 3,폴링키=?,폴링시각 =sysdate ,통지일시=to_char(sysdate,'yyyymmddHH24MISS')"
		+ " where 그룹회사코드='KB0' and 거래구분='CBZ0201000'  "
		+ " and 내부상태구분='2' and 발송상태구분=4"
		+ " and 거래유입구분= '0 '"
		+ " and 분배일  in ( to_char(sysdate-2,'yyyymmdd') , to_char(sysdate-1,'yyyymmdd') , to_char(sysdate,'yyyymmdd') )";

	/**
	 * Claims TSCBZSU07 rows with 거래구분 'CBZ0105000', with no 결과반환여부 or 후처리프로그램명 filter.
	 */
	final String sqlUpdatePoll_CBZ0101000= 
		"update   /*+INDEX( TSCBZSU07 XSCBZSU07A02 )*/ INST1.TSCBZSU07 set 내부상태구분 = 3,폴링키=?,폴링시각 =sysdate,통지일시=to_char(sysdate,'yyyymmddHH24MISS') "
		+ " where 그룹회사코드='KB0' and 거래구분='CBZ0105000'  "
		+ " and 내부상태구분='2' and 발송상태구분=4 "
		+ " and 분배일  in ( to_char(sysdate-2,'yyyymmdd') , to_char(sysdate-1,'yyyymmdd') , to_char(sysdate,'yyyymmdd') )";


	/**
	 * Reads back only this run's claimed rows. The CASE maps 결과구분 to a reduced code set: '01' to
	 * '09' pass through unchanged, and grouped codes collapse to even codes from '10' to '34', so
	 * '12' gives '12' and '25' gives '14'. Any unlisted value, such as '99', becomes '07'.
	 */
	final String sqlSelectPolled01 = "select "
		+ "발송서버접수식별자,거래구분,이통사구분,수신일시,결과일시,"
		+ "case when 결과구분 between '01' and '09' then 결과구분 "
		+ "when 결과구분 in ('10', '18', '22') then '10' "
		+ "when 결과구분 in ('11', '12', '13') then '12' "
		+ "when 결과구분 between '24' and '29' then '14' "
		+ "when 결과구분 in ('30', '31', '32', '33')then '16' "
		+ "when 결과구분 in ('40', '41') then '18' "
		+ "when 결과구분 = '42' then '20' "
		+ "when 결과구분 = '43' then '22' "
		+ "when 결과구분 = '44' then '24' "
		+ "when 결과구분 in ('46', '47') then '26' "
		+ "when 결과구분 in ('45', '48') then '28' "
		+ "when 결과구분 between '50' and '59' then '30' "
		+ "when 결과구분 between '60' and '67' then '32' "
		+ "when 결과구분 between '70' and '75' then '34' " 
		+ "else '07' end 결과구분,"
		+ "입력전문"
		+ " from INST1.TSCBZSU01 where 폴링키 = ? and 내부상태구분=3 ";

	/**
	 * Same columns and code mapping as sqlSelectPolled01, read from TSCBZSU02. The selects that
	 * follow differ only in their table.
	 */
	final String sqlSelectPolled02 = "select "
		+ "발송서버접수식별자,거래구분,이통사구분,수신일시,결과일시,"
		+ "case when 결과구분 between '01' and '09' then 결과구분 "
		+ "when 결과구분 in ('10', '18', '22') then '10' "
		+ "when 결과구분 in ('11', '12', '13') then '12' "
		+ "when 결과구분 between '24' and '29' then '14' "
		+ "when 결과구분 in ('30', '31', '32', '33')then '16' "
		+ "when 결과구분 in ('40', '41') then '18' "
		+ "when 결과구분 = '42' then '20' "
		+ "when 결과구분 = '43' then '22' "
		+ "when 결과구분 = '44' then '24' "
		+ "when 결과구분 in ('46', '47') then '26' "
		+ "when 결과구분 in ('45', '48') then '28' "
		+ "when 결과구분 between '50' and '59' then '30' "
		+ "when 결과구분 between '60' and '67' then '32' "
		+ "when 결과구분 between '70' and '75' then '34' " 
		+ "else '07' end 결과구분,"
		+ "입력전문"
		+ " from INST1.TSCBZSU02 where 폴링키 = ? and 내부상태구분=3 ";

	final String sqlSelectPolled03 = "select "
		+ "발송서버접수식별자,거래구분,이통사구분,수신일시,결과일시,"
		+ "case when 결과구분 between '01' and '09' then 결과구분 "
		+ "when 결과구분 in ('10', '18', '22') then '10' "
		+ "when 결과구분 in ('11', '12', '13') then '12' "
		+ "when 결과구분 between '24' and '29' then '14' "
		+ "when 결과구분 in ('30', '31', '32', '33')then '16' "
		+ "when 결과구분 in ('40', '41') then '18' "
		+ "when 결과구분 = '42' then '20' "
		+ "when 결과구분 = '43' then '22' "
		+ "when 결과구분 = '44' then '24' "
		+ "when 결과구분 in ('46', '47') then '26' "
		+ "when 결과구분 in ('45', '48') then '28' "
		+ "when 결과구분 between '50' and '59' then '30' "
		+ "when 결과구분 between '60' and '67' then '32' "
		+ "when 결과구분 between '70' and '75' then '34' " 
		+ "else '07' end 결과구분,"
		+ "입력전문"
		+ " from INST1.TSCBZSU03 where 폴링키 = ? and 내부상태구분=3 ";

	final String sqlSelectPolled04 = "select "
		+ "발송서버접수식별자,거래구분,이통사구분,수신일시,결과일시,"
		+ "case when 결과구분 between '01' and '09' then 결과구분 "
		+ "when 결과구분 in ('10', '18', '22') then '10' "
		+ "when 결과구분 in ('11', '12', '13') then '12' "
		+ "when 결과구분 between '24' and '29' then '14' "
		+ "when 결과구분 in ('30', '31', '32', '33')then '16' "
		+ "when 결과구분 in ('40', '41') then '18' "
		+ "when 결과구분 = '42' then '20' "
		+ "when 결과구분 = '43' then '22' "
		+ "when 결과구분 = '44' then '24' "
		+ "when 결과구분 in ('46', '47') then '26' "
		+ "when 결과구분 in ('45', '48') then '28' "
		+ "when 결과구분 between '50' and '59' then '30' "
		+ "when 결과구분 between '60' and '67' then '32' "
		+ "when 결과구분 between '70' and '75' then '34' " 
		+ "else '07' end 결과구분,"
		+ "입력전문"
		+ " from INST1.TSCBZSU04 where 폴링키 = ? and 내부상태구분=3 ";

	final String sqlSelectPolled05 = "select "
		+ "발송서버접수식별자,거래구분,이통사구분,수신일시,결과일시,"
		+ "case when 결과구분 between '01' and '09' then 결과구분 "
		+ "when 결과구분 in ('10', '18', '22') then '10' "
		+ "when 결과구분 in ('11', '12', '13') then '12' "
		+ "when 결과구분 between '24' and '29' then '14' "
		+ "when 결과구분 in ('30', '31', '32', '33')then '16' "
		+ "when 결과구분 in ('40', '41') then '18' "
		+ "when 결과구분 = '42' then '20' "
		+ "when 결과구분 = '43' then '22' "
		+ "when 결과구분 = '44' then '24' "
		+ "when 결과구분 in ('46', '47') then '26' "
		+ "when 결과구분 in ('45', '48') then '28' "
		+ "when 결과구분 between '50' and '59' then '30' "
		+ "when 결과구분 between '60' and '67' then '32' "
		+ "when 결과구분 between '70' and '75' then '34' " 
		+ "else '07' end 결과구분,"
		+ "입력전문"
		+ " from INST1.TSCBZSU05 where 폴링키 = ? and 내부상태구분=3 ";
	
	final String sqlSelectPolled06 = "select "
		+ "발송서버접수식별자,거래구분,이통사구분,수신일시,결과일시,"
		+ "case when 결과구분 between '01' and '09' then 결과구분 "
		+ "when 결과구분 in ('10', '18', '22') then '10' "
		+ "when 결과구분 in ('11', '12', '13') then '12' "
		+ "when 결과구분 between '24' and '29' then '14' "
		+ "when 결과구분 in ('30', '31', '32', '33')then '16' "
		+ "when 결과구분 in ('40', '41') then '18' "
		+ "when 결과구분 = '42' then '20' "
		+ "when 결과구분 = '43' then '22' "
		+ "when 결과구분 = '44' then '24' "
		+ "when 결과구분 in ('46', '47') then '26' "
		+ "when 결과구분 in ('45', '48') then '28' "
		+ "when 결과구분 between '50' and '59' then '30' "
		+ "when 결과구분 between '60' and '67' then '32' "
		+ "when 결과구분 between '70' and '75' then '34' " 
		+ "else '07' end 결과구분,"
		+ "입력전문"
		+ " from INST1.TSCBZSU06 where 폴링키 = ? and 내부상태구분=3 ";

	final String sqlSelectPolled07 = "select "
		+ "발송서버접수식별자,거래구분,이통사구분,수신일시,결과일시,"
		+ "case when 결과구분 between '01' and '09' then 결과구분 "
		+ "when 결과구분 in ('10', '18', '22') then '10' "
		+ "when 결과구분 in ('11', '12', '13') then '12' "
		+ "when 결과구분 between '24' and '29' then '14' "
		+ "when 결과구분 in ('30', '31', '32', '33')then '16' "
		+ "when 결과구분 in ('40', '41') then '18' "
		+ "when 결과구분 = '42' then '20' "
		+ "when 결과구분 = '43' then '22' "
		+ "when 결과구분 = '44' then '24' "
		+ "when 결과구분 in ('46', '47') then '26' "
		+ "when 결과구분 in ('45', '48') then '28' "
		+ "when 결과구분 between '50' and '59' then '30' "
		+ "when 결과구분 between '60' and '67' then '32' "
		+ "when 결과구분 between '70' and '75' then '34' " 
		+ "else '07' end 결과구분,"
		+ "입력전문"
		+ " from INST1.TSCBZSU07 where 폴링키 = ? and 내부상태구분=3 ";

	/**
	 * A new SimpleDateFormat is built per call because instances of that class must not be shared
	 * between threads.
	 */
	public static String formatNow(String fmt) {
		SimpleDateFormat simpleDF = new SimpleDateFormat(fmt);
		Calendar cal = Calendar.getInstance();
		return simpleDF.format(cal.getTime());
	}
	public DB2QTask(String tag) {
		super(tag);
	}
	/**
	 * Turns null column values into empty strings, so the message setters and getBytes never
	 * receive null.
	 */
	@Override
	public String nvl(String v) {
		return v == null ? "" : v;
	}

	@Override
	public void init() { 
		// fq stays null until this runs, so doTask depends on init having been called first.
		fq = new IPCFileQueue(getProperty("fileq", "unknownq"));
		countFetch = getProperty("countFetch", 1);
		maxQueueSize = getProperty("maxQueueSize", maxQueueSize);
		moduleName = getConfigTag();
	}

	@Override
	public void close() {  }

	IPCFileQueue fq = null;
	byte [] rbuf = new byte [20480];
	@Override
	public int doTask() {
		fq.touch(1);
		// Backpressure check: with the default of 100, a queue holding 101 entries skips the run
		// and reports 0 rows.
		if(fq.getCount() > maxQueueSize) {
			INFO("대상큐의 잔류 건수 초과 " + fq.getCount() + ">" + maxQueueSize);
			return 0;
		}
		Connection conn = null;
		Statement stmt = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String sqlUpdatePoll = "";
		String sqlSelectPolled = "";

		// Each recognized tag pairs an update with the select on the same table. An unknown tag
		// leaves sqlUpdatePoll empty and fails below with -1.
		if(getConfigTag().equals("RPT_BKSM01")) {
			sqlUpdatePoll = sqlUpdatePoll_CBZ0001000;
			sqlSelectPolled = sqlSelectPolled01;
		}
		else if(getConfigTag().equals("RPT_CDSM02")) {
			sqlUpdatePoll = sqlUpdatePoll_CBZ0505000;
			sqlSelectPolled = sqlSelectPolled03;
		}
		else if(getConfigTag().equals("RPT_DPSM01")) {
			sqlUpdatePoll = sqlUpdatePoll_CBZ0201000;
			sqlSelectPolled = sqlSelectPolled02;
		}
		else if(getConfigTag().equals("RPT_FESM01")) {
			sqlUpdatePoll = sqlUpdatePoll_CBZ0101000;
			sqlSelectPolled = sqlSelectPolled07;
		}
		if(sqlUpdatePoll.equals("")) {
			FATAL("작업설정정보오류." + getConfigTag());
			return -1;
		}
		// Caps the claim per run. For example, countFetch 50 marks at most 50 rows.
		sqlUpdatePoll += " and rownum <= "+ countFetch +"";
		
		byte [] dataQ = new byte[20480];
		try {
			conn = getConnection();
			conn.setAutoCommit(false);
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sqlSelectPollKey);
			// If the sequence query returns no row, the key stays -1 and the update stamps -1 on
			// the claimed rows.
			long pollkey = -1L;
			if(rs.next()) {
				pollkey = rs.getLong(1);
			}
			rs.close();
			rs = null;
			stmt.close();
			stmt = null;

			pstmt = conn.prepareStatement(sqlUpdatePoll);
			pstmt.setLong(1, pollkey);
			
			long t = System.currentTimeMillis();
			int upCnt = pstmt.executeUpdate();
			upCnt = pstmt.getUpdateCount();
			long t2 = System.currentTimeMillis() - t;
			pstmt.close();
			pstmt = null;
			
			// No rows matched, so nothing was changed and the run reports 0.
			if(upCnt <= 0) {
				TRACE("발송할 데이터가 없습니다. for "+ t2 + "ms "+ sqlUpdatePoll);
				conn.close();
				conn = null;
				return 0;
			}
			// The claim is committed only after every queue write. A failure before that rolls
			// the claimed rows back to state 2, so a later run claims them again.

			TRACE("발송할 데이터("+ upCnt +") 검출 for. "+ t2 + "ms");
			
			// The select runs in the same uncommitted transaction, so it sees the state-3 rows
			// just stamped with this poll key.
			pstmt = conn.prepareStatement(sqlSelectPolled);
			pstmt.setLong(1, pollkey);
			rs = pstmt.executeQuery();
			
			int selCnt = 0;
			while(rs.next()) {
				// Resets the shared buffer to spaces for each row, so positions the message
				// objects leave unwritten hold spaces rather than the previous row's bytes.
				Arrays.fill(dataQ, (byte)0x20);
				selCnt++;
				MSG_FWXHEADER hdr = new MSG_FWXHEADER();
				MSG_FWXRESULT rslt = new MSG_FWXRESULT();

				String input = "";
				// Header time is the moment of queueing. The database times travel in the result
				// record.
				hdr.setYmdHmsCrt(formatNow("yyyyMMddHHmmss"));
				hdr.setTrnCd(nvl(rs.getString("거래구분")));
				hdr.setSeqLocal(nvl(rs.getString("발송서버접수식별자")));
				rslt.setSeqLocal(nvl(hdr.getSeqLocal()));
				rslt.setCoTelco(nvl(rs.getString("이통사구분")));
				rslt.setSmsRsultDstcd(nvl(rs.getString("결과구분")));
				rslt.setYmdHmsRslt(nvl(rs.getString("결과일시")));
				rslt.setYmdHmsDlvry(nvl(rs.getString("수신일시")));
				
				input = nvl(rs.getString("입력전문"));
				
				// Uses the platform default charset, so the byte count can exceed the character
				// count for multi-byte text.
				byte [] inputb = input.getBytes();
				
				// The content length excludes the header. With a 60-byte header, an 80-byte result
				// and 200 input bytes, the length field is "280" and tot is 340 bytes written.
				int tot = hdr.getSize() + rslt.getSize() 
				+ inputb.length ;
				
				// NOTE 다음 줄을 정확히 쓸것. 데이터가 잘릴수 있음....
				hdr.setCtntLen("" + (rslt.getSize() + inputb.length));
				
				// Layout: header at offset 0, result right after the header, then the input bytes.
				hdr.toMessage(dataQ, 0);

				rslt.toMessage(dataQ, hdr.getSize());

				// If the three parts together exceed the 20480-byte buffer, this copy throws
				// IndexOutOfBoundsException. That is not a SQLException, so it leaves doTask,
				// though the finally block still rolls back.
				System.arraycopy(inputb, 0, dataQ, hdr.getSize() + rslt.getSize(), inputb.length);
				
				// A failed write is logged and ends the run, so the claim is rolled back.
				int r = fq.write(1, dataQ, 0, tot);
				// The failure is raised as a SQLException so it goes through the same catch and
				// rollback path as a database error.
				if(r < 0) {
					FATAL("파일큐에 쓰기 실패("+ r +")");
					throw new SQLException("파일큐에 쓰기 실패("+ r +")");
				}
			}
			rs.close();
			rs = null;
			pstmt.close();
			pstmt = null;
			conn.commit();
			conn.close();
			conn = null;
			return upCnt;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			// On every normal return all handles are already null, so these blocks act only after
			// an exception.
			if(pstmt != null) {
				try {
					pstmt.close();
				} catch(SQLException ee) {
					ee.printStackTrace();
				}
				pstmt = null;
			}
			if(stmt != null) {
				try {
					stmt.close();
				} catch(SQLException ee) {
					ee.printStackTrace();
				}
				stmt = null;
			}
			if(rs != null) {
				try {
					rs.close();
				} catch(SQLException ee) {
					ee.printStackTrace();
				}
				rs = null;
			}
			if(conn != null) {
				try {
					// This point is reached only when an exception left the connection open. Before
					// the commit, the rollback returns the claimed rows to state 2.
					conn.rollback();
					conn.close();
				} catch(SQLException ee) {
					ee.printStackTrace();
				}
				conn = null;
			}
		}
		// Reached only after a caught SQLException, which the caller then sees as a run with no
		// rows.
		return 0;
	}

	/**
	 * Does nothing between runs and always returns 0.
	 */
	@Override
	public int idle(long t) {
		return 0;
	}
}
