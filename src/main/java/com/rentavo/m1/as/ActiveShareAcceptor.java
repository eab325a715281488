/*
 * Bridges remote TCP clients to local IPC share queues. run accepts connections in a loop and
 * gives each one its own Tcp2QServer thread, which reads framed commands. Command 1 binds a named
 * queue, 2 streams the queue's contents back, 6 writes the received key data into the bound queue,
 * and 101 is a health check. Workers add themselves to rcvWorkers when constructed and remove
 * themselves in cleanup. If the port is zero or less, no server socket is opened and run just
 * sleeps in one-second steps.
 */
package com.rentavo.m1.as;

import com.rentavo.m1.ipc.IPCActiveShare;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

import org.apache.log4j.Logger;

class ActiveShareAcceptor extends Thread {
	private int port = 24040;
	private int channel = 3;
	private String configTag = "UN-KNOWN"; 
	private ServerSocket			serverSocket 	= null;
	private ArrayList<Tcp2QServer> 	rcvWorkers 		= new ArrayList<Tcp2QServer>();
	Logger log = Logger.getLogger(getClass().getName());
	public ActiveShareAcceptor(int port, String configTag, int channel) {
		this.port = port;
		this.configTag = configTag;
		this.channel = channel;
	}
	
	void init() {
		try {
			if (port > 0) {
				this.serverSocket = new ServerSocket(port);
				log.info("[정보]	 ASAcceptor " + port + "포트로 리스닝 개시.");
			}
			else {
				log.info("[정보]	 포트(" + port + ") 리스닝 없이 클라이언트 모드로 실행.");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void run() {
		while (true) {
			// serverSocket stays null when the port is not positive or binding failed, so the loop
			// polls once a second instead of accepting.
			if (serverSocket == null) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}
			try {
				Socket csock = serverSocket.accept();
				if (csock.isConnected()) {
					Tcp2QServer worker = new Tcp2QServer(csock);
					worker.init();
					worker.start();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	class Tcp2QServer extends Thread {
		private Socket			socket		= null;
		private InputStream		is			= null;
		private OutputStream	os			= null;
		private boolean			isStop		= false;
		IPCActiveShare			remoteQ		= null;
		String					remoteQName	= "";
		
		Tcp2QServer(Socket csock) {
			socket = csock;
			synchronized (rcvWorkers) {
				rcvWorkers.add(this);
			}
		}
		void init() {
			if (socket.isConnected()) {
				try {
					// Reads time out after 20 seconds. The timeout arrives as an IOException, and
					// the catch in run then closes the connection.
					socket.setSoTimeout(20000);
					is 	= socket.getInputStream();
					os 	= socket.getOutputStream();
				} catch (IOException e) {
					e.printStackTrace();
					closeAll();
				}
			}
			else {
				isStop = true;
				closeAll();
				cleanup();
			}
		}
		/**
		 * Sends command 3, then forwards each entry read from the bound queue as command 4. When a
		 * read returns zero or less it sends command 5 and returns 0. It returns -1 if the socket
		 * goes away first.
		 */
		int doDownSync() throws IOException {
			byte[] buf = new byte[256];
			int	r = 1;
			MSG_TCPHEADER	header	= new MSG_TCPHEADER();
			MSG_KEYDATA		keydata	= new MSG_KEYDATA();
			header.setCommand((short) 3);
			header.writeKeyData(os, keydata);
			log.info("[정보]	 <SERVER>	" + "풀다운싱크 전송시작	" + remoteQName+ "	 TO	 " + socket.getRemoteSocketAddress());
			long msgs = 0, t = System.currentTimeMillis();
			while (socket != null && socket.isConnected()) {
				r = remoteQ.readShareNext(buf, 0, buf.length, 0);
				if (r <= 0) {	// 싱크 종료
					header.setCommand((short) 5);
					header.writeKeyData(os, keydata);
					log.info("[정보]	 <SERVER>	" + "풀다운싱크 전송 종료	 총건수="+msgs+"	 총소요시간="+(System.currentTimeMillis()-t)+"ms	 "  + socket.getRemoteSocketAddress());
					return 0;
				}
				msgs++;
				// Progress is logged for the first message and then for every 10000th.
				if (msgs == 1 || msgs % 10000 == 0) {
					log.info("[정보]	 <SERVER>	" + "풀다운싱크 전송 중	 진행건수="+msgs+"	 소요시간="+(System.currentTimeMillis()-t)+"ms	 "  + socket.getRemoteSocketAddress());
				}
				keydata.fromMessage(buf, MSG_QDATA.QDATA_HEADER_SIZE);
				header.setCommand((short) 4);
				header.writeQdata(os, buf, r);
			}
			return -1;
		}
		public void run() {
			MSG_TCPHEADER	header	= new MSG_TCPHEADER();
			MSG_KEYDATA		keydata	= new MSG_KEYDATA();
			log.info("[정보]	 <SERVER>	" + "접속감지=" + socket.getRemoteSocketAddress());
			int r = 0, msgc = 0;
			while (!isStop && is != null) {
				try {
					int cmd = header.readMsg(is, keydata);
					r = 0;
					if (cmd == 1) {
						remoteQName = keydata.getKey();
						log.info("[정보]	 <SERVER>	" + "접속 클라이언트정보=" + socket.getRemoteSocketAddress() + "	 접속 큐정보=" + keydata.getKey());
						remoteQ = new IPCActiveShare(keydata.getKey(), channel);
						// A non-negative pcount is taken to mean the queue opened, and the client
						// gets command 100 echoing its key data. A negative count sets r to -1,
						// which closes the connection.
						if (remoteQ.pcount() >= 0) {
							header.setCommand((short) 100);
							header.writeKeyData(os, keydata);
						}
						else {
							log.error("[에러]	 <SERVER>	" + "지정큐=" + keydata.getKey() + "에러	 " + socket.getRemoteSocketAddress());
							r = -1;
						}
					}
					else if (cmd == 2) {
						r = doDownSync();
					}
					else if (cmd == 101) {
						log.info("[정보]	 <SERVER>	HEALTH CHECK 수신	 FROM=" + socket.getRemoteSocketAddress());
					}
					else if (cmd == 6) {
						// Relies on remoteQ having been bound by an earlier command 1 on this
						// connection.
						MSG_QDATA qdata = new MSG_QDATA(configTag, keydata);
						byte[] bsq = qdata.getBytes();
						r = remoteQ.writeShare(bsq, 0, bsq.length, true, 500);
						// Only every 10000th received message is logged, to keep the log small.
						if (++msgc >= 10000) {
							msgc = 0;
							log.info("[정보]	 <SERVER>	수신데이타=["+new String(bsq) + "]	 길이=" + bsq.length + "	 FROM=" + socket.getRemoteSocketAddress() );
						}
					}
					else {
						// Any unrecognized command closes the connection.
						r = -1;
					}
					if (r < 0) 	{// 에러일 경우 클로즈함.
						isStop = true;
						closeAll();
						cleanup();
					}
				} catch (IOException e) {
					e.printStackTrace();
					closeAll();
					cleanup();
				}
			}
		}
		
		void cleanup() {
			synchronized (rcvWorkers) {
				rcvWorkers.remove(this);
			}
		}
		protected void finalize() {
			cleanup();
		}
		/**
		 * Each stream is set to null after closing, so calling this again does nothing. Because is
		 * becomes null, the loop in run also ends without isStop being set.
		 */
		void closeAll() {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				os = null;
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				is = null;
			}
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				socket = null;
			}
		}
	}
	public static void main(String[] args) {
	}
}
