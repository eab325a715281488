/*
 * Starts an embedded JDK HttpServer whose URL paths come from the "contexts" entry of the process
 * configuration, and binds each path to an HttpEchoRequestHandler built around a FreeMarker event
 * template. init reads the port, thread count, backlog and charset, creates the server, registers
 * the contexts and starts it. If any step fails, it stops the server through stopServer and
 * returns false. Every handler created in one init call shares one SynchronizationUtil. run only
 * waits until shutdown stops the server and sets the volatile stop flag.
 */
package com.rentavo.m1.openagent.impl;

import com.rentavo.m1.openagent.handler.HttpEchoRequestHandler;
import com.rentavo.m1.openagent.log.DelegateLogger;
import com.rentavo.m1.openagent.runnable.AbstractHttpOpenAgentRunnable;
import com.rentavo.m1.openagent.util.SynchronizationUtil;
import com.rentavo.m1vela.ftl.VelaTemplates;
import com.sun.net.httpserver.HttpServer;

import freemarker.template.Template;
import freemarker.template.TemplateHashModelEx;
import freemarker.template.TemplateModelIterator;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

public class HttpEchoServerWorker extends AbstractHttpOpenAgentRunnable {
	private static final Logger logger = new DelegateLogger(Logger.getLogger(HttpEchoServerWorker.class));
	
	protected HttpServer server;
	protected int port;
	protected int threadCount;
	protected int socketBackLog;
	/**
	 * Comma-separated wildcard lists; init turns both into regular expressions with ipPattern, but
	 * only after the server has started successfully.
	 */
	protected String patAccept = "*.*.*.*";
	protected String patReject = "0.0.0.0";

	/**
	 * Written by shutdown on another thread and polled by run, so it must be volatile for run to
	 * see the change.
	 */
	protected volatile boolean isStop = false;
	
	@Override
	public boolean init() {
		VelaTemplates vtmpls = new VelaTemplates(getVelaTask());
		if (vtmpls.config() == false) {
			logger.error(" 템플릿 초기화에 실패했습니다. ");
			return false;
		}
		try
		{
			SynchronizationUtil syncUtil = new SynchronizationUtil();
			// A missing key makes toString throw NullPointerException, and a non-numeric value
			// throws NumberFormatException; the outer catch turns either into stopServer plus
			// false.
			this.port = Integer.parseInt(getProcessConfig().get("AcceptPort").toString());
			this.threadCount = Integer.parseInt(getProcessConfig().get("threadCount").toString());
			this.socketBackLog = Integer.parseInt(getProcessConfig().get("socketBackLog").toString());
			TemplateHashModelEx contexts = (TemplateHashModelEx) getProcessConfig().get("contexts");
			// The server is bound before the contexts are checked, so the empty-contexts path
			// below must call stopServer to release the port.
			server = HttpServer.create(new InetSocketAddress(port), socketBackLog);
			// At least one context entry is required.
			if(contexts==null || contexts.size() < 1)
			{
				logger.fatal("context 미존재. 프로세스를 종료합니다.");
				stopServer();
				return false;
			}
			Charset charset;
			// A missing "charset" key throws on toString and an unknown name throws in forName;
			// both fall back to the platform default charset.
			try{
				String charsetName = processConfig.get("charset").toString();
				charset = Charset.forName(((charsetName==null || charsetName.isEmpty()) ? Charset.defaultCharset().toString() : charsetName));
			}catch(Exception e)
			{
				charset = Charset.defaultCharset();
			}
			TemplateModelIterator iterator = contexts.keys().iterator();
			while(iterator.hasNext())
			{
				String name = iterator.next().toString();
				String context = contexts.get(name).toString();
				// Each key names an event template and its value is the URL path; for example, key
				// "echo" with value "/echo" serves "/echo" using template "/contexts/echo".
				String eventName = "/contexts/"+name;
				Template tmplContext = vtmpls.getEventTemplate(eventName);
				if(tmplContext==null)
				{
					logger.fatal(vtmpls.getAbsolutePath(eventName)+"가 존재하지 않습니다.");
					stopServer();
					return false;
				}
				HttpEchoRequestHandler handler = new HttpEchoRequestHandler(getConfigTag() , getVelaTask() , getMapProcess() , getSubmoduleName() , getProcessConfig() , tmplContext, eventName , charset , syncUtil);
				logger.debug("context:"+context+", handle name:"+name);
			    server.createContext(context, handler);
			}
		    // newFixedThreadPool rejects a threadCount of zero or less with
		    // IllegalArgumentException, which the catch below handles by stopping the server.
		    server.setExecutor(Executors.newFixedThreadPool(this.threadCount));
		    server.start();
		    logger.info("Http 서버시작");
		}
		catch (Exception e)
		{
			logger.error("http 템플릿 초기화에 실패 하였습니다. 프로세스를 종료합니다." , e);
			stopServer();
			return false;
		}
		patAccept = ipPattern(patAccept);
		patReject = ipPattern(patReject);
		return true;
	}
	
	public boolean acceptable(Socket sock)
	{
		String ip = sock.getInetAddress().getHostAddress();
		return ip.matches(patAccept) && !ip.matches(patReject);
	}

	public String ipPattern(String confValue)
	{
		String[] toks = confValue.split(",");
		confValue = "";
		for (int i = 0; i < toks.length; i++)
		{
			String part = toks[i];
			part = part.replace(".", "\\.");
			part = part.replace("*", "\\d+");
			part = "("+part+")";
			confValue += ((i > 0) ? "|" : "") + part;
		}
		return confValue;
	}

	public String getPatAccept() {
		return patAccept;
	}

	public void setPatAccept(String patAccept) {
		this.patAccept = patAccept;
	}

	public String getPatReject() {
		return patReject;
	}

	public void setPatReject(String patReject) {
		this.patReject = patReject;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	@Override
	public void run() {
		while(true)
		{
			if(isStop)
				break;
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void shutdown() {
		// The server is stopped before the flag is set, so run cannot return while the server is
		// still serving.
		stopServer();
		this.isStop = true;		
	}

	/**
	 * Clears the field before stopping, so a second call returns at once; stop(0) does not wait
	 * for open exchanges. Shutting down the pool keeps its threads from outliving the server.
	 * Before setExecutor runs, the executor is not an ExecutorService, so that step is skipped.
	 */
	private void stopServer() {
		HttpServer s = server;
		if (s == null)
			return;
		server = null;
		try {
			s.stop(0);
		} catch (Exception e) {
			logger.warn("http server stop failed", e);
		}
		if (s.getExecutor() instanceof ExecutorService)
			((ExecutorService) s.getExecutor()).shutdown();
	}

}
