/*
 * Connects one accepted TCP connection to a set of FreeMarker event templates and leaves message
 * framing to a pluggable handler class. init loads the templates and handler objects and must run
 * before accept. After that, read drains the socket and passes each chunk to the handler through
 * handleInput. handleReceiveMessage, handleGarbage, checkSession, chanceWrite and close each run
 * their template against a root model rebuilt from the shared mapRootModel and ctxRuntime fields.
 * Template text goes to a discarding writer, so templates steer the channel only through stack
 * values: "return" (a positive value sleeps that many milliseconds, -8 or -2 depending on the
 * event closes, -9 ends the JVM), "invokeftl" and "chancewriteWaitTime".
 */
package com.rentavo.m1.openagent.impl;

import com.rentavo.m1.openagent.handler.AgentServerChannel;
import com.rentavo.m1.openagent.handler.TcpOpenAgentHandlerInterface;
import com.rentavo.m1.openagent.log.DelegateLogger;
import com.rentavo.m1.openagent.preftl.TcpOpenAgentPreftlInterface;
import com.rentavo.m1vela.ftl.ByteSequence;
import com.rentavo.m1vela.ftl.DevNullOutput;
import com.rentavo.m1vela.ftl.RuntimeContext;
import com.rentavo.m1vela.ftl.VelaTemplates;

import freemarker.template.Template;
import freemarker.template.TemplateException;
import freemarker.template.TemplateHashModel;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 *전문 포멧 처리 처리 불필요. 전송및 수신 이벤트를 전송함
 */
public class TcpOpenAgentServerChannel implements AgentServerChannel{
	
	private static final Logger logger = new DelegateLogger(Logger.getLogger(TcpOpenAgentServerChannel.class));
	
	/**
	 *Queue 메주지 최대값
	 */
	public static final int BUFFERSIZE = Integer.parseInt(System.getProperty("m1.qbufferSize","20480"));

	/**
	 * Null until accept runs and set back to null by close; chanceWrite, handleReceiveMessage and
	 * handleGarbage treat a null key or channel as having no connection.
	 */
	protected SelectionKey selectionKey ;
	
	/**
	 * Follows the same lifecycle as selectionKey. read and sendMessage use it without a null
	 * check, so they expect accept to have run and close not to have run yet.
	 */
	protected SocketChannel socketChannel ;
	
	/**
	 * Captured once in accept, so log lines and getRemoteAddress still report it after close has
	 * nulled the channel.
	 */
	protected SocketAddress remoteSocketAddress ;
	
	/**
	 * Captured together with the remote address in accept and kept after close for the same
	 * reason.
	 */
	protected SocketAddress  localSocketAddress;
	
	/**
	 * 최종 IO 발생한 시간(송신, 수신)
	 */
	protected long timeLastIO = 0 ;

	/**
	 * 수신 버퍼 
	 */
	protected ByteBuffer byteBuffer = ByteBuffer.allocate(BUFFERSIZE);
	
	/**
	 * 송신 버퍼 
	 */
	protected ByteBuffer payloadSend = System.getProperty("os.name").startsWith("Windows") ? ByteBuffer.allocate(BUFFERSIZE*10) : ByteBuffer.allocateDirect(BUFFERSIZE*10) ;
	
	/**
	 * 쓰기 처리 기회시 딜레이 타입 밀리세컨드(System.currentTimeMillis())
	 */
	protected long chancewriteWaitTime = 0 ;
	
	/**
	 * POJO 설정 태그
	 */
	protected String  configTag ;
	
	/**
	 * VELA 태스크명
	 */
	protected String  velaTask ;
	
	/**
	 * 엔진과 에이전트 전역 변수 맵
	 */
	protected Map<Object,Object> mapProcess ;
	
	/**
	 * 채널 명
	 */
	protected String name ;
	
	/**
	 * 엔진 서브 모듈 이름
	 */
	protected String  submoduleName ;
	
	/**
	 *POJO 클래스명 
	 */
	protected String  tcpHandlerName ;
	
	/**
	 *POJO 클래스명 
	 */
	protected String  preFtlHandlerName ;
	
	/**
	 * Agent 관리 스레드 명
	 */
	protected String  threadName ;
	
	/**
	 *POJO 설정 
	 */
	protected TemplateHashModel processConfig ;

	/**
	 *POJO 핸들러 
	 */
	protected TcpOpenAgentHandlerInterface tcpOpenAgentHandlerInterface ;
	
	/**
	 *POJO 핸들러 
	 */
	protected TcpOpenAgentPreftlInterface tcpOpenAgentPreftlInterface ;
	
	/**
	 *VELA 템플릿 수신 처리용
	 */
	protected VelaTemplates vtmpls;
	
	/**
	 * 세션 점검시 처리용
	 */
	protected Template tmplCheckSession ;
	
	/**
	 * 채널 신규 생성시 처리용
	 */
	protected Template tmplConnected ;
	
	/**
	 * 메시지 수신 처리용 
	 */
	protected Template tmplReceived ;

	/**
	 * 쓰기 처리 기호 발생시  처리용 
	 */
	protected Template tmplChanceWrite ;

	/**
	 * 전문이 아닌 경우 처리
	 */
	protected Template tmplGarbage;
	
