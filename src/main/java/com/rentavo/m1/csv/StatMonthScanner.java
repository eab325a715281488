/*
 * Reads one day at a time of result rows from the database, tallies them into three static hash
 * tables, and writes the tallies as comma-separated files. main either walks every day of the
 * previous calendar month or hands an inclusive date range to mainDay. For each day, htStats and
 * htVoStats are cleared, statDay fills them, and writeResults and writeResultsVo write them to
 * day-suffixed files. htGroupStats is not cleared inside either loop, so it sums across all days
 * and is written once at the end. totNow and processed also keep counting across days.
 */
package com.rentavo.m1.csv;

import com.rentavo.m1.db.SMSConnectionFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public class StatMonthScanner {
	/**
	 * The query ends at the date comparison, so statDay_backup must append the day wrapped in
	 * single quotes to complete it.
	 */
	static final String sqlDay = "select 업무식별자 , 분배발송계약식별자 , 발송부점코드, 이통사구분 , 결과구분, 분배일, 그룹고유번호  "+
	" from inst1.tscbzsu00  where 그룹회사코드='KB0' and 분배일 = ";
	
	/**
	 * Each fragment ends mid-partition name; statDay appends the yyyyMMdd day and ") " to each
	 * one. The first fragment has no union all and every later one starts with it, so joining them
	 * yields a single query.
	 */
	static final String sqlDayPartition01 = "           select 업무식별자 , 분배발송계약식별자 , 발송부점코드, 이통사구분 , 결과구분, 분배일, 그룹고유번호 from inst1.tscbzsu01 partition ( tscbzsu01_";
	static final String sqlDayPartition02 = " union all select 업무식별자 , 분배발송계약식별자 , 발송부점코드, 이통사구분 , 결과구분, 분배일, 그룹고유번호 from inst1.tscbzsu02 partition ( tscbzsu02_";
	static final String sqlDayPartition03 = " union all select 업무식별자 , 분배발송계약식별자 , 발송부점코드, 이통사구분 , 결과구분, 분배일, 그룹고유번호 from inst1.tscbzsu03 partition ( tscbzsu03_";
	static final String sqlDayPartition04 = " union all select 업무식별자 , 분배발송계약식별자 , 발송부점코드, 이통사구분 , 결과구분, 분배일, 그룹고유번호 from inst1.tscbzsu04 partition ( tscbzsu04_";
	static final String sqlDayPartition05 = " union all select 업무식별자 , 분배발송계약식별자 , 발송부점코드, 이통사구분 , 결과구분, 분배일, 그룹고유번호 from inst1.tscbzsu05 partition ( tscbzsu05_";
	static final String sqlDayPartition06 = " union all select 업무식별자 , 분배발송계약식별자 , 발송부점코드, 이통사구분 , 결과구분, 분배일, 그룹고유번호 from inst1.tscbzsu06 partition ( tscbzsu06_";
	static final String sqlDayPartition07 = " union all select 업무식별자 , 분배발송계약식별자 , 발송부점코드, 이통사구분 , 결과구분, 분배일, 그룹고유번호 from inst1.tscbzsu07 partition ( tscbzsu07_";
	static final String sqlDayPartition08 = " union all select 업무식별자 , 분배발송계약식별자 , 발송부점코드, 이통사구분 , 결과구분, 분배일, 그룹고유번호 from inst1.tscbzsu07 partition ( tscbzsu08_";
	
	/**
	 * Caps distinct keys in htStats at 100000, and the read loop stops once that is reached. It
	 * also sets the initial capacities of the group table (2000) and the vo table (100).
	 */
	static final int sz = 100000;
	/**
	 * Compared against totNow, which is never reset between days, so this limit applies to the
	 * whole run rather than to each day.
	 */
	static final int mxRows = 1000000000;
	static Hashtable<String,BizStat> htStats = new Hashtable<String,BizStat>(sz);
	static Hashtable<String,BizStat> htGroupStats = new Hashtable<String,BizStat>(sz/50);
	static Hashtable<String,BizStat> htVoStats = new Hashtable<String,BizStat>(sz/1000);
	
	/**
	 * Shared counter record whose fields mean different things per table: in htVoStats, telCd
	 * holds the raw result code, and in htGroupStats, bizCd holds the group id.
	 */
	static class BizStat {
		public String bizCd="";
		public String snrCd="";
		public String brnCd="";
		public String telCd="";
		public String dday="";
		public int tot = 0;
		public int totOk = 0;
		public int totFail = 0;
		public int totMissed = 0;
		public int totHang = 0;
	}
	static long processed = 0;;
	static long totNow = 0;;
	static long finalCheck = System.currentTimeMillis();
	static long startCheck = System.currentTimeMillis();
	/**
	 * tps is the cumulative totNow divided by seconds since startCheck. Resetting finalCheck makes
	 * the ms figure the time since the previous print.
	 */
	static void printNow(String tag) {
		long t = System.currentTimeMillis();
		System.out.println(tag+"일. "+totNow+"건 처리  for "+(t-finalCheck)+"ms unique="+htStats.size()+" 총경과 "+(t-startCheck)+
				 " tps="+(((float)totNow)/(float)((t-startCheck)/1000.0F)) +
				 " 바우처 "+htVoStats.size()+" 그룹 "+htGroupStats.size() +" free="+Runtime.getRuntime().freeMemory()
				 );
		finalCheck = t;
	}
	
	/**
	 * Maps SQL NULL strings to "" so the trim and equals calls that follow cannot hit a null.
	 */
	static String nvl(String v) { return v == null ? "" : v ; }
	
	static void init() {
	}
	
	/**
	 * Runs the union query over eight partitioned tables for one day and adds every row to
	 * htStats, plus htVoStats and htGroupStats when the row qualifies. A SQLException is printed
	 * and swallowed, so the caller goes on to write whatever was counted before the failure.
	 */
	public static void statDay(String dday) {
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		String key = "";
		String bizCd = "";
		String snrCd = "";
		String brnCd="";
		String telCd="";
		String rsltcd="";
		long gid=0;
		try {
			conn = SMSConnectionFactory.getConnectionEx();
			stmt = conn.createStatement();
			String sqlDayPartition = sqlDayPartition01+dday+") "+
			sqlDayPartition02+dday+") "+
			sqlDayPartition03+dday+") "+
			sqlDayPartition04+dday+") "+
			sqlDayPartition05+dday+") "+
			sqlDayPartition06+dday+") "+
			sqlDayPartition07+dday+") "+
			sqlDayPartition08+dday+") ";
			System.out.println("sqlDayPartition=["+sqlDayPartition+"]");
			rs= stmt.executeQuery(sqlDayPartition);
		
			// rs.next() is evaluated first, so a row is fetched even on the pass where a cap ends
			// the loop. Hitting either cap ends the day quietly, with no message.
			while (rs.next() && htStats.size() < sz && totNow < mxRows) {
				++totNow;
				bizCd = nvl(rs.getString(1)).trim();
				snrCd = nvl(rs.getString(2)).trim();
				brnCd = nvl(rs.getString(3)).trim();
				telCd = nvl(rs.getString(4)).trim();
				gid = rs.getLong(7);
				// Detail key is the four trimmed codes joined by slashes, e.g. "A/B/C/D"; rows
				// with the same four codes share one BizStat.
				key = bizCd+"/"+snrCd+"/"+brnCd+"/"+telCd;
				rsltcd = nvl(rs.getString(5)).trim();
				++processed;
				
				BizStat cs = htStats.get(key);
				if (cs == null) {
					cs = new BizStat();
					cs.bizCd = bizCd;
					cs.brnCd = brnCd;
					cs.snrCd = snrCd;
					cs.telCd = telCd;
					cs.dday = dday;
					htStats.put(key,cs);
				}
				++cs.tot;
				// Result classification: exactly "01" is ok, and a null or blank code is hang. Any
				// other numeric code below 10 is missed, e.g. "00", "05" or even "1", since only
				// "01" matches ok. A numeric code of 10 or more, e.g. "12", is fail, and a
				// non-numeric code such as "AB" falls into the catch and counts as missed.
				if (rsltcd.equals("01")) ++cs.totOk;
				else if (rsltcd.equals("")) ++cs.totHang;
				else{
					try {
						int rcd =  Integer.parseInt(rsltcd);
						if (rcd < 10) ++cs.totMissed;
						else ++cs.totFail;
					} catch (Exception ex) {
						++cs.totMissed;
					}
				}
				// Only these two business codes feed htVoStats, keyed by code plus raw result
				// code; only tot is counted there.
				if (bizCd.equals("CDSM601010") || bizCd.equals("CDSM601020")) {
					key = bizCd+"/"+rsltcd;;
					BizStat cs1 = htVoStats.get(key);
					if (cs1 == null) {
						cs1 = new BizStat();
						cs1.bizCd = bizCd;
						cs1.telCd = rsltcd;
						cs1.dday = dday;
						htVoStats.put(key,cs1);
					}
					++cs1.tot;
				}
				// getLong returns 0 for SQL NULL, so rows without a group id are skipped. The key
				// is group id plus snrCd, and counts build up over every day of the run.
				if (gid > 0) {
					key = gid+"/"+snrCd;
					BizStat cs1 = htGroupStats.get(key);
					if (cs1 == null) {
						cs1 = new BizStat();
						cs1.snrCd = snrCd;
						cs1.bizCd = gid+"";
						htGroupStats.put(key,cs1);
					}
					++cs1.tot;
					if (rsltcd.equals("01")) ++cs1.totOk;
					else if (rsltcd.equals("")) ++cs1.totHang;
					else {
						try {
							int rcd =  Integer.parseInt(rsltcd);
							if (rcd < 10) ++cs1.totMissed;
							else ++cs1.totFail;
						} catch (Exception ex) {
							++cs1.totMissed;
						}
					}
				}
				// totNow is cumulative, so progress lines come every 10000 rows overall, not
				// counted from the start of each day.
				if (totNow % 10000 == 0) printNow(dday);
			}
			// Closing and nulling on the normal path keeps the finally block from closing again;
			// the finally block only does work when an exception skipped these lines.
			rs.close(); rs = null;
			stmt.close();	stmt = null;
			conn.close();	conn = null;
		}
		catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (stmt != null) { try {stmt.close();} catch(SQLException e) {e.printStackTrace();} stmt = null;}
			if (rs != null) { try {rs.close();} catch(SQLException e) {e.printStackTrace();} rs = null;}
			if (conn != null) { try {conn.close();} catch(SQLException e) {e.printStackTrace();} conn = null;}
		}
	}
	
	/**
	 * Same counting as statDay, but against the single table with a quoted date filter instead of
	 * the partition union.
	 */
	public static void statDay_backup(String dday) {
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		String key = "";
		String bizCd = "";
		String snrCd = "";
		String brnCd="";
		String telCd="";
		String rsltcd="";
		long gid=0;
		try {
			conn = SMSConnectionFactory.getConnectionEx();
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sqlDay+"'"+dday+"'");
			while (rs.next() && htStats.size() < sz && totNow < mxRows) {
				++totNow;
				bizCd = nvl(rs.getString(1)).trim();
				snrCd = nvl(rs.getString(2)).trim();
				brnCd = nvl(rs.getString(3)).trim();
				telCd = nvl(rs.getString(4)).trim();
				gid = rs.getLong(7);
				key = bizCd+"/"+snrCd+"/"+brnCd+"/"+telCd;
				rsltcd = nvl(rs.getString(5)).trim();
				++processed;
				
				BizStat cs = htStats.get(key);
				if (cs == null) {
					cs = new BizStat();
					cs.bizCd = bizCd;
					cs.brnCd = brnCd;
					cs.snrCd = snrCd;
					cs.telCd = telCd;
					cs.dday = dday;
					htStats.put(key,cs);
				}
				++cs.tot;
				if (rsltcd.equals("01")) ++cs.totOk;
				else if (rsltcd.equals("")) ++cs.totHang;
				else{
					try {
						int rcd =  Integer.parseInt(rsltcd);
						if (rcd < 10) ++cs.totMissed;
						else ++cs.totFail;
					} catch (Exception ex) {
						++cs.totMissed;
					}
				}
				if (bizCd.equals("CDSM601010") || bizCd.equals("CDSM601020")) {
					key = bizCd+"/"+rsltcd;;
					BizStat cs1 = htVoStats.get(key);
					if (cs1 == null) {
						cs1 = new BizStat();
						cs1.bizCd = bizCd;
						cs1.telCd = rsltcd;
						cs1.dday = dday;
						htVoStats.put(key,cs1);
					}
					++cs1.tot;
				}
				if (gid > 0) {
					key = gid+"/"+snrCd;
					BizStat cs1 = htGroupStats.get(key);
					if (cs1 == null) {
						cs1 = new BizStat();
						cs1.snrCd = snrCd;
						cs1.bizCd = gid+"";
						htGroupStats.put(key,cs1);
					}
					++cs1.tot;
					if (rsltcd.equals("01")) ++cs1.totOk;
					else if (rsltcd.equals("")) ++cs1.totHang;
					else {
						try {
							int rcd =  Integer.parseInt(rsltcd);
							if (rcd < 10) ++cs1.totMissed;
							else ++cs1.totFail;
						} catch (Exception ex) {
							++cs1.totMissed;
						}
					}
				}
				if (totNow % 10000 == 0) printNow(dday);
			}
			rs.close(); rs = null;
			stmt.close();	stmt = null;
			conn.close();	conn = null;
		}
		catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (stmt != null) { try {stmt.close();} catch(SQLException e) {e.printStackTrace();} stmt = null;}
			if (rs != null) { try {rs.close();} catch(SQLException e) {e.printStackTrace();} rs = null;}
			if (conn != null) { try {conn.close();} catch(SQLException e) {e.printStackTrace();} conn = null;}
		}
	}
	
	/**
	 * Writes one line per htStats entry with no header, in the order dday, bizCd, snrCd, brnCd,
	 * telCd, tot, ok, fail, hang, missed. Hashtable enumeration order is unspecified, and getBytes
	 * uses the platform default charset.
	 */
	static void writeResults(String filepath) {
		Enumeration enn = htStats.elements();
		try {
			FileOutputStream fo = new FileOutputStream(new File(filepath));
			while (enn.hasMoreElements()) {
				BizStat cs = (BizStat)enn.nextElement();
				fo.write((cs.dday+","+cs.bizCd+","+cs.snrCd+","+cs.brnCd+","+cs.telCd+","+cs.tot+","+cs.totOk+","+cs.totFail+","+cs.totHang+","+cs.totMissed+"\n").getBytes());
			}
			fo.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * The third column written here is telCd, which in this table holds the result code.
	 */
	static void writeResultsVo(String filepath) { // 일자, 업무, 이통사, 건수
		Enumeration enn = htVoStats.elements();
		try {
			FileOutputStream fo = new FileOutputStream(new File(filepath));
			while (enn.hasMoreElements()) {
				BizStat cs = (BizStat)enn.nextElement();
				fo.write((cs.dday+","+cs.bizCd+","+cs.telCd+","+cs.tot+"\n").getBytes());
			}
			fo.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * The first column is bizCd, which for group entries holds the group id.
	 */
	static void writeResultsGroup(String filepath) { // group id, contract, counts
		Enumeration enn = htGroupStats.elements();
		try {
			FileOutputStream fo = new FileOutputStream(new File(filepath));
			while (enn.hasMoreElements()) {
				BizStat cs = (BizStat)enn.nextElement();
				fo.write((cs.bizCd+","+cs.snrCd+","+cs.tot+","+cs.totOk+","+cs.totFail+","+cs.totHang+","+cs.totMissed+"\n").getBytes());
			}
			fo.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Prints to standard output. Unlike writeResults, it leaves out totHang.
	 */
	static void printStat() {
		Enumeration enn = htStats.elements();
		int i=0;
		while (enn.hasMoreElements()) {
			BizStat cs = (BizStat)enn.nextElement();
			System.out.println(cs.dday+","+cs.bizCd+","+cs.snrCd+","+cs.brnCd+","+cs.telCd+","+cs.tot+","+cs.totOk+","+cs.totFail+","+cs.totMissed);
			i++;
		}
	}
	
	static String ymd(Date d) {
		SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
		return fmt.format(d);
	}
	/**
	 * Returns null when parsing fails, and callers check for that. Parsing is lenient by default,
	 * so an out-of-range month such as 13 rolls into the next year instead of failing.
	 */
	static Date ymdDate(String d) {
		SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
		try {
			return fmt.parse(d);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * A single argument processes the previous month; two or more arguments go to mainDay as
	 * output path, start date and optional end date.
	 */
	public static void main(String[] argv) {
		if (argv.length < 1 ) {
			System.out.println(" 출력파일경로 입력하세요."); return;
		}
		if (argv.length > 1) {
			mainDay(argv);
			return;
		}
		String outfile = argv[0];
		
		init();
		Calendar cal = Calendar.getInstance();
		// m is the current month. cal moves to day 1 of the previous month, and the loop runs
		// until the month comes back to m. Run in March, it covers each February day and stops at
		// March 1; run in January, it covers December of the prior year.
		int m = cal.get(Calendar.MONTH);
		cal.set(Calendar.DAY_OF_MONTH,1);
		cal.add(Calendar.MONTH, -1);
		int i=0;
		// walk every day of the previous month
		while(m != cal.get(Calendar.MONTH)) {
			System.out.println();
			System.out.println(">>>>>>>>>>>>"+ymd(new Date(cal.getTimeInMillis()))+" 일 처리 시작.");
			// The per-day tables are cleared so each day's files hold only that day's counts,
			// while the group table keeps summing.
			htStats.clear();
			htVoStats.clear();
			statDay(ymd(new Date(cal.getTimeInMillis())));
			writeResults(outfile+"."+ymd(new Date(cal.getTimeInMillis())));
			writeResultsVo(outfile+".vo."+ymd(new Date(cal.getTimeInMillis())));
			cal.add(Calendar.DAY_OF_YEAR, 1);
			i++;
		}
		writeResultsGroup(outfile+".group");
	}
	
	public static void mainDay(String[] argv) {
		if (argv.length < 1 ) {
			System.out.println(" 출력파일경로 입력하세요."); return;
		}
		if (argv.length < 2 ) {
			System.out.println(" 해당 날짜를 입력하세요..");
			return;
		}
		String outfile = argv[0];
		Date dStart = ymdDate(argv[1]);
		// With no third argument the end equals the start, so exactly one day is processed.
		Date dEnd = ymdDate( argv.length > 2  ?  argv[2] :  argv[1]);
		if (dStart == null || dEnd == null) {
			System.out.println(" 해당 날짜를 입력하세요..");
			return;
		}
		
		init();
		Calendar cal = Calendar.getInstance();
		Calendar calEnd = Calendar.getInstance();
		cal.setTime(dStart);
		calEnd.setTime(dEnd);
		int i=0;
		// The range is inclusive at both ends. If the end is before the start no day runs, but an
		// empty group file is still written.
		while(cal.before(calEnd) || cal.equals(calEnd)) {
			System.out.println();
			System.out.println(">>>>>>>>>>>>"+ymd(new Date(cal.getTimeInMillis()))+" 일 처리 시작.");
			htStats.clear();
			htVoStats.clear();
			statDay(ymd(new Date(cal.getTimeInMillis())));
			writeResults(outfile+"."+ymd(new Date(cal.getTimeInMillis())));

			writeResultsVo(outfile+".vo."+ymd(new Date(cal.getTimeInMillis())));
			
			cal.add(Calendar.DAY_OF_YEAR, 1);
			i++;
		}
		// Written once, after every day, so it holds totals for the whole range.
		writeResultsGroup(outfile+".group");
	}
}
