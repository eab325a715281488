/*
 * Checks incoming send requests and remembers accepted keys so repeats can be rejected. initialize
 * loads the check switches, an optional fixed sender number and receiver whitelist, then an
 * optional message definition. validate runs an ordered chain of checks, then a sender registry
 * lookup, then the fixed-sender override. The isDup methods record the key they tested, and
 * endMessage later commits those keys into size-bounded maps; subclasses supply mapMessage.
 */
package com.rentavo.m1.frwx.xconn.mmapper;

import com.rentavo.m1.frwx.message.MSG_FWXHEADER;
import com.rentavo.m1.frwx.message.MSG_FWXREQUEST;
import com.rentavo.m1.frwx.xconn.XMessage;
import com.rentavo.m1.frwx.xconn.XMessageMapper;
import com.rentavo.m1.ipc.CachedProperties;
import com.rentavo.m1.msggen.MsgMap;
import com.rentavo.m1.util.ClassProperties;
import com.rentavo.m1.util.PhoneRegistry;
import com.rentavo.m1.util.TimeTool;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class CBZEAIBaseMapper implements XMessageMapper {

	/**
	 * LinkedHashMap keeps insertion order, so the first key is the oldest, which endMessage relies
	 * on to evict.
	 */
	LinkedHashMap<String, String> mLegacyKeys = new LinkedHashMap<String, String>(10000);
	LinkedHashMap<String, String> mPrimeKeys = new LinkedHashMap<String, String>(10000);
	LinkedHashMap<String, String> mRecentMsgs = new LinkedHashMap<String, String>(10000);
	/**
	 * Filled by initialize; while it is empty, validate accepts any receiver.
	 */
	LinkedHashMap<String, String> mLimitedReceivers = new LinkedHashMap<String, String>(1000);

	MsgMap mmap = new MsgMap();

	CachedProperties propCache = CachedProperties.getInstance();
	ClassProperties propConfig = new ClassProperties(this, "");
	String mFixedTelnoSndr = "";

	protected Log log = LogFactory.getLog(getClass());

	Calendar cal = Calendar.getInstance();

	SimpleDateFormat dfYMDHMS = new SimpleDateFormat("yyyyMMddHHmmss");
	SimpleDateFormat dfYMDHMS2 = new SimpleDateFormat("yyyyMMddHHmmssSSS");

	/**
	 * Age limit for request timestamps; 0 disables the expiry check.
	 */
	long mExpireSeconds = 24 * 60 * 60;// default 24시간

	boolean mChkCtntLength = false;
	boolean mChkTelno = true;
	boolean mChkDupKeyTandem = true;
	boolean mChkDupKeyPrime = true;
	boolean mChkSpam = true;
	boolean mChkSvcCode = true;

	protected XMessage mMsgNow = null;
	/**
	 * Last key tested by each isDup method, held until endMessage commits it.
	 */
	String mLegacyKey = "";
	String mPrimeKey = "";
	String mRecentMsg = "";
	long aSequence = 0;

	public synchronized String ymdhms() {
		return dfYMDHMS.format(System.currentTimeMillis());
	}

	/**
	 * Records the key as pending even when it is a duplicate; endMessage commits whatever key was
	 * last tested.
	 */
	public boolean isDupLegacyKey(String key) {
		mLegacyKey = key;
		if (mLegacyKeys.containsKey(key)) {
			return true;
		}
		return false;
	}

	public boolean isDupPrimeKey(String key) {
		mPrimeKey = key;
		if (mPrimeKeys.containsKey(key)) {
			return true;
		}
		return false;
	}

	public boolean isDupRecentMsg(String key) {
		mRecentMsg = key;
		return mRecentMsgs.containsKey(key);
	}

	/**
	 * Seconds are truncated on both sides and the limit is inclusive: with the default 86400, a
	 * request 86400 seconds old passes and one 86401 seconds old is expired. A timestamp that
	 * cannot be parsed also counts as expired.
	 */
	public boolean isExpired(String ymdhms) {

		if (mExpireSeconds == 0) {
			return false;
		}

		try {
			Date req = dfYMDHMS.parse(ymdhms);
			long reqt = req.getTime() / 1000;
			long nowt = System.currentTimeMillis() / 1000;

			if (nowt - reqt <= mExpireSeconds) {
				return false;
			}
			log.error("발송기한 오류내역[ " + ymdhms + " ]" + "now-reqt:" + (nowt - reqt));

			return true;
		} catch (ParseException e) {
			e.printStackTrace();
			log.error("parser 오류.", e);
			return true;
		}
	}

	/**
	 * Stops at the first failing check, setting xmsg.errCode and the same value as text in the
	 * header: -2 no service code, -3 missing or unlisted number, -5 empty content, -6 too long, -4
	 * duplicate key, 11 outside service hours, 10 expired. Because of the short-circuit, the
	 * duplicate-key methods record a new pending key only when all earlier checks passed.
	 */
	public boolean validate(MSG_FWXHEADER hdr2, MSG_FWXREQUEST req, XMessage xmsg) {

		boolean rm = true;
		if (mChkSvcCode && req.getCodeService().trim().equals("")) {
			log.error("서비스코드 없음." + hdr2.getSeqLocal());
			xmsg.errCode = -2;
			hdr2.setErrCd("" + xmsg.errCode);
			rm = false;

		} else if (mChkTelno && req.getTelnoRcv().trim().equals("")) {
			log.error("수신자번호 없음." + hdr2.getSeqLocal());
			xmsg.errCode = -3;
			hdr2.setErrCd("" + xmsg.errCode);
			rm = false;

		} else if (mChkTelno && req.getTelnoSnd().trim().equals("")) {
			log.error("발신자번호 없음." + hdr2.getSeqLocal());
			xmsg.errCode = -3;
			hdr2.setErrCd("" + xmsg.errCode);
			rm = false;

		} else if (mChkCtntLength && req.getMsgCtnt().length() == 0) {
			log.error("메시지 내용 없음." + hdr2.getSeqLocal());
			xmsg.errCode = -5;
			hdr2.setErrCd("" + xmsg.errCode);
			rm = false;

		} else if (mChkCtntLength && req.getMsgCtnt().trim().getBytes().length > 80) {
			log.error("메시지 길이초과." + hdr2.getSeqLocal());
			xmsg.errCode = -6;
			hdr2.setErrCd("" + xmsg.errCode);
			rm = false;

		} else if (mChkDupKeyTandem && isDupLegacyKey(req.getSeqExtern())) {
			log.error("키중복 ." + hdr2.getSeqLocal() + ": " + req.getSeqExtern());
			xmsg.errCode = -4;
			hdr2.setErrCd("" + xmsg.errCode);
			rm = false;

		} else if (mChkDupKeyPrime && isDupPrimeKey(hdr2.getSeqLocal())) {
			log.error("발송서버접수식별자 중복." + hdr2.getSeqLocal());
			xmsg.errCode = -4;
			hdr2.setErrCd("" + xmsg.errCode);
			rm = false;

		} else if (TimeTool.isOutOfService(req.getAvailableBetween().substring(0, 6), req.getAvailableBetween().substring(6, 12))) {
			log.error("서비스시간외 ." + hdr2.getSeqLocal());
			xmsg.errCode = 11;
			hdr2.setErrCd("" + xmsg.errCode);
			rm = false;

		} else if (isExpired(req.getYmdHmsReq())) {
			log.error("발송기한  초과." + hdr2.getSeqLocal());
			xmsg.errCode = 10;
			hdr2.setErrCd("" + xmsg.errCode);
			rm = false;

		} else if (mLimitedReceivers.size() > 0 && !mLimitedReceivers.containsKey(req.getTelnoRcv().trim())) {
			log.error("미등록 수신자 ." + hdr2.getSeqLocal() + ":" + req.getTelnoRcv());
			xmsg.errCode = -3;
			hdr2.setErrCd("" + xmsg.errCode);
			rm = false;
		}

		if (rm) {
			rm = validateTelnoSnd(hdr2, req, xmsg);
		}

		// Runs after the registry lookup and even when validation failed, so a fixed sender
		// overrides any number the registry substituted.
		if (!mFixedTelnoSndr.equals("")) {
			log.info("고정 발신번호 적용." + req.getTelnoSnd() + "=>" + mFixedTelnoSndr);
			req.setTelnoSnd(mFixedTelnoSndr);
		}

		return rm;
	}

	/**
	 * NOMATCH rejects with errCode -9 and header code XR, MATCH accepts the number unchanged, and
	 * any other answer is used as the new sender and reply number.
	 */
	public boolean validateTelnoSnd(MSG_FWXHEADER hdr2, MSG_FWXREQUEST req, XMessage xmsg) {
		String telnoSnd = "";
		boolean rm = true;
		telnoSnd = PhoneRegistry.queryPhone(req.getTelnoSnd().trim());
		if (telnoSnd.equals("NOMATCH")) {
			log.error("미등록발신번호  ." + hdr2.getSeqLocal() + ":" + req.getTelnoSnd().trim());
			xmsg.errCode = -9;
			hdr2.setErrCd("XR");
			rm = false;
		} else if (telnoSnd.equals("MATCH")) {
			rm = true;
		} else {
			log.info("발신번호변경  ." + hdr2.getSeqLocal() + ":" + req.getTelnoSnd().trim() + " -> " + telnoSnd);
			req.setTelnoSnd(telnoSnd);
			req.setTelnoRply(telnoSnd);
			rm = true;
		}
		return rm;
	}

	public abstract boolean mapMessage(XMessage msg);

	/**
	 * The ChkDupKey property controls the external-key check. An empty defFile returns true
	 * without loading a definition; otherwise the result of the load is returned.
	 */
	public boolean initialize(String defFile) {

		mExpireSeconds = propConfig.getProperty("ExpireSeconds", 24 * 60 * 60);
		mChkCtntLength = propConfig.getProperty("ChkCtntLength", false);
		mChkTelno = propConfig.getProperty("ChkTelno", true);
		mChkDupKeyTandem = propConfig.getProperty("ChkDupKey", true);
		mChkSpam = propConfig.getProperty("ChkSpam", true);
		mChkSvcCode = propConfig.getProperty("ChkSvcCode", true);
		mChkDupKeyPrime = propConfig.getProperty("ChkDupKeyPrime", true);
		mFixedTelnoSndr = ClassProperties.global.getProperty("com.rentavo.m1.frwx.xconn.mmapper.FixedTelnoSndr", "");

		// Limied receivers list parsing ...
		String lphns = ClassProperties.global.getProperty("com.rentavo.m1.frwx.xconn.mmapper.LimitedReceivers", "");
		if (!lphns.equals("")) {
			StringTokenizer tknzr = new StringTokenizer(lphns, ",");
			while (tknzr.hasMoreTokens()) {
				String tok = tknzr.nextToken();
				// Example: " 02-555-0100" becomes "025550100"; a token with no digits is skipped.
				tok = tok.trim().replaceAll("\\D", "");// 숫자만 뽑아낸다.
				if (tok.length() > 0) {
					mLimitedReceivers.put(tok, tok);
				}
			}
			log.warn("*******************************");
			log.warn("수신자번호 제한 설정 : " + lphns);
			log.warn("*******************************");
		}

		if (mFixedTelnoSndr.length() > 0) {
			log.warn("*******************************");
			log.warn("발신처전화번호 고정 설정 : " + mFixedTelnoSndr);
			log.warn("*******************************");
		}

		if (defFile.equals("")) {
			return true;
		}

		if (!mmap.loadDefinition(defFile)) {
			return false;
		}

		return true;
	}

	/**
	 * Commits only when msg is the same object as mMsgNow; mMsgNow is cleared either way.
	 */
	public void endMessage(XMessage msg) {
		if (mMsgNow == msg) {
			// Above the cap the oldest key is removed before the current one is stored, so each map
			// stays near its limit (300000, 1500, 1000).
			if (mLegacyKeys.size() > 300000) {
				mLegacyKeys.remove(mLegacyKeys.keySet().iterator().next());
			}
			mLegacyKeys.put(mLegacyKey, mLegacyKey);

			if (mPrimeKeys.size() > 1500) {
				mPrimeKeys.remove(mPrimeKeys.keySet().iterator().next());
			}
			mPrimeKeys.put(mPrimeKey, mPrimeKey);

			if (mRecentMsgs.size() > 1000) {
				mRecentMsgs.remove(mRecentMsgs.keySet().iterator().next());
			}
			// Re-putting an existing key refreshes its time but keeps its position, so it is still
			// evicted by its first insertion.
			mRecentMsgs.put(mRecentMsg, "" + System.currentTimeMillis());
		}
		mMsgNow = null;
	}
}
