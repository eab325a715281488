/*
 * Rewrites the sender employee and branch columns of message rows, one day at a time, for a range
 * of days given on the command line. loadMMSGroupSenders must run first: it fills the shared
 * htSenders map from group number to the employee and branch of the approver with sequence 1.
 * fixBrnCdDay then reads each row for one day and company 'KB0', looks up its group number in that
 * map, and updates the row. Static counters shared by both passes feed the progress lines and the
 * commit cadence.
 */
package com.rentavo.m1.csv;

import com.rentavo.m1.db.SMSConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

public class BrnCdFixer {
	/**
	 * The query ends with "= ", so callers must append a quoted day value.
	 */
	static final String  sqlDay="select 그룹회사코드,분배일, 발송서버접수식별자 , 그룹고유번호, 발송직원번호, 발송부점코드   from inst1.tscbzsu00  where 그룹회사코드='KB0' and 분배일 = ";
	/**
	 * Both joins are left joins, so a group with no approver, or no matching employee, still comes
	 * back with null employee and branch columns. Those nulls are stored as empty strings.
	 */
	static final String  sqlSenders="select t21.그룹고유번호, t12.직원번호, t12.부점코드  from  INST1.TSCBZSU21 t21   " +
			"left join INST1.TSCBZSU25 t25 on  t21.그룹회사코드 = t25.그룹회사코드 and  " +
			       "t21.그룹고유번호 = t25.그룹고유번호 and t25.승인순번 =1  " +
			"left join INST1.TSCBZSU12 t12 on t21.그룹회사코드 = t12.그룹회사코드 and  " +
			     "t25.승인직원번호 = t12.직원번호   "+
	    "where  (  t21.메시지구분 = 'LM' or t21.메시지구분 = 'MM'  ) and 예약발송일시 >= '201002' ";
	static final String  sqlUpdateSender=" update inst1.tscbzsu00 set 발송직원번호=? ,발송부점코드 = ? where 그룹회사코드 =? and 분배일 =? and 발송서버접수식별자 = ?";
	static final int  sz = 100000;
	static final int  mxRows = 1000000000;
	/**
	 * Running total of rows updated, summed over every day processed. Commits in fixBrnCdDay are
	 * driven by this value.
	 */
	static long upCnt =0;

	static class Sender
	{
		public  String empNo="";
		public  String brnCd="";
	};
	/**
	 * Keyed by the trimmed group number. If a query returns a key twice, the later row replaces
	 * the earlier one.
	 */
	static Hashtable<String,Sender> htSenders = new  Hashtable<String,Sender>(sz);
	static long processed = 0;
	static long totNow = 0;
	static long  finalCheck=System.currentTimeMillis();;
	static long  startCheck=System.currentTimeMillis();
	/**
	 * Prints the time since the previous call and the total time, then throughput as rows read
	 * over total seconds. For example, 20000 rows after 4000 ms gives tps=5000.0.
	 */
	static void printNow(String tag) {
		long t = System.currentTimeMillis();
		System.out.println( tag+"일. "+totNow + "건 처리  for "+ (t-finalCheck) + " 총경과 " + (t-startCheck) + 
				" tps="+totNow/((t-startCheck)/1000.0f) + " upCnt" + upCnt );
		finalCheck = t;
	}

	static String nvl(String v)
	{
		return (v == null)?"":v;
	}

	static void init()
	{
	}

