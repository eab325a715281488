/*
 * Runs as a standalone process that keeps a shared properties cache in step with database template
 * and ratio tables, copies the ratios into shared-memory slots, and sends SMS alerts. main waits
 * for IPC init, starts the monitor manager thread and the alert-queue thread, loads six name sets
 * by query, and writes the ratios once. It then loops every ten seconds: it re-runs each query,
 * compares a hash against the stored ".hash" entry, reloads only the sets that changed, and saves
 * the cache if any changed. The static monitorm, alerter and tCache are shared by all threads, and
 * alertSMS is synchronized on the class so inserts never overlap.
 */
package com.rentavo.m1.frwx.process;

import com.rentavo.m1.db.SMSConnectionFactory;
import com.rentavo.m1.frwx.xconn.select.TypeCache;
import com.rentavo.m1.ipc.CachedProperties;
import com.rentavo.m1.ipc.IPCFileQueue;
import com.rentavo.m1.ipc.IPCFunctions;
import com.rentavo.m1.ipc.LiveStat;
import com.rentavo.m1.util.Log4jConf;
import com.rentavo.m1.util.LoggerOutputStream;
import com.rentavo.m1.util.TimeTool;

import java.io.IOException;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Logger;

/**
 * One instance registered as a shutdown hook sends the stop alert from run; another is the monitor
 * listener whose handleEvent sends event alerts.
 */
public class XCenter extends Thread implements MonitorEventListener {
	static Logger logger = null;

/**
 * Every fetch query returns the key as its first column and values after it; updatePropertyByQuery
 * stores each value as nameSet.key.COLUMN, so tkey "A.B" in set tmpl4g gives
 * "tmpl4g.A.B.TEMPLATE". Only group rows registered in the last 14 days are read, comparing the
 * time as a yyyymmddHH24MISS string.
 */
static String sqlFetchTmplate4Group = "select * from ( "
			+"select " 
			+" t21.그룹고유번호 || '.' || t23.발송계약식별자 as tkey, " 
			+"파일경로내용1 as img1,"
			+"파일경로내용2 as img2,"
			+"파일경로내용3 as img3," 
			+" t23.템플릿내용  as template " 
			+" from " 
			+"  inst1.tscbzsu21 t21 " 
			+" left "
			+" join "    
			+" inst1.tscbzsu22 t22 " 
			+"on t21.템플릿고유번호 = t22.템플릿고유번호 "  
			+" left "
			+" join "    
			+" inst1.tscbzsu23 t23 " 
			+"on t22.템플릿고유번호 = t23.템플릿고유번호"    
			+" where t21.등록일시 "  
			+" >= to_char(sysdate-14,'yyyymmddHH24MISS') "
			+" ) where template is not null ";

/**
 * Same group rows as above, but keyed with the literal VIEW as the second part and taking the
 * common view content from t22, so each group yields one entry rather than one per contract.
 */
static String sqlFetchTmplate4GroupView = 
				"select * from ( "
				+" select " 
				+"  t21.그룹고유번호 || '.' || 'VIEW' as tkey, "
				+" 파일경로내용1 as img1,"
				+"파일경로내용2 as img2,"
				+"파일경로내용3 as img3,"
				+" t22.공통뷰파일내용  as template " 
				+" from  "
				+" inst1.tscbzsu21 t21 "
				+" left " 
				+" join " 
				+" inst1.tscbzsu22 t22 " 
				+"on " 
				+"t21.템플릿고유번호 = t22.템플릿고유번호 "
				+" where t21.등록일시  >= to_char(sysdate-14,'yyyymmddHH24MISS') "
				+" ) where template is not null ";

/**
 * The '0000000000' test sits in the join's ON clause, so such t22 rows still come back with null
 * t23 columns; the outer "template is not null" filter then drops them.
 */
static String sqlFetchTmplate4Biz = "select * from ( "
		+" select " 
		+" t22.업무식별자 || '.' ||  t23.발송계약식별자 as tkey,  " 
		+" 파일경로내용1 as img1,"
		+"파일경로내용2 as img2,"
		+"파일경로내용3 as img3," 
		+" t23.템플릿내용  as template " 
		+" from  "
		+" inst1.tscbzsu22 t22"
		+" left join "    
		+" inst1.tscbzsu23 t23 " 
		+"on t22.템플릿고유번호 = t23.템플릿고유번호 "    
		+" and t22.업무식별자 != '0000000000' "
		+" ) where template is not null ";

/**
 * Here the '0000000000' test is in WHERE, so those rows are excluded directly.
 */
static String sqlFetchTmplate4BizView = 
		"select * from ( "
		+" select " 
		+" t22.업무식별자 || '.' ||  'VIEW'  as tkey,  " 
		+" 파일경로내용1 as img1,"
		+"파일경로내용2 as img2,"
		+"파일경로내용3 as img3," 
		+" t22.공통뷰파일내용  as template " 
		+" from  "
		+" inst1.tscbzsu22 t22"
		+" where t22.업무식별자 != '0000000000' "
		+" ) where template is not null ";

/**
 * Keys are class.target.contract with one RATIO column, read later as
 * ratio4x.<class>.<target>.<contract>.RATIO. 'B' rows are always read, 'G' rows only if modified
 * in the last 14 days; ordering by tkey keeps the row order, and so the hash, stable between
 * polls.
 */
static String sqlFetchXRatios19 = 
			"select * from ( " 
			+" select 분배대상구분 || '.' || trim(분배대상식별자) || '.' || 발송계약식별자  as tkey, "
			+" 발송비 as ratio from inst1.tscbzsu19 "
			+" where 활성여부='Y' and 분배대상구분='B'" 
			+" union "
			+" select 분배대상구분 || '.' || trim(분배대상식별자) || '.' || 발송계약식별자  as tkey, "
			+" 발송비 as ratio from inst1.tscbzsu19 "
			+" where 활성여부='Y' and 분배대상구분='G'"
			+"  and 수정일시 >= to_char(sysdate-14,'yyyymmddHH24MISS') "
			+" ) order by tkey ";

/**
 * Yields one class.target key per distinct pair with a rownum-based IDX column starting at 1;
 * updateRatioDef uses that IDX as the shared-memory slot number.
 */
static String sqlFetchXRatiosIdx = 
		"select tkey , rownum  idx from ( " 
		+" select distinct( 분배대상구분  || '.' || trim(분배대상식별자))  as tkey from inst1.tscbzsu19 "
		+" where 활성여부='Y' and 분배대상구분='B'"
		+" union "
		+" select distinct( 분배대상구분  || '.' || trim(분배대상식별자))  as tkey from inst1.tscbzsu19 "
		+" where 활성여부='Y' and 분배대상구분='G'"
		+" and 수정일시 >= to_char(sysdate-14,'yyyymmddHH24MISS') "
		+" ) order by tkey ";
	
