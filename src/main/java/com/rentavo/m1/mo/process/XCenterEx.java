/*
 * Runs as a long-lived process that copies template and ratio rows from database tables into the
 * shared CachedProperties store, keeps them in step with the database, and sends SMS alerts. main
 * waits for IPC setup and starts two threads: the MonitorTargetManager, which polls monitor
 * targets, and AlertQMonitor, which drains the "alert" file queue. It then loads eight name sets
 * with updatePropertyByQuery and pushes ratio data into LiveStat through updateRatioDef. After
 * that it loops every ten seconds. In each pass refreshPropertyByQuery compares a hash of each
 * query result with the stored ".hash" entry and reloads only the sets that changed. Monitor
 * events reach handleEvent and alert-queue records reach alertSMS, which inserts one SMS row per
 * receiving phone. A second instance is registered as a shutdown hook and sends a stop alert.
 */
package com.rentavo.m1.mo.process;

import com.rentavo.m1.db.SMSConnectionFactory;
import com.rentavo.m1.frwx.xconn.select.TypeCache;
import com.rentavo.m1.ipc.CachedProperties;
import com.rentavo.m1.ipc.IPCFileQueue;
import com.rentavo.m1.ipc.IPCFunctions;
import com.rentavo.m1.ipc.LiveStat;
import com.rentavo.m1.util.ClassProperties;
import com.rentavo.m1.util.Log4jConf;
import com.rentavo.m1.util.TimeTool;

import java.io.IOException;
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

public class XCenterEx extends Thread implements MonitorEventListener {

	
	/**
	 * Stays null until main assigns it after Log4jConf.config, so the static methods that log
	 * through it must run after that point in main.
	 */
	static Logger logger=null;

	/**
	 * In every query here, column 1 (tkey) becomes the key segment and each later column becomes a
	 * property suffix in updatePropertyByQuery. For group templates, tkey joins group number and
	 * contract id with a dot. Only groups registered in the last 14 days are included, compared as
	 * yyyymmddHH24MISS strings, and rows without a template are dropped.
	 */
	static String sqlFetchTmplate4Group = 
			"select * from ( "
			+" select "
			+" t21.그룹고유번호 || '.' || t23.발송계약식별자 as tkey, 파일경로내용1 as img1,파일경로내용2 as img2,파일경로내용3 as img3,"
			+" t23.템플릿내용  as template "
			+" from  "
			+" inst1.tscbzsu21 t21"
			+" left  join  inst1.tscbzsu22 t22 on t21.템플릿고유번호 = t22.템플릿고유번호 "
			+" left join  inst1.tscbzsu23 t23 on t22.템플릿고유번호 = t23.템플릿고유번호 "
			+"   where t21.등록일시  >= to_char(sysdate-14,'yyyymmddHH24MISS') "
			+" ) where template is not null ";
		
	/**
	 * Same as the group query but the second key part is the literal VIEW and the template is the
	 * common view file content, giving keys like tmpl4vg.<group>.VIEW.<column>.
	 */
	static String sqlFetchTmplate4GroupView =
		"select * from ( "
		+" select "
		+" t21.그룹고유번호 || '.' || 'VIEW' as tkey, 파일경로내용1 as img1,파일경로내용2 as img2,파일경로내용3 as img3,"
		+" t22.공통뷰파일내용  as template "
		+" from  "
		+" inst1.tscbzsu21 t21"
		+" left  join  inst1.tscbzsu22 t22 on t21.템플릿고유번호 = t22.템플릿고유번호 "
		+"  where t21.등록일시  >= to_char(sysdate-14,'yyyymmddHH24MISS') "
		+" ) where template is not null ";
		
	/**
	 * Keys are template numbers from tscbzsu62 above 0. Only groups whose MO start is within 180
	 * days or whose MO expiry is not yet past are included.
	 */
	static String sqlFetchTmplate4Flow=
		"select * from ( "
		+" select "
		+" t62.템플릿고유번호  || '.' || t23.발송계약식별자 as tkey, 파일경로내용1 as img1,파일경로내용2 as img2,파일경로내용3 as img3,"
		+" t23.템플릿내용  as template "
		+" from  "
		+" inst1.tscbzsu62 t62"
		+" left join inst1.tscbzsu21 t21 on t62.그룹고유번호= t21.그룹고유번호  "
		+" left  join  inst1.tscbzsu22 t22 on t62.템플릿고유번호 = t22.템플릿고유번호 "
		+" left join  inst1.tscbzsu23 t23 on t22.템플릿고유번호 = t23.템플릿고유번호 "
		+"   where  t62.템플릿고유번호 > 0  "
		+" and t21.그룹고유번호 in  ( "
		+"select 그룹고유번호 from inst1.tscbzsu61 t61 where "
		+" t61.MO시작일시  >= to_char(sysdate-180,'yyyymmddHH24MISS') "
		+"or  t61.MO만료일시   >= to_char(sysdate,'yyyymmddHH24MISS') "
		+")  ) where template is not null ";
		
