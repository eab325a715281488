/*
 * Moves send requests that are due from a request table into an IPC queue, one fixed-layout
 * message per row. `init` builds the SQL from configuration, opens the queue writer and sets up
 * the barcode helper, so it must run before `doTask`. Each `doTask` call is one cycle. It reserves
 * queue space, tags due rows with a fresh poll key, and reads those rows back joined with
 * service-window, denial and batch-target data. It then encodes each row into the shared buffer
 * and writes it to the queue, deletes the tagged rows, and commits the queue and database together
 * or rolls both back. The header, the two body layouts, the buffer and the schedule are fields
 * reused for every row.
 */
package com.rentavo.m1.frwx.task;

import com.rentavo.m1.frwx.message.MSG_FWXHEADER;
import com.rentavo.m1.frwx.message.MSG_FWXREQUEST_BATCH;
import com.rentavo.m1.frwx.message.MSG_FWXREQUEST_BATCH_MMS;
import com.rentavo.m1.ipc.IPCWriter;
import com.rentavo.m1.util.CVSTool;
import com.rentavo.m1.util.TimeTool;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.StringTokenizer;

/**
 * State lives in fields reused across `doTask` calls, so `mq`, `sqlUpdatePoll` and
 * `sqlSelectPolledWithDenial` are only usable after `init` has filled them.
 */
public class DB2QTaskSU41 extends AbstractTask {

	String procName = "";
	int[] posToks = new int[6];

	/**
	 * 쿼리 패치 건수.
	 */
	int countFetch = 1;

	/**
	 * Each cycle takes a new sequence value, so the claim, select and delete statements all
	 * address only the rows tagged in that cycle.
	 */
	final String sqlSelectPollKey = "select SQ_CBZSU01_POLLKEY.NextVal from dual";
	/**
	 * Claims rows by moving status 1 to 2 and stamping the poll key and time. It matches only
	 * group company KB0 and the configured transaction code that `init` puts in place of #TRNCD.
	 * The reserve time must fall within the last 24 hours up to now, compared as yyyymmddHH24MISS
	 * strings, so a row reserved more than a day ago is never claimed.
	 */
	final String sqlUpdatePoll_CBZ41 = "update INST1.TSCBZSU41 set 발송상태구분 = 2,폴링키=?,폴링시각 =sysdate  where 그룹회사코드='KB0'   and 거래구분 ='#TRNCD' and 발송상태구분=1  and 예약일시 > to_char(sysdate-1,'yyyymmddHH24MISS') and 예약일시 <= to_char(sysdate,'yyyymmddHH24MISS')";// INST1.TSCBZSU41
	/**
	 * Removes every row tagged in this cycle, including rows `doTask` logged as unsupported and
	 * did not send.
	 */
	final String sqlDeletePolled = "delete INST1.TSCBZSU41 t41 where 폴링키 = ? and t41.발송상태구분=2  ";// TSCBZSU41
	/**
	 * The receipt identifier is zero-padded to 20 characters under the alias with the trailing S,
	 * which feeds the header sequence. All joins are left joins, so a missing service window or
	 * denial record yields null columns rather than dropping the row. The denial table only joins
	 * when the business identifier is in the list `init` puts in place of #DENIALBIZ; for any
	 * other business the denial flag is null.
	 */
	String sqlSelectPolledWithDenial = "select distinct lpad(trim(t41.발송서버접수식별자),20,'0') 발송서버접수식별자S,"
			+ " t41.*,"
			+ "t16.유효서비스시구간 ,tout.카드SMS수신거부여부, "
			+ "  t26.배치대상고유번호 , t26.입력소스구분, t26.치환변수값 "
			+ "   from INST1.TSCBZSU41 t41 "
			+ " left join INST1.TSCBZSU16 t16 on t41.그룹회사코드 = t16.그룹회사코드 and t41.업무식별자 = t16.업무식별자 "
			+ " left join INST1.TSCBZSU21 t21 on t41.그룹회사코드 = t21.그룹회사코드 and t41.그룹고유번호  = t21.그룹고유번호 "
			+ " left join INST1.TSCBZSU26 t26 on t21.그룹회사코드 = t26.그룹회사코드 and t21.배치대상고유번호  = t26.배치대상고유번호 "
			+ " left join  CCB000.tsccbem00 tout on t41.고객고유번호 = tout.고객고유번호  and  t41.업무식별자 in ( #DENIALBIZ )"
			+ " where t41.폴링키 = ? and t41.발송상태구분=2  ";

