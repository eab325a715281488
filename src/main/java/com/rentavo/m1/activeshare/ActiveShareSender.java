/*
 * Forwards records from one local IPCActiveShare queue to one remote ActiveShareServer over TCP,
 * framed as two kind characters, a three-digit total length, the payload and "ZZ". When the source
 * queue's pcount is zero, it first sends a "9011" handshake and copies the fixed-size frames the
 * peer sends back into the queue with the same name and index 6. The copy stops on a bad frame,
 * end of stream or a read timeout. Otherwise it sends a "1009" handshake. It then loops forever,
 * reading the queue and writing frames, reconnecting every reConnectTime ms and resending the
 * handshake after any write failure.
 */
package com.rentavo.m1.activeshare;

import com.rentavo.m1.ipc.IPCActiveShare;
import com.rentavo.m1.util.ClassProperties;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;

class ActiveShareSender implements Runnable {
    private URI u = null;
    private String configTag = null;
    private String sourceQ = null;
    private String QKind = "00";
    private String hostNo = null;
    /**
     * Milliseconds between connection attempts; run() overrides it from the "reconnecttime"
     * property.
     */
    private int reConnectTime = 10000;
    /**
     * True when a handshake must be written before the next data frame.
     */
    private boolean isFirst = true;
    private boolean fullSyncMode = false;
    private IPCActiveShare aShare4Read = null;
    private IPCActiveShare aShare4Write = null;
	Socket socket = null;

    ClassProperties props = null;
	
	byte[] bufHeader = new byte[5];
	byte[] bufPacket = new byte[1024];
	
	public ActiveShareSender(URI u,String configTag,String sourceQ, String QKind,String host) {
		this.u = u;
		this.hostNo = host;
		this.configTag = configTag;
		this.sourceQ = sourceQ;
		this.QKind = QKind;
	}
	
	/**
	 * Returns at once while the socket reports connected; isConnected stays true after the peer
	 * closes, so a lost link is seen only when a write fails and run() sets socket to null. On
	 * failure socket is left null, which callers test.
	 */
	public void checkConnect() {
		try {
			if ( socket != null && socket.isConnected()) return;
			if (socket != null) {
				try {
					socket.close();
					socket = null;
				} catch (Exception  ex) {
					ex.printStackTrace();
				}
			}
			socket = new Socket();
			System.out.println("Client Try connection To ip:" + u.getHost() + ", port:" + u.getPort() );
			InetSocketAddress inetSocketAddress = new InetSocketAddress(u.getHost(), u.getPort());
			//다른 소켓들에게는 데이터 전송을 바로 전송하게함
			socket.setTcpNoDelay(true);
			// The 2-second read timeout bounds the wait for sync replies in run().
			socket.setSoTimeout(2000);
			
			socket.connect(inetSocketAddress);
			
		} catch (SocketException e) {
			e.printStackTrace();
			socket = null;
		} catch (IOException e) {
			e.printStackTrace();
			socket = null;
		}
	}


	
	public int readSendQ(byte[] payload) {
		int r = aShare4Read.readShareNext(payload, 0, payload.length,1000);
		return r;
	}
	
	/**
	 * dest must hold length+7 bytes, and the length field counts the whole frame, e.g. a 20-byte
	 * payload of kind "00" becomes "00" + "027" + payload + "ZZ".
	 */
	public void msgRebuild(byte[] src,byte[]dest,int length) {
		System.arraycopy(QKind.getBytes(), 0, dest, 0, 2);				
		System.arraycopy(String.format("%03d", (length + 7) ).getBytes(), 0, dest, 2, 3);				
		System.arraycopy(src, 0, dest, 5, length);
		System.arraycopy("ZZ".getBytes(), 0, dest, length + 5, 2);
	}
	
	
	/**
	 * Accepts a frame only if it ends in "ZZ" and its length field equals count. It then strips
	 * the 5-byte header and 2-byte trailer and writes the rest to aShare4Write; -1 ends the sync
	 * loop in run().
	 */
	int handleReadData(byte[] readData,int count) {
		String data = new String(readData,0,count);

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

		if (dataLength != count)
			return -1;
		
		byte[] writeData = new byte[count - 7];
		
		System.arraycopy(readData, 5, writeData, 0, count - 7);
		aShare4Write.writeShare(writeData, 0, writeData.length, true, 1000);
		return 0;
	}