	/**
	 * 채널 폐쇄시 처리용 
	 */
	protected Template tmplClosed ;
	
	/**
	 * 호출 FTL 파일명, 템플릿
	 */
	protected Map<String,Template> modFtlMap = new HashMap<String, Template>();
	
	/**
	 * 런타임 데이터 맵
	 */
	protected RuntimeContext ctxRuntime = new RuntimeContext(logger);

	/**
	 *루트 데이터 모델
	 */
	protected Map<String,Object> mapRootModel = new LinkedHashMap<String, Object>() ;

	/**
	 * Template text output is discarded here. The Java code reads template results from
	 * ctxRuntime's stack, not from this output.
	 */
	protected Writer nullOut = new OutputStreamWriter(new DevNullOutput());
	
	/**
	 * 채널 핸들링 연동용 
	 */
	protected TcpOpenAgentServerWorker tcpOpenAgentServerRunnable;


	/**
	 * Returns false on any setup failure. The session, checksession, received and chancewrite
	 * templates are required; connected, closed and garbage are optional and leave their field
	 * null when absent. The session template runs only here, and its "return" value can add a
	 * delay or stop the JVM. The handler classes are then created by reflection, and both receive
	 * the session map that the session template just filled. An empty TCPHandlerName falls back to
	 * the length-framed handler class.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public boolean init(TcpOpenAgentServerWorker runnable) {
		tcpOpenAgentServerRunnable = runnable;
		configTag = runnable.getConfigTag();;
		velaTask = runnable.getVelaTask();
		mapProcess = runnable.getMapProcess();
		submoduleName = runnable.getSubmoduleName();
		processConfig = runnable.getProcessConfig();
		threadName  = runnable.getThreadName();
		
		tcpHandlerName = RuntimeContext.getIn(processConfig, "TCPHandlerName", "");
		preFtlHandlerName = RuntimeContext.getIn(processConfig, "PreFtlHandlerName", "");
		if(tcpHandlerName.equals("")) {
			logger.warn("TCPHandlerName이 지정되지 않아 LengthFramedTcpHandler로 지정합니다.");
			tcpHandlerName = "com.rentavo.m1.openagent.handler.LengthFramedTcpHandler";
		}
		if(preFtlHandlerName.equals("")) {
			logger.warn("PreFtlHandlerName이 지정되지 않았습니다.");
		}

		vtmpls = new VelaTemplates(velaTask);
		if(!vtmpls.config()){
			logger.error(" 템플릿 초기화에 실패했습니다. ");
			return false;
		}
		Template tmplSession = vtmpls.getEventTemplate(submoduleName + ".session");
		if(tmplSession == null){
			logger.fatal(vtmpls.getAbsolutePath(submoduleName + ".session")+"가 존재하지 않습니다.");
			return false;
		}

		tmplCheckSession = vtmpls.getEventTemplate(submoduleName + ".checksession");
		if(tmplCheckSession == null){
			logger.fatal(vtmpls.getAbsolutePath(submoduleName + ".checksession")+"가 존재하지 않습니다.");
			return false;
		}

		tmplReceived = vtmpls.getEventTemplate(submoduleName + ".received");
		if(tmplReceived == null){
			logger.fatal(vtmpls.getAbsolutePath(submoduleName + ".received")+"가 존재하지 않습니다.");
			return false;
		}
		
		tmplChanceWrite = vtmpls.getEventTemplate(submoduleName + ".chancewrite");
		if(tmplChanceWrite == null){
			logger.fatal(vtmpls.getAbsolutePath(submoduleName + ".chancewrite")+"가 존재하지 않습니다.");
			return false;
		}
		tmplConnected = vtmpls.getEventTemplate(submoduleName + ".connected");
		if(tmplConnected == null){
			logger.warn(vtmpls.getAbsolutePath(submoduleName + ".connected")+"가 존재하지 않습니다.");
		}
		tmplClosed = vtmpls.getEventTemplate(submoduleName + ".closed");
		if(tmplClosed == null){
			logger.warn(vtmpls.getAbsolutePath(submoduleName + ".closed")+"가 존재하지 않습니다.");
		}
		tmplGarbage = vtmpls.getEventTemplate(submoduleName + ".garbage");
		if(tmplGarbage == null){
			logger.warn(vtmpls.getAbsolutePath(submoduleName + ".garbage")+"가 존재하지 않습니다.");
		}

		try{
			// Clearing the root model, session map and stack first means a repeated init starts
			// from empty state instead of mixing in values from an earlier run.
			mapRootModel.clear();
			ctxRuntime.getMapSession().clear();
			ctxRuntime.getMapStack().clear();

			//엔진,에이전트 전역 변수맵 을 사용할 수 있도록 설정
			ctxRuntime.getMapProcess().putAll(mapProcess);

			// These five keys form the base model that every event template sees. Each event
			// method below rebuilds the same set, because mapRootModel is shared and cleared per
			// event.
			mapRootModel.put("processConfig", processConfig);
			mapRootModel.put("TASKNAME", configTag);
			mapRootModel.put("VELATASK",velaTask);
			mapRootModel.put("m1", ctxRuntime);
			mapRootModel.put("channel", this);

			tmplSession.process(mapRootModel, nullOut );
			// A missing "return" reads as 0, so the session template only sets it to ask for a
			// delay (500 sleeps 500 ms) or -9 to stop the JVM. Every other value is ignored here.
			int r = RuntimeContext.getIn( ctxRuntime.getMapStack(),"return", 0);
			if( r > 0){
				try {
					Thread.sleep(r);
				} catch (InterruptedException e) {
					logger.error("",e);
				}
			}else if(r == -9){
				logger.error("FTL 리턴 코드로 인한 종료 [" + submoduleName + ".session." + velaTask +".ftl] ["+ r +"]. 프로세스를 종료합니다.");
				System.exit(-1);
			}
			// The session map filled by the session template is passed to both handler objects, so
			// they start from the same session state.
			Map<Object,Object> mapSession = ctxRuntime.getMapSession();

			try{
				// newInstance needs an accessible no-argument constructor. Any reflection failure,
				// including a class that cannot be found, lands in the catch below and makes init
				// return false.
				Object tcpHanderInstance = Class.forName(tcpHandlerName).newInstance();
				if(!(tcpHanderInstance instanceof TcpOpenAgentHandlerInterface)) {
					logger.fatal( tcpHandlerName +"클래스는 TcpOpenAgentHandlerInterface 을 상속받은 클래스가 아닙니다. 프로세스를 종료합니다.");
					return false;
				}
				tcpOpenAgentHandlerInterface = (TcpOpenAgentHandlerInterface)tcpHanderInstance;
				if(! tcpOpenAgentHandlerInterface.init(mapProcess, mapSession, processConfig)){
					logger.fatal("에이전트 초기화에 실패하였습니다. 프로세스를 종료합니다.");
					return false;
				}
			}catch(Exception e){
				logger.fatal("오브젝트 생성에 실패 하였습니다. 프로세스를 종료합니다.",e);
				return false;
			}

			// An empty PreFtlHandlerName is allowed. init succeeds with
			// tcpOpenAgentPreftlInterface left null, and every event method then skips preHandle.
			// The finally block below still runs on this return.
			if(preFtlHandlerName.equals("")) {
				//여기 도달하면 정상임, 프리 FTL 실행 안함
				return true;
			}
			
			
			try{
				Object tcpOpenAgentPreftlInstance = Class.forName(preFtlHandlerName).newInstance();
				if(!(tcpOpenAgentPreftlInstance instanceof TcpOpenAgentPreftlInterface)) {
					logger.fatal( preFtlHandlerName +"클래스는 TcpOpenAgentPreftlInterface 을 상속받은 클래스가 아닙니다. 프로세스를 종료합니다.");
					return false;
				}
				tcpOpenAgentPreftlInterface = (TcpOpenAgentPreftlInterface)tcpOpenAgentPreftlInstance;
				if(! tcpOpenAgentPreftlInterface.init(mapProcess, mapSession, processConfig)){
					logger.fatal("에이전트 초기화에 실패하였습니다. 프로세스를 종료합니다.");
					return false;
				}
			}catch(Exception e){
				logger.fatal("오브젝트 생성에 실패 하였습니다. 프로세스를 종료합니다.",e);
				return false;
			}

		}catch(Exception e){
			logger.error("세션 템플릿 초기화에 실패 하였습니다. 프로세스를 종료합니다.",e);
			return false;
		}finally{
			// Runs on every exit from the try, including the early returns, so stack values set by
			// the session template do not carry into the first event.
			ctxRuntime.clearStack();
		}	
		
		return true;
	}

	/**
	 * Records the connection and stamps timeLastIO so that idle time counts from the accept. It
	 * then runs the optional connected template. Always returns 0: a "return" of -8 closes the
	 * connection at once and -9 ends the JVM. Template and IO errors are logged and followed by a
	 * one-second pause instead of being propagated.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public int accept(SocketChannel socketChannel, SelectionKey selectionKey)
	{
		this.socketChannel = socketChannel;
		this.selectionKey = selectionKey;
		remoteSocketAddress = this.socketChannel.socket().getRemoteSocketAddress();
		localSocketAddress = this.socketChannel.socket().getLocalSocketAddress();
		timeLastIO = System.currentTimeMillis() ;

		if(this.socketChannel != null && this.selectionKey != null ) {
			
			if(tmplConnected != null){

				ctxRuntime.getMapStack().clear();
				mapRootModel.clear();
				mapRootModel.put("processConfig", processConfig);
				mapRootModel.put("TASKNAME", configTag);
				mapRootModel.put("VELATASK",velaTask);
				mapRootModel.put("m1", ctxRuntime);
				mapRootModel.put("channel", this);

				// The hook sees the fully built model before the template runs. It is skipped when
				// no PreFtlHandlerName was configured.
				if(tcpOpenAgentPreftlInterface != null){
					tcpOpenAgentPreftlInterface.preHandle(mapRootModel, this);
				}
				
				try{
					tmplConnected.process(mapRootModel, nullOut );
					// A template can name a second template through "invokeftl", and that template
					// runs against the same model right after the first. A template that is found
					// is cached in modFtlMap by name. A name that cannot be found is not cached,
					// so the lookup and the error log repeat on every event that asks for it.
					String invokeFtl = RuntimeContext.getIn(ctxRuntime.getMapStack(), "invokeftl", "");
					if(!invokeFtl.trim().equals("")){
						Template invokeTemplate = modFtlMap.get(invokeFtl);
						if(invokeTemplate == null){
							invokeTemplate = vtmpls.getTemplate(invokeFtl);
							if(invokeTemplate == null){
								logger.error("템플릿이 존재하지 않습니다. " + invokeFtl);
							}else{
								modFtlMap.put(invokeFtl, invokeTemplate);
							}
						}
						if(invokeTemplate != null){
							invokeTemplate.process(mapRootModel, nullOut );
						}
					}
					// Both templates share the stack, so the value read here is whichever of them
					// set "return" last.
					int r = RuntimeContext.getIn( ctxRuntime.getMapStack(),"return",0);
					if( r > 0){
						try {
							Thread.sleep(r);
						} catch (InterruptedException e) {
							logger.error("",e);
						}
					}else if(r == -8){
						logger.error("FTL 리턴 코드로 인한 연결 끊기 [" + submoduleName + ".connected." + velaTask +".ftl] ["+ r +"]"
								+ "[local="+localSocketAddress+", remote=" + remoteSocketAddress +"]");
						// close nulls the socket and key and runs the closed template, which
						// rebuilds mapRootModel. This method reads nothing from the model
						// afterwards, so it simply continues to return 0.
						close();
					}else if(r == -9){
						logger.error("FTL 리턴 코드로 인한 종료 [" + submoduleName + ".connected." + velaTask +".ftl] ["+ r +"]. 프로세스를 종료합니다.");
						System.exit(-1);
					}

				}catch(TemplateException e1){
					logger.error("[ERR] 읽기 처리중 오류(스크립트).",e1);
					try {
						Thread.sleep(1000);//에러시 정상 처리 될때 까지 1초 마다 1번씩만 기회 주기 
					} catch (InterruptedException e2) {
						logger.error("", e1);
					}
				}catch(IOException e1){
					logger.error("[ERR] 읽기 처리중 오류.",e1);
					try {
						Thread.sleep(1000);//에러시 정상 처리 될때 까지 1초 마다 1번씩만 기회 주기 
					} catch (InterruptedException e2) {
						logger.error("", e1);
					}
				}finally{
					ctxRuntime.clearStack();
				}
			}
		}

		return 0;
	}

	/**
	 * Runs the checksession template with the base model and applies its "return" value as accept
	 * does: a positive value sleeps, -8 closes and -9 exits. Always returns 0. Unlike accept, it
	 * does not test for a live socket first, so the template also runs after close.
	 */
	@Override
	public int checkSession() {

		if(tmplCheckSession != null){

			ctxRuntime.getMapStack().clear();
			mapRootModel.clear();
			mapRootModel.put("processConfig", processConfig);
			mapRootModel.put("TASKNAME", configTag);
			mapRootModel.put("VELATASK",velaTask);
			mapRootModel.put("m1", ctxRuntime);
			mapRootModel.put("channel", this);

			if(tcpOpenAgentPreftlInterface != null){
				tcpOpenAgentPreftlInterface.preHandle(mapRootModel, this);
			}
			try{
				tmplCheckSession.process(mapRootModel, nullOut );
				String invokeFtl =RuntimeContext.getIn(ctxRuntime.getMapStack(), "invokeftl", "");
				if(!invokeFtl.trim().equals("")){
					Template invokeTemplate = modFtlMap.get(invokeFtl);
					if(invokeTemplate == null){
						invokeTemplate = vtmpls.getTemplate(invokeFtl);
						if(invokeTemplate == null){
							logger.error("템플릿이 존재하지 않습니다. " + invokeFtl);
						}else{
							modFtlMap.put(invokeFtl, invokeTemplate);
						}
					}
					if(invokeTemplate != null){
						invokeTemplate.process(mapRootModel, nullOut );
					}
				}

				int r = RuntimeContext.getIn( ctxRuntime.getMapStack(),"return", 0);
				if( r > 0){
					try {
						Thread.sleep(r);
					} catch (InterruptedException e) {
						logger.error("",e);
					}
				}else if(r == -8){
					logger.error("FTL 리턴 코드로 인한 연결 끊기 [" + submoduleName + ".checksession." + velaTask +".ftl] ["+ r +"]"
							+ "[local="+localSocketAddress+", remote=" + remoteSocketAddress +"]");
					close();
				}else if(r == -9){
					logger.error("FTL 리턴 코드로 인한 종료 [" + submoduleName + ".checksession." + velaTask +".ftl] ["+ r +"]. 프로세스를 종료합니다.");
					System.exit(-1);
				}

			}catch(TemplateException e1){
				logger.error("[ERR] 읽기 처리중 오류(스크립트).",e1);
				try {
					Thread.sleep(1000);//에러시 정상 처리 될때 까지 1초 마다 1번씩만 기회 주기 
				} catch (InterruptedException e2) {
					logger.error("", e1);
				}
			}catch(IOException e1){
				logger.error("[ERR] 읽기 처리중 오류.",e1);
				try {
					Thread.sleep(1000);//에러시 정상 처리 될때 까지 1초 마다 1번씩만 기회 주기 
				} catch (InterruptedException e2) {
					logger.error("", e1);
				}
			}finally{
				ctxRuntime.clearStack();
			}
		}else{
			logger.fatal(vtmpls.getAbsolutePath(submoduleName + ".checksession")+"가 존재하지 않습니다.");
			System.exit(-1);
		}
		return 0;
	}

	

