/*
 * Reads SMS send records from a database table through SMSConnectionFactory and keeps only rows
 * whose business id starts with "CD" and whose message type is "SM". It tallies each such row into
 * a CustStat in the shared static table htCust, keyed by customer id plus "|X" when the trimmed id
 * is 13 characters, and by customer id plus "|" plus card number otherwise. init() has to run
 * before any tally, because an empty htCharge or htFree would leave every charge and free count at
 * zero. main streams rows sorted by customer id through calcDaySorted and writes each customer's
 * entries as soon as the id changes. mainOld walks every day of the previous month through
 * calcDay, and mainMonth runs one fixed-month query; both write the whole table at the end. The
 * static counters totNow and processed are shared by all paths and are never reset.
 */
package com.rentavo.m1.csv;

import com.rentavo.m1.db.SMSConnectionFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * SMS 발송 내역을 고객별로 집계하여 과금/면제 결과를 CSV 형식으로 출력한다.
 */

public class CalcMonthScanner  {

	
	/** 처리 건수 */
	static long processed = 0;
	
	/**
	 * Counts every row read, card or not, across every call in the run; printNow, printStat and
	 * the 10000/100000 progress triggers read it.
	 */
	static long totNow  = 0;
	/**
	 * Time of the previous progress print, so the "for ...ms" figure is the interval since the
	 * last call.
	 */
	static long finalCheck = System.currentTimeMillis();
	/**
	 * Set when the class loads, so the elapsed time and tps include init and query time.
	 */
	static long startCheck = System.currentTimeMillis();	
	
	/**
	 * Prints progress. tps is totNow over whole seconds since startCheck, e.g. 20000 rows after
	 * 4000 ms gives 20000/4.0 = 5000. The division is float, so zero elapsed time gives Infinity
	 * rather than an exception.
	 */
	static void printNow(String day) {
		long nowCheck = System.currentTimeMillis();
		// The first value is printed as a day, but calcDaySorted passes a customer id here, and
		// calcDay passes "" until it has seen a card row.
		System.out.println(day + "일. " + totNow + "건 중 카드 " + processed +"건 처리 "   +" for " + (nowCheck-finalCheck) + "ms" + " unique=" + htCust.size() 
				+ " 총경과" + (nowCheck-startCheck) + " tps=" +  ((float)(totNow)/((nowCheck-startCheck)/1000.0F)) + " free=" + Runtime.getRuntime().freeMemory());
		finalCheck = nowCheck;
	}
	
	/**
	 * Turns null columns into "" so the later startsWith, equals and trim calls cannot throw.
	 */
	static String nvl(String s) { return s==null ? "" : s; }
	
	/** 큰 사이즈로 미리 설정하라.  */
	static final int sz = 100;
	/** 전체 문자 최대  */
	static final int mxRows = (int) 1e9;
	
	/** 고객 키별 집계 */
	static Hashtable<String, CustStat> htCust = new Hashtable<String, CustStat>(sz);  
	
	/** 과금 업무식별자 목록 */
	static Hashtable<String, String> htCharge = new Hashtable<String, String>(sz);
	/** 면제 업무식별자 목록 */
	static Hashtable<String, String> htFree = new Hashtable<String, String>(sz);
	/** 장애로 인한 면제 업무식별자 목록 */
	static Hashtable<String, String> htFreeB = new Hashtable<String, String>(sz);
	
	/**
	 * One tally per key. tot counts card SMS rows and totOk counts those with result "01". charge
	 * and free count successful rows whose business id is in htCharge or htFree.
	 */
	static class CustStat {
		/**
		 * Holds the raw, untrimmed column value from the first row for the key, and may be null.
		 */
		public String custId = "";
		/**
		 * Holds the last non-blank card number seen; blank numbers never overwrite it.
		 */
		public String cardNo = "";
		public String custId2 = "";
		public String custMgmtNo = "";
		/** 1개인 2회사*/
		public int type = 1;
		
