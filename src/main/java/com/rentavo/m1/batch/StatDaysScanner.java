/*
 * Builds daily message statistics: main turns the last N calendar days into a quoted day list and
 * writes it into the query and delete statements. scanDays then reads each message row for those
 * days and tallies request, success, fail, in-progress and dropped counts per business target, per
 * branch and per employee in the shared htStats table, then deletes the existing daily rows of
 * those three kinds. refreshDaysStats writes every tallied entry back with batched inserts. The
 * SQL strings must be patched before scanDays runs, and a failed scan clears htStats so no rows
 * are inserted.
 */
package com.rentavo.m1.batch;

import com.rentavo.m1.db.SMSConnectionFactory;
import com.rentavo.m1.db.SQLSyntaxHelper;
import com.rentavo.m1.util.TimeTool;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;

public class StatDaysScanner {
	/**
	 * Read once when the class initializes and concatenated into both the select and the insert
	 * text, so it must be set as a system property at launch; the default is "KT0".
	 */
	static String groupCoCd = System.getProperty("m1.stat.groupCoCd",
			"KT0");

	/**
	 * The #days marker is replaced by main; null target, branch and employee values get fixed
	 * fillers so they still form one grouping key.
	 */
	static String sqlDays = "select nvl(업무식별자,'XXXXXXXXXX') 대상식별자 ,메시지구분, nvl(발송부점코드,'0000') 발송부점코드 , 결과구분, 분배일,nvl(발송직원번호,'0000')  발송직원번호  from TSUMSSU00  where 그룹회사코드 = '"
			+ groupCoCd + "' and 분배일 " + " in ( #days ) ";

	static String sqlDeleteDaysStatBiz = "delete   from TSUMSSU47  where 통계구분 ='BZ' and 주기코드 = 'D' and 기준년월일 "
			+ " in ( #days ) ";
	static String sqlDeleteDaysStatBrnch = "delete   from TSUMSSU47  where 통계구분 ='BR' and 주기코드 = 'D' and 기준년월일 "
			+ " in ( #days ) ";
	static String sqlDeleteDaysStatEmp = "delete   from TSUMSSU47  where 통계구분 ='EM' and 주기코드 = 'D' and 기준년월일 "
			+ " in ( #days ) ";

	static String sqlInsertDaysStat = "insert into    TSUMSSU47 (그룹회사코드,통계구분,주기코드,기준년월일,대상식별자,메시지구분,그룹값1,그룹값2,그룹값3,금액,요청건수,성공건수,실패건수,진행건수,버림건수 )   values ( '"
			+ groupCoCd
			+ "',@통계구분,@주기코드,@기준년월일,@대상식별자,@메시지구분,@그룹값1,@그룹값2,@그룹값3,@금액,@요청건수,@성공건수,@실패건수,@진행건수,@버림건수 ) ";

	/**
	 * One aggregated output row: the string fields form the grouping key and the int fields are
	 * the running counters.
	 */
	static class BizStat {
		public String statDst = ""; // 통계구분
		public String statInterval = ""; // 주기코드
		public String dday = ""; // 기준년월일
		public String statTarget = ""; // 대상식별자
		public String msgDst = ""; // 메시지구분
		public String group1 = "";
		public String group2 = "";
		public String group3 = "";

		public int cntReq = 0; // 요청건수
		public int cntOk = 0; // 성공건수
		public int cntFail = 0; // 실패건수
		public int cntWait = 0; // 진행건수
		public int cntDrop = 0; // 버림건수

		/**
		 * Joins the eight key fields with dots; with empty group values the key ends in three
		 * dots, for example "BR.D.<day>.<branch>.<msg>...".
		 */
		public String key() {
			return statDst + "." + statInterval + "." + dday + "." + statTarget
					+ "." + msgDst + "." + group1 + "." + group2 + "." + group3;
		}
	}

	/**
	 * sz is both the table's initial capacity and the cap on distinct keys; mxRows caps how many
	 * source rows are read.
	 */
	static final int sz = 15000000;
	static final int mxRows = 1000_000_000;
	static Hashtable<String, BizStat> htStats = new Hashtable<String, BizStat>(
			sz);

	static long processed = 0;
	static long totNow = 0;
	static long finalCheck = System.currentTimeMillis();
	static long startCheck = System.currentTimeMillis();