	/**
	 * Forwards each chunk read from the socket to the handler object created in init. Its return
	 * value becomes read's result and drives read's close decision.
	 */
	@Override
	public int handleInput(ByteBuffer bytebuf) {
		if (tcpOpenAgentHandlerInterface != null)
		{
		   return tcpOpenAgentHandlerInterface.handleInput(bytebuf,this);
		} else
		{
			logger.fatal("Agent의 handleInterface가 없습니다. 프로세스를 종료합니다.");
			System.exit(-1);
		}
		return -1;
	}

	
	/**
	 * Drains the socket. Each read fills byteBuffer (BUFFERSIZE bytes, 20480 by default), which is
	 * flipped, passed to handleInput and then cleared, so the handler must keep any partial frame
	 * itself between calls. The loop stops when the socket read returns 0 or -1, or when the
	 * handler returns a negative code.
	 */
	@Override
	public int read() {
		byteBuffer.clear();
		//수신 처리
		int r = -9 ;
		int readBytes  = -1;
		try {
			while( (readBytes = socketChannel.read(byteBuffer)) > 0){
				byteBuffer.flip();
				if( (r = handleInput(byteBuffer)) < 0 ){
					//오류 코드가 있을경우 
					readBytes = -1 ;
					break;
				}
				byteBuffer.clear();
			}
		} catch (Exception e1) {
			logger.error("버퍼 읽기 실패",e1);
			readBytes = -1 ;
		} 

		// Example: the handler returns -1, so the RETRY line is logged, the channel closes and
		// read returns -1. With end-of-stream on the first read, r is -9 and readBytes is -1, so
		// the channel closes and read returns -9. If the first read returns 0, nothing closes and
		// read returns -9.
		if(r == -1){
			logger.error("[RECEIVED] [REQ-ERROR] [RETRY] [local="+localSocketAddress+", remote=" + remoteSocketAddress +"]");
			close();
		}else if(readBytes < 0){
			logger.error("Closing... [local="+localSocketAddress+", remote=" + remoteSocketAddress +"]");
			close();
		}
		return r;
	}