	static String sqlFetchTmplate4FlowView=
		"select * from ( "
		+" select "
		+" t62.템플릿고유번호 || '.' || 'VIEW' as tkey, 파일경로내용1 as img1,파일경로내용2 as img2,파일경로내용3 as img3,"
		+" t22.공통뷰파일내용  as template "
		+" from  "
		+"  inst1.tscbzsu62 t62"
		+" left join inst1.tscbzsu21 t21  on t62.그룹고유번호= t21.그룹고유번호  "
		+" left  join  inst1.tscbzsu22 t22 on t62.템플릿고유번호 = t22.템플릿고유번호 "
		+"  where  t62.템플릿고유번호 > 0 "
		+" and t21.그룹고유번호 in  ( "
		+"select 그룹고유번호 from inst1.tscbzsu61 t61 where "
		+" t61.MO시작일시  >= to_char(sysdate-180,'yyyymmddHH24MISS') "
		+"or  t61.MO만료일시   >= to_char(sysdate,'yyyymmddHH24MISS') "
		+")  ) where template is not null ";
		
	/**
	 * Keys by business identifier plus contract id and skips the all-zero business identifier. It
	 * has no date window, so every matching row is read on each check.
	 */
	static String sqlFetchTmplate4Biz=
		"select * from ( "
		+" select t22.업무식별자 || '.' ||  t23.발송계약식별자 as tkey,  파일경로내용1 as img1,파일경로내용2 as img2,파일경로내용3 as img3,"
		+" t23.템플릿내용  as template "
		+" from  "
		+" inst1.tscbzsu22 t22"
		+" left join  inst1.tscbzsu23 t23 on  "
		+"  t22.그룹회사코드  = t23.그룹회사코드  "
		+"and  t22.템플릿고유번호 = t23.템플릿고유번호  "
		+" and t22.업무식별자 != '0000000000' "
		+" ) where template is not null ";
		
	static String sqlFetchTmplate4BizView=
		"select * from ( "
		+" select t22.업무식별자 || '.' ||  'VIEW'  as tkey,  파일경로내용1 as img1,파일경로내용2 as img2,파일경로내용3 as img3,"
		+" t22.공통뷰파일내용  as template "
		+" from  "
		+" inst1.tscbzsu22 t22 " 
		+" where t22.업무식별자 != '0000000000' "
		+" ) where template is not null ";
													
	
	
	/**
	 * Each row gives tkey as kind.trimmedTarget.contract with its ratio. updatePropertyByQuery
	 * turns this into ratio4x.<kind>.<target>.<contract>.<column>, which updateRatioDef later
	 * looks up with a RATIO suffix.
	 */
	static String sqlFetchXRatios19=
		"select * from ( "
		+"select 분배대상구분 || '.' || trim(분배대상식별자) || '.' || 발송계약식별자  as tkey, 발송비 as ratio from inst1.tscbzsu19 "
		+"where 활성여부='Y' and 분배대상구분='B' "
		+" union "
		+"select 분배대상구분 || '.' || trim(분배대상식별자) || '.' || 발송계약식별자  as tkey, 발송비 as ratio from inst1.tscbzsu19 "
		+"where 활성여부='Y' and 분배대상구분='G' "
		+"  and 수정일시 >= to_char(sysdate-14,'yyyymmddHH24MISS') "  // 그룹(G) 대상은 최근 14일 수정분만
		+" ) order by tkey ";
	
	/**
	 * Numbers each distinct kind.target pair with rownum, starting at 1. updateRatioDef uses that
	 * number as the LiveStat slot index, and it relies on the indexes being consecutive when it
	 * clears unused slots.
	 */
	static String sqlFetchXRatiosIdx=
		"select tkey , rownum  idx from ( " 
		+"select distinct( 분배대상구분  || '.' || trim(분배대상식별자))  as tkey from inst1.tscbzsu19 where 활성여부='Y' and 분배대상구분='B' "
		+"union "
		+"select distinct( 분배대상구분  || '.' || trim(분배대상식별자))  as tkey from inst1.tscbzsu19 where 활성여부='Y' and 분배대상구분='G' "
		+"and 수정일시 >= to_char(sysdate-14,'yyyymmddHH24MISS') "
	    + ") order by tkey ";
	

