/*
 * Calls a stored procedure once per pass with two configured codes and returns the count that the
 * procedure reports through its output parameters. Zero means no work, and a SQLException also
 * returns zero.
 */
package com.rentavo.m1.frwx.task;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

public class MonitorTaskSU31 extends AbstractTask {
	String procName = "";
	String bizChlCd = "BK";
	String msgDstCd = "SM";

	final String sqlWeb2Schedul = "call PRC_KBUM00_SCHDL(?,?,?,?)";

	public MonitorTaskSU31(String tag) {
		super(tag);
	}

	@Override
	public String nvl(String s) {
		return (s == null) ? "" : s;
	}

	@Override
	public void init() {
		// Both codes fall back to the field defaults when the property is missing. On every pass
		// they become the first two inputs of the call.
		bizChlCd = getProperty("bizChlCd", "BK");
		msgDstCd = getProperty("msgDstCd", "SM");
		moduleName = bizChlCd + "/" + msgDstCd + " 스케줄모니터31";
	}

	@Override
	public void close() {

	}

	@Override
	public int doTask() {
		Connection conn = null;
		CallableStatement cstmt = null;

		try {
			conn = getConnection();
			cstmt = conn.prepareCall(sqlWeb2Schedul);

			cstmt.setString(1, bizChlCd);
			cstmt.setString(2, msgDstCd);

			// Parameter 3 returns a message and parameter 4 a count. The count becomes doTask's
			// result, so only a pass that did work returns a positive value.
			cstmt.registerOutParameter(3, Types.VARCHAR);
			cstmt.registerOutParameter(4, Types.INTEGER);

			cstmt.execute();
			String msg = cstmt.getString(3);
			int ret = cstmt.getInt(4);

			cstmt.close();
			// Nulling after each close stops the finally block from closing them a second time on
			// success. After a SQLException they are still set, so finally closes them and rolls
			// the connection back.
			cstmt = null;

			conn.close();

			conn = null;

			if (ret > 0) {
				INFO(" 모니터 작업수행 :  " + msg + " " + ret + "건");
			} else {
				DEBUG(" 모니터 대상작업 없음. :  " + ret + "건");
			}
			return ret;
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

		// Reached only after a SQLException, which is printed and then reported the same way as an
		// empty pass.
		return 0;
	}

	@Override
	public int idle(long timer) {
		return 0;
	}
}
