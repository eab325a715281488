/*
 * Starts an agent process named by its first argument and keeps a set of worker tasks running.
 * init runs the process template with the runtime context, config properties and names as its
 * model, then reads a processConfigs sequence from the process map that the template fills. For
 * each hash entry init loads the named class, checks that it extends
 * AbstractHttpOpenAgentRunnable, configures and initializes it, and adds it to taskList. run
 * starts a thread for each task, then every two seconds restarts any task whose thread is missing
 * or terminated, until the shutdown hook sets isStop. main must call init first, and starts the
 * supervising thread only when init succeeds.
 */
package com.rentavo.m1.openagent;

import com.rentavo.m1.openagent.log.DelegateLogger;
import com.rentavo.m1.openagent.runnable.AbstractHttpOpenAgentRunnable;
import com.rentavo.m1.openagent.runnable.AbstractThreadRunnable;
import com.rentavo.m1.util.ClassProperties;
import com.rentavo.m1.util.Log4jConf;
import com.rentavo.m1vela.ftl.DevNullOutput;
import com.rentavo.m1vela.ftl.RuntimeContext;
import com.rentavo.m1vela.ftl.VelaTemplates;

import freemarker.template.Template;
import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateSequenceModel;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class M1HttpOpenAgent extends AbstractThreadRunnable {
	private static Logger logger = new DelegateLogger(Logger.getLogger(M1HttpOpenAgent.class));
	
	private ClassProperties cprops = null;
	
	/**
	 * The process template writes into this context; init reads its process map and return stack,
	 * then clears the stack.
	 */
	private RuntimeContext ctxRuntime = new RuntimeContext(logger);
	private Map<String, Object> mapRootModel = new LinkedHashMap<String, Object>();
	/**
	 * Template output is thrown away, so only the template's effects on ctxRuntime matter.
	 */
	private Writer nullOut = new OutputStreamWriter(new DevNullOutput());
	
	/**
	 * Set by init from ctxRuntime and passed to every task through setMapProcess.
	 */
	private Map<Object, Object> mapProcess;
	
	private List<AbstractHttpOpenAgentRunnable> taskList = new ArrayList<AbstractHttpOpenAgentRunnable>();
	
	private String velaTask = "";
	private String configTag = null;
	
	/**
	 * volatile because the shutdown hook thread writes it while the run loop reads it.
	 */
	private volatile boolean isStop = false;
	
	public M1HttpOpenAgent(String configTag) {
		super();
		this.configTag = configTag;
	}
	
	public String getConfigTag() {
		return configTag;
	}

	public void setConfigTag(String configTag) {
		this.configTag = configTag;
	}
	
	@Override
	public Thread newThread() {
		Thread thread = super.newThread();
		// The null check covers super.newThread returning null; otherwise the thread takes the
		// config tag as its name.
		if (thread != null) thread.setName(this.configTag);
		return thread;
	}
	
	private boolean init(){
		
		cprops = new ClassProperties(this, getConfigTag());
		
		velaTask = cprops.getProperty("velaTask", getConfigTag());
		
		VelaTemplates vtmpls = new VelaTemplates(velaTask);
		if(vtmpls.config() == false){
			logger.fatal("[INIT] [FATAL] 템플릿 초기화에 실패했습니다.");
			return false;
		}
		
		Template tmplProcess = vtmpls.getEventTemplate("process");
		if(tmplProcess == null){
			logger.fatal("[INIT] [FATAL] " + vtmpls.getAbsolutePath("process") + "가 존재하지 않습니다. 프로세스를 종료합니다.");
			return false;
		}
		
		try{
			// Cleared first so a repeated init keeps no keys from an earlier run.
			mapRootModel.clear();
			mapRootModel.put("TASKNAME", getConfigTag());
			mapRootModel.put("VELATASK", velaTask);
			mapRootModel.put("m1", ctxRuntime);
			mapRootModel.put("config", cprops);
			tmplProcess.process(mapRootModel, nullOut);
			
			mapProcess = ctxRuntime.getMapProcess();
			
			// The template's return code decides what happens next. A positive value pauses init
			// for that many milliseconds, so 3000 waits three seconds. -9 ends the JVM with exit
			// code -1. Any other value, including the 0 passed as the fallback, lets init go on.
			int r = RuntimeContext.getIn(ctxRuntime.getMapStack(), "return", 0);
			if(r > 0){
				try {Thread.sleep(r);}catch(InterruptedException e){logger.error("", e);}
			}else if(r== -9){
				logger.error("[INIT] [ERROR] FTL 리턴 코드로 인한 종료 [" + vtmpls.getAbsolutePath("process") + "] [" + r + "]. 프로세스를 종료합니다.");
				System.exit(-1);
			}
			
		}catch(Exception e){
			logger.error("", e);
			return false;
		}finally{
			// Runs on success and on failure, so the stack is left empty after init.
			ctxRuntime.clearStack();
		}
		
		final Object processConfigsObj = mapProcess.get("processConfigs");
		if(processConfigsObj == null  || !(processConfigsObj instanceof TemplateSequenceModel)){
			logger.fatal("[INIT] [ERR] 프로세스 정보 데이터가 없습니다. " + vtmpls.getAbsolutePath("process") + "에서 processInfo를 정의 하십시요. 프로세스를 종료합니다.");
			return false;
		}
		
		TemplateSequenceModel processInfo = (TemplateSequenceModel) processConfigsObj;
		try{
			TemplateHashModel processConfig;
			TemplateModel templateModel;
			Object runnableInstance;
			String submoduleName;
			String threadName;
			String threadClsName;
			int m = processInfo.size();
			for( int i = 0 ; i < m ; i++){
		    	templateModel = processInfo.get(i);
		    	// Entries that are not hashes are skipped, and the loop moves on to the next
		    	// index.
		    	if(templateModel instanceof TemplateHashModel){
		    		processConfig = (TemplateHashModel)templateModel;
		    		logger.info("[INIT] 프로세스 정보 [" + i + "][" + processConfig + "]");
		    		
		    		submoduleName = RuntimeContext.getIn(processConfig, "SubmoduleName", "");
		    		threadName = RuntimeContext.getIn(processConfig, "ThreadName", "");
		    		threadClsName = RuntimeContext.getIn(processConfig, "ThreadClsName", "");
		    		
					if(submoduleName.equals("")){
						logger.fatal("[INIT] [ERR] 정보 데이터에 SubmoduleName속성이 지정되지 않았습니다. 프로세스를 종료합니다.");
						return false;
					}
					if(threadClsName.equals("")){
						logger.fatal("[INIT] [ERR] 정보 데이터에 TObjClsName속성이 지정되지 않았습니다. 프로세스를 종료합니다.");
						return false;
					}
					// Only ThreadName may be left empty. For example, tag agent1 with submodule
					// recv gives the name agent1.recv.
					if(threadName.equals("")){
						logger.warn("[INIT] [WARN] 정보 데이터에 ThreadName속성이 지정되지 않았습니다. " + configTag + "." + submoduleName + "으로 기정됩니다.");
						threadName = configTag + "." + submoduleName;
					}

					try {
						// The class needs a public no-argument constructor; any reflection error
						// is caught below and makes init return false.
						runnableInstance = Class.forName(threadClsName).newInstance();
						if(runnableInstance instanceof AbstractHttpOpenAgentRunnable){
    						AbstractHttpOpenAgentRunnable openAgentRunnable = (AbstractHttpOpenAgentRunnable)runnableInstance;
							openAgentRunnable.setConfigTag(getConfigTag());
							openAgentRunnable.setVelaTask(velaTask);
							openAgentRunnable.setMapProcess(mapProcess);
							openAgentRunnable.setProcessConfig(processConfig);
							
							openAgentRunnable.setSubmoduleName(submoduleName);
							openAgentRunnable.setThreadName(threadName);
							
							// One failing task ends init at once; no task threads have been
							// started yet at this point.
							if(openAgentRunnable.init() == false){
								logger.fatal("[INIT] [ERR] " + threadName + " 에이전트 초기화에 실패하였습니다. 프로세스를 종료합니다.");
	    						return false;
	    					}
			    			
			    			taskList.add(openAgentRunnable);
						}else{
							logger.fatal("[INIT] [ERR] " + threadClsName + "클래스는 AbstractHttpOpenAgentRunnable을 상속받은 클래스가 아닙니다. 프로세스를 종료합니다.");
    						return false;
						}
					}catch (Exception e){
						logger.fatal("[INIT] [ERR] 오브젝트 생성에 실패 하였습니다. 프로세스를 종료합니다.", e);
						return false;
					}
					
		    	}
			}
		}catch(Exception e){
			logger.fatal("[INIT] [ERR] 프로세스 초기화에 실패하였습니다. 프로세스를 종료합니다.", e);
			return false;
		}
		
		// The hook only sets isStop, and run sees it on its next pass, up to about two seconds
		// later.
		Runtime.getRuntime().addShutdownHook(new Thread(){
			
			@Override
			public void run() {
				logger.error("[INIT] [ERR] ShutdownHook 발생. [" + configTag + "] 프로세스 종료 합니다.");
				isStop = true;
			}
			
		});
		
		return true;
	}
	
	/**
	 * Returns true only when the task was in the list, and false for null; a removed task is no
	 * longer started or restarted by run.
	 */
	public boolean deregistTask(AbstractHttpOpenAgentRunnable task){
		if(task != null){
			return taskList.remove(task);
		}
		return false;
	}

	@Override
	public void run() {
		
		// First pass: each task without a live thread is started, and an exception from one task
		// is logged without stopping the others.
		for(AbstractHttpOpenAgentRunnable task : taskList){
			try{
				if(task.getThread() == null || task.getThread().getState() == Thread.State.TERMINATED){
					task.newThread().start();
					logger.debug("[INIT] 모듈 " + task.getThread().getName() + " 쓰레드를 시작합니다.");
				}
			}catch(Exception e){
				logger.error("", e);
			}
		}
		
		// Supervision loop: every 2000 ms, each task whose thread is null or TERMINATED gets a new
		// thread.
		while(!isStop){
			try{
				for(AbstractHttpOpenAgentRunnable task : taskList){
					if(task.getThread() == null || task.getThread().getState() == Thread.State.TERMINATED){
						logger.warn("[INIT] 모듈 " + task.getThreadName() + " 쓰레드를 재시작합니다.");
						task.newThread().start();
					}
				}
			}catch(Exception e){
				logger.error("", e);
			}
			
			try {Thread.sleep(2000);}catch(InterruptedException e){logger.error("", e);}
		}
		
		// After the loop ends, tasks whose threads have already ended are logged, and shutdown
		// sets isStop again.
		try{
			for(AbstractHttpOpenAgentRunnable task : taskList){
				if(task.getThread() == null || task.getThread().getState() == Thread.State.TERMINATED){
					logger.warn("[INIT] 모듈 " + task.getThreadName() + " 쓰레드를 중지합니다.");
					shutdown();
				}
			}
		}catch(Exception e){
			logger.error("", e);
		}
		
	}

	private void shutdown() {
		isStop = true;
	}
	
	public static void main(String[] args) {
		// Turns on TCP no-delay for the JDK's built-in HTTP server; this must be set before any
		// such server is created.
		System.setProperty("sun.net.httpserver.nodelay", "true");
		// A missing or empty first argument prints a message and leaves main without starting
		// anything.
		String tskNm = (args.length > 0 && args[0].length() > 0) ? args[0] : "";
		if(tskNm.equals("")){
			System.out.println("[INIT] [ERR] 태스크매니저 이름을 지정하지 않았습니다. 태스크매니저명=[" + tskNm + "]");
			return;
		}
		// Logging is configured from the task name before init, so init's messages follow that
		// setup.
		Log4jConf.config(tskNm);
		
		Thread.currentThread().setName(tskNm);
    	
    	M1HttpOpenAgent agent = new M1HttpOpenAgent(tskNm);
		if(agent.init()){
    		Thread thread = agent.newThread();
    		thread.start();
		}
		
	}

}
