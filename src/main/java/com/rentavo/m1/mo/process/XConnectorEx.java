/*
 * Runs one XConnRouter process: main configures logging, waits for the IPC queue service, loads
 * flow definitions, starts the TaskManager for the config tag, blocks until the router thread
 * ends, then exits. An instance of this class is registered as the shutdown hook and stops tasks
 * in stages, sharing router and thrRouter with main through static fields.
 */
package com.rentavo.m1.mo.process;

import com.rentavo.m1.frwx.process.TaskManager;
import com.rentavo.m1.frwx.task.AbstractTask;
import com.rentavo.m1.frwx.xconn.XConnRouter;
import com.rentavo.m1.ipc.IPCFunctions;
import com.rentavo.m1.mo.task.flow.FlowDefinitionRegistry;
import com.rentavo.m1.util.Log4jConf;

import org.apache.log4j.Logger;

/**
 * 송수신 하나의 Process로 분리. TaskManager를 이용해서 Task들을 활성화
 */
public class XConnectorEx extends Thread {

	static int mseq = 0;

	static AbstractTask router = null;
	static Thread thrRouter = null;

	/**
	 * 쓰레드 exception처리.
	 * 
	 */
	static class TaskExceptionHandler implements Thread.UncaughtExceptionHandler {
		@Override
		public void uncaughtException(Thread t, Throwable e) {
			if (log != null)
				log.fatal("UncaughtExceptionHandler:" + t.getName() + " " + e.getMessage(), e);
		}
	}

	@Override
	public void run() {
		TaskManager.isStop = true;
		TaskManager.stopTasks("SCH_.*");
		TaskManager.stopTasks("LSR_.*");

		if (router != null)
			router.INFO("분배기 잔량 처리를 위한 대기....");

		try {
			// Gives the router 1.5 s to drain work left by the stopped SCH_ and LSR_ tasks before
			// the XCN_ tasks stop too.
			Thread.sleep(1500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		TaskManager.stopTasks("XCN_.*");

		if (router == null) {
			System.out.println("분배기 이미 정지(NULL).");
			return;
		}

		// After a normal router finish, main calls System.exit, so the hook runs with this thread
		// already dead and only logs.
		if (thrRouter != null && thrRouter.isAlive()) {
			router.stop();
			try {
				thrRouter.join();
				router.INFO("분배기 중지OK.");
			} catch (InterruptedException e) {
				router.ERROR("정지 대기.", e);
			}
		}
		else
			router.INFO("분배기 이미 정지.");
		TaskManager.stopTasks(".*");
		TaskManager.reportTasks();
		router.INFO("프로세스 중지.");
	}

	static Logger log = null;

	public static void main(String[] argv) throws InterruptedException {
		String configTag = argv.length > 0 ? argv[0] : "XCN_UNKNOWN";
		String logTag = argv.length > 1 ? argv[1] : "XCN_UNKNOWN";
		Log4jConf.config(logTag);
		Runtime.getRuntime().addShutdownHook(new XConnectorEx());
		// One retry after a second before giving up.
		if (!IPCFunctions.initialized()) {
			Thread.sleep(1000);
		}
		if (!IPCFunctions.initialized()) {
			System.out.println("큐서비스 초기화 오류.");
			return;
		}
		
		FlowDefinitionRegistry.getRegistry().refresh();  //#-- 명시적으로 최초 Load
		FlowDefinitionRegistry.getRegistry().start();	//#-- Background Load
		
		TaskManager.doTaskMgr(configTag);
		router = new XConnRouter(configTag);// 분배기 등록
		thrRouter = new Thread(router);
		thrRouter.start();
		// Main blocks here; the System.exit below also triggers the shutdown hook.
		thrRouter.join();

		System.out.println("Router is done.");
		
		System.exit(0);
		
	}
	
}
