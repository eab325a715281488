/*
 * Runs two FreeMarker templates for a configured task: the 'session' template once from init() and
 * the 'dotask' template on each doTask() call. Both see a RuntimeContext as 'm1', the task name
 * and the configured session variables. Before every run the shared root model and the context's
 * map stack are rebuilt, and the stack is cleared again afterwards, so values do not carry over
 * between runs. doTask() is gated by isActive(), which can run an SQL update whose row count
 * decides activity; while active it is rechecked at most once per queryActivateInterval
 * milliseconds. Template output goes to standard out only when the root logger level is DEBUG.
 */
package com.rentavo.m1.open.agent;

import com.rentavo.m1.frwx.task.AbstractTask;
import com.rentavo.m1.open.vela.VelaOpenTemplates;
import com.rentavo.m1vela.ftl.DevNullOutput;
import com.rentavo.m1vela.ftl.RuntimeContext;

import freemarker.core.StopException;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class VelaOpenTask extends AbstractTask {
	Map mapRootModel = new LinkedHashMap();
	RuntimeContext ctxRuntime = new RuntimeContext();

	Writer nullOut = new OutputStreamWriter(new DevNullOutput());
	Writer sysOut = new OutputStreamWriter(System.out);

	Template tmplSession = null;
	Template tmplTask = null;

	/**
	 * Parsed from the 'sessions' property as comma-separated name:value pairs; null when the
	 * property is empty.
	 */
	String[] sessions = null;

	String queryActivate = "";
	long queryActivateInterval = 1000L;
	/**
	 * checkInterval and tMark control how often isActive() is queried; checkInterval stays 0 while
	 * inactive so that every call checks again.
	 */
	long checkInterval = 0L;
	long tMark = 0L;

	public VelaOpenTask(String tag) {
		super(tag);
	}

	public String nvl(String v) {
		return v == null ? "" : v;
	}

	/**
	 * 벨라 열기 Task 초기화
	 */
	public void init() {
		moduleName = getConfigTag();

		String velaTask = this.getProperty("velaTask", this.getConfigTag());

		// Uses the VelaHome environment variable when it is set and non-empty; otherwise the
		// literal string M1_HOME is passed to the template config.
		String velaHome = (System.getenv("VelaHome") != null && !System.getenv("VelaHome").equals("")) ? System.getenv("VelaHome") : "M1_HOME";
		VelaOpenTemplates vtmpls = new VelaOpenTemplates(velaTask);
		if (!vtmpls.config(velaHome)) {
			FATAL("템플릿 초기화에 실패했습니다.");
			return;
		}

		// Both templates must load; a missing one is logged as fatal, and init stops before any
		// properties are read.
		tmplSession = vtmpls.getEventTemplate("session");
		if (tmplSession == null) {
			FATAL(vtmpls.getAbsolutePath("session") + "가 존재하지 않습니다.");
			return;
		}

		tmplTask = vtmpls.getEventTemplate("dotask");
		if (tmplTask == null) {
			FATAL(vtmpls.getAbsolutePath("dotask") + "가 존재하지 않습니다.");
			return;
		}

		queryActivate = getProperty("queryActivate", queryActivate);
		queryActivateInterval = getProperty("queryActivateInterval", queryActivateInterval);
		sessions = getProperty("sessions", "").equals("") ? null : getProperty("sessions", "").split(",");

		try {
			/** -[m1] 탬플릿변수 초기화 */
			ctxRuntime.getMapStack().clear();
			mapRootModel.clear();
			mapRootModel.put("m1", ctxRuntime);
			mapRootModel.put("TASKNAME", moduleName);

			/** 탬플릿변수 설정에 의한 세션변수 지정 */
			if (sessions != null && sessions.length > 0) {
				int pos;
				for (String session : sessions) {
					// Only the first colon splits a pair: 'a:1,b,c:,d:x:y' yields a=1 and d=x:y,
					// while 'b' (no colon) and 'c:' (empty value) are skipped. A pair named m1 or
					// TASKNAME overwrites that entry, because pairs are added after them.
					pos = session.indexOf(":");
					if (pos < 0 || pos == session.length() - 1)
						continue;

					mapRootModel.put(session.substring(0, pos), session.substring(pos + 1));
				}
			}

			/** -[Do] 탬플릿작업 처리 */
			Writer wout = (Logger.getRootLogger() != null && Logger.getRootLogger().getLevel().equals(Level.DEBUG)) ? sysOut : nullOut;
			tmplSession.process(mapRootModel, wout);

			// The session template reports success through a 'return' entry on the map stack. A
			// missing entry counts as success, so only a value read as false leads to the error
			// log with 'errorMsg'.
			boolean rm = RuntimeContext.getIn(ctxRuntime.getMapStack(), "return", true);
			if (rm)
				return;

			String errmsg = RuntimeContext.getIn(ctxRuntime.getMapStack(), "errorMsg", "no-message");
			ERROR("세션초기화 " + " 처리오류:" + errmsg + " r=" + rm);
		} catch (TemplateException e) {
			ERROR("세션초기화 " + " 처리중 오류(스크립트).", e);
		} catch (IOException e) {
			ERROR("세션초기화 " + " 처리중 오류.", e);
		} catch (Exception e) {
			ERROR("세션초기화 " + " 처리중 오류.", e);
		} finally {
			// Runs on success, on failure and on the early return, so the stack is empty before
			// the first doTask().
			ctxRuntime.clearStack();
		}
	}

	/**
	 * 벨라 열기 Task close
	 */
	public void close() {
		ctxRuntime.clear();
	}

	/**
	 * vela 처리를 위한 기본 doTask 내용
	 */
	public int doTask() {
		long nowMark = System.currentTimeMillis();
		// With queryActivateInterval 1000 and tMark 5000, a call at 5800 skips the check (1000 <
		// 800 is false) and a call at 6001 rechecks (1000 < 1001). The initial tMark of 0 forces a
		// check on the first call.
		if (this.checkInterval < (nowMark - this.tMark)) {
			if (this.isActive() <= 0) {
				DEBUG("Active모드가 아닙니다.");
				// Resetting to 0 makes the next call query again instead of waiting out an
				// interval.
				this.checkInterval = 0L;
				return 0;
			}

			this.checkInterval = this.queryActivateInterval;
			this.tMark = nowMark;
		}

		try {
			/** -[m1] 탬플릿변수 초기화 */
			ctxRuntime.getMapStack().clear();
			mapRootModel.clear();
			mapRootModel.put("m1", ctxRuntime);
			mapRootModel.put("TASKNAME", moduleName);

			/** 탬플릿변수 설정에 의한 세션변수 지정 */
			if (sessions != null && sessions.length > 0) {
				int pos;
				for (String session : sessions) {
					pos = session.indexOf(":");
					if (pos < 0 || pos == session.length() - 1)
						continue;

					mapRootModel.put(session.substring(0, pos), session.substring(pos + 1));
				}
			}

			/** -[Do] 탬플릿작업 처리 */
			Writer wout = (Logger.getRootLogger() != null && Logger.getRootLogger().getLevel().equals(Level.DEBUG)) ? sysOut : nullOut;
			tmplTask.process(mapRootModel, wout);

			// The task's result is the 'return' value the template left on the map stack, or 0 if
			// it left none.
			int r = RuntimeContext.getIn(ctxRuntime.getMapStack(), "return", 0);
			return r;
		} catch (TemplateException e) {
			// A template stop whose message starts with 'return' is treated as an early normal
			// return rather than an error, and the stored return value is used.
			if (e instanceof StopException && ((StopException) e).getMessageWithoutStackTop().startsWith("return")) {
				int r = RuntimeContext.getIn(ctxRuntime.getMapStack(), "return", 0);
				return r;
			}

			ERROR(" 처리중(tmpl) 오류(스크립트).", e);
			return 0;
		} catch (IOException e) {
			ERROR(" 처리중 오류(io).", e);
			return 0;
		} catch (Exception e) {
			ERROR(" 처리중 오류(unknown).", e);
			return 0;
		} finally {
			ctxRuntime.clearStack();
		}
	}

	/**
	 * 벨라 열기 Task idle 내용
	 */
	public int idle(long t) {
		return 0;
	}

	public int isActive() {
		// A blank activation query means the task is always active.
		if (this.queryActivate.trim().equals(""))
			return 1;

		Connection conn = null;
		Statement stmt = null;
		int upCnt = 0;

		try {
			conn = getConnection();
			if (conn == null) {
				ERROR("activate DB연결오류");
				return -1;
			}

			stmt = conn.createStatement();
			// The update count is the activity flag: 0 affected rows means inactive and any
			// positive count means active. A null connection or any exception gives -1, which
			// doTask also treats as inactive.
			upCnt = stmt.executeUpdate(queryActivate);

			// Closing and nulling here on success leaves the finally block nothing to close; on
			// failure the finally block closes whatever is still open and prints close errors
			// instead of throwing them.
			stmt.close();
			stmt = null;

			conn.close();
			conn = null;

			return upCnt;
		} catch (Exception e) {
			ERROR("SQL/Java 오류", e);
			return -1;
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				stmt = null;
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				conn = null;
			}
		}
	}
}