		public int charge = 0;
		public int free = 0;
		/** 0과금, 1번호오류, 2장애*/
		public int reason = 0;
		public int tot = 0;
		public int totOk = 0;
	}

	/**
	 * Only key presence is tested later (get != null), so the values just repeat the keys, and
	 * calling init twice changes nothing. Every htFreeB id is also in htFree, which is what lets a
	 * free row get reason 2.
	 */
	static void init() {
		htCharge.put("CDSM101040","CDSM101040");
		htCharge.put("CDSM101050","CDSM101050");


		htCharge.put("CDSM102320","CDSM102320");
		htCharge.put("CDSM103010","CDSM103010");



		htCharge.put("CDSM111010","CDSM111010");
		htCharge.put("CDSM111020","CDSM111020");
		htCharge.put("CDSM111030","CDSM111030");
		htCharge.put("CDSM111160","CDSM111160");

		htCharge.put("CDSM112320","CDSM112320");

		htCharge.put("CDSM113010","CDSM113010");

		htCharge.put("CDSM123010","CDSM123010");

		htCharge.put("CDSM131010","CDSM131010");
		htCharge.put("CDSM131020","CDSM131020");
		htCharge.put("CDSM131030","CDSM131030");
		htCharge.put("CDSM131160","CDSM131160");

		htCharge.put("CDSM133010","CDSM133010");

		htCharge.put("CDSM141010","CDSM141010");
		htCharge.put("CDSM141020","CDSM141020");
		htCharge.put("CDSM141030","CDSM141030");

		htCharge.put("CDSM153010","CDSM153010");

		htCharge.put("CDSM163010","CDSM163010");
		htCharge.put("CDSM173010","CDSM173010");

		htCharge.put("CDSM202040","CDSM202040");

		htCharge.put("CDSM211010","CDSM211010");
		htCharge.put("CDSM211020","CDSM211020");
		htCharge.put("CDSM211030","CDSM211030");

		htCharge.put("CDSM221010","CDSM221010");
		htCharge.put("CDSM221020","CDSM221020");
		htCharge.put("CDSM221030","CDSM221030");

		htCharge.put("CDSM222040","CDSM222040");

		htCharge.put("CDSM231010","CDSM231010");
		htCharge.put("CDSM231020","CDSM231020");
		htCharge.put("CDSM231030","CDSM231030");

		htCharge.put("CDSM241010","CDSM241010");
		htCharge.put("CDSM241020","CDSM241020");
		htCharge.put("CDSM241030","CDSM241030");

		htCharge.put("CDSM251010","CDSM251010");
		htCharge.put("CDSM251020","CDSM251020");
		htCharge.put("CDSM251030","CDSM251030");

		htCharge.put("CDSM261010","CDSM261010");
		htCharge.put("CDSM261020","CDSM261020");
		htCharge.put("CDSM261030","CDSM261030");
		
		htCharge.put("CDSM101060","CDSM101060");	
		htCharge.put("CDSM101070","CDSM101070");	
		htCharge.put("CDSM101080","CDSM101080");	
		
		
		//============== 면제
		htFree.put("CDSM103050","CDSM103050");

		htFree.put("CDSM121010","CDSM121010");
		htFree.put("CDSM121020","CDSM121020");
		htFree.put("CDSM121030","CDSM121030");
		htFree.put("CDSM121090","CDSM121090");

		htFree.put("CDSM122320","CDSM122320");
		htFree.put("CDSM123050","CDSM123050");

		htFree.put("CDSM151010","CDSM151010");
		htFree.put("CDSM151020","CDSM151020");
		htFree.put("CDSM151030","CDSM151030");
		htFree.put("CDSM151090","CDSM151090");

		htFree.put("CDSM153050","CDSM153050");
		htFree.put("CDSM161010","CDSM161010");
		htFree.put("CDSM161020","CDSM161020");
		htFree.put("CDSM161030","CDSM161030");
		htFree.put("CDSM161090","CDSM161090");

		htFree.put("CDSM163050","CDSM163050");
		htFree.put("CDSM173050","CDSM173050");
		
		
		//============= 장애로 인한 면제
		htFreeB.put("CDSM103050","CDSM103050");
		htFreeB.put("CDSM122320","CDSM122320");
		htFreeB.put("CDSM123050","CDSM123050");
		htFreeB.put("CDSM153050","CDSM153050");
		htFreeB.put("CDSM163050","CDSM163050");
		htFreeB.put("CDSM173050","CDSM173050");
		
	}
			