	/**
	 * Returns true when chancewriteWaitTime is 0 or less after the template ran, and false when it
	 * is positive or there is no connection. A template or IO error returns true after a
	 * one-second pause.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public boolean chanceWrite() {

		if(socketChannel != null && selectionKey != null) {
			if(tmplChanceWrite != null){
				ctxRuntime.getMapStack().clear();
				mapRootModel.clear();
				mapRootModel.put("processConfig", processConfig);
				mapRootModel.put("TASKNAME", configTag);
				mapRootModel.put("VELATASK",velaTask);
				mapRootModel.put("m1", ctxRuntime);
				mapRootModel.put("channel", this);

				if(tcpOpenAgentPreftlInterface != null){
					tcpOpenAgentPreftlInterface.preHandle(mapRootModel, this);
				}
				try{

					tmplChanceWrite.process(mapRootModel, nullOut );
					String invokeFtl =RuntimeContext.getIn(ctxRuntime.getMapStack(), "invokeftl", "");
					if(!invokeFtl.trim().equals("")){
						Template invokeTemplate = modFtlMap.get(invokeFtl);
						if(invokeTemplate == null){
							invokeTemplate = vtmpls.getTemplate(invokeFtl);
							if(invokeTemplate == null){
								logger.error("템플릿이 존재하지 않습니다. " + invokeFtl);
							}else{
								modFtlMap.put(invokeFtl, invokeTemplate);
							}
						}
						if(invokeTemplate != null){
							invokeTemplate.process(mapRootModel, nullOut );
						}
					}

					int r = RuntimeContext.getIn( ctxRuntime.getMapStack(),"return", 0);
					// The default of 1 means false is returned unless the template explicitly sets
					// "chancewriteWaitTime" to 0 or less.
					long waitTime = RuntimeContext.getIn( ctxRuntime.getMapStack(),"chancewriteWaitTime", 1);
					if( r > 0){
						try {
							Thread.sleep(r);
						} catch (InterruptedException e) {
							logger.error("",e);
						}
					}else if(r == -8){
						logger.error("FTL 리턴 코드로 인한 연결 끊기 [" + submoduleName + ".chancewrite." + velaTask +".ftl] ["+ r +"]"
								+ "[local="+localSocketAddress+", remote=" + remoteSocketAddress +"]");
						close();
					}else if(r == -9){
						logger.error("FTL 리턴 코드로 인한 종료 [" + submoduleName + ".chancewrite." + velaTask +".ftl] ["+ r +"]. 프로세스를 종료합니다.");
						System.exit(-1);
					}

					
					// Example: with chancewriteWaitTime 0 and return -8, the connection closes,
					// the field becomes -8 and the method returns true. With chancewriteWaitTime 0
					// and return 0, the field stays 0 and the method returns true. Callers read
					// the stored field through getChancewriteWaitTime.
					chancewriteWaitTime = waitTime;
					if(chancewriteWaitTime > 0 ){
						//대기 시간 지정이 있을 경우 시간이 경과 시에 처리 이벤트를 받는다.
						return false;
					}else {
						if( r < 0 ){
							chancewriteWaitTime = r ;
						}
						return true ;
					}	

				}catch(TemplateException e1){
					logger.error("[ERR] 읽기 처리중 오류(스크립트).",e1);
					try {
						Thread.sleep(1000);//에러시 정상 처리 될때 까지 1초 마다 1번씩만 기회 주기 
					} catch (InterruptedException e2) {
						logger.error("", e1);
					}
					return true ;
				}catch(IOException e1){
					logger.error("[ERR] 읽기 처리중 오류.",e1);
					try {
						Thread.sleep(1000);//에러시 정상 처리 될때 까지 1초 마다 1번씩만 기회 주기 
					} catch (InterruptedException e2) {
						logger.error("", e1);
					}
					return true ;
				}finally{
					ctxRuntime.clearStack();
				}
			}else{
				logger.fatal(vtmpls.getAbsolutePath(submoduleName + ".chancewrite")+"가 존재하지 않습니다.");
				System.exit(-1);
				return true ;
			}
		}else {
			// After close has nulled the socket and key, this branch only logs and returns false,
			// without running any template.
			logger.warn("현재 세션은 연결이 없습니다. " + vtmpls.getAbsolutePath(submoduleName + ".chancewrite")+ "관련 코드 영역 확인 바랍니다.");
		}

		return false;
	}

	/**
	 * Runs the received template for the first count bytes of data, exposed as "received". A
	 * "return" of 0 or a positive value (after sleeping that many ms) gives 0. -2 closes the
	 * connection and -9 exits. Any other value is passed back unchanged. A TemplateException gives
	 * -1 and an IOException gives -2, each after a one-second pause. With no connection the method
	 * returns -1 without running the template.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public int  handleReceiveMessage(byte[] data, int count) {

		if(socketChannel != null && selectionKey != null) {
			if(tmplReceived != null){
				// The debug text decodes the bytes with the platform default charset and shows NUL
				// bytes as spaces.
				logger.debug("[RCV] [local="+localSocketAddress+", remote=" + remoteSocketAddress +"] [" + new String(data,0,count).replaceAll("\\x00", " ")+"]");
				ctxRuntime.getMapStack().clear();
				mapRootModel.clear();
				mapRootModel.put("processConfig", processConfig);
				mapRootModel.put("TASKNAME", configTag);
				mapRootModel.put("VELATASK",velaTask);
				mapRootModel.put("m1", ctxRuntime);
				mapRootModel.put("channel", this);

				ByteSequence bs = new ByteSequence(data, 0, count);
				mapRootModel.put("received",bs);

				if(tcpOpenAgentPreftlInterface != null){
					tcpOpenAgentPreftlInterface.preHandle(mapRootModel, this);
				}
				try{

					tmplReceived.process(mapRootModel, nullOut );
					String invokeFtl =RuntimeContext.getIn(ctxRuntime.getMapStack(), "invokeftl", "");
					if(!invokeFtl.trim().equals("")){
						Template invokeTemplate = modFtlMap.get(invokeFtl);
						if(invokeTemplate == null){
							invokeTemplate = vtmpls.getTemplate(invokeFtl);
							if(invokeTemplate == null){
								logger.error("템플릿이 존재하지 않습니다. " + invokeFtl);
							}else{
								modFtlMap.put(invokeFtl, invokeTemplate);
							}
						}
						if(invokeTemplate != null){
							invokeTemplate.process(mapRootModel, nullOut );
						}
					}


					int r = RuntimeContext.getIn( ctxRuntime.getMapStack(),"return", 0);
					if( r == 0){
						return 0;
					}else if( r > 0){
						try {
							Thread.sleep(r);
						} catch (InterruptedException e) {
							logger.error("",e);
						}
						return 0;
					}else if(r == -2){
						logger.error("FTL 리턴 코드로 인한 연결 끊기 [" + submoduleName + ".received." + velaTask +".ftl] ["+ r +"] [local="+localSocketAddress+", remote=" + remoteSocketAddress +"]");
						//연결을 끊어야 할 상황이기 때문에 연결을 끊는다.
						close();
					}else if(r == -9){
						logger.error("FTL 리턴 코드로 인한 종료 [" + submoduleName + ".received." + velaTask +".ftl] ["+ r +"]");
						System.exit(-1);
					}
					// Negative codes other than -2 and -9 return without closing, so the caller
					// decides what follows. When -2 is returned, the channel has already been
					// closed.
					return r;

				}catch(TemplateException e1){
					logger.error("[ERR] 읽기 처리중 오류(스크립트).",e1);
					try {
						Thread.sleep(1000);//에러시 정상 처리 될때 까지 1초 마다 1번씩만 기회 주기 
					} catch (InterruptedException e2) {
						logger.error("", e1);
					}
					return -1;
				}catch(IOException e1){
					logger.error("[ERR] 읽기 처리중 오류.",e1);
					try {
						Thread.sleep(1000);//에러시 정상 처리 될때 까지 1초 마다 1번씩만 기회 주기 
					} catch (InterruptedException e2) {
						logger.error("", e1);
					}
					return -2;
				}finally{
					ctxRuntime.clearStack();
				}
			}else{
				logger.fatal(vtmpls.getAbsolutePath(submoduleName + ".received")+"가 존재하지 않습니다.");
				System.exit(-1);
			}
		}else {
			logger.warn("현재 세션은 연결이 없습니다. " + vtmpls.getAbsolutePath(submoduleName + ".received")+ "관련 코드 영역 확인 바랍니다.");
		}

		return -1;
	}

	/**
	 * Uses the same flow and return codes as handleReceiveMessage, with the garbage template and
	 * the same "received" key. A missing garbage template does not exit the process: the method
	 * logs and returns -1.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public int  handleGarbage(byte[] data, int count) {
		
		if(socketChannel != null && selectionKey != null) {
			if(tmplGarbage != null){
				logger.debug("RCV GARBAGE [local="+localSocketAddress+", remote=" + remoteSocketAddress +"] " +new String(data,0,count));
				ctxRuntime.getMapStack().clear();
				mapRootModel.clear();
				mapRootModel.put("processConfig", processConfig);
				mapRootModel.put("TASKNAME", configTag);
				mapRootModel.put("VELATASK",velaTask);
				mapRootModel.put("m1", ctxRuntime);
				mapRootModel.put("channel", this);

				ByteSequence bs = new ByteSequence(data, 0, count);
				mapRootModel.put("received",bs);

				if(tcpOpenAgentPreftlInterface != null){
					tcpOpenAgentPreftlInterface.preHandle(mapRootModel, this);
				}
				int r=0;
				try{
					tmplGarbage.process(mapRootModel, nullOut );
					String invokeFtl =RuntimeContext.getIn(ctxRuntime.getMapStack(), "invokeftl", "");
					if(!invokeFtl.trim().equals("")){
						Template invokeTemplate = modFtlMap.get(invokeFtl);
						if(invokeTemplate == null){
							invokeTemplate = vtmpls.getTemplate(invokeFtl);
							if(invokeTemplate == null){
								logger.error("템플릿이 존재하지 않습니다. " + invokeFtl);
							}else{
								modFtlMap.put(invokeFtl, invokeTemplate);
							}
						}
						if(invokeTemplate != null){
							invokeTemplate.process(mapRootModel, nullOut );
						}
					}


					r = RuntimeContext.getIn( ctxRuntime.getMapStack(),"return", 0);
					if( r == 0){
						return 0;
					}else if( r > 0){
						try {
							Thread.sleep(r);
						} catch (InterruptedException e) {
							logger.error("",e);
						}
						return 0;
					}else if(r == -2){
						logger.error("FTL 리턴 코드로 인한 연결 끊기 [" + submoduleName + ".handlegarbage." + velaTask +".ftl] ["+ r +"] [local="+localSocketAddress+", remote=" + remoteSocketAddress +"]");
						//연결을 끊어야 할 상황이기 때문에 연결을 끊는다.
						close();
					}else if(r == -9){
						logger.error("FTL 리턴 코드로 인한 종료 [" + submoduleName + ".handlegarbage." + velaTask +".ftl] ["+ r +"]");
						System.exit(-1);
					}
					return r;

				}catch(TemplateException e1){
					logger.error("[ERR] 읽기 처리중 오류(스크립트).",e1);
					try {
						Thread.sleep(1000);//에러시 정상 처리 될때 까지 1초 마다 1번씩만 기회 주기 
					} catch (InterruptedException e2) {
						logger.error("", e1);
					}
					return -1;
				}catch(IOException e1){
					logger.error("[ERR] 읽기 처리중 오류.",e1);
					try {
						Thread.sleep(1000);//에러시 정상 처리 될때 까지 1초 마다 1번씩만 기회 주기 
					} catch (InterruptedException e2) {
						logger.error("", e1);
					}
					return -2;
				}finally{
					ctxRuntime.clearStack();
				}
			}else{
				logger.error("전문 파싱에서 오류 발생하였습니다. 커넥션을 끊습니다.");
				return -1;
			}
		}else {
			logger.warn("현재 세션은 연결이 없습니다. " + vtmpls.getAbsolutePath(submoduleName + ".received")+ "관련 코드 영역 확인 바랍니다.");
		}

		return -1;
	}

	/**
	 * Copies data from start through start+length into the shared payloadSend buffer and writes
	 * until the buffer is empty. timeLastIO changes only after the whole payload is written, and
	 * an IOException gives false. The buffer holds 204800 bytes with the default BUFFERSIZE. A
	 * longer length makes put throw BufferOverflowException, which this method does not catch.
	 * Because the buffer is a field, one send must finish before another starts.
	 */
	@Override
	public boolean sendMessage(byte[] data , int start, int length){

		payloadSend.clear();
		payloadSend.put(data,start,length);
		payloadSend.flip();
		try{
			// SocketChannel.write may take only part of the remaining bytes on each call, so the
			// loop repeats until none remain.
			while( payloadSend.remaining() > 0 ){
				socketChannel.write(payloadSend);
			}
			timeLastIO = System.currentTimeMillis() ;
			logger.debug("[SND] [local="+localSocketAddress+", remote=" + remoteSocketAddress +"] [" + new String(data,start,length).replaceAll("\\x00", " ")+"]" );
		}catch(IOException e){
			logger.error("",e);
			return false ;
		}
		return true ;
	}

