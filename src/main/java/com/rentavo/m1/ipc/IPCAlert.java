/*
 * Builds SMS or LMS alert records and writes one record per receiver to a file queue, with
 * per-application suppression of repeats. Settings are read once from ClassProperties when the
 * class loads, and the field initializers serve as defaults. Every alert overload fills in
 * configured defaults and ends in the String[] overload. That overload filters by level, asks
 * ignore() whether the app is inside its window, builds an MSG_FWXHEADER plus request body and
 * writes them through IPCFileQueue. ignore() keeps one AlertStat per application in alertMap.
 */
package com.rentavo.m1.ipc;

import com.rentavo.m1.frwx.message.MSG_FWXHEADER;
import com.rentavo.m1.frwx.message.MSG_FWXREQUEST;
import com.rentavo.m1.frwx.message.MSG_FWXREQUEST_MMS;
import com.rentavo.m1.frwx.util.SMSSequence;
import com.rentavo.m1.util.ClassProperties;
import com.rentavo.m1.util.TimeTool;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

public class IPCAlert {
	static String  fileQueue       ="SYS_ALERT";
	static boolean registeredQueue =true;
	static String  codeContract    ="KTSM000001";
	static String  codeService     ="ALSM000000";
	static String  telnoSender     ="000000";
	static String  phnReceivers    ="000000";
	/**
	 * Default suppression window of five minutes (300000 ms), used by alertWithInterval. The
	 * longer alert overloads take their own window instead.
	 */
	static long    alertInterval   =5*60*1000L;
	
	public  static final int ALERT_FATAL = 3;
	public  static final int ALERT_ERROR = 2;
	public  static final int ALERT_WARN  = 1;
	public  static final int ALERT_INFO  = 0;
	public  static final int ALERT_TRACE =-1;
	public  static final int ALERT_DEBUG =-2;
	static int    level  = ALERT_INFO;
	
	static
	{
		ClassProperties props = new ClassProperties(IPCAlert.class.getName());
		fileQueue         =props.getProperty("fileQueue"     ,fileQueue);
		registeredQueue   =props.getProperty("registeredQueue",registeredQueue);
		alertInterval     =props.getProperty("alertInterval",5*60*1000);
		codeContract      =props.getProperty("codeContractSMS",codeContract);
		codeService       =props.getProperty("codeService"   ,codeService);
		telnoSender       =props.getProperty("telnoSender"   ,telnoSender);
		phnReceivers      =props.getProperty("phnReceivers"  ,phnReceivers);
		
		String lvl = props.getProperty("level","INFO");
		level = toLevel(lvl);
	}
	
	/**
	 * Matching is exact and case-sensitive, so any other text, such as "warn", yields ALERT_INFO.
	 */
	public static int toLevel(String lvl)
	{
		int iLevel = ALERT_INFO;
		if (lvl.equals("DEBUG"))
			iLevel = ALERT_DEBUG;
		else if (lvl.equals("TRACE"))
			iLevel = ALERT_TRACE;
		else if (lvl.equals("INFO"))
			iLevel = ALERT_INFO;
		else if (lvl.equals("WARN"))
			iLevel = ALERT_WARN;
		else if (lvl.equals("ERROR"))
			iLevel = ALERT_ERROR;
		else if (lvl.equals("FATAL"))
			iLevel = ALERT_FATAL;
		return iLevel;
	}
	
	
	/**
	 * Per-application throttle state: the epoch milliseconds of the last sent alert and how many
	 * calls were suppressed since then. It is read and written only under the instance's own lock
	 * in ignore().
	 */
	static class AlertStat
	{
		AlertStat(String app)
		{
			this.app = app;
		}
		String app = "";
		long lastAlerted = 0L;
		long ignored = 0L;
	}
	static final ConcurrentHashMap<String,AlertStat> alertMap = new ConcurrentHashMap<String,AlertStat>();
	
	/**
	 * Returns -1 when the call falls inside the window; otherwise it stamps the send time and
	 * returns and clears the suppressed count. With a 300000 ms window, a send at t=0 and
	 * suppressed calls at 10 s and 20 s lead to a return of 2 at 301 s. A new entry has
	 * lastAlerted 0, so its first call passes, and a window of 0 never suppresses.
	 */
	private static long ignore(String app, long ignoreInterval)
	{
		SimpleDateFormat sendFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
		AlertStat stat = alertMap.get(app);
		if (stat == null)
		{
			AlertStat created = new AlertStat(app);
			// putIfAbsent keeps a single AlertStat per app when two threads create one at the same
			// moment. The losing thread adopts the winner's instance, so counts are not split.
			stat = alertMap.putIfAbsent(app, created);
			if (stat == null)
				stat = created;
		}
		synchronized (stat)
		{
		long current = System.currentTimeMillis();
		
		if ((current - stat.lastAlerted) < ignoreInterval)
		{
			stat.ignored++;
			return -1L;
		}
			
		stat.lastAlerted = current;
		long ignored = stat.ignored;
		stat.ignored = 0L;
		
		return ignored;
		}
	}
	
	private static long ignore(String app)
	{
		return ignore(app, alertInterval);
	}
	
	
	public static synchronized void alertWithInterval(String app, String msg)
	{
		SimpleDateFormat sendFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
		
		String m1_host = System.getenv("M1_HOST");
		if (m1_host == null)
			m1_host = "AP1";
		
		// Any alert sent for the same app, from any overload, passes through ignore() and restarts
		// this window. Inside alert, the second check uses a window of 0, so it passes and only
		// restamps the time.
		long ignored = ignore(app);
		if (ignored < 0L)
			return;
		
		String fullMsg="[" +m1_host +"]["+app+"] "+sendFormat.format(new Date()) +" "+msg;
		if (ignored > 0L)
			fullMsg += " 발생횟수 ["+ignored+"]";
		
		alert(app , codeService , ALERT_INFO , fullMsg, "", "");
	}
	
