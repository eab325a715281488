/*
 * Starts a named set of worker tasks, each on its own thread, and keeps them running until the
 * process shuts down. The startup routine reads the manager's properties, builds each configured
 * task class through its single-String constructor and records the task and its thread in a shared
 * map. A monitor thread polls that map every 500 ms: it restarts tasks whose thread has ended and
 * logs and alerts on tasks busy longer than the hang timeout. An instance registered as a JVM
 * shutdown hook stops the tasks, first in the configured order and then all at once, and the
 * restart routine reuses the same stop and start steps.
 */
package com.rentavo.m1.frwx.process;

import com.rentavo.m1.frwx.task.AbstractTask;
import com.rentavo.m1.ipc.IPCAlert;
import com.rentavo.m1.util.ClassProperties;
import com.rentavo.m1.util.Log4jConf;
import com.rentavo.m1.util.LoggerOutputStream;

import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class TaskManager extends Thread {

	/**
	 * Maps each started task to the thread running it; read by the monitor, the stop, count and
	 * report routines, and replaced wholesale by restart. Iterating a ConcurrentHashMap while
	 * entries are swapped does not throw.
	 */
	final static ConcurrentHashMap<AbstractTask, Thread> activeTasks = new ConcurrentHashMap<AbstractTask, Thread>();

	/**
	 * Milliseconds a task may stay in one invocation before it is reported as hung; a value of 0
	 * or less makes the monitor thread return at once.
	 */
	public static long hangTimeout = 10000; //ms 

	private static boolean restartStoppedTask = false;
	
	/**
	 * Shared stop flag: once set, the monitor loop ends and stopped tasks are no longer restarted.
	 */
	public static volatile boolean isStop = false;

	public static boolean logStackTraceWhenHang = false;

	private static Thread monThread;
	
	private static ClassProperties cprops = null;
	
	/**
	 * Comma-separated regexes matched against the upper-cased task tags, applied one after another
	 * at shutdown; an empty value gives a single step, so only the final stop-all runs.
	 */
	private static String stopOrder = "";
	private static String tmgrName = "NONAME";
	
	/**
	 * stopOrder 단계사이의 sleep 시간.
	 */
	private static long stopOrderInterval = 1000;


	/**
	 * Runs as the JVM shutdown hook registered in main, so it executes on a system signal or a
	 * normal exit.
	 */
	@Override
	public void run() {

		// Setting the stop flag first keeps the monitor from restarting tasks while they are being
		// stopped here.
		hangTimeout = 0;
		isStop = true;

		if (log == null)
			System.out.println( "SHUTDOWN BY SYSTEM SIGNAL");
		else
			log.info("SHUTDOWN BY SYSTEM SIGNAL");
		
		//순차적 종료절차 후 전체 종료요청 적용..
		String[] stopSteps = stopOrder.split(",");
		// With stopOrder "RECV.*,SEND.*" there are two steps: tasks tagged RECV... are stopped
		// first, then SEND... tasks.
		if(stopSteps.length>1){
			//순차 종료 대상이 있으면, 대상들을 순서대로 종료후 전체 종료절차 적용함
			for(int i=0;i<stopSteps.length;i++) {
				String step = stopSteps[i];
				int stopped = stopTasks(step);
				//다음단계의 해당tasks 개수 파악하여 sleep 적용여부 판단 
				int remains = 0;
				// Counts live tasks of all later steps, so the pause is skipped when nothing is
				// left to stop after this step.
				for(int n=i+1; n<stopSteps.length; n++)
					remains += findTasks(stopSteps[n]);
				//종료된 프로세스가 있고 다음단계 작업이 있으면 stopOrderInterval 만큼 sleep후 다음단계부터 적용.
				if(stopped>0 && remains > 0 ) {
					if(stopOrderInterval>0)
						try {Thread.sleep(stopOrderInterval);}catch(InterruptedException ie) {}
				}
			}
		}
	
		// Catches every task not matched by an ordered step; tasks already stopped are no longer
		// alive and are skipped.
		stopTasks(".*"); //전체 종료요청
		
		reportTasks();
		if(log!=null)
			log.info("프로세스 중지.");
	}

	/**
	 * Installed as the default handler in main, so any thread's uncaught throwable is logged as
	 * fatal once the logger exists.
	 */
	static class TaskExceptionHandler implements UncaughtExceptionHandler {

		public void uncaughtException(Thread t, Throwable e) {
			if (log != null)
				log.fatal("UncaughtExceptionHandler:" + t.getName() + " " + e.getMessage(), e);
		}

	}

	static Logger log = null;

  /**
   * 매치되는 살아있는 태스크 갯수 리턴
   */
  public static int findTasks(String taskNameMatch) {
		// Only tasks whose thread is still alive count; the regex must match the whole upper-cased
		// tag, so a lower-case pattern matches nothing.
		Iterator<Map.Entry<AbstractTask, Thread>> itr = activeTasks.entrySet().iterator();
		int matched  = 0;
		while (itr.hasNext()) {
			Map.Entry<AbstractTask, Thread> e = itr.next();
			AbstractTask task = e.getKey();
			if (e.getValue().isAlive()  && task.getConfigTag().toUpperCase().matches(taskNameMatch)) {
				matched++;
			}
		}
		return matched;
  }
  
  /**
   * 매치되는 태스크 종료 수행, 종료 요청한 태스크 갯수 리턴
   */
	public static int stopTasks(String taskNameMatch) {
		Iterator<Map.Entry<AbstractTask, Thread>> itr = activeTasks.entrySet().iterator();
		int matched  = 0;
		while (itr.hasNext()) {
			Map.Entry<AbstractTask, Thread> e = itr.next();
			AbstractTask task = e.getKey();
			// Same match rule as findTasks, so the count returned here agrees with what findTasks
			// reported for the step.
			if (e.getValue().isAlive()  && task.getConfigTag().toUpperCase().matches(taskNameMatch)) {
				matched++;
				task.INFO("중지(순서필터 =[" + taskNameMatch + ")] 중지요청.");
				// Asks the task to stop, then interrupts its thread to break out of a blocking
				// wait.
				task.stop();
				e.getValue().interrupt();

				try {
					// Waits at most 2 s per task, so stopping n stubborn tasks can take up to 2n
					// seconds; a thread still alive afterwards is only logged and stays in the
					// map.
					e.getValue().join(2000);
					if (e.getValue().isAlive())
						task.ERROR("정상중지 및 interrupt 실패.");
					else {
						task.INFO("중지OK");
					}
				} catch (InterruptedException e1) {
					task.ERROR("중지대기..", e1);
				}
			}
		}
		return matched;
	}
	
	public static void reportTasks() {
		Iterator<Map.Entry<AbstractTask, Thread>> itr = activeTasks.entrySet().iterator();
		while (itr.hasNext()) {
			Map.Entry<AbstractTask, Thread> e = itr.next();
			AbstractTask task = e.getKey();
			if(log!=null)
				log.info("TASK/" + task.getConfigTag() + ".isAlive="+ e.getValue().isAlive());
		}
	}

	/**
	 * 태스크 모두 중지 후 재기동.
	 * 
	 * @return 항상 0.
   */
	public static int restart() {

		// Holding the stop flag while stopping keeps the monitor from restarting the tasks being
		// shut down.
		isStop = true;

		stopTasks(".*");
		// 모두 정지 되었으므로 기존 task 제거
		activeTasks.clear();

		// Cleared before waiting, so the monitor loop ends only because the map is now empty.
		isStop = false;

		// Interrupts the old monitor once a second until it has exited, so two monitors never
		// watch the new tasks.
		while (monThread  != null && monThread.isAlive()) {
			monThread.interrupt();
			try {
				System.out.println("모니터 스레드 중지 대기....");
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// Reloads with exitOnError false, so a task that fails to load is skipped instead of
		// ending the process.
		doTaskMgr(tmgrName, false);
		String debugger = System.getProperty("m1.ftl.debugger", "off");
		// doTaskMgr already starts a monitor when the debugger is off; this starts one only if
		// none is running.
		if (debugger.equals("off") && (monThread == null || !monThread.isAlive())) {
			monThread = new TaskMonitorThread();
			monThread.start();
		}
		return 0;
	}
	
	/**
	 * 작업처리기 시작.
	 * 
	 * @param mgrNm
	 */
	public static void doTaskMgr(String mgrNm) {
		doTaskMgr(mgrNm, true); //기본은 태스크 기동실패시 강제 종료함.
	}
	/**
	 * 작업처리기 시작.
	 * 
	 * @param mgrNm
	 * @param exitOnError if true, exit process when fail to load task.
	 */
	public static void doTaskMgr(String mgrNm, boolean exitOnError) {
		// Each call overwrites the manager-wide settings, which the monitor and restart later
		// read.
		tmgrName = mgrNm;
		log = Logger.getLogger(mgrNm);
		cprops = new ClassProperties("m1msg.TaskManager", mgrNm);
		hangTimeout = (long) cprops.getProperty("hangTimeout", 10000);
		logStackTraceWhenHang = (boolean) cprops.getProperty("logStackTraceWhenHang", false);
		restartStoppedTask = (boolean) cprops.getProperty("restartStoppedTask", true);
		stopOrder = (String) cprops.getProperty("stopOrder", stopOrder);
		stopOrderInterval = (long) cprops.getProperty("stopOrderInterval", (int)stopOrderInterval);



		String taskNms =(String) cprops.getProperty("tasks","");
		if (taskNms.equals("")) {
			System.out.println("태스크 매니저[" + mgrNm + "]의 태스크가 지정되지 않았습니다.");
			return ;
		}
		// Each entry is either "tag:className" or a bare name; for a bare name the class must come
		// from the task.<name>.class property.
		String[] tasks = taskNms.split(",");
		if (tasks.length <= 0) {
			System.out.println("태스크 매니저[" + mgrNm + "]의 태스크가 유효하지 않습니다.");
			return ;
		}
		
		String debugger = System.getProperty("m1.ftl.debugger", "off");
		if(!debugger.equals("off")){
			// In debugger mode only one task may run, so the user picks it by number; 0 or an
			// out-of-range number returns without starting anything.
			if(tasks.length>1){
				System.out.println("##디버깅##  이 모드에서는 단일 스레드만 지원됩니다.");
				for(int i=0;i<tasks.length;i++){
					System.out.println((i+1)+" task: "+tasks[i]);
				}
				System.out.print("##디버깅##  task 번호를 입력하세요(0=종료):");
				Scanner scanner = new Scanner(System.in);
				int i = scanner.nextInt();
				if(i>=1 && i<= tasks.length){
					tasks = tasks[i-1].split(",");
				}else
					return; //안전종료..
			}
		}
		
		for (int t = 0; t < tasks.length; t++) {
			String tasknm = tasks[t].trim();
			int p = tasknm.indexOf(":");
			String clsnm = p>=0 ? tasknm.substring(p+1) : "";
			String tag = p>=0 ? tasknm.substring(0, p) : tasknm;
			// The property keys use the whole entry, e.g. "task.A:com.x.Foo.class" for entry
			// "A:com.x.Foo", and override the parsed class and tag.
			clsnm = (String) cprops.getProperty("task." + tasknm+".class", clsnm);
			tag = (String) cprops.getProperty("task." + tasknm+".tag", tag);
			if (clsnm.equals("")) {
				System.out.println("태스크 클래스[" + clsnm + "]이 유효하지 않습니다.");
				if (exitOnError) {
					System.exit(-1);
					return;
				}
			} else {
				Class cls = null;
				AbstractTask task = null;
				try {
					cls = Class.forName(clsnm); // java에서 클래스명으로 부터 class 로드 
					Constructor[] crts = cls.getConstructors();

					System.out.println(clsnm+"'s constructor size is " + crts.length);
					for(int c=0; c<crts.length; c++){
						Constructor crt = crts[c];
						System.out.println(clsnm+"'s constructor param length = " + crt.getParameterTypes().length +(crt.getParameterTypes().length>0? " :"+crts[c].getParameterTypes()[0].getName():""));
						// Only a public constructor taking exactly one String is used; it receives
						// the tag, and the same tag is then set as the task's config.
						if(crt.getParameterTypes().length == 1 && crt.getParameterTypes()[0].getName().equals("java.lang.String")){
							System.out.println("\n====TASK["+tag+"] START====");
							
							Object[] paras = new Object[1];
							paras[0] = tag;
							
							task = (AbstractTask) crt.newInstance(paras);
							task.setConfig(tag);
						}
					}
					
					if (task != null) {
						Thread thr = new Thread(task);
						thr.setName(tag);
						// The thread is started before it is put in the map, so the monitor cannot
						// see a task without its thread.
						thr.start();
						activeTasks.put(task, thr);
						// Starts tasks about one second apart.
						try {Thread.sleep(1000);}catch (InterruptedException e) {e.printStackTrace();}
					}
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				} catch (InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}  catch (InvocationTargetException e) {
					e.printStackTrace();
				} finally {
					// Runs after every outcome: a class that failed to load or a task left unbuilt
					// exits the process when exitOnError is set, otherwise that entry is skipped.
					if (cls == null){
						System.out.println("클래스 로딩 실패 " + clsnm);
						if(exitOnError){
							System.exit(-1);
							return;
						}
						continue;
					}
					else if (task == null){
						System.out.println("오프젝트 생성 실패 " + clsnm);
						if(exitOnError){
							System.exit(-1);
							return;
						}
						continue;
					}
				}
			}
		}
			
		if(debugger.equals("off")){
			monThread = new TaskMonitorThread();
			monThread.start();
		}
		else
			System.out.println("##디버깅## 이  모드에서는 Task모니터링이 강제 중지됩니다....");
	}

	/**
	 * Polls every 500 ms while the stop flag is clear and at least one task is registered, and
	 * returns once the map is empty.
	 */
	private static class TaskMonitorThread extends Thread {

		private String getTaskStackTrace(AbstractTask task) {
			Thread thread = activeTasks.get(task);
			StringBuilder sb = new StringBuilder();
			if (thread != null) {
				sb.append("\n");
				StackTraceElement[] stacks = thread.getStackTrace();
				for (StackTraceElement element : stacks) {
					sb.append(element);
					sb.append("\n");
				}
			}

			return sb.toString();
		}

		/**
		 * Dumps the frames of every JVM thread, including locked monitors and synchronizers,
		 * without thread names.
		 */
		private String getAllStackDump() {
			ThreadMXBean bean = ManagementFactory.getThreadMXBean();
			ThreadInfo[] infos = bean.dumpAllThreads(true, true);
			StringBuilder sb = new StringBuilder();
			sb.append("\n");
			for (ThreadInfo info : infos) {
				StackTraceElement[] stacks = info.getStackTrace();
				for (StackTraceElement element : stacks) {
					sb.append(element);
					sb.append("\n");
				}
			}
			return sb.toString();
		}

		/**
		 * A task is reported only when its checkHang field is non-zero and it has a recorded
		 * invoke time; with hangTimeout 10000 and an invoke 12 s ago it reports a 12-second delay.
		 */
		private void checkHangTimeout(AbstractTask task, long current) {
			long taskInvokeTimeMillis = task.getTaskInvokeTimeMillis();
			SimpleDateFormat sdfStartTime = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
			if (0 != task.checkHang && taskInvokeTimeMillis != 0 && (current - taskInvokeTimeMillis) >= hangTimeout) {
				if (logStackTraceWhenHang)
					log.error("[" + task.getConfigTag() + "] 무응답 감지 (Task 시작 시간 [" + sdfStartTime.format(new Date(taskInvokeTimeMillis))
							+ "/" + ((current - taskInvokeTimeMillis) / 1000) + "초 지연]) 설정 "
							+ hangTimeout + "ms, " + "TASK_STACKTRACE: " + getTaskStackTrace(task) + ", " + "ALL_STACKTRACE: " + getAllStackDump());
				else
					log.error("[" + task.getConfigTag() + "] 무응답 감지 (Task 시작 시간 [" + sdfStartTime.format(new Date(taskInvokeTimeMillis))
							+ "/" + ((current - taskInvokeTimeMillis) / 1000) + "초 지연]) 설정 " + hangTimeout + "ms");

				// The alert is sent whether or not stack traces were logged.
				IPCAlert.alertWithInterval(task.getConfigTag(), "무응답 감지 (Task 시작 시간 [" + sdfStartTime.format(new Date(taskInvokeTimeMillis)) + "/" + ((current - taskInvokeTimeMillis) / 1000) + "초 지연]) 설정 " + hangTimeout + "ms");
			}
		}

		private void reinvokeThreadTask(AbstractTask task) {
			// The class and tag are looked up again by the old task's config tag, defaulting to the
			// old task's own class and tag. If the class cannot be loaded, the whole process exits.
			if (!isStop && restartStoppedTask ) {
				log.error("[" + task.getConfigTag() + "] Task 재기동");
				IPCAlert.alertWithInterval(task.getConfigTag(), "Task 재기동");
				
					// 스탑된 프로세스 재기동
				String tasknm = task.getConfigTag();
				String clsnm = (String) cprops.getProperty("task." + tasknm+".class", task.getClass().getName());
				String tag = (String) cprops.getProperty("task." + tasknm+".tag", tasknm);
				Class cls = null;
				AbstractTask invTask = null;
				try {
					cls = Class.forName(clsnm); // java에서 클래스명으로 부터 class 로드 
					Constructor[] crts = cls.getConstructors();

					System.out.println(clsnm+"'s constructor size is " + crts.length);
					for(int c=0; c<crts.length; c++){
						Constructor crt = crts[c];
						System.out.println(clsnm+"'s constructor param length = " + crt.getParameterTypes().length +(crt.getParameterTypes().length>0? " :"+crts[c].getParameterTypes()[0].getName():""));
						if(crt.getParameterTypes().length == 1 && crt.getParameterTypes()[0].getName().equals("java.lang.String")){
							System.out.println("\n====TASK["+tag+"] START====");
							
							Object[] paras = new Object[1];
							paras[0] = tag;
							
							invTask = (AbstractTask) crt.newInstance(paras);
							invTask.setConfig(tag);
						}
					}
					
					if (invTask != null) {
						Thread thr = new Thread(invTask);
						thr.setName(tag);
						thr.start();
						// The new task is registered under the old task's key slot being removed,
						// so the map keeps one entry per configured task.
						activeTasks.remove(task);
						activeTasks.put(invTask, thr); //activeTasks 에 새로운 태스크를 추가한다.
						// Sleeps one second after each restart, which also delays the checks of
						// the remaining tasks in this pass.
						try {Thread.sleep(1000);}catch (InterruptedException e) {e.printStackTrace();}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (cls == null){
						System.out.println("클래스 로딩 실패 " + clsnm);
						System.exit(-1);
						return;
					}
					else if (task == null){
						System.out.println("오프젝트 생성 실패 " + clsnm);
						System.exit(-1);
						return;
					}
				}
			}
		}

		@Override
		public void run() {
			if(hangTimeout<=0) //hangTimeout을 0이하로 설정하면 thread 모니터링 기능을 중지..
				return;
			
			while (!isStop && activeTasks.keySet().size() > 0) {
				try {
					long current = System.currentTimeMillis();
					
					// Epoch milliseconds modulo one day give the UTC time of day; the condition
					// holds in the last 10 s of each UTC day, so with 500 ms polling the line is
					// logged about 20 times.
					if (current%86400000 > 86400000-10000) //23:59:50 이후 일변경로그 출력
						log.info("일변경 로그");
					
					
					for (AbstractTask task : activeTasks.keySet()) {
						Thread thread = activeTasks.get(task);
						// A missing or terminated thread triggers a restart attempt;
						// reinvokeThreadTask does nothing while stopping or when restarting is
						// disabled.
						if (thread == null || isStop || thread.getState() == Thread.State.TERMINATED)
							// 스탑된 프로세스 재기동
							reinvokeThreadTask(task);
						else
							// 행걸린 프로세스 로깅
							checkHangTimeout(task, current);
					}
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						log.error(e);
					}
				} catch (Exception e) {
					log.error(e);
				}
			}
		}
	}

	public static void main(String[] args) {
		// The first argument names the manager; it selects both the log4j configuration and the
		// property set.
		String mgrNm = (args.length > 0) ? args[0] : "";
		if (mgrNm.equals("")) {
			System.out.println("태스크 매니저의 이름이 지정되지 않았습니다.");
			return;
		}
		
		Log4jConf.config(mgrNm);

		String configTag = mgrNm;
		
		log = Logger.getLogger(configTag);

		// Unless m1.log.std.redirect is set to something other than "on", stdout and stderr go to
		// loggers, so the console messages printed elsewhere end up in the log.
		if(System.getProperty("m1.log.std.redirect","on").equals("on")) {
			System.setErr(new PrintStream(new LoggerOutputStream("STDERR")));
			System.setOut(new PrintStream(new LoggerOutputStream("STDOUT")));
		}
		log.info("LOGGER INITIALIZED as " + log.getClass().getName() + "[" + configTag + "]");
		Enumeration eapps = log.getAllAppenders();
		while(eapps.hasMoreElements()) {
			Object app = eapps.nextElement();
			log.info("LOGGER APPENDER as " + app.getClass().getName() + "[" + configTag + "]");
		}

		// Registers a new instance only for its run method, which becomes the shutdown procedure.
		Runtime.getRuntime().addShutdownHook(new TaskManager());

		TaskExceptionHandler tHandler = new TaskExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(tHandler);

		// Uses exitOnError true, so a task that cannot be loaded ends the process at startup.
		doTaskMgr(mgrNm);
	}
}
