/*
 * Runs a single-threaded, non-blocking TCP listener: main reads settings for a config tag, opens
 * the configured NonstopQ queues, binds a ServerSocketChannel and then loops on a Selector until
 * select fails. Connections from addresses allowed by the accept/reject patterns get a
 * SocketHandlerNio (QAdapter or a class named by a system property) bound to a FileQTarget on the
 * first queue name. Other addresses get an L4SocketListenerNio with no target. The Hashtable from
 * channel to handler is the shared state: readable keys look their handler up there and pass it
 * each chunk read into one shared buffer, and a closed connection is removed from it.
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
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Nio Selector를 이용한 Listener
 */
public class EAIListenerNio extends Thread
{
	/**
	 * One direct buffer of this size is reused for every read on every connection, so a handler
	 * sees at most 2048 bytes per handleInput call and cannot rely on the contents after it
	 * returns, since the buffer is cleared for the next chunk.
	 */
	private static int BUFFER_SIZE=2048;
	static ClassProperties props=null;
	/**
	 * Both are replaced in main with regex text from ipPatttern before any connection is accepted;
	 * a bare "*" is not valid regex text for Pattern.compile.
	 */
	static String patAccept="*";
	static String patReject="*";
	
	/**
	 * An instance is used only as the JVM shutdown hook registered in main; with no Runnable
	 * target, super.run() does nothing, so the hook prints one line, which goes to the logger when
	 * stdout was redirected.
	 */
	@Override
	public void run()
	{
		System.out.println("SHUTDOWN BY SYSTEM SIGNAL");
		super.run();
	}
	
	public static String ipPatttern(String confValue)
	{
		if (confValue.equals("0.0.0.0"))
			confValue="*.*.*.*";	
		String[] toks=confValue.split(",");
		confValue="";
		for (int i=0; i<toks.length; i++)
		{
			String p1=toks[i];
			p1=p1.replace(".","\\.");
			p1=p1.replace("*",".*");
			
			p1="("+p1+")";
			confValue=confValue+(i>0?"|":"")+p1;
		}
		return confValue;
	}
	