	public static void alert(String app, String msg)
	{
		alert(app , codeService , ALERT_INFO , msg, "", "");
	}
	public static void alert(String app , String bzCode , int level  , String sms , String lms, String extraMsg)
	{
		alert(app , bzCode , level , telnoSender , phnReceivers  , sms , lms, extraMsg); 
	}
	public static void alert(String app , String bzCode , int level  , String telnoSnd , String phnRcvs  , String sms , String lms, String extraMsg)
	{
		alert(app , bzCode , level , telnoSnd , phnRcvs , sms , lms, extraMsg , 0);
	}
	public static void alert(String app , String bzCode , int level  , String telnoSnd , String phnRcvs  , String sms , String lms, String extraMsg, long ignoreInterval)
	{
		// A list such as "A,B" becomes two receivers, and each is trimmed before use.
		alert(app, bzCode, level, telnoSnd, phnRcvs.split(","), sms, lms, extraMsg, ignoreInterval);
	}
	public static void alert(String app , String bzCode , int level  , String telnoSnd , String[] phnRcvs  , String sms , String lms, String extraMsg, long ignoreInterval)
	{
		if (level < IPCAlert.level)
			return;
		
		long ignored = ignore(app, ignoreInterval);
		if (ignored < 0L)
			return;
		
		// The extra bytes follow the request body in every record and are counted in the header's
		// content length.
		byte [] bExt = extraMsg != null ? extraMsg.getBytes() : new byte[0];
		boolean isMMS = (lms!=null && !lms.trim().equals(""));
		
		// Length is measured in bytes of the platform default charset. A body over 90 bytes moves
		// into the LMS content, and a fixed notice replaces the SMS text.
		if (sms.trim().getBytes().length > 90)
		{
			isMMS = true;
			lms   = sms;
			sms = "LMS로 전환";
		}
		if (bzCode == null || bzCode.equals(""))
			bzCode = codeService;
		
		MSG_FWXHEADER hdr = new MSG_FWXHEADER();
		MSG_FWXREQUEST req = null;
		MSG_FWXREQUEST_MMS reqMMS = null;
		
		if (isMMS)
		{
			hdr.setFTrnCd("F_REQ_MMS");
			reqMMS = new MSG_FWXREQUEST_MMS();
			reqMMS.setMMSMsgCtnt(lms.trim());
			req = reqMMS;
			req.setCodeMsgType("L");  // LMS
		}
		else
		{
			hdr.setFTrnCd("F_REQ");
			req = new MSG_FWXREQUEST();
			req.setCodeMsgType("S"); // SMS
		}
		
		// Content length covers the request and the extra bytes but not the header. It is computed
		// after the request type is chosen because getSize() belongs to that object.
		hdr.setCtntLen(""+(req.getSize()+bExt.length));
		hdr.setErrCd("01");
		hdr.setCntrctTrgt(codeContract);
		hdr.setSndr(app);
		hdr.setTrnCd(bzCode);
		hdr.setYmdHmsCrt(TimeTool.ymdhms());
		
		
		req.setEncoding("EUC-KR");
		req.setAvailableBetween("000000000000");
		req.setCntrctAssign(codeContract);
		req.setMsgCtnt(sms);
		req.setTelnoRcv("000000");
		req.setTelnoSnd(telnoSnd);
		req.setTelnoRply(telnoSnd);
		req.setYmdHmsRcv(hdr.getYmdHmsCrt());
		req.setYmdHmsReq(hdr.getYmdHmsCrt());
		
		// One buffer serves all receivers. Each pass rewrites the header, body and extra bytes at
		// the same offsets, so every record has the same length.
		byte[] data = new byte[hdr.getSize()+req.getSize()+bExt.length];
		
		IPCFileQueue fq = new IPCFileQueue(fileQueue , registeredQueue);
		
		for (String phnRcv : phnRcvs)
		{
			// Each receiver gets its own sequence number, which is copied into the body so that
			// header and body agree.
			hdr.setSeqLocal(""+SMSSequence.nextSequence());
			req.setSeqLocal(hdr.getSeqLocal());
			req.setTelnoRcv(phnRcv.trim());
			
			hdr.toMessage(data, 0);
			req.toMessage(data, hdr.getSize());
			if (bExt.length > 0 )
				System.arraycopy(bExt, 0, data, hdr.getSize()+req.getSize(), bExt.length);
			
			fq.write(0, data, 0, data.length);
		}
	}
	
	
	public static void main(String[] args) {
		// At least three arguments are required, so the app, business code and SMS text always
		// come from args. The LMS and extra text default to empty.
		if (args.length <= 2)
		{
			System.out.println("usage: m1alert.sh 프로그램명 업무코드  sms내용  [lms내용] [추가내용]");
			return;
		}
		String app = args.length > 0 ? args[0] : "";
		String bzCode = args.length > 1 ? args[1] : "";
		String sms = args.length > 2 ? args[2] : "";
		String lms = args.length > 3 ? args[3] : "";
		String extraMsg = args.length > 4 ? args[4] : "" ;
		alert(app, bzCode, IPCAlert.ALERT_INFO , sms , lms, extraMsg);
		
	}
}