	/**
	 * Placeholders are bound in the order system, event, message, receiving phone, sending phone;
	 * the serial number comes from a sequence and the request time from the database clock.
	 */
	final static String sqlInsertAlertSMS = 
				"INSERT  " 
	+" INTO "  
	+" inst1.tscbzsu42 "
	+"   ( 그룹회사코드, 등록일련번호, 내부시스템구분, 이벤트구분,메시지내용,	발송요청일시,	발송상태구분," 
	+"  휴대폰번호, 발신처전화번호  )" 
	+"VALUES( 'KB0'," 
	+"  SQ_CBZSU28_TrgtID.NextVal, "  
	+"  ?,  "
	+"  ? ,"
	+" ?,  "
	+"  to_char(sysdate,'yyyymmddHH24MISS') ,"
	+"  1, "
	+" ? , ? "
	+" ) ";

	/**
	 * 로그 메시지 포맷 
	 * m1.monitor.[n].format=@uname[M1-@type] @name @event @time
	 */
	public interface MonitorTarget {
		/**
		 * config reads its keys as prefix.<conf>.<item>, for example m1.monitor.q1.qname.
		 */
		public static final String prefix="m1.monitor";
		public static final String MON_TYPE_PROCESS="process";
		public static final String MON_SUBTYPE_READER="reader";
		public static final String MON_SBUTYPE_WRITER="writer";
		public static final String MON_TYPE_OVERFLOW="overflow";
		public static final String MON_TYPE_NETWORK="network";
		/**
		 * IPCMonitorTarget.hasEvent has branches only for process, overflow and error, so any
		 * other type, network included, never raises an event.
		 */
		public static final String MON_TYPE_ERROR="error";
	
		/**
		 * Monitor의 고유 키 설정.. m1.monitor.1.xxx 에서 conf 는 1
		 * @param conf	- 
		 * @param props	- 전체 Properties
		 * @return	0- 설정성공 
		 * 			-1 - 설정실패
		 */
		public int config(String conf, Properties props);
		
		/**
		 * 이벤트 발생여부 확인
		 * @param tag - 태깅
		 * @return	이벤트 발생여부
		 */
		public boolean hasEvent(int tag);

		/**
		 * 등록된 형식으로 Message 문자열 전체를 반환
		 * @param tag - 요청번호
		 * @return 메시지 전체 문자열 
		 */
		public String getMessage(int tag);
		
		/**
		 * @return 이벤트 이름 반환 
		 */
		public Object getName(); 
		
		/**
		 * loadMonitors attaches numbers from m1.admin.alert.phone.<number> keys; handleEvent sends
		 * one SMS per attached number.
		 */
		public void addAlertAdmin(String phoneNo);
		public Iterator<String> getAlertAdmins();
	}

