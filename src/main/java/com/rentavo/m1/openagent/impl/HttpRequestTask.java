/*
 * Runs FreeMarker templates for one submodule in a polling loop. init loads the
 * "<submodule>.session" and "<submodule>.dotask" event templates and runs the session template
 * once. It then builds the prehandler list from the "prehandle_list" value in the runtime session
 * map. Each run iteration calls doTask, which runs every valid prehandler, then dotask, then an
 * optional template named by "invokeFtl". Before each of these runs, doTask rebuilds the shared
 * mapRootModel and clears the ctxRuntime stack. Each template reports back through the "return"
 * stack value: a positive value means sleep that many milliseconds, and -9 ends the JVM.
 */
package com.rentavo.m1.openagent.impl;

import com.rentavo.m1.openagent.log.DelegateLogger;
import com.rentavo.m1.openagent.runnable.AbstractHttpOpenAgentRunnable;
import com.rentavo.m1.openagent.template.PreHandleTemplate;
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
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class HttpRequestTask extends AbstractHttpOpenAgentRunnable {

	private static final Logger logger = new DelegateLogger(Logger.getLogger(HttpRequestTask.class));
	/**
	 * A zero result makes run call doTask again immediately.
	 */
	private static final int SUCCESS = 0;
	/**
	 * Any negative result, including this one, makes run pause 1000 ms before the next doTask.
	 */
	private static final int EXCEPTION = -300;

	/**
	 * Filled only by init, in the order of the configured list; doTask runs the prehandlers in
	 * that order.
	 */
	private List<PreHandleTemplate> prehandleTmplList = new ArrayList<PreHandleTemplate>();
	private RuntimeContext ctxRuntime = new RuntimeContext(logger);
	private Map<String, Object> mapRootModel = new LinkedHashMap<String, Object>();
	private Map<Object, Object> mapProcess = new LinkedHashMap<Object, Object>();
	private Map<Object, Object> mapSession = new LinkedHashMap<Object, Object>();
	/**
	 * Caches templates named by "invokeFtl", keyed by their path, so each one is loaded only once.
	 */
	protected Map<String, Template> modFtlMap = new HashMap<String, Template>();
	/**
	 * Template text output is thrown away; templates report results only through values they leave
	 * in ctxRuntime.
	 */
	private Writer nullOut = new OutputStreamWriter(new DevNullOutput());
	private TemplateHashModel processConfig;
	protected VelaTemplates vtmpls;
	protected volatile boolean  isStop=false;
	private String template;
	
	private Template tmplSession;
	private Template tmplDoTask;

	@Override
	public TemplateHashModel getProcessConfig() {
		return processConfig;
	}

	@Override
	public void setProcessConfig(TemplateHashModel processConfig) {
		this.processConfig = processConfig;
	}
	
	public Map<Object, Object> getMapSession() {
		return mapSession;
	}

	public void setMapSession(Map<Object, Object> mapSession) {
		this.mapSession = mapSession;
	}

	@Override
	public Map<Object, Object> getMapProcess() {
		return mapProcess;
	}

	@Override
	public void setMapProcess(Map<Object, Object> mapProcess) {
		this.mapProcess = mapProcess;
	}

	public String getTemplate() {
		return template;
	}

	public void setTemplate(String template) {
		this.template = template;
	}

	/**
	 * Returns false when interrupted; catching the InterruptedException clears the thread's
	 * interrupt status.
	 */
	public boolean setSleep(long time)
	{
		try
		{
			Thread.sleep(time);
			return true;
		}
		catch (InterruptedException e)
		{
			logger.error("" , e) ;
		}
		return false;
	}
	
	@Override
	public boolean init()
	{
		vtmpls = new VelaTemplates(velaTask);
		if (vtmpls.config() == false)
		{
			logger.error("[INIT] [ERR] 템플릿 초기화에 실패했습니다.");
			return false;
		}
		tmplSession = vtmpls.getEventTemplate(submoduleName+".session");
		if(tmplSession==null)
		{
			logger.error("[DOTASK] [ERROR] " + vtmpls.getAbsolutePath(submoduleName+".session") + "가 존재하지 않습니다.");
			return false;
		}
		tmplDoTask = vtmpls.getEventTemplate(submoduleName+".dotask");
		if(tmplDoTask==null)
		{
			logger.error("[DOTASK] [ERROR] " + vtmpls.getAbsolutePath(submoduleName+".dotask") + "가 존재하지 않습니다.");
			return false;
		}
		
		try {
			// Clearing the stack first means the "return" read below can only come from this
			// session run; putAll copies the process map into the runtime before the template sees
			// it.
			ctxRuntime.getMapStack().clear();
			ctxRuntime.getMapProcess().putAll(mapProcess);
			
			mapRootModel.clear();
			mapRootModel.put("processConfig", processConfig);
			mapRootModel.put("TASKNAME", configTag);
			mapRootModel.put("VELATASK", velaTask);
			mapRootModel.put("m1", ctxRuntime);
			mapRootModel.put("threadName", threadName);
			tmplSession.process(mapRootModel, nullOut);
			// getIn gives 0 when no "return" is set. A positive value delays init by that many
			// milliseconds, -9 ends the JVM, and other negative values are ignored.
			int r = RuntimeContext.getIn(ctxRuntime.getMapStack(), "return" , 0 );
			if (r > 0) {
				try {
					Thread.sleep(r);
				} catch (InterruptedException e) {
					logger.error("" , e);
				}
			}else if (r == -9) {
				logger.error("[INIT] [ERR] FTL 리턴 코드로 인한 종료 [" + submoduleName + ".session." + velaTask + ".ftl] ["+ r +"]. 프로세스를 종료합니다.");
				System.exit(-1);
			}
			// Read from the runtime session map after the session template has run. A null value
			// still lets init succeed, with no prehandlers.
			Object prehandleListObj = this.ctxRuntime.getMapSession().get("prehandle_list");
			if(prehandleListObj ==null)
			{
				logger.fatal("[INIT] prehandle ftl 설정되어 있지 않습니다.");
				return true;
			}
			if(prehandleListObj instanceof TemplateSequenceModel)
			{
				try
				{
					TemplateSequenceModel prehandleList = (TemplateSequenceModel)prehandleListObj;
					int size =prehandleList.size();
					for(int i =0;i<size;i++)
					{
						TemplateModel templateModel = prehandleList.get(i);
						String path = templateModel.toString();
						// One blank entry fails all of init, even if earlier entries were already
						// added to the list.
						if(path.trim().equals(""))
						{
							logger.error("[INIT] prehandler ftl 설정이 잘못되었습니다. prehandleFtl=["+path+"]");
							return false;
						}
						Template preTemplate = this.vtmpls.getTemplate(path);

						if(preTemplate==null)
						{
							logger.error("[INIT] [ERR] 템플릿 생성에 실패했습니다. prehandleFtl=["+path+"]");
							return false;
						}
						// Takes the text after the last "/" or "\"; for example, "pre/a/check.ftl"
						// gives "check.ftl", and a path with no separator gives idx -1, so the
						// whole path is used.
						int slashIdx=path.lastIndexOf("/");
						int backslashIdx=path.lastIndexOf("\\");
						int idx=Math.max(slashIdx, backslashIdx);
						String filename=path.substring(idx+1);
						this.prehandleTmplList.add(new PreHandleTemplate(preTemplate,filename));
					}
					// Returning from inside the try still runs the finally block, which clears the
					// stack.
					return true;
				}
				catch(Exception e)
				{
					logger.error("" , e) ;
				}
				// Only the exception path reaches this line; a value that is not a sequence is
				// logged as missing and falls through to return true.
				return false;
			}else
				logger.fatal("[INIT] prehandle ftl 설정되어 있지 않습니다.");
		}
		catch (Exception e)
		{
			logger.error("[INIT] [ERR] 세션 템플릿 초기화에 실패 하였습니다. 프로세스를 종료합니다." , e) ;
			return false;
		} 
		finally
		{
			// Runs on every exit path of init, so no session stack values carry over into the
			// first doTask.
			ctxRuntime.clearStack();
		}
		return true;
	}

	/**
	 * Returns SUCCESS, EXCEPTION, or a positive millisecond pause that run applies before calling
	 * again.
	 */
	public int doTask()
	{
		// Invoke prehandler
		for(PreHandleTemplate prehandleTmpl : this.prehandleTmplList)
		{
			if(prehandleTmpl.isTmplValid(ctxRuntime))
			{
				try
				{
					ctxRuntime.getMapStack().clear();
					this.mapRootModel.clear();
					mapRootModel.put("TASKNAME", this.configTag);
					mapRootModel.put("VELATASK", this.velaTask);
					mapRootModel.put("processConfig", processConfig);
					mapRootModel.put("m1", ctxRuntime);
					mapRootModel.put("fileName", prehandleTmpl.getFileName());
					mapRootModel.put("threadName", threadName);
					prehandleTmpl.getTemplate().process(mapRootModel, nullOut);
					int r = RuntimeContext.getIn(ctxRuntime.getMapStack(), "return" , 0 );
					// A positive value ends doTask at once, so the later prehandlers and dotask
					// are skipped for this call; zero and other negative values move on to the
					// next template.
					if (r > 0)
						return r;
					else if (r == -9)
					{
						logger.error("[DOTASK] [ERR] FTL 리턴 코드로 인한 종료 [" + submoduleName + "." + prehandleTmpl.getFileName() + "] ["+ r +"]. 프로세스를 종료합니다.");
						System.exit(-1);
					} 
				}
				catch(Exception e)
				{
					logger.error("" , e) ;
					return EXCEPTION ;
				}
			}
		}

		try
		{
			ctxRuntime.getMapStack().clear();
			this.mapRootModel.clear();
			mapRootModel.put("TASKNAME", this.configTag);
			mapRootModel.put("VELATASK", this.velaTask);
			mapRootModel.put("processConfig", this.processConfig);
			mapRootModel.put("m1", ctxRuntime);
			mapRootModel.put("threadName" , this.threadName) ;
			tmplDoTask.process(mapRootModel, nullOut);
			int r = RuntimeContext.getIn(ctxRuntime.getMapStack(), "return" , 0 );
			// This sleep happens inside doTask. The stack is not cleared before the second read
			// below, so if no invoked template changes "return", that read sees the same value.
			// For example, a return of 500 sleeps 500 ms here, doTask then returns 500, and run
			// sleeps another 500 ms.
			if (r > 0)
			{
				try
				{
					Thread.sleep(r);
				}
				catch (InterruptedException e)
				{
					logger.error("" , e) ;
				}
			}
			else if (r == -9)
			{
				logger.error("[DOTASK][ERR] FTL 리턴 코드로 인한 종료 [" + submoduleName + ".dotask." + velaTask + ".ftl] ["
						+ r + "]. 프로세스를 종료합니다.");
				System.exit(-1);
			}
			// Reads from the same stack that dotask just wrote, so dotask chooses the template; a
			// blank or missing value skips this step.
			String invokeFtl = RuntimeContext.getIn(ctxRuntime.getMapStack(), "invokeFtl" , "" ); 
			if(!invokeFtl.trim().equals(""))
			{
				//Invoke 모듈
				Template invokeTemplate=modFtlMap.get(invokeFtl);
				// A path that fails to load is not cached, so every later call tries again and
				// logs the error again.
				if(invokeTemplate==null)
				{
					invokeTemplate = vtmpls.getTemplate(invokeFtl);
					if(invokeTemplate==null)
					{
						logger.error("[DOTASK] [ERR] 템플릿이 존재하지 않습니다. " + invokeFtl);
					}else
						modFtlMap.put(invokeFtl, invokeTemplate);
				}
				if(invokeTemplate!=null)
					invokeTemplate.process(mapRootModel, nullOut);
			}
			r = RuntimeContext.getIn(ctxRuntime.getMapStack(), "return" , 0 );
			if (r > 0)
				return r;
			else if (r == -9)
			{
				logger.error("[DOTASK] [ERR] FTL 리턴 코드로 인한 종료 [" + submoduleName + ".dotask." + velaTask + ".ftl] ["
						+ r + "]. 프로세스를 종료합니다.");
				System.exit(-1);
			}
		}
		catch (Exception e)
		{
			logger.error("" , e) ;
			return EXCEPTION ;
		} 
		finally
		{
			// Clears the stack even when a template throws, so the next call starts empty.
			ctxRuntime.clearStack();
		}
		return SUCCESS;
	}
	
	@Override
	public void run() {
		while (true)
		{
			if(this.isStop)
				break;
			int ret = doTask();
			if (ret == 0)
			{
				continue;
			}
			else if (ret > 0)
			{
				try
				{
					Thread.sleep(ret);
				}
				catch (InterruptedException e)
				{
					logger.error("" , e) ;
				}
			}
			else
			{
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{
					logger.error("" , e) ;
				}
			}
		}
	}

	@Override
	public void shutdown() {
		this.isStop =true;		
	}

}