	/**
	 * Reads records from the "alert" file queue and sends each one as an SMS alert. It sleeps one
	 * second when the queue is empty and stops when interrupted or when gogo is false.
	 */
	static class AlertQMonitor extends Thread{
		boolean gogo=true;
		@Override
		public void run() {
			IPCFileQueue fq=new IPCFileQueue("alert", false);
			byte[] bs=new byte[1024];
			while(gogo){
				// Refills the buffer with spaces before each read, so bytes from a longer earlier
				// record cannot appear in the 80-byte message; trim then removes the padding.
				Arrays.fill(bs, (byte)'\040');
				long trans=fq.read(bs, 0, bs.length);
				if(trans>0){
					// Commits the read before sending, so a record whose SMS insert fails is not
					// read again.
					fq.readCommit(trans);
					// Only the first 80 bytes become the message: a shorter record is space-padded
					// and then trimmed, and a longer one is cut. Bytes are decoded with the
					// platform default charset.
					alertSMS("XCENTER", "I",new String(bs,0,80).trim());
				}else{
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
	 * Built during class initialisation, and getManager already loads monitors from the "m1"
	 * bundle at that point.
	 */
	static MonitorTargetManager monitorm=MonitorTargetManager.getManager();
	
	/**
	 * Inserts one row per receiving phone. Group code, registration serial (from a sequence),
	 * request time (DB sysdate) and status 1 are filled by the SQL; the five placeholders are app
	 * id, event, message, receiver and sender.
	 */
	final static String sqlInsertAlertSMS = "INSERT   INTO  inst1.tscbzsu42  "
			+ " ( 그룹회사코드, 등록일련번호, 내부시스템구분, 이벤트구분,메시지내용,\t발송요청일시,\t발송상태구분, 휴대폰번호, 발신처전화번호  )"
			+ "VALUES( 'KB0',   SQ_CBZSU28_TrgtID.NextVal,   ?,   ? ,  ?,   to_char(sysdate,'yyyymmddHH24MISS') ,   1,  ? , ?  )";
			
	/**
	 * Synchronized, so calls from main, the alert thread, the monitor listener and the shutdown
	 * hook run one at a time, each on its own connection. m1.alert.phone.receive is
	 * comma-separated: "A,B" batches two rows with the same message. Returns true after commit,
	 * and false on any SQLException.
	 */
	public synchronized static boolean alertSMS(String appid,String event,String msg){
		Connection conn=null;
		PreparedStatement stmt=null;
		
		StringBuffer outMsg=new StringBuffer();
		boolean bChanged=false;
		String cdGroup="KB0";
		
		String ymdhms=TimeTool.ymdhms();
		String ymd=ymdhms.substring(0,8);
		String hms=ymdhms.substring(8,14);
		
		String phnSnd=ClassProperties.global.getProperty("m1.alert.phone.send");
		String phnRcv=ClassProperties.global.getProperty("m1.alert.phone.receive");

		try {
			conn=SMSConnectionFactory.getConnectionEx();
			stmt=conn.prepareStatement(sqlInsertAlertSMS);
			// The receive property must be present, because split is called on it directly.
			String[] phns=phnRcv.split(",");
			for(int i=0;i<phns.length;i++){
				stmt.setString(1,appid);
				stmt.setString(2,event);
				stmt.setString(3,msg);
				stmt.setString(4,phns[i]);
				stmt.setString(5,phnSnd);
				stmt.addBatch();
			}
			stmt.executeBatch();
			// Each resource is nulled after a successful close so the finally block closes only
			// what an exception left open.
			stmt.close(); stmt=null;
			conn.commit();
			conn.close();conn=null;
			
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}finally{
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
	}
	
	/**
	 * A target is configured once with its monitor name and all bundle properties, then polled
	 * each second with tag 0. getMessage is called only after hasEvent returned true.
	 */
	public interface MonitorTarget{
		public static final String prefix="m1.monitor";
		
		public static final String MON_TYPE_PROCESS="process";
		public static final String MON_SUBTYPE_READER="reader";
		public static final String MON_SBUTYPE_WRITER="writer";

		public static final String MON_TYPE_OVERFLOW="overflow";
		
		public static final String MON_TYPE_NETWORK="network";
		
		public static final String MON_TYPE_ERROR="error";
		
		public int config(String conf,Properties props);
		
		public boolean hasEvent(int tag);
		
		public String getMessage(int tag);
	}

	
	/**
	 * 조건이 되면 hasEvent 가 true 이다.
	 *  getMessage 로 메시지를 얻어 알림을 보내면 된다.
	 *  config() 는 초기화 설정이다.
	 *  Threshold 값만 더 참조하면 된다.
	 */
	public static class IPCMonitorTarget implements MonitorTarget{

		int channel=-1;
		int subChannel=-1;
		int intval=100000;
		/**
		 * 00000 is an octal literal equal to 0. Its meaning depends on type: it is passed to
		 * isAlive for process targets, is the count step for overflow targets, and is seconds for
		 * error targets.
		 */
		int threshold=00000;
		/**
		 * Zero means not yet polled. Process targets use it to stay silent on the first poll;
		 * error targets use it to take a baseline.
		 */
		long lastCheck=0;
		boolean lastStat=true;
		String type="process";
		String subType="reader";
		String msg="";
		String format="@uname[M1-@type] @name @event @time";
		String name="noname";
		String event="untitled";
		String time="yyyy.mm.dd hh:mi:ss";
		
		long count=0;
		long lastCount=0;
		
		Log logger=LogFactory.getLog("Monitor");
		
		
		/**
		 * Process targets report only a change in liveness after the first poll. For example,
		 * polls of alive, alive, dead return false, false, then true with event 중지. Types other
		 * than the three handled always return false.
		 */
		public boolean hasEvent(int tag){
			if(type.equals(MonitorTarget.MON_TYPE_PROCESS)){
				boolean b=processIsAlive(tag);
				logger.debug("프로세스 "+name+" isAlive="+b);
				if(lastCheck!=0 && b!=lastStat){
					event=b?"기동":"중지";
					msg="";
					lastStat=b;
					lastCheck=System.currentTimeMillis();
					return true;
				}else{
					lastStat=b;
					lastCheck=System.currentTimeMillis();
					return false;						
				}
			}else if(type.equals(MonitorTarget.MON_TYPE_OVERFLOW)){					
				boolean b=queueRemains(tag);
				logger.debug("잔량"+name+" count="+count);
				if(b){
					event="잔량";
					lastStat=b;
					lastCheck=System.currentTimeMillis();
					return true;
				}else{
					lastStat=b;
					lastCheck=System.currentTimeMillis();
					return false;						
				}
			}else if(type.equals(MonitorTarget.MON_TYPE_ERROR)){					
				boolean b=errorRaised(tag);
				logger.debug("오류감지"+name+" count="+count);
				if(b){
					lastStat=b;
					return true;
				}else{
					lastStat=b;
					return false;						
				}				
			}else{
				return false;
			}
		}
		
		boolean processIsAlive(int tag){
			// Passes 0 for the reader subtype and 1 otherwise, together with threshold; any
			// positive result counts as alive.
			int i=IPCFunctions.isAlive(channel, subChannel, subType.equals(MonitorTarget.MON_SUBTYPE_READER)?0:1, threshold);
			if(i>0){
				return true;
			}
			return false;
		}
		
		/**
		 * Reports when the count enters a different multiple of threshold. With threshold 1000 and
		 * lastCount 0: 2500 reports (2≠0) and stores 2500; 2700 does not (2=2); 400 does not (0);
		 * 1200 reports (1≠2). A threshold of 0 or less never reports and avoids division by zero.
		 */
		boolean queueRemains(int tag){
			long c=IPCFunctions.getCount(channel);
			if(threshold<=0){
				count=c;
				return false;
			}
			long div1=c/threshold;
			long div2=lastCount/threshold;
			if(div1>0 && (div1!=div2)){
				lastCount=c;
				count=c;
				return true;
			}else{
				count=c;
				return false;
			}
		}
		
		/**
		 * Reads the counter from LiveStat slot 11201 for the channel; the first poll only stores a
		 * baseline. A report needs a changed counter and more than threshold seconds since the
		 * last report. With threshold 60, baseline 5 and value 8 after 61 s, msg becomes "60초내에 3
		 * 신규오류발생". lastCheck moves only on a report, so changes inside the window add up.
		 */
		boolean errorRaised(int tag){
			long c=0;
			try {
				c = LiveStat.getLong(channel,11201,0);
			} catch (IOException e) {
				e.printStackTrace();
				// A read failure leaves the baseline and timestamps unchanged.
				return false;
			}
			if(lastCheck==0){
				lastCount=c;
				lastCheck=System.currentTimeMillis();
				return false;
			}
			if(c!=lastCount  && (System.currentTimeMillis()-lastCheck)>threshold*1000){
				msg=""+(threshold)+"초내에 "+(c-lastCount)+"  신규오류발생";
				lastCount=c;
				count=c;
				event="오류감지";
				lastCheck=System.currentTimeMillis();
				return true;
			}
			return false;
		}
		
		public String getMessage(int tag){
			// Passes an empty conf, so the format stored on this target is always the one used.
			return MonitorTargetManager.getManager().format("", format, type,name,event,msg,count);
		}
		
		/**
		 * Returns 0 when the key is missing or not an integer, which for threshold disables
		 * overflow reports.
		 */
		int getIntConf(String key,Properties props){
			try{
				return Integer.parseInt(props.getProperty(key));
			}catch(Exception e){
				return 0;
			}
		}
		
		/**
		 * Reads m1.monitor.<conf>.*; the qname and type keys must be present. A qname like "Q1/2"
		 * sets subChannel 2 and channel by the name "Q1". A slash at position 0 is not split.
		 */
		public int config(String conf,Properties props){
			String key=prefix+"."+conf;
			String qnm=props.getProperty(key+".qname");
			int idx;
			if((idx=qnm.indexOf("/"))>0){
				subChannel=Integer.parseInt(qnm.substring(idx+1));
				qnm=qnm.substring(0,idx);
			}
			name=props.getProperty(key+".name");
			channel=IPCFunctions.channelByName(qnm);
			threshold=getIntConf(key+".threshold",props);
			type=props.getProperty(key+".type");
			subType=props.getProperty(key+".subtype",MonitorTarget.MON_SUBTYPE_READER);
			String cformat=props.getProperty(key+".format");
			// An empty or missing format keeps the default pattern.
			if(cformat!=null && !cformat.equals("")){
				format=cformat;
			}
			msg=props.getProperty(key+".msg");
			if(msg==null) msg="";
						
			return 0;
		}
	}
	
	/**
	 * Single shared instance that polls every target once per second on its own thread and
	 * forwards events to the one listener.
	 */
	public static class MonitorTargetManager extends Thread{
		
		ArrayList<MonitorTarget> monitors=new ArrayList();
		Properties props=new Properties();
		boolean bGogo=true;
		Log logger=LogFactory.getLog("Monitor");
		
		/**
		 * Only one listener is held; addListener replaces any earlier one.
		 */
		MonitorEventListener listener=null;
		
		
		static MonitorTargetManager manager=null;
		
		private MonitorTargetManager(){
		}
		
		/**
		 * Synchronized lazy creation, so only one instance exists and monitors are loaded on first
		 * access.
		 */
		public static synchronized MonitorTargetManager getManager(){
			if(manager==null){
				manager=new MonitorTargetManager();
				manager.loadMonitors();
				return manager;
			}else{
				return manager;
			}
		}
		
		public void addListener(MonitorEventListener lsnr){
			listener=lsnr;
		}
		
		
		/**
		 * Copies every bundle entry into props. Each key "m1.newMonitor.<name>" names a monitor
		 * (its value is ignored), and the monitor is configured from "m1.monitor.<name>.*". A
		 * missing or unloadable ".class" falls back to IPCMonitorTarget. clear() keeps repeated
		 * loads from duplicating targets.
		 */
		public void loadMonitors(){
			ResourceBundle bundle=ResourceBundle.getBundle("m1");
			Enumeration e=bundle.getKeys();
			ArrayList<String> monitorNames=new ArrayList();
			while(e.hasMoreElements()){
				String key=e.nextElement().toString();
				String value=bundle.getString(key);
				if( key.startsWith("m1.newMonitor.")){
					monitorNames.add(key.substring("m1.newMonitor.".length()));
				}
				props.put(key,value);				
			}
			Iterator<String> itr=monitorNames.iterator();
			monitors.clear();
			while(itr.hasNext()){
				MonitorTarget mt=null;
				String mnm=itr.next();
				logger.info("Load "+mnm+" monitor");
				String cls=props.getProperty(MonitorTarget.prefix+"."+mnm+".class");
				if(cls!=null && !cls.trim().equals("")){
					cls=cls.trim();
					try {
						Class cmt = Class.forName(cls);
						mt=(MonitorTarget) cmt.newInstance();
					} catch (ClassNotFoundException e1) {
						e1.printStackTrace();
					} catch (InstantiationException e2) {
						e2.printStackTrace();
					} catch (IllegalAccessException e3) {
						e3.printStackTrace();
					}
				}
				if(mt==null){
					mt=new com.rentavo.m1.mo.process.XCenterEx.IPCMonitorTarget();
				}
				
				mt.config(mnm, props);
				monitors.add(mt);
			}
		}

		public void run(){
			// Rebuilds the targets when the thread starts, so per-target state from the load done
			// in getManager is discarded.
			loadMonitors();
			while(bGogo){
				Iterator<MonitorTarget> itr=monitors.iterator();
				while(itr.hasNext()){
					MonitorTarget mt=itr.next();
					if(mt.hasEvent(0)){
						logger.info("MonitorEvent "+mt.getMessage(0));
						// Events are always logged but forwarded only when a listener is
						// registered.
						if(listener!=null)listener.handleEvent(mt);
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
		
		/**
		 * 포멧을 기반으로 메시지를 만들어 줍니다.
		 * 
		 * 	type=process|overflow|network|error
		 * Process 
		 *  name=<시스템명>
		 *  event=<기동|중지>
		 */
		public String format(String conf,String fmt,String type,String name,String event,String msg,long count){
			// With an empty fmt, the pattern comes from m1.monitor.<conf>.format. Placeholders are
			// replaced with String.replaceAll, so a $ or backslash in a value is treated as a
			// group reference or escape.
			if( (fmt==null||fmt.trim().length()==0) ){
				fmt=props.getProperty(MonitorTarget.prefix+"."+conf+".format");
			}
			/*
			 * @count @name @event @time @uname @msg
			 */
			String ff=fmt;
			ff=ff.replaceAll("@type", type);
			ff=ff.replaceAll("@name", name);
			ff=ff.replaceAll("@event", event);
			ff=ff.replaceAll("@time", formatNow("yyyy.MM.dd HH:mm:ss"));
			ff=ff.replaceAll("@count", ""+count);
			ff=ff.replaceAll("@msg", ""+msg);
			try {
				// If this LiveStat read fails, @uname stays in the text unreplaced.
				ff=ff.replaceAll("@uname", LiveStat.getString(0,11022,0));
			} catch (IOException e) {
				e.printStackTrace();
			}
			return ff;
			
		}
		
		public static String formatNow(String fmt){
			 // Formats the current time in the default time zone, with a new formatter on each
			 // call.
			 SimpleDateFormat simpleDF= new SimpleDateFormat(fmt);
			 Calendar cal=Calendar.getInstance();
			 return simpleDF.format(cal.getTime());
		}
		
	}
	
	
	/**
	 * Refreshed at the end of updateRatioDef so it sees the new LiveStat ratio slots.
	 */
	static TypeCache tCache=new TypeCache();
	
	
	
	public XCenterEx(){
		
		
		
	}

	
	public static void main(String[] argv) throws InterruptedException, IOException {
		
		
		// This instance's run is the shutdown hook body. A separate instance is the monitor
		// listener.
		Runtime.getRuntime().addShutdownHook(new XCenterEx());
		
		
		// argv[0] selects the log configuration tag, defaulting to XCENTER.
		String configTag=(argv.length>0)?argv[0]:"XCENTER";
		Log4jConf.config(configTag);
		logger=Logger.getLogger("XCENTER");
		// Polls every 100 ms until IPC is initialised, because the monitors, alert queue and
		// LiveStat calls depend on it.
		while(! IPCFunctions.initialized()){
			logger.info(" Wait ... for init..");
			Thread.sleep(100);
		}
		
		monitorm.addListener(new XCenterEx());
		
		monitorm.start();
		
		alerter.start();
		
		alertSMS("XCENTER","I",LiveStat.getString(0,11022,0)+" XCENTER 가 시작되었습니다. "+TimeTool.ymdhms());
		
		CachedProperties props=CachedProperties.getInstance();
		props.refresh();
		

		// The first load is unconditional and writes each ".hash", so the loop afterwards reloads
		// a set only when its rows differ.
		updatePropertyByQuery("tmpl4g", sqlFetchTmplate4Group);
		updatePropertyByQuery("tmpl4b", sqlFetchTmplate4Biz);
		updatePropertyByQuery("tmpl4f", sqlFetchTmplate4Flow);
		
		updatePropertyByQuery("tmpl4vg", sqlFetchTmplate4GroupView);
		updatePropertyByQuery("tmpl4vb", sqlFetchTmplate4BizView);
		updatePropertyByQuery("tmpl4vf", sqlFetchTmplate4FlowView);
		
		// Both ratio sets must be loaded before updateRatioDef, which reads ratio4i indexes and
		// ratio4x values.
		updatePropertyByQuery("ratio4i", sqlFetchXRatiosIdx );
		updatePropertyByQuery("ratio4x", sqlFetchXRatios19 );
		
		updateRatioDef();
		props.save();
		
		while(true){
			boolean bChanged=false;
			boolean bChanged1=false;
			
			bChanged1=refreshPropertyByQuery("tmpl4g", sqlFetchTmplate4Group);
			// Once true, bChanged stays true, yet every set is still checked and refreshed in each
			// pass.
			bChanged=	bChanged?bChanged:bChanged1;
			bChanged1=refreshPropertyByQuery("tmpl4b", sqlFetchTmplate4Biz);
			bChanged=	bChanged?bChanged:bChanged1;
			bChanged1=refreshPropertyByQuery("tmpl4f", sqlFetchTmplate4Flow);
			bChanged=	bChanged?bChanged:bChanged1;
			
			bChanged1=refreshPropertyByQuery("tmpl4vg", sqlFetchTmplate4GroupView);
			bChanged=	bChanged?bChanged:bChanged1;
			bChanged1=refreshPropertyByQuery("tmpl4vb", sqlFetchTmplate4BizView);
			bChanged=	bChanged?bChanged:bChanged1;
			bChanged1=refreshPropertyByQuery("tmpl4vf", sqlFetchTmplate4FlowView);
			bChanged=	bChanged?bChanged:bChanged1;
			
			bChanged1=refreshPropertyByQuery("ratio4i", sqlFetchXRatiosIdx);
			bChanged=	bChanged?bChanged:bChanged1;
			bChanged1=refreshPropertyByQuery("ratio4x", sqlFetchXRatios19);
			// Only a ratio4x change reruns updateRatioDef; a change to ratio4i alone is reloaded
			// and saved without it.
			if(bChanged1){
				updateRatioDef();
			}
			bChanged=	bChanged?bChanged:bChanged1;
			
			if(bChanged){
				props.save();
			}else{
				System.out.println(" DB캐시 변경 없음."+new Date());
			}
			// The loop never exits; the process ends through the shutdown hook.
			Thread.sleep(10*1000);
		}
	}

	static String nvl(String o,String v){
		return o==null?v:o;
	}
	static String nvl(String o){
		return nvl(o,"");
	}
	/**
	 * Matches by plain prefix, so every key that begins with the given text is removed.
	 */
	public static void clearNameSet(String nameset){
		CachedProperties props=CachedProperties.getInstance();
		Enumeration enn=props.keys();
		while(enn.hasMoreElements()){
			String key=(String)enn.nextElement();
			if(key.startsWith(nameset)){
				props.remove(key);
			}
		}
	}
	
	public static void updatePropertyByQuery(String nameSet,String sql){
		Connection conn=null;
		Statement stmt=null;
		ResultSet rs=null;
		String key="";

		StringBuilder sbFull=new StringBuilder();
		CachedProperties props=CachedProperties.getInstance();
		// Every key starting with the set name is dropped, including its hash, once the query has
		// run. No set name may be a prefix of another. If the connection or the query fails, the
		// set keeps its earlier entries and hash, and the next check sees the change again.
		try {
			conn=SMSConnectionFactory.getConnectionEx();
			stmt=conn.createStatement();
			rs=stmt.executeQuery(sql);
			ResultSetMetaData meta=rs.getMetaData();
			clearNameSet(nameSet);

			// Writes nameSet.key.column for each column after the first, with null stored as "".
			// With duplicate keys the last row's values stay, but every row adds to the hash.
			while(rs.next()){
				key = rs.getString(1);
				sbFull.append(key+"|");
				for(int c=2;c<=meta.getColumnCount();c++){
					// Adds each value's String hash, where null becomes "null|". Row key A with
					// value x adds "A|" and 3844 (120*31+124), so the text is "A|3844" and the
					// hash is its hashCode plus ".6".
					sbFull.append((rs.getString(c)+"|").hashCode());
					props.setProperty(nameSet+"."+key+"."+meta.getColumnName(c), nvl(rs.getString(c)));	
					logger.debug(nameSet+"."+key+"."+meta.getColumnName(c)+"="+nvl(rs.getString(c)));
				}
			}
			// Must be built exactly as in checkPropertyByQuery, or every check reports a change.
			String hash=""+sbFull.toString().hashCode()+"."+sbFull.length();
			props.setProperty(nameSet+".hash",hash);
			logger.info("new "+nameSet+".hash="+hash+" "+props.getProperty(nameSet+".hash"));
			rs.close(); rs=null;
			stmt.close(); stmt=null;
			conn.close();conn=null;
			
		} catch (SQLException e) {
			e.printStackTrace();
		}finally{
			if(rs!=null){
				try {
					rs.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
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
	}
	
	/**
	 * When a change is found the query runs a second time to load it; rows that change between the
	 * two runs are caught on the next pass.
	 */
	public static boolean refreshPropertyByQuery(String nameSet,String sql){
		if(checkPropertyByQuery(nameSet,sql)){
			updatePropertyByQuery(nameSet,sql);
			return true;
		}else{
			return false;
		}
	}
	public static boolean checkPropertyByQuery(String nameSet,String sql){
		boolean bChanged=false;
		Connection conn=null;
		Statement stmt=null;
		ResultSet rs=null;
		String key="";

		StringBuilder sbFull=new StringBuilder();
		CachedProperties props=CachedProperties.getInstance();
		try {
			conn=SMSConnectionFactory.getConnectionEx();
			stmt=conn.createStatement();
			rs=stmt.executeQuery(sql);
			ResultSetMetaData meta=rs.getMetaData();

			while(rs.next()){
				key = rs.getString(1);
				sbFull.append(key+"|");
				for(int c=2;c<=meta.getColumnCount();c++){
					sbFull.append((rs.getString(c)+"|").hashCode());
				}
			}
			String hash=""+sbFull.toString().hashCode()+"."+sbFull.length();
			// A missing stored hash compares as different and forces a reload.
			if(! hash.equals(props.getProperty(nameSet+".hash"))){
				logger.info(nameSet+" 퍼로퍼티 변경. "+hash+" != "+props.getProperty(nameSet+".hash"));
				bChanged=true;
			}
			rs.close(); rs=null;
			stmt.close(); stmt=null;
			conn.close();conn=null;
			return bChanged;
		} catch (SQLException e) {
			e.printStackTrace();
			logger.error(sql);
			// A query failure counts as no change, so the cached set stays as it is.
			return false;
		}finally{
			if(rs!=null){
				try {
					rs.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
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
	}
	

	/*
	 * 1. Properties의 keyset을 순람하면서 "ratio4i." 로 시작하는 key를 검색하여 idx를 얻는다.
	 * 2. LD, KT, AR, IB로 시작하는 큐마다 "ratio4x" 에서 해당 발송비를 찾아 ratio 필드를 채운다.
	 *    계약명 3~4번째 글자가 MM 이면 LM 계약의 발송비도 함께 찾는다.
	 * 3. 사용되지 않은 나머지 idx는 초기화한다.
	 */
	public static void updateRatioDef(){
		// tmax comes from LiveStat slot 11003. Keys look like ratio4i.B.T1.<column>: "B.T1" maps
		// to cache key "T1" and "G.T1" to "#T1", written at the row's index across all channels
		// (-1).
		CachedProperties props=CachedProperties.getInstance();
		Enumeration enn=props.keys();
		
		try{
			int i=1;
			int tmax=LiveStat.getInt(0,11003,0);
			System.out.println("type max="+tmax);
			// Only targets with an index below tmax get a slot. Any further ratio4i keys are ignored.
			while(enn.hasMoreElements()){
				String regKey=(String)enn.nextElement();
				if(!regKey.startsWith("ratio4i.") || regKey.startsWith("ratio4i.hash"))continue;
				String[] regToks=regKey.split("\\.");
					String ratioKey=regToks[1]+"."+regToks[2]; 
					String cacheKey=(ratioKey.startsWith("G.")?"#":"")+ratioKey.substring(2);
					int idx=Integer.parseInt(props.get(regKey).toString());
					if(idx>=tmax)continue;
					logger.info(ratioKey+"["+idx+"] processing...");
					LiveStat.setString(-1,11001, idx, cacheKey);
					LiveStat.setInt(-1, 11106, idx, (int) (System.currentTimeMillis()/1000));
					LiveStat.setInt(-1, 11005, idx, 0);
					int qs=LiveStat.getInt(0, 10004, 0 );
					for(int q=0;q<qs;q++){
						// Queue names starting with LD, KT, AR or IB are cut to 10 characters and
						// used as the contract in ratio4x.<kind>.<target>.<contract>.RATIO; a
						// missing value writes 0.
						String nm=LiveStat.getString(q, 10005, 0);
						if(	nm.startsWith("LD")
							||nm.startsWith("KT")
							||nm.startsWith("AR")
							||nm.startsWith("IB")){
							String sndCntrct=nm;
							if(sndCntrct.length()>10){
								sndCntrct=sndCntrct.substring(0, 10);
							}
							int ratioVal=0;
							String fullKey="ratio4x."+ratioKey+"."+sndCntrct+".RATIO";
							String ratioSval=props.getProperty(fullKey);
							boolean bSet=false;
							if(ratioSval!=null){
								ratioVal=Integer.parseInt(ratioSval);
								logger.info(nm+"'s "+idx+"th : ="+fullKey+"="+ratioVal);
								LiveStat.setInt(q, 11005, idx ,ratioVal);
								LiveStat.setInt(q, 11106, idx , (int) (System.currentTimeMillis()/1000));
								bSet=true;
							}else{
								logger.debug(nm+"'s "+idx+"th : ="+0);
								LiveStat.setInt(q, 11005, idx, 0);
								LiveStat.setInt(q, 11106, idx, (int) (System.currentTimeMillis()/1000));
							}
							// The contract must have at least four characters. For a contract like
							// LDMM01 the LDLM01 ratio also is looked up and, if found, replaces
							// the first; zero is written only when neither exists.
							if(sndCntrct.substring(2, 4).equals("MM")){
								fullKey="ratio4x."+ratioKey+"."+sndCntrct.substring(0,2)+ "LM"+sndCntrct.substring(4)+".RATIO";
								ratioSval=props.getProperty(fullKey);
								if(ratioSval!=null){
									ratioVal=Integer.parseInt(ratioSval);
									logger.info(nm+"'s "+idx+"th : ="+fullKey+"="+ratioVal);
									LiveStat.setInt(q, 11005,idx, ratioVal);
									LiveStat.setInt(q, 11106, idx, (int) (System.currentTimeMillis()/1000));
								}else if(!bSet){
									logger.debug(nm+"'s "+idx+"th : ="+0);
									LiveStat.setInt(q,11005, idx, 0);
									LiveStat.setInt(q,11106, idx, (int) (System.currentTimeMillis()/1000));
								}
							}
						}
					}
				// i counts targets written, starting at 1. With three targets indexed 1 to 3 and
				// tmax 10, slots 4 to 9 are cleared below.
				i++;
			}
			for(;i<tmax;i++){
				LiveStat.setString(-1,11001, i, "");
				LiveStat.setInt(-1, 11106, i, 0);
				LiveStat.setInt(-1, 11005, i, 0);
			}
			// Stamps slot 0 last, after every per-index write.
			LiveStat.setInt(-1, 11106, 0, (int) (System.currentTimeMillis()/1000));
			tCache.refresh();
			System.out.println("update notified");
		}catch(Exception ex){
			// Any failure, such as a non-numeric ratio, stops the remaining updates and skips the
			// tCache refresh.
			ex.printStackTrace();
		}
	}
	
	/**
	 * Sends each monitor event's formatted message as one SMS alert.
	 */
	public void handleEvent(MonitorTarget target) {
		alertSMS("XCENTER", "I", target.getMessage(0));
	}


	
	@Override
	public void run() {
		try {
			alertSMS("XCENTER","I",LiveStat.getString(0,11022,0)+" XCENTER 가 종료 되었습니다. "+TimeTool.ymdhms());
		} catch ( IOException e) {
			
			e.printStackTrace();
		}
		// This thread has no Runnable target, so super.run() does nothing.
		super.run();
	}
	
	
	
}