	/**
	 * Created in `init`; each `doTask` opens it, runs one write transaction and closes it again on
	 * every path shown.
	 */
	IPCWriter mq = null;
	/**
	 * Scratch buffer for one message: header at offset 0 and body right after it; header plus body
	 * must fit in 20480 bytes.
	 */
	byte[] dataQ = new byte[20480];
	/**
	 * Header and body objects are reused for every row, so each branch overwrites the fields it
	 * sends before encoding.
	 */
	MSG_FWXHEADER hdr = new MSG_FWXHEADER();
	MSG_FWXREQUEST_BATCH batch = new MSG_FWXREQUEST_BATCH();
	MSG_FWXREQUEST_BATCH_MMS batchMMS = new MSG_FWXREQUEST_BATCH_MMS();
	String TrnCd = "CBZXXXXXXX";
	String sqlUpdatePoll = "";

	LinkedHashMap<String, String> mApplyDenialBzCds = new LinkedHashMap<String, String>(1000);

	/**
	 * Shared with the barcode helper; `doTask` sets `validSvcTime` and `targetMasterID` on it
	 * before they are used.
	 */
	DB2QTaskSU31.Schedule schedule = new DB2QTaskSU31.Schedule();

	/**
	 * Built in `init` with this task's config tag and the shared `schedule`.
	 */
	DB2QTaskSU28Barcode taskBarcode = null;

	public DB2QTaskSU41(String tag) {
		super(tag);
	}

	@Override
	public void init() {
		mq = new IPCWriter(getProperty("queue", "unknownq"));
		TrnCd = getProperty("trancode", "CBZXXXXXXX");
		// The configured transaction code replaces the placeholder, so each task instance claims
		// only its own code.
		sqlUpdatePoll = sqlUpdatePoll_CBZ41.replace("#TRNCD", TrnCd);
		countFetch = getProperty("countFetch", 1);
		// The row cap matches the queue slots reserved per cycle; for example, countFetch 50
		// appends "and rownum <= 50".
		sqlUpdatePoll = sqlUpdatePoll + " and rownum <= " + countFetch;

		moduleName = TrnCd + "/JDBC41";
		String appDenials = getProperty("applyDenialBzCd", "");
		String denialBiz = "";

		// Builds a quoted IN list from the comma-separated property: "A1, ,B2" becomes 'A1','B2',
		// with blank tokens dropped after trimming.
		if (!appDenials.equals("")) {
			StringTokenizer tknzr = new StringTokenizer(appDenials, ",");
			while (tknzr.hasMoreTokens()) {
				String tok = tknzr.nextToken();
				tok = tok.trim();
				if (tok.length() > 0) {
					if (denialBiz.length() > 0) {
						denialBiz = denialBiz + ",";
					}
					denialBiz = denialBiz + "'" + tok + "'";
				}
			}
			sqlSelectPolledWithDenial = sqlSelectPolledWithDenial.replace("#DENIALBIZ", denialBiz);
		}else{
			// With no property, a placeholder value keeps the IN clause valid, so the denial join
			// matches only if a business identifier equals that value.
			sqlSelectPolledWithDenial = sqlSelectPolledWithDenial.replace("#DENIALBIZ", "'XXXXXXXXXX'");
		}
		
		// The helper is initialized here rather than per row, and shares the `schedule` object
		// that `doTask` updates.
		taskBarcode = new DB2QTaskSU28Barcode(this.getConfigTag(),schedule);
		taskBarcode.init();

		DEBUG("수신거부적용( " + appDenials + ") SQL:" + sqlSelectPolledWithDenial);
	}

	@Override
	public void close() {
	}

	@Override
	public int idle(long ms) {
		return 0;
	}

