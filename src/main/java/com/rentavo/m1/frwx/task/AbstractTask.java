/*
 * Runs a configurable worker loop on its own thread. Subclasses supply init, doTask, idle and
 * close. run calls init once, then repeatedly calls doTask inside the configured time window. The
 * integer doTask returns picks the next step: positive counts are added to a running total and
 * followed by a pause, zero means no data and leads to a longer idle wait, and the negative
 * constants below resume, finish, retry or end the loop. Settings are read through ClassProperties
 * under the config tag. Helpers build an active/standby SQL statement, write prefixed log lines
 * and open JDBC connections.
 */
package com.rentavo.m1.frwx.task;

import com.rentavo.m1.db.SMSConnectionFactory;
import com.rentavo.m1.ipc.IPCAlert;
import com.rentavo.m1.ipc.LiveStat;
import com.rentavo.m1.util.ClassProperties;
import com.rentavo.m1.util.TimeTool;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public abstract class AbstractTask implements Runnable {
	/**
	 * Any value of m1.ftl.debugger other than "off" turns debugging on; an unset property counts
	 * as "off".
	 */
	protected boolean debugging = !System.getProperty("m1.ftl.debugger", "off")
            .equals("off");
    protected ClassProperties cprops = null;
    /**
     * Milliseconds the loop waits after doTask returns 0, in slices of at most 1000 ms with an
     * idle call before each slice.
     */
    protected long waitOnNoData = 5000;
    /**
     * Milliseconds the loop pauses after doTask returns a positive count; 0 or less means no
     * pause.
     */
    protected long interval = 1000;
    private long timeCheckInterval = 5000;
    protected int countFetch = 1;
    
    protected int tpsMax = 0;
    protected int tpsMin = 0;

    TPSController tpsc = new TPSController();
    
    /**
     * When positive, the loop stops once the running total of doTask results reaches this value.
     */
    protected long countDoMax = 0;

    protected int waitOnError = 5000;
    protected boolean bTerminateOnError = true;

    private String startTime = null, endTime = null;

    private String configTag = null;
    private Logger logger = null;

    protected String moduleName = "";
    protected String logCaption = "";
    private volatile boolean bStop = false;
    private boolean bStopped = false;
    protected String dataSourceName = "";

    /**
     * doTask return codes; positive values are processed counts and 0 means there was no data.
     */
    public static final int FINISHED = -300;
    public static final int IGNORE = -301;
    public static final int RESUMENEXT = -302;
    public static final int RETRYONMAPPINGERROR = -303;
    
    /**
     * Replaces the four characters at indexes 3 to 6 with asterisks; for example "0101234567"
     * becomes "010****567" and "abcdefg" becomes "abc****". Strings shorter than 7 are returned
     * unchanged, and a null src throws.
     */
    public static String mask(String src) {
    	if(src.length() >= 7) {
    		return src.substring(0,3)+"****"+src.substring(7);
    	}
    	return src;
    }
    
    public String nvl(String v) {
    	return nvl(v,"");
    }
    public String nvl(String v,String defaultval) {
    	return v==null?defaultval:v;
    }

    private long taskThreshold = 0;
  
    /**
     * Holds the start time of the current loop step and is reset to 0 right after doTask returns,
     * so a nonzero value means a step is in progress.
     */
    private long taskInvokeTimeMillis = 0;
    
    private boolean traceOn = true;
    
    public int checkHang = 1; 
    
    public AbstractTask() {
        if (debugging)
            ClassProperties.setDebug(true);

        logCaption = "NoConf";
    }

    /**
     * Reads each setting from the tag's properties and uses the field's current value as the
     * default. terminateOnError stays true only when it is unset or exactly "true", because the
     * read value is compared with the text of the default.
     */
    public AbstractTask(String configTag) {
        ClassProperties.setDebug(debugging);
        this.configTag = configTag;
        cprops = new ClassProperties(this, configTag);

        waitOnNoData = getProperty("waitOnNoData", 5000);
        interval = getProperty("interval", 1000);
        taskThreshold = getProperty("taskThreshold",(int) 0);
        countFetch = getProperty("countFetch", 1);
        
        tpsMax=getProperty("tpsMax",tpsMax);
        tpsMin=getProperty("tpsMin",tpsMin);
        countDoMax=getProperty("countDoMax",countDoMax);
        waitOnError = getProperty("waitOnError", waitOnError);
        bTerminateOnError = getProperty("terminateOnError",
                "" + bTerminateOnError).equals("" + bTerminateOnError);

        timeCheckInterval = getProperty("timeCheckInterval",
                (int) timeCheckInterval);

        startTime = getProperty("startTime", null);
        endTime = getProperty("endTime", null);
        dataSourceName = getProperty("dataSourceName", dataSourceName);
        
        traceOn = getProperty("traceOn", traceOn);
        
        logCaption = configTag;
    }

    public String getConfigTag() {
        return configTag;
    }

    /**
     * Set when the object is constructed, so the first markTime call measures the time since
     * construction.
     */
    long tStart = System.currentTimeMillis();

    /**
     * 마지막 markTime() 호출과의 시간차를 반환
     */
    public long markTime() {
        long t = System.currentTimeMillis();
        long itv = t - tStart;
        tStart = t;
        return itv;
    }

    public long getTaskInvokeTimeMillis() {
        return taskInvokeTimeMillis;
    }

    public void setModuleName(String mdlnm) {
        this.moduleName = mdlnm;
        logCaption = configTag + "/" + this.moduleName;
    }

    /**
     * Unlike the other overloads, creates the logger only when m1.ftl.debugger is "off". Otherwise
     * logger stays null and the log methods print to standard output.
     */
    protected void setConfig(String moduleName, long interval,
            long waitOnNoData) {
        this.moduleName = moduleName;
        String debugger = System.getProperty("m1.ftl.debugger", "off");
        if (debugger.equals("off")) {
            logger = Logger.getLogger(moduleName);
            if (logger == null) {
                logger = Logger.getRootLogger();
            }
        }
        this.waitOnNoData = waitOnNoData;
        this.interval = interval;
        logCaption = configTag + "/" + this.moduleName;
    }

    public void setConfig(String moduleName) {
        this.moduleName = moduleName;
        logger = Logger.getLogger(moduleName);
        if (logger == null) {
            logger = Logger.getRootLogger();
        }
        logCaption = configTag + "/" + this.moduleName;
    }

    protected void setConfig(String moduleName, long interval,
            long waitOnNoData, String startTime, String endTime) {
        this.moduleName = moduleName;
        logger = Logger.getLogger(moduleName);
        if (logger == null) {
            logger = Logger.getRootLogger();
        }
        this.waitOnNoData = waitOnNoData;
        this.interval = interval;
        this.startTime = startTime;
        this.endTime = endTime;
        logCaption = configTag + "/" + this.moduleName;
    }

    public abstract int idle(long mymillis);

    public abstract void init();

    public abstract void close();

    public abstract int doTask();

    public static final int HA_NOTSET=0;
    public static final int HA_ACTIVE=1;
    public static final int HA_STANDBY=2; 	

    
    /**
     * Looks up a comma-separated host list for this task's config tag. If the list is
     * "hostA,hostB" and M1_HOST is hostB, the result is HA_STANDBY. Only the first entry, after
     * trimming, counts as active. A missing environment variable or a missing list gives
     * HA_NOTSET.
     */
    protected int activeStandby() {
    	String taskName = getConfigTag();
		String myhost = System.getenv("M1_HOST");
    	String hostvs = (String)ClassProperties.global.get("M1HA.active-standby."+taskName);
		if(myhost==null || hostvs==null) {		
			return HA_NOTSET;
		} else { 
			String hosts [] = hostvs.split(",");			
			if( hosts[0].trim().equals(myhost))
				return HA_ACTIVE;
			else return HA_STANDBY;
		}
    }
      
    /**
     * Upsert that records this host as holder of the task row and refreshes its change time.
     * $TASKNAME and $HOSTNAME are filled in by activateQuery.
     */
    final static String  sqlActive = " merge into INPUMC_P.TSDMSU_HA t using dual "
     		+ " on " 
     		+ " ( t.그룹회사코드='MX1' and "
     		+ " t.태스크명 ='$TASKNAME' " 
     		+ " ) "
        	+ " when matched then update set 서버명='$HOSTNAME',"
        	+ " 최종변경일시=to_char(sysdate,'yyyymmddHH24MISS') "
        	+ " when not matched then insert (" 
        	+ " 그룹회사코드,태스크명,서버명,최종변경일시,활성화여부  ) "
        	+ "\tvalues ( 'MX1','$TASKNAME','$HOSTNAME',"
        	+ "to_char(sysdate,'yyyymmddHH24MISS'),'Y') ";		 	 
     
    /**
     * Takes over the task row only if this host already holds it or its change time is older than
     * $THRESHOLD seconds, since THRESHOLD/86400 of a day is that many seconds before sysdate.
     */
    final static String  sqlStandby = "  update INPUMC_P.TSDMSU_HA set 서버명='$HOSTNAME', "
    		+ "최종변경일시=to_char(sysdate,'yyyymmddHH24MISS')   where 그룹회사코드='MX1' and 태스크명='$TASKNAME' "
    		+ " and  (" + "\t서버명='$HOSTNAME'  or "
    		+ " 최종변경일시 < to_char(sysdate-1*$THRESHOLD*1/86400,'yyyymmddHH24MISS') ) ";
    
    
    /**
     * Returns an empty string when HA is not configured. Otherwise it uses the configured query
     * for the role, or the built-in SQL if none is set, and substitutes the placeholders. The
     * threshold defaults to "30". M1_HOST was non-null at the activeStandby check, so the host
     * substitution gets a value.
     */
    protected String activateQuery() {
    	int as = activeStandby();
    	if(as==HA_NOTSET) return "";
    	
    	// 설정된 SQL이 없으면 기본 SQL을 사용한다.
    	String sql="";    	
    	if(as==HA_ACTIVE) {     		
    		sql =(String)ClassProperties.global.get("M1HA.active-standby.query4active"); 
    		if(sql==null) sql=sqlActive;   		
    	} else {
    		sql =(String)ClassProperties.global.get("M1HA.active-standby.query4standby"); 
    		if(sql==null) sql=sqlStandby;
    	}
    	
    	String taskName = getConfigTag();
		String myhost = System.getenv("M1_HOST");
		
    	String thold = (String)ClassProperties.global.get("M1HA.active-standby.threshold");
		if(thold==null) thold="30";

		sql = sql.replace("$TASKNAME", taskName);
		sql = sql.replace("$HOSTNAME", myhost);
		sql = sql.replace("$THRESHOLD", thold);
		
    	return sql;
    }
    
    protected static boolean isWorkingTime(String start, String end) {
        return TimeTool.isInTime(start, end);
    }
    
 
    /**
     * The loop ends on stop(), on FINISHED, when countDoMax is reached, on an unhandled error
     * code, or on an interrupt during some of the waits. It sets bStopped on the way out. close is
     * not called here.
     */
    public void run() {
        ClassProperties.setDebug(debugging);
        init();
        INFO(moduleName + " initialized");
        // Uses cprops, so this requires the constructor that takes a config tag.
        cprops.silent.set(true);

        long tot = 0;
        boolean working = false;
        
        LiveStat lstat = null;
        // LiveStat is optional. If it fails, lstat stays null and statistics updates are skipped.
        // The stack trace is printed only when m1.ignore.ipc is not "true".
        try {
        	INFO("m1.ignore.ipc="+System.getProperty("m1.ignore.ipc","true"));
        	lstat = LiveStat.global();
        } catch(Exception ex) {
        	if(System.getProperty("m1.ignore.ipc","true").equals("true")) {
        	} else {
         		ex.printStackTrace();
        	} 
        	INFO("m1.ignore.ipc=true 설정에 의해, ipc 설정을 무시하고, 동작합니다.");
        }
        
        
        
        while (bStop == false) {
        	
            // Outside the start/end window the loop only sleeps for timeCheckInterval and checks
            // again. The working flag makes the start and end messages log once per transition.
            if (!isWorkingTime(startTime, endTime)) {
                if (working) {
                    INFO(" 작업완료(시간경과) ");
                    working = false;
                }
                synchronized (this) {
                    try {
                        this.wait(timeCheckInterval);
                    } catch (InterruptedException e) {
                        ERROR("대기중 INT", e);
                    }
                }
                continue;
            }
            if (!working) {
                INFO(moduleName + " 작업시작.");
                working = true;
            }

            long stamp = System.currentTimeMillis();
            
            taskInvokeTimeMillis = stamp;
            
            int ret = 0;
            // While the measured TPS is above a positive tpsMax, doTask is skipped and ret is 0,
            // so throttling falls into the no-data wait below.
            if(tpsMax>0 && tpsMax < tpsc.getTPS())  {
                ret = 0;
            	INFO("TPS초과 상태로 작업 쉼." + this.tpsc.report());
            } else {
            	ret = doTask(); 
            }
            taskInvokeTimeMillis = 0;
            long current = System.currentTimeMillis();
            // Passes one invocation plus flags for a positive and a negative result, keyed by the
            // config tag.
            if(lstat!=null)
            	lstat.update("T:"+configTag, 1,ret>0?1:0,ret<0?1:0); 
            
            if(ret>0) {
            	tpsc.addHistory(ret);
            }
            
            // A taskThreshold of 0 turns off the slow-step check. When it is positive, any step
            // longer than the threshold is logged and sent as an alert.
            if(taskThreshold>0) {
            	if((current-stamp) > taskThreshold) {
            		ERROR("실행지연 감지 "+(current-stamp)+"ms, 설정값 "+taskThreshold+"ms");
            		IPCAlert.alertWithInterval(getConfigTag(), "실행지연 감지 "+(current-stamp)+"ms, 설정값 "+taskThreshold+"ms");
            	}                
            }

            if (ret > 0) {
                tot += ret;
                if(traceOn)
                TRACE("	dotask for	"+(current - stamp)+"	affected	"+ret+"	tot=	"+tot+" tps="+this.tpsc.getTPS());

                if (countDoMax > 0 && tot >= countDoMax) {
                    INFO("지정된 건수(countDoMax=" + countDoMax
                            + ") 처리/작업 완료. ");
                    break;
                }
                if (interval > 0)
                    synchronized (this) {
                        try {
                            this.wait(interval);
                        } catch (InterruptedException e) {
                            ERROR("대기중 INT", e);
                            break;
                        }
                    }

            } else if (ret == 0) {
                // 처리할게 없으므로, 기아상태이다. 따라서 끊어서 waitOnNoData만큼 1초씩 대기하며 idle()을 호출한다.
                long t_wait = 0;
                synchronized (this) {
                    while (t_wait < waitOnNoData) {
                        idle(t_wait);
                        try {
                            this.wait(waitOnNoData < 1000 ? waitOnNoData : 1000);
                        } catch (InterruptedException e) {
                            ERROR("대기중 INT", e);
                            break;
                        }
                        t_wait += 1000;
                    }
                }
            } else if (ret == RESUMENEXT) { // -302
                continue;
            } else if (ret == IGNORE) { // -301
            	// IGNORE calls idle once and restarts at once without waiting.
            	idle(waitOnNoData);
                continue;
            } else if (ret == FINISHED) { // -300
                INFO("작업이 완료되었습니다. 작업할당=" + countDoMax + " 작업량=" + tot);
                break;
            } else if (bTerminateOnError == false
                    || ret == RETRYONMAPPINGERROR) { // -303
                if (waitOnError > 0) {
                    long t_wait = 0;
                    synchronized (this) {
                        while (t_wait < waitOnError) {
                            try {
                                INFO("RETRYONMAPPINGERROR wait for " + t_wait
                                        + "ms  upto " + waitOnError + "ms");
                                this.wait(1000);
                                t_wait += 1000;
                            } catch (InterruptedException e) {
                                ERROR("에러에 의한 대기중 오류", e);
                                break;
                            }
                        }
                    }
                }
                continue;
            } else {
                ERROR("작업 오류.(" + ret + ")");
                break;
            }
        }

        bStopped = true;
        INFO("작업중단. 스레드 중지.");
    }

    /**
     * Only sets the flag. The loop sees it at its next pass, after any current wait or doTask
     * ends, so the return value is usually false right after the first call and true once run has
     * exited.
     */
    public boolean stop() {
        bStop = true;
        return bStopped;
    }

    public String getModuleName() {
        return moduleName;
    }

    /**
     * Each log method prefixes logCaption. When no logger has been set through setConfig, it
     * prints to standard output with a NOLOGGER marker.
     */
    public void DEBUG(Object o) {
        if (logger != null)
            logger.debug("[" + logCaption + "]" + o);
        else
            System.out.println("NOLOGGER[" + logCaption + "]" + o);
    }
    /**
     * Logs at debug level, the same as DEBUG.
     */
    public void TRACE(Object o) {
        if (logger != null)
            logger.debug("[" + logCaption + "]" + o);
        else
            System.out.println("NOLOGGER[" + logCaption + "]" + o);
    }

    public void WARN(Object o) {
        if (logger != null)
            logger.warn("[" + logCaption + "]" + o);
        else
            System.out.println("NOLOGGER[" + logCaption + "]" + o);
    }

    public void ERROR(Object o) {
        if (logger != null)
            logger.error("[" + logCaption + "]" + o);
        else
            System.out.println("NOLOGGER[" + logCaption + "]" + o);
    }

    /**
     * The stdout fallback prints only the message and not the throwable.
     */
    public void ERROR(Object o, Throwable ex) {
        if (logger != null)
            logger.error("[" + logCaption + "]" + o, ex);
        else
            System.out.println("NOLOGGER[" + logCaption + "]" + o);
    }

    public void FATAL(Object o) {
        if (logger != null)
            logger.fatal("[" + logCaption + "]" + o);
        else
            System.out.println("NOLOGGER[" + logCaption + "]" + o);

    }

    public void INFO(Object o) {
        if (logger != null)
            logger.info("[" + logCaption + "]" + o);
        else
            System.out.println("NOLOGGER[" + logCaption + "]" + o);
    }

    /*
     * Configuration Access Methods
     */
    public String getProperty(String name, String defaultValue) {
        return cprops.getProperty(name, defaultValue);
    }

    public long getProperty(String name, long defaultValue) {
        return cprops.getProperty(name, defaultValue);
    }

    public int getProperty(String name, int defaultValue) {
        return cprops.getProperty(name, defaultValue);
    }

    public boolean getProperty(String name, boolean defaultValue) {
        return cprops.getProperty(name, defaultValue);
    }

    public Connection getConnection(String dataSourceName) throws SQLException {
        return SMSConnectionFactory.getConnectionEx(dataSourceName);
    }

    /**
     * An empty dataSourceName selects the factory's default connection; otherwise the named data
     * source is used.
     */
    public Connection getConnection() throws SQLException {
        if (dataSourceName.equals(""))
            return SMSConnectionFactory.getConnectionEx();
        else
            return SMSConnectionFactory.getConnectionEx(dataSourceName);
    }
}
