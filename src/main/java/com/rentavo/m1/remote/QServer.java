/*
 * Runs a single-threaded, non-blocking TCP listener: main binds the port and then loops on one
 * Selector forever. Each accepted channel gets a SocketHandlerNio attached to its key. That
 * handler is a class named by m1.NioListenerClass, else QAdapter, or L4SocketListenerNio for
 * addresses the accept/reject masks turn away. Readable channels are drained through one shared
 * direct buffer into their handler's handleInput, and OP_WRITE interest follows each handler's
 * writable(). The static props and patterns are set once in main, before the loop starts.
 */
package com.rentavo.m1.remote;

import com.rentavo.m1.eai.adapter.L4SocketListenerNio;
import com.rentavo.m1.eai.adapter.SocketHandlerNio;
import com.rentavo.m1.util.ClassProperties;
import com.rentavo.m1.util.Log4jConf;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class QServer extends Thread{
/**
 * Size of the one direct buffer that every readable channel is read through. The m1.qbufferSize
 * property overrides the default of 2097152 bytes (2 × 1024 × 1024).
 */
private static int BUFFER_SIZE = Integer.parseInt(System.getProperty("m1.qbufferSize", "2097152"));
	
	static ClassProperties props=null;
	/**
	 * main registers an instance as the JVM shutdown hook, so this runs only at shutdown.
	 * Thread.run adds nothing because no Runnable was given.
	 */
	@Override
	public void run() {
		System.out.println("SHUTDOWN BY SYSTEM SIGNAL");
		super.run();
	}
	// Turns a comma separated list of IP masks with '*' wildcards into an alternation regex
	public static String ipPatttern(String confValue){
		String toks[] = confValue.split(",");
		confValue="";
		for(int i=0;i<toks.length;i++){
			String pattern=toks[i];
			pattern=pattern.replaceAll("\\.", "\\\\.");
			pattern=pattern.replaceAll("\\*", ".*");
			pattern="("+pattern+")";
			confValue+=(((i>0)?"|":"")+pattern);
		}
		return confValue;
	}
	/**
	 * acceptable may run only after main replaces these with ipPatttern output, because
	 * Pattern.compile rejects a bare "*".
	 */
	static 		String patAccept="*";
	static 		String patReject="*";
	
		/**
		 * The accept pattern is tried first with a full match, so an address it matches is
		 * admitted even if the reject list also matches it. The reject list uses find, a partial
		 * match. With both left at the default, the accept test passes for every address.
		 */
		public static boolean acceptable(Socket sock) {
			
			Pattern pat = Pattern.compile(patAccept);
			Matcher m = pat.matcher(sock.getInetAddress().getHostAddress());
			if(m.matches()){
				return true;
			}
			 pat = Pattern.compile(patReject);
			 m = pat.matcher(sock.getInetAddress().getHostAddress());
			if(m.find()){
				return false;
			}
			return true;
		}
	public static void main(String[] args) {
		ByteBuffer sharedBuffer = ByteBuffer.allocateDirect(BUFFER_SIZE);
		Selector selector = null;
		ServerSocket serverSocket = null;
		// Optional arguments: a config tag (default lsnr1) that selects properties and logging,
		// then the port (default 8800).
		String configTag= args.length>0?args[0]:"lsnr1";
		int port = args.length>1?Integer.parseInt(args[1]):8800;
		props= new ClassProperties(QServer.class.getName(),configTag);
		Log4jConf.config(configTag);
		Logger log=Logger.getLogger(configTag);
		
		log.info("LOGGER INITIALIZED as " + log.getClass().getName()+"["+configTag+"]");
		Enumeration eapps = log.getAllAppenders();
		while(eapps.hasMoreElements()){
			Object app=eapps.nextElement();
			log.info("LOGGER APPENDER as " + app.getClass().getName()+"["+configTag+"]");
		}
		int maxSessions=props.getProperty("maxSessions", 0);	
		Runtime.getRuntime().addShutdownHook(new QServer());
		patAccept=QServer.ipPatttern(props.getProperty("accept","*"));
		patReject=QServer.ipPatttern(props.getProperty("reject","*"));
		log.info("STARTING... "+configTag+" "+port+" >>>>>");
		
		try {
			ServerSocketChannel serverSocketChannel = ServerSocketChannel.open();
			serverSocketChannel.configureBlocking(false);
			serverSocket = serverSocketChannel.socket();
			InetSocketAddress inetSocketAddress = new InetSocketAddress(port);
			serverSocket.bind(inetSocketAddress);
			selector = Selector.open();
			serverSocketChannel.register(selector, SelectionKey.OP_ACCEPT);
		} catch (IOException e) {
			log.error("Unable to setup environment", e);
			System.exit(-1);
		}

		try {
			while (true) {
				// Waits at most 100 ms. On an idle pass every key is revisited, so a handler whose
				// writable() changed without any event still gets OP_WRITE set or cleared. The
				// listening key has no attachment and is skipped.
				int count = selector.select(100);
				if(count==0){
					Set keySet = selector.keys();
					Iterator itor = keySet.iterator();
					while (itor.hasNext()) {
						SelectionKey aKey = (SelectionKey)itor.next();
						SocketHandlerNio sch=(SocketHandlerNio)aKey.attachment();
						if(sch == null ){
							continue;
						}
						if(sch.writable()){
							aKey.interestOps(aKey.interestOps()|SelectionKey.OP_WRITE);
						}else{
							aKey.interestOps(aKey.interestOps()&~SelectionKey.OP_WRITE);	
						}
					}
				}
				Set keySet = selector.selectedKeys();
				Iterator itor = keySet.iterator();
				while (itor.hasNext()) {
					SelectionKey selectionKey = (SelectionKey) itor.next();
					// The selector never removes handled keys from the selected set, so without
					// this the key would be processed again on the next pass.
					itor.remove();
					Socket socket = null;
					SocketChannel channel = null;
					if (selectionKey.isAcceptable()) {
						try {
							socket = serverSocket.getChannel().accept().socket();
							log.debug("새 접속: "+socket);
							socket.setKeepAlive(true);
							channel = socket.getChannel();
						} catch (IOException e) {
							log.error("accept오류 freemem="+Runtime.getRuntime().freeMemory(), e);
							continue;
						}
						if (channel != null) {
							try {
								SocketHandlerNio sockhdlr = null;
								if(acceptable(socket)){
									if(maxSessions!=0){
										// keys() also counts the listening key and any L4
										// connections. With maxSessions 10, a new client is
										// refused once 9 other channels are registered, and the
										// refused channel is closed without being registered. A
										// maxSessions of 0 means no limit.
										if(selector.keys().size()>=maxSessions){
											log.info("새 접속: "+socket+" 허용치 초과. 현재 "+selector.keys().size()+"개 활성 연결.");
											channel.close();
											continue;
										}
									}
									channel.configureBlocking(false);
									SelectionKey newKey = channel.register(selector, SelectionKey.OP_READ);
									String hClsNm = System.getProperty("m1.NioListenerClass");
									// If the named class cannot be instantiated, the whole process
									// exits, not just this connection.
									if( hClsNm!=null) {
										try {
											sockhdlr = (SocketHandlerNio) Class.forName(hClsNm).newInstance();
										} catch (InstantiationException e) {
											e.printStackTrace();
										} catch (IllegalAccessException e) {
											e.printStackTrace();
										} catch (ClassNotFoundException e) {
											e.printStackTrace();
										}
										if (sockhdlr == null) {
											System.exit(-1);
										}
									}else{
										sockhdlr = new QAdapter();
									}
									sockhdlr.bind(configTag, channel, null, null);
									newKey.attach(sockhdlr);
									log.info("새 접속허용: "+socket+" 현재 "+selector.keys().size()+"개 활성 연결.");
								}else{
									// A turned-away address is not dropped: it is registered for
									// reads like any other channel, but with an
									// L4SocketListenerNio handler.
									log.debug("L4 접속: "+socket);
									channel.configureBlocking(false);
									SelectionKey newKey = channel.register(selector, SelectionKey.OP_READ);
									sockhdlr=new L4SocketListenerNio();
									sockhdlr.bind(configTag, channel, null, null);
									newKey.attach(sockhdlr);
								}
								
							} catch (IOException e) {
								log.error("채널 등록실패", e);
								try {
									channel.close();
								} catch (IOException ce) {
									log.error("채널 닫기 오류", ce);
								}
							}
						}
						continue;
					}
					SocketHandlerNio sch = (SocketHandlerNio)selectionKey.attachment();
					SocketChannel socketChannel =(SocketChannel) selectionKey.channel();
					if (selectionKey.isReadable()) {
						// The buffer is shared by all connections, so handleInput must take what
						// it needs before returning. The next read, on any channel, overwrites it.
						sharedBuffer.clear();
						int bytes=-1;
						try {
							while ((bytes = socketChannel.read(sharedBuffer)) > 0) {
								sharedBuffer.flip();
								log.debug("패킷수신 "+bytes+" bytes:"+((SocketChannel)socketChannel).socket().getRemoteSocketAddress());
								if (sch != null) {
									try {
										if(sch.handleInput(socketChannel, sharedBuffer)<0){
											bytes=-2;	
											break;
										}
									} catch (Exception ex) {
										ex.printStackTrace();
										bytes=-3;
										break;
									}
								}
								sharedBuffer.clear();
							}
						} catch (IOException e) {
							log.error("소켓 읽기 오류:",e);
							selectionKey.cancel();
							bytes=-2;
						} 
						// bytes ends at 0 when the socket is simply drained, and the connection
						// stays open. The values -1 (end of stream), -2 (a handler result below
						// zero, or a read error) and -3 (a handler exception) close both the
						// channel and its handler.
						if (bytes<=-1) {
							try {
								log.info("소켓 닫기. Closing..."+((SocketChannel)socketChannel).socket().getRemoteSocketAddress()+" threads="+Thread.activeCount());
								socketChannel.close();
								if( sch !=null){
									sch.close();
								}
								
							} catch (Exception e) {
								e.printStackTrace();
								selectionKey.cancel();
							} 
						} 
					} 
					// Closed channels have invalid keys and are skipped. OP_WRITE stays set only
					// while writable() is true, so the selector does not keep reporting a writable
					// socket that has nothing to send.
					if(selectionKey.isValid() && sch != null){
						if (sch.writable()) {
							selectionKey.interestOps(selectionKey.interestOps() |SelectionKey.OP_WRITE);
							continue;
						}else{
							selectionKey.interestOps(selectionKey.interestOps()&~SelectionKey.OP_WRITE);	
						}
					}
				}
			}
		} catch (IOException e) {
			log.error("셀렉트 중 오류.", e);
		}
	}
	
}
