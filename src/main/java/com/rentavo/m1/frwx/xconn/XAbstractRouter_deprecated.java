/*
 * Runs a router on its own thread. The constructor loads properties for the tag and creates the
 * tag and tag+"Trans" loggers. run calls doInit once, then loops doDispatch until stopService
 * clears proceed or a dispatch returns a negative value, and finally calls doClear. The log
 * helpers prefix messages with the tag name, while FILELOG writes unprefixed to the transaction
 * logger.
 */
package com.rentavo.m1.frwx.xconn;

import com.rentavo.m1.util.ClassProperties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class XAbstractRouter_deprecated extends Thread {
	/**
	 * Volatile so that a stopService call from another thread is seen by the run loop.
	 */
	volatile boolean proceed = true;
	ClassProperties props = null;
	String tagName="";
	Log logger = null;
	Log loggerTrans = null;
	
	int targetTimeout = 300;
	int resetInterval = 20000;
	
	
	public abstract int doDispatch();
	public abstract int doInit();
	public abstract int doClear();

	public XAbstractRouter_deprecated( String tagName ) {
		this.tagName = tagName;
		props = new ClassProperties(this,this.tagName );
		setLog(tagName);
		targetTimeout = props.getProperty("targetTimeout", targetTimeout);
		resetInterval = props.getProperty("resetInterval", resetInterval);
	}
	
	public ClassProperties getProperties() {
		return props;
	}

	public String getTagName() {
		return tagName;
	}

	public void run() {
		int r = 0;
		INFO("#### doInit.");
		r = doInit();
		if ( r< 0 ) {
			FATAL("#### doInit failed.");
			return;
		}

		// proceed is checked only between dispatches, so stopping waits for the current doDispatch
		// to return.
		while ( proceed ) {
			if ( r < 0 ) break;
			r = doDispatch();
		}
		INFO("#### doClear.");
		doClear();
	}

	/**
	 * Only requests the stop. The result tells whether the thread had already ended at that
	 * moment, so a caller that needs termination must check again later.
	 */
	public boolean stopService() {
		this.proceed = false;
		return isAlive() == false ;
	}

	protected final void setLog( String logname ) {
		logger = LogFactory.getLog(logname);
		loggerTrans = LogFactory.getLog(logname+"Trans");

		// Falls back to a logger named after the concrete class when the named lookup gave null.
		if ( logger == null ) logger = LogFactory.getLog( this.getClass() );
		if ( loggerTrans == null ) loggerTrans = LogFactory.getLog( this.getClass() );
	}

	public void DEBUG(Object o) {
		if ( logger != null ) {
			logger.debug("["+this.tagName+"]"+o);
		}
	}

	public void TRACE(Object o) {
		if ( logger != null ) {
			logger.trace("["+this.tagName+"]"+o);
		}
	}

	public void WARN(Object o) {
		if ( logger != null ) {
			logger.warn("["+this.tagName+"]"+o);
		}
	}

	public void ERROR(Object o) {
		if ( logger != null ) {
			logger.error("["+this.tagName+"]"+o);
		}
	}

	public void ERROR(Object o, Throwable ex) {
		if ( logger != null ) {
			logger.error("["+this.tagName+"]"+o, ex );
		}
	}

	public void FATAL(Object o) {
		if ( logger != null ) {
			logger.fatal("["+this.tagName+"]"+o);
		}
	}

	public void INFO(Object o) {
		if ( logger != null ) {
			// Only INFO appends Thread.activeCount(), the number of live threads in the calling
			// thread's group.
			logger.info("["+this.tagName+"]"+o+" thrs="+activeCount());
		}
	}

	// 메시지 트랜 로그를 생성한다.
	public void FILELOG(Object o) {
		if ( loggerTrans != null ) {
			loggerTrans.info( o );
		}
	}


}
