/*
 * Runs background workers that call doTask over and over on their own thread and pause between
 * calls according to its result. When startTime and endTime are set, it only works inside that
 * calendar window. Subclasses set timing through the tagged constructor, which reads properties
 * via ClassProperties, or through setConfig, which also creates the logger; run calls init once
 * and then loops. isWorkingTime and compareTime compare slash-separated time strings with the
 * current Calendar field by field. getConnection either fetches a factory connection on each call
 * or caches one direct connection, which invalidateConnection discards.
 */
package com.rentavo.m1.frwx.task;

import com.rentavo.m1.db.SMSConnectionFactory;
import com.rentavo.m1.util.ClassProperties;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Calendar;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class DataTask implements Runnable {
    /**
     * Property source keyed by configTag; only the tagged constructor sets it, and getProperty
     * depends on it.
     */
    protected ClassProperties cprops = null;

    /**
     * Pause in milliseconds after doTask reports either no data (0) or an error (negative).
     */
    private long waitOnNoData = 5 * 1000;
    /**
     * Pause in milliseconds after doTask reports a positive count.
     */
    private long interval = 1000;
    /**
     * Pause in milliseconds between window checks while outside the working window.
     */
    private long timeCheckInterval = 5000;
    /**
     * Slash-separated window bounds; while either is null, isWorkingTime returns true and the task
     * always works.
     */
    private String startTime = null;
    private String endTime = null;
    private String configTag = null;

    /**
     * Stays null until a setConfig overload runs, because neither constructor sets it, so the
     * logging helpers drop every message until then.
     */
    private Log logger = null;
    private String moduleName = "AbstractTask";
    
	/**
	 * When true, getConnection reuses the single connection held in directConn instead of asking
	 * the factory on each call.
	 */
	private boolean directConnect = false;
	private Connection directConn = null;
    
    protected void setConfig(String moduleName, long interval, long waitOnNoData) {
        this.moduleName = moduleName;
        logger = LogFactory.getLog(moduleName);
        this.waitOnNoData = waitOnNoData;
        this.interval = interval;
    }
    protected void setConfig(String moduleName) {
        this.moduleName = moduleName;
        logger = LogFactory.getLog(moduleName);
    }
    /**
     * Same as the first overload plus a working window, whose strings use the format that
     * isWorkingTime parses.
     */
    protected void setConfig(String moduleName, 
            long interval, long waitOnNoData,
            String startTime, String endTime
            ) {
        this.moduleName = moduleName;
        logger = LogFactory.getLog(moduleName);
        this.waitOnNoData = waitOnNoData;
        this.interval = interval;
        
        this.startTime = startTime;
        this.endTime = endTime;
    }
    
    /**
     * Hooks for subclasses: run calls init once before its loop and doTask on each pass, where a
     * positive return counts work done, zero means no data and a negative value an error; run does
     * not call close.
     */
    abstract void init();
    abstract void close();
    abstract int doTask();
    
    protected void setDirectConnect(boolean direct) {
    	directConnect = direct;
    }
    protected boolean getDirectConnect() {
    	return directConnect;
    }
    /**
     * In direct mode the connection is created on the first call and the same object is returned
     * until invalidateConnection, so closing it elsewhere leaves later calls with a closed
     * connection; otherwise each call fetches a connection from the factory.
     */
    protected Connection getConnection() throws SQLException {
    	if (directConnect) {
    		if (directConn == null) {
				directConn = SMSConnectionFactory.newDirectConnection();
				INFO(" NEW DIRECT CONNECTION CREATED.");
    		}
    		return directConn;

    	} else {
    		return SMSConnectionFactory.getConnectionEx();
    	}
    }
    /**
     * Closes and forgets the cached direct connection so the next getConnection opens a new one; a
     * close failure is printed and the reference is still cleared, while factory mode only logs a
     * warning.
     */
    protected void invalidateConnection() {
		if (directConnect) {
			if (directConn != null) {
				try { INFO("  DIRECT CONNECTION CLEARED."); 
				directConn.close(); } catch (SQLException e) { e.printStackTrace();}
				directConn = null;
			}
		} else {
			WARN(" THIS IS NOT A DIRECT CONNECT MODE");
		}

    }
    public static final int EVERYDAY=0;
    public static final int EVERYWEEK=0;
    public static final int EVERYMONTH=0;
    public static final int EVERYYEAR=0;

    /**
     * Indexes into the six-slot time arrays used by compareTime, from year down to second.
     */
    public static final int Y = 0;
    public static final int M = 1;
    public static final int D = 2;
    public static final int H = 3;
    public static final int m = 4;
    public static final int S = 5;
    /**
     * The index matches Calendar.DAY_OF_WEEK numbering, where SUNDAY is 1, and slot 0 is the
     * fallback for unknown names.
     */
    public static final String[] validWeek = {"", "SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT" };

    /**
     * An unknown name returns 0, which no Calendar weekday equals, so that day field compares as
     * earlier than today.
     */
    private static int parseDayOfWeek(String d) {
        for (int i=0; i< validWeek.length; i++)
            if (validWeek[i].equals(d)) return i;
        return 0;
    }
    /**
     * Compares from field down to seconds like a lexicographic order: null fields are skipped,
     * equal fields move on, and the first difference returns value minus current value, so a
     * negative result means the spec is before now and a positive one after; all equal gives 0.
     * For example {null,null,null,"05","49","00"} at 05:30:10 returns 49 - 30 = 19.
     */
    static int compareTime(String[] time, Calendar cal, int field) {
        if (field > S)
            return 0;
        if (time[field] == null)
            return compareTime(time, cal, field+1);

        int value = 0;
        boolean dayOfWeek = false;

        // A non-numeric day field is read as a weekday name and compared with DAY_OF_WEEK; any
        // other non-numeric field counts as 0.
        try {
            value = Integer.parseInt(time[field]);
        } catch (NumberFormatException e) {
            if (field == D) {
                value =parseDayOfWeek(time[field]);
                dayOfWeek = true;
            } else {
                value = 0;
            }
        }
        
        int calfield = 0;
        switch (field) {
        case Y: calfield = Calendar.YEAR; break;
        case M: calfield = Calendar.MONTH; break;
        case D: calfield = (dayOfWeek ? Calendar.DAY_OF_WEEK : Calendar.DAY_OF_MONTH); break; 
        case H: calfield = Calendar.HOUR_OF_DAY; break;
        case m: calfield = Calendar.MINUTE; break;
        case S: calfield = Calendar.SECOND; break;
        }
        int now = cal.get(calfield);
        // Calendar.MONTH is zero-based, so it is shifted to match months written as 1 to 12.
        if (field == M) now += 1;
        if (value == now) {
            return compareTime(time, cal, field+1);
        }
        return value - now;
    }
    /**
     * Tokens are right-aligned into six slots, so a short string such as "05/49/00" fills hour,
     * minute and second only; more than six tokens make the arraycopy offset negative and throw.
     */
    protected static boolean isWorkingTime(String startTime, String endTime) {
        if (startTime == null || endTime == null) return true;

        String[] stm = new String[6];
        String[] toks = startTime.split("/");
        System.arraycopy(toks, 0, stm, stm.length - toks.length, toks.length);

        String[] etm = new String[6];
        toks = endTime.split("/");
        System.arraycopy(toks, 0, etm, etm.length - toks.length, toks.length);
        
        // Empty end fields take the start's values: start "2005/11/11/00/00/00" with end
        // "05/49/00" gives an end of 2005/11/11/05/49/00.
        for (int i=0; i<stm.length; i++) {
            if (stm[i]!=null && etm[i]==null) etm[i] = stm[i];
        }
        Calendar calendar = Calendar.getInstance();
        
        // Now is inside the window when the start is at or before it and the end at or after it,
        // so both bounds are inclusive.
        if (compareTime(stm, calendar, Y) <= 0 && compareTime(etm, calendar, Y) >= 0) {
            return true;
        } else {
            return false;
        }
        
    }
    /**
     * Prints the window check and both comparisons for sample strings against the current time.
     */
    public static void main(String[] argv) {
        String s = "2005/11/11/00/00/00";
        String e = "05/49/00";
        
        Calendar c = Calendar.getInstance();
        
        System.out.println(DataTask.isWorkingTime(s, e));
        System.out.println(DataTask.compareTime(s.split("/"), c, Y));
        System.out.println(DataTask.compareTime(e.split("/"), c, Y));
    }

    /**
     * Loops without end, so the thread stops only when an exception escapes doTask or System.exit
     * runs.
     */
    public void run() {
        INFO(moduleName + " initialized");
        long tot = 0l;
        int ret = 0;
        int totalErr = 0;
        long firstErrTime =0, lastErrTime = 0;
        
        init();
        boolean working = false;
        while(true) {
            if (isWorkingTime(startTime, endTime)) {
                if (!working) {
                    INFO(moduleName + " starts to work");

                    working = true;
                }
                long stamp = System.currentTimeMillis();
                ret = doTask();
                // tot also adds negative error codes, so it is a running sum of returns and not
                // only of records.
                tot += ret;

                INFO("\t" + "dotask for\t" + (System.currentTimeMillis() - stamp)
                        + "\taffected\t" + ret + "\ttot=\t" + tot
                        + "\tpoolActive=" + SMSConnectionFactory.getNumActive()
                        + " poolIdle="+ SMSConnectionFactory.getNumIdle()
                );
                // Waiting on this object's monitor instead of sleeping lets another thread call
                // notify on it to end the pause early; an interrupt is printed and the loop goes
                // on.
                if (ret == 0) {
                    synchronized (this) {
                        try {
                            this.wait(waitOnNoData);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } else if (ret < 0) {
                    synchronized (this) {
                        try {
                            // The tenth error exits the process if less than five minutes have
                            // passed since the first, otherwise the count restarts; successful
                            // passes never reset the count.
                            totalErr++;
                            if (totalErr == 1) {
                                firstErrTime = System.currentTimeMillis();
                            } else if (totalErr >= 10) {
                                lastErrTime = System.currentTimeMillis();
                                // ten errors within five minutes terminate the process
                                if ((lastErrTime - firstErrTime) < 5*60*1000) {
                                    System.exit(0);
                                } else {
                                    totalErr = 0;
                                }
                            }
                            try {
                                this.wait(waitOnNoData);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    synchronized (this) {
                        try {
                            this.wait(interval);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                // Outside the window doTask is not called, and the window is checked again every
                // timeCheckInterval.
                if (working) {
                    INFO(moduleName + " stopped to work");
                    working = false;
                }
                synchronized (this) {
                    try {
                        this.wait(timeCheckInterval);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
    /**
     * Each helper prefixes moduleName and configTag and does nothing while logger is null.
     */
    public void DEBUG(Object o) { if (logger != null)  logger.debug(moduleName + "[" +configTag+"]" +o); }
    public void TRACE(Object o) { if (logger != null)  logger.trace(moduleName + "[" +configTag+"]" +o); }
    public void WARN(Object o) { if (logger != null)  logger.warn(moduleName + "[" +configTag+"]" +o); }
    public void ERROR(Object o) { if (logger != null)  logger.error(moduleName + "[" +configTag+"]" +o); }
    public void ERROR(Object o, Throwable e) { if (logger != null)  logger.error(moduleName + "[" +configTag+"]" +o, e); }
    public void FATAL(Object o) { if (logger != null)  logger.fatal(moduleName + "[" +configTag+"]" +o); }
    public void INFO(Object o) { if (logger != null)  logger.info(moduleName + "[" +configTag+"]" +o); }

    /**
     * Reads timing and window settings from properties under configTag and falls back to the
     * defaults shown; logger stays unset.
     */
    public DataTask(String configTag) {
        super();
        this.configTag = configTag;

        cprops = new ClassProperties(this, configTag);

        waitOnNoData = getProperty("waitOnNoData", 5 * 1000);
        interval = getProperty("interval", 1000);

        timeCheckInterval = getProperty("timeCheckInterval", 5 * 1000);
        startTime = getProperty("startTime", null);
        endTime = getProperty("endTime", null);
    }
    /**
     * cprops stays null here, so tasks built this way must be set up through setConfig rather than
     * getProperty.
     */
    public DataTask() {
        super();
    }
    String getProperty(String name, String defaultValue) {
        return cprops.getProperty(name, defaultValue);
    }
    int getProperty(String name, int defaultValue) {
        return cprops.getProperty(name, defaultValue);
    }
}
