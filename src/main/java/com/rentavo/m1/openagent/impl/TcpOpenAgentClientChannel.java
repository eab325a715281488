package com.rentavo.m1.openagent.impl;

import com.rentavo.m1.openagent.handler.AgentClientChannel;
import com.rentavo.m1.openagent.handler.TcpOpenAgentHandlerInterface;
import com.rentavo.m1.openagent.log.DelegateLogger;
import com.rentavo.m1.openagent.preftl.TcpOpenAgentPreftlInterface;
import com.rentavo.m1.openagent.runnable.AbstractTcpOpenAgentRunnable;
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
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * TCP 채널(세션)
 */
public class TcpOpenAgentClientChannel implements AgentClientChannel {
	private final static Logger logger = new DelegateLogger(Logger.getLogger(TcpOpenAgentClientChannel.class));
	/**
	 * The read buffer size in bytes comes from the m1.qbufferSize property, with a default of
	 * 20480. A non-integer value fails class loading with NumberFormatException. The send buffer
	 * is ten times this size.
	 */
	public static final int BUFFERSIZE = Integer.parseInt(System.getProperty("m1.qbufferSize", "20480"));

	/** 등록된 부모 NIO 가동체 */
	protected AbstractTcpOpenAgentRunnable runnable;

	/** NIO SocketChannel */
	protected SocketChannel socketChannel;

	/** NIO SelectionKey */
	protected SelectionKey selectionKey;

	/** 접속된 인터넷 주소 */
	protected SocketAddress remoteSocketAddress;

	/** 내부 포트 주소 */
	protected SocketAddress localSocketAddress;

	/** 네트웍 접근(쓰기 성공 또는 접속 시도) 마지막 시간 */
	protected long timeLastIO = 0;

	/** 읽기 버퍼 */
	protected ByteBuffer byteBuffer = ByteBuffer.allocate(BUFFERSIZE);

	/** 쓰기 보조 버퍼 */
	protected ByteBuffer payloadSend = System.getProperty("os.name").startsWith("Windows") ? ByteBuffer.allocate(BUFFERSIZE * 10) : ByteBuffer.allocateDirect(BUFFERSIZE * 10);

	/** 쓰고 기다리는 시간 */
	protected long chancewriteWaitTime;

	/** 설정 태그 */
	protected String configTag;

	/** 가동 태스크 이름 */
	protected String velaTask;

	/** 프로세스 맵 */
	protected Map<Object, Object> mapProcess;

	/** 채널 이름 */
	protected String name;

	/** 서브모듈 태그 이름 */
	protected String submoduleName;

	/** TCP핸들러 클래스 이름 */
	protected String tcpHandlerName;

	/** PreFTL핸들러 클래스 */
	protected String preFtlHandlerName;

	/** Java쓰레드 이름 */
	protected String threadName;

	/** 접속 대상 IP */
	protected String ip;

	/** 접속 대상 PORT */
	protected int port;

	/** 처리할 설정값 */
	protected TemplateHashModel processConfig;

	/** 수신 핸들러 */
	protected TcpOpenAgentHandlerInterface tcpOpenAgentHandlerInterface;

	/** 전처리 핸들러 */
	protected TcpOpenAgentPreftlInterface tcpOpenAgentPreftlInterface;

	/** 템플릿 모음 */
	protected VelaTemplates vtmpls;

	/** 세션 체크 */
	protected Template tmplCheckSession;

	/** 접속되었을 때 */
	protected Template tmplConnected;

	/** 전문 수신 */
	protected Template tmplReceived;

	/** 쓰기 가능할 때 */
	protected Template tmplChanceWrite;

	/** 가비지 전문 수신 */
	protected Template tmplGarbage;

	/** 연결이 끊겼을 때 */
	protected Template tmplClosed;

	/** invokeftl별 템플릿 캐시 */
	protected Map<String, Template> modFtlMap = new HashMap<String, Template>();

	/** Runtime Context */
	protected RuntimeContext ctxRuntime = new RuntimeContext(logger);

	/** 루트 데이터 모델 */
	protected Map<String,Object> mapRootModel = new LinkedHashMap<>();

	/** 템플릿 출력을 무시하기 위한 Writer */
	protected Writer nullOut = new OutputStreamWriter(new DevNullOutput());

