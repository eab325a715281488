/*
 * Forwards messages from a local shared IPC queue to a remote peer over TCP, reconnecting whenever
 * the link fails. Each pass of run calls checkConnect, which opens a socket when none exists and
 * sends a connect check naming both queues. On reply 100 it looks at the local queue count, and an
 * empty queue makes doFullDownSync pull records from the peer into that same queue. run then reads
 * queue entries and sends each as a data message. The shared socket field is nulled whenever a
 * link is dropped, which makes the next checkConnect reconnect.
 */
package com.rentavo.m1.as;

import com.rentavo.m1.ipc.IPCActiveShare;
import com.rentavo.m1.util.ClassProperties;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.log4j.Logger;

class Q2TcpClient extends Thread {
	private URI u = null;
	private String configTag = null;
	private int reConnectTime = 10000;
	private int channel = 3;
	private String localQName = "UNKOWN";
	private String remoteQName = "UNKOWN";
	private IPCActiveShare aShare4ReadLocal = null;	
	Socket socket = null;
	ClassProperties props = null;
	Logger log = Logger.getLogger(getClass().getName());
	
	public Q2TcpClient(URI u, String configTag, int channel) {
		this.u = u;
		this.configTag = configTag;
		this.channel = channel;
	}
	
	public void init() {		
		this.localQName = u.getUserInfo();
		this.remoteQName = u.getPath().replaceAll("/", "");
		log.info("[정보]\t <CLIENT>\t로컬큐이름="+this.localQName);
		log.info("[정보]\t <CLIENT>\t리모트큐이름="+this.remoteQName);
		this.aShare4ReadLocal = new IPCActiveShare(localQName, channel);
	}
	
	/**
	 * Returns 0 if a socket is already connected, 1 after a new handshake succeeds, -1 on a
	 * refused handshake, sync failure or queue error, and -2 on any IOException.
	 */
	public int checkConnect() {
		boolean connectOk = false;
		try {
			//1.이미 연결된 상태라면 무조건 리턴.
			if(socket != null && socket.isConnected()) {
				connectOk = true;
				return 0;
			}
			//2. 연결된 상태가 아니라면, 연결 맺기
			log.info("[정보]\t <CLIENT>\t연결시도\t "+this.u);
			socket = new Socket();
			InetSocketAddress inetSocketAddress = 
					new InetSocketAddress(u.getHost(), u.getPort());
			socket.setTcpNoDelay(true);
			// The 2 second read timeout covers the handshake, the full sync and every later read;
			// a silent peer raises an IOException, which gives -2.
			socket.setSoTimeout(2000);
			socket.connect(inetSocketAddress);
			OutputStream os = null;
			if(socket.isConnected() == false) {
				log.info("[정보]\t <CLIENT>\t소켓 연결 실패");
				socket.close();
				socket = null;
				return -1;
			} else {								
				//1단계 접속체크
				os = socket.getOutputStream();
				// Runs before every handshake, so the queue read state is reset each time a new
				// link is set up.
				aShare4ReadLocal.readShareReset();
				MSG_TCPHEADER tcpHeader = new MSG_TCPHEADER();
				MSG_KEYDATA keydata = new MSG_KEYDATA();
				keydata.setKey(this.remoteQName);//Key항목에 리모트 큐이름
				keydata.setData(this.localQName.getBytes());//Data항목에 로컬 큐이름
				tcpHeader.setCommand((short)1);//Connect Check			
				tcpHeader.writeKeyData(os, keydata);//1단계 시도
				
				InputStream is = socket.getInputStream();
				int cmd = tcpHeader.readMsg(is, keydata);//응답이 100일 경우의 처리
				if(cmd == 100) {
					log.info("[정보]\t <CLIENT>\t소켓 연결 완료\t "+u);
					//2.단계 풀다운싱크
					long pcnt = aShare4ReadLocal.pcount(); //큐에 남아있는 메시지의 숫자를 조사
					// Only an exact count of 0 triggers the full sync, and a negative count is
					// treated as a queue error.
					if(pcnt == 0) { //0이면? 풀다운 싱크가 필요하다는 뜻
						log.info("[정보]\t <CLIENT>\t"+this.localQName+"큐 풀싱크 필요");
						long syncResult = doFullDownSync();
						if(syncResult < 0) { //풀다운싱크 에러 : 연결 끊기.
							socket.close();
							socket = null;
							return -1;
						} else { //풀다운싱크 성공 :: 큐가 채워짐
							connectOk = true;
							return 1;	
						}
					} else if(pcnt < 0) { //큐 접근 오류 : 연결 끊기.
						log.fatal("[에러]\t <CLIENT>\t"+this.localQName+"큐 접근오류");
						socket.close();
						socket = null;
						return -1;
					} else { //큐에 이미 메시지가 있음 : 풀다운싱크 불필요
						connectOk = true;
						return 1;
					}
				} else {
					return -1;
				}
			}
		} catch (IOException e) {
			return -2;
		} finally {
			// connectOk is false on the -2 path and on a reply other than 100, so those paths
			// still close and null the socket here.
			if(connectOk!=true && socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				socket = null;
			}
		}
	}
	
