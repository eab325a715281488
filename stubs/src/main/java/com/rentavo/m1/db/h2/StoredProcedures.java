/*
 * Stand-in for M1's stored procedures (PL/SQL on the Oracle/Tibero server, whose bodies are not
 * in the tree). H2 aliases in config/sql/m1.sql point here. Each procedure records its call in
 * PRC_CALLS (procedure name and arguments); H2 serves OUT parameters from the columns of the
 * result set an alias returns (PRC_KBUM00_SCHDL).
 */
package com.rentavo.m1.db.h2;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class StoredProcedures {

	static void record(Connection conn, String name, String a1, String a2, String a3, String a4)
			throws SQLException {
		PreparedStatement ps = conn.prepareStatement(
				"insert into PRC_CALLS (프로시저명, 인자1, 인자2, 인자3, 인자4) values (?, ?, ?, ?, ?)");
		try {
			ps.setString(1, name);
			ps.setString(2, a1);
			ps.setString(3, a2);
			ps.setString(4, a3);
			ps.setString(5, a4);
			ps.executeUpdate();
		} finally {
			ps.close();
		}
	}

	/**
	 * PRC_KBUM00_SCHDL(업무채널코드, 메시지구분, OUT 메시지, OUT 건수): columns 3 and 4 are the OUT
	 * values, the waiting (Y) schedules of TSCBZSU31 for the channel and destination and their count.
	 * H2 also calls it for the column list, which is not a call.
	 */
	public static ResultSet prcKbum00Schdl(Connection conn, String bizChlCd, String msgDstCd, String msg,
			String cnt) throws SQLException {
		if (!conn.getMetaData().getURL().equals("jdbc:columnlist:connection"))
			record(conn, "PRC_KBUM00_SCHDL", bizChlCd, msgDstCd, msg, cnt);
		PreparedStatement ps = conn.prepareStatement("select ?, ?, listagg(스케줄고유번호, ',') within group (order by 스케줄고유번호), count(*)"
				+ " from INST1.TSCBZSU31 where 처리상태구분 = 'Y' and 그룹고유번호 in"
				+ " (select 그룹고유번호 from INST1.TSCBZSU21 where 업무채널코드 = ? and 메시지구분 = ?)");
		ps.setString(1, bizChlCd);
		ps.setString(2, msgDstCd);
		ps.setString(3, bizChlCd);
		ps.setString(4, msgDstCd);
		return ps.executeQuery();
	}

	/** PRC_KBWEB2_SCHDL(?) */
	public static void prcKbweb2Schdl(Connection conn, String a1) throws SQLException {
		record(conn, "PRC_KBWEB2_SCHDL", a1, null, null, null);
	}

	/** PRC_CDMMB1_RGST(?, ?, 전문) */
	public static void prcCdmmb1Rgst(Connection conn, String a1, String a2, String a3)
			throws SQLException {
		record(conn, "PRC_CDMMB1_RGST", a1, a2, a3, null);
	}

	public static void prcM1Q2db(Connection conn, String a1, String a2, String a3)
			throws SQLException {
		record(conn, "PRC_M1_Q2DB", a1, a2, a3, null);
	}

	public static void prcM1Acpt(Connection conn, String a1, String a2, String a3)
			throws SQLException {
		record(conn, "PRC_M1_ACPT", a1, a2, a3, null);
	}

	public static void prcM1Rslt(Connection conn, String a1, String a2, String a3)
			throws SQLException {
		record(conn, "PRC_M1_RSLT", a1, a2, a3, null);
	}

	public static void prcM1Mo(Connection conn, String a1, String a2, String a3)
			throws SQLException {
		record(conn, "PRC_M1_MO", a1, a2, a3, null);
	}

	public static void prcM1Eml(Connection conn, String a1, String a2, String a3, String a4)
			throws SQLException {
		record(conn, "PRC_M1_EML", a1, a2, a3, a4);
	}
}
