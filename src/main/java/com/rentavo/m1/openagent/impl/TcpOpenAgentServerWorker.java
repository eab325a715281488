/*
 * Runs a non-blocking TCP accept loop whose behaviour is set by a listen template. init runs that
 * template with this worker exposed as "listener", converts the accept and reject IP lists into
 * regexes and opens the selector, which run needs, so init must come first. run binds the port,
 * admits connections that pass the IP filter and the session cap, and attaches a pooled
 * TcpOpenAgentServerChannel handler to each key. Read and write readiness goes to that handler.
 * Sockets whose chanceWrite declines have write interest parked until a deadline. shutdown only
 * sets the volatile flag, after which run closes the handlers, the server socket and the selector.
 */
package com.rentavo.m1.openagent.impl;

import com.rentavo.m1.openagent.M1TcpOpenAgent;
import com.rentavo.m1.openagent.handler.AgentChannel;
import com.rentavo.m1.openagent.handler.AgentServerChannel;
import com.rentavo.m1.openagent.log.DelegateLogger;
import com.rentavo.m1.openagent.runnable.AbstractTcpOpenAgentRunnable;
import com.rentavo.m1vela.ftl.DevNullOutput;
import com.rentavo.m1vela.ftl.RuntimeContext;
import com.rentavo.m1vela.ftl.VelaTemplates;