	/**
	 * Default target used when a monitor names no class or its class cannot be created. Each
	 * instance is polled once per second from the manager thread, and lastCheck, lastStat and
	 * lastCount carry its state between polls.
	 */
	public static class IPCMonitorTarget implements MonitorTarget {

		/**
		 * Resolved by config from the queue name; subChannel comes from the text after a slash and
		 * stays -1 without one.
		 */
		int channel = -1;
		int subChannel = -1;
		int intval    =100000;
		/**
		 * Meaning depends on type: passed to isAlive for process, the band width for overflow, and
		 * a window in seconds for error.
		 */
		int threshold = 0;
		/**
		 * Zero means not yet polled; the process and error checks use it to treat the first poll
		 * as a baseline.
		 */
		long lastCheck=0;
		boolean lastStat=true;
		String type    ="process";
		String subType =MON_SUBTYPE_READER;
		String msg="";
		String format="@uname[M1-@type] @name @event @time";
		String name  ="noname";
		String event ="untitled";
		String time  ="yyyy.mm.dd hh:mi:ss";
		long count=0;
		long lastCount=0;

		
		Log logger = LogFactory.getLog("Monitor");
		ArrayList<String> alertAdmins = new ArrayList<String>();
		
		/**
		 * Sets event, and for error also msg, before returning true, so getMessage must be called
		 * after a true result to report this event.
		 */
		public boolean hasEvent(int tag) {
			if(type.equals(MON_TYPE_PROCESS)){
				boolean b = processIsAlive(tag);
				logger.debug("프로세스 " + name + " isAlive=" + b);
				// Fires only on a change of state after the first poll: polls reading alive,
				// alive, dead fire once on the third, with the stop event text.
				if(lastCheck!=0 && b != lastStat){
					event=b?"기동":"중지";
					msg = "";
					lastStat = b;
					lastCheck = System.currentTimeMillis();
					return true;
				} else {
					lastStat = b;
					lastCheck=System.currentTimeMillis();
					return false;
				}				
			} else if(type.equals(MON_TYPE_OVERFLOW)){
				boolean b = queueRemains(tag);
				logger.debug("잔량" + name + " count=" + count);
				if(b){
					event="잔량";
					lastStat = b;
					lastCheck=System.currentTimeMillis();
					return true;
				} else {
					lastStat = b;
					lastCheck=System.currentTimeMillis();
					return false;
				}
			} else if (type.equals(MON_TYPE_ERROR)){
				boolean b = errorRaised(tag);
				logger.debug("오류감지" + name + " count=" + count);
				if(b){
					lastStat = b;
					return true;
				} else {
					lastStat = b;
					return false;
				}
			}
			return false;
		}

		/**
		 * Any positive result counts as alive; the role argument is 0 for the reader subtype and 1
		 * for any other subtype.
		 */
		boolean processIsAlive(int tag){
			// 0: reader, 1: writer
			int i = IPCFunctions.isAlive(channel, subChannel, subType.equals(MON_SUBTYPE_READER)?0:1,
					threshold);
			if(i > 0) return true;
			return false;
		}
		
		/**
		 * 
		 * @param tag
		 * @return true if remains / false otherwise.  
		 */
		boolean queueRemains(int tag){
			long c = IPCFunctions.getCount(channel);
			// getIntConf yields 0 for an unset threshold, which never fires. An event
			// fires each time the count enters a different threshold band above zero. With
			// threshold 100 and lastCount 150, a count of 230 fires, then 120 fires, then 50 does
			// not and keeps lastCount 230.
			if(threshold <= 0){
				count=c;
				return false;
			}
			long div1 = c/threshold;
			long div2=lastCount/threshold;
			
			if(div1 > 0 && div1 != div2){
				lastCount=c;
				count=c;
				return true;
			}
			count=c;
			return false;
		}

