/*
 * Accepts TCP connections on one port and serves them from a single Selector loop, keeping each
 * connection's SocketHandlerNio as the attachment of its SelectionKey instead of in a map. It also
 * writes: handlers report pending output through writable() and are given the channel in
 * chanceWrite when the key is writable. OP_WRITE interest is set or cleared from writable() for
 * every key on idle rounds and for each handled client key otherwise. Settings, queue opening,
 * address filtering and handler choice use the same properties as EAIListenerNio, with a
 * 10240-byte shared read buffer and no stdout redirection.
 */
package com.rentavo.m1.eai.process;

import com.rentavo.m1.eai.adapter.L4SocketListenerNio;
import com.rentavo.m1.eai.adapter.SocketHandlerNio;
import com.rentavo.m1.frwx.xconn.XTarget;
import com.rentavo.m1.frwx.xconn.target.FileQTarget;
import com.rentavo.m1.ipc.NonstopQ;
import com.rentavo.m1.remote.QAdapter;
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

public class EAIListenerWorkers extends Thread
{
	/**
	 * One direct buffer shared by all connections; each handleInput call sees at most 10240 bytes,
	 * and the buffer is cleared after it returns.
	 */
	private static int BUFFER_SIZE=10240;
	static ClassProperties props=null;
	/**
	 * Replaced in main with regex text from ipPatttern before any accept; a bare "*" is not valid
	 * regex text itself.
	 */
	static String patAccept="*";
	static String patReject="*";
	
	/**
	 * An instance is used only as the shutdown hook from main; run prints one line and super.run()
	 * does nothing without a target.
	 */
	@Override
	public void run()
	{
		System.out.println("SHUTDOWN BY SYSTEM SIGNAL");
		super.run();
	}
	
	public static String ipPatttern(String confValue)
	{
		String[] toks=confValue.split(",");
		confValue="";
		for (int i=0; i<toks.length; i++)
		{
			String p1=toks[i];
			p1=p1.replaceAll("\\.","\\\\."); 
			p1=p1.replaceAll("\\*",".*"); 
			p1="("+p1+")";
			confValue=confValue+(i>0?"|":"")+p1;
		} 
		return confValue;
	}
	/**
	 * The accept list wins; reject only applies to addresses the accept list misses, and neither
	 * means accepted. The accept list must match the whole address text; the reject list's find()
	 * matches anywhere in it.
	 */
	public static boolean acceptable(Socket sock)
	{
		// Both patterns are compiled per call against the numeric address; with the default accept
		// "*" every address matches (.*) and is accepted.
		Pattern pat=Pattern.compile(patAccept);
		Matcher m=pat.matcher(sock.getInetAddress().getHostAddress());
		if (m.matches())
			return true;
		pat=Pattern.compile(patReject);
		m=pat.matcher(sock.getInetAddress().getHostAddress());
		if (m.find())
			return false;
		else		
			return true;
	}	
	