import freemarker.template.Template;
import freemarker.template.TemplateModelException;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class TcpOpenAgentServerWorker extends AbstractTcpOpenAgentRunnable {
	private static final Logger logger = new DelegateLogger(Logger.getLogger(TcpOpenAgentServerWorker.class));

	protected Selector selector = null;
	protected ServerSocket serverSocket = null;
	protected ServerSocketChannel ssc = null;
	protected SelectionKey serverSocketSelectionKey = null;

	/**
	 * Both patterns start as raw comma lists and are turned into regexes in init, so the default
	 * accept becomes (\d+\.\d+\.\d+\.\d+) and the default reject becomes (0\.0\.0\.0).
	 */
	protected String patAccept = "*.*.*.*";
	protected String patReject = "0.0.0.0";

	/**
	 * Zero turns the connection cap off.
	 */
	protected int maxSessions = 256;
	protected int port;

	protected RuntimeContext ctxRuntime = new RuntimeContext(logger);

	protected Map<String, Object> mapRootModel = new LinkedHashMap<String, Object>();

	protected Writer nullOut = new OutputStreamWriter(new DevNullOutput());

	/**
	 * Used as a set of the active handlers, each mapped to itself; idleHandlerList holds the
	 * released ones for reuse.
	 */
	protected Map<TcpOpenAgentServerChannel, TcpOpenAgentServerChannel> handlerMap = new HashMap<TcpOpenAgentServerChannel, TcpOpenAgentServerChannel>();
	protected List<TcpOpenAgentServerChannel> idleHandlerList = new ArrayList<TcpOpenAgentServerChannel>();

	protected M1TcpOpenAgent tcpOpenAgent;

	protected volatile boolean isStop = false;

	/**
	 * Milliseconds to sleep after a select that found no events; a value of zero or less turns the
	 * sleep off.
	 */
	protected int waitOnNoSelectorEvent = 100;

	/**
	 * Maps each parked socket to the absolute time, from currentTimeMillis, at which OP_WRITE is
	 * added back.
	 */
	protected Map<SocketChannel, Long> sendSkipSockets = new HashMap<SocketChannel, Long>();
	/**
	 * The sign picks the action after a declined chanceWrite: above zero parks the socket for that
	 * many milliseconds, below zero closes it, and zero leaves write interest so the next select
	 * retries.
	 */
	protected long chancewriteWaitTime;

	@Override
	public boolean init(M1TcpOpenAgent tcpOpenAgent) {
		try {
			Object v = getProcessConfig().get("waitOnNoSelectorEvent");
			if (v != null) {
				waitOnNoSelectorEvent = Integer.parseInt(v.toString());
			}
		} catch (TemplateModelException e) {
			e.printStackTrace();
		}

		this.tcpOpenAgent = tcpOpenAgent;

		VelaTemplates vtmpls = new VelaTemplates(getVelaTask());
		if (vtmpls.config() == false) {
			logger.error(" 템플릿 초기화에 실패했습니다. ");
			return false;
		}

		Template tmplListen = vtmpls.getEventTemplate(getSubmoduleName() + ".listen");
		if (tmplListen == null) {
			logger.fatal(vtmpls.getAbsolutePath(getSubmoduleName() + ".listen") + "가 존재하지 않습니다.");
			return false;
		}

		try {
			// Clearing first keeps values from an earlier init from reaching the template.
			mapRootModel.clear();
			ctxRuntime.getMapSession().clear();
			ctxRuntime.getMapStack().clear();

			ctxRuntime.getMapProcess().putAll(getMapProcess());
			mapRootModel.put("processConfig", getProcessConfig());
			mapRootModel.put("TASKNAME", getConfigTag());
			mapRootModel.put("VELATASK", getVelaTask());
			mapRootModel.put("m1", ctxRuntime);
			mapRootModel.put("listener", this);
			tmplListen.process(mapRootModel, nullOut);

			// The template reports back through "return" on the stack, default 0. A positive value
			// is slept as milliseconds, -9 ends the JVM, and any other value is ignored.
			int r = RuntimeContext.getIn(ctxRuntime.getMapStack(), "return", 0);
			if (r > 0) {
				try {
					Thread.sleep(r);
				} catch (InterruptedException e) {
					logger.error("", e);
				}
			} else if (r == -9) {
				logger.error("FTL 리턴 코드로 인한 종료 [" + getSubmoduleName() + ".listen." + getVelaTask() + ".ftl] ["
						+ r + "]. 프로세스를 종료합니다.");
				System.exit(-1);
			}
		} catch (Exception e) {
			logger.error("리슨 템플릿 초기화에 실패 하였습니다. 프로세스를 종료합니다.", e);
			return false;
		} finally {
			// The stack is cleared even on failure, so the template's return value cannot leak
			// into later template runs.
			ctxRuntime.clearStack();
		}

		// The conversion runs after the template, so values set through setPatAccept or
		// setPatReject during it must be raw comma lists.
		patAccept = ipPattern(patAccept);
		patReject = ipPattern(patReject);

		try {
			selector = Selector.open();
		} catch (IOException e) {
			logger.error("셀렉터 초기화 실패", e);
			return false;
		}
		return true;
	}

	@Override
	public void registChannelBroadcast(AgentChannel channel) {
		tcpOpenAgent.registChannel(channel);
	}

	@Override
	public void deregistChannelBroadcast(AgentChannel channel) {
		tcpOpenAgent.deregistChannel(channel);
	}

	public boolean acceptable(Socket sock) {
		String ip = sock.getInetAddress().getHostAddress();
		return(
				ip.matches(patAccept) &&
				!ip.matches(patReject)
				);
	}

	public String ipPattern(String confValue) {
		String[] toks = confValue.split(",");
		confValue = "";
		for (int i = 0; i < toks.length; i++) {
			String p1 = toks[i];
			p1 = p1.replace(".", "\\.");
			p1 = p1.replace("*", "\\d+");
			p1 = "(" + p1 + ")";
			confValue += (i > 0 ? "|" : "") + p1;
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

	public int getMaxSessions() {
		return maxSessions;
	}

	public void setMaxSessions(int maxSessions) {
		this.maxSessions = maxSessions;
	}

	/**
	 * Takes the oldest idle handler if there is one; otherwise it creates a handler bound to this
	 * worker. Either way the handler is recorded as active.
	 */
	public TcpOpenAgentServerChannel getHandler() {
		TcpOpenAgentServerChannel tcpOpenAgentServer = null;
		if (idleHandlerList.size() == 0) {
			tcpOpenAgentServer = new TcpOpenAgentServerChannel();
			tcpOpenAgentServer.init(this);
		} else {
			tcpOpenAgentServer = idleHandlerList.remove(0);
		}
		if (tcpOpenAgentServer != null) {
			handlerMap.put(tcpOpenAgentServer, tcpOpenAgentServer);
		}
		return tcpOpenAgentServer;
	}

	/**
	 * Only a handler found in handlerMap goes back to the idle list, so releasing the same handler
	 * twice adds it there once.
	 */
	public void releaseHandler(TcpOpenAgentServerChannel server) {
		TcpOpenAgentServerChannel remove = handlerMap.remove(server);
		if (remove != null) {
			idleHandlerList.add(remove);
		}
	}

	@Override
	public void run() {
		try {
			ssc = ServerSocketChannel.open();
			// A channel must be non-blocking before it is registered with a selector, and accept
			// then returns at once.
			ssc.configureBlocking(false);
			serverSocket = ssc.socket();
			InetSocketAddress inetSocketAddress = new InetSocketAddress(port);
			serverSocket.bind(inetSocketAddress);
			serverSocketSelectionKey = ssc.register(selector, SelectionKey.OP_ACCEPT);
		} catch (IOException e) {
			logger.error("Unable to setup environment", e);
			if (ssc != null) {
				try {
					ssc.close();
				} catch (IOException e1) {
					logger.error("", e1);
				}
			}
			return;
		}

		while (!isStop) {
			// Re-enable writing on sockets whose chanceWrite wait time has passed
			if (!sendSkipSockets.isEmpty()) {
				long cur = System.currentTimeMillis();
				Iterator<Map.Entry<SocketChannel, Long>> itr = sendSkipSockets.entrySet().iterator();
				while (itr.hasNext()) {
					Map.Entry<SocketChannel, Long> eItem = itr.next();
					// Each entry whose deadline has passed is removed in the finally block, even
					// when the channel is closed or its key lookup throws.
					if (cur >= eItem.getValue()) {
						try {
							SocketChannel socketChannel = eItem.getKey();
							if (socketChannel.isConnected() && socketChannel.isRegistered()) {
								SelectionKey selectionKey = socketChannel.keyFor(selector);
								selectionKey.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
							}
						} catch (Exception e) {
						} finally {
							itr.remove();
						}
					}
				}
			}
			try {
				// The 200 ms timeout brings the loop back to isStop and the parked sockets even
				// when no events arrive.
				int count = selector.select(200);
				// This continue also skips the checkSession pass, so session checks run only on
				// passes that saw events, unless the sleep is turned off.
				if (count == 0 && waitOnNoSelectorEvent > 0) {
					try {
						Thread.sleep(waitOnNoSelectorEvent);
						logger.debug(
								"********** waitOnNoSelectorEvent " + waitOnNoSelectorEvent + " ms ********");
						continue;
					} catch (InterruptedException e) {
						logger.error("", e);
						continue;
					}
				}

				Set<SelectionKey> keySet = selector.selectedKeys();

				Iterator<SelectionKey> itor = keySet.iterator();
				while (itor.hasNext()) {
					SelectionKey selectionKey = itor.next();
					// The selector never removes keys from the selected set itself, so a key left
					// there would be handled again on the next pass.
					itor.remove();

					if (!selectionKey.isValid()) {
						// 셀렉션 키가 이미 취소되었음.
					} else if (selectionKey.isAcceptable()) {
						Socket socket = null;
						SocketChannel channel = null;
						try {
							// A non-blocking accept returns null when no connection is pending.
							channel = ssc.accept();
							if (channel == null) {
								logger.error("accept오류 : 대기 소켓이 타임아웃 되었습니다.");
								continue;
							}

							socket = channel.socket();
							socket.setTcpNoDelay(true);
							socket.setKeepAlive(true);
							channel = socket.getChannel();
						} catch (IOException e) {
							logger.error("accept오류 freemem[" + Runtime.getRuntime().freeMemory() + "]", e);
							continue;
						}
						if (channel != null) {
							try {
								if (acceptable(socket)) {
									logger.debug("새 접속: " + socket);
									// keys() includes the server socket's own key, hence the -1.
									// With maxSessions 256 and 257 keys, 256 clients are already
									// registered and the new one is closed.
									if (maxSessions != 0 && (selector.keys().size() - 1) >= maxSessions) {
										logger.info("새 접속: " + socket + " 허용치 초과. 현재 " + selector.keys().size() + "개 활성 연결.");
										channel.close();
									} else {
										channel.configureBlocking(false);
										SelectionKey newKey = channel.register(selector, SelectionKey.OP_READ | SelectionKey.OP_WRITE);
										TcpOpenAgentServerChannel handler = getHandler();
										handler.accept(channel, newKey);
										// The handler is attached only after its accept call.
										// Client keys found without a handler are skipped by the
										// dispatch below.
										newKey.attach(handler);
										logger.info("새 접속허용: " + socket + " 현재 "
												+ (selector.keys().size() - 1) + "개 활성 연결."
												+ (handler.getClass().getName()));
									}
								} else {
									channel.close();
								}
							} catch (IOException e) {
								logger.error("채널등록실패", e);
								channel.close();
							}
						}
					}
					// The server key carries no attachment, so only client keys reach read and
					// write dispatch.
					Object attachment = selectionKey.attachment();
					if (attachment != null && attachment instanceof AgentServerChannel) {
						AgentServerChannel sch = (AgentServerChannel) attachment;
						if (selectionKey.isReadable()) {
							sch.read();
						}
						if (selectionKey.isWritable()) {
							SocketChannel socketChannel = (SocketChannel) selectionKey.channel();
							if (!sch.chanceWrite()) {
								chancewriteWaitTime = sch.getChancewriteWaitTime();
								if (chancewriteWaitTime > 0) {
									// Dropping OP_WRITE stops the selector from reporting the
									// writable socket on every pass. The loop head adds it back
									// once the deadline passes.
									selectionKey.interestOps(SelectionKey.OP_READ);
									sendSkipSockets.put(socketChannel, System.currentTimeMillis() + chancewriteWaitTime);
								} else if (chancewriteWaitTime < 0) {
									try {
										logger.info("소켓 닫기 from chanceWrite. Closing..." + socketChannel.socket().getRemoteSocketAddress());
										sch.close();
										socketChannel.close();
										selectionKey.cancel();
									} catch (Exception e) {
										logger.error("소켓닫기 오류.", e);
									}
								}
							}
						}
					}
				}

				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					logger.error("", e);
				}

				// 타임아웃 체크. close() 가 handlerMap 에서 빼므로 사본을 돈다.
				for (TcpOpenAgentServerChannel tcpOpenAgentServer : new ArrayList<TcpOpenAgentServerChannel>(handlerMap.keySet())) {
					tcpOpenAgentServer.checkSession();
				}
			} catch (Exception e) {
				logger.error("셀렉트 중 오류.", e);
			}
		}
		// On stop, handlers are closed before the server socket and the selector that they depend
		// on. close() removes each from handlerMap, so a copy is walked.
		for (TcpOpenAgentServerChannel tcpOpenAgentServer : new ArrayList<TcpOpenAgentServerChannel>(handlerMap.keySet())) {
			tcpOpenAgentServer.close();
		}
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException e) {
				logger.error("", e);
			}
		}
		if (serverSocketSelectionKey != null) {
			serverSocketSelectionKey.cancel();
		}
		if (selector != null) {
			try {
				selector.close();
			} catch (IOException e) {
				logger.error("", e);
			}
		}
	}

	@Override
	public void shutdown() {
		// The loop sees the flag after its current select, sleeps and session checks finish, so
		// the cleanup in run follows with a delay.
		isStop = true;
	}

}