	/**
	 * TCP 채널(세션) 초기화
	 * 
	 * @param runnable - 가동체
	 * @return 초기화 성공 여부
	 */
	@SuppressWarnings("unchecked")
	@Override
	public boolean init(final AbstractTcpOpenAgentRunnable runnable) {
		// 1.변수 초기화
		this.runnable = runnable;
		this.configTag = runnable.getConfigTag();
		this.velaTask = runnable.getVelaTask();
		this.mapProcess = runnable.getMapProcess();
		this.submoduleName = runnable.getSubmoduleName();
		this.processConfig = runnable.getProcessConfig();
		this.threadName = runnable.getThreadName();
		this.tcpHandlerName = RuntimeContext.getIn(this.processConfig, "TCPHandlerName", "");
		this.preFtlHandlerName = RuntimeContext.getIn(this.processConfig, "PreFtlHandlerName", "");

		if (this.tcpHandlerName.equals("")) {
			logger.warn("TCPHandlerName이 지정되지 않아 LengthFramedTcpHandler로 지정합니다.");
			// An empty TCPHandlerName falls back to this class name. An empty PreFtlHandlerName
			// only logs a warning and disables pre-processing.
			this.tcpHandlerName = "com.rentavo.m1.openagent.handler.LengthFramedTcpHandler";
		}

		if (this.preFtlHandlerName.equals("")) {
			logger.warn("PreFtlHandlerName이 지정되지 않았습니다.");
		}

		// 2.템플릿 설정
		this.vtmpls = new VelaTemplates(this.velaTask);
		if (this.vtmpls.config() == false) {
			logger.error(" 템플릿 초기화에 실패했습니다. ");
			return false;
		}

		// 3.이벤트 템플릿 로드
		Template tmplSession = this.vtmpls.getEventTemplate(this.submoduleName + ".session");
		// The session, checksession, received and chancewrite templates are required, and a
		// missing one makes init return false. Connected, closed and garbage are optional and only
		// logged.
		if (tmplSession == null) {
			logger.fatal(this.vtmpls.getAbsolutePath(this.submoduleName + ".session") + "가 존재하지 않습니다.");
			return false;
		}
		this.tmplCheckSession = this.vtmpls.getEventTemplate(this.submoduleName + ".checksession");
		if (this.tmplCheckSession == null) {
			logger.fatal(this.vtmpls.getAbsolutePath(this.submoduleName + ".checksession") + "가 존재하지 않습니다.");
			return false;
		}

		this.tmplReceived = this.vtmpls.getEventTemplate(this.submoduleName + ".received");
		if (this.tmplReceived == null) {
			logger.fatal(this.vtmpls.getAbsolutePath(this.submoduleName + ".received") + "가 존재하지 않습니다.");
			return false;
		}
		this.tmplChanceWrite = this.vtmpls.getEventTemplate(this.submoduleName + ".chancewrite");
		if (this.tmplChanceWrite == null) {
			logger.fatal(this.vtmpls.getAbsolutePath(this.submoduleName + ".chancewrite") + "가 존재하지 않습니다.");
			return false;
		}

		this.tmplConnected = this.vtmpls.getEventTemplate(this.submoduleName + ".connected");
		if (this.tmplConnected == null) {
			logger.warn(this.vtmpls.getAbsolutePath(this.submoduleName + ".connected") + "가 존재하지 않습니다.");
		}

		this.tmplClosed = this.vtmpls.getEventTemplate(this.submoduleName + ".closed");
		if (this.tmplClosed == null) {
			logger.warn(this.vtmpls.getAbsolutePath(this.submoduleName + ".closed") + "가 존재하지 않습니다.");
		}

		this.tmplGarbage = this.vtmpls.getEventTemplate(this.submoduleName + ".garbage");
		if (this.tmplGarbage == null) {
			logger.warn(this.vtmpls.getAbsolutePath(this.submoduleName + ".garbage") + "가 존재하지 않습니다.");
		}

		// 4.데이터 세션 초기화
		try {
			// Each init starts from an empty root model, session map and stack. The process map is
			// added to the context's process map, not copied over it, so keys already there and
			// not in mapProcess remain.
			this.mapRootModel.clear();

			this.ctxRuntime.getMapSession().clear();
			this.ctxRuntime.getMapStack().clear();
			this.ctxRuntime.getMapProcess().putAll(this.mapProcess);

			this.mapRootModel.put("processConfig", this.processConfig);
			this.mapRootModel.put("TASKNAME", this.configTag);
			this.mapRootModel.put("VELATASK", this.velaTask);
			this.mapRootModel.put("m1", this.ctxRuntime);
			this.mapRootModel.put("channel", this);

			tmplSession.process(this.mapRootModel, this.nullOut);

			// Return codes from the session template: a positive value sleeps that many
			// milliseconds on the calling thread, and -9 ends the whole JVM. Any other value is
			// ignored here.
			int r = RuntimeContext.getIn(this.ctxRuntime.getMapStack(), "return", 0);
			if (r > 0) {
				try {
					Thread.sleep(r);
				} catch (InterruptedException e) {
					logger.error("", e);
				}
			} else if (r == -9) {
				logger.error("FTL 리턴 코드로 인한 종료 [" + this.submoduleName + ".session." + this.velaTask + ".ftl" + "] [" + r + "]. 프로세스를 종료합니다.");
				System.exit(-1);
			}

			Map<Object, Object> mapSession = this.ctxRuntime.getMapSession();

			// 4. 핸들러 생성
			try {
				// The handler is created by reflection and needs an accessible no-argument
				// constructor. Any failure to create it, including a wrong class name, ends init
				// with false.
				Object tcpHanderInstance = java.lang.Class.forName(this.tcpHandlerName).newInstance();
				if ( tcpHanderInstance instanceof TcpOpenAgentHandlerInterface) {
					this.tcpOpenAgentHandlerInterface = (TcpOpenAgentHandlerInterface) tcpHanderInstance;
					if (this.tcpOpenAgentHandlerInterface.init(this.mapProcess, mapSession, this.processConfig) == false) {
						logger.fatal("에이전트 초기화에 실패하였습니다. 프로세스를 종료합니다.");
						return false;
					}
				} else {
					logger.fatal(this.tcpHandlerName + "클래스는 TcpOpenAgentHandlerInterface 을 상속받은 클래스가 아닙니다. 프로세스를 종료합니다.");
					return false;
				}
			} catch (Exception e) {
				logger.fatal("오브젝트 생성에 실패 하였습니다. 프로세스를 종료합니다.", e);
				return false;
			}

			// 5.전처리 핸들러 생성
			if ( this.preFtlHandlerName.equals("")) {
				// With no pre-handler configured, init succeeds once the TCP handler is ready, and
				// tcpOpenAgentPreftlInterface stays null.
				return true;
			}

			try {
				Object tcpOpenAgentPreftlInstance = java.lang.Class.forName(this.preFtlHandlerName).newInstance();
				if (tcpOpenAgentPreftlInstance instanceof TcpOpenAgentPreftlInterface) {
					this.tcpOpenAgentPreftlInterface = (TcpOpenAgentPreftlInterface) tcpOpenAgentPreftlInstance;
					if ( this.tcpOpenAgentPreftlInterface.init(this.mapProcess, mapSession, this.processConfig) == false) {
						logger.fatal("에이전트 초기화에 실패하였습니다. 프로세스를 종료합니다.");
						return false;
					}

					return true;
				} else {
					logger.fatal(this.preFtlHandlerName + "클래스는 TcpOpenAgentPreftlInterface 을 상속받은 클래스가 아닙니다. 프로세스를 종료합니다.");
					return false;
				}
			} catch (Exception e) {
				logger.fatal("오브젝트 생성에 실패 하였습니다. 프로세스를 종료합니다.", e);
				return false;
			}

		} catch (Exception e) {
			logger.error("세션 템플릿 초기화에 실패 하였습니다. 프로세스를 종료합니다.", e);
			return false;
		} finally {
			// Runs on every exit path, including success and the early returns, so the stack never
			// keeps values from the session template.
			this.ctxRuntime.clearStack();
		}
	}

