/*
 * Starts a connector process: it configures logging under the tag in the first argument and
 * registers a shutdown hook. It then waits for the queue service and builds a router by reflection
 * from the routerClass property, running it on its own thread. The main thread then starts and
 * joins a day watcher thread. The static router, thrRouter and log fields are shared by main, the
 * shutdown hook, the exception handler and stopWindowsService.
 */
package com.rentavo.m1.frwx.process;

import com.rentavo.m1.frwx.task.AbstractTask;
import com.rentavo.m1.frwx.xconn.XAbstractRouter;
import com.rentavo.m1.frwx.xconn.XConnRouter;
import com.rentavo.m1.ipc.IPCFunctions;
import com.rentavo.m1.util.ClassProperties;
import com.rentavo.m1.util.Log4jConf;
import com.rentavo.m1.util.LoggerOutputStream;

import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;

import org.apache.log4j.Logger;

public class XConnector extends Thread {
	static int mseq = 0;
	
	
	@Override
	public void run() {
		// Checks the day of year once a second and logs one line per change: a move from 31 to 32,
		// or a wrap to 1 at the new year, logs once and stores the new day.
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
			// An interrupt is only logged, so the loop keeps running.
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				log.error("main", e);
			}
		}
	}
	/**
	 * Installed as the default handler in main, so a thread that dies from an uncaught throwable
	 * is logged as fatal; if log is still null, nothing is written.
	 */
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
		// The tag, XCN_UNKNOWN by default, names the log configuration, the logger, the router
		// properties, the router's constructor argument and its thread.
		String configTag = argv.length > 0 ? argv[0]: "XCN_UNKNOWN";

		Log4jConf.config(configTag);
		log = Logger.getLogger(configTag);
		log.info("LOGGER INITIALIZED as " + log.getClass().getName() + "[" + configTag + "]");
		for (Enumeration eapps = log.getAllAppenders();eapps.hasMoreElements();) {
			Object app = eapps.nextElement();
			log.info("LOGGER APPENDER as " + app.getClass().getName() + "[" + configTag + "]");
		}
		
		// Output is redirected unless the property is set to something other than on; later
		// println calls then go to LoggerOutputStream instead of the console.
		if (System.getProperty("m1.log.std.redirect", "on").equals("on")) {
			System.setErr(new PrintStream(new LoggerOutputStream("STDERR")));
			System.setOut(new PrintStream(new LoggerOutputStream("STDOUT")));
		}

		// On JVM exit, tasks stop in order: schedulers, listeners, a 1.5 second pause so the
		// router can handle queued work, receivers, the router with a join, and then every
		// remaining task, followed by a report.
		Runtime.getRuntime().addShutdownHook(new Thread () {
			@Override
			public void run() {
				TaskManager.isStop = true;
				//스케줄러 중단
				TaskManager.stopTasks("SCH_.*");
				//리스너 중단
				TaskManager.stopTasks("LSR_.*");
				if (router != null) router.INFO("분배기 잔량 처리를 위한 대기....");
			    try {Thread.sleep(1500);} catch (InterruptedException e) {e.printStackTrace();}
			    //수신기 중단
				TaskManager.stopTasks("XCN_.*");
				
				
				if (router == null) {
					System.out.println("분배기 이미 정지(NULL).");
					return;
				} else if (thrRouter != null && thrRouter.isAlive()) {
					router.stop();
					try {
						thrRouter.join();
						router.INFO("분배기 중지OK.");
					} catch (InterruptedException e) {
						router.ERROR("정지 대기.", e);
					}
				} else {
					router.INFO("분배기 이미 정지.");
				}
				TaskManager.stopTasks(".*");
				TaskManager.reportTasks();
				router.INFO("프로세스 중지.");
				System.out.println("SHUTDOWN BY SYSTEM SIGNAL");
				if (thrRouter != null && thrRouter.isAlive()) {
					if (router.stop())
					    System.out.println("Router is closed safely.");
					else {
						System.out.println("Router is not closed safely.interrupted.");
					    thrRouter.interrupt();
					}
				} else {
				    System.out.println("Router is already closed.");
				}
			}
		});
		
		// The queue service gets one second of grace; if it is still not ready, main returns
		// without a router.
		if (!IPCFunctions.initialized()) Thread.sleep(1000);
		if (!IPCFunctions.initialized()) {
		   System.out.println("큐서비스 초기화 오류.");
		   return;
		}

		TaskExceptionHandler tHandler = new TaskExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(tHandler);
		router = null;
		Class cls = null; 
		ClassProperties props = new ClassProperties("com.rentavo.m1.xconn", configTag);
		String clsnm = props.getProperty("routerClass", XConnRouter.class.getName());
		try {
			// A Class.forName failure leaves cls null, and a constructor or cast failure leaves
			// router null; the finally block turns either case into exit code -1.
			cls = Class.forName(clsnm);
			Constructor crts[] = cls.getConstructors();
			System.out.println(clsnm + "'s constructor size is " + crts.length);
			//String 인자 하나를 받는 생성자로 분배기 생성
			for(int c = 0; c < crts.length; c++) {
				Constructor crt = crts[c];
				System.out.println(clsnm + "'s constructor param length = " + crt.getParameterTypes().length + (crt.getParameterTypes().length > 0 ? " :" + crt.getParameterTypes()[0].getName() : ""));
				if (crt.getParameterTypes().length == 1 && crt.getParameterTypes()[0].getName().equals("java.lang.String")) {
					Object [] paras = {configTag};
					router = (XAbstractRouter) crt.newInstance(paras);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cls == null) {
				System.out.println("클래스 로딩 실패 " + clsnm);
				System.exit(-1);
				return;
			} else if (router == null) {
				System.out.println("오프젝트 생성 실패 " + clsnm);
				System.exit(-1);
				return;
			}
		}
		thrRouter = new Thread(router);
		thrRouter.setName(configTag);
		thrRouter.start();
		System.out.println("Router is done.");
		
		XConnector xconnector = new XConnector();
		xconnector.start();
		// main stays blocked here for as long as the watcher loops.
		xconnector.join();
		System.exit(0);
	}

	/**
	 * If stop returns false, the router thread is interrupted instead.
	 */
	public static void stopWindowsService() {
		System.out.println("SHUTDOWN BY SERVICE CONTROL");
		if (thrRouter != null && thrRouter.isAlive()) {
			if (router.stop())
				System.out.println("Router is closed safely.");
			else {
				System.out.println("Router is not closed safely.interrupted.");
				thrRouter.interrupt();
			}
		} else {
			System.out.println("Router is already closed.");
		}
	}
	
}