		/**
		 * Reads an error counter for the channel and reports when it has moved and more than
		 * threshold seconds have passed since the last report.
		 */
		boolean errorRaised(int tag){
			long c=0;
			try {
				c = LiveStat.getLong(channel, 11201, 0);
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			// The first call takes the current counter as the baseline and reports nothing. If the
			// read fails, nothing is reported and the baseline is left as it was.
			if(lastCheck==0){
				lastCount = c;
				lastCheck = System.currentTimeMillis();
				return false;
			}

			// Until the window passes, lastCount stays put, so changes add up: threshold 60 with
			// the counter going from 10 to 13 over 61 seconds gives a message of 3 new errors
			// within 60 seconds.
			if(c!= lastCount && (System.currentTimeMillis()-lastCheck) > threshold*1000 ){
				msg = threshold+"초내에 " + (c-lastCount) + "  신규오류발생"; 
				lastCount = c;
				count=c;
				event="오류감지";
				lastCheck = System.currentTimeMillis();
				return true;
			}
			return false;
		}
		
		/**
		 * Passes an empty conf; since format always holds text, the manager's fallback lookup by
		 * conf is not used for this class.
		 */
		public String getMessage(int tag) {
			return 	MonitorTargetManager.getManager().format("",format,type, name, event,msg,count);
		}

		int getIntConf(String key, Properties props){
			try {
				return Integer.parseInt(props.getProperty(key));
			} catch (Exception e) {
				// 값이 없거나 숫자가 아니면 0
			}
			return 0;
	
		}
		/**
		 * With qname "Q/2", channel is looked up for "Q" and subChannel is 2; with no slash, or a
		 * slash at position 0, the whole string is used. Always returns 0.
		 */
		public int config(String conf, Properties props) {
			String key = prefix + "." + conf;
			String qnm = props.getProperty(key + ".qname");
			int idx = qnm.indexOf("/");
			if(idx > 0){
				subChannel = Integer.parseInt(qnm.substring(idx+1));
				qnm = qnm.substring(0, idx);
			}
			
			name = props.getProperty(key+".name");

			channel= IPCFunctions.channelByName(qnm);
			
			threshold =getIntConf(key +".threshold",props); 

			type=props.getProperty(key + ".type");
			subType=props.getProperty(key + ".subtype", MON_SUBTYPE_READER);
			
			String cformat=props.getProperty(key + ".format");
			if(cformat!=null&&!cformat.equals("")) format=cformat;
			
			msg=props.getProperty(key + ".msg");
			if(msg==null)msg="";
			
			return 0;
		}

		public Object getName() {
			return name;
		}
	
		public void addAlertAdmin(String phoneNo){
			alertAdmins.add(phoneNo);
		}
		
		public Iterator<String> getAlertAdmins(){
			return alertAdmins.iterator();
		}
	}
	
	/**
	 * Singleton thread that owns the list of monitor targets and props, a copy of every entry in
	 * the m1 bundle.
	 */
	public static class MonitorTargetManager extends Thread {
		ArrayList<MonitorTarget> monitors =new ArrayList<MonitorTarget>();
		Properties props = new Properties();
		boolean bGogo=true;
		Log logger    =LogFactory.getLog("Monitor");
		
		MonitorEventListener listener=null;
		private String telnoRcv;
		private String telnoSnd;
		
		private MonitorTargetManager(){}
		static  MonitorTargetManager manager=null;
		/**
		 * Synchronized lazy creation; loadMonitors runs here and again at the start of run, which
		 * rebuilds the target list with new instances and reattaches the admins.
		 */
		public synchronized static MonitorTargetManager getManager(){
			if(manager == null) {
				manager = new MonitorTargetManager(); 
				manager.loadMonitors();
				return manager;
			} else {
				return manager;
			}
			
		}
		
		public void addListener(MonitorEventListener lsnr){
			listener=lsnr;
		}
		
		/**
		 * Monitor names are the suffixes of m1.newMonitor.* keys and their values are ignored;
		 * m1.newMonitor.q1 makes a target configured from m1.monitor.q1.*. monitorNames and
		 * monitors are filled in the same order, so the same index refers to the same monitor.
		 */
		public void loadMonitors(){
			ResourceBundle bundle =ResourceBundle.getBundle("m1");
			
			telnoSnd = bundle.getString("m1.admin.alert.phoneSnd");
			telnoRcv = bundle.getString("m1.admin.alert.phoneRcv");

			Enumeration e = bundle.getKeys();
			ArrayList<String> monitorNames = new ArrayList<String>();
			while(e.hasMoreElements()){
				String key = e.nextElement().toString();
				String value = bundle.getString(key);
			
				if(key.startsWith("m1.newMonitor.")) monitorNames.add(key.substring("m1.newMonitor.".length()));
				props.put(key,value);
			}
			
			Iterator<String> itr=monitorNames.iterator();
			monitors.clear();
			while (itr.hasNext()){
				MonitorTarget mt=null;
				String mnm = itr.next();
				logger.info("Load " + mnm + " monitor");
				String cls = props.getProperty("m1.monitor." + mnm + ".class");
				if(cls!=null&&!cls.trim().equals("")){
					cls=cls.trim();
				
					try {
						Class cmt=Class.forName(cls);
						mt = (MonitorTarget)(cmt.newInstance());
						
					} catch (ClassNotFoundException e1) {
						e1.printStackTrace();
					} catch (InstantiationException e2) {
						e2.printStackTrace();
					} catch (IllegalAccessException e3) {
						e3.printStackTrace();
					}
				}
				// Falls back to the IPC target when no class is set or any of the caught
				// reflection errors occurs.
				if(mt==null)mt = new IPCMonitorTarget();
				mt.config(mnm, props);
	
				monitors.add(mt);
			}
			
			e = bundle.getKeys();
			while(e.hasMoreElements()){
				String key = e.nextElement().toString();
				String value = bundle.getString(key);
			
				if(key.startsWith("m1.admin.alert.phone.")) {
					String phnNo = key.substring("m1.admin.alert.phone.".length());
					// 이 전화번호로 알릴 모니터 목록 (쉼표 구분)
					String[] mnms = value.split(",");
					for(int m=0;m < mnms.length;m++){
						String mnm = mnms[m].trim();
						Iterator<MonitorTarget> mItr=monitors.iterator();
						while (mItr.hasNext()){
							MonitorTarget mt=mItr.next();
							// The listed name is used as a regular expression against each monitor
							// name, so a value "q.*,disk" attaches the number to every monitor
							// starting with q and to disk.
							if(monitorNames.get(monitors.indexOf(mt)).matches(mnm)){
								mt.addAlertAdmin(phnNo.trim());
							}
						}
					}
				}
			}

		}
				