	/**
	 * The socket is closed and nulled first, then the key is cancelled. After that the worker
	 * releases this channel, both handler objects are closed and the broadcast registration is
	 * dropped. The closed template runs last, when the connection is already gone, so a -8 from it
	 * is only logged. A repeated call skips the socket and key steps but calls the worker and
	 * handlers again and reruns the template.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void close() {
		try {
			if(socketChannel != null) {
				socketChannel.close();
				socketChannel = null ;
			}
		} catch (IOException e) {
			logger.error("",e);
		}
		if(selectionKey != null){
			selectionKey.cancel();
			selectionKey = null ;
		}
		if(tcpOpenAgentServerRunnable != null ){
			tcpOpenAgentServerRunnable.releaseHandler(this);
		}
		if(tcpOpenAgentHandlerInterface != null ){
			tcpOpenAgentHandlerInterface.close();
		}
		if(tcpOpenAgentPreftlInterface != null ){
			tcpOpenAgentPreftlInterface.close();
		}
		if(tcpOpenAgentServerRunnable != null ){
			tcpOpenAgentServerRunnable.deregistChannelBroadcast(this);
		}
		
		if(tmplClosed != null){

			ctxRuntime.getMapStack().clear();
			mapRootModel.clear();
			mapRootModel.put("processConfig", processConfig);
			mapRootModel.put("TASKNAME", configTag);
			mapRootModel.put("VELATASK",velaTask);
			mapRootModel.put("m1", ctxRuntime);
			mapRootModel.put("channel", this);

			if(tcpOpenAgentPreftlInterface != null){
				tcpOpenAgentPreftlInterface.preHandle(mapRootModel, this);
			}
			
			try{
				tmplClosed.process(mapRootModel, nullOut );
				String invokeFtl = RuntimeContext.getIn(ctxRuntime.getMapStack(), "invokeftl", "");
				if(!invokeFtl.trim().equals("")){
					Template invokeTemplate = modFtlMap.get(invokeFtl);
					if(invokeTemplate == null){
						invokeTemplate = vtmpls.getTemplate(invokeFtl);
						if(invokeTemplate == null){
							logger.error("템플릿이 존재하지 않습니다. " + invokeFtl);
						}else{
							modFtlMap.put(invokeFtl, invokeTemplate);
						}
					}
					if(invokeTemplate != null){
						invokeTemplate.process(mapRootModel, nullOut );
					}
				}
				int r = RuntimeContext.getIn( ctxRuntime.getMapStack(),"return",0);
				if( r > 0){
					try {
						Thread.sleep(r);
					} catch (InterruptedException e) {
						logger.error("",e);
					}
				}else if(r == -8){
					logger.error("FTL 리턴 코드로 인한 연결 끊기 [" + submoduleName + ".closed." + velaTask +".ftl] ["+ r +"] 이미 종료된상태라 CLOSE 하지 않음.");
				}else if(r == -9){
					logger.error("FTL 리턴 코드로 인한 종료 [" + submoduleName + ".closed." + velaTask +".ftl] ["+ r +"]. 프로세스를 종료합니다.");
					System.exit(-1);
				}

			}catch(TemplateException e1){
				logger.error("[ERR] 읽기 처리중 오류(스크립트).",e1);
				try {
					Thread.sleep(1000);//에러시 정상 처리 될때 까지 1초 마다 1번씩만 기회 주기 
				} catch (InterruptedException e2) {
					logger.error("", e1);
				}
			}catch(IOException e1){
				logger.error("[ERR] 읽기 처리중 오류.",e1);
				try {
					Thread.sleep(1000);//에러시 정상 처리 될때 까지 1초 마다 1번씩만 기회 주기 
				} catch (InterruptedException e2) {
					logger.error("", e1);
				}
			}finally{
				ctxRuntime.clearStack();
			}
		}
		
	}

	/**
	 * start and length apply directly to the array that getBaseBytes returns.
	 */
	@Override
	public boolean sendMessageBS(ByteSequence buf, int start, int length) {
		return sendMessage(buf.getBaseBytes(), start, length);
	}

