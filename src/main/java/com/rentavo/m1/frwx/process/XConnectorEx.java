/*
 * Starts a connector process with a fixed XConnRouter. The first argument is the config tag, and
 * an optional second argument is the log tag. A shutdown hook, the queue-service check and a
 * default exception handler are set up, and the task manager is started for the tag. The router
 * thread and a day watcher then run, and main joins both. The static fields are shared with the
 * hook.
 */
package com.rentavo.m1.frwx.process;

import com.rentavo.m1.frwx.task.AbstractTask;
import com.rentavo.m1.frwx.xconn.XConnRouter;
import com.rentavo.m1.ipc.IPCFunctions;
import com.rentavo.m1.util.Log4jConf;
import com.rentavo.m1.util.LoggerOutputStream;

import java.io.PrintStream;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;

public class XConnectorEx extends Thread {
	static int mseq = 0;
	static class TaskExceptionHandler implements Thread.UncaughtExceptionHandler {
		@Override
		public void uncaughtException(Thread t, Throwable e) {
			if (log != null) 
				log.fatal("UncaughtExceptionHandler:" + t.getName() + " " + e.getMessage(), e);
		}
		
	}
	
	static AbstractTask router = null;
	static Thread thrRouter = null;
	static Logger log = null;
	
	public static void main(String[] argv) throws InterruptedException {
		String configTag = argv.length > 0 ? argv[0]: "XCN_UNKNOWN";
		// With only one argument, log configuration uses the config tag; the logger is always
		// named by the config tag.
		String logTag = argv.length > 1 ? argv[1]: configTag;
		Log4jConf.config(logTag);
		log = Logger.getLogger(configTag);

		if (System.getProperty("m1.log.std.redirect", "on").equals("on")) {
			System.setErr(new PrintStream(new LoggerOutputStream("STDERR")));
			System.setOut(new PrintStream(new LoggerOutputStream("STDOUT")));
		}
		final XConnectorEx xConnectorEx = new XConnectorEx();
		Runtime.getRuntime().addShutdownHook(new Thread () {
			@Override
			public void run() {
				// The hook stops schedulers, then listeners, and waits 1.5 seconds so the router
				// can handle queued work. It then stops receivers and the router, and finally
				// every remaining task.
				TaskManager.isStop = true;
				//스케줄러 중단
				TaskManager.stopTasks("SCH_.*");
				//리스너 중단
				TaskManager.stopTasks("LSR_.*");
				if (router != null) router.INFO("분배기 잔량 처리를 위한 대기...." + thrRouter.isAlive());
			    try {Thread.sleep(1500);} catch (InterruptedException e) {e.printStackTrace();}
			    //수신기 중단
				TaskManager.stopTasks("XCN_.*");
				
				
				if (router == null) {
					System.out.println("분배기 이미 정지(NULL).");
					return;
				} else if (thrRouter != null && thrRouter.isAlive()) {
					router.stop();
					// The router thread is given 1.5 seconds after stop rather than a join, so the
					// hook goes on even if the thread is still running.
					try {Thread.sleep(1500);} catch (InterruptedException e) {e.printStackTrace();}
				} else {
					router.INFO("분배기 이미 정지.");
				}
				TaskManager.stopTasks(".*");
				TaskManager.reportTasks();
				router.INFO("프로세스 중지.");
			}
		});
		
		if (!IPCFunctions.initialized()) Thread.sleep(1000);
		if (!IPCFunctions.initialized()) {
		   System.out.println("큐서비스 초기화 오류.");
		   return;
		}

		TaskExceptionHandler tHandler = new TaskExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(tHandler);
		// The task manager starts before the router, so its tasks already exist when the router
		// thread runs.
		TaskManager.doTaskMgr(configTag);
		router = new XConnRouter(configTag);
		router.setConfig(configTag);
		thrRouter = new Thread(router);
		thrRouter.setName(configTag);
		thrRouter.start();
		xConnectorEx.start();
		// main waits for the router thread first, and then for the watcher thread, whose loop has
		// no exit.
		thrRouter.join();
		xConnectorEx.join();
		System.out.println("Router is done.");

		System.exit(0);
	}

	@Override
	public void run() {
		Calendar cal = Calendar.getInstance();
		Date today = new Date();
		cal.setTimeInMillis(System.currentTimeMillis());
		int d0 = cal.get(Calendar.DAY_OF_YEAR);
		int d1 = 0;
		while (true) {
			cal.setTimeInMillis(System.currentTimeMillis());
		    d1 = cal.get(Calendar.DAY_OF_YEAR);
		    if (d0 != d1) {
			    d0 = d1;
			    log.info("날짜변경. 로그 퓨시. " + cal.toString());
		    }
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				log.error("main", e);
			}
		}
	}
}