		/**
		 * Polls every target once per second and hands each event to the listener, or only logs it
		 * when none is set; an interrupt ends the loop.
		 */
		public void run(){
			loadMonitors();
			
			while(bGogo){
				Iterator<MonitorTarget> itr=monitors.iterator();
				while (itr.hasNext()){
					MonitorTarget mt=itr.next();
					if(mt.hasEvent(0)){
						logger.info("MonitorEvent " + mt.getMessage(0));
						if(listener != null) listener.handleEvent(mt);
					}
				}
				
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
					break;
				}
			}
		}

		public String format(String conf, String fmt, String type, String name, String event, String msg, long count){
			if(fmt == null || fmt.trim().length()==0) fmt=props.getProperty(MonitorTarget.prefix + "." + conf +  ".format");
			String ff = fmt;
	
			ff = ff.replaceAll("@type", type);
			ff = ff.replaceAll("@name", name);
			ff = ff.replaceAll("@event",event);
			ff = ff.replaceAll("@time",formatNow("yyyy.MM.dd HH:mm:ss"));
			ff = ff.replaceAll("@count",""+count);
			ff = ff.replaceAll("@msg",""+msg);
			try {
				ff = ff.replaceAll("@uname",LiveStat.getString(0, 11022, 0));
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return ff;
		}
	
		/**
		 * Creates a new formatter on each call, so callers on different threads do not share one;
		 * the default time zone applies.
		 */
		public static String formatNow(String fmt){
			SimpleDateFormat simpleDF = new SimpleDateFormat(fmt);
			Calendar cal = Calendar.getInstance();
			return simpleDF.format(cal.getTime());
		}
		
		public String getTelnoSnd() {
			return telnoSnd;
		}

		public String getTelnoRcv() {
			return telnoRcv;
		}
	}

	
	/**
	 * Refreshed by updateRatioDef after the ratio slots are written.
	 */
	static TypeCache tCache = new TypeCache();
	
	/**
	 * Reads records of up to 1024 bytes from the IPC file queue "alert", commits each, and sends
	 * its first 80 bytes, trimmed, as an alert to the default receiver. The buffer is filled with
	 * spaces before each read, so a shorter record leaves only spaces that trim removes; it sleeps
	 * one second only when the queue is empty.
	 */
	static class AlertQMonitor extends Thread {
		boolean gogo=true;

		public void run() {
			IPCFileQueue fq=new IPCFileQueue("alert", false);
			byte[] bs = new byte[1024];
			while(gogo){
				Arrays.fill(bs, (byte)' ');
				long trans = fq.read(bs, 0, bs.length);
				if(trans > 0){
					fq.readCommit(trans);
					alertSMS(monitorm.getTelnoSnd(), monitorm.getTelnoRcv(), "XCENTER", "I", new String(bs,0,80).trim());
				} else {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
						break;
					}
				}
			}
		}
	}

	static AlertQMonitor alerter=new AlertQMonitor();
	/**
	 * Built during class initialization, so the m1 bundle is read and the monitors are configured
	 * before main sets up logging.
	 */
	static MonitorTargetManager monitorm = MonitorTargetManager.getManager();