	/**
	 * The accept list wins over the reject list, and an address matching neither is accepted.
	 * The accept list must match the whole address text; the reject list's find() matches any
	 * part of it.
	 */
	public static boolean acceptable(Socket sock)
	{
		// Patterns are compiled on every call and matched against the numeric address text. With
		// the default accept "*" the pattern is (.*), so every address is accepted; once an accept
		// list is set, the default reject (.*) finds a match in every other address.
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
		// The first argument picks the configuration section and logger name, the second the port;
		// a non-numeric port makes parseInt throw before anything is opened.
		String configTag=args.length>0?args[0]:"lsnr1";
		int port=args.length>1?Integer.parseInt(args[1]):8800;
		
		props=new ClassProperties("com.rentavo.m1.eai.process.EAIListener",configTag);
		// Used as a divisor when logging L4 connections: 1 logs each one, 10 every tenth, so it
		// must not be 0.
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
		
		//stdout stderr redirect 처리... 
		if (System.getProperty("m1.log.std.redirect", "on").equals("on")) 
		{
			// Redirection stays on unless the system property m1.log.std.redirect holds another
			// value; the println calls below then go through the logger streams.
			System.setErr(new PrintStream(new com.rentavo.m1.util.LoggerOutputStream("STDERR")));
			System.setOut(new PrintStream(new com.rentavo.m1.util.LoggerOutputStream("STDOUT")));
		}
		
		// 0 means no limit; the limit is compared with the number of sockHandlers entries, which
		// also counts L4 connections.
		int maxSessions=props.getProperty("maxSessions",0);
		
		String[] fqnms=(props.getProperty("fileq", "unknown")).split(",");
		// Only an empty fileq value reaches this exit: splitting it gives one empty token, while
		// the default "unknown" is taken as a queue name.
		if (fqnms.length < 1 || fqnms[0].trim().equals(""))
		{
			System.out.println(" no NonstopQ assigned  " + configTag);
			System.exit(-1);
		}
		
		for (String fqnm:fqnms)
		{
			fqnm=fqnm.trim();
			if (fqnm.equals(""))
				continue;
			
			// Each listed queue is opened once and a negative result exits the process; the
			// NonstopQ objects are not kept, and connections later target only the first name.
			NonstopQ nstpQ = new NonstopQ(fqnm);
			nstpQ.setSleepOnNoData(300);
			int r = nstpQ.open();
			if (r < 0) 
			{
				System.out.println(" NonstopQ open error " + configTag + " " + r);
				System.exit(-1);
			}
			else
			{
				System.out.println(" NonstopQ service started for Q:" + fqnm);
			}
		}
		Runtime.getRuntime().addShutdownHook(new EAIListenerNio());
		
		patAccept=ipPatttern(props.getProperty("accept","*"));
		patReject=ipPatttern(props.getProperty("reject","*"));
		boolean keepAlive=Boolean.parseBoolean(props.getProperty("keepAlive","true"));
		
		log.info("STARTING... "+configTag+" " + port + " >>>>>");
		
		 // The only record of live handlers: reads find their handler here, the session limit
		 // counts its entries, and a closing connection is removed before its handler is closed.
		 Hashtable<SocketChannel,SocketHandlerNio>  sockHandlers = new Hashtable<SocketChannel,SocketHandlerNio>(200);

		ServerSocketChannel ssc=null;
		try 
		{
		    // The server channel is made non-blocking before register and is the only key with
		    // OP_ACCEPT interest; any setup IOException, such as a port already bound, exits the
		    // process.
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
				long tstamp0;
				// Selector 이벤트 확인 (0.2초 타이머)
				// 이벤트 없으면 0리턴...
				int count = selector.select(200);
				if (count==0)
					continue;

				// Taken once per round, so each Next log line reports time since select returned,
				// accumulated over the keys handled so far.
				tstamp0=System.currentTimeMillis();
				Set keySet = selector.selectedKeys();
				Iterator itor = keySet.iterator();
				while (itor.hasNext()) 
				{
					SelectionKey selectionKey=(SelectionKey)itor.next();
					// The selector never clears its selected set itself, so a key left there would
					// be handled again next round.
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
							    	// Over the limit the new channel is closed before it is
							    	// registered or given a handler.
							    	if (maxSessions!=0 && sockHandlers.size()>=maxSessions)
							    	{
							    		log.info("새 접속: "+socket+" 허용치 초과. 현재 "+sockHandlers.size()+" (select keys="+selector.selectedKeys().size()+") 개 활성 연결.");
										channel.close();
							    	}
							    	else
							    	{
							    		// register requires a non-blocking channel; only OP_READ
							    		// is requested, and this loop never asks for OP_WRITE.
							    		channel.configureBlocking(false);
							    		channel.register(selector, SelectionKey.OP_READ );
								    	
										// Handler class comes from the m1.NioListenerClass system
										// property and needs a no-arg constructor; if it cannot be
										// loaded or created the process exits with -1. Unset, it is
										// QAdapter, as in QServer.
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
										// Each connection gets its own FileQTarget on the first
										// queue name, and the handler is put in the map only after
										// bind returns, so a bind failure leaves no entry.
										XTarget target=new FileQTarget();
										target.init(fqnms[0].trim());
										sockhdlr.bind(configTag, channel, null,target);
							        	sockHandlers.put(channel,sockhdlr);
						
										log.info("새 접속허용: "+socket+" 현재 "+sockHandlers.size()+"개 활성 연결.");
							    	}
						    	}	
						    	else
						    	{
						    		// Addresses failing acceptable are not refused: they are read
						    		// like others but by an L4SocketListenerNio with a null
						    		// target, given the running count and log interval.
						    		l4checks++;						    		
									if (l4checks % l4logTimes== 0)
										log.debug("L4 접속: "+socket);
						    		channel.configureBlocking(false);
						    		channel.register(selector, SelectionKey.OP_READ );
						    		sockhdlr=new L4SocketListenerNio(l4checks,l4logTimes);
									XTarget target=null;
									sockhdlr.bind(configTag, channel, null,target);
						        	sockHandlers.put(channel,sockhdlr);
						    	}
						    } 
						    catch (IOException e) 
						    {
						    	log.error("채널 등록실패",e);
								try
								{
									channel.close();
								}
								catch (IOException ce)
								{
									log.error("채널 닫기 실패",ce);
								}
						    }
						}
				    }
					
					// 읽기. 소켓 IO 처리
					if (selectionKey.isReadable()) 
					{
				    	SocketChannel socketChannel = (SocketChannel) selectionKey.channel();
						sharedBuffer.clear();
						
						int bytes=-1;
						try 
						{
							// Drains the channel: each positive read is flipped, handed to the
							// handler and cleared. The loop ends with 0 when nothing is waiting,
							// -1 at end of stream, or -2 when the handler returns a negative
							// value.
							while((bytes=socketChannel.read(sharedBuffer)) > 0) 
							{
								sharedBuffer.flip();
								log.debug("패킷수신 "+bytes+" bytes:"+socketChannel.socket().getRemoteSocketAddress());
								SocketHandlerNio sch=sockHandlers.get(socketChannel);
								if (sch!=null)
								{
									if (sch.handleInput(socketChannel, sharedBuffer)<0)
									{
										bytes=-2;
										break;
									}
								}
								sharedBuffer.clear();
							}
							
						} 
						catch (IOException e) 
						{
							log.error("소켓 IO 오류:",e);
							selectionKey.cancel();
							bytes=-2;
						}
						catch (Exception e)
						{
							log.error("소켓 처리 오류:",e);
							selectionKey.cancel();
							bytes=-3;
						}
	
						// 0 keeps the connection open; -1 (peer closed), -2 (handler or IO error)
						// and -3 (other exception) all close it.
						if (bytes <= -1)
						{
							try
							{
						    	// The handler is fetched before removal so it can be closed after
						    	// the channel; L4 closes are not logged at info level.
						    	SocketHandlerNio sch=sockHandlers.get(socketChannel);
						    	if (! (sch instanceof L4SocketListenerNio))
						    		log.info("소켓 닫기. Closing..."+socketChannel.socket().getRemoteSocketAddress());
								socketChannel.close();
						    	sockHandlers.remove(socketChannel);
								if (sch!=null)
									sch.close();
								
								sharedBuffer.clear();
							}
							catch(IOException e)
							{
								e.printStackTrace();
								selectionKey.cancel();
							}
						}
				    }

					long tSelectLoop=System.currentTimeMillis()-tstamp0;
					// More than 3 seconds since select returned is logged as an error with free
					// memory, otherwise at debug level.
					if (tSelectLoop > 3000)
				    {
						log.error("Next(3초초과)..." + tSelectLoop +" freeMem="+Runtime.getRuntime().freeMemory());
					}
				    else
				    	log.debug("Next..." + tSelectLoop +" freeMem="+Runtime.getRuntime().freeMemory());
				}
			}
		} 
		catch (IOException e) 
		{
			// An IOException from select ends main and with it this listener loop.
			log.error("셀렉트 중 오류.",e);
			return;
		}
	}

}