	/**
	 * Used by mainMonth. The month is fixed by the LIKE prefix on the distribution date.
	 */
	static final String sql = 
		"select 고객고유번호,카드번호,업무식별자, 결과구분,고객식별자,고객관리번호 ,분배일시,메시지구분   from inst1.tscbzsu00@JOB_1S_SMS_PROD  " +
		" where 그룹회사코드='KB0' and 분배일 like '201002%' ";
	
	/**
	 * Ends at "=", so calcDay appends a "?" placeholder and binds the date.
	 */
	static final String sqlDay = 
		"select 고객고유번호,카드번호,업무식별자, 결과구분,고객식별자,고객관리번호 ,분배일시,메시지구분   from inst1.tscbzsu00@JOB_1S_SMS_PROD  " +
		" where 그룹회사코드='KB0' and 분배일 = ";
	

	/**
	 * Both bounds are inclusive string comparisons on yyyyMMdd dates. The ORDER BY on customer id
	 * is what calcDaySorted's change detection depends on.
	 */
	static final String sqlDayRageSorted = 
		"select /*+index (tscbzsu00 xscbzsu00a05 )*/  고객고유번호,카드번호,업무식별자, 결과구분,고객식별자,고객관리번호 ,분배일시,메시지구분   from inst1.tscbzsu00 " +
		" where  분배일 between ? and ? order by 고객고유번호 ";
	
	static final String sqlDayRageSorted2 = 
		"select /*+index (tscbzsu00 xscbzsu00a05 )*/  고객고유번호,카드번호,업무식별자, 결과구분,고객식별자,고객관리번호 ,분배일시,메시지구분   from inst1.tscbzsu00 " +
		" where  분배일 between '20091101' and '20091115' order by 고객고유번호 ";
	
	static final String sqlDayRageSorted3 = 
		"select /*+ INDEX( tscbzsu00 xscbzsu00a05 ) */  고객고유번호,카드번호,업무식별자, 결과구분,고객식별자,고객관리번호 ,분배일시,메시지구분   from inst1.tscbzsu00 partition ( tscbzsu00_200911 )   ";
	
	static final String sqlDayRageSorted4 = 
		"select /*+first row*/  고객고유번호,카드번호,업무식별자, 결과구분,고객식별자,고객관리번호 ,분배일시,메시지구분   from inst1.tscbzsu00 partition ( tscbzsu00_200911 ) where 고객고유번호 between '                    ' and '59999999999999999999'  and 분배일 between '20091101' and '20091130'   order by 고객고유번호 ";
	
