/*
 * Builds per-customer counts of successful sends for the business codes that init puts in
 * htCharge, reading a distribution table one day at a time, and writes them as comma-separated
 * lines flagged Y once a customer reaches 10. All state is static: init must fill htCharge before
 * calcDay runs, htCust accumulates one CustStat per customer across every calcDay call, and the
 * counters totNow and processed also run on across days. The m mode of main keeps a rolling 30-day
 * total from the previous day's output file, while mainDay, mainM and mainOld sum a range of days
 * starting from an empty table. writeResults writes the table in the layout that loadM reads back.
 */
package com.rentavo.m1.csv;

import com.rentavo.m1.db.SMSConnectionFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public class StatDaysTpp {
	static final String sql = "select 고객고유번호,카드번호,업무식별자, 결과구분,고객식별자,고객관리번호 ,분배일시,메시지구분   "
			+ "from inst1.tscbzsu00   where 그룹회사코드='KB0' and 분배일 like '201002%' ";

	/**
	 * calcDay appends a single placeholder for the day; by position the columns are 1 customer
	 * number, 2 card number, 3 business code, 4 result code, 5 second customer id, 6 management
	 * number, 7 distribution time, 8 message type.
	 */
	static final String sqlDay = "select 고객고유번호,카드번호,업무식별자, 결과구분,고객식별자,고객관리번호 ,분배일시,메시지구분   "
			+ "from inst1.tscbzsu00  where 그룹회사코드='KB0' and 분배일 = ";

	/**
	 * The two placeholders bound a day range, and rows come sorted by customer number.
	 */
	static final String sqlDayRageSorted = "select /*+index (tscbzsu00 xscbzsu00a05 )*/  "
			+ "고객고유번호,카드번호,업무식별자, 결과구분,고객식별자,고객관리번호 ,분배일시,메시지구분   "
			+ "from inst1.tscbzsu00  where  분배일 between ? and ? order by 고객고유번호 ";

	static final String sqlDayRageSorted2 = "select /*+index (tscbzsu00 xscbzsu00a05 )*/  "
			+ "고객고유번호,카드번호,업무식별자, 결과구분,고객식별자,고객관리번호 ,분배일시,메시지구분   "
			+ "from inst1.tscbzsu00  where  분배일 between '20091101' and '20091115' order by 고객고유번호 ";

	final static String sqlDayRageSorted3 = "select /*+ INDEX( tscbzsu00 xscbzsu00a05 ) */ "
			+ " 고객고유번호,카드번호,업무식별자, 결과구분,고객식별자,고객관리번호 ,분배일시,메시지구분 "
			+ "  from inst1.tscbzsu00 partition ( tscbzsu00_200911 ) " + "  ";

	final static String sqlDayRageSorted4 = "select /*+first row*/  고객고유번호,카드번호,업무식별자, 결과구분,고객식별자,고객관리번호 ,분배일시,메시지구분   "
			+ "from inst1.tscbzsu00 partition ( tscbzsu00_200911 ) where 고객고유번호 between '                    ' and '59999999999999999999'  and 분배일 between '20091101' and '20091130'   order by 고객고유번호 ";

	/**
	 * calcDay stops reading once htCust holds this many distinct customers.
	 */
	static final int sz = 10000000; // 고유고객 갯수
	/**
	 * Caps totNow, which is cumulative over all calcDay calls in the run and not reset per day.
	 */
	static final int mxRows = 1000000000; // 최대처리 row 갯수

	// 기존의 10회발송통계를 불러들임.
	static Hashtable<CustStat, CustStat> htCust = new Hashtable<CustStat, CustStat>(
			sz);

	// 과금항목만 추립니다.
	static Hashtable<String, String> htCharge = new Hashtable<String, String>(
			100);

	/**
	 * Acts as both key and value in htCust: identity lives in a 51-byte space-padded buffer with
	 * fixed slots (0-19 customer number, 20-35 card number, 36-45 second id, 46-50 management
	 * number), while the public int fields hold the counts.
	 */
	static class CustStat {
		private int hash = 0;

		/**
		 * @param type
		 *            1 = 개인고객일때 2= 법인고객일때
		 */
		public CustStat(int type, String custId, String cardNo, String custId2,
				String custMgmtNo) {
			this.type = type;
			// Type 1 hashes only the trimmed customer number, which stays consistent with equals
			// because trailing spaces match the padding.
			if (type == 1)
				hash = custId.trim().hashCode();
			else
				hash = (custId.trim() + "|" + cardNo.trim()).hashCode();

			// Each value must fit its slot in the default charset, or arraycopy throws; anything
			// shorter is left padded with spaces.
			java.util.Arrays.fill(custids, (byte) ' ');

			byte[] bs = null;
			bs = custId.getBytes();
			System.arraycopy(bs, 0, custids, 0, bs.length);

			bs = cardNo.getBytes();
			System.arraycopy(bs, 0, custids, 20, bs.length);

			bs = custId2.getBytes();
			System.arraycopy(bs, 0, custids, 36, bs.length);

			bs = custMgmtNo.getBytes();
			System.arraycopy(bs, 0, custids, 46, bs.length);
		}

		// 고객고유번호, 법인카드번호, 고객식별자, 고객관리번호
		private byte[] custids = new byte[51];

		private int type = 1; // 1 = 개인고객일때 2= 법인고객일때

		// 청구회원여부 정보
		public int charge = 0; // 과금대상
		public int free = 0; // 무료대상
		public int reason = 0; // 과금제외/청구여부
		public int tot = 0; // 총발송수
		public int totOk = 0; // 성공발송수

		@Override
		public boolean equals(Object arg0) {
			// Compares according to this object's type: type 1 checks only the 20-byte customer
			// slot, so entries that differ only by card number or other ids are equal.
			CustStat cs = (CustStat) arg0;
			if (type == 1) {
				for (int i = 0; i < 20; i++) {
					if (custids[i] != cs.custids[i])
						return false;
				}
				return true;
			} else {
				for (int i = 0; i < 36; i++) {
					if (custids[i] != cs.custids[i])
						return false;
				}
				return true;
			}
		}

		@Override
		public int hashCode() {
			return hash;
		}

		void setCardNo(String cardNo) {
			cardNo = cardNo.trim();
			byte[] bs = cardNo.getBytes();
			// Re-padding the slot first clears leftovers from a longer earlier value; the setters
			// below follow the same pattern.
			java.util.Arrays.fill(custids, 20, 36, (byte) ' ');
			System.arraycopy(bs, 0, custids, 20, bs.length);
		}

		void setCustId2(String value) {
			value = value.trim();
			byte[] bs = value.getBytes();
			java.util.Arrays.fill(custids, 36, 46, (byte) ' ');
			System.arraycopy(bs, 0, custids, 36, bs.length);
		}

		void setCustMgmtNo(String value) {
			value = value.trim();
			byte[] bs = value.getBytes();
			java.util.Arrays.fill(custids, 46, 51, (byte) ' ');
			System.arraycopy(bs, 0, custids, 46, bs.length);
		}

		/**
		 * 법인 식별자 읽기..
		 */
		public String getCardNo() {
			return new String(custids, 20, 16).trim();
		}

		public String getCustId() {
			return new String(custids, 0, 20).trim();
		}

		public String getCustId2() {
			return new String(custids, 36, 10).trim();
		}

		public String getCustMgmtNo() {
			return new String(custids, 46, 5).trim();
		}
	}

	static long processed = 0;
	static long totNow = 0;
	/**
	 * Both timestamps start when the class loads, so elapsed time and tps also count time spent in
	 * loadM.
	 */
	static long finalCheck = System.currentTimeMillis();
	static long startCheck = System.currentTimeMillis();

	static void printNow(String tag) {
		long t = System.currentTimeMillis();
		// If less than a second has passed, float division by 0.0f makes tps print as Infinity
		// rather than throwing.
		System.out.println(tag + "일. " + totNow + "건 중 대상 " + processed
				+ "건 처리  for " + (t - finalCheck) + "ms unique="
				+ htCust.size() + " 총경과" + (t - startCheck) + " tps="
				+ (totNow / ((t - startCheck) / 1000.0f)) + " free="
				+ Runtime.getRuntime().freeMemory());

		finalCheck = t;
	}

	static String nvl(String v) {
		return v == null ? "" : v;
	}

	static void init() {
		// Only rows whose business code is a key here are counted; calling init again just
		// rewrites the same entries.
		htCharge.put("CDLM307010", "CDLM307010");
		htCharge.put("CDLM307020", "CDLM307020");
		htCharge.put("CDMM307030", "CDMM307030");
		htCharge.put("CDMM307040", "CDMM307040");
		htCharge.put("CDSM306010", "CDSM306010");
		htCharge.put("CDSM306020", "CDSM306020");
	}

	public static void calcDay(String dday) {
		// Adds one to the customer's count per matching row.
		calcDay(dday, true);
	}
	/**
	 * @param dday
	 *            계산대상일
	 * @param bPlus
	 *            true : 하루 증가 false : 하루 감소시킨다.
	 */
	public static void calcDay(final String dday, boolean bPlus) {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		String biz = "";
		String custid = "";
		String custid2 = "";
		String custMgmtNo = "";
		// 법인카드 회원인 경우에만 사용한다.
		String cardno = "";
		String rsltcd = "";
		String day = "";
		boolean isCompany = false;
		String mtype = "";

		try {
			conn = SMSConnectionFactory.getConnectionEx();

			stmt = conn.prepareStatement(sqlDay + "?");
			stmt.setString(1, dday);
			rs = stmt.executeQuery();

			// The loop also stops at the customer or row cap, leaving any remaining rows of the
			// day unread.
			while (rs.next() && htCust.size() < sz && totNow < mxRows) {
				totNow++;
				biz = nvl(rs.getString(3)).trim();
				rsltcd = nvl(rs.getString(4)).trim();

				custid2 = nvl(rs.getString(5)).trim();
				custMgmtNo = nvl(rs.getString(6)).trim();
				mtype = nvl(rs.getString(8)).trim();

				// A row counts only with result code 01 and a business code present in htCharge;
				// other rows still raise totNow.
				if (rsltcd.equals("01") && htCharge.get(biz) != null) {
					processed++;
					day = nvl(rs.getString(7));
					custid = nvl(rs.getString(1)).trim();
					cardno = nvl(rs.getString(2)).trim();

					// Because isCompany is always false, every key is type 1 and customers are
					// distinguished by customer number alone.
					isCompany = false;
					// 개인은 고객고유번호 하나로 구분하고
					// 법인은 고객고유번호와 법인카드번호로 구분한다.
					CustStat key = new CustStat(isCompany ? 2 : 1, custid,
							cardno, custid2, custMgmtNo);
					CustStat cs = htCust.get(key);
					if (cs == null) {
						// The new key becomes the stored entry, so the setters below update it
						// directly.
						htCust.put(key, key);
						cs = key;
					}

					// Non-empty values overwrite stored ids, so the most recently read row wins.
					if (cardno.length() > 0)
						cs.setCardNo(cardno);
					if (custid2.length() > 0)
						cs.setCustId2(custid2);
					if (custMgmtNo.length() > 0)
						cs.setCustMgmtNo(custMgmtNo);

					// Subtracting for a customer missing from the loaded table creates an entry at
					// -1.
					if (bPlus)
						cs.tot++;
					else
						cs.tot--;

				}
				// Progress prints every 10,000 rows read; the full scan in printStat runs only
				// every 100,000.
				if (totNow % 10000 == 0)
					printNow(dday);
				if (totNow % 100000 == 0)
					printStat();
			}
			printNow(dday);
			printStat();

			// Each resource is nulled after closing so the finally block does not close it again.
			rs.close();
			rs = null;
			stmt.close();
			stmt = null;
			conn.close();
			conn = null;
		} catch (SQLException e) {
			throw new RuntimeException(e);
		} finally {
			if (stmt != null)
				try {
					stmt.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			stmt = null;

			if (rs != null)
				try {
					rs.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			rs = null;

			if (conn != null)
				try {
					conn.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			conn = null;
		}
	}

	static void writeResults(String filepath) {
		// Hashtable enumeration has no defined order, so output line order is arbitrary.
		Enumeration enn = htCust.elements();

		try {
			FileOutputStream fo = new FileOutputStream(new File(filepath));
			try {
			long sz = htCust.size();
			long lines = 0;
			while (enn.hasMoreElements()) {
				CustStat cs = (CustStat) enn.nextElement();
				// The line is Y/N, customer number, second id, management number and count, for
				// example tot 12 gives Y and tot 9 gives N; the card number is not written, so
				// keys reloaded by loadM have an empty card slot.
				fo.write(((cs.tot >= 10 ? "Y" : "N") + "," + cs.getCustId()
						+ "," + cs.getCustId2() + "," + cs.getCustMgmtNo()
						+ "," + cs.tot + "\n").getBytes());
				lines++;

				if (lines % 10000 == 0) {
					System.out.println(" writing " + lines + " lines. ");
				}
			}
			System.out.println(" total " + lines + " lines written to "
					+ filepath);
			} finally {
				fo.close();
			}
		} catch (FileNotFoundException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	static void printStat() {
		// 성공회원, 청구회원, 면제회원 수를 집계한다.

		Enumeration enn = htCust.elements();

		long memSuccess = 0;
		long memCharge = 0;
		long memFree = 0;

		while (enn.hasMoreElements()) {
			CustStat cs = (CustStat) enn.nextElement();

			if (cs.totOk > 0)
				memSuccess++;

			// A customer with charge above zero counts as billed when free is zero and as exempt
			// otherwise.
			if (cs.charge > 0) {
				if (cs.free == 0)
					memCharge++;
				else
					memFree++;
			}

		}
		System.out.println("총  " + totNow + ", 카드 " + processed + ", 성공회원 "
				+ memSuccess + ", 청구회원 " + memCharge + ", 면제회원 " + memFree);

	}

	static String ymd(Date d) {
		SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
		return fmt.format(d);
	}

	public static void mainOld(String[] argv) {
		// arg[0] 파일출력 경로
		if (argv.length < 1) {
			System.out.println(" 출력파일경로 입력하세요.");
			return;
		}

		String outfile = argv[0];

		init();

		Calendar cal = Calendar.getInstance();

		// Starting on day 1 of the previous month, the loop ends when the month rolls back to the
		// current one: run in March, it processes Feb 1 to Feb 28.
		int m = cal.get(Calendar.MONTH); // 달이 다시 이번 달이 되면 종료한다
		cal.set(Calendar.DAY_OF_MONTH, 1);

		cal.add(Calendar.MONTH, -1);
		int i = 0;
		while (m != cal.get(Calendar.MONTH)) {

			System.out.println();
			System.out.println(">>>>>>>>>>>>" + ymd(new Date(cal.getTimeInMillis())) + " 일 처리 시작.");

			// The check runs before day 14 is processed, so the .14 file holds days 1 to 13.
			if (i == 13)
				writeResults(outfile + ".14");
			calcDay(ymd(new Date(cal.getTimeInMillis())));
			cal.add(Calendar.DAY_OF_YEAR, 1);
			i++;
		}
		writeResults(outfile);
	}

	/**
	 * java -cp . com.rentavo.m1.csv.StatDaysTpp m [work_dir] [dday]
	 * 
	 * @param argv
	 * @throws IOException
	 */
	public static void main(String[] argv) throws IOException {
		init();
		// Mode m defaults to the current directory and today; no arguments prints usage, and any
		// other first argument goes to mainDay.
		if (argv.length > 0 && argv[0].equals("m")) {
			String dday = ymd(new Date());
			String ddir = ".";

			if (argv.length > 1)
				ddir = argv[1];
			if (argv.length > 2)
				dday = argv[2];
			if (ymdDate(dday) == null) {
				System.out.println(" 날짜는 yyyyMMdd 형식으로 입력하세요.");
				return;
			}

			Calendar dayOut = Calendar.getInstance();
			Calendar dayNew = Calendar.getInstance();

			dayOut.setTime(ymdDate(dday));
			dayNew.setTime(ymdDate(dday));
			// For dday 20091201, dayNew is 20091130 and dayOut is 20091031; the loaded M.20091130
			// file covers 20091031 to 20091129, so removing 20091031 and adding 20091130 leaves
			// November 1 to 30.
			dayOut.add(Calendar.DAY_OF_YEAR, -31);
			dayNew.add(Calendar.DAY_OF_YEAR, -1);

			System.out.println(dday + " 기준 -1일부터 -30일간의 통계를 구합니다.");
			System.out.println(ymd(dayOut.getTime()) + " 은 차감하고 ");
			System.out.println(ymd(dayNew.getTime()) + " 는 증가시킵니다. ");

			// The previous day's file must exist, or FileReader throws FileNotFoundException,
			// which main propagates.
			loadM(ddir + "/M." + ymd(dayNew.getTime()) + ".txt");
			calcDay(ymd(dayOut.getTime()), false);
			calcDay(ymd(dayNew.getTime()), true);

			writeResults(ddir + "/M." + dday + ".txt");
		} else if (argv.length == 0) {
			System.out
					.println("10회발송통계: StatDaysTpp  m  [work_dir]  [dday:yyyymmdd]");
			System.out
					.println("초기데이터생성 : StatDaysTpp 출력파일 시작일 [종료일]");
		} else
			mainDay(argv);
	}

	static Date ymdDate(String d) {
		SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");

		try {
			// SimpleDateFormat is lenient by default, so out-of-range values such as month 13 roll
			// over instead of failing; only unparseable text returns null.
			return fmt.parse(d);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return null;
	}

	// 시작일부터 종료일까지 일별로 집계한다.
	public static void mainDay(String[] argv) {
		// arg[0] 파일출력 경로
		if (argv.length < 1) {
			System.out.println(" 출력파일경로 입력하세요.");
			return;
		}
		if (argv.length < 2) {
			System.out.println(" 해당 날짜를 입력하세요..");
			return;
		}

		String outfile = argv[0];
		Date dStart = ymdDate(argv[1]);
		Date dEnd = ymdDate(argv.length > 2 ? argv[2] : argv[1]);
		if (dStart == null || dEnd == null) {
			System.out.println(" 날짜는 yyyyMMdd 형식으로 입력하세요.");
			return;
		}

		init();

		Calendar cal = Calendar.getInstance();
		Calendar calEnd = Calendar.getInstance();

		cal.setTime(dStart);
		calEnd.setTime(dEnd);

		int i = 0;
		// The end day is inclusive; both calendars come from getInstance with identical settings,
		// so equals matches on the same instant.
		while (cal.before(calEnd) || cal.equals(calEnd)) {
			System.out.println();
			System.out.println(">>>>>>>>>>>>" + ymd(new Date(cal.getTimeInMillis())) + " 일 처리 시작.");
			calcDay(ymd(new Date(cal.getTimeInMillis())));
			cal.add(Calendar.DAY_OF_YEAR, 1);
			i++;
		}
		writeResults(outfile);

	}

	public static void loadM(String mFile) throws IOException {
		System.out.println(" load " + mFile);
		BufferedReader fMFile = new BufferedReader(new FileReader(mFile));
		try {

		long cnt = 0;
		String line = "";
		// Y/N,고객고유번호,고객식별자,고객관리번호,tot
		String custid = "";
		String cardno = "";
		String custid2 = "";
		String custMgmtNo = "";
		int tot = 0;
		while ((line = fMFile.readLine()) != null) {
			String[] toks = line.split(",");
			// Lines with fewer than five fields are skipped, the Y/N flag in the first field is
			// ignored, and a non-numeric count makes parseInt throw.
			if (toks.length < 5)
				continue; // skip.

			custid = (toks[1]);
			cardno = "";
			custid2 = (toks[2]);
			custMgmtNo = (toks[3]);
			tot = Integer.parseInt(toks[4]);

			// A duplicate customer number replaces the earlier entry, keeping the later count.
			CustStat key = new CustStat(1, custid, cardno, custid2, custMgmtNo);
			key.tot = tot;
			htCust.put(key, key);

			cnt++;
			if (cnt % 10000 == 0) {
				System.out.println(cnt + " loaded.");
			}
		}
		System.out.println(cnt + " loaded.");
		} finally {
			fMFile.close();
		}
	}

	// [출력파일] [yyyymmdd시작] [yyyymmdd종료]
	public static void mainM(String[] argv) {
		// arg[0] 파일출력 경로
		if (argv.length < 1) {
			System.out.println(" 출력파일경로 입력하세요.");
			return;
		}
		if (argv.length < 2) {
			System.out.println(" 해당 날짜를 입력하세요..");
			return;
		}

		String outfile = argv[0];
		Date dStart = ymdDate(argv[1]);
		Date dEnd = ymdDate(argv.length > 2 ? argv[2] : argv[1]);

		init();

		Calendar cal = Calendar.getInstance();
		Calendar calEnd = Calendar.getInstance();
		cal.setTime(dStart);
		calEnd.setTime(dEnd);

		int i = 0;
		// Sums each day from start to end inclusive, in the same way as mainDay.
		while (cal.before(calEnd) || cal.equals(calEnd)) {

			System.out.println();
			System.out.println(">>>>>>>>>>>>" + ymd(new Date(cal.getTimeInMillis())) + " 일 처리 시작.");
			calcDay(ymd(new Date(cal.getTimeInMillis())));
			cal.add(Calendar.DAY_OF_YEAR, 1);
			i++;
		}
		writeResults(outfile);
	}

}
