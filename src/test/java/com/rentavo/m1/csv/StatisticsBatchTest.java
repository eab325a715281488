/*
 * Each batch main runs over rows the test first deletes and inserts, and its result is compared
 * with a query or with the file it writes in a temporary folder. sql and sql1 are the database
 * helpers, lines sorts a file so write order does not matter, and daysAgo gives yyyyMMdd day
 * strings.
 */
package com.rentavo.m1.csv;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.rentavo.m1.batch.StatDaysScanner;
import com.rentavo.m1.db.SMSConnectionFactory;

/** The statistics batches on small data sets in the test database (-Dm1.datasource=test). */
public class StatisticsBatchTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Runs the statements; returns the first column of the last one's rows, joined by "|". */
	static String sql(String... stmts) throws Exception {
		String out = "";
		for (String q : stmts) {
			String rows = sql1(q);
			// Statements without rows give "" and add nothing, so only the nonempty outputs are
			// joined.
			if (!rows.equals(""))
				out += (out.equals("") ? "" : "|") + rows;
		}
		return out;
	}

	/** Runs one statement with the values for its ?s; returns the first column of its rows, joined by "|". */
	static String sql1(String q, String... values) throws Exception {
		Connection c = SMSConnectionFactory.getConnectionEx();
		PreparedStatement s = c.prepareStatement(q);
		for (int i = 0; i < values.length; i++)
			s.setString(i + 1, values[i]);
		String out = "";
		// execute returns true only for a result set, so deletes and inserts give "".
		if (s.execute()) {
			ResultSet r = s.getResultSet();
			while (r.next())
				out += (out.equals("") ? "" : "|") + r.getString(1);
		}
		c.close();
		return out;
	}

	static List<String> lines(File f) throws Exception {
		List<String> l = Files.readAllLines(f.toPath());
		Collections.sort(l);
		return l;
	}

	static String daysAgo(int n) {
		Calendar cal = Calendar.getInstance();
		// Calendar.add on DAY_OF_YEAR rolls over month and year ends.
		cal.add(Calendar.DAY_OF_YEAR, -n);
		return new SimpleDateFormat("yyyyMMdd").format(cal.getTime());
	}

	/** StatDaysScanner 1: yesterday only; 10 is a fail by branch (BR), business (BZ) and employee (EM). */
	@Test
	public void statDaysScanner() throws Exception {
		String d1 = daysAgo(1), d2 = daysAgo(2);
		sql("delete from TSUMSSU00", "delete from TSUMSSU47");
		// The sixth row is dated two days back and the last has KB0 in place of KT0; the expected
		// lines count neither.
		sql1("insert into TSUMSSU00 values ('KT0',?,'B1','SM','0001','E1','01'),('KT0',?,'B1','SM','0001','E1','10'),"
				+ "('KT0',?,'B1','SM','0001','E2',null),('KT0',?,'B2','LM','0002','E1','05'),('KT0',?,'B2','LM',null,null,'33'),"
				+ "('KT0',?,'B1','SM','0001','E1','01'),('KB0',?,'B1','SM','0001','E1','01')", d1, d1, d1, d1, d1, d2, d1);
		StatDaysScanner.main(new String[] { "1" });
		String stats = "select 통계구분||'/'||대상식별자||'/'||메시지구분||'/'||그룹값1||'='||요청건수||','||성공건수||','||실패건수"
				+ "||','||진행건수||','||버림건수 from TSUMSSU47 where 기준년월일=? order by 1";
		// Trace: branch 0001 SM has results 01, 10 and null, giving 3 requests, 1 success, 1 fail,
		// 1 in progress. The lines also count 05 under 버림건수, 33 as a fail, and report null branch
		// and employee as 0000.
		assertEquals("BR/0000/LM/=1,0,1,0,0|BR/0001/SM/=3,1,1,1,0|BR/0002/LM/=1,0,0,0,1|BZ/B1/SM/=3,1,1,1,0"
				+ "|BZ/B2/LM/=2,0,1,0,1|EM/0000/LM/B2=1,0,1,0,0|EM/E1/LM/B2=1,0,0,0,1|EM/E1/SM/B1=2,1,1,0,0"
				+ "|EM/E2/SM/B1=1,0,0,1,0", sql1(stats, d1));
		// A run for yesterday writes nothing for the day before.
		assertEquals("0", sql1("select count(*) from TSUMSSU47 where 기준년월일=?", d2));
	}

	/** BrnCdFixer: rows of LM/MM groups get the sender of the group's first approver. */
	@Test
	public void brnCdFixer() throws Exception {
		// Only group 100 is LM; S2 has group 0, S5 is in the SM group 200, and S6 falls after the
		// range given to main.
		sql("delete from inst1.tscbzsu00", "delete from inst1.tscbzsu21", "delete from inst1.tscbzsu25",
				"delete from inst1.tscbzsu12",
				"insert into inst1.tscbzsu21 (그룹회사코드,그룹고유번호,메시지구분,예약발송일시) values ('KB0',100,'LM','20240101090000'),('KB0',200,'SM','20240101090000')",
				"insert into inst1.tscbzsu25 values ('KB0',100,1,'E9'),('KB0',200,1,'E8')",
				"insert into inst1.tscbzsu12 values ('KB0','E9','BR9'),('KB0','E8','BR8')",
				"insert into inst1.tscbzsu00 (그룹회사코드,분배일,발송서버접수식별자,그룹고유번호,발송직원번호,발송부점코드) values "
						+ "('KB0','20240105','S1',100,'E0','0000'),('KB0','20240105','S2',0,'E0','0000'),"
						+ "('KB0','20240106','S3',100,'E0','0000'),('KB0','20240106','S5',200,'E0','0000'),('KB0','20240107','S6',100,'E0','0000')");
		BrnCdFixer.main(new String[] { "20240105", "20240106" });
		// S1 and S3 take E9 from group 100's first approver in tscbzsu25 and BR9 from E9's row in
		// tscbzsu12; the others keep E0/0000.
		assertEquals("S1=E9/BR9|S2=E0/0000|S3=E9/BR9|S5=E0/0000|S6=E0/0000",
				sql("select 발송서버접수식별자||'='||발송직원번호||'/'||발송부점코드 from inst1.tscbzsu00 order by 1"));
	}

	/** CalcDaysScanner: CD SM rows per customer (13-digit id: person; else per card), charge/free counts. */
	@Test
	public void calcDaysScanner() throws Exception {
		// The 13-digit customer's rows make one line whatever their card; the 10-digit customer
		// gets one line per card, K1 and K2.
		sql("delete from inst1.tscbzsu00",
				"insert into inst1.tscbzsu00 (그룹회사코드,분배일,고객고유번호,카드번호,업무식별자,결과구분,고객식별자,고객관리번호,메시지구분) values "
						+ "('KB0','20240105','8001011234567',null,'CDSM101040','01','ID2','M1','SM'),"
						+ "('KB0','20240105','8001011234567','K0','CDSM103050','01',null,null,'SM'),"
						+ "('KB0','20240105','1234567890','K1','CDSM101040','01','C2',null,'SM'),"
						+ "('KB0','20240105','1234567890','K2','CDSM101040','10','C2',null,'SM'),"
						+ "('KB0','20240105','1234567890','K2','CDLM307010','01','C2',null,'LM'),"
						+ "('KB0','20240106','8001011234567',null,'CDSM121010','01',null,null,'SM'),"
						+ "('KB0','20240107','8001011234567',null,'CDSM101040','01',null,null,'SM')");
		File out = new File(tmp.getRoot(), "calc.csv");
		CalcDaysScanner.main(new String[] { out.getPath(), "20240105", "20240106" });
		assertEquals("[1234567890,K1,C2,,1,0,0,2,1,1, 1234567890,K2,C2,,0,0,0,2,1,0, 8001011234567,K0,ID2,M1,1,2,1,1,3,3]",
				lines(out).toString());
	}

	/** CalcMonthScanner: rows of the given days only, one line per customer (and card) however the rows interleave. */
	@Test
	public void calcMonthScanner() throws Exception {
		// Two rows lie outside the range given to main, one after it and one before it.
		sql("delete from inst1.tscbzsu00",
				"insert into inst1.tscbzsu00 (그룹회사코드,분배일,고객고유번호,카드번호,업무식별자,결과구분,메시지구분) values "
						+ "('KB0','20091105','8001011234567','K0','CDSM101040','01','SM'),('KB0','20091106','1234567890','K1','CDSM101040','01','SM'),"
						+ "('KB0','20091107','8001011234567','K9','CDSM103050','01','SM'),('KB0','20091108','1234567890','K2','CDSM121010','10','SM'),"
						+ "('KB0','20091201','8001011234567','K0','CDSM101040','01','SM'),('KB0','20091031','1234567890','K1','CDSM101040','01','SM')");
		File out = new File(tmp.getRoot(), "month.csv");
		CalcMonthScanner.main(new String[] { out.getPath(), "20091101", "20091130" });
		assertEquals("[1234567890,,0,0,0,2,1,0, 1234567890,K1,1,0,0,2,1,1, 8001011234567,K0,1,1,2,1,2,2]", lines(out).toString());
	}

	/** StatDaysTpp m: M.<day> = M.<day-1> minus day-31 plus day-1, counting charged codes with result 01. */
	@Test
	public void statDaysTpp() throws Exception {
		sql("delete from inst1.tscbzsu00",
				"insert into inst1.tscbzsu00 (그룹회사코드,분배일,고객고유번호,업무식별자,결과구분,메시지구분) values "
						+ "('KB0','20240110','A','CDSM306010','01','SM'),('KB0','20240110','A','CDLM307010','01','LM'),"
						+ "('KB0','20240110','A','CDSM306010','11','SM'),('KB0','20240209','B','CDSM306020','01','SM'),"
						+ "('KB0','20240209','C','CDMM307030','01','MM'),('KB0','20240209','C','CDSM101040','01','SM'),"
						+ "('KB0','20240208','C','CDSM306020','01','SM')");
		// The previous day's file holds the counts A=12 (flag Y) and B=3 (flag N) that the run
		// starts from.
		Files.write(new File(tmp.getRoot(), "M.20240209.txt").toPath(), "Y,A,,,12\nN,B,,,3\n".getBytes());
		StatDaysTpp.main(new String[] { "m", tmp.getRoot().getPath(), "20240210" });
		// Trace: 31 days back A has two charged 01 rows (the 11 result does not count), so
		// 12-2=10; the day before, B gains one CDSM306020 and C one CDMM307030, its CDSM101040 row
		// not counting, so B=4 and C=1 with flag N.
		assertEquals("[N,B,,,4, N,C,,,1, Y,A,,,10]", lines(new File(tmp.getRoot(), "M.20240210.txt")).toString());
	}
}