	@Override
	public int doTask() {
		Connection conn = null;
		Statement stmt = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		int r = mq.open(mq.getTimeout());
		// Codes -1 and -16 are treated as timeouts and return 0 so a later cycle retries; other
		// negative codes are passed back to the caller.
		if (r == -1 || r == -16) {
			TRACE(" 대상 큐 타임아웃." + mq.getName() + " E=" + r);
			return 0;
		}
		if (r < 0) {
			TRACE(" 대상 큐를 열  수 없습니다." + mq.getName() + " E=" + r);
			return r;
		}
		mq.touch();
		// When `stat()` reports 5, pending queue writes are rolled back before a new transaction
		// starts.
		if (mq.stat() == 5) {
			mq.writeRollbackAll();
			TRACE(" 대상 큐 잔류 트랜잭션을 롤백합니다." + mq.getName() + " E=" + r);
		}
		// Without a live counterpart, the method returns before touching the database, so rows
		// stay in status 1 for a later cycle.
		if (!mq.counterPartIsAlive()) {
			TRACE(" 대상 큐가 활성화되어 있지 않습니다." + mq.getName());
			mq.close();
			return 0;
		}
		// `r` is the number of slots granted for this transaction.
		r = mq.writeWait4N(countFetch, mq.getTimeout());
		if (r == -1) {
			TRACE(" 대상 큐에 트랜잭션을 시작할 수 없습니다." + mq.getName() + " E=" + r);
			mq.close();
			return 0;
		}
		if (r < 0) {
			TRACE(" 대상 큐에 트랜잭션을 시작할 수 없습니다." + mq.getName() + " E=" + r);
			mq.close();
			return r;
		}
		// The database is never claimed beyond queue capacity; for example, countFetch 50 with
		// only 30 slots granted returns 0 and claims nothing.
		if (r < countFetch && countFetch > 0) {
			TRACE(" 대상 큐에 쓰기 버퍼가 부족합니다." + mq.getName() + " E=" + r);
			mq.close();
			return 0;
		}

		// An empty claim statement means `init` did not build it.
		if (sqlUpdatePoll.equals("")) {
			FATAL("작업설정정보오류." + this.getConfigTag());
			return -1;
		}
		try {
			conn = getConnection();
			// Autocommit is off so the claim, the delete and the queue writes all commit or roll
			// back at the end of the cycle.
			conn.setAutoCommit(false);
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sqlSelectPollKey);
			// If the sequence returns no row, the key stays -1.
			long pollkey = -1;
			if (rs.next()) {
				pollkey = rs.getLong(1);
			}
			rs.close();
			rs = null;
			stmt.close();
			stmt = null;

			pstmt = conn.prepareStatement(sqlUpdatePoll);
			pstmt.setLong(1, pollkey);
			// The count of rows moved to status 2; zero ends the cycle with nothing written or
			// committed.
			int upCnt = pstmt.executeUpdate();
			pstmt.close();
			pstmt = null;
			if (upCnt <= 0) {
				TRACE("발송할 데이터가 없습니다.");
				mq.close();
				conn.close();
				conn = null;
				return 0;
			}
			TRACE("발송할 데이터(" + upCnt + ") 검출.");

			pstmt = conn.prepareStatement(sqlSelectPolledWithDenial);
			pstmt.setLong(1, pollkey);
			rs = pstmt.executeQuery();
			int selCnt = 0;
			boolean wStat = true;
			int rowIdx = 0;
			while (rs.next()) {
				// Each row starts from an all-space buffer, so no bytes of a longer earlier
				// message remain around the new one.
				Arrays.fill(dataQ, (byte) ' ');
				selCnt++;
				String mtype = nvl(rs.getString("메시지구분"));
				String tcode = nvl(rs.getString("거래구분"));
				// A null service window defaults to "090000200000", and `normalize()` runs on it
				// before it is copied into each body's `ValdYms`.
				schedule.validSvcTime = nvl(rs.getString("유효서비스시구간"), "090000200000");
				schedule.normalize();
				// Reset for every row because the barcode path can leave BC, BI or BU in the
				// shared header.
				hdr.setErrCd("00");
				// LM and MM messages for CBZ9999995 and CBZ9999999 go out as the MMS body under
				// F_REQ_BTCM, and other types as the plain body under F_REQ_BTCH. CBZ9999998 is
				// handled only for LM/MM, under F_REQ_BTMT. CBZ9999997 is handled only for SM,
				// under F_REQ_BTCT. Every other combination is logged and skipped.
				if (tcode.equals("CBZ9999995")) {
					if (mtype.equals("LM") || mtype.equals("MM")) {
						hdr.setFTrnCd("F_REQ_BTCM");
						hdr.setYmdHmsCrt(TimeTool.ymdhms());
						hdr.setTrnCd(tcode);
						hdr.setSeqLocal(nvl(rs.getString("발송서버접수식별자S")));
						batchMMS.setGroupCoCd(nvl(rs.getString("그룹회사코드")));
						batchMMS.setSendSevrRceptIdnfr(nvl(rs.getString("발송서버접수식별자S")));
						batchMMS.setBzIdnfr(nvl(rs.getString("업무식별자")));
						// The two-space default and the padding keep substring(0, 2) in range when the
						// column is null or shorter than two characters.
						batchMMS.setBzChlCd((nvl(rs.getString("업무식별자"), "  ") + "  ").substring(0, 2));
						batchMMS.setMsgDstCd(nvl(rs.getString("메시지구분")));
						batchMMS.setTrnYms(nvl(rs.getString("예약일시")));
						batchMMS.setRcptYms(nvl(rs.getString("접수일시")));
						batchMMS.setValdYms(schedule.validSvcTime);
						batchMMS.setSendPshistIdnfr(nvl(rs.getString("발송이력식별자")));
						batchMMS.setBzSbDstCd(nvl(rs.getString("업무내구분")));
						batchMMS.setGrpIdnfr(nvl(rs.getString("그룹고유번호")));
						// Null defaults to S and only the first character is kept; for example,
						// "HX" becomes "H".
						batchMMS.setPriOrdr(nvl(rs.getString("발송우선순위구분"), "S").substring(0, 1));
						batchMMS.setMgtBrncd(nvl(rs.getString("관리부점코드")));
						batchMMS.setSendBrncd(nvl(rs.getString("발송부점코드")));
						batchMMS.setCustDstCd(nvl(rs.getString("고객구분")));
						batchMMS.setCuniqNo(nvl(rs.getString("고객고유번호")));
						batchMMS.setCustIdnfr(nvl(rs.getString("고객식별자")));
						batchMMS.setCustMgtNo(nvl(rs.getString("고객관리번호")));
						batchMMS.setCustnm(nvl(rs.getString("고객명")));
						batchMMS.setCphnNo(nvl(rs.getString("휴대폰번호")));
						batchMMS.setAcNo(nvl(rs.getString("계좌번호")));

						batchMMS.setCardNo(nvl(rs.getString("카드번호")));
						batchMMS.setSndrTelno(nvl(rs.getString("발신처전화번호")));
						batchMMS.setRplyTelno(nvl(rs.getString("회신처전화번호")));
						batchMMS.setSendEmpid(nvl(rs.getString("발송직원번호")));
						batchMMS.setSpcfSndCtrct(nvl(rs.getString("지정발송계약식별자")));
						batchMMS.setTrnCd(nvl(rs.getString("거래구분")));
						batchMMS.setMsgCtnt(nvl(rs.getString("메시지내용")));
						batchMMS.setInptMsg(nvl(rs.getString("MMS메시지내용")));
						// The total length covers header plus body, while the header's content
						// length carries only the body size as a decimal string.
						int tot = hdr.getSize() + batchMMS.getSize();
						hdr.setCtntLen("" + batchMMS.getSize());
						hdr.toMessage(dataQ, 0);
						batchMMS.toMessage(dataQ, hdr.getSize());
						// The row index is the mark position; a negative result stops the loop
						// with `wStat` false, which rolls back the whole cycle below.
						int wr = mq.writeMarkAt(1, dataQ, 0, tot, rowIdx);
						if (wr < 0) {
							FATAL("큐[" + mq.getName() + "]에 쓰기 실패(" + wr + ")");
							wStat = false;
							break;
						}
					} else {
						hdr.setFTrnCd("F_REQ_BTCH");
						hdr.setYmdHmsCrt(TimeTool.ymdhms());
						hdr.setTrnCd(nvl(rs.getString("거래구분")));
						hdr.setSeqLocal(nvl(rs.getString("발송서버접수식별자S")));
						batch.setGroupCoCd(nvl(rs.getString("그룹회사코드")));
						batch.setSendSevrRceptIdnfr(nvl(rs.getString("발송서버접수식별자S")));
						batch.setBzIdnfr(nvl(rs.getString("업무식별자")));
						batch.setBzChlCd((nvl(rs.getString("업무식별자"), "  ") + "  ").substring(0, 2));
						batch.setMsgDstCd(nvl(rs.getString("메시지구분")));
						batch.setTrnYms(nvl(rs.getString("예약일시")));
						batch.setRcptYms(nvl(rs.getString("접수일시")));
						batch.setValdYms(schedule.validSvcTime);
						batch.setSendPshistIdnfr(nvl(rs.getString("발송이력식별자")));
						batch.setBzSbDstCd(nvl(rs.getString("업무내구분")));
						batch.setGrpIdnfr(nvl(rs.getString("그룹고유번호")));
						batch.setPriOrdr(nvl(rs.getString("발송우선순위구분"), "S").substring(0, 1));
						batch.setMgtBrncd(nvl(rs.getString("관리부점코드")));
						batch.setSendBrncd(nvl(rs.getString("발송부점코드")));
						batch.setCustDstCd(nvl(rs.getString("고객구분")));
						batch.setCuniqNo(nvl(rs.getString("고객고유번호")));
						batch.setCustIdnfr(nvl(rs.getString("고객식별자")));
						batch.setCustMgtNo(nvl(rs.getString("고객관리번호")));
						batch.setCustnm(nvl(rs.getString("고객명")));
						batch.setCphnNo(nvl(rs.getString("휴대폰번호")));
						batch.setAcNo(nvl(rs.getString("계좌번호")));
						batch.setCardNo(nvl(rs.getString("카드번호")));
						batch.setSndrTelno(nvl(rs.getString("발신처전화번호")));
						batch.setRplyTelno(nvl(rs.getString("회신처전화번호")));
						batch.setSendEmpid(nvl(rs.getString("발송직원번호")));
						batch.setSpcfSndCtrct(nvl(rs.getString("지정발송계약식별자")));
						batch.setTrnCd(nvl(rs.getString("거래구분")));
						batch.setMsgCtnt(nvl(rs.getString("메시지내용")));
						int tot = hdr.getSize() + batch.getSize();
						hdr.setCtntLen("" + batch.getSize());
						hdr.toMessage(dataQ, 0);
						batch.toMessage(dataQ, hdr.getSize());
						int wr = mq.writeMarkAt(1, dataQ, 0, tot, rowIdx);
						if (wr < 0) {
							FATAL("큐[" + mq.getName() + "]에 쓰기 실패(" + wr + ")");
							wStat = false;
							break;
						}
					}
				} else if (tcode.equals("CBZ9999999")) {
					if (mtype.equals("LM") || mtype.equals("MM")) {
						hdr.setFTrnCd("F_REQ_BTCM");
						hdr.setYmdHmsCrt(TimeTool.ymdhms());
						hdr.setTrnCd(tcode);
						hdr.setSeqLocal(nvl(rs.getString("발송서버접수식별자S")));
						batchMMS.setGroupCoCd(nvl(rs.getString("그룹회사코드")));
						batchMMS.setSendSevrRceptIdnfr(nvl(rs.getString("발송서버접수식별자S")));
						batchMMS.setBzIdnfr(nvl(rs.getString("업무식별자")));
						batchMMS.setBzChlCd((nvl(rs.getString("업무식별자"), "  ") + "  ").substring(0, 2));
						batchMMS.setMsgDstCd(nvl(rs.getString("메시지구분")));
						batchMMS.setTrnYms(nvl(rs.getString("예약일시")));
						batchMMS.setRcptYms(rs.getString("접수일시"));
						batchMMS.setValdYms(schedule.validSvcTime);
						batchMMS.setSendPshistIdnfr(nvl(rs.getString("발송이력식별자")));
						batchMMS.setBzSbDstCd(nvl(rs.getString("업무내구분")));
						batchMMS.setGrpIdnfr(nvl(rs.getString("그룹고유번호")));
						batchMMS.setPriOrdr(nvl(rs.getString("발송우선순위구분"), "S").substring(0, 1));
						batchMMS.setMgtBrncd(nvl(rs.getString("관리부점코드")));
						batchMMS.setSendBrncd(nvl(rs.getString("발송부점코드")));
						batchMMS.setCustDstCd(nvl(rs.getString("고객구분")));
						batchMMS.setCuniqNo(nvl(rs.getString("고객고유번호")));
						batchMMS.setCustIdnfr(nvl(rs.getString("고객식별자")));
						batchMMS.setCustMgtNo(nvl(rs.getString("고객관리번호")));
						batchMMS.setCustnm(nvl(rs.getString("고객명")));
						batchMMS.setCphnNo(nvl(rs.getString("휴대폰번호")));
						batchMMS.setAcNo(nvl(rs.getString("계좌번호")));

						batchMMS.setCardNo(nvl(rs.getString("카드번호")));
						batchMMS.setSndrTelno(nvl(rs.getString("발신처전화번호")));
						batchMMS.setRplyTelno(nvl(rs.getString("회신처전화번호")));
						batchMMS.setSendEmpid(nvl(rs.getString("발송직원번호")));
						batchMMS.setSpcfSndCtrct(nvl(rs.getString("지정발송계약식별자")));
						batchMMS.setTrnCd(nvl(rs.getString("거래구분")));
						batchMMS.setMsgCtnt(nvl(rs.getString("메시지내용")));
						batchMMS.setInptMsg(nvl(rs.getString("MMS메시지내용")));
						// The flag is non-null only for businesses in the configured denial list;
						// Y sets the target result code to DN and anything else to 00.
						if (nvl(rs.getString("카드SMS수신거부여부"), "").equals("Y")) {
							hdr.setErrCd("00");
							batchMMS.setTrgtRsltCd("DN");
						} else {
							hdr.setErrCd("00");
							batchMMS.setTrgtRsltCd("00");
						}
						int tot = hdr.getSize() + batchMMS.getSize();
						hdr.setCtntLen("" + batchMMS.getSize());
						hdr.toMessage(dataQ, 0);
						batchMMS.toMessage(dataQ, hdr.getSize());
						int wr = mq.writeMarkAt(1, dataQ, 0, tot, rowIdx);
						if (wr < 0) {
							FATAL("큐[" + mq.getName() + "]에 쓰기 실패(" + wr + ")");
							wStat = false;
							break;
						}
					} else {
						hdr.setFTrnCd("F_REQ_BTCH");
						hdr.setYmdHmsCrt(TimeTool.ymdhms());
						hdr.setTrnCd(nvl(rs.getString("거래구분")));
						hdr.setSeqLocal(nvl(rs.getString("발송서버접수식별자S")));
						batch.setGroupCoCd(nvl(rs.getString("그룹회사코드")));
						batch.setSendSevrRceptIdnfr(nvl(rs.getString("발송서버접수식별자S")));
						batch.setBzIdnfr(nvl(rs.getString("업무식별자")));
						batch.setBzChlCd((nvl(rs.getString("업무식별자"), "  ") + "  ").substring(0, 2));
						batch.setMsgDstCd(nvl(rs.getString("메시지구분")));
						batch.setTrnYms(nvl(rs.getString("예약일시")));
						batch.setRcptYms(nvl(rs.getString("접수일시")));
						batch.setValdYms(schedule.validSvcTime);
						batch.setSendPshistIdnfr(nvl(rs.getString("발송이력식별자")));
						batch.setBzSbDstCd(nvl(rs.getString("업무내구분")));
						batch.setGrpIdnfr(nvl(rs.getString("그룹고유번호")));
						batch.setPriOrdr(nvl(rs.getString("발송우선순위구분"), "S").substring(0, 1));
						batch.setMgtBrncd(nvl(rs.getString("관리부점코드")));
						batch.setSendBrncd(nvl(rs.getString("발송부점코드")));
						batch.setCustDstCd(nvl(rs.getString("고객구분")));
						batch.setCuniqNo(nvl(rs.getString("고객고유번호")));
						batch.setCustIdnfr(nvl(rs.getString("고객식별자")));
						batch.setCustMgtNo(nvl(rs.getString("고객관리번호")));
						batch.setCustnm(nvl(rs.getString("고객명")));
						batch.setCphnNo(nvl(rs.getString("휴대폰번호")));
						batch.setAcNo(nvl(rs.getString("계좌번호")));
						batch.setCardNo(nvl(rs.getString("카드번호")));
						batch.setSndrTelno(nvl(rs.getString("발신처전화번호")));
						batch.setRplyTelno(nvl(rs.getString("회신처전화번호")));
						batch.setSendEmpid(nvl(rs.getString("발송직원번호")));
						batch.setSpcfSndCtrct(nvl(rs.getString("지정발송계약식별자")));
						batch.setTrnCd(nvl(rs.getString("거래구분")));
						batch.setMsgCtnt(nvl(rs.getString("메시지내용")));

						if (nvl(rs.getString("카드SMS수신거부여부"), "").equals("Y")) {
							hdr.setErrCd("00");
							batch.setTrgtRsltCd("DN");
						} else {
							hdr.setErrCd("00");
							batch.setTrgtRsltCd("00");
						}
						int tot = hdr.getSize() + batch.getSize();
						hdr.setCtntLen("" + batch.getSize());
						hdr.toMessage(dataQ, 0);
						batch.toMessage(dataQ, hdr.getSize());
						int wr = mq.writeMarkAt(1, dataQ, 0, tot, rowIdx);
						if (wr < 0) {
							FATAL("큐[" + mq.getName() + "]에 쓰기 실패(" + wr + ")");
							wStat = false;
							break;
						}
					}
				} else if (tcode.equals("CBZ9999998") && (mtype.equals("LM") || mtype.equals("MM"))) {
					hdr.setErrCd("00");
					hdr.setFTrnCd("F_REQ_BTMT");
					hdr.setYmdHmsCrt(TimeTool.ymdhms());
					hdr.setTrnCd(tcode);
					hdr.setSeqLocal(nvl(rs.getString("발송서버접수식별자S")));
					batchMMS.setGroupCoCd(nvl(rs.getString("그룹회사코드")));
					batchMMS.setSendSevrRceptIdnfr(nvl(rs.getString("발송서버접수식별자S")));
					batchMMS.setBzIdnfr(nvl(rs.getString("업무식별자")));
					batchMMS.setBzChlCd((nvl(rs.getString("업무식별자"), "  ") + "  ").substring(0, 2));
					batchMMS.setMsgDstCd(nvl(rs.getString("메시지구분")));
					batchMMS.setTrnYms(nvl(rs.getString("예약일시")));
					batchMMS.setRcptYms(nvl(rs.getString("접수일시")));
					batchMMS.setValdYms(schedule.validSvcTime);
					batchMMS.setSendPshistIdnfr(nvl(rs.getString("발송이력식별자")));
					batchMMS.setBzSbDstCd(nvl(rs.getString("업무내구분")));
					batchMMS.setGrpIdnfr(nvl(rs.getString("그룹고유번호")));
					batchMMS.setPriOrdr(nvl(rs.getString("발송우선순위구분"), "S").substring(0, 1));
					batchMMS.setMgtBrncd(nvl(rs.getString("관리부점코드")));
					batchMMS.setSendBrncd(nvl(rs.getString("발송부점코드")));
					batchMMS.setCustDstCd(nvl(rs.getString("고객구분")));
					batchMMS.setCuniqNo(nvl(rs.getString("고객고유번호")));
					batchMMS.setCustIdnfr(nvl(rs.getString("고객식별자")));
					batchMMS.setCustMgtNo(nvl(rs.getString("고객관리번호")));
					batchMMS.setCustnm(nvl(rs.getString("고객명")));
					batchMMS.setCphnNo(nvl(rs.getString("휴대폰번호")));
					batchMMS.setAcNo(nvl(rs.getString("계좌번호")));
					batchMMS.setCardNo(nvl(rs.getString("카드번호")));
					batchMMS.setSndrTelno(nvl(rs.getString("발신처전화번호")));
					batchMMS.setRplyTelno(nvl(rs.getString("회신처전화번호")));
					batchMMS.setSendEmpid(nvl(rs.getString("발송직원번호")));
					batchMMS.setSpcfSndCtrct(nvl(rs.getString("지정발송계약식별자")));
					batchMMS.setTrnCd(nvl(rs.getString("거래구분")));
					batchMMS.setMsgCtnt(nvl(rs.getString("메시지내용")));
					batchMMS.setInptMsg(nvl(rs.getString("MMS메시지내용")));
					// Input source B marks rows whose MMS needs a barcode image generated and
					// attached.
					if (nvl(rs.getString("입력소스구분")).equals("B")) {// 바코드 생성해야함.
						// Set on the shared schedule before `createBarcode` runs.
						schedule.targetMasterID=rs.getLong("배치대상고유번호");

						String vars = nvl(rs.getString("치환변수값"));

						// Name-value pairs from the substitution variables and from the MMS
						// content are parsed into one table.
						Hashtable<String, String> dic = new Hashtable<String, String>(10);
						CVSTool.parseNVPairs(vars, dic);
						CVSTool.parseNVPairs(batchMMS.getInptMsg(), dic);

						// The spec defaults to CODE128, the serial falls back from the barcode
						// serial key to $변수1 and then to empty, and attachment defaults to Y.
						String spec=nvl(dic.get("$바코드규격"),"CODE128");
						String serial = dic.get("$바코드일련번호");
						if (serial==null) serial=dic.get("$변수1");
						if (serial==null) serial="";
						
						String imageYn=nvl(dic.get("$바코드첨부여부"),"Y");
						// The resolved spec, serial and attach flag are appended to the MMS
						// content as |name=value pairs.
						batchMMS.setInptMsg(batchMMS.getInptMsg()+"|$바코드규격="+spec+"|$바코드일련번호="+serial+"|$바코드첨부여부="+imageYn);
						
						// Cleared first so a row only carries a file path when its own upload
						// succeeds.
						batchMMS.setMMSFile1("");
						// A failure still sends the message, with the header error code BC for a
						// required image but no serial, BI when image creation fails and BU when
						// upload fails.
						if (imageYn.equals("Y") && serial.equals("")){
							hdr.setErrCd("BC");
						}else{
							// The path is the first eight characters of the current timestamp,
							// then C_ plus the batch target number, then the serial with a .jpg
							// suffix.
							String relativepath = TimeTool.ymdhms().substring(0, 8)+File.separator+"C_"+nvl(rs.getString("배치대상고유번호")) + File.separator + serial + ".jpg";
							if (taskBarcode.createBarcode(spec, serial, relativepath)<0){
								hdr.setErrCd("BI");
							}else{
								if (taskBarcode.uploadFile(relativepath)<0){
									hdr.setErrCd("BU");
								}else{
									// The attachment path is the helper's `barcodePath` joined
									// with the relative path.
									batchMMS.setMMSFile1(new File(taskBarcode.barcodePath, relativepath).getPath());
								}
							}
						}
					} else
					{
						// Non-barcode rows carry an empty attachment path.
						batchMMS.setMMSFile1("");
					}
					int tot = hdr.getSize() + batchMMS.getSize();
					hdr.setCtntLen("" + batchMMS.getSize());
					hdr.toMessage(dataQ, 0);
					batchMMS.toMessage(dataQ, hdr.getSize());
					int wr = mq.writeMarkAt(1, dataQ, 0, tot, rowIdx);
					if (wr < 0) {
						FATAL("큐[" + mq.getName() + "]에 쓰기 실패(" + wr + ")");
						wStat = false;
						break;
					}
				} else if (tcode.equals("CBZ9999997") && mtype.equals("SM")) {
					hdr.setFTrnCd("F_REQ_BTCT");
					hdr.setYmdHmsCrt(TimeTool.ymdhms());
					hdr.setTrnCd(tcode);
					hdr.setSeqLocal(nvl(rs.getString("발송서버접수식별자S")));
					batch.setGroupCoCd(nvl(rs.getString("그룹회사코드")));
					batch.setSendSevrRceptIdnfr(nvl(rs.getString("발송서버접수식별자S")));
					batch.setBzIdnfr(nvl(rs.getString("업무식별자")));
					batch.setBzChlCd((nvl(rs.getString("업무식별자"), "  ") + "  ").substring(0, 2));
					batch.setMsgDstCd(nvl(rs.getString("메시지구분")));
					batch.setTrnYms(nvl(rs.getString("예약일시")));
					batch.setRcptYms(nvl(rs.getString("접수일시")));
					batch.setValdYms(schedule.validSvcTime);
					batch.setSendPshistIdnfr(nvl(rs.getString("발송이력식별자")));
					batch.setBzSbDstCd(nvl(rs.getString("업무내구분")));
					batch.setGrpIdnfr(nvl(rs.getString("그룹고유번호")));
					batch.setPriOrdr(nvl(rs.getString("발송우선순위구분"), "S").substring(0, 1));
					batch.setMgtBrncd(nvl(rs.getString("관리부점코드")));
					batch.setSendBrncd(nvl(rs.getString("발송부점코드")));
					batch.setCustDstCd(nvl(rs.getString("고객구분")));
					batch.setCuniqNo(nvl(rs.getString("고객고유번호")));
					batch.setCustIdnfr(nvl(rs.getString("고객식별자")));
					batch.setCustMgtNo(nvl(rs.getString("고객관리번호")));
					batch.setCustnm(nvl(rs.getString("고객명")));
					batch.setCphnNo(nvl(rs.getString("휴대폰번호")));
					batch.setAcNo(nvl(rs.getString("계좌번호")));
					batch.setCardNo(nvl(rs.getString("카드번호")));
					batch.setSndrTelno(nvl(rs.getString("발신처전화번호")));
					batch.setRplyTelno(nvl(rs.getString("회신처전화번호")));
					batch.setSendEmpid(nvl(rs.getString("발송직원번호")));
					batch.setSpcfSndCtrct(nvl(rs.getString("지정발송계약식별자")));
					batch.setTrnCd(nvl(rs.getString("거래구분")));
					// For this code the message content goes into the input message field, not the
					// message-content field used by the other branches.
					batch.setInptMsg(nvl(rs.getString("메시지내용")));

					int tot = hdr.getSize() + batch.getSize();
					hdr.setCtntLen("" + batch.getSize());
					hdr.toMessage(dataQ, 0);
					batch.toMessage(dataQ, hdr.getSize());
					int wr = mq.writeMarkAt(1, dataQ, 0, tot, rowIdx);
					if (wr < 0) {
						FATAL("큐[" + mq.getName() + "]에 쓰기 실패(" + wr + ")");
						wStat = false;
						break;
					}
				} else {
					// Nothing is written for this row, but it is still removed by the delete below
					// because it carries the poll key.
					ERROR("지원하지 않는 입력데이터 " + tcode + ", " + mtype + ":" + nvl(rs.getString("발송서버접수식별자S")));
				}
				// Counts every fetched row, skipped ones included, so mark positions can have
				// gaps.
				rowIdx++;
			}
			rs.close();
			rs = null;
			pstmt.close();
			pstmt = null;

			// The delete runs even after a write failure; the rollback below undoes it together
			// with the claim, returning the rows to status 1.
			pstmt = conn.prepareStatement(sqlDeletePolled);
			pstmt.setLong(1, pollkey);
			upCnt = pstmt.executeUpdate();
			pstmt.close();
			pstmt = null;
			// Queue writes commit before the database; on a write failure both roll back and the
			// method returns -1.
			if (wStat) {
				mq.writeCommitAll();
				conn.commit();
			} else {
				mq.writeRollbackAll();
				conn.rollback();
				upCnt = -1;
			}
			mq.close();
			conn.close();
			conn = null;
			// Returns the number of rows deleted for this poll key.
			return upCnt;
		} catch (SQLException e) {
			e.printStackTrace();
			// Falls through to finally. If conn is still set, queue and database are both rolled
			// back there; otherwise the queue is rolled back here. The method returns 0.
			ERROR(sqlSelectPolledWithDenial);
			if (conn == null) {
				mq.writeRollbackAll();
				mq.close();
			}
		} finally {
			// Normal returns clear these references first, so this cleanup acts only when an
			// exception interrupted the cycle.
			if (pstmt != null) {
				try {

					pstmt.close();
				} catch (SQLException ee) {
					ee.printStackTrace();
				}
				pstmt = null;
			}
			if (stmt != null) {
				try {

					stmt.close();
				} catch (SQLException ee) {
					ee.printStackTrace();
				}
				stmt = null;
			}
			if (rs != null) {
				try {

					rs.close();
				} catch (SQLException ee) {
					ee.printStackTrace();
				}
				rs = null;
			}
			// `conn` is still set when an exception occurred after the connection was obtained,
			// including unchecked exceptions that propagate past this block.
			if (conn != null) {
				try {
					mq.writeRollbackAll();
					mq.close();
					conn.rollback();
					conn.close();
				} catch (SQLException ee) {
					ee.printStackTrace();
				}
				conn = null;
			}
		}

		// Reached only after an SQLException was caught.
		return 0;
	}

}
