/*
 * Builds SMS or LMS alert records and writes one record per receiver to a file queue, with
 * throttling available through alertWithInterval. Settings are read from ClassProperties when the
 * class loads, and the process environment is copied into sysenv at the same time.
 * alertWithInterval uses intervalMap and ignoreMap to decide whether to send. It then passes a
 * message prefixed with host, app and time to the alert overloads. Those overloads fill in
 * defaults and end in the eight-argument alert, which builds the header and request and writes
 * them through IPCFileQueue.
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
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class IPCAlertOld {
	static String  fileQueue       ="SYS_ALERT";
	static boolean registeredQueue =true;
	static String  codeContract    ="KTSM000001";
	static String  codeService     ="ALSM000000";
	static String  telnoSender     ="000000";
	static String  phnReceivers    ="000000";
	static long    alertInterval   =5*60*1000L;
	static SimpleDateFormat sendFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
	
	public  static final int ALERT_FATAL = 3;
	public  static final int ALERT_ERROR = 2;
	public  static final int ALERT_WARN  = 1;
	public  static final int ALERT_INFO  = 0;
	public  static final int ALERT_TRACE =-1;
	public  static final int ALERT_DEBUG =-2;
	static int    level  = ALERT_INFO;
	/**
	 * intervalMap holds each app's last sent time in epoch milliseconds, and ignoreMap holds the
	 * number of calls suppressed since then.
	 */
	static final ConcurrentHashMap<String,Long> intervalMap = new ConcurrentHashMap<String,Long>();
	static final ConcurrentHashMap<String,Long> ignoreMap   = new ConcurrentHashMap<String,Long>();
	/**
	 * Snapshot of the environment taken at class load, so later changes to the environment are not
	 * seen.
	 */
	static final Properties sysenv = new Properties();
	
	static
	{
		ClassProperties props = new ClassProperties(IPCAlertOld.class.getName());
		fileQueue         =props.getProperty("fileQueue"     ,fileQueue);
		registeredQueue   =props.getProperty("registeredQueue",registeredQueue);
		alertInterval     =props.getProperty("alertInterval",5*60*1000);
		codeContract      =props.getProperty("codeContractSMS",codeContract);
		codeService       =props.getProperty("codeService"   ,codeService);
		telnoSender       =props.getProperty("telnoSender"   ,telnoSender);
		phnReceivers      =props.getProperty("phnReceivers"  ,phnReceivers);
		
		String lvl = props.getProperty("level","INFO");
		level = toLevel(lvl);
		
		Iterator<Map.Entry<String, String>> itr = System.getenv().entrySet().iterator();
		while(itr.hasNext())
		{
			Map.Entry<String,String> s = itr.next();
			sysenv.put(s.getKey(), s.getValue());
		}
		// A non-empty M1_HOME system property replaces the environment's value in the snapshot.
		if (System.getProperty("M1_HOME") != null && !System.getProperty("M1_HOME").equals(""))
			sysenv.put("M1_HOME", System.getProperty("M1_HOME"));
		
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
	 * The whole method is synchronized, so reading both maps and updating them after a send happen
	 * as one step across all apps. The first call for an app stores its time and then sends at
	 * once.
	 */
	public static synchronized void alertWithInterval(String app, String msg)
	{
		Long prev = intervalMap.get(app);
		Long ignore = ignoreMap.get(app);
		String m1_host = sysenv.getProperty("M1_HOST");
		if (m1_host==null)
			m1_host = "";
		
		long current = System.currentTimeMillis();
		if (prev == null)
		{
			intervalMap.put(app,current);
		}
		else 
		{
			// The first suppressed call stores 1 and each later one adds 1. So after three
			// suppressed calls, the next sent alert reports 3.
			if ((current - prev ) < alertInterval)
			{
				if (ignore == null)
					ignore = 1L;
				else
					ignore++;
				ignoreMap.put(app, ignore);
				return;
			}
		}
		// The count is always appended, as 0 when nothing was suppressed. After sending, the count
		// resets to 0 and the window restarts from the current time.
		if (ignore == null)
			ignore = 0L;
		alert(app , codeService , ALERT_INFO , "["+m1_host+"]["+app+"] "+sendFormat.format(new Date()) +" "+msg+" 무시건수["+ignore+"]", "", "");
		ignoreMap.put(app, 0L);
		intervalMap.put(app,current);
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
		// The level filter applies to every path. Calls below the configured level return before
		// anything is built.
		if (level < IPCAlertOld.level)
			return;
		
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
		
		// Receivers are comma-separated, so "A, B" yields two records with trimmed numbers. Each
		// record gets its own sequence number, copied from the header into the body.
		for (String phnRcv : phnRcvs.split(","))
		{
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
		alert(app, bzCode, IPCAlertOld.ALERT_INFO , sms , lms, extraMsg);
		
	}
}