	/**
	 * 접속 대상 네트웍 주소 획득
	 * 
	 * @return 접속 대상 주소
	 */
	@Override
	public InetSocketAddress getInetSocketAddress() {
		// ip and port must be set before open. Building the address resolves the host name on each
		// call, and a port outside 0 to 65535 throws IllegalArgumentException.
		return new InetSocketAddress(this.ip, this.port);
	}

	/**
	 * 네트웍 접속
	 * 
	 * @param selector - NIO Selector
	 * @return 접속 실패했을 경우 -1, 그 외 0
	 */
	@Override
	public int open(final Selector selector) {
		// 1.접속할 인터넷 주소 획득
		InetSocketAddress inetSocketAddress = this.getInetSocketAddress();

		SocketChannel socketChannel = null;
		// 2.접속
		try {
			socketChannel = SocketChannel.open();
			socketChannel.configureBlocking(false);

			// Non-blocking connect returns at once. Completion is signalled later through
			// OP_CONNECT on the selector, with this channel as the attachment.
			socketChannel.connect(inetSocketAddress);
			logger.debug("연결 시도 [remote=" + inetSocketAddress + "]");
			// 3.Selector에 등록. 통신 준비
			socketChannel.register(selector, SelectionKey.OP_CONNECT, this);
			// The field is set only after register succeeds. If connect or register throws, the
			// field keeps its previous value and -1 is returned.
			this.socketChannel = socketChannel;
			// The time is stamped at the connection attempt, matching the field's meaning of last
			// write success or connect attempt.
			this.timeLastIO = System.currentTimeMillis();

			return 0;
		} catch (IOException e) {
			logger.error("연결 실패 ", e);
			if (socketChannel != null) {
				try {
					socketChannel.close();
				} catch (IOException ce) {
					logger.error("", ce);
				}
			}
			return -1;
		}
	}

	/**
	 * 접속이 완료되면 Selector에 등록하고 connected 템플릿을 호출한다.
	 * 
	 * @param selectionKey
	 * @return int - 항상 0
	 */
	@Override
	public int registSelector(final SelectionKey selectionKey) {
		// 1.Selector에 등록
		selectionKey.attach(this);
		selectionKey.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);

		// 2.remote address 획득
		this.remoteSocketAddress = this.socketChannel.socket().getRemoteSocketAddress();
		this.localSocketAddress = this.socketChannel.socket().getLocalSocketAddress();

		this.selectionKey = selectionKey;
		logger.debug("연결 완료 [local=" + this.localSocketAddress + ", remote=" + this.remoteSocketAddress + "]");

		// 3.접속 완료
		if (this.socketChannel == null || this.selectionKey == null || this.tmplConnected == null) {
			return 0;
		}

		// 3.1루트 데이터 모델 설정
		this.ctxRuntime.getMapStack().clear();

		// The stack and root model are rebuilt before every event, with the same five keys, so
		// values from an earlier event never leak into the next template.
		this.mapRootModel.clear();
		this.mapRootModel.put("processConfig", this.processConfig);
		this.mapRootModel.put("TASKNAME", this.configTag);
		this.mapRootModel.put("VELATASK", this.velaTask);
		this.mapRootModel.put("m1", this.ctxRuntime);
		this.mapRootModel.put("channel", this);

		// 3.2전처리
		if (this.tcpOpenAgentPreftlInterface != null) {
			// The pre-handler sees the finished root model just before the template, so it can add
			// or replace keys.
			this.tcpOpenAgentPreftlInterface.preHandle(this.mapRootModel, this);
		}