	/**
	 * Any SQLException is rethrown as a RuntimeException. main catches it and exits with code 9
	 * before any day is processed.
	 */
	public static void  loadMMSGroupSenders(String dday)
	{
		Connection conn=null;
		Statement  stmt=null;
		ResultSet  rs =null;
		try
		{
			conn = SMSConnectionFactory.getConnectionEx();
			 conn.setAutoCommit(false);
			 stmt = conn.createStatement();
			rs = stmt.executeQuery(sqlSenders);
			while( rs.next() )
			{
				Sender cs = new Sender();
				String grpNo = nvl(rs.getString(1)).trim();
				cs.empNo = nvl(rs.getString(2)).trim();
				cs.brnCd = nvl(rs.getString(3)).trim();
				htSenders.put(grpNo,cs);
				System.out.println(grpNo + "," +cs.empNo + "," + cs.brnCd );
			}
			rs.close(); rs = null;
			stmt.close(); stmt=null;
			conn.close(); conn = null;
		}
		catch (SQLException e)
		{
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		finally
		{
			if (stmt != null) { try { stmt.close(); } catch (SQLException e) { e.printStackTrace(); } stmt=null; }
			if (rs != null) { try { rs.close(); } catch (SQLException e) { e.printStackTrace(); } rs=null; }
			if (conn != null) { try { conn.close(); } catch (SQLException e) { e.printStackTrace(); } conn=null; }
		}

	}


	/**
	 * An SQLException here is only printed before returning, so main moves on to the next day.
	 */
	public static void  fixBrnCdDay(String dday)
	{
		Connection conn=null;
		Statement  stmt=null;
		PreparedStatement pstmt=null;
		ResultSet  rs =null;
		String grpCoCd = "";
		String day = "";
		String grpNo = "";
		String msgID = "";
		String brnCd = "";
		String empNo = "";

		try
		{
			conn = SMSConnectionFactory.getConnectionEx();
			 conn.setAutoCommit(false);
			 stmt = conn.createStatement();
			 pstmt = conn.prepareStatement(sqlUpdateSender);
			rs = stmt.executeQuery(sqlDay+"'"+dday+"'");
			while( rs.next() )
			{
				// totNow and processed count every row read, including rows skipped below.
				totNow++;
				grpCoCd = nvl(rs.getString(1)).trim();
				day= nvl(rs.getString(2)).trim();
				msgID= nvl(rs.getString(3)).trim();
				grpNo = nvl(rs.getString(4)).trim();
				empNo = nvl(rs.getString(5)).trim();
				brnCd = nvl(rs.getString(6)).trim();
			  processed++;
				// Rows with an empty group number or "0" are left unchanged.
				if ( grpNo.length() == 0 || grpNo.equals("0") ) {
					continue;
				} 
				
				// Groups absent from the map are logged with their message id and skipped.
				Sender cs = htSenders.get(grpNo);
				if ( cs == null )
				{
					System.out.println(" 경고 그룹고유번호 not found "+ grpNo + " msgid="+ msgID);
					continue;
				}
				pstmt.setString(1,cs.empNo);
				pstmt.setString(2,cs.brnCd);
				pstmt.setString(3,grpCoCd);
				pstmt.setString(4,day);
				pstmt.setString(5,msgID);
				// Adds the number of rows this update changed, usually 0 or 1, to the running
				// total.
				upCnt+=pstmt.executeUpdate();
				System.out.println(day+","+msgID+","+empNo+","
					+brnCd+ ","+cs.empNo+","+cs.brnCd);
				// Commits each time the running total reaches a multiple of 1000, for example at
				// 1000, 2000 or 3000. The commit after the loop saves the remainder.
				if ( (upCnt%1000)==0) 
					conn.commit();
				if ( (totNow % 10000)==0) {
					printNow(dday);
				}
			}

			conn.commit();
			rs.close(); rs = null;
			stmt.close(); stmt=null;
			pstmt.close(); pstmt=null;
			conn.close(); conn = null;
		}
		catch (SQLException e)
		{
			e.printStackTrace();
			return;
		}
		finally
		{
			if (stmt != null) { try { stmt.close(); } catch (SQLException e) { e.printStackTrace(); } stmt=null; }
			if (pstmt != null) { try { pstmt.close(); } catch (SQLException e) { e.printStackTrace(); } pstmt=null; }
			if (rs != null) { try { rs.close(); } catch (SQLException e) { e.printStackTrace(); } rs=null; }
			if (conn != null) { try { conn.close(); } catch (SQLException e) { e.printStackTrace(); } conn=null; }
		}

	}

	static String ymd(java.util.Date d)
	{
		SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
		return fmt.format(d);
	}
	static Date ymdDate(String d)
	{
		SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
		try {
			return fmt.parse(d);
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static void main(String[] argv)
	{
		if(argv.length<1){
			System.out.println(" 시작일자를  입력하세요.");
			System.exit(1); return;
		}
		if(argv.length<2){
			System.out.println(" 종료일자를 입력하세요..");
			System.exit(2); return;
		}

		// An unparseable date makes ymdDate return null, and main then stops before any
		// processing starts.
		java.util.Date dStart = ymdDate(argv[0]);
		java.util.Date dEnd = ymdDate(argv.length > 1 ? argv[1] : argv[0]);
		if (dStart == null || dEnd == null) {
			System.out.println(" 날짜는 yyyyMMdd 형식으로 입력하세요.");
			System.exit(1); return;
		}
		init();

		Calendar cal = Calendar.getInstance();
		Calendar calEnd = Calendar.getInstance();
		cal.setTime(dStart);
		calEnd.setTime(dEnd);
		try {
			loadMMSGroupSenders("");
			int i =0;
			
			// The end day is inclusive, so a start equal to the end processes exactly one day.
			while ( cal.before(calEnd) || cal.equals(calEnd) )
			{
				System.out.println(); System.out.println(">>>>>>>>>>>>"+ymd(new Date(cal.getTimeInMillis()))+" 일 처리 시작.");
				fixBrnCdDay( ymd(new Date(cal.getTimeInMillis())));
				// Calendar rolls over month and year ends when a day is added.
				cal.add(Calendar.DAY_OF_YEAR, 1);
				i++;
			}
		} catch (Exception ex) {
			// Any exception in loading or the day loop ends the program with exit code 9.
			System.exit(9);
		}
	}
}