	public void run() {		
		aShare4Read	 = new IPCActiveShare(sourceQ, 0);
		props = new ClassProperties(this.getClass().getName(),configTag);
		
		reConnectTime = props.getProperty("reconnecttime",reConnectTime);	
		byte[] payload = new byte[1028];
		OutputStream os = null;
		// A negative count ends the thread; zero selects the initial pull from the peer.
		long pcnt = aShare4Read.pcount();
		if (pcnt < 0) {
			return;		
		}
		while (socket == null) {	// 상대 서버가 뜰 때까지 reconnecttime 마다 접속을 다시 시도한다
			checkConnect();
			if (socket == null) try { Thread.sleep(reConnectTime); } catch (InterruptedException e) { }
		}

		if(pcnt == 0) {
			checkConnect();		
			try {
				os = socket.getOutputStream();
				// With QKind "00" and hostNo "01" this is "090110001ZZ", 11 bytes; the server
				// reads the kind "09" as a sync request and writes nothing.
				byte[] req = (QKind.substring(0, 1) + "9011" + QKind + hostNo + "ZZ").getBytes();
				os.write(req,0,req.length);
				os.flush();				
				
				// Pulled records go to the source queue's name with index 6, e.g. "SENDQ/2"
				// becomes "SENDQ/6".
				String qname = sourceQ.split("/")[0] + "/6";
				aShare4Write = new IPCActiveShare(qname,0);
				InputStream is = socket.getInputStream();

				int rBytes = 0;
				int written = 0;
				int rlength = 0;
				if ( QKind.startsWith("0")) {
					rlength = 33;
				} else {
					rlength = 45;
				}
				
				byte[] toReceive = new byte[1024];
				// Accumulates partial reads into one record. The loop ends on end of stream, a
				// frame rejected by handleReadData, or a 2-second timeout caught below.
				while((rBytes = is.read(toReceive, 0 + written, rlength - written)) >= 0) {
					written = written + rBytes;		
					if (written >= rlength) {
						int r = handleReadData(toReceive, rlength);
						if (r<0) break;
						written = 0;
					}
				}	
				
			} catch (SocketTimeoutException ex) {
				ex.printStackTrace();			
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			checkConnect();
			
			try {
				os = socket.getOutputStream();
				// A non-empty queue only announces itself and does not pull from the peer.
				byte[] req = (QKind.substring(0, 1) + "1009" + QKind + hostNo + "ZZ").getBytes();
				os.write(req,0,req.length);
				os.flush();
				// Cleared so the send loop fetches the stream again from the current socket.
				os = null;
			} catch (IOException e) {
				e.printStackTrace();
			}			
		}
		
		
		isFirst = false;	// 첫 접속의 요청은 위에서 보냈다
		while(true) {
			checkConnect();
			
			if (socket == null) {
				try {
					Thread.sleep(reConnectTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}
			
			int r = readSendQ(payload);
			// Nothing was read within the wait, so loop back, which also rechecks the connection.
			if (r <= 0) { continue; }

			// Seven extra bytes make room for the 5-byte header and the "ZZ" trailer.
			byte[] dest = new byte[r+7];
			msgRebuild(payload,dest, r);			
			try {			
				if (os == null) {
					os = socket.getOutputStream();
				}
				if (isFirst) {	// 다시 접속했으면 데이터 앞에 요청을 먼저 보낸다
					byte[] req = (QKind.substring(0, 1) + "1009" + QKind + hostNo + "ZZ").getBytes();
					os.write(req,0,req.length);
					isFirst = false;
				}
				
				os.write(dest,0,r+7);
				os.flush();
			} catch (IOException e) {
				try {
					if (os != null ) {
						os.close();
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				os = null;
				socket = null;	// 다음 checkConnect() 가 다시 접속한다
				isFirst = true;
				
				e.printStackTrace();
			}			
		}
	}
}
