/*
 * Keeps a configured number of non-blocking client connections open to one host and port and
 * serves them all from a single selector loop on this thread. config must run before start: it
 * fills host, port and the file-queue names, and run reads them. run opens the first connections,
 * reconnects when fewer keys than wanted remain, and gives each connected channel a handler from
 * newSocketHandler. The loop reads input into the handler, lets it write when it is ready, and
 * closes sessions on EOF or when a session check fails. shutdown clears isRun and tears down every
 * channel and the selector.
 */
package com.rentavo.m1.eai.adapter;

import com.rentavo.m1.frwx.xconn.XSource;
import com.rentavo.m1.frwx.xconn.XTarget;
import com.rentavo.m1.frwx.xconn.target.FileQSource;
import com.rentavo.m1.frwx.xconn.target.FileQTarget;
import com.rentavo.m1.ipc.NonstopQ;
import com.rentavo.m1.util.ClassProperties;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Date;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * 지정 호스트/포트로 다수의 세션을 접속하여 셀렉터로 입출력을 처리하는 스레드.
 * configTag: 설정파일 태그 이름. context: 설정 참조(host, port, source, target).
 */

public abstract class SocketSelectorThread extends Thread {
ClassProperties props = null;
String patAccept = "*";
String patReject = "*";
NonstopQ nstpQ = null;
Selector selector = null;
Logger logger = Logger.getLogger(this.getClass());
String configTag = "default";
String host = "";
int port = -1;
int portAck = -1;
int maxSessions = 0;
String qnmSnd = "noname";
String qnmRcv = "noname";
/**
 * Volatile because shutdown writes it from another thread while run's loop reads it on each pass.
 */
volatile boolean isRun = true;
Dictionary context = null;

public SocketSelectorThread() {
}

/**
 * Stops the loop, then closes every registered channel and the selector. The select is woken,
 * but the join waits at most 1 s, so channels may be closed while the loop is still
 * running.
 */
public void shutdown() {
	isRun = false;
	// The field is read once into a local so the wakeup acts on one selector reference even if run
	// sets the field to null meanwhile.
	Selector sel = selector;
	if (sel != null) {
		sel.wakeup();
	}

	try {
		this.join(1000L);
	} catch (InterruptedException e1) {
		e1.printStackTrace();
	}
	closeAll();

	System.out.println("소켓셀렉터 종료.");
}

/**
 * Cancels every registered key, closes its channel and then the selector.
 */
private void closeAll() {
	// close all connections.
	if (selector != null) {
		Iterator itor = selector.keys().iterator();

		while (itor.hasNext()) {
			SelectionKey selectionKey = (SelectionKey) itor.next();
			SocketChannel sc = (SocketChannel) selectionKey.channel();

			selectionKey.cancel();

			try {
				System.out.println(sc.socket().getRemoteSocketAddress() + " closed.");

				// The socket is fetched before the channel is closed, and both are closed.
				Socket sock = sc.socket();

				sc.close();
				sock.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		try {
			selector.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}

public boolean config(String configTag, Dictionary context) {
	// ClassProperties 로딩하여 설정.
	this.configTag = configTag;
	props = new ClassProperties(this, configTag);
    // Values from the config file win, and context is only the default; context must hold an
    // Integer under "port", or the cast and unboxing throw before any field past host is set.
    host = props.getProperty("host", (String) context.get("host"));
    port = props.getProperty("port", ((Integer) context.get("port")).intValue());
    portAck = props.getProperty("portAck", -1);
    qnmRcv = props.getProperty("fileQueueRcv", "");
    qnmSnd = props.getProperty("fileQueueSnd", "");
    maxSessions = props.getProperty("maxSessions", 0);
    this.context = context;
	return true;
}

@Override
public void run() {
	super.run();
	// 입출력 버퍼.
	ByteBuffer sharedBuffer = ByteBuffer.allocateDirect(SocketHandlerNio.BUFFERSIZE);
	// The connection count comes from the "MaxSessions" key with a default of 1, read again here,
	// not from the maxSessions field that config filled from "maxSessions".
	ClassProperties props = new ClassProperties(this, configTag);
	int mxSessions = props.getProperty("MaxSessions", 1);
	
	info("STARTING... " + configTag + " " + host + ":" + port + " >>>>>");

	// 처리자.
	Hashtable<SocketChannel, SocketHandlerNio> sockHandlers = new Hashtable<SocketChannel, SocketHandlerNio>(200);

	// Create a selector.
	SocketChannel initSc = null;
	try {
	    // select 객체 생성.
		selector = Selector.open();
	
		// 지정 개수 만큼 소켓채널 생성하여 접속.
		for(int s = 0; s < mxSessions; s++) {
			// Open a channel.
			SocketChannel sc = initSc = SocketChannel.open();
		
			// Non-blocking mode is set before connect, so connect returns at once and completion
			// is reported later as an OP_CONNECT readiness event.
			sc.configureBlocking(false);
	
			// Start connecting to the server.
			InetSocketAddress inetSocketAddress = new InetSocketAddress(host, port);
	
			sc.connect(inetSocketAddress);
	
			// Register interest in read, write and connect events.
			sc.register(selector, SelectionKey.OP_READ | SelectionKey.OP_WRITE | SelectionKey.OP_CONNECT);
		}
	} catch(IOException e) {
		// Any IOException while opening the first connections closes the last opened channel and
		// all registered ones, nulls the selector and ends the thread without entering the loop.
		System.err.println("Unable to setup environment" + e.getMessage());
		if (initSc != null) {
			try {
				initSc.close();
			} catch (IOException e2) {
				e2.printStackTrace();
			}
		}
		closeAll();
		selector = null;
		return;
	}

	// 무한루프 시작.
	long finalReconnect = System.currentTimeMillis();
	try {
		while (isRun) {
			// select를 통한 채널이벤트 대기(5초.)
		    int count = selector.select(5000);
			boolean ioHappens = false;
		    
		    // 접속 시도.
		    if(selector.keys().size() < mxSessions && System.currentTimeMillis() - finalReconnect > 5000) {
		    	finalReconnect = System.currentTimeMillis();
		    	info("TRYING TO RECONNECT........" + host + ":" + port + " " + new java.util.Date());
		    	SocketChannel sc = SocketChannel.open();
	
				sc.socket().setKeepAlive(true);
				sc.configureBlocking(false);
	
				// Start connecting to the server.
				InetSocketAddress inetSocketAddress = new InetSocketAddress(host, port);
	
				try {
					sc.connect(inetSocketAddress);
					sc.register(selector, SelectionKey.OP_READ | SelectionKey.OP_WRITE | SelectionKey.OP_CONNECT);
				} catch(Exception ex) {
					// A failed attempt is printed and its channel closed. The key count stays
					// short, so another attempt follows after 5 s.
					ex.printStackTrace();
					try {
						sc.close();
					} catch (IOException ex2) {
						ex2.printStackTrace();
					}
				}
		    }
		    
		    // 타임아웃.
			if (count == 0) { 
				debug("셀렉터 타임아웃.......");
				// On a timeout nothing was selected, so the key handling and the idle sleep are
				// both skipped.
				continue; 
		    }
		    
		    // 채널 이벤트 발생 시작.
			boolean pollingFileQ = true;
			long snd_ts = System.currentTimeMillis();
		    Set keySet = selector.selectedKeys();
			Iterator itor = keySet.iterator();
			int ch = 0;
	
			while (itor.hasNext()) {
				SelectionKey selectionKey = (SelectionKey) itor.next();
				// Selected keys must be removed by hand; otherwise the selector would report them
				// again on the next select.
				itor.remove();
				SocketChannel socketChannel = (SocketChannel) selectionKey.channel();
				int readBytes = -1;
	
				// 세션이 종료되면 나머지 처리를 건너뛰고 다음 키로 진행.
				keyHandling: {
				if (selectionKey.isValid() && socketChannel.isConnected() 
						&& selectionKey.isReadable()) {
					ioHappens = true;
					// One direct buffer serves every channel, so a handler has to take what it
					// needs from it during handleInput, before the next clear.
					sharedBuffer.clear();
	
					try {
						while((readBytes = socketChannel.read(sharedBuffer)) > 0) {
							// 플립.
							sharedBuffer.flip();
		
							// 처리자.
							SocketHandlerNio sch = (SocketHandlerNio) sockHandlers.get(socketChannel);
	
							// A null handler means finishConnect has not yet bound one, and those
							// bytes are dropped; a negative handleInput result is treated like EOF
							// and closes the session.
							if(sch != null && sch.handleInput(socketChannel, sharedBuffer) < 0) {
								readBytes = -1;
								break;
							}
		
							sharedBuffer.clear();
						}
					} catch (IOException e) {
						System.err.println("Error reading bytes");
						e.printStackTrace();
		
						selectionKey.cancel();
		
						readBytes = -1;
					}
					
					// 읽기 결과가 음수(EOF) 면 해당 세션 종료.
					if (readBytes < 0) {
						try {
							error("Closing...");
		
							SocketHandlerNio sch = (SocketHandlerNio) sockHandlers.get(socketChannel);
		
							socketChannel.close();
		
							// The handler is removed from the map before it is closed, so a
							// failing close does not leave a stale entry.
							sockHandlers.remove(socketChannel);
		
							if(sch != null) {
								sch.close();
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
						
						selectionKey.cancel();
						
						break keyHandling;
					}
				}
	
				if(pollingFileQ && readBytes <= 0) {
					if (selectionKey.isValid() && socketChannel.isConnected() 
							&& selectionKey.isWritable()) {
						SocketHandlerNio sch = sockHandlers.get(socketChannel);
	
						if (sch != null && sch.writable()) {
							pollingFileQ = sch.chanceWrite(socketChannel);
							// Same as ioHappens || pollingFileQ: a handler that wrote and can go
							// on writing counts as I/O and keeps the loop from sleeping.
							ioHappens = ioHappens ? ioHappens : pollingFileQ;
						} else if(sch != null) {
							// A handler that cannot write is asked to check its session instead,
							// and a negative result closes the channel, its key and the handler.
							if(sch.checkSession(socketChannel) < 0) {
								try {
									error(socketChannel.socket().getRemoteSocketAddress() + " closing .by checkSession.");
									Socket sock = socketChannel.socket();
	
									socketChannel.close();
									sock.close();
									selectionKey.cancel();
									sch.close();
	
									sockHandlers.remove(socketChannel);
	
									break keyHandling;
								} catch (IOException e) {
									e.printStackTrace();
									break keyHandling;
								}
							}
						}
					}
				}
	
				if (selectionKey.isValid() && selectionKey.isConnectable() && socketChannel.isConnectionPending()) {
					// Connection may have succeeded.
					try {
						// Check if the socket connection succeeded.
						// 예외발생 가능성(cable disconn) 있음.
						if(socketChannel.finishConnect()) {
							// Only a finished connect gets a handler; while a connect is still
							// pending, finishConnect returns false, only an error is logged, and
							// the key stays registered.
							socketChannel.socket().setTcpNoDelay(true);
							
							System.out.println("connected! " + sockHandlers.size() + " +1 << " + socketChannel.socket().getRemoteSocketAddress());
							XSource source = null;
							XTarget target = null;
	
							// Source and target are chosen in order: a new file queue on a
							// configured non-empty name, then the "source"/"target" entries of
							// context, then a new file queue on the configured name.
							if(!qnmSnd.equals("")) {
								source = new FileQSource();
								source.init(qnmSnd);
							}
	
							if(!qnmRcv.equals("")) {
								target = new FileQTarget();
								target.init(qnmRcv);
							}
	
							if(context != null && source == null) {
								source = (XSource) context.get("source");
							}
	
							if(context != null && target == null) {
								target = (XTarget) context.get("target");
							}
	
							if(source == null) {
								source = new FileQSource();
								source.init(qnmSnd);
							}
	
							if(target == null) {
								target = new FileQTarget();
								target.init(qnmRcv);
							}
	
							SocketHandlerNio sockhdlr = newSocketHandler(configTag);
	
							sockhdlr.bind(configTag, socketChannel, source, target);
							sockHandlers.put(socketChannel, sockhdlr);
						} else {
							error("connect failed! " + socketChannel.socket().getRemoteSocketAddress());
						}
					} catch (java.net.ConnectException ex) {
						error("cancel the key; " + socketChannel.socket().getRemoteSocketAddress());
						// Cancelling the key drops it from the key set on the next select, which
						// lowers the count and lets the reconnect step try again.
						selectionKey.cancel();
						ex.printStackTrace();
					} catch (Exception ex) {
						error("finishConnect unknown exception(cable disconn) " + socketChannel.socket().getRemoteSocketAddress());
						selectionKey.cancel();
						ex.printStackTrace();
					}
				}
				}
				
				ch++;
			}

		    // 다음 루프로
		    if(! ioHappens) {
		    	try {
					// A 10 ms pause when no key did reads or writes keeps a channel that is always
					// writable from spinning the loop.
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
		    }
		}
	} catch (IOException e) {
		System.err.println("Error during select()");
		e.printStackTrace();
		// A failing select ends the whole process, not just this thread; the finally block still
		// closes every handler first.
		System.exit(-1);
	} finally {
		for (SocketHandlerNio sch : sockHandlers.values()) {
			try {
				sch.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}

/**
 * 관리하는 클라이언트 핸들러 생성.
 * @param tag 설정파일 태그 이름
 * @return 생성된 핸들러
 */
protected abstract SocketHandlerNio newSocketHandler(String tag);

/**
 * Unlike the other helpers, this overload logs msg without the configTag prefix.
 */
public void debug(Object msg, Throwable t) {
	logger.debug(msg, t);
}

public void debug(Object msg) {
	// Every other log helper prefixes the message with configTag, so lines from several instances
	// stay apart.
	logger.debug(configTag + ":" + msg);
}

public void error(Object msg, Throwable t) {
	logger.error(configTag + ":" + msg, t);
}

public void error(Object msg) {
	logger.error(configTag + ":" + msg);
}

public void fatal(Object msg, Throwable t) {
	logger.fatal(configTag + ":" + msg, t);
}

public void fatal(Object msg) {
	logger.fatal(configTag + ":" + msg);
}

public void info(Object msg, Throwable t) {
	logger.info(configTag + ":" + msg, t);
}

public void info(Object msg) {
	logger.info(configTag + ":" + msg);
}

public boolean isDebugEnabled() {
	return logger.isDebugEnabled();
}

public boolean isInfoEnabled() {
	return logger.isInfoEnabled();
}

public void warn(Object msg, Throwable t) {
	logger.warn(configTag + ":" + msg, t);
}

public void warn(Object msg) {
	logger.warn(configTag + ":" + msg);
}
}