	/**
	 * Sends request 2, expects 3, stores every following 4 message in the local queue, and returns
	 * the stored count only if the stream ends with 5. Otherwise it returns a negative value, and
	 * checkConnect drops the link on that result.
	 */
	long doFullDownSync() throws IOException {
		OutputStream os = socket.getOutputStream();
		InputStream is = socket.getInputStream();
		
		MSG_TCPHEADER header = new MSG_TCPHEADER();
		MSG_KEYDATA body = new MSG_KEYDATA();		
		
		// 1. write full down sync request
		header.setCommand((short)2);//FullDownSync REQ
		header.writeKeyData(os, body);
		
		//2. read response
		int cmd = header.readMsg(is, body);
		if(cmd < 0) return cmd;
		if(header.getCommand() != 3) {
			//accept failed response
			return -1;
		}
		log.info("[정보]\t <CLIENT>\t풀다운싱크 수신 시작\t "+u);
		//3. read down sync
		long msgs = 0;
		long startTime = System.currentTimeMillis();
		while((cmd = header.readMsg(is, body)) == 4) {
			msgs++;
			MSG_QDATA qdata = new MSG_QDATA(this.configTag, body);
			byte[] bytes = qdata.getBytes();
			aShare4ReadLocal.writeShare(bytes, 0, bytes.length, true, 1000);
			// Logs the first record and then every 10000th, such as 1, 10000 and 20000.
			if (msgs == 1 || msgs % 10000 == 0) {
				log.info("[정보]\t <CLIENT>\t풀다운싱크 수신중\t "
						+ "진행건수=" + msgs 
						+ "\t 소요시간=" + (System.currentTimeMillis() - startTime)
						+ "ms" 
						+ "\t 내용=" + new String(bytes)
								);
				
			}
			if(cmd != 4) return -1; //비정상
		}
		//4. close response
		if(header.getCommand()==5) {
			log.info("[정보]\t <CLIENT>\t풀다운싱크 수신종료\t " 
					+ "총건수=" + msgs 
					+ "\t 소요시간=" + (System.currentTimeMillis() - startTime)
					+ "ms");
			return msgs;//정상
		} else {
			log.error("[에러]\t <CLIENT>\t풀다운싱크 수신중 비정상적인 메시지를 수신함\t CMD="+cmd);
			return -1;
		}
	}
	
	

	@Override
	public void run() {
		OutputStream os = null;
		InputStream is = null;
		byte[] buf = new byte[256];
		MSG_TCPHEADER header = new MSG_TCPHEADER();
		MSG_KEYDATA healthCheckKeyData = new MSG_KEYDATA();
		int noDataCount = 0;
		int msgc = 0;
		while(true) {
			int rc = checkConnect();
			// A failed or dropped connection waits reConnectTime, which is 10 seconds by default,
			// before the next attempt.
			if(rc < 0 || socket == null || socket.isConnected()==false) {
				//1. 소켓접속 자체에 실패하거나,
				//2. 소켓은 접속되었으나, 풀다운싱크 등의 문제등으로 연결이 끊긴경우
				try {
					Thread.sleep(reConnectTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
					continue;
				}
			} else {
				//메시지 전송
				int r = aShare4ReadLocal.readShareNext(buf, 0, 
						buf.length, 50);
				try {
					os = socket.getOutputStream();
					// readShareNext returns -1 when its 50 wait ends with no data, another
					// negative value on a queue error, and otherwise the entry length in buf,
					// which holds at most 256 bytes.
					if(r == -1) { //읽을 데이터 없이 타임아웃
						noDataCount++;
						// Data does not reset noDataCount, so a health check goes out on every
						// 101st empty read since the last one.
						if (noDataCount > 100) {
							log.info("[정보]\t <CLIENT>\tHEALTH CHECK 전송\t "
									+ "TO="+socket.getRemoteSocketAddress()+"\t "
											+ "ipcRead="+r 
											+" at "
											+ aShare4ReadLocal.getPos());
							header.setCommand((short)101); //NO DATA
							header.writeKeyData(os, healthCheckKeyData);
							noDataCount = 0;
						}
					} else if(r < 0) {
						//큐 읽기 오류
						try {
							// A queue read error waits and retries while leaving the socket open.
							Thread.sleep(reConnectTime);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						continue;
					} else {
						header.setCommand((short)6);
						header.writeQdata(os, buf, r);
						msgc++;
						if(msgc >= 10000) {
							msgc = 0;
							log.info("[정보]\t <CLIENT>\t송신데이타=["+new String(buf)+"]\t 길이="+r+"\t TO="+u);
						}						
					}
				} catch (IOException e) {
					// Closing the socket and setting it to null makes the next checkConnect build
					// a new connection and handshake.
					if(os != null) {
						try {
							os.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						os = null;
					}
					if(is != null) {
						try {
							is.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						is = null;
					}
					if(socket != null) {
						try {
							socket.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}	
						socket = null;
					}	
					e.printStackTrace();				
				}
			}
		}
	}

	
	/**
	 * Expects the URI, the config tag and the channel number as its three arguments. It starts the
	 * client as a non-daemon thread and joins it, so the process lasts as long as the loop in run.
	 */
	public static void main(String[] args) {
		URI u = null;
		try {
			u = new URI(args[0]);
		} catch (URISyntaxException e) {
			e.printStackTrace();
			return;
		}
		String configTag = args[1];
		int channel = Integer.parseInt(args[2]);
		Q2TcpClient client = new Q2TcpClient(u, configTag, channel);
		client.init();
		client.setDaemon(false);
		client.start();
		try {
			client.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