	/**
	 * 지정된 분배일의 발송 내역을 htCust 에 누적 집계한다.
	 * @param dday 분배일 (yyyyMMdd)
	 */
	public static void calcDay(String dday) {

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String key="", biz,  custid, cardno, rsltcd, day="", mtype;
		boolean isCompany = false;
		try {

			// Each call opens its own connection, so mainOld opens one connection per day.
			conn = SMSConnectionFactory.getConnectionEx();

			stmt = conn.prepareStatement(sqlDay + "?");
			stmt.setString(1, dday);

			rs = stmt.executeQuery();

			// Reading stops once totNow reaches mxRows. htCust and totNow are not reset between
			// calls, so across days in mainOld they count the whole run.
			while( rs.next() && totNow < mxRows) {

				totNow += 1;  // 전체 건수

				biz = nvl(rs.getString(3));  // 카드 업무
				rsltcd = nvl(rs.getString(4));
				mtype = nvl(rs.getString(8));   // 문자구분

				if ((biz.startsWith("CD")) &&  mtype.equals("SM") ) {  // 카드 업무
					processed += 1;
					day = nvl(rs.getString(7));
					custid = nvl(rs.getString(1));
					cardno = nvl(rs.getString(2));
					
					key = custid;
					
					// A 13-character trimmed id is treated as personal (type 1), and all of that
					// customer's cards merge under "id|X". Any other length is treated as a
					// company (type 2) with a separate entry per card, e.g. "C001|1234" and
					// "C001|5678".
					isCompany = (key.trim().length() != 13);
					if ( isCompany ) {
						key = key + "|" + cardno;
					} else {
						key = key + "|X";
					}
					
					CustStat cs = (CustStat)htCust.get(key);
					if ( cs == null) {
						cs = new CustStat();
						// Stores the raw value, untrimmed here as in the key.
						cs.custId = rs.getString(1);
						htCust.put(key, cs);
					}
					if (cardno.trim().length() >0)
						cs.cardNo = cardno;
					cs.tot ++;
					cs.type = ( isCompany ?2:1);

					// Only result "01" rows affect charge, free, reason and totOk; every other
					// result only raises tot.
					if ( rsltcd.equals("01")) {  // 성공.
						if ( htCharge.get(biz) != null ) {
							cs.charge +=1; // 과금 여부만.
						}
						if ( htFree.get(biz) != null ) {
							cs.free +=1;  // 면제.
							if (htFreeB.get(biz) != null )
								cs.reason = 2; // 장애
							else
								cs.reason = 1; // 번호오류
						}
						cs.totOk += 1;
					}
						
				}
				
				// Progress line every 10000 rows read, card or not.
				if (totNow % 10000 == 0) {
					printNow(day);  
				}
				
				// Every 100000 rows, summarises the whole htCust, which in this path holds all
				// days processed so far.
				if (totNow % 100000 == 0) {
					printStat();  
				}
				
			}
			// Closing and nulling here keeps the finally block from closing the same objects a
			// second time.
			rs.close();
			rs = null;
			stmt.close();
			stmt = null;
			conn.close();
			conn = null;
			
		} catch ( SQLException e) {
			e.printStackTrace();
		} finally {
			if ( stmt != null ) {
				try {
					stmt.close();
				} catch(SQLException e){e.printStackTrace();}
				stmt = null;
			}

			if ( rs != null ) {
				try {
					rs.close();
				} catch(SQLException e){e.printStackTrace();}
				rs = null;
			}

			if ( conn != null ) {
				try {
					conn.close();
				} catch(SQLException e){e.printStackTrace();}
				conn = null;
			}
		}
		
	}
	