	/**
	 * 알림 SMS 발송 요청을 등록한다.
	 * 
	 * @param telnoSnd
	 * @param telnoRcv
	 * @param appid
	 * @param event
	 * @param msg
	 * @return 등록 성공 여부
	 */
	public static synchronized boolean alertSMS(String telnoSnd, String telnoRcv, String appid, String event, String msg){
		Connection conn=null;
		PreparedStatement stmt = null;
		StringBuffer sbSQL=new StringBuffer();
		boolean bChanged=false;

		final String cdGroup="KB0";

		String ymdhms = TimeTool.ymdhms();
		String ymd=ymdhms.substring(0,8);
		String hms=ymdhms.substring(8,14);
		
		try {
			conn= SMSConnectionFactory.getConnectionEx();
			
			stmt = conn.prepareStatement(sqlInsertAlertSMS);
				
			stmt.setString(1, appid);	
			stmt.setString(2, event);	
			stmt.setString(3, msg);
			stmt.setString(4, telnoRcv);
			stmt.setString(5, telnoSnd);
		
			stmt.execute();
				
			stmt.close();
			stmt=null;
		
			conn.commit();
			conn.close();
			conn=null;
			
			
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		} finally {
			if(stmt!=null){
				try {
					stmt.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			if(conn!=null){
				try {
					conn.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
	
		}
		return true;
	}

	
	/**
	 * The shutdown hook is registered first, so the stop alert is sent even if a later startup
	 * step fails.
	 */
	public static void main(String[] argv) throws InterruptedException, IOException {

		Runtime.getRuntime().addShutdownHook(new XCenter());

		String configTag = (argv.length > 0 ? argv[0] : "XCENTER");

		Log4jConf.config(configTag);
		logger = Logger.getLogger("XCENTER");
		logger.info("LOGGER INITIALIZED as " + logger.getClass().getName()+ "[" +configTag+"]");
		
		Enumeration eapps = logger.getAllAppenders();
		
		// Standard output and error go to the logger unless the system property
		// m1.log.std.redirect is set to something other than "on".
		if( System.getProperty("m1.log.std.redirect","on").equals("on")){
			System.setErr(new PrintStream(new LoggerOutputStream("STDERR")));
			System.setOut(new PrintStream(new LoggerOutputStream("STDOUT")));
		}
		while(eapps.hasMoreElements()){
			Object app = eapps.nextElement();
			logger.info("LOGGER APPENDER as " + app.getClass().getName() + "[" + configTag + "]");
		}
		
		
		// Polls every 100 ms; the monitor and alert threads start only after IPC reports it is
		// ready.
		while(!IPCFunctions.initialized()){
			logger.info(" Wait ... for init..");
			Thread.sleep(100);
		}

		monitorm.addListener(new XCenter());
		monitorm.start();
		
		alerter.start();
		alertSMS(monitorm.getTelnoSnd(), monitorm.getTelnoRcv(), "XCENTER", "I",
		LiveStat.getString(0, 11022, 0) + " XCENTER 가 시작되었습니다. " + TimeTool.ymdhms());

		
		CachedProperties props=CachedProperties.getInstance();
		props.refresh();
		
		// The initial loads run without a check, setting each set's ".hash" baseline so the first
		// loop pass reloads only sets whose data has since changed.
		updatePropertyByQuery("tmpl4g",sqlFetchTmplate4Group);
		updatePropertyByQuery("tmpl4b",sqlFetchTmplate4Biz);
		updatePropertyByQuery("tmpl4vg",sqlFetchTmplate4GroupView);
		updatePropertyByQuery("tmpl4vb",sqlFetchTmplate4BizView);
		updatePropertyByQuery("ratio4i",sqlFetchXRatiosIdx);
		updatePropertyByQuery("ratio4x",sqlFetchXRatios19);

		//최초 한번 기준정보를 로딩해둔다.
		updateRatioDef();
		
		// The bChanged lines act as a running OR. ratio4i is refreshed before ratio4x so
		// updateRatioDef sees the new slot indices, but it runs only when ratio4x itself changed.
		while(true){
			boolean bChanged=false;
			boolean bChanged1=false;
			
			bChanged1=refreshPropertyByQuery("tmpl4g",sqlFetchTmplate4Group);
			bChanged = bChanged ? bChanged : bChanged1;
			
			bChanged1=refreshPropertyByQuery("tmpl4b",sqlFetchTmplate4Biz);
			bChanged = bChanged ? bChanged : bChanged1;
			
			bChanged1=refreshPropertyByQuery("tmpl4vg",sqlFetchTmplate4GroupView);
			bChanged = bChanged ? bChanged : bChanged1;

			bChanged1=refreshPropertyByQuery("tmpl4vb",sqlFetchTmplate4BizView);
			bChanged = bChanged ? bChanged : bChanged1;
			
			bChanged1=refreshPropertyByQuery("ratio4i",sqlFetchXRatiosIdx);
			bChanged = bChanged ? bChanged : bChanged1;

			bChanged1=refreshPropertyByQuery("ratio4x",sqlFetchXRatios19);
			if(bChanged1) updateRatioDef();
			bChanged = bChanged ? bChanged : bChanged1;
			
			if(bChanged) {
				props.save();
			} else {
				System.out.println(" DB캐시 변경 없음." + new Date());
			}
			
			Thread.sleep(10000);
		}
			
	}
	
	/**
	 * Properties is a Hashtable and rejects null values, so a null column is stored as "".
	 */
	static String nvl(String o, String v){
		return o==null?v:o;
	}
	
	static String nvl(String o){
		return nvl(o, "");
	}
	

	/**
	 * Matches by prefix with no trailing dot; none of the six set names is a prefix of another, so
	 * each call clears only its own set, ".hash" included.
	 */
	static public void clearNameSet(String nameset){
		CachedProperties props=CachedProperties.getInstance();
		Enumeration enn =props.keys();
		while(enn.hasMoreElements()){
			String key = (String)enn.nextElement();
			if(key.startsWith(nameset))	props.remove(key);
		}
		   
	}	
	
	/**
	 * Builds the hash from each row's key plus "|" and the hashCode of each other value followed
	 * by "|", then takes the hashCode of the whole text, a dot and its length. A null value enters
	 * as "null|". It must match checkPropertyByQuery exactly, or every poll would see a change and
	 * reload.
	 */
	public static void updatePropertyByQuery(String nameSet, String sql){
	
		Connection conn=null;
		Statement stmt = null;
		ResultSet rs = null;
		String key = "";
		StringBuilder sbFull = new StringBuilder();
		
		CachedProperties props = CachedProperties.getInstance();

		// The old entries and the old ".hash" are removed once the query has run. If the
		// connection or the query fails, the name set keeps its earlier entries and hash, and
		// the next check sees the change again and reloads.
		
		try {
			conn= SMSConnectionFactory.getConnectionEx();
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			int c;

			ResultSetMetaData meta = rs.getMetaData();
			clearNameSet(nameSet);
			while(rs.next()){
				key = rs.getString(1);
				sbFull.append(key+"|");
				for(c=2;c<=meta.getColumnCount();c++){
					sbFull.append((rs.getString(c)+"|").hashCode());
					props.setProperty(nameSet + "." +  key + "." + meta.getColumnName(c),nvl(rs.getString(c)));
					logger.debug(nameSet + "." +  key + "." + meta.getColumnName(c) + "=" + nvl(rs.getString(c)));
				}
			}
			String hash = "" + sbFull.toString().hashCode() + "." + sbFull.length();
			props.setProperty(nameSet + ".hash",hash);
			logger.info("new " + nameSet + ".hash=" + hash + " " + props.getProperty(nameSet + ".hash"));

			rs.close();
			rs=null;
			stmt.close();
			stmt=null;
			
			conn.close();
			conn=null;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			
			if(rs!=null){
				try {
					rs.close();
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
			}
			
			if(stmt!=null){
				try {
					stmt.close();
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
			}
			
			if(conn!=null){
				try {
					conn.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}

	
	/**
	 * When a change is found the query runs twice, once to check and once to load.
	 */
	public static boolean refreshPropertyByQuery(String nameSet, String sql){
		if(checkPropertyByQuery(nameSet, sql)){
				updatePropertyByQuery(nameSet, sql);
				return true;
		}
		return false;
	}
	
	/**
	 * Returns true when the new hash differs from the stored one, including when none is stored;
	 * on a database error it returns false, so that set is not reloaded this round.
	 */
	public static boolean checkPropertyByQuery(String nameSet, String sql){
		boolean bChanged=false;
	
		Connection conn=null;
		Statement stmt = null;
		ResultSet rs = null;
		String key = "";
		StringBuilder sbFull = new StringBuilder();
		
		CachedProperties props = CachedProperties.getInstance();
		

		
		try {
			conn= SMSConnectionFactory.getConnectionEx();
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			int c;

			ResultSetMetaData meta = rs.getMetaData();
			while(rs.next()){
				key = rs.getString(1);
				sbFull.append(key+"|");
				for(c=2;c<=meta.getColumnCount();c++){
					sbFull.append((rs.getString(c)+"|").hashCode());
				}
			}
			String hash = "" + sbFull.toString().hashCode() + "." + sbFull.length();
			if(!hash.equals(props.getProperty(nameSet + ".hash"))){
				logger.info(nameSet + " 퍼로퍼티 변경. " + hash + " != " + props.getProperty(nameSet + ".hash"));
				bChanged = true;
			}

			rs.close();
			rs=null;
			stmt.close();
			stmt=null;
			
			conn.close();
			conn=null;
		} catch (SQLException e) {
			e.printStackTrace();
			logger.error(sql);
			return false;
		} finally {
			
			if(rs!=null){
				try {
					rs.close();
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
			}
			
			if(stmt!=null){
				try {
					stmt.close();
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
			}
			
			if(conn!=null){
				try {
					conn.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		return bChanged;
	}
	
	/*
	  ratio4i / ratio4x 캐시를 기준으로 공유 메모리의 분배 대상과 큐별 비율을 갱신한다.
	 */
	public static void updateRatioDef(){
		CachedProperties props=CachedProperties.getInstance();
		Enumeration enn =props.keys();
		try {
			int i=1;
			
			int tmax = LiveStat.getInt(0, 11003, 0);
			System.out.println("type max=" + tmax);
			// Only entries with an index below tmax are written. Hashtable key order is arbitrary,
			// so i only counts entries.
			while(enn.hasMoreElements()){
				String regKey = (String)enn.nextElement();
				if(!regKey.startsWith("ratio4i.") || regKey.startsWith("ratio4i.hash")) continue;
				
				// A key such as ratio4i.G.77.IDX splits into ratio4i, G, 77 and IDX, giving
				// ratioKey "G.77".
				String regToks[] = regKey.split("\\.");
			
				String ratioKey = regToks[1] + "." + regToks[2];
				
				String cacheKey = (ratioKey.startsWith("G.") ? "#" : "") + ratioKey.substring(2);
		
				int idx = Integer.parseInt(props.get(regKey).toString());
				if(idx >= tmax) continue;
		
				logger.info(ratioKey + "[" + idx + "] processing...");
			
				// 공통 시스템발송 비율 설정
				LiveStat.setString(-1, 11001, idx, cacheKey);
				LiveStat.setInt(-1, 11106, idx, (int)(System.currentTimeMillis()/1000));
				LiveStat.setInt(-1, 11005, idx, 0);
				
				
				int qs = LiveStat.getInt(0, 10004, 0);
		
				// 큐(발송계약식별자)마다 비율 설정
				for(int q=0;q<qs;q++){
					String nm  = LiveStat.getString(q, 10005, 0);
					
					if(nm.startsWith("LD")||nm.startsWith("KT")||nm.startsWith("AR")||nm.startsWith("IB") ){
						String sndCntrct = nm;
						if(sndCntrct.length() > 10){
							sndCntrct = sndCntrct.substring(0, 10);
						}
						int ratioVal = 0;

						String fullKey = "ratio4x."+ratioKey+"."+sndCntrct+".RATIO";
						String ratioSval = props.getProperty(fullKey);
						
						boolean bSet = false;
						if(ratioSval != null) {
							ratioVal =  Integer.parseInt(ratioSval);
							logger.info(nm+ "'s " + idx + "th : =" + fullKey + "=" + ratioVal);
							LiveStat.setInt(q, 11005, idx, ratioVal);
							LiveStat.setInt(q, 11106, idx, (int)(System.currentTimeMillis()/1000));
							bSet = true;
						} else {
							logger.debug(nm+ "'s " + idx + "th : =0");
							LiveStat.setInt(q, 11005, idx, 0);
							LiveStat.setInt(q, 11106, idx, (int)(System.currentTimeMillis()/1000));
						}
						
						// For a contract with MM in positions 2 and 3, the LM variant is also
						// looked up and wins when present: queue "KTMM123456" also checks
						// "KTLM123456" and keeps the MM value or 0 when the LM one is absent.
						if(sndCntrct.substring(2,4).equals("MM")){
							fullKey = "ratio4x."+ratioKey+"."+sndCntrct.substring(0,2)+"LM"+sndCntrct.substring(4)+".RATIO";
							ratioSval = props.getProperty(fullKey);
							if(ratioSval != null) {
								ratioVal =  Integer.parseInt(ratioSval);
								logger.info(nm+ "'s " + idx + "th : =" + fullKey + "=" + ratioVal);
								LiveStat.setInt(q, 11005, idx, ratioVal);
								LiveStat.setInt(q, 11106, idx, (int)(System.currentTimeMillis()/1000));
							} else {
								if(!bSet) {
									logger.debug(nm+ "'s " + idx + "th : =0");
									LiveStat.setInt(q, 11005, idx, 0);
									LiveStat.setInt(q, 11106, idx, (int)(System.currentTimeMillis()/1000));
								}
							}
						}
							
					}
						
				}
		
				i++;
			}
		
			// i is one past the count of slots written, so with indices 1..n the slots n+1 up to
			// tmax-1 are cleared; entries skipped for idx >= tmax do not move i.
			for(;i < tmax;i++){
				LiveStat.setString(-1, 11001, i, "");
				LiveStat.setInt(-1, 11106, i, 0);
				LiveStat.setInt(-1, 11005, i, 0);
			}
		
			
			// Slot 0's time stamp is written only after every other slot is set.
			LiveStat.setInt(-1, 11106, 0, (int)(System.currentTimeMillis()/1000));
			
			tCache.refresh();
			System.out.println("update notified");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends one alert per admin attached to the target, using its formatted message; a target with
	 * no admins sends nothing.
	 */
	public void handleEvent(MonitorTarget target) {
		Iterator<String> itr = target.getAlertAdmins();
		while(itr.hasNext()){
			alertSMS(monitorm.getTelnoSnd(), itr.next(), "XCENTER", "I", target.getMessage(0));
		}
	}
	
	/**
	 * Body of the shutdown hook: sends the stop alert to the default receiver. super.run does
	 * nothing here, as this Thread was created without a Runnable.
	 */
	public void run() {
		try {
			alertSMS(monitorm.getTelnoSnd(), monitorm.getTelnoRcv(), "XCENTER", "I",
			LiveStat.getString(0, 11022, 0) + " XCENTER 가 종료 되었습니다. " + TimeTool.ymdhms());
		} catch (IOException e) {
			e.printStackTrace();
		}
		super.run();
	}


}