		// 3.3접속 FTL핸들 호출
		try {
			this.tmplConnected.process(this.mapRootModel, this.nullOut);

			// 3.4FTL 연결 모듈 핸들호출
			String invokeFtl = RuntimeContext.getIn(this.ctxRuntime.getMapStack(), "invokeftl", "");
			if ( invokeFtl.trim().equals( "" ) == false ) {
				Template invokeTemplate = this.modFtlMap.get(invokeFtl);
				if (invokeTemplate == null) {
					invokeTemplate = this.vtmpls.getTemplate(invokeFtl);
					if (invokeTemplate == null) {
						logger.error("템플릿이 존재하지 않습니다. " + invokeFtl);
					} else {
						this.modFtlMap.put(invokeFtl, invokeTemplate);
					}
				}

				if (invokeTemplate != null) {
					invokeTemplate.process(this.mapRootModel, this.nullOut);
				}
			}

			// 3.5FTL 리턴 코드에 따라서 작용
			int r = RuntimeContext.getIn(this.ctxRuntime.getMapStack(), "return", 0);
			// 3.6정상처리
			if (r > 0) {// 지정 시간 대기
				try {
					Thread.sleep(r);
				} catch (InterruptedException e) {
					logger.error("", e);
				}
			} else if (r == -8) {
				logger.error("FTL 리턴 코드로 인한 연결 끊기 [" + this.submoduleName + ".connected." + this.velaTask + ".ftl" + "] [" + r + "][local=" + this.localSocketAddress + ", remote="
						+ this.remoteSocketAddress + "]");
				this.close();
			} else if (r == -9) {
				logger.error("FTL 리턴 코드로 인한 종료 [" + this.submoduleName + ".connected." + this.velaTask + ".ftl" + "] [" + r + "]. 프로세스를 종료합니다.");
				System.exit(-1);
			}

			return 0;
		} catch (TemplateException e) {
			// A script or I/O error pauses the thread for one second and returns 0, leaving the
			// connection open.
			logger.error("[ERR] 읽기 처리중 오류(스크립트).", e);
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ie) {
				logger.error("", e);
			}
		} catch (IOException e) {
			logger.error("[ERR] 읽기 처리중 오류.", e);
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ie) {
				logger.error("", e);
			}
		} finally {
			this.ctxRuntime.clearStack();
		}

		return 0;
	}

	/**
	 * 전송받은 메시지를 처리한다. (읽는중)
	 * 
	 * @param bytebuf - 수신 버퍼(flip 완료)
	 * @return 정상 종료했으면 0 밖의 경우 커넥션을 끊을때 음수(*-1) 값
	 */
	@Override
	public int handleInput(final ByteBuffer bytebuf) {
		if ( this.tcpOpenAgentHandlerInterface != null ) {
			return this.tcpOpenAgentHandlerInterface.handleInput(bytebuf, this);
		}
		else {
			logger.fatal("Agent의 handleInterface가 없습니다. 프로세스를 종료합니다.");
			System.exit(-1);
			return -1;
		}
	}

	/**
	 * 데이터 읽기 처리
	 * 
	 * @return 마지막 handleInput 결과
	 */
	@Override
	public int read() {
		this.byteBuffer.clear();

		// 2.접속한 소켓 수신 처리
		int readBytes = -1;
		// Stays -9 when the first read returns 0 or end-of-stream, and that value is returned to
		// the caller. On end-of-stream the channel is also closed, because readBytes is negative.
		int r = -9;// 읽은 데이터가 없을 때의 기본값
		try {
			while ((readBytes = this.socketChannel.read(this.byteBuffer)) > 0) {
				this.byteBuffer.flip();

				// Any negative result from the handler stops the loop and closes the channel. Only
				// -1 gets the REQ-ERROR log line; other negatives take the generic closing path.
				if ((r = this.handleInput(this.byteBuffer)) < 0) {
					readBytes = -1;
					break;
				}
				// Clearing after each chunk discards any bytes the handler did not consume, so a
				// handler that sees a partial frame must keep those bytes itself before returning.
				this.byteBuffer.clear();
			}
		} catch (Exception e) {
			logger.error("버퍼 읽기 실패", e);
			readBytes = -1;
		}

		// 3.접속 종료
		if (r == -1) {
			logger.error("[RECEIVED] [REQ-ERROR] [RETRY] [local=" + this.localSocketAddress + ", remote=" + this.remoteSocketAddress + "]");
			this.close();
		} else if (readBytes < 0) {
			logger.error("Closing... [local=" + this.localSocketAddress + ", remote=" + this.remoteSocketAddress + "]");
			this.close();
		}

		return r;
	}

	/**
	 * 쓰기 처리
	 * 
	 * @return 대기 시간이 지정되었거나 연결이 없으면 false, 그 외 true
	 */
	@Override
	public boolean chanceWrite() {
		// 1.접속 완료 체크
		if (this.socketChannel == null || this.selectionKey == null) {
			logger.warn("현재 세션은 연결이 없습니다. " + this.vtmpls.getAbsolutePath(this.submoduleName + ".chancewrite") + "관련 코드 영역 확인 바랍니다.");
			return false;
		}

		if (this.tmplChanceWrite == null) {
			logger.fatal(this.vtmpls.getAbsolutePath(this.submoduleName + ".chancewrite") + "가 존재하지 않습니다.");
			System.exit(-1);
			return true;
		}

		this.ctxRuntime.getMapStack().clear();

		this.mapRootModel.clear();
		this.mapRootModel.put("processConfig", this.processConfig);
		this.mapRootModel.put("TASKNAME", this.configTag);
		this.mapRootModel.put("VELATASK", this.velaTask);
		this.mapRootModel.put("m1", this.ctxRuntime);
		this.mapRootModel.put("channel", this);

		// 2.전처리
		if (this.tcpOpenAgentPreftlInterface != null) {
			this.tcpOpenAgentPreftlInterface.preHandle(this.mapRootModel, this);
		}

		// 3.핸들호출
		try {
			this.tmplChanceWrite.process(this.mapRootModel, this.nullOut);

			// 3.1FTL 연결 모듈 핸들호출
			String invokeFtl = RuntimeContext.getIn(this.ctxRuntime.getMapStack(), "invokeftl", "");
			if ( invokeFtl.trim().equals( "" ) == false ) {
				Template invokeTemplate = this.modFtlMap.get(invokeFtl);
				if (invokeTemplate == null) {
					invokeTemplate = this.vtmpls.getTemplate(invokeFtl);
					if (invokeTemplate == null) {
						logger.error("템플릿이 존재하지 않습니다. " + invokeFtl);
					} else {
						this.modFtlMap.put(invokeFtl, invokeTemplate);
					}
				}

				if (invokeTemplate != null) {
					invokeTemplate.process(this.mapRootModel, this.nullOut);
				}
			}

			// 3.4FTL 리턴 코드에 따라서 작용
			int r = RuntimeContext.getIn(this.ctxRuntime.getMapStack(), "return", 0);
			this.chancewriteWaitTime = RuntimeContext.getIn(this.ctxRuntime.getMapStack(), "chancewriteWaitTime", 10);
			// 3.5정상처리
			if (r > 0) {// 지정 시간 대기
				try {
					Thread.sleep(r);
				} catch (InterruptedException e) {
					logger.error("", e);
				}
			} else if (r == -8) {
				logger.error("FTL 리턴 코드로 인한 연결 끊기 [" + this.submoduleName + ".chancewrite." + this.velaTask + ".ftl" + "] [" + r + "][local=" + this.localSocketAddress + ", remote="
						+ this.remoteSocketAddress + "]");
				this.close();
			} else if (r == -9) {
				logger.error("FTL 리턴 코드로 인한 종료 [" + this.submoduleName + ".chancewrite." + this.velaTask + ".ftl" + "] [" + r + "]. 프로세스를 종료합니다.");
				System.exit(-1);
			}

			// The wait time was read above, before close or the finally block clears the stack. If
			// the template sets nothing, the default is 10. A positive value makes this method
			// return false. With 0 or less, a negative return code is copied in: return -8 with
			// chancewriteWaitTime 0 leaves -8 here, closes the channel, and returns true.
			if ( this.chancewriteWaitTime > 0 ) {
				return false;
			} else {
				if ( r < 0 ) this.chancewriteWaitTime = r;
				return true;
			}
		} catch (TemplateException e) {
			logger.error("[ERR] 읽기 처리중 오류(스크립트).", e);
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ie) {
				logger.error("", e);
			}

			return true;
		} catch (IOException e) {
			logger.error("[ERR] 읽기 처리중 오류.", e);
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ie) {
				logger.error("", e);
			}
			return true;
		} finally {
			this.ctxRuntime.clearStack();
		}
	}

	/**
	 * 세션 상태를 체크한다
	 * 
	 * @return int - FTL 리턴 코드가 -2이면 -2, 그 외 0
	 */
	@Override
	public int checkSession() {
		if (this.tmplCheckSession == null) {
			logger.fatal(this.vtmpls.getAbsolutePath(this.submoduleName + ".checksession") + "가 존재하지 않습니다.");
			System.exit(-1);
			return 0;
		}

		this.ctxRuntime.getMapStack().clear();

		// 1.루트 데이터 모델 설정
		this.mapRootModel.clear();
		this.mapRootModel.put("processConfig", this.processConfig);
		this.mapRootModel.put("TASKNAME", this.configTag);
		this.mapRootModel.put("VELATASK", this.velaTask);
		this.mapRootModel.put("m1", this.ctxRuntime);
		this.mapRootModel.put("channel", this);

		// 1.1전처리
		if (this.tcpOpenAgentPreftlInterface != null) {
			this.tcpOpenAgentPreftlInterface.preHandle(this.mapRootModel, this);
		}

		// 2.핸들호출
		try {
			this.tmplCheckSession.process(this.mapRootModel, this.nullOut);

			// 3.FTL 연결 모듈 핸들호출
			String invokeFtl = RuntimeContext.getIn(this.ctxRuntime.getMapStack(), "invokeftl", "");
			if ( invokeFtl.trim().equals( "" ) == false ) {
				Template invokeTemplate = this.modFtlMap.get(invokeFtl);
				if (invokeTemplate == null) {
					invokeTemplate = this.vtmpls.getTemplate(invokeFtl);
					if (invokeTemplate == null) {
						logger.error("템플릿이 존재하지 않습니다. " + invokeFtl);
					} else {
						this.modFtlMap.put(invokeFtl, invokeTemplate);
					}
				}

				if (invokeTemplate != null) {
					invokeTemplate.process(this.mapRootModel, this.nullOut);
				}
			}

			// 5.FTL 리턴 코드에 따라서 작용
			int r = RuntimeContext.getIn(this.ctxRuntime.getMapStack(), "return", 0);
			// 5.1정상처리
			if (r > 0) {// 지정 시간 대기
				try {
					Thread.sleep(r);
				} catch (InterruptedException e) {
					logger.error("", e);
				}
				return 0;
			} else if (r == -2) {
				// -2 is returned to the caller without closing. Only -8 closes the channel here.
				return -2;
			} else if (r == -8) {
				logger.error("FTL 리턴 코드로 인한 연결 끊기 [" + this.submoduleName + ".checksession." + this.velaTask + ".ftl" + "] [" + r + "][local=" + this.localSocketAddress + ", remote="
						+ this.remoteSocketAddress + "]");
				this.close();
			} else if (r == -9) {
				logger.error("FTL 리턴 코드로 인한 종료 [" + this.submoduleName + ".checksession." + this.velaTask + ".ftl" + "] [" + r + "]. 프로세스를 종료합니다.");
				System.exit(-1);
			}

			return 0;
		} catch (TemplateException e) {
			logger.error("[ERR] 읽기 처리중 오류(스크립트).", e);
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ie) {
				logger.error("", e);
			}
		} catch (IOException e) {
			logger.error("[ERR] 읽기 처리중 오류.", e);
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ie) {
				logger.error("", e);
			}
		} finally {
			this.ctxRuntime.clearStack();
		}

		return 0;
	}

	/**
	 * 전송받은 메시지를 처리한다.
	 * 
	 * @param data - 전문
	 * @param count - 전문 길이
	 * @return 업무로직 처리 결과 <br>
	 *         0 또는 양수: 양수이면 지정값 만큼 대기 후 0 <br>
	 *         음수 -2: 접속을 끊는다. <br>
	 *         음수 -9: 프로세스를 종료한다. <br>
	 *         스크립트 오류이면 -1, 입출력 오류이면 -2<br>
	 */
	@Override
	public int handleReceiveMessage(final byte[] data, final int count) {
		// 1.접속 완료 체크
		if (this.socketChannel == null || this.selectionKey == null) {
			logger.warn("현재 세션은 연결이 없습니다. " + this.vtmpls.getAbsolutePath(this.submoduleName + ".received") + "관련 코드 영역 확인 바랍니다.");
			return -1;
		}

		if (this.tmplReceived == null) {
			logger.fatal(this.vtmpls.getAbsolutePath(this.submoduleName + ".received") + "가 존재하지 않습니다.");
			System.exit(-1);
			return -1;
		}

		// 2.수신 로그 기록
		logger.debug("[RCV] [local=" + this.localSocketAddress + ", remote=" + this.remoteSocketAddress + "] [" + new String(data, 0, count).replaceAll("\\x00", " ") + "]");

		this.ctxRuntime.getMapStack().clear();

		// 3.루트 데이터 모델 설정
		this.mapRootModel.clear();
		this.mapRootModel.put("processConfig", this.processConfig);
		this.mapRootModel.put("TASKNAME", this.configTag);
		this.mapRootModel.put("VELATASK", this.velaTask);
		this.mapRootModel.put("m1", this.ctxRuntime);
		this.mapRootModel.put("channel", this);

		// The template sees only bytes 0 to count of data, as "received".
		ByteSequence bs = new ByteSequence(data, 0, count);
		this.mapRootModel.put("received", bs);

		// 4.전처리
		if (this.tcpOpenAgentPreftlInterface != null) {
			this.tcpOpenAgentPreftlInterface.preHandle(this.mapRootModel, this);
		}

		// 5.핸들호출
		try {
			this.tmplReceived.process(this.mapRootModel, this.nullOut);

			// 5.1FTL 연결 모듈 핸들호출
			String invokeFtl = RuntimeContext.getIn(this.ctxRuntime.getMapStack(), "invokeftl", "");
			if ( invokeFtl.trim().equals( "" ) == false ) {
				Template invokeTemplate = this.modFtlMap.get(invokeFtl);
				if (invokeTemplate == null) {
					invokeTemplate = this.vtmpls.getTemplate(invokeFtl);
					if (invokeTemplate == null) {
						logger.error("템플릿이 존재하지 않습니다. " + invokeFtl);
					} else {
						this.modFtlMap.put(invokeFtl, invokeTemplate);
					}
				}

				if (invokeTemplate != null) {
					invokeTemplate.process(this.mapRootModel, this.nullOut);
				}
			}

			// 5.2FTL 리턴 코드에 따라서 작용
			int r = RuntimeContext.getIn(this.ctxRuntime.getMapStack(), "return", 0);
			// 5.3정상처리
			if (r == 0) {
				// Return codes from the received template: 0 continues, a positive value sleeps
				// then returns 0, -2 closes and returns -2, and -9 exits. Any other value,
				// including -8, is returned unchanged without closing.
				return 0;
			} else if (r > 0) {// 지정 시간 대기
				try {
					Thread.sleep(r);
				} catch (InterruptedException e) {
					logger.error("", e);
				}
				return 0;
			} else if (r == -2) {
				logger.error("FTL 리턴 코드로 인한 연결 끊기 [" + this.submoduleName + ".received." + this.velaTask + ".ftl" + "]" + " [" + r + "] [local=" + this.localSocketAddress + ", remote="
						+ this.remoteSocketAddress + "]");
				this.close();
			} else if (r == -9) {
				logger.error("FTL 리턴 코드로 인한 종료 [" + this.submoduleName + ".received." + this.velaTask + ".ftl" + "]" + " [" + r + "]");
				System.exit(-1);
			}
			return r;
		} catch (TemplateException e) {
			logger.error("[ERR] 읽기 처리중 오류(스크립트).", e);
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ie) {
				logger.error("", e);
			}
		} catch (IOException e) {
			logger.error("[ERR] 읽기 처리중 오류.", e);
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ie) {
				logger.error("", e);
			}
			// An I/O error returns -2. A script error falls through to the final -1.
			return -2;
		} finally {
			this.ctxRuntime.clearStack();
		}

		return -1;
	}

	/**
	 * 전송받은 Garbage 메시지를 처리한다.
	 * 
	 * @param data - 전문
	 * @param count - 전문 길이
	 * @return 업무로직 처리 결과
	 */
	@Override
	public int handleGarbage(final byte[] data, final int count) {
		// 1.접속 완료 체크
		if (this.socketChannel == null || this.selectionKey == null) {
			logger.warn("현재 세션은 연결이 없습니다. " + this.vtmpls.getAbsolutePath(this.submoduleName + ".received") + "관련 코드 영역 확인 바랍니다.");
			return -1;
		}

		// 3.핸들 호출 여부 체크
		if (this.tmplGarbage != null) {
			// 4.수신 로그 기록
			logger.debug("RCV GARBAGE [local=" + this.localSocketAddress + ", remote=" + this.remoteSocketAddress + "] " + new String(data, 0, count));

			this.ctxRuntime.getMapStack().clear();

			// 5.루트 데이터 모델 설정
			this.mapRootModel.clear();
			this.mapRootModel.put("processConfig", this.processConfig);
			this.mapRootModel.put("TASKNAME", this.configTag);
			this.mapRootModel.put("VELATASK", this.velaTask);
			this.mapRootModel.put("m1", this.ctxRuntime);
			this.mapRootModel.put("channel", this);
			
			ByteSequence bs = new ByteSequence(data, 0, count);
			this.mapRootModel.put("received", bs);
			
			// 6.전처리
			if (this.tcpOpenAgentPreftlInterface != null) {
				this.tcpOpenAgentPreftlInterface.preHandle(this.mapRootModel, this);
			}
			
			int r = 0;

			// 7.핸들호출
			try {
				this.tmplGarbage.process(this.mapRootModel, this.nullOut);

				// 7.1FTL 연결 모듈 핸들호출
				String invokeFtl = RuntimeContext.getIn(this.ctxRuntime.getMapStack(), "invokeftl", "");
				if ( invokeFtl.trim().equals( "" ) == false ) {
					Template invokeTemplate = this.modFtlMap.get(invokeFtl);
					if (invokeTemplate == null) {
						invokeTemplate = this.vtmpls.getTemplate(invokeFtl);
						if (invokeTemplate == null) {
							logger.error("템플릿이 존재하지 않습니다. " + invokeFtl);
						} else {
							this.modFtlMap.put(invokeFtl, invokeTemplate);
						}
					}

					if (invokeTemplate != null) {
						invokeTemplate.process(this.mapRootModel, this.nullOut);
					}
				}

				r = RuntimeContext.getIn(this.ctxRuntime.getMapStack(), "return", 0);
				// 7.2정상처리
				if (r == 0) {
					return 0;
				} else if (r > 0) {// 지정 시간 대기
					try {
						Thread.sleep(r);
					} catch (InterruptedException e) {
						logger.error("", e);
					}
					return 0;
				} else if (r == -2) {
					// Same return-code rules as the received template. The log names this event
					// "handlegarbage".
					logger.error("FTL 리턴 코드로 인한 연결 끊기 [" + this.submoduleName + ".handlegarbage." + this.velaTask + ".ftl" + "]" + " [" + r + "] [local=" + this.localSocketAddress + ", remote="
							+ this.remoteSocketAddress + "]");
					this.close();
				} else if (r == -9) {
					logger.error("FTL 리턴 코드로 인한 종료 [" + this.submoduleName + ".handlegarbage." + this.velaTask + ".ftl" + "]" + " [" + r + "]");
					System.exit(-1);
				}
				return r;
			} catch (TemplateException e) {
				logger.error("[ERR] 읽기 처리중 오류(스크립트).", e);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ie) {
					logger.error("", e);
				}
			} catch (IOException e) {
				logger.error("[ERR] 읽기 처리중 오류.", e);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ie) {
					logger.error("", e);
				}
				return -2;
			} finally {
				this.ctxRuntime.clearStack();
			}
		} else { // 핸들이 없는 경우
			// Without a garbage template, unparseable input gets -1 so the caller drops the
			// connection.
			logger.error("전문 파싱에서 오류 발생하였습니다. 커넥션을 끊습니다.");
			return -1;
		}

		return -1;
	}

	/**
	 * 메시지 전송
	 * 
	 * @param data - 전문
	 * @param start - 시작지점
	 * @param length - 전문길이
	 * @return boolean
	 */
	@Override
	public boolean sendMessage(final byte[] data, final int start, final int length) {
		this.payloadSend.clear();
		// Copies the whole message into the send buffer, whose capacity is BUFFERSIZE * 10 (204800
		// bytes by default). A longer message makes put throw BufferOverflowException, which the
		// IOException catch below does not handle.
		this.payloadSend.put(data, start, length);
		this.payloadSend.flip();

		try {
			// On a non-blocking channel write may take only part of the buffer, so this loops
			// until every byte has been accepted. The calling thread stays in the loop while the
			// socket cannot take more.
			while (this.payloadSend.remaining() > 0) {
				this.socketChannel.write(this.payloadSend);
			}

			this.timeLastIO = System.currentTimeMillis();
			logger.debug("[SND] [local=" + this.localSocketAddress + ", remote=" + this.remoteSocketAddress + "] [" + new String(data, start, length).replaceAll("\\x00", " ") + "]");
			return true;
		} catch (IOException e) {
			logger.error("", e);
		}
		return false;
	}

	/**
	 * 메시지 전송 (ByteSequence 형식)
	 * 
	 * @param buf - 전문
	 * @param start - 시작지점
	 * @param length - 전문길이
	 * @return boolean
	 */
	@Override
	public boolean sendMessageBS(final ByteSequence buf, final int start, final int length) {
		// start and length are applied to the array from getBaseBytes.
		return this.sendMessage(buf.getBaseBytes(), start, length);
	}

	/**
	 * 채널 종료
	 */
	@Override
	public void close() {
		// 1.소켓 채널 닫기
		try {
			// Fields are nulled so a second close skips the socket and key. Handler close,
			// deregistration and the closed template still run again on every call.
			if (this.socketChannel != null) {
				this.socketChannel.close();
				this.socketChannel = null;
			}
		} catch (IOException e) {
			logger.error("", e);
		}

		// 2.SelectionKey 취소
		if (this.selectionKey != null) {
			this.selectionKey.cancel();
			this.selectionKey = null;
		}

		// 3.전문수신 핸들 처리
		if (this.tcpOpenAgentHandlerInterface != null) {
			this.tcpOpenAgentHandlerInterface.close();
		}

		if (this.tcpOpenAgentPreftlInterface != null) {
			this.tcpOpenAgentPreftlInterface.close();
		}

		if (this.runnable != null) {
			this.runnable.deregistChannelBroadcast(this);
		}

		// 4.끊기 템플릿 확인
		if (this.tmplClosed == null) {
			// Without a closed template, close ends after releasing the socket, key, handlers and
			// broadcast registration.
			return;
		}

		this.ctxRuntime.getMapStack().clear();

		// 5.루트 데이터 모델 설정
		this.mapRootModel.clear();
		this.mapRootModel.put("processConfig", this.processConfig);
		this.mapRootModel.put("TASKNAME", this.configTag);
		this.mapRootModel.put("VELATASK", this.velaTask);
		this.mapRootModel.put("m1", this.ctxRuntime);
		this.mapRootModel.put("channel", this);
		
		// 6.전처리
		if (this.tcpOpenAgentPreftlInterface != null) {
			this.tcpOpenAgentPreftlInterface.preHandle(this.mapRootModel, this);
		}

		// 7.끊기 핸들 호출
		try {
			// This runs after the socket is closed, the key cancelled and the channel
			// deregistered, so the closed template sees a channel with no socket and key. A -8
			// from it is only logged.
			this.tmplClosed.process(this.mapRootModel, this.nullOut);

			// 7.1FTL 연결 모듈 핸들호출
			String invokeFtl = RuntimeContext.getIn(this.ctxRuntime.getMapStack(), "invokeftl", "");
			if ( invokeFtl.trim().equals( "" ) == false ) {
				Template invokeTemplate = this.modFtlMap.get(invokeFtl);
				if (invokeTemplate == null) {
					invokeTemplate = this.vtmpls.getTemplate(invokeFtl);
					if (invokeTemplate == null) {
						logger.error("템플릿이 존재하지 않습니다. " + invokeFtl);
					} else {
						this.modFtlMap.put(invokeFtl, invokeTemplate);
					}
				}

				if (invokeTemplate != null) {
					invokeTemplate.process(this.mapRootModel, this.nullOut);
				}
			}

			// 7.2FTL 리턴 코드에 따라서 작용
			int r = RuntimeContext.getIn(this.ctxRuntime.getMapStack(), "return", 0);
			// 7.3정상처리
			if (r > 0) {// 지정 시간 대기
				try {
					Thread.sleep(r);
				} catch (InterruptedException e) {
					logger.error("", e);
				}
			} else if (r == -8) {
				logger.error("FTL 리턴 코드로 인한 연결 끊기 [" + this.submoduleName + ".closed." + this.velaTask + ".ftl" + "] [" + r + "] 이미 종료된상태라 CLOSE 하지 않음.");
			} else if (r == -9) {
				logger.error("FTL 리턴 코드로 인한 종료 [" + this.submoduleName + ".closed." + this.velaTask + ".ftl" + "] [" + r + "]. 프로세스를 종료합니다.");
				System.exit(-1);
			}
		} catch (TemplateException e) {
			logger.error("[ERR] 읽기 처리중 오류(스크립트).", e);
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ie) {
				logger.error("", e);
			}
		} catch (IOException e) {
			logger.error("[ERR] 읽기 처리중 오류.", e);
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ie) {
				logger.error("", e);
			}
		} finally {
			this.ctxRuntime.clearStack();
		}
	}

	/**
	 * Returns the remote address where this channel's socket is connected, or null if its socket is not connected.
	 * 
	 * @return SocketAddress
	 */
	@Override
	public SocketAddress getRemoteAddress() {
		return this.remoteSocketAddress;
	}

	/**
	 * Returns the local address, or null if it's not bound.
	 * 
	 * @return Address
	 */
	@Override
	public SocketAddress getLocalAddress() {
		return this.localSocketAddress;
	}

	/**
	 * 최종입출력 시간 설정
	 * 
	 * @param time - 시스템 시간(밀리세컨드)
	 */
	@Override
	public void setLastTimeIO(final long time) {
		this.timeLastIO = time;
	}

	/**
	 * 최종입출력 시간 획득
	 * 
	 * @return long - 시스템 시간(밀리세컨드)
	 */
	@Override
	public long getLastTimeIO() {
		return this.timeLastIO;
	}

	/**
	 * 접속상태를 검사함.
	 * 
	 * @return boolean
	 */
	@Override
	public boolean isConnected() {
		if (this.socketChannel != null) {
			// After close the socket is null, so this returns false.
			return this.socketChannel.isConnected();
		}

		return false;
	}

	public String getIp() {
		return this.ip;
	}

	public void setIp(final String ip) {
		this.ip = ip;
	}

	public int getPort() {
		return this.port;
	}

	public void setPort(final int port) {
		this.port = port;
	}

	/**
	 * Java쓰레드 이름 반환
	 * 
	 * @return Java쓰레드 이름
	 */
	public String getThreadName() {
		return this.threadName;
	}

	/**
	 * Java쓰레드 이름 설정
	 * 
	 * @param threadName - Java쓰레드 이름
	 */
	public void setThreadName(final String threadName) {
		this.threadName = threadName;
	}

	/**
	 * 프로세스 런타임 컨텍스트 획득(데이터 저장 공간)
	 * 
	 * @return RuntimeContext
	 */
	@Override
	public RuntimeContext getRuntimeContext() {
		return this.ctxRuntime;
	}

	/**
	 * 채널 이름 반환
	 * 
	 * @return 채널 이름
	 */
	@Override
	public String getName() {
		return this.name;
	}

	/**
	 * 채널 이름 설정
	 * 
	 * @param name - 채널 이름
	 */
	@Override
	public void setName(final String name) {
		this.name = name;
	}

	/**
	 * 브로드캐스트 목록에 자신 등록
	 */
	@Override
	public void registChannel() {
		// init must have set runnable before this call.
		this.runnable.registChannelBroadcast(this);
	}

	/**
	 * 쓰고 기다리는 시간 획득
	 * 
	 * @return long
	 */
	@Override
	public long getChancewriteWaitTime() {
		return chancewriteWaitTime;
	}

	/**
	 * 쓰고 기다리는 시간 설정
	 * 
	 * @param chancewriteWaitTime - 쓰고 기다리는 시간
	 */
	@Override
	public void setChancewriteWaitTime(final long chancewriteWaitTime) {
		this.chancewriteWaitTime = chancewriteWaitTime;
	}
}
