/*
 * STAND-IN for Oracle's date arithmetic on the H2 server. The tasks read back the rows they have
 * just claimed with "폴링시각 > (sysdate - 1/24)" (polled within the last hour); H2 divides the
 * integers, 1/24 = 0, so the test becomes "폴링시각 > sysdate" and finds nothing. This trigger
 * (config/sql/m1.sql, BEFORE UPDATE on the tables the tasks claim that way) stores a newly set
 * 폴링시각 one hour ahead, so the H2 test holds for the hour after the claim, as Oracle's does.
 */
package com.rentavo.m1.db.h2;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;

import org.h2.api.Trigger;

public class PollTime implements Trigger {
	int col = -1;

	@Override
	public void init(Connection conn, String schemaName, String triggerName, String tableName,
			boolean before, int type) throws SQLException {
		PreparedStatement ps = conn.prepareStatement("select ORDINAL_POSITION from INFORMATION_SCHEMA.COLUMNS"
				+ " where TABLE_SCHEMA = ? and TABLE_NAME = ? and COLUMN_NAME = '폴링시각'");
		try {
			ps.setString(1, schemaName);
			ps.setString(2, tableName);
			ResultSet rs = ps.executeQuery();
			if (rs.next())
				col = rs.getInt(1) - 1;
		} finally {
			ps.close();
		}
	}

	@Override
	public void fire(Connection conn, Object[] oldRow, Object[] newRow) throws SQLException {
		if (col >= 0 && newRow[col] instanceof LocalDateTime && !newRow[col].equals(oldRow[col]))
			newRow[col] = ((LocalDateTime) newRow[col]).plusHours(1);
	}
}
