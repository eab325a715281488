/*
 * Accepts TCP connections on one port and hands each one to its own RcvWorker thread. A worker
 * first reads an 11-byte handshake that sets its kind. It then reads fixed frames, 33 bytes when
 * the kind starts with "0" and 45 otherwise, and uses the four-character service ID after the
 * header to find the target queue through the shared qMapping and remoteQMap4Write. Any invalid
 * frame or I/O error closes the connection and removes the worker from rcvWorkers.
 */
package com.rentavo.m1.activeshare;

import com.rentavo.m1.ipc.IPCActiveShare;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

class ActiveShareServer extends Thread {
	private ServerSocket serverSocket = null;
	IPCActiveShare remoteQ4Read = null;
	int port = 8086;
	/**
	 * Static, and replaced by each constructor call, so all instances and workers share one
	 * mapping: service ID to queue name, then queue name to the opened queue.
	 */
	static HashMap<String,String> qMapping = new HashMap<String,String>(10);
	static HashMap<String,IPCActiveShare> 	remoteQMap4Write = new HashMap<String,IPCActiveShare>(10);
	private ArrayList<RcvWorker> rcvWorkers = new ArrayList<RcvWorker>();

	public ActiveShareServer(int port,HashMap<String,String> qMapping) {
		this.port = port;
		ActiveShareServer.qMapping = qMapping;		
	}

	/**
	 * Opens one queue per distinct queue name, so service IDs that map to the same name share one
	 * queue. If binding the port fails, serverSocket stays null and run() returns at once.
	 */
	void init() {
		Iterator<String> keys =  qMapping.keySet().iterator();
		while(keys.hasNext()) {
			String key = keys.next();
			String qname = qMapping.get(key);
			remoteQMap4Write.put(qname, new IPCActiveShare(qname,0));
		}
		
		if(remoteQMap4Write.size() < 1) {
			System.out.println("No Remote Q for Writing" );
			System.exit(-1);
		}
	
		try {
			serverSocket = new ServerSocket(port);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public int readSendQ(byte[] payload) {
		int r = remoteQ4Read.readShareNext(payload, 0, payload.length,1000);
		return r;
	}

	public void run() {
		if (serverSocket == null) {
			return;
		}
		while(true) {
			try {
				Socket socket = serverSocket.accept();
				if (socket.isConnected()) {
					RcvWorker worker = new RcvWorker(socket);
					// init() must run before start() so the worker's streams are set.
					worker.init();
					worker.start();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	class RcvWorker extends Thread {
		private Socket socket = null;
		private InputStream in = null;
		private OutputStream os = null;
		private boolean isStop = false;
		private boolean fullSyncMode = false;
		/**
		 * Stays null until a handshake frame passes the checks in handleData.
		 */
		private String qKind = null;
		
		
		
		RcvWorker(Socket socket)  {
			this.socket = socket;
			synchronized (rcvWorkers) {
				rcvWorkers.add(this);
			}
		}
		
		void init() {
			if (socket.isConnected()) {
				try {
					in = socket.getInputStream();
					os = socket.getOutputStream();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				isStop = true;
			}
		}
		
		/**
		 * Unlike the sender, the kind in the header is taken from the first two bytes of src.
		 */
		public void msgRebuild(byte[] src,byte[]dest,int length) {
			System.arraycopy(src, 0, dest, 0, 2);				
			System.arraycopy(String.format("%03d", (length + 7) ).getBytes(), 0, dest, 2, 3);				
			System.arraycopy(src, 0, dest, 5, length);
			System.arraycopy("ZZ".getBytes(), 0, dest, length + 5, 2);
		}
		
		/**
		 * A frame needs the "ZZ" trailer and a length from 7 up to the buffer size. The handshake
		 * "090110001ZZ" gives length 11 and kind "09" and returns 0 without writing. A 33-byte
		 * frame writes 26 bytes from offset 5, including the service ID. An unknown service ID is
		 * dropped but still returns its length.
		 */
		int handleData(byte[] readData) {
			String data = new String(readData).trim();	// 128바이트 버퍼의 뒤쪽 0 은 빼고 본다
			if (!data.endsWith("ZZ")) {
				return -1;
			}
			
			int dataLength = 0;
			try {
				dataLength = Integer.parseInt(data.substring(2, 5));
			} catch (NumberFormatException e) {
				e.printStackTrace();
				return -1;
			}

			if (dataLength < 7 || dataLength > readData.length) {
				return -1;
			}
			
			//  최초 동기화용이면..write 하지 않음 (서버는 보낼 동기화 데이터가 없으므로 이어오는 데이터를 받는다)
			qKind = new String(readData,0,2);
			if ( qKind.endsWith("9")) {
				return 0;
			}

			String serviceId = new String(readData, 5, 4);

			String qName = qMapping.get(serviceId);
			if ( qName!= null) {
				IPCActiveShare remoteQ4Write = remoteQMap4Write.get(qName);
				if (remoteQ4Write != null) {
					remoteQ4Write.writeShare(readData, 5, dataLength - 7,true,1000);
				}
			}
			return dataLength;
		}
		
		public void run() {
			
			while ( !isStop) {
								
				try {
					int rBytes = 0;
					int written = 0;
					int rlength = 0;
					// A new zeroed buffer on each pass, so the trim in handleData sees only this
					// frame's bytes.
					byte[] toReceive = new byte[128];

					if ( qKind == null) {
					
						rlength = 11;
						// Reads until 11 bytes arrive; at end of stream the loop exits early and
						// handleData checks whatever was read.
						while((rBytes = in.read(toReceive, 0 + written, rlength - written)) >= 0) {
							written = written + rBytes;		
							if (written >= rlength) {
								break;
							}
						}
						int r = handleData(toReceive);
						if ( r<0 ) {
							isStop = true;
							socket.close();
							socket = null;
							cleanup();
						}
						continue;	// 데이터는 새 버퍼에 처음부터 읽는다
					}
						
						
					if ( !fullSyncMode ) {
						// The record size depends on the kind set by the handshake.
						rlength = (qKind.startsWith("0")) ? 33 : 45; 							
						while((rBytes = in.read(toReceive, 0 + written, rlength - written)) >= 0) {
							written = written + rBytes;		
							if (written >= rlength) {
								break;
							}
						}
						int r = handleData(toReceive);
						if ( r<0) {
							isStop = true;
							socket.close();
							socket = null;
							cleanup();
						}
					}
					

				} catch (IOException e) {
					e.printStackTrace();
					isStop = true;
					try {
						if (socket != null) {
							socket.close();
						}
					} catch (IOException ce) {
						ce.printStackTrace();
					}
					socket = null;
					cleanup();
				}
			}
		}
		
		
		/**
		 * Synchronized because the accept thread adds workers while each worker removes itself on
		 * its own thread.
		 */
		void cleanup() {
			synchronized (rcvWorkers) {
				rcvWorkers.remove(this);
			}
		}
		
		/**
		 * ArrayList.remove returns false when the worker is already gone, so calling cleanup twice
		 * has no effect.
		 */
		protected void finalize() {
			cleanup();
		}
		
	}
}
