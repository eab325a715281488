/*
 * Runs commands on a schedule read from a properties file, where each key holds a definition in
 * the form 'SEC MIN HOUR DOM MON DOW CMD'. The run loop wakes every 300 ms and reloads the file
 * when its modification time grows. It then checks every CronCommand for each second that has
 * passed since the last pass, and a match starts the command on its own thread. refresh rebuilds
 * the shared command list and doCheck walks it, both under the same lock. main either starts the
 * loop and joins it, or in RUN mode lists the entries and runs one of them at once.
 */
package com.rentavo.m1.frwx.util;

import com.rentavo.m1.util.Log4jConf;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

import org.apache.log4j.Logger;

/*
system properties

SEC MIN HOUR DOM MON DOW CMD
0   *   *    *   *   0   test
0   *   *    *   2   0   test
 */
public class Crontab extends Thread {
	/**
	 * M1 의 스케쥴러이다.
	 * 1초간격으로 각 항목을 검사하여 초,분,시,일,월,요일이 모두 일치되면 명령을 실행한다.
	 * 각 항목은 콤마로 나열하거나(1,2,3), 범위(1-5), 전체(*), 주기(*&#47;n)로 지정할 수 있다.
	 */
	static public class CronCommand{
		final int SECONDS= 0;
		final int MINUTES= 1;
		final int HOURS = 2;
		final int DAYS_MONTH = 3;
		final int MONTHS = 4;
		final int DAYS_WEEK = 5;
		final int COMMAND = 6;
		int [][] intervals = {{-1},{-1},{-1},{-1},{-1},{-1}};
		String command ="";
		String def = "";
		boolean isValid = false;
		Calendar calCheck = Calendar.getInstance();
		String name = "NONAME";
		/**
		 * 
		 * def SEC MIN HOUR DOM MON DOW CMD
		 *
		 *     0   *   *    *   *   0   test
		 *     0   *   *    *   2   0   test
		 *
		 * @param def
		 */
		CronCommand(String name,String def){
			this.name = name;
			this.def = def;
			try {
				// The limit of 7 keeps the command as one token with its inner spaces, so '0 * * *
				// * 0 ls -l /tmp' gives the command 'ls -l /tmp'; fewer than seven tokens makes
				// the entry invalid.
				String[] toks = def.split("\\s+",7);
				for(int i=0;i<toks.length && i<6;i++){
					String norm = normalizePeriod(toks[i]);
					String[] vals = norm.split(",");
					intervals[i] = new int[vals.length];
					for(int v=0;v<vals.length;v++){
						if(vals[v].startsWith("*/") && vals[v].length()>2){
							intervals[i][v]= -1*Integer.parseInt(vals[v].substring(2));
						}else{
							intervals[i][v] = vals[v].equals("*")? -1:Integer.parseInt(vals[v]);	
						}
					}
				}
				if(toks.length>6){ command = toks[6]; isValid = true;}else{isValid = false;}
			} catch (Exception ex) {
				// Any parse failure, such as a non-numeric field, marks the whole entry invalid so
				// that addSchedule skips it.
				isValid = false;
				ex.printStackTrace();
			}
		}
		
		public String getDefinition(){
			return def;
		}
		public String getCommand(){
			return command;
		}
		
		/**
		 * Expands a range into a list, so '3-6' becomes '3,4,5,6'. The range must be the whole
		 * field: '1-3,7' fails to parse and invalidates the entry, and a reversed range yields an
		 * empty string that also fails.
		 */
		public String normalizePeriod(String src){
			if(src.indexOf("-")<0){
				return src;
			}
			String[] fromTo = src.trim().split("\\-");
			int start = Integer.parseInt(fromTo[0].trim());
			int end = Integer.parseInt(fromTo[1].trim());
			String n = "";
			for(int i=start;i<=end;i++){
				n += i+(i==end?"":",");
			}
			return n;
		}
		