	/**
	 * tps divides totNow by whole elapsed seconds since startCheck; finalCheck is reset so the
	 * next "for" value is the time since this print.
	 */
	static void printNow(String tag) {
		long t = System.currentTimeMillis();

		System.out.println(tag + "일. " + totNow + "건 처리 " + " for "
				+ (t - finalCheck) + "ms" + " unique=" + htStats.size()
				+ " 총경과 " + (t - startCheck) + " tps=" + totNow
				/ ((t - startCheck) / (float) 1000) + " free="
				+ Runtime.getRuntime().freeMemory());
		finalCheck = t;
	}

	static String nvl(String v) {
		return v == null ? "" : v;
	}

	static void init() {

	}

	/**
	 * For from = 3 this returns yesterday, the day before and the day before that, newest first,
	 * each quoted and comma-separated; from <= 0 returns an empty string. The first eight
	 * characters of TimeTool.ymdhms are used as the day value.
	 */
	public static String previousDays(int from) {
		Calendar cal = Calendar.getInstance();
		String days = "";
		for (int i = 1; i <= from; i++) {
			cal.add(Calendar.DAY_OF_YEAR, -1);
			days += ("'" + TimeTool.ymdhms(cal.getTimeInMillis()).substring(0,
					8) + "'" + "" + ((i == from) ? "" : ","));
		}
		return days;
	}

