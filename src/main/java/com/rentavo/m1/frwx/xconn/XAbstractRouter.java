/*
 * Adapts the router hooks to the task lifecycle. init reads targetTimeout and resetInterval,
 * resets waitOnNoData and interval from properties defaulting to 0, then calls doInit. Each doTask
 * cycle delegates to doDispatch, and close delegates to doClear.
 */
package com.rentavo.m1.frwx.xconn;

import com.rentavo.m1.frwx.task.AbstractTask;

public abstract class XAbstractRouter extends AbstractTask {

	boolean proceed = true;
	int targetTimeout = 300;
	int resetInterval = 20000;

	public abstract int doDispatch();

	public abstract int doInit();

	public abstract int doClear();

	public XAbstractRouter(String tagName) {
		super(tagName);
	}

	@Override
	public void init() {
		int r = 0;
		INFO("#### doInit.");
		targetTimeout = getProperty("targetTimeout",targetTimeout);
		resetInterval = getProperty("resetInterval", resetInterval);
		
		INFO("=== 디폴트값 재설정(waitOnNoData,interval)===");
		waitOnNoData = getProperty("waitOnNoData", 0);
		interval = getProperty("interval", 0);
		INFO("=== 디폴트값 재설정 끝 .......            ===");
		
		// A negative result is only logged as fatal; init still returns normally.
		r = doInit();
		if (r < 0) {
			FATAL("#### doInit failed.");
			return;
		}
	}

	@Override
	public void close() {
		doClear();
	}
	
	@Override
	public int doTask() {
		return doDispatch();
	}
	
	@Override
	public int idle(long t) {
		return 0;
	}
}