		public String getName(){
			return name;
		}

		
		public int checkRun(long timeInSeconds){
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(timeInSeconds*1000L);
			if(check(timeInSeconds)){
				return run(timeInSeconds);
			}
			return 0;
		}
		
		public int run(long timeInSeconds){
			logger.info("RUN.... "+def);
			// The command runs on a new thread so the scheduler loop is not held up, and run
			// returns 0 at once.
			new Thread(){
				@Override
				public void run() {
					Process p=null;
					try {
						// Runtime.exec(String) splits the command on whitespace and runs it
						// without a shell, so pipes and redirections are not interpreted.
						p=Runtime.getRuntime().exec(command);
						
						StringBuilder sb = new StringBuilder();
						String temp = null;
						BufferedReader is = new BufferedReader(new InputStreamReader(p.getInputStream()));
						while((temp = is.readLine()) != null){
							sb.append(temp).append("\n");
						}
						
						// Standard output is read to its end before standard error, and both are
						// logged together after the process ends.
						BufferedReader es = new BufferedReader(new InputStreamReader(p.getErrorStream()));
						while((temp = es.readLine()) != null){
							sb.append(temp).append("\n");
						}
						
						p.waitFor();
						logger.info("OUTPUT : " + sb);
						is.close();
						es.close();
						
					} catch (IOException e) {
						e.printStackTrace();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}finally {
						if(p != null){
							if(p.getInputStream()!=null){
								try {
									p.getInputStream().close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							if(p.getOutputStream()!=null){
								try {
									p.getOutputStream().close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							if(p.getErrorStream()!=null){
								try {
									p.getErrorStream().close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					}
					
				}
			}.start();
			
			return 0;
		}
		
		boolean check(long timeInSeconds){
			calCheck.setTimeInMillis(timeInSeconds*1000L);
			boolean matchesAnyOne = false;
			matchesAnyOne = false;
			for(int i=0;i<intervals[MONTHS].length;i++){
				// Calendar months are zero-based, hence the +1 so that the field uses 1-12.
				if(intervals[MONTHS][i]==-1 || intervals[MONTHS][i]==calCheck.get(Calendar.MONTH)+1){
					matchesAnyOne = true; break;
				}
			}
			if(matchesAnyOne==false){ return false; }
			matchesAnyOne = false;
			for(int i=0;i<intervals[DAYS_MONTH].length;i++){
				// A step matches days of the month divisible by it; the remaining fields still apply.
				if(intervals[DAYS_MONTH][i]<-1 && calCheck.get(Calendar.DAY_OF_MONTH)%(intervals[DAYS_MONTH][i]*-1)==0){
					matchesAnyOne = true; break;
				}
				if(intervals[DAYS_MONTH][i]==-1 || intervals[DAYS_MONTH][i]==calCheck.get(Calendar.DAY_OF_MONTH)){
					matchesAnyOne = true; break;
				}
			}
			if(matchesAnyOne==false){ return false; }
			
			matchesAnyOne = false;
			for(int i=0;i<intervals[DAYS_WEEK].length;i++){
				// DAY_OF_WEEK counts Sunday as 1, so the field uses 0 for Sunday through 6 for
				// Saturday.
				if(intervals[DAYS_WEEK][i]==-1 || intervals[DAYS_WEEK][i]==calCheck.get(Calendar.DAY_OF_WEEK)-1){
					matchesAnyOne = true; break;
				}
			}
			if(matchesAnyOne==false){ return false; }
			
			matchesAnyOne = false;
			for(int i=0;i<intervals[HOURS].length;i++){
				if(intervals[HOURS][i]<-1 && (calCheck.get(Calendar.HOUR_OF_DAY)%(intervals[HOURS][i]*-1)==0)){ matchesAnyOne = true; break; }				
				if(intervals[HOURS][i]==-1 || intervals[HOURS][i]==calCheck.get(Calendar.HOUR_OF_DAY)){ matchesAnyOne = true; break;}
			}
			if(matchesAnyOne==false){ return false; }
			
			matchesAnyOne = false;
			for(int i=0;i<intervals[MINUTES].length;i++){
				if(intervals[MINUTES][i]<-1 && calCheck.get(Calendar.MINUTE)%(intervals[MINUTES][i]*-1)==0 && calCheck.get(Calendar.SECOND)==0){ return true; }
				if(intervals[MINUTES][i]==-1 || intervals[MINUTES][i]==calCheck.get(Calendar.MINUTE)){matchesAnyOne = true; break;}
			}
			if(matchesAnyOne==false){ return false; }

			matchesAnyOne = false;
			for(int i=0;i<intervals[SECONDS].length;i++){
				if(intervals[SECONDS][i]<-1 && (calCheck.get(Calendar.SECOND)%(intervals[SECONDS][i]*-1)==0)){ return true; }
				if(intervals[SECONDS][i]==-1 || intervals[SECONDS][i]==calCheck.get(Calendar.SECOND)){ matchesAnyOne = true; break;}
			}
			if(matchesAnyOne==false){ return false; }
			
			
			return true;
		}
	}
	
	/**
	 * Rebuilt by refresh and walked by doCheck; both methods are synchronized so the list does not
	 * change in the middle of a walk.
	 */
	ArrayList<CronCommand> commands = new ArrayList<CronCommand>();
	String propFile = "m1crontab.properties";
	Properties props = new Properties();
	/**
	 * Modification time of the file as last loaded; the file is reloaded only when its time is
	 * newer.
	 */
	long lastModified = 0L;
	/**
	 * The epoch second most recently checked; 0 marks the first pass.
	 */
	long lastCheck = 0L;
	Calendar calendar= Calendar.getInstance();
	public boolean bStop = false;
	/**
	 * Assigned only in main, and refresh and addSchedule log through it, so it must be set before
	 * they run.
	 */
	public static Logger logger= null;
	
	/**
	 * 하위 객체별 PROPERTIES 파일 명 지정을 위해 관리되는 PROPERTIES 의 파일명을 알려주어야 한다.
	 * @param props
	 */
	public  Crontab(String props){
		setDaemon(true);
		propFile = props;
	}

	public  Crontab(){
		setDaemon(true);
		String m1home = System.getenv("M1_HOME");
		if(m1home==null || m1home.equals("")){
			m1home = System.getProperty("M1_HOME","").toString();
		}
		// The default path is M1_HOME/lib/m1crontab.properties, and the environment variable takes
		// precedence over the system property.
		propFile = m1home+File.separator+"lib"+File.separator+crontab;
	}
	
	public synchronized void refresh(String propfilePath){
		try {
			String m1host = System.getenv("M1_HOST");
			if(m1host==null || m1host.equals("")){
				m1host = System.getProperty("M1_HOST","").toString();
			}
			
			File f = new File(propfilePath);
			// Reloads only when the file has changed since the last load, then clears the list and
			// re-adds every key, so keys removed from the file stop running.
			if(f.exists() && lastModified < f.lastModified()){
				logger.info("설정변경 감지 ..."+propfilePath);
				props.clear();
				FileInputStream pf = new FileInputStream(f);
				try {
					props.load(pf);
				} finally {
					pf.close();
				}
				lastModified = f.lastModified();
				Enumeration en = props.keys();
				commands.clear();
				
				while(en.hasMoreElements()){
					String key = en.nextElement().toString().trim();
					// Keys shaped like M1_HOST.<host>.<name> load only on the matching host, so
					// 'M1_HOST.web1.backup' is skipped wherever M1_HOST is not 'web1'; all other
					// keys load on every host.
					if(key.startsWith("M1_HOST.")){
						String[] hostkeys = key.split("\\.");
						if(hostkeys.length>=2 && !hostkeys[1].equals("") && !hostkeys[1].equals(m1host)){
							continue; //다른 머신에서 실행시키는 명령키는 제외시킨다.
						}
					}
					addSchedule(key, props.getProperty(key));
				}
			}else if(f.exists()==false){
				System.out.println(f.getAbsolutePath()+" 가 존재하지 않습니다.");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public  synchronized void refresh(){
		refresh(this.propFile);
	}

	public synchronized void doCheck(long timeInSeconds){
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(timeInSeconds*1000L);
		Iterator<CronCommand> itr = commands.iterator();
		while(itr.hasNext()){
			itr.next().checkRun(timeInSeconds);
		}
	}
	
	/**
	 * 
	 * @param name
	 * @param def SEC MIN HOUR DOM MON DOW CMD
	 *
	 *            0   *   *    *   *   0   test
	 *            0   *   *    *   2   0   test
	 * @return 등록된 명령 수, 무시되면 -1
	 */
	public synchronized int addSchedule(String name,String def){
		CronCommand cc = new CronCommand(name,def);
		if(cc.isValid){
			commands.add(cc);
			logger.info("추가 "+def);
			return commands.size();
		}else{
			logger.info("무시"+def);
		}
		return -1;
	}
	
	@Override
	public  void run() {
		while(!bStop){
			calendar.setTimeInMillis(System.currentTimeMillis());
			long curCheck = calendar.getTimeInMillis()/1000L;
			// The first pass checks only the current second. Later passes check each second from
			// lastCheck+1 up to now: a pass that wakes at 103 after lastCheck 100 checks 101, 102
			// and 103, so no second is skipped.
			if(lastCheck==0){
				lastCheck = curCheck;
				doCheck(lastCheck);  //현재값 체크 
			}else if(lastCheck<curCheck){
				refresh();
				for(long i=lastCheck+1;i<=curCheck;i++){
					doCheck(i);
				}
				lastCheck = curCheck;
			}else if(lastCheck>curCheck){
				logger.info("Time변경에 의한 시간차 발생 차이="+(lastCheck-curCheck));
			}
			
			try {
				Thread.sleep(300L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	static String crontab = "m1crontab.properties";
	public static void main(String[] args) {
		Crontab ct = null;
		// In RUN mode, args[1] names the entry to run now and args[2] can override the properties
		// file; with only 'RUN', the entries are listed and nothing runs.
		if(args.length>0 && args[0].toUpperCase().equals("RUN")) {
			logger = Logger.getLogger("M1CRONTAB");
			ct = new Crontab();
			if(args.length>2){
				ct.refresh(args[2]);
			}else{
				ct.refresh();
			}
			for(int i=0;i<ct.commands.size();i++){
				CronCommand cc = ct.commands.get(i);
				System.out.println("등록정보 "+cc.getName()+"="+cc.def);
			}
			if(args.length<=1){
				return;
			}
			String tKey = args[1];
			CronCommand target = null;
			for(int i=0;i<ct.commands.size();i++){
				CronCommand cc = ct.commands.get(i);
				if(cc.getName().equals(tKey)){
					target = cc; break;
				}
			}
			if(target==null){
				System.out.println(tKey+" 에 대한 설정내용이 없습니다."); return;
			}
			
			System.out.println(tKey+" 를 실행합니다. \n명령="+target.def);
			target.run(System.currentTimeMillis());
			return;
		}
		// Otherwise args[0] is passed to Log4jConf.config, names the logger and serves as the
		// properties file path.
		Log4jConf.config(args.length>0?args[0]:"M1CRONTAB");
		logger = Logger.getLogger(args.length>0?args[0]:"M1CRONTAB");
		ct = args.length>0? new Crontab(args[0]) : new Crontab();
		ct.start();
		try {
			ct.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public ArrayList<CronCommand> getCommands() {
		return commands;
	}
}