	@Override
	public SocketAddress getRemoteAddress() {
		return remoteSocketAddress;
	}

	@Override
	public SocketAddress getLocalAddress() {
		return localSocketAddress;
	}

	@Override
	public void setLastTimeIO(long time) {
		timeLastIO = time;
	}

	@Override
	public long getLastTimeIO() {
		return timeLastIO ;
	}

	/**
	 * Returns false once close has nulled the channel, whatever the state of the underlying
	 * socket.
	 */
	@Override
	public boolean isConnected() {
		if( socketChannel != null) {
			return socketChannel.isConnected();
		}
		return false;
	}

	public String getThreadName() {
		return threadName;
	}

	public void setThreadName(String threadName) {
		this.threadName = threadName;
	}

	@Override
	public RuntimeContext getRuntimeContext() {
		return ctxRuntime;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Uses the worker saved by init, so init must run first. close undoes this through
	 * deregistChannelBroadcast.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void registChannel() {
		tcpOpenAgentServerRunnable.registChannelBroadcast(this);
	}

	/**
	 * Holds the value chanceWrite stored last: the template's wait time, or the negative "return"
	 * code when the wait time was 0 or less.
	 */
	@Override
	public long getChancewriteWaitTime() {
		return chancewriteWaitTime;
	}

	@Override
	public void setChancewriteWaitTime(long time) {
		chancewriteWaitTime =time;
	}

}