	public static void scanDays() {
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		String rsltDstCd = "01";

		try {
			conn = SMSConnectionFactory.getConnectionEx();
			conn.setAutoCommit(true);
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sqlDays);
			// Stops at the end of the rows, or once either the distinct-key cap or the row cap is
			// reached.
			while (rs.next() && htStats.size() < sz && totNow < mxRows) {
				totNow++;

				// Each source row feeds three aggregates; the employee one is also split by target
				// identifier through group1.
				BizStat statBiz = new BizStat();
				BizStat statBrnch = new BizStat();
				BizStat statEmp = new BizStat();

				// key
				statBiz.statDst = "BZ";
				statBiz.statInterval = "D";
				statBiz.dday = nvl(rs.getString("분배일")).trim();
				statBiz.msgDst = nvl(rs.getString("메시지구분")).trim();
				statBiz.statTarget = nvl(rs.getString("대상식별자")).trim();

				statBrnch.statDst = "BR";
				statBrnch.statInterval = "D";
				statBrnch.dday = nvl(rs.getString("분배일")).trim();
				statBrnch.msgDst = nvl(rs.getString("메시지구분")).trim();
				statBrnch.statTarget = nvl(rs.getString("발송부점코드")).trim();

				statEmp.statDst = "EM";
				statEmp.statInterval = "D";
				statEmp.dday = nvl(rs.getString("분배일")).trim();
				statEmp.msgDst = nvl(rs.getString("메시지구분")).trim();
				statEmp.statTarget = nvl(rs.getString("발송직원번호")).trim();
				statEmp.group1 = nvl(rs.getString("대상식별자")).trim();

				rsltDstCd = nvl(rs.getString("결과구분")).trim();
				processed++;

				// Lookup-or-insert: the first row for a key stores the new object, which then
				// becomes that key's counter.
				BizStat cs = (BizStat) htStats.get(statBrnch.key());
				if (cs == null) {
					htStats.put(statBrnch.key(), statBrnch);
					cs = statBrnch;
				}
				cs.cntReq++;
				// "01" counts as success, an empty code as in progress, a numeric code below 10 as
				// dropped, 10 or above as failed, and a non-numeric code as dropped; "05" and "1"
				// are dropped, "12" is failed.
				if (rsltDstCd.equals("01"))
					cs.cntOk++;
				else if (rsltDstCd.equals(""))
					cs.cntWait++;
				else {
					try {
						int rcd = Integer.parseInt(rsltDstCd);
						if (rcd < 10)
							cs.cntDrop++;
						else
							cs.cntFail++;
					} catch (Exception ex) {
						cs.cntDrop++;
					}
				}

				// Same classification applied to the business-target aggregate.
				BizStat cs1 = (BizStat) htStats.get(statBiz.key());
				if (cs1 == null) {
					htStats.put(statBiz.key(), statBiz);
					cs1 = statBiz;
				}
				cs1.cntReq++;
				if (rsltDstCd.equals("01"))
					cs1.cntOk++;
				else if (rsltDstCd.equals(""))
					cs1.cntWait++;
				else {
					try {
						int rcd = Integer.parseInt(rsltDstCd);
						if (rcd < 10)
							cs1.cntDrop++;
						else
							cs1.cntFail++;
					} catch (Exception ex) {
						cs1.cntDrop++;
					}
				}

				// Same classification applied to the employee aggregate.
				BizStat cs2 = (BizStat) htStats.get(statEmp.key());
				if (cs2 == null) {
					htStats.put(statEmp.key(), statEmp);
					cs2 = statEmp;
				}
				cs2.cntReq++;
				if (rsltDstCd.equals("01"))
					cs2.cntOk++;
				else if (rsltDstCd.equals(""))
					cs2.cntWait++;
				else {
					try {
						int rcd = Integer.parseInt(rsltDstCd);
						if (rcd < 10)
							cs2.cntDrop++;
						else
							cs2.cntFail++;
					} catch (Exception ex) {
						cs2.cntDrop++;
					}
				}

				// Progress line every 10,000 source rows.
				if ((totNow % 10000) == 0) {
					printNow("statDays");
				}

			} // .. while
			rs.close();
			rs = null;

			// Runs only after a complete scan and removes existing daily rows for the same days,
			// so refreshDaysStats does not add to them; with auto-commit each delete is committed
			// at once.
			stmt.executeUpdate(sqlDeleteDaysStatBiz);
			stmt.executeUpdate(sqlDeleteDaysStatBrnch);
			stmt.executeUpdate(sqlDeleteDaysStatEmp);
			stmt.close();
			stmt = null;
			conn.close();
			conn = null;

		} catch (SQLException e) {
			e.printStackTrace();
			// Emptying the table makes the following refreshDaysStats insert nothing.
			htStats.clear();
		} finally {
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
					conn.close();
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
				conn = null;
			}
		}
	}

	public static void refreshDaysStats() {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = SMSConnectionFactory.getConnectionEx();
			conn.setAutoCommit(true);
			SQLSyntaxHelper hlpr = new SQLSyntaxHelper(sqlInsertDaysStat);
			// Prepared once and reused for every entry; only the parameter values change per row.
			stmt = conn.prepareStatement(hlpr.getJdbcSql());
			Iterator<BizStat> itr = htStats.values().iterator();
			long batches = 0;
			long r = 0;
			while (itr.hasNext()) {
				r++;
				batches++;
				BizStat s = itr.next();
				stmt.setString(hlpr.index("통계구분"), s.statDst);
				stmt.setString(hlpr.index("주기코드"), s.statInterval);
				stmt.setString(hlpr.index("기준년월일"), s.dday);
				stmt.setString(hlpr.index("대상식별자"), s.statTarget);
				stmt.setString(hlpr.index("메시지구분"), s.msgDst);
				stmt.setString(hlpr.index("그룹값1"), s.group1);
				stmt.setString(hlpr.index("그룹값2"), s.group2);
				stmt.setString(hlpr.index("그룹값3"), s.group3);
				stmt.setLong(hlpr.index("요청건수"), s.cntReq);
				stmt.setLong(hlpr.index("성공건수"), s.cntOk);
				stmt.setLong(hlpr.index("실패건수"), s.cntFail);
				stmt.setLong(hlpr.index("진행건수"), s.cntWait);
				stmt.setLong(hlpr.index("버림건수"), s.cntDrop);
				// Amount is always written as zero.
				stmt.setLong(hlpr.index("금액"), 0);
				stmt.addBatch();
				// Sends the batch every 1,000 entries to keep the pending batch bounded.
				if ((batches % 1000) == 0) {
					stmt.executeBatch();
					batches = 0;
				}
				r++;
			}
			// Flushes the remainder smaller than 1,000.
			if (batches > 0) {
				stmt.executeBatch();
				batches = 0;
			}
			stmt.close();
			stmt = null;
			conn.close();
			conn = null;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
				stmt = null;
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
				conn = null;
			}
		}

	}

	public static void main(String[] argv) {
		// Defaults to five days; a non-numeric argument throws NumberFormatException before any
		// database work.
		int prevDays = 5;
		if (argv.length > 0)
			prevDays = Integer.parseInt(argv[0]);

		String days = previousDays(prevDays);
		System.out.println("일통계 배치 실행 ... " + days);

		// The quoted day list is written straight into the SQL text, and it must be replaced
		// before scanDays executes these statements.
		sqlDays = sqlDays.replace("#days", days);

		sqlDeleteDaysStatBiz = sqlDeleteDaysStatBiz.replace("#days", days);
		sqlDeleteDaysStatBrnch = sqlDeleteDaysStatBrnch.replace("#days", days);
		sqlDeleteDaysStatEmp = sqlDeleteDaysStatEmp.replace("#days", days);

		scanDays();
		// Must follow scanDays, which fills htStats and deletes the old rows.
		refreshDaysStats();
		System.out.println("일통계 배치 종료  ...총 " + htStats.size());
	}
}