	/**
	 * 고객고유번호가 바뀔 때마다 해당 고객의 집계 결과를 파일에 이어서 기록한다.
	 * @param outfile 출력 파일명
	 * @param dday 시작일 (yyyyMMdd)
	 * @param eday 종료일 (yyyyMMdd)
	 */
	public static void calcDaySorted(String outfile, String dday , String eday) {

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String key="", biz,  custid, cardno, rsltcd, day="", mtype;
		boolean isCompany = false;
		// Unlike calcDay, this method starts from an empty table.
		htCust.clear();
		FileOutputStream fo = null;
		try {                                       
			// The output file is created before the connection. If it cannot be opened, the
			// FileNotFoundException is caught and nothing is queried.
			fo = new FileOutputStream(new File(outfile));

			conn = SMSConnectionFactory.getConnectionEx();

			stmt = conn.prepareStatement(sqlDayRageSorted);
			stmt.setString(1, dday);
			stmt.setString(2, eday);
			
			System.out.println("쿼리 수행: " + sqlDayRageSorted + "( " + dday + "," + eday + ")"  );
			rs = stmt.executeQuery();                  
			
			System.out.println("쿼리 완료: ");
			
			// Starts as "", so the first row triggers an empty flush that writes nothing but still
			// raises processed. For ids A, A, B, processed ends at 3.
			String activeId="";
			htCust.clear();
			while( rs.next() ) {

				totNow += 1;  // 전체 건수

				// Values are trimmed here, unlike calcDay and mainMonth, so padded ids with the
				// same text land in one key.
				biz = nvl(rs.getString(3)).trim();  // 카드 업무
				rsltcd = nvl(rs.getString(4)).trim();
				mtype = nvl(rs.getString(8)).trim();   // 문자구분
				
				day = nvl(rs.getString(7));
				custid = nvl(rs.getString(1)).trim();
				cardno = nvl(rs.getString(2)).trim();
				
				key = custid;
				
				isCompany = (key.trim().length() != 13);
				if ( isCompany ) {
					key = key + "|" + cardno;
				} else {
					key = key + "|X";
				}

				// 고객번호 변경 될때마다 상태 초기화.
				if (!activeId.equals(custid)) {
					appendPersonalResults(fo);
					htCust.clear();
					processed++;  // 유니크 데이터 건수.
					activeId = custid;
				} 

				// Non-card rows still move activeId forward, so a customer with no card rows
				// writes no line.
				if ((biz.startsWith("CD")) &&  mtype.equals("SM") ) {  // 카드 업무
					CustStat cs = (CustStat)htCust.get(key);
					if ( cs == null) {
						cs = new CustStat();
						cs.custId = rs.getString(1);
						htCust.put(key, cs);
					}
					cs.tot ++;
					cs.type = ( isCompany ?2:1);
					
					if ( rsltcd.equals("01")) {  // 성공.
						if ( htCharge.get(biz) != null ) {
							cs.charge +=1; // 과금 여부만.
							// Here the card number is kept only from successful charged rows,
							// whereas calcDay keeps it from any card row.
							if (cardno.trim().length() >0)
								cs.cardNo = cardno; 
						}
						if ( htFree.get(biz) != null ) {
							cs.free +=1;  // 면제.
							if (htFreeB.get(biz) != null )
								cs.reason = 2; // 장애
							else
								cs.reason = 1; // 번호오류
						}
						cs.totOk += 1;
					}
						
				}
				
				if (totNow % 10000 == 0) {
					// Passes the customer id into printNow's day slot.
					printNow(custid);  
				}
				
				if (totNow % 100000 == 0) {
					// At this point htCust holds only the current customer, so printStat's member
					// counts cover just that customer.
					printStat();  
				}
				
			}
			// 마지막 남은것 처리.
			appendPersonalResults(fo);
			htCust.clear();
			processed++;  
			
			rs.close();
			rs = null;
			stmt.close();
			stmt = null;
			conn.close();
			conn = null;
			
			// The stream is closed only on this normal path; the finally block does not touch fo.
			fo.close();
			
		} catch ( SQLException e) {
			e.printStackTrace();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if ( stmt != null ) {
				try {
					stmt.close();
				} catch(SQLException e){e.printStackTrace();}
				stmt = null;
			}

			if ( rs != null ) {
				try {
					rs.close();
				} catch(SQLException e){e.printStackTrace();}
				rs = null;
			}

			if ( conn != null ) {
				try {
					conn.close();
				} catch(SQLException e){e.printStackTrace();}
				conn = null;
			}
		}
		
	}
	
	
	/**
	 * 집계 결과를 지정된 파일로 기록한다.
	 */