	public static void main(String[] args) 
	{
		ByteBuffer sharedBuffer = ByteBuffer.allocateDirect(BUFFER_SIZE);
		Selector selector=null;
		ServerSocket serverSocket = null;
		String configTag=args.length>0?args[0]:"lsnr1";
		int port=args.length>1?Integer.parseInt(args[1]):8800;
		
		props=new ClassProperties("com.rentavo.m1.eai.process.EAIListener",configTag);
		// Every l4logTimes-th L4 connection is logged, so the value is a divisor and must not be
		// 0.
		long l4logTimes=props.getProperty("L4LogTimes",1);
		long l4checks=0L;
		
		Log4jConf.config(configTag);

		Logger log = Logger.getLogger(configTag);
		
		log.info("LOGGER INITIALIZED as " + log.getClass().getName()+"["+configTag+"]");

		Enumeration eapps=log.getAllAppenders();
		while (eapps.hasMoreElements())
		{
			Object app=eapps.nextElement();
			log.info("LOGGER APPENDER as " + app.getClass().getName()+"["+configTag+"]");
		}
		
		int maxSessions=props.getProperty("maxSessions",0);
		
		// Empty names are skipped and a negative open result exits; only fqnms[0] is later used as
		// a connection target.
		String[] fqnms=(props.getProperty("fileq", "")).split(",");
		for (String fqnm:fqnms)
		{
			fqnm=fqnm.trim();
			if (fqnm.equals(""))
				continue;			
			NonstopQ nstpQ = new NonstopQ(fqnm);
			nstpQ.setSleepOnNoData(300);
			int r = nstpQ.open();
			if (r < 0) 
			{
				System.out.println(" NonstopQ open error [" + fqnm + "] " + r);
				System.exit(-1);
			}
			else
			{
				System.out.println(" NonstopQ service started for Q:" + fqnm);
			}
		}
		Runtime.getRuntime().addShutdownHook(new EAIListenerWorkers());
		
		patAccept=ipPatttern(props.getProperty("accept","*"));
		patReject=ipPatttern(props.getProperty("reject","*"));
		boolean keepAlive=Boolean.parseBoolean(props.getProperty("keepAlive","true"));
		
		log.info("STARTING... "+configTag+" " + port + " >>>>>");

		ServerSocketChannel ssc=null;
		try 
		{
		    ssc = ServerSocketChannel.open();
		    ssc.configureBlocking(false);
		    serverSocket=ssc.socket();
		    InetSocketAddress inetSocketAddress =new InetSocketAddress(port);
		    serverSocket.bind(inetSocketAddress);
		    selector = Selector.open();
		    ssc.register(selector,SelectionKey.OP_ACCEPT);		    
		} 
		catch (IOException e) 
		{
			log.error("Unable to setup environment",e);
			System.exit(-1);
		}
		try 
		{
			while(true)
			{
				// Waits at most 100 ms. On an idle round every registered key's OP_WRITE interest
				// is refreshed from its handler, so output queued meanwhile still gets a write
				// event; the server key has no attachment and is skipped.
				int count = selector.select(100);
				if (count == 0)
				{
					Set keySet = selector.keys();
					Iterator itor = keySet.iterator();				
					while (itor.hasNext()) 
					{
						SelectionKey aKey=(SelectionKey)itor.next();
						SocketHandlerNio sch=(SocketHandlerNio)aKey.attachment();
						if (sch==null)
							continue;
						if (sch.writable())
							aKey.interestOps(aKey.interestOps() | SelectionKey.OP_WRITE);
						else
							aKey.interestOps(aKey.interestOps() & ~SelectionKey.OP_WRITE);
					}
				}
				
				// After a timeout the selected set is empty, so this loop only runs when keys were
				// selected; each is removed so it is not handled twice.
				Set keySet = selector.selectedKeys();
				Iterator itor = keySet.iterator();
				while (itor.hasNext()) 
				{
					SelectionKey selectionKey=(SelectionKey)itor.next();
					itor.remove();
					Socket socket=null;
					SocketChannel channel=null;
									
					// 접속 요청 수신
					if(selectionKey.isAcceptable()) 
					{
				    	try 
						{
							// A non-blocking accept returns null when no connection is pending.
							channel=ssc.accept();
							if (channel == null)
							{
								log.error("accept오류 대기중인 클라이언트가 없습니다.");
								continue;
							}
						    socket = channel.socket();
						    socket.setKeepAlive(keepAlive);
						} 
						catch (IOException e) 
						{
							log.error("accept오류 freemem="+Runtime.getRuntime().freeMemory(),e);
							continue;
						}

				    	if (channel != null) 
						{
						    try 
						    {
						    	SocketHandlerNio sockhdlr=null;
						    	if (acceptable(socket))
						    	{
						    		// selector.keys() also counts the server key, L4 connections
						    		// and keys of closed channels until the next select drops
						    		// them; with maxSessions 10 and 9 clients the count is already
						    		// 10, so a new client is closed.
						    		if (maxSessions!=0 && selector.keys().size()>=maxSessions)
							    	{
							    		log.info("새 접속: "+socket+" 허용치 초과. 현재 "+selector.keys().size()+"개 활성 연결.");
										channel.close();
						    			continue;
							    	}
							    	else
							    	{
							    		channel.configureBlocking(false);
							    		// The returned key carries the handler as its attachment,
							    		// the only link from later events back to the handler.
							    		SelectionKey newKey=channel.register(selector, SelectionKey.OP_READ);
							    		
										String hClsNm=System.getProperty("m1.NioListenerClass"); 
										if (hClsNm != null) 
										{
											try 
											{
												sockhdlr = (SocketHandlerNio) Class.forName(hClsNm).newInstance();
											} 
											catch (InstantiationException e) 
											{
												e.printStackTrace();
											} 
											catch (IllegalAccessException e) 
											{
												e.printStackTrace();
											} 
											catch (ClassNotFoundException e) 
											{
												e.printStackTrace();
											}
											if (sockhdlr == null)
												System.exit(-1);
										}
										else
											sockhdlr=new QAdapter();
										XTarget target=new FileQTarget();
										target.init(fqnms[0].trim());
										sockhdlr.bind(configTag, channel, null,target);
										newKey.attach(sockhdlr);
										
										log.info("새 접속허용: "+socket+" 현재 "+selector.keys().size()+"개 활성 연결.");
										continue;
							    	}
						    	}	
						    	else
						    	{
						    		l4checks++;						    		
									if (l4checks % l4logTimes== 0)
										log.debug("L4 접속: "+socket);
						    		channel.configureBlocking(false);
						    		SelectionKey newKey=channel.register(selector, SelectionKey.OP_READ);
						    		sockhdlr=new L4SocketListenerNio(l4checks,l4logTimes);
									XTarget target=null;
									sockhdlr.bind(configTag, channel, null,target);
									newKey.attach(sockhdlr);					        	
									continue;
						    	}
						    } 
						    catch (IOException e) 
						    {
						    	log.error("채널 등록실패",e);
								try
								{
									channel.close();
								}
								catch (IOException e2)
								{
									log.error("채널 닫기 오류",e2);
								}
								continue;
						    }
						}
				    }

					// Only client keys get here, because every accept path ends in continue; the
					// server key, which has no attachment, never reaches the writable() calls
					// below.
					SocketHandlerNio sch=(SocketHandlerNio)selectionKey.attachment();
					SocketChannel socketChannel = (SocketChannel) selectionKey.channel();

					// 읽기. 소켓 IO 처리
					if (selectionKey.isReadable()) 
					{
						sharedBuffer.clear();
				    	
						
						int bytes=-1;
						try 
						{
							// Drains the channel chunk by chunk; the loop stops at 0 (nothing
							// waiting), -1 (end of stream), -2 (handler returned a negative value)
							// or -3 (handler threw), and only the last three close the connection.
							while((bytes=socketChannel.read(sharedBuffer)) > 0) 
							{
								sharedBuffer.flip();
								log.debug("패킷수신 "+bytes+" bytes:"+socketChannel.socket().getRemoteSocketAddress());
								if (sch!=null)
								{
									try 
									{
										if (sch.handleInput(socketChannel, sharedBuffer)<0)
										{
											bytes=-2;
											break;
										}
									}
									catch (Exception ex)
									{
										ex.printStackTrace();
										bytes=-3;
										break;
									}
								}
								sharedBuffer.clear();
							}
							
						} 
						catch (IOException e) 
						{
							log.error("소켓 읽기 오류:",e);
							selectionKey.cancel();
							bytes=-2;
						}
						
						if (bytes <= -1)
						{
							try
							{
								// Closing the channel cancels its key, dropping the attachment
								// with it; the handler is then closed, and there is no map to
								// clean up.
								socketChannel.close();
								if (!(sch instanceof L4SocketListenerNio))
									log.info("소켓 닫기. Closing..."+socketChannel.socket().getRemoteSocketAddress());
								if (sch!=null)
									sch.close();
							}
							catch(IOException e)
							{
								e.printStackTrace();
								selectionKey.cancel();
							}
						}
				    }
					// isValid() is false once the channel was closed or the key cancelled above,
					// so a closed connection is neither written nor has its interest ops changed.
					if (selectionKey.isValid() && selectionKey.isWritable()
							&& sch.writable()
							) {
						sch.chanceWrite(socketChannel);
					}
					// Clearing OP_WRITE once writable() turns false stops the selector from
					// reporting the socket as writable every round.
					if (selectionKey.isValid() && sch.writable()) {
						// keep OP_WRITE interest while the handler has pending output
						selectionKey.interestOps(selectionKey.interestOps() | SelectionKey.OP_WRITE);
						} else if (selectionKey.isValid()) {
							selectionKey.interestOps(selectionKey.interestOps() & ~SelectionKey.OP_WRITE);
							}


				}
			}
		} 
		catch (IOException e) 
		{
			// An IOException from select ends main and this listener loop.
			log.error("셀렉트 중 오류.",e);
			return;
		}
	}

}
