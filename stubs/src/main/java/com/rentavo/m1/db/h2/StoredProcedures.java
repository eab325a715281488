package com.rentavo.m1.db.h2;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Stand-in for M1's stored procedures (PL/SQL on the Oracle/Tibero server, whose bodies are not
 * in the tree). H2 aliases in config/sql/m1.sql point here. Each procedure only records its call
 * in PRC_CALLS (procedure name and arguments). OUT parameters can't be served by H2 aliases.
 */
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

	/** PRC_KBUM00_SCHDL(업무채널코드, 메시지구분, OUT 메시지, OUT 건수) */
	public static void prcKbum00Schdl(Connection conn, String bizChlCd, String msgDstCd, String msg,
			String cnt) throws SQLException {
		record(conn, "PRC_KBUM00_SCHDL", bizChlCd, msgDstCd, msg, cnt);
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
