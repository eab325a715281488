/*
 * Reads message-distribution rows from the database one day at a time and tallies per customer how
 * many card rows (business id starting with CD, message type SM) arrived, succeeded, and fell into
 * charged or free business-code sets, then writes one CSV line per customer. mainDay parses a
 * start and an optional end day, calls init to fill the code sets, runs calcDay for each day in
 * the inclusive range, and then calls writeResults. All state is static: htCust and the running
 * counters accumulate across every calcDay call in a run, so init must come before calcDay and the
 * output covers the whole range.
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
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public class CalcDaysScanner {
	    
	static final String sql       = "select 고객고유번호,카드번호,업무식별자, 결과구분,고객식별자,고객관리번호 ,분배일시,메시지구분   from inst1.tscbzsu00   where 그룹회사코드='KB0' and 분배일 like '201002%' "  ;  
	/**
	 * calcDay appends the day to this as a quoted literal and reads columns 1 to 8 by position, so
	 * reordering the select list changes which field gets which value.
	 */
	static final String sqlDay    = "select 고객고유번호,카드번호,업무식별자, 결과구분,고객식별자,고객관리번호 ,분배일시,메시지구분   from inst1.tscbzsu00  where 그룹회사코드='KB0' and 분배일 = " ;
	
	static final String sqlDayRageSorted    = "select /*+index (tscbzsu00 xscbzsu00a05 )*/  고객고유번호,카드번호,업무식별자, 결과구분,고객식별자,고객관리번호 ,분배일시,메시지구분   from inst1.tscbzsu00  where  분배일 between ? and ? order by 고객고유번호 " ;
	static final String sqlDayRageSorted2    = "select /*+index (tscbzsu00 xscbzsu00a05 )*/  고객고유번호,카드번호,업무식별자, 결과구분,고객식별자,고객관리번호 ,분배일시,메시지구분   from inst1.tscbzsu00  where  분배일 between '20091101' and '20091115' order by 고객고유번호 " ;
	static final String sqlDayRageSorted3    = "select /*+ INDEX( tscbzsu00 xscbzsu00a05 ) */  고객고유번호,카드번호,업무식별자, 결과구분,고객식별자,고객관리번호 ,분배일시,메시지구분   from inst1.tscbzsu00 partition ( tscbzsu00_200911 )   " ;
	static final String sqlDayRageSorted4    = "select /*+first row*/  고객고유번호,카드번호,업무식별자, 결과구분,고객식별자,고객관리번호 ,분배일시,메시지구분   from inst1.tscbzsu00 partition ( tscbzsu00_200911 ) where 고객고유번호 between '                    ' and '59999999999999999999'  and 분배일 between '20091101' and '20091130'   order by 고객고유번호 " ;

	/**
	 * Serves both as the table's initial capacity and as the cap on distinct customers in calcDay;
	 * once the cap is reached, the remaining rows of the day are not read.
	 */
	static final int  sz = 10000000;
	/**
	 * Compared with totNow, which is never reset between days, so this cap applies to the whole
	 * run rather than to each day.
	 */
	static final int mxRows   = 1000 * 1000 * 1000 ;

	/**
	 * Each key maps to itself, so a lookup with a freshly built key returns the stored instance,
	 * and its counters are then updated in place.
	 */
	static Hashtable<CustStat, CustStat> htCust   = new Hashtable<CustStat, CustStat>(sz);
	
	static Hashtable<String, String> htCharge  = new Hashtable<String, String>(100) ;
	static Hashtable<String, String> htFree  = new Hashtable<String, String>(100) ;
	static Hashtable<String, String> htFreeB = new Hashtable<String, String>(100) ;

	/**
	 * Packs four identifiers into one 51-byte array: custId at bytes 0-19, cardNo at 20-35,
	 * custId2 at 36-45 and custMgmtNo at 46-50.
	 */
	static class CustStat	{
		private int hash = 0 ;
		
		/**
		 * Each value's bytes must fit its slot; a longer value runs into the following slot, and
		 * one that passes byte 51 makes arraycopy throw.
		 */
		public CustStat(int type, String custId, String cardNo, String custId2, String custMgmtNo) {
			this.type = type ;
			if ( type == 1 ) {
				// Equal keys need equal hashes, but equals compares padded bytes while this hashes
				// trimmed strings; the two agree only when the values are already trimmed, as
				// calcDay passes them.
				hash = (custId.trim()).hashCode();
			}
			else  
				hash = (custId.trim() + '|' + cardNo.trim()).hashCode();

			
			// Blank padding lets the getters' trim restore each value and makes unused tail bytes
			// compare equal.
			Arrays.fill(custids, (byte) ' ');	// blankfill
			byte [] bs = null;
			bs = custId.getBytes();
			System.arraycopy(bs, 0, custids, 0, bs.length );	// custId : offset 0. length 20
			bs = cardNo.getBytes();
			System.arraycopy(bs, 0, custids, 20, bs.length );	// cardNo : offset 20. length 16
			
			bs = custId2.getBytes();
			System.arraycopy(bs, 0, custids, 36 , bs.length );	// custId2 : offset 36 len 10
			
			bs = custMgmtNo.getBytes();	// offset 46 len 5
			System.arraycopy(bs, 0, custids, 46 , bs.length );
			
		}
		
		private byte[] custids = new byte[51] ;
		private int type = 1 ;			// 1 고객고유번호   2 고객고유번호 + 카드번호
		public int charge = 0 ;
		public int free = 0 ;
		public int reason= 0 ;			// 0 : 없음  1: htFree  2: htFreeB
		public int tot = 0 ;
		public int totOk = 0 ;		// 업무 정상처리건

		@Override
		public boolean equals(Object obj) {
			// The receiver's type decides the comparison: type 1 compares only the 20-byte custId
			// slot, type 2 compares custId plus cardNo, 36 bytes.
			final CustStat cs = (CustStat) obj;
			if ( type == 1 )
				for (int i=0; i<20 ; i++) 	{
					if (custids[i] != cs.custids[i])
						return false;
				}
			else
				for (int i=0; i<36 ; i++) 	{
					if (custids[i] != cs.custids[i])
						return false;
				}
			return true;			
		}

		@Override
		public int hashCode() {		// immutable
			return hash;
		}
		
		/**
		 * For type 2 the card number is part of the key, but calcDay calls this only with the card
		 * number the key already matched, so the key's hash and equality do not change; for type 1
		 * it records the latest card seen.
		 */
		void setCardNo(String cardNo) {
			cardNo = cardNo.trim();
			byte [] bs = cardNo.getBytes();
			java.util.Arrays.fill(custids, 20, 36 , (byte) ' ');	// blankfill
			System.arraycopy(bs, 0, custids, 20, bs.length );	// cardNo : offset 20. length 16
		}
		
		void setCustId2(String value) {
			value = value.trim();
			byte [] bs = value.getBytes();
			java.util.Arrays.fill(custids, 36, 46 , (byte) ' ');	// blankfill
			System.arraycopy(bs, 0, custids, 36, bs.length );	// custId2 : offset 36 len 10
		}
		
		void setCustMgmtNo(String value) {
			value = value.trim();
			byte [] bs = value.getBytes();
			java.util.Arrays.fill(custids, 46, 51 , (byte) ' ');	// blankfill
			System.arraycopy(bs, 0, custids, 46, bs.length );	// offset 46 len 5
		}
		
		/**
		 * Decodes the slot with the platform default charset, the same one the constructor and
		 * setters used to encode it.
		 */
		public String getCardNo() {
			return new String( custids, 20, 16).trim();
		}
		public String getCustId() {
			return new String( custids, 0, 20).trim();
		}
		public String getCustId2() {
			return new String( custids, 36, 10).trim();
		}
		public String getCustMgmtNo() {
			return new String( custids, 46, 5).trim();
		}
		
	};	

	/**
	 * Incremented only for rows that pass the CD/SM filter, while totNow counts every row read.
	 */
	static long processed = 0 ;		// CD / SM 처리건
	static long totNow = 0;
	/**
	 * Reset by each printNow, so the "for ...ms" figure is the time since the previous progress
	 * line; startCheck is set once at class load.
	 */
	static long finalCheck = System.currentTimeMillis(); 
	static long startCheck = System.currentTimeMillis();
	
	static void printNow(String ss) {

		final long t = System.currentTimeMillis();
		// tps is total rows over the seconds since startCheck; for example, 50000 rows after 10000
		// ms gives 5000.0. At 0 ms the float division yields Infinity rather than throwing.
		System.out.println(ss + "일. " + totNow +"건 중 카드 " + processed+"건 처리  for "+ (t - finalCheck) +"ms unique="+htCust.size()+" 총경과"+ (t-startCheck) +" tps=" + (totNow / ((float)(t-startCheck)/1000f) ) +" free=" + Runtime.getRuntime().freeMemory() );
		finalCheck = t ;
	}
	
	static String nvl(String v) {
		return (v == null)? "" : v ;
	}
	
	/**
	 * Every htFreeB code is also in htFree, so reason 2 can only be set inside the free branch; no
	 * code appears in both htCharge and htFree, so a successful row raises at most one of charge
	 * or free.
	 */
	static void init() {
		htCharge.put("CDSM101040", "CDSM101040");
		htCharge.put("CDSM101050", "CDSM101050");
		htCharge.put("CDSM102320", "CDSM102320" );
		htCharge.put("CDSM103010", "CDSM103010");
		htCharge.put("CDSM111010", "CDSM111010");
		htCharge.put("CDSM111020", "CDSM111020");
		htCharge.put("CDSM111030", "CDSM111030");
		htCharge.put("CDSM111160", "CDSM111160");
		htCharge.put("CDSM112320", "CDSM112320" );
		htCharge.put("CDSM113010", "CDSM113010");
		htCharge.put("CDSM123010", "CDSM123010");
		htCharge.put("CDSM131010", "CDSM131010");
		htCharge.put("CDSM131020", "CDSM131020");
		htCharge.put("CDSM131030", "CDSM131030");
		htCharge.put("CDSM131160", "CDSM131160");
		htCharge.put("CDSM133010", "CDSM133010");
		htCharge.put("CDSM141010", "CDSM141010");
		htCharge.put("CDSM141020", "CDSM141020");
		htCharge.put("CDSM141030", "CDSM141030");
		htCharge.put("CDSM153010", "CDSM153010");
		htCharge.put("CDSM163010", "CDSM163010");
		htCharge.put("CDSM173010", "CDSM173010");
		htCharge.put("CDSM202040", "CDSM202040");
		htCharge.put("CDSM211010", "CDSM211010");
		htCharge.put("CDSM211020", "CDSM211020");
		htCharge.put("CDSM211030", "CDSM211030");
		htCharge.put("CDSM221010", "CDSM221010");
		htCharge.put("CDSM221020", "CDSM221020");
		htCharge.put("CDSM221030", "CDSM221030");
		htCharge.put("CDSM222040", "CDSM222040");
		htCharge.put("CDSM231010", "CDSM231010");
		htCharge.put("CDSM231020", "CDSM231020");
		htCharge.put("CDSM231030", "CDSM231030");
		htCharge.put("CDSM241010", "CDSM241010");
		htCharge.put("CDSM241020", "CDSM241020");
		htCharge.put("CDSM241030", "CDSM241030");
		htCharge.put("CDSM251010", "CDSM251010");
		htCharge.put("CDSM251020", "CDSM251020");
		htCharge.put("CDSM251030", "CDSM251030");
		htCharge.put("CDSM261010", "CDSM261010");
		htCharge.put("CDSM261020", "CDSM261020");
		htCharge.put("CDSM261030", "CDSM261030");
		
		htCharge.put("CDSM101060", "CDSM101060");
		htCharge.put("CDSM101070", "CDSM101070");
		htCharge.put("CDSM101080", "CDSM101080");
		
		htFree.put("CDSM103050", "CDSM103050");
		htFree.put("CDSM121010", "CDSM121010");
		htFree.put("CDSM121020", "CDSM121020");
		htFree.put("CDSM121030", "CDSM121030");
		htFree.put("CDSM121090", "CDSM121090");
		htFree.put("CDSM122320", "CDSM122320");
		htFree.put("CDSM123050", "CDSM123050");
		htFree.put("CDSM151010", "CDSM151010");
		htFree.put("CDSM151020", "CDSM151020");
		htFree.put("CDSM151030", "CDSM151030");
		htFree.put("CDSM151090", "CDSM151090");
		htFree.put("CDSM153050", "CDSM153050");
		htFree.put("CDSM161010", "CDSM161010");
		htFree.put("CDSM161020", "CDSM161020");
		htFree.put("CDSM161030", "CDSM161030");
		htFree.put("CDSM161090", "CDSM161090");
		htFree.put("CDSM163050", "CDSM163050");
		htFree.put("CDSM173050", "CDSM173050");

		htFreeB.put("CDSM103050", "CDSM103050");
		htFreeB.put("CDSM122320", "CDSM122320");
		htFreeB.put("CDSM123050", "CDSM123050");
		htFreeB.put("CDSM153050", "CDSM153050");
		htFreeB.put("CDSM163050", "CDSM163050");
		htFreeB.put("CDSM173050", "CDSM173050");
	}

	public static void calcDay(String dday) {
	    Connection conn = null;
	    Statement stmt = null;
	    ResultSet rs = null;

	    String biz = "";
	    String custid = "";
	    String custid2 = "";
	    String custMgmtNo = "";
	    String cardno = "";
	    String rsltcd = "";
	    String day = "";
	    boolean isCompany = false ;			// 13자리가 아니면 법인
	    String mtype = "";			// 메시지 구분

	    try {
	    	conn = SMSConnectionFactory.getConnectionEx();
	    	stmt = conn.createStatement();
	    	// The day is placed straight into the SQL text; the callers pass it from ymd, so it is
	    	// always eight digits.
	    	rs = stmt.executeQuery(sqlDay+ "'"+dday+"'");

	    	while (rs.next() && htCust.size() < sz && totNow < mxRows) { 
	      		totNow++;

	    		biz = nvl(rs.getString(3)).trim();
	      		rsltcd = nvl(rs.getString(4)).trim();		// 01 : 성공 
	      		custid2 = nvl(rs.getString(5)).trim();
	      		custMgmtNo = nvl(rs.getString(6)).trim();
	    		mtype = nvl(rs.getString(8)).trim();		// 메시지 구분( SM )	
	    		
	    		if (biz.startsWith("CD") && mtype.equals("SM")) {
	    			processed++;

	    			// Column 7 is read only for matching rows, so the label printNow shows is the
	    			// last matching row's value, or empty if none has matched yet in this call.
	    			day = nvl(rs.getString(7));
	    							
		    			custid = nvl(rs.getString(1)).trim();
	    				cardno = nvl(rs.getString(2)).trim();

		    			// A 13-character id gives type 1, keyed by the id alone; any other length,
		    			// including empty, gives type 2, keyed by the id and the card number.
		    			isCompany = custid.length() != 13 ;
		    			CustStat key = new CustStat( (isCompany)? 2 : 1 , custid, cardno, custid2, custMgmtNo);
		    			CustStat cs = htCust.get(key);
		    			if (cs == null) {
		      				htCust.put(key, key);
		      				cs = key;
	    				}
		    			// Only non-empty values overwrite the stored ones, so a blank column keeps
		    			// the value from an earlier row.
		    			if (cardno.length()>0) cs.setCardNo(cardno);
		    			if (custid2.length()>0) cs.setCustId2(custid2);
		    			if (custMgmtNo.length()>0) cs.setCustMgmtNo(custMgmtNo);

		    			cs.tot++;
		    			
		    			// reason follows the latest successful free row: after an htFree-only code
		    			// it is 1, a later htFreeB code makes it 2, and a further htFree-only code
		    			// sets it back to 1.
		    			if (rsltcd.equals("01"))  {
		    				if (htCharge.get(biz) != null) 
		    					cs.charge++ ;
		    				if (htFree.get(biz) != null) 	{
		    					cs.free++ ;			
		    					if (htFreeB.get(biz) != null)
		    						cs.reason = 2 ;
		    					else
		    						cs.reason =1 ;
		    				}
	    					cs.totOk ++ ;
		    			}
		    	}
	    		// The interval is counted over all rows read, not only the matching ones, and
	    		// because totNow carries across days the checkpoints continue from day to day.
	    		if (   totNow % 10000 == 0 )  printNow(day);
	    		if (   totNow % 100000 == 0 )  printStat();
	    	}
	    	// Closing and nulling here lets finally skip the handles on the normal path; finally
	    	// closes them only when an exception left them open.
	    	rs.close();
	    	rs = null;
	    	stmt.close();
	    	stmt = null;
	    	
	    	conn.close();
	    	conn = null;
	    }
	    catch (SQLException e) {
	      // Wrapping in an unchecked exception ends the mainDay loop, so writeResults is never
	      // reached; finally still releases the connection.
	      throw new RuntimeException(e);
	    } finally {
			if (stmt != null) {
				try { stmt.close(); } catch (SQLException e2) { e2.printStackTrace();}
				stmt = null;
			}
			if (rs != null) {
				try { rs.close(); } catch (SQLException e2) { e2.printStackTrace(); }
				rs = null;
			}
			if (conn != null)  {
				try { conn.close();} catch (SQLException e2) { e2.printStackTrace(); }
				conn = null;
			}
		}
	  }

	
	static void writeResults( String filepath ) {
	    // Hashtable enumeration order is unspecified, so the output lines come in no particular
	    // customer order.
	    Enumeration enn = htCust.elements();
	    CustStat cs = null;
	    FileOutputStream fo = null;
		try {
			// Opening with FileOutputStream truncates any existing file at the path.
			fo = new FileOutputStream( new File( filepath ) );
			while ( enn.hasMoreElements()) {
				cs = (CustStat) enn.nextElement();
				// Columns: custId, cardNo, custId2, custMgmtNo, charge, free, reason, type, tot,
				// totOk; the text is encoded with the platform default charset.
				fo.write( (cs.getCustId() + "," + cs.getCardNo()+ "," + cs.getCustId2()+ "," + cs.getCustMgmtNo()+ ","
							 + cs.charge + "," + cs.free +"," + cs.reason+ "," + cs.type + "," + cs.tot + "," + cs.totOk +"\n").getBytes() );
			}
			fo.close();
			fo = null;
			
		} catch (FileNotFoundException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			if (fo != null) {
				try { fo.close(); } catch (IOException e2) { e2.printStackTrace(); }
				fo = null;
			}
		}
	}

	/**
	 * The caller owns the stream and must close it; an IO failure is printed and the remaining
	 * customers are skipped. These lines omit custId2 and custMgmtNo.
	 */
	static void appendPersonalResults( FileOutputStream fo ) {
	    Enumeration enn = htCust.elements();
	    CustStat cs;

		try {
			while ( enn.hasMoreElements()) {
					cs = (CustStat) enn.nextElement();
					fo.write( (cs.getCustId() + "," + cs.getCardNo()+ "," + cs.charge + "," + cs.free +"," + cs.reason+ "," + cs.type + "," + cs.tot + "," + cs.totOk +"\n").getBytes() );
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * A customer with charge > 0 is counted as charged when free is 0 and as free otherwise; a
	 * customer with only free rows falls in neither count.
	 */
	static void printStat() {
		Enumeration enn = htCust.elements();
		long memSuccess = 0, memCharge = 0, memFree = 0 ;
		
		CustStat cs ;
		
		while ( enn.hasMoreElements()) {
			cs = (CustStat) enn.nextElement();
			if ( cs.totOk > 0 )	{					// 정상 처리 회원
				memSuccess++;
			}
			if ( cs.charge > 0) {
				if ( cs.free == 0)					// 유료 
					memCharge++ ;
				else								// 면제
					memFree ++ ;
			}
		}
	    System.out.println("총  " + totNow + ", 카드 " + processed + ", 성공회원 " + memSuccess + ", 청구회원 " + memCharge+ ", 면제회원 " + memFree  );
	}
	
	static String ymd(Date d) {
		SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
		return fmt.format(d);
	}

	/**
	 * Covers every day of the previous calendar month, taking the output path from argv[0].
	 */
	public static void mainOld(String[] argv) {

	    if (argv.length < 1) {
	      System.out.println(" 출력파일경로 입력하세요.");
	      return;
	    }
	    String outfile = argv[0] ;
	    
	    init();
	    
	    Calendar cal = Calendar.getInstance();

	    int m = cal.get(Calendar.MONTH) ;
	    // 전달 전체.. 
	    cal.set(Calendar.DAY_OF_MONTH, 1);
	    cal.add(Calendar.MONTH, -1);

	    int i = 0 ;

	    // Stops once the calendar reaches the current month index, which also handles a January
	    // run whose previous month is December.
	    while ( m != cal.get(Calendar.MONTH))  {
			System.out.println();
			System.out.println(">>>>>>>>>>>>" + ymd(new Date(cal.getTimeInMillis())) + " 일 처리 시작.");
			// At loop index 13, before that day runs, a snapshot of the totals so far goes to
			// outfile + ".14", and the loop continues on the same accumulated table.
			if ( i == 13 ) {		// 14일 단위
				writeResults( outfile+ ".14");
			}
			
			calcDay(ymd(new Date(cal.getTimeInMillis())));
			cal.add(Calendar.DAY_OF_YEAR, 1);
			i++ ;
		}
		
		writeResults( outfile );	
	}

	public static void main(String[] argv) {
		mainDay(argv)	;
	}
	
	/**
	 * Returns null when the text cannot be parsed. The formatter is lenient by default, so
	 * out-of-range fields roll over instead of failing, and text after a parsable prefix is
	 * ignored.
	 */
	static Date ymdDate(String d) {
		SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
		 	try {
				return fmt.parse(d);
			} catch (ParseException e) {
				e.printStackTrace();
				return null ;
			}
	}

	public static void mainDay(String[] argv) {

		if (argv.length < 1) {
			System.out.println(" 출력파일경로 입력하세요.");
			return;
		}
		
		if (argv.length < 2) {
			System.out.println(" 해당 날짜를 입력하세요..");
			return;
		}

		String outfile = argv[0] ;
		
		Date dStart = ymdDate(argv[1]) ;
		// Without a third argument the end equals the start, so a single day is processed.
		Date dEnd = ymdDate(((argv.length > 2)? argv[2]: argv[1]));
		if (dStart == null || dEnd == null) {
			System.out.println(" 날짜는 yyyyMMdd 형식으로 입력하세요.");
			return;
		}

		init();
		
		Calendar cal = Calendar.getInstance();
		Calendar calEnd = Calendar.getInstance();
		cal.setTime(dStart);
		calEnd.setTime(dEnd);
		int i = 0 ;

		// The range is inclusive; if the end precedes the start, no day runs and writeResults
		// still writes an empty file.
		while( cal.before(calEnd) || cal.equals(calEnd))  {
			System.out.println();
			System.out.println(">>>>>>>>>>>>" + ymd(new Date(cal.getTimeInMillis())) + " 일 처리 시작.");
			
			calcDay(ymd(new Date(cal.getTimeInMillis())));
			cal.add(Calendar.DAY_OF_YEAR, 1);
			i++ ;
		}
		
		writeResults( outfile );
    
	}

}
