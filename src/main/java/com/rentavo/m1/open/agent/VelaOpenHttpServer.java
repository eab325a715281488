/*
 * Starts an HTTP or HTTPS server and drives both its startup settings and its per-request replies
 * from FreeMarker templates chosen by the config tag in args[0]. main runs the "session" template
 * once, reads pool, path and SSL values from the RuntimeContext session map, then registers one
 * SimpleHandlerMT per path. Each SimpleHandlerMT keeps one SimpleHandler per worker thread,
 * because a SimpleHandler reuses its buffers, model map and RuntimeContext across requests. A
 * SimpleHandler needs init() before handle(); per request it wraps the body as INPUTDATA, runs the
 * "domap" template, and turns the stack values "return" and "responseText" into a 200 or 400
 * reply.
 */
package com.rentavo.m1.open.agent;

import com.rentavo.m1.ipc.IPCAlert;
import com.rentavo.m1.open.vela.VelaOpenTemplates;
import com.rentavo.m1.util.Log4jConf;
import com.rentavo.m1vela.ftl.ByteSequence;
import com.rentavo.m1vela.ftl.DevNullOutput;
import com.rentavo.m1vela.ftl.RuntimeContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class VelaOpenHttpServer {
	/**
	 * Assigned in main only after Log4jConf.config, so it uses that configuration; the nested
	 * handlers also use it, and they run only after the server has started.
	 */
	private static Logger logger = null;
	
	/**
	 * args[0] is the config tag that selects the templates and keys the alerts; the optional
	 * args[1] replaces the default port 443.
	 */
	public static void main(String[] args) throws UnrecoverableKeyException, CertificateException, KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
		// Set before the server is created so the JDK HTTP server turns on TCP_NODELAY for the
		// sockets it accepts.
		System.setProperty("sun.net.httpserver.nodelay", "true");
		
		// These defaults are passed as the fallback argument to RuntimeContext.getIn below, so a
		// session script that omits a key keeps them; for example, without "qsize" the queue holds
		// 20.
		int corePoolSize = 5;
		int maximumPoolSize = 8;
		long keepAliveTime = 30;
		int arrayBlockingQueueSize = 20;
		// A backlog of zero or less tells HttpServer.create to use the system default.
		int socketBackLog = 0;
		String defaultPath = "/";
		// Stays null if session processing throws before the split, which sends startup to the
		// single-path branch.
		String contexts[] = null;
		int port = 443;

        /* Proprietary Log4j Config. */
        if(args.length > 0) {
            // Done before Logger.getLogger so that the logger picks up this configuration.
            Log4jConf.config(args[0]);
        }

		/* For HTTPS. */
        boolean isSSLContext = false;
        // Read from the session map, but used only when isSSLContext ends up true.
        String keyStoreType = "";
        String trustStoreType = "";
        String keyStorePassword = "";
        String trustStorePassword = "";
        String keyStoreFilePath = "";
        String trustStoreFilePath = "";
        String certificate = "";
        String sslProtocol = "";

		logger = Logger.getLogger(VelaOpenHttpServer.class);
		// Exits with status 0, so a missing tag does not show up as a failed exit code.
		if(args.length < 1) { 
			logger.error("최소(1) 인자 미달로 인한 강제 종료: ConfigTag"); 
			System.exit(0);
		}

		if(args.length > 1) {
            // A non-numeric port throws NumberFormatException, which ends main before anything is
            // started.
            port = Integer.parseInt(args[1]);
		}
		ArrayBlockingQueue<Runnable> abQueue = null;

		Map<String, Object> mapRootModel = new LinkedHashMap<String, Object>();
		// The template reaches this context as "m1" and writes its results into the context's
		// session and stack maps.
		RuntimeContext ctxRuntime = new RuntimeContext();				
		
		// Template text output is thrown away here unless the root logger is at DEBUG.
		Writer nullOut = new OutputStreamWriter(new DevNullOutput());
		Writer sysOut = new OutputStreamWriter(System.out);
		
		Template tmplSession = null;
		
		VelaOpenTemplates vtmpls = new VelaOpenTemplates(args[0]);
		// Vela 홈 경로
		String velaHome = (null != System.getenv("VelaHome") && !System.getenv("VelaHome").equals("")) ? System.getenv("VelaHome") : "M1_HOME";
		// A failure is only logged; startup goes on, and the null checks that follow handle
		// templates that failed to load.
		if(!vtmpls.config(velaHome)) {
			logger.fatal("템플릿 초기화에 실패했습니다.");
		}
		
		tmplSession = vtmpls.getEventTemplate("session");
		if(null == tmplSession) {
			// Execution continues, so the process call below throws a NullPointerException that
			// the general catch logs, and every setting keeps its default.
			logger.fatal(vtmpls.getAbsolutePath("session") + "가 존재하지 않습니다.");
		}
		try {
			// Clears leftovers so the session script starts with an empty stack and a model that
			// holds only "m1".
			ctxRuntime.getMapStack().clear();
			mapRootModel.clear();
			mapRootModel.put("m1", ctxRuntime);
			// Root Logger 수준이 DEBUG인 경우만 표준(콘솔) 출력
            final Writer out =
                    Logger.getRootLogger() != null && Logger.getRootLogger().getLevel().equals(Level.DEBUG) ? sysOut : nullOut;
			// The session script fills the session map through "m1"; the getIn calls below read
			// from it.
			tmplSession.process(mapRootModel, out);

			/* 환경 세션 설정. */
			contexts = RuntimeContext.getIn(ctxRuntime.getMapSession(), "contexts", "").split(",");
			// 컨텍스트
			defaultPath = RuntimeContext.getIn(ctxRuntime.getMapSession(), "defaultPath", defaultPath);
			// 연결수립 쓰레드풀 핸들링
			corePoolSize = RuntimeContext.getIn(ctxRuntime.getMapSession(), "corePoolSize", corePoolSize);
			maximumPoolSize = RuntimeContext.getIn(ctxRuntime.getMapSession(), "maximumPoolSize", maximumPoolSize);
			keepAliveTime = RuntimeContext.getIn(ctxRuntime.getMapSession(), "keepAliveTime", keepAliveTime);
			// The session key is "qsize", not the variable name.
			arrayBlockingQueueSize = RuntimeContext.getIn(ctxRuntime.getMapSession(), "qsize", arrayBlockingQueueSize);
			socketBackLog = RuntimeContext.getIn(ctxRuntime.getMapSession(), "socketBackLog", socketBackLog);

            isSSLContext = RuntimeContext.getIn(ctxRuntime.getMapSession(), "isSSLContext", isSSLContext);
            keyStoreType = RuntimeContext.getIn(ctxRuntime.getMapSession(), "keyStoreType", keyStoreType);
            trustStoreType = RuntimeContext.getIn(ctxRuntime.getMapSession(), "trustStoreType", trustStoreType);
            keyStorePassword = RuntimeContext.getIn(ctxRuntime.getMapSession(), "keyStorePassword", keyStorePassword);
            trustStorePassword = RuntimeContext.getIn(ctxRuntime.getMapSession(), "trustStorePassword", trustStorePassword);
            keyStoreFilePath = RuntimeContext.getIn(ctxRuntime.getMapSession(), "keyStoreFilePath", keyStoreFilePath);
            trustStoreFilePath = RuntimeContext.getIn(ctxRuntime.getMapSession(), "trustStoreFilePath", trustStoreFilePath);
            certificate = RuntimeContext.getIn(ctxRuntime.getMapSession(), "certificate", certificate);
            sslProtocol = RuntimeContext.getIn(ctxRuntime.getMapSession(), "sslProtocol", sslProtocol);

            logger.info("[설정] defaultPath=" + defaultPath);
			logger.info("[설정] corePoolSize=" + corePoolSize);
			logger.info("[설정] maximumPoolSize=" + maximumPoolSize);
			logger.info("[설정] keepAliveTime=" + keepAliveTime);
			logger.info("[설정] arrayBlockingQueueSize=" + arrayBlockingQueueSize);
			logger.info("[설정] socketBackLog=" + socketBackLog);
			logger.info("[설정] LISTENING PORT=" + port);

			/* Session script result. */
			boolean rm = RuntimeContext.getIn(ctxRuntime.getMapStack(), "return", true);
			// The default is true, so a script that never sets "return" counts as success; a false
			// value is only logged and startup still continues.
			if(!rm) { 
				String errmsg = RuntimeContext.getIn(ctxRuntime.getMapStack(), "errorMsg", "no-message"); 
				logger.error("세션초기화  처리오류:" + errmsg + " r=" + rm);
			}
		}
		catch (TemplateException e) {
			logger.error("세션초기화  처리중 오류(스크립트).", e);
        }
		catch (IOException e) {
			logger.error("세션초기화  처리중 오류.", e);
        } 
		catch (Exception e) {
			logger.error("세션초기화  처리중 오류.", e);
        } 
		finally {
			// Empties the stack on every path; the session values have already been copied into
			// locals by this point.
			ctxRuntime.clearStack();
		}

		HttpServer server = null;
		try {
		    // The HTTPS configurator has to be set before start() so that connections are accepted
		    // with TLS.
		    if (isSSLContext) {
                logger.info("=================== SSLContext Config ===================");
                logger.info("[설정] isSSLContext=" + isSSLContext);
                logger.info("[설정] keyStoreType=" + keyStoreType);
                logger.info("[설정] trustStoreType=" + trustStoreType);
                // Passwords are masked here, while every other SSL setting is logged in full.
                logger.info("[설정] keyStorePassword=****");
                logger.info("[설정] trustStorePassword=****");
                logger.info("[설정] keyStoreFilePath=" + keyStoreFilePath);
                logger.info("[설정] trustStoreFilePath=" + trustStoreFilePath);
                logger.info("[설정] certificate=" + certificate);
                logger.info("[설정] sslProtocol=" + sslProtocol);
                logger.info("=========================================================");

                Map<String, Object> mapSSLContext = new HashMap<String, Object>();

                server = HttpsServer.create(new InetSocketAddress(port), socketBackLog);
                VelaOpenSSLContext velaOpenSSLContext = new VelaOpenSSLContext.Builder()
                        .keyStoreType(keyStoreType)
                        .trustStoreType(trustStoreType)
                        .keyStorePassword(keyStorePassword)
                        .trustStorePassword(trustStorePassword)
                        .keyStoreFilePath(keyStoreFilePath)
                        .trustStoreFilePath(trustStoreFilePath)
                        .certificate(certificate)
                        .sslProtocol(sslProtocol)
                        .build();
                // Failures while building the context throw the checked security exceptions that
                // main declares, and they escape main.
                SSLContext ctx = velaOpenSSLContext.createSSLContext();
                HttpsConfigurator config = new HttpsConfigurator(ctx);
                ((HttpsServer) server).setHttpsConfigurator(config);
            }
            else {
                server = HttpServer.create(new InetSocketAddress(port), socketBackLog);
            }

            /* Context.  */
			abQueue = new ArrayBlockingQueue<Runnable>(arrayBlockingQueueSize);
			// "".split(",") returns one empty string, so a session without "contexts" gets [""]
			// and takes this single-path branch.
			if(contexts == null || (contexts.length <= 1 && contexts[0].equals(""))) {
				// Single Path.
				logger.info("Single path:" + defaultPath + ", hadle config:" + args[0]);
				server.createContext(defaultPath, new SimpleHandlerMT(args[0], abQueue));
			}
			else {
				// Multiple path.
				for(String context:contexts) {
					// Each entry has the form "path:tag"; an entry such as "/a:x:y" splits into
					// three parts and is skipped without any message.
					String del[] = context.split(":");
					if(del.length == 2) {
						String path = del[0].trim();
						String tag = del[1].trim();
						logger.debug("path:" + path + ", hadle config:" + tag);
						server.createContext(path, new SimpleHandlerMT(tag, abQueue));
					}				
				}
			}

			// With the defaults, 5 threads serve exchanges, the next 20 wait in the queue, then up
			// to 3 more threads start, and the 29th concurrent exchange is rejected by the default
			// AbortPolicy.
			server.setExecutor(new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.SECONDS, abQueue));
			server.start();
			logger.info("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@[" + args[0] + "] Server Started at [" + System.currentTimeMillis() + "]@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
		} catch (IOException e) {
			// Typically raised when create cannot bind the port; main then returns without
			// starting a server.
			IPCAlert.alertWithInterval(args[0], args[0] + "Server IOException 발생");
			e.printStackTrace();
		}
	}

	/**
	 * One instance per registered path, so every path has its own per-thread handlers built from
	 * its own tag.
	 */
	static class SimpleHandlerMT implements HttpHandler {
		/**
		 * Keyed by the worker Thread; handle() accesses it only inside a synchronized block.
		 */
		Hashtable<Thread, HttpHandler> handlerContexts = new Hashtable<Thread, HttpHandler>();
		String configTag = "";
		ArrayBlockingQueue<Runnable> abQueue = null;
		public SimpleHandlerMT(String tag) {
			configTag = tag;
		}
		public SimpleHandlerMT(String tag, ArrayBlockingQueue<Runnable> abQueue) {
			configTag = tag;
			this.abQueue = abQueue;
		}
		public void handle(HttpExchange exchange) {
			try {
				SimpleHandler sh = null;
				Thread mykey = Thread.currentThread();
				// One handler per worker thread.
				synchronized (handlerContexts) {
					sh = (SimpleHandler) handlerContexts.get(mykey);
					if(sh == null) {
						// init runs while the map lock is held, so other threads entering this
						// handler wait while the first request on a new thread loads its
						// templates.
						sh = new SimpleHandler(configTag);
						sh.init();
						handlerContexts.put(mykey, sh);
					}
					int contextsSize = handlerContexts.size();
					logger.debug("HandlerContexts Size:[" + contextsSize + "]");
					// Drop handlers of dead threads.
					if(contextsSize > 1000) {
						// Pruning runs only above 1000 entries, and removes handlers of threads
						// that have ended, such as pool threads retired after keepAliveTime.
						Iterator<Map.Entry<Thread, HttpHandler>> itr = handlerContexts.entrySet().iterator();
						while(itr.hasNext()) {
							Map.Entry<Thread, HttpHandler> e = itr.next();
							if(e.getKey().isAlive() == false) {
								itr.remove();
							}
						}
					}
					logger.debug("HandlerContexts Alive Thread Size:[" + handlerContexts.size() + "]");
					logger.debug("ArrayBlockingQueue Size:[" + abQueue.size() + "]");
					logger.debug("ArrayBlockingQueue remainingCapacity:[" + abQueue.remainingCapacity() + "]");
				}
				// Called outside the lock, since sh is only ever used by the current thread.
				sh.handle(exchange);
			}
			catch (Exception e) {
				// No response is sent and the exchange is not closed here; only an alert is raised
				// and the trace printed.
				IPCAlert.alertWithInterval(configTag, configTag + "Server 처리중 Error 발생");
				e.printStackTrace();
			}			
		}		
	}

	/**
	 * Holds per-thread state that handle reuses on every request, so one instance must never serve
	 * two threads at the same time.
	 */
	static class SimpleHandler implements HttpHandler {	
		Template tmplSession = null;
		Template tmplAgent = null;
		String configTag = "";
		/**
		 * Wrapped whole as the "target" ByteSequence for the template on each request.
		 */
		byte[] dataRslt = new byte[10240];
		/**
		 * Bodies longer than 1048576 bytes are cut to their first 1048576 bytes.
		 */
		byte[] bodybytes = new byte[1024 * 1024];
			
		 /* Runtime. */
		Map<String, Object> mapRootModel = new LinkedHashMap<String, Object>();
		RuntimeContext ctxRuntime = new RuntimeContext();				
		
		Writer nullOut = new OutputStreamWriter(new DevNullOutput());
		Writer sysOut = new OutputStreamWriter(System.out);
		
		public SimpleHandler(String tag) {
			configTag = tag;
		}
		
		/**
		 * Must run before handle, because it sets tmplAgent, which handle uses without a null
		 * check.
		 */
		public void init() {
			String velaHome = (null != System.getenv("VelaHome") && !System.getenv("VelaHome").equals("")) ? System.getenv("VelaHome") : "M1_HOME";
			VelaOpenTemplates vtmpls = new VelaOpenTemplates(configTag);
			if(!vtmpls.config(velaHome)) {
				logger.error("템플릿 초기화에 실패했습니다.");
			}
			/* Session template is optional. */
			tmplSession = vtmpls.getEventTemplate("session");
			if(null == tmplSession) {
				logger.error(vtmpls.getAbsolutePath("session") + "은 셋팅되지 않음.(미사용).");
			}
			
			/* Template Config */
			tmplAgent = vtmpls.getEventTemplate("domap");
			if(null == tmplAgent) {
				logger.error(vtmpls.getAbsolutePath("domap") + "가 존재하지 않습니다. [강제 종료]");
				// Ends the whole JVM, which stops the handlers of every other path as well.
				System.exit(0);
			}
			/* Session. */
			try {
				/* Init Runtime Context and Model . */
				ctxRuntime.getMapStack().clear();
				mapRootModel.clear();
				mapRootModel.put("m1", ctxRuntime);
				mapRootModel.put("TASKNAME", configTag);
				
				final Writer out =
						Logger.getRootLogger() != null && Logger.getRootLogger().getLevel().equals(Level.DEBUG) ? sysOut : nullOut;

				// With no session template, the model is left prepared and init ends here.
				if(null == tmplSession) return;
				tmplSession.process(mapRootModel, out);

				/* Session script result. */
				boolean rm = RuntimeContext.getIn(ctxRuntime.getMapStack(), "return", true);
				if(rm) {
					return;
				}
				String errmsg = RuntimeContext.getIn(ctxRuntime.getMapStack(), "errorMsg", "no-message");
				logger.error("세션초기화  처리오류:" + errmsg + " r=" + rm);
		       	
			} catch (TemplateException e) {
			    logger.error("세션초기화  처리중 스크립트 오류.", e);
				return;
			} catch (IOException e) {
				logger.error("세션초기화  처리중 IO오류.", e);
				return;
			} catch (Exception e) {
                logger.error("세션초기화  처리중 오류.", e);
				return;
			}finally  {
				// Runs on every way out, including the early returns, so the stack is always empty
				// when the first request arrives.
				ctxRuntime.clearStack();
			}
		} 

		public void handle(HttpExchange exchange)  {
			logger.debug(exchange.getRequestURI().getPath() + " Handler Called");
			long startTime = System.currentTimeMillis();
			
			InputStream in = exchange.getRequestBody();
			OutputStream os = null;

			int tot = 0, rbytes = 0;
			// Zeroes out the previous request's bytes before this read, because the buffer is
			// shared across requests.
			Arrays.fill(bodybytes, (byte) 0);
			try {
				// Stop once the buffer is full; a zero-length read would never reach end of stream.
				while (tot < bodybytes.length && (rbytes = in.read(bodybytes, tot, bodybytes.length - tot)) >= 0) {
					tot += rbytes;
				}				
			} 
			catch (IOException e1) {
				e1.printStackTrace();
				// On a read failure the exchange is closed without sending any response.
				exchange.close();
				return;
			}

			// HTTP BODY. 
			ByteSequence inputdata = new ByteSequence(bodybytes, 0, tot);
			ByteSequence ackdata = new ByteSequence(dataRslt, 0, dataRslt.length);
			
			/* Init Runtime Context and Model per request. */
			ctxRuntime.getMapStack().clear();
			mapRootModel.clear();
			mapRootModel.put("m1", ctxRuntime);
			mapRootModel.put("TASKNAME", configTag);
			mapRootModel.put("INPUTDATA", inputdata);
			mapRootModel.put("target", ackdata);					

			final Writer out = Logger.getRootLogger() != null && Logger.getRootLogger().getLevel().equals(Level.DEBUG) ? sysOut : nullOut;
			
			try {
				/* Process! */
				logger.debug("tmplAgent Called");

				tmplAgent.process(mapRootModel, out);

				/* Post. */
				int rslt  = RuntimeContext.getIn(ctxRuntime.getMapStack(), "return", 0);
				// getBytes() uses the platform default charset, so the declared length counts
				// encoded bytes, not characters.
				byte responseText[] = RuntimeContext.getIn(ctxRuntime.getMapStack(), "responseText", "").getBytes();
				// Only a positive value gives 200; for example, 1 gives 200, while 0 or -1 gives
				// 400.
				if(rslt > 0) {
					/* HTTP 200. */
					logger.info("RPTACK : 200");
					// A length of 0 tells HttpServer to use chunked encoding, so an empty
					// responseText is sent as a chunked reply with no data.
					exchange.sendResponseHeaders(200, responseText.length);
				}
				else {
					/* HTTP 400. */
					logger.info("RPTACK : 400");
					// In the 400 case the declared length is also the byte length of
					// responseText.
					exchange.sendResponseHeaders(400, responseText.length);
				}
				os = exchange.getResponseBody();
				if(responseText.length > 0) {
					logger.debug("RPTACK BODY=[" + new String(responseText) + "]");
					os.write(responseText);
				}
				else {
					logger.debug("RPTACK BODY Size 0");
				}
				// Closing the response body finishes the reply; os is then set to null so the
				// finally block does not close it again.
				os.close();
				os = null;
				in.close();
				in = null;
				logger.debug("소요시간 [" + (System.currentTimeMillis() - startTime) + "]");
			} catch(TemplateException e) {
				e.printStackTrace();

				// HTTP 400, body 0.
				try {
					// A length of 0 again means chunked encoding, and closing the body at once
					// ends the reply with no data.
					exchange.sendResponseHeaders(400, 0);
					exchange.getResponseBody().close();
					logger.info("Template Exception - RPTACK : 400");
				} catch (IOException e1) {
					e1.printStackTrace();
				}

				IPCAlert.alertWithInterval(configTag, configTag + "유입데이터 처리중 Template 에러 발생");
			} catch (IOException e) {
				// Headers may already have been sent at this point, so nothing more is written;
				// only an alert is raised.
				IPCAlert.alertWithInterval(configTag, configTag + "유입데이터 처리중 IO 에러 발생");
				e.printStackTrace();
			} catch (Exception e) {
				IPCAlert.alertWithInterval(configTag, configTag + "유입데이터 처리중 기타 에러 발생");
				e.printStackTrace();
			} finally {
				if (os != null) {
					try {
						os.close();
						os = null;						
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				if (in != null) {
					try {
						in.close();
						in = null;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// Always runs, so the exchange is released whatever path the request took.
				exchange.close();
			}
		}		
	}
}