	static void writeResults(String filepath) {
		// Lines come out in Hashtable enumeration order, which does not follow key or insertion
		// order.
		Enumeration enn = htCust.elements();
		try {
			// Creates or truncates the file, so each call replaces the earlier output.
			FileOutputStream fo = new FileOutputStream(new File(filepath));
			while( enn.hasMoreElements() ) {
				CustStat cs = (CustStat)enn.nextElement();
				// Writes eight columns: custId, cardNo, charge, free, reason, type, tot, totOk.
				// getBytes uses the platform default charset.
				fo.write((cs.custId+"," + cs.cardNo + "," + cs.charge + "," + cs.free + ","+cs.reason + "," + cs.type + "," + cs.tot +"," + cs.totOk + "\n").getBytes());
			}
			fo.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	/** @param fo 출력 스트림 */
	static void appendPersonalResults(FileOutputStream fo) {

		// Uses the same column layout as writeResults. It writes nothing when htCust is empty and
		// leaves the stream open for the caller.
		Enumeration enn = htCust.elements();
		try {
			while( enn.hasMoreElements() ) {
				CustStat cs = (CustStat)enn.nextElement();
				fo.write((cs.custId+"," + cs.cardNo + "," + cs.charge + "," + cs.free + ","+cs.reason + "," + cs.type + "," + cs.tot + "," + cs.totOk + "\n").getBytes());
			}
		} catch(IOException e) {
			e.printStackTrace();
		}

		
	}
	
	/**
	 * Counts entries, not customers. memCharge counts keys with charge but no free rows, and
	 * memFree counts keys with both. Keys with free rows only are not counted in either.
	 */
	static void printStat() {
		Enumeration enn = htCust.elements();
		long memSuccess = 0;  // 전체 성공회원
		long memCharge = 0; // 과금 회원  - 면제없고
		long memFree = 0; // 면제 회원 - 과금이면서 면제
		while( enn.hasMoreElements() ) {
			CustStat cs = (CustStat)enn.nextElement();
			if ( cs.totOk > 0 ) {
				memSuccess ++;
			}
			if ( cs.charge > 0 ) {
				if (cs.free == 0)
					memCharge++;
				else
					memFree++;
			}
		}
		System.out.println("총  " + totNow + ", 카드 " + processed + ", 성공회원 " + memSuccess + ", 청구회원 " + memCharge + ", 면제회원 " + memFree);
		
		
	}

	static String ymd(Date d) {
		// A new formatter is built on each call, using the default time zone.
		SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd"); 
		return fmt.format(d);
	}
	
	/**
	 * @param argv argv[0] 출력 파일명.
	 */
	public static void mainOld(String[] argv) {
		if (argv.length  < 1) {
			System.out.println(" 출력파일경로 입력하세요.");
			return;
		}
		String outfile = argv[0];
		
		init();

		// Starts from the current date to find the previous month.
		Calendar cal = Calendar.getInstance();
		
		// Calendar months are 0-based, e.g. March is 2.
		int m = cal.get(Calendar.MONTH);
		
		// Setting the first day and then subtracting a month gives day 1 of the previous month.
		// Run in March, the loop covers Feb 1 to Feb 28 (or 29) and stops at Mar 1. Run in
		// January, it starts at Dec 1 of the previous year (month 11) and stops at Jan 1.
		cal.set(Calendar.DATE, 1);
		cal.add(Calendar.MONTH, -1);
		int i =0; 
		while( m!= cal.get(Calendar.MONTH)) { 
			System.out.println();
			System.out.println(">>>>>>>>>>>>" + ymd(new Date(cal.getTimeInMillis()) ) + " 일 처리 시작.");
			// The write comes before the 14th day is processed, so outfile.14 holds the tallies
			// for days 1 to 13.
			if ( i == 13)
				writeResults(outfile + ".14");
			calcDay( ymd(new Date(cal.getTimeInMillis()) ));
			cal.add(Calendar.DAY_OF_YEAR, 1);
			i++;
		}

		// 전체 처리 결과.
		writeResults(outfile);
		
	}
	
	
	/**
	 * 회원번호를 기준으로 분석한다.
	 * @param argv argv[0] 출력파일경로  argv[1] 시작일 argv[2] 종료일이다.
	 */
	public static void main(String[] argv) {
		// With zero arguments this message prints. With one or two arguments the next check
		// catches them.
		if (argv.length  < 1) {
			System.out.println(" 출력파일경로 입력하세요.");
			return;
		}
		if (argv.length < 3) {
			System.out.println(" 출력파일 시작일 종료일 을  입력하세요.");
			return;
		}
		
		// Fills the business-id tables before the scan, which relies on them.
		init();
		// Start and end dates go to the BETWEEN bounds as given, so they must be yyyyMMdd strings
		// for the string comparison to follow date order.
		calcDaySorted(argv[0], argv[1], argv[2]);

	}
	
	/**
	 * 201002 월의 발송 내역을 집계하여 파일로 기록한다.
	 * @param argv argv[0] 출력 파일명
	 */
	public static void mainMonth(String[] argv) {
		if (argv.length  < 1) {
			System.out.println(" 출력파일경로 입력하세요.");
			return;
		}
		String outfile = argv[0];
		
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		String key="", biz,  custid, cardno, rsltcd, day="", mtype;
		boolean isCompany = false;

		init();
		
		try {

			conn = SMSConnectionFactory.getConnectionEx();

			stmt = conn.createStatement();

			rs = stmt.executeQuery(sql);

			// The same one-billion cap as mxRows, written as a double literal.
			while( rs.next() && totNow<1e9) {

				totNow += 1;  // 전체 건수

				biz = nvl(rs.getString(3));  // 카드 업무
				rsltcd = nvl(rs.getString(4));
				mtype = nvl(rs.getString(8));   // 문자구분

				if ((biz.startsWith("CD")) &&  mtype.equals("SM") ) {  // 카드 업무
					processed += 1;  // 카드 업무 건수.
					day = nvl(rs.getString(7));
					custid = nvl(rs.getString(1));
					cardno = nvl(rs.getString(2));
					
					key = custid;
					
					isCompany = (key.trim().length() != 13);
					if ( isCompany ) {
						key = key + "|" + cardno;
					} else {
						key = key + "|X";
					}
					
					CustStat cs = (CustStat)htCust.get(key);
					if ( cs == null) {
						cs = new CustStat();
						cs.custId = rs.getString(1);
						htCust.put(key, cs);
					}
					if (cardno.trim().length() >0)
						cs.cardNo = cardno;
					cs.tot ++;
					cs.type = ( isCompany ?2:1);

					if ( rsltcd.equals("01")) {  // 성공.
						if ( htCharge.get(biz) != null ) {
							cs.charge +=1; // 과금 여부만.
						}
						if ( htFree.get(biz) != null ) {
							cs.free +=1;  // 면제.
							if (htFreeB.get(biz) != null )
								cs.reason = 2;
							else
								cs.reason = 1;
						}
						cs.totOk += 1;
					}
						
				}
				
				if (totNow % 10000 == 0) {
					printNow(day);  
				}
				
			}
			rs.close();
			rs = null;
			stmt.close();
			stmt = null;
			conn.close();
			conn = null;
			
			// 파일에 결과쓰기.
			Enumeration enn = htCust.elements();
			try {
				FileOutputStream fo = new FileOutputStream(new File(outfile));
				while( enn.hasMoreElements() ) {
					CustStat cs = (CustStat)enn.nextElement();
					fo.write((cs.custId+"," + cs.cardNo + "," + cs.charge + "," + cs.free + ","+cs.reason + "," + cs.type + "," + cs.tot + "," + cs.totOk + "\n").getBytes());
				}
				fo.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch ( SQLException e) {
			e.printStackTrace();
		} finally {
			if ( stmt != null ) {
				try {
					stmt.close();
				} catch(SQLException e){e.printStackTrace();}
				stmt = null;
			}

			if ( rs != null ) {
				try {
					rs.close();
				} catch(SQLException e){e.printStackTrace();}
				rs = null;
			}

			if ( conn != null ) {
				try {
					// conn is non-null here only when an exception came before the close on the
					// normal path, so the rollback runs only after a failure.
					conn.rollback();
					conn.close();
				} catch(SQLException e){e.printStackTrace();}
				conn = null;
			}
		}
	}




}
