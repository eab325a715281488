/*
 * Claims one pending batch target in TSCBZSU26 per doTask call and starts a barcode thread for
 * each of its rows. An Oracle UPDATE ... RETURNING moves one row from status G to H, stamps its
 * poll time and returns its batch id. After a commit, the rows with that id and status H are read,
 * and each becomes a DB2QTaskSU31.Schedule handed to a new DB2QTaskSU28Barcode thread. init
 * supplies the channel and destination codes that make up the module name.
 */
package com.rentavo.m1.frwx.task;

import com.rentavo.m1.util.TimeTool;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.jdbc.OracleTypes;
import oracle.jdbc.internal.OraclePreparedStatement;

import org.apache.commons.dbcp.DelegatingPreparedStatement;

public class DB2QTaskSU26 extends AbstractTask {
	String procName = "";
	int posToks[] = new int[6];
	int countFetch = 1;

	/**
	 * TSCBZSU26 테이블의 바코드 처리 대상 배치를 폴링하는 작업.
	 * 
	 * @param tag 설정 태그
	 */
	public DB2QTaskSU26(String tag) {
		super(tag);
	}

	@Override
	public String nvl(String str) {
		return (str == null ? "" : str);
	}

	@Override
	public void init() {
		this.countFetch = 1;
		bizChlCd = getProperty("bizChlCd", "BK");
		msgDstCd = getProperty("msgDstCd", "SM");
		moduleName = bizChlCd +"/"+msgDstCd+ "대자자 처리26";
	}

	@Override
	public void close() {
	}

	final String sqlSelectPollKey = "select SQ_CBZSU01_POLLKEY.NextVal from dual";
	String bizChlCd = "BK", msgDstCd = "SM";

	/**
	 * rownum < 2 claims at most one row per call. The outer decode appends a $폴링시각 entry, adding a
	 * '|' separator when 치환변수값 is non-null, or overwrites an existing entry in place.
	 */
	final String sqlUpdatePoll26 = "update INST1.TSCBZSU26 set 처리상태구분 = 'H', 치환변수값  = decode( REGEXP_SUBSTR(치환변수값,'\\$폴링시각=[^|]*'),  null,"
			+ " decode(치환변수값,null,'',치환변수값 || '|') || '$폴링시각=' || to_char(sysdate,'yyyymmddHH24MISS')  ,"
			+ " REGEXP_REPLACE(치환변수값,'\\$폴링시각=[^|]*', '$폴링시각=' || to_char(sysdate,'yyyymmddHH24MISS') ) ) "
			+ " where 그룹회사코드='KB0' and 처리상태구분='G' " + " and 등록기준일   >=   to_char(sysdate-2,'yyyymmdd') "
			+ " and 등록기준일  <= to_char(sysdate,'yyyymmdd') and rownum < 2 "
			+ "returning 배치대상고유번호 into ?";

	final String sqlSelectPolled = "select * from INST1.TSCBZSU26 where 그룹회사코드 ='KB0' "
			+ "and 배치대상고유번호 = ? and 처리상태구분 = 'H' ";

	/**
	 * 1. sqlUpdatePoll26으로 처리상태구분 G인 건 하나를 H로 바꾸고 배치대상고유번호를 돌려받는다. 2. sqlSelectPolled로
	 * 그 배치대상을 조회하여 건마다 바코드 처리 쓰레드를 기동한다. 대상이 없으면 0을 반환한다.
	 * 
	 * @return updateCount 대상건수 반환
	 */
	@Override
	@SuppressWarnings("resource")
	public int doTask() {
		Connection conn = null;
		Statement stmt = null;
		PreparedStatement pstmt = null;
		CallableStatement cstmt = null;
		ResultSet rs = null;
		Connection oconn = null;
		try {
			conn = getConnection();
			stmt = conn.createStatement();

			/*
			 * 처리상태구분 : G, 등록기준일이 최근 이틀 이내인 것 얻어오기
			 * 
			 */
			int selCnt = 0;

			pstmt = conn.prepareStatement(sqlUpdatePoll26);
				// Binding the RETURNING value needs the Oracle statement, so the DBCP wrapper is
				// unwrapped here; the cast fails with a ClassCastException if the statement is not
				// a DelegatingPreparedStatement.
				OraclePreparedStatement opstmt = (OraclePreparedStatement) ((DelegatingPreparedStatement) pstmt)
						.getDelegate();
				opstmt.registerReturnParameter(1,  OracleTypes.NUMBER);
				
				int upCnt = pstmt.executeUpdate();
				long unqIdBatch = 0;
				// When no row qualifies, conn is closed and nulled first, so the finally block
				// does not roll back or close it a second time.
				if (upCnt <= 0) {
					TRACE("발송할 스케줄이 없습니다.");
					conn.close();
					conn = null;
					return 0;
				}
				rs = opstmt.getReturnResultSet();

				// If the returned set is empty, unqIdBatch stays 0 and the select below runs for
				// id 0.
				if (rs.next()) {
					unqIdBatch = rs.getLong(1);
					INFO("바코드 처리할 배치대상(" + unqIdBatch + ") 검출.");
				}
				rs.close();
				rs = null;
				
				// The commit comes before the select, so the G to H change is saved and a later
				// update, which only matches status G, no longer picks this row.
				conn.commit();
				pstmt.close();
				pstmt = null;
				
				pstmt = conn.prepareStatement(sqlSelectPolled);
				pstmt.setLong(1, unqIdBatch);
				rs = pstmt.executeQuery();
				
				// 배치대상 고유 번호 = unqIdBatch에 대한 작업 처리해야 함.
				while (rs.next()) {
					selCnt++;
					// 받은 schedule 건을 여기서 thread를 만들어서 처리한다.
					DB2QTaskSU31.Schedule schdl = new DB2QTaskSU31.Schedule();
					schdl.targetMasterID = rs.getLong("배치대상고유번호");
					schdl.groupName = nvl(rs.getString("배치대상명")).trim();

					schdl.sndBrncno = rs.getString("부점코드");
					schdl.sndEmpno = rs.getString("등록직원번호");
					schdl.rcptYmdhms = nvl(rs.getString("등록일시"), TimeTool.ymdhms());

					schdl.normalize();
					// 바코드 처리할 별도의 쓰레드를 생성후 기동시켜주는 부분임.
					AbstractTask task = null;
					task = new DB2QTaskSU28Barcode(getConfigTag(), schdl);
					task.setConfig(getModuleName());
					// The threads are not joined, so doTask returns while they may still run.
					Thread t = new Thread(task);
					t.start();
				}
				
				rs.close();
				rs = null;
				pstmt.close();
				pstmt = null;

			conn.close();
			conn = null;
			// This returns the update count, at most 1, not selCnt.
			return upCnt;
		} catch (SQLException e) {
			// The error is logged and 0 is returned; conn is still non-null, so finally rolls back
			// anything not yet committed.
			ERROR(sqlUpdatePoll26, e);
		} finally {
			if (cstmt != null) {
				try {
					cstmt.close();
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
				cstmt = null;
			}
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
				pstmt = null;
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
				stmt = null;
			}
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
				rs = null;
			}
			if (conn != null) {
				try {
					conn.rollback();
					conn.close();
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
				conn = null;
			}
		}

		return 0;
	}

	@Override
	public int idle(long time) {
		return 0;
	}

}
