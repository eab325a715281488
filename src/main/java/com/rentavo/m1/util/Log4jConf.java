/*
 * Configures the log4j root logger from properties looked up under configTag. When the system
 * property m1.ftl.debugger is anything other than "off", a console appender is added at DEBUG
 * level. Otherwise a daily rolling file appender is added only if resetLog4j is true, and if it is
 * false nothing changes. Appenders are added to the root logger rather than replacing existing
 * ones, so each call adds another.
 */
package com.rentavo.m1.util;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class Log4jConf {

	/** 설정파일명을 받아서 Log4j 로그를 설정함. 디버거 모드에서는 콘솔 로그 사용이 강제됨. **/
	public static void config(String configTag) {
		ClassProperties props = new ClassProperties(new Log4jConf(), configTag);
		boolean bChange = props.getProperty("resetLog4j", false);

		// 디버거 확인(m1.ftl.debugger=on/off System property 설정) => 콘솔로그 추가
		String debugger = System.getProperty("m1.ftl.debugger", "off");
		if(!("off".equals(debugger))) {
			Logger logger = Logger.getRootLogger();
			Layout lo = new PatternLayout( props.getProperty("pattern", "%d{yyyy-MM-dd HH:mm:ss.SSS} %m%n"));
			ConsoleAppender appr = new ConsoleAppender(lo);
			appr.setName("M1Console");
			logger.addAppender(appr);
			logger.setLevel(Level.toLevel("DEBUG"));
			System.out.println("Log4j로그가 디버거모드에서 표준출력으로 강제 됩니다. getLevel="+logger.getLevel());
		}
		else {
			if(bChange) {
				try {
					Logger logger = Logger.getRootLogger();
					Layout lo = new PatternLayout(props.getProperty("pattern", "%d{yyyy-MM-dd HH:mm:ss.SSS} %m%n"));
					String logdir = props.getProperty("dir", "./");
					logdir = logdir.replace("/", File.separator);
					// For dir "logs/" and tag "app" the file is logs/app.log with the platform
					// separator, and rolled files get a ".yyyy-MM-dd" suffix.
					DailyRollingFileAppender appr = new DailyRollingFileAppender(lo, logdir+configTag+".log", "'.'yyyy-MM-dd");
					appr.setName("M1File");
					appr.setAppend(true);
					logger.addAppender(appr);
					// log4j maps an unrecognised level name to DEBUG.
					logger.setLevel(Level.toLevel(props.getProperty("level", "INFO")));
					System.out.println("getLevel="+logger.getLevel()+" "+appr.getFile());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static void main(String[] args) {
		Log4jConf.config("log4j_replace");
		Logger log = Logger.getLogger("com.rentavo.m1.log1");
		log.info("info");
		log.fatal("fatal");
		log.error("error");
		log.debug("debug");
	}
}
