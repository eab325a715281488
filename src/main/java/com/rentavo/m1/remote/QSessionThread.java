/*
 * Serves one client session on its own daemon thread. The owning QAdapter hands in raw packets
 * through addCopyToRcv, and run takes them in arrival order, parses each into MSG_M1REMOTE and
 * lets dispatch answer through the adapter. Method "01" opens at most one queue per session, a
 * reader (qsource) or a writer (qtarget) as bIsReader records. Most later methods act only when
 * that side is open. Reads are marked by "02" and committed by "04". Writes are logged per
 * session, so a resent message with the same 20-byte id is acknowledged without a second write.
 */
package com.rentavo.m1.remote;

import com.rentavo.m1.frwx.xconn.XMessage;
import com.rentavo.m1.frwx.xconn.XSource;
import com.rentavo.m1.frwx.xconn.XTarget;
import com.rentavo.m1.frwx.xconn.target.FileQSource;
import com.rentavo.m1.frwx.xconn.target.FileQTarget;
import com.rentavo.m1.frwx.xconn.target.IPCSource;
import com.rentavo.m1.frwx.xconn.target.IPCTarget;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class QSessionThread extends Thread {

	ArrayList<byte[]> packetsToRcv = new ArrayList<byte[]>();
	boolean bProceed = true;
	QAdapter adapter = null;
	XSource qsource = null;
	XTarget qtarget = null;
	boolean bIsReader=true;
	QTransactionLog tlog = new QTransactionLog();
	String downloadRoot="/data";
	
	QSessionThread(QAdapter adapter) {
		this.adapter = adapter;
		setDaemon(true);
		downloadRoot=System.getProperty("m1.downloadRoot", downloadRoot);
	}

	
	public boolean getProceed() {
		return bProceed;
	}

	/**
	 * The slice is copied because the caller may reuse its array once this returns. notify wakes
	 * run if it is waiting in getToRcv. Returns the queue length after the add.
	 */
	int addCopyToRcv(byte[] data, int start, int length) {
		synchronized (packetsToRcv) {
			byte copy[] = new byte[length];
			System.arraycopy(data, start, copy, 0, length);
			packetsToRcv.add(copy);
			packetsToRcv.notify();
			return packetsToRcv.size();
		}
	}

	/**
	 * A single wait of at most 500 ms, then null if the queue is still empty. This lets run
	 * recheck bProceed at least that often.
	 */
	synchronized byte[] getToRcv() {
		synchronized (packetsToRcv) {
			if(packetsToRcv.size()==0){
				try {
					packetsToRcv.wait(500);
				} catch (InterruptedException e) {
				}
			}
			if(packetsToRcv.size()==0){
				return null;
			}
			return packetsToRcv.remove(0);
		}
	}

	/**
	 * Gives run about a second to finish, sleeping in 300 ms steps. It interrupts after the fourth
	 * step, when 1200 ms has passed (more than 1000). Only the queue side named by bIsReader is
	 * closed, and then the log.
	 */
	public void endSession() {
		bProceed = false;
		long t = System.currentTimeMillis();
		while (isAlive()) {
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			adapter.INFO("wait end..session thread");
			if (System.currentTimeMillis() - t > 1000) {
				interrupt();
				break;
			}
		}
		if (bIsReader && qsource != null) {
			qsource.close();
			qsource = null;
		}
		if (!bIsReader && qtarget != null) {
			qtarget.close();
			qtarget = null;
		}
		if (tlog != null) {
			tlog.close();
		}
	}

	@Override
	public void run() {
		while (bProceed) { 
			byte[] dataRcv = getToRcv();
			if (dataRcv == null) {
				continue;
			}
			// msgOut starts as a copy of the request header, so replies echo its fields. dispatch
			// always replaces the return value.
			MSG_M1REMOTE msg = new MSG_M1REMOTE();
			MSG_M1REMOTE msgOut = new MSG_M1REMOTE();
			msg.fromMessage(dataRcv, 0);
			adapter.DEBUG("\n IN<<<<"+msg.getSummary());
			
			msgOut.fromMessage(dataRcv, 0);
			msgOut.setReturnValue("-99");
			dispatch(msg, msgOut, dataRcv);
		}
		adapter.INFO("Session closed ");
	}

	/**
	 * A header-only reply: rval is the return value, no parameters are sent, and the telegram
	 * length is fixed at "256".
	 */
	private int sendReturn(int rval, MSG_M1REMOTE msgOut) {
		byte[] dataSend = new byte[msgOut.getSize() ];
		msgOut.setReturnValue("" + rval);
		msgOut.setParamCount("0");
		msgOut.setTelgrmLen("256");
		msgOut.toMessage(dataSend, 0);
		
				adapter.DEBUG("\n OUT 256 <<<<"+msgOut.getSummary());
				adapter.sendMessage(dataSend, 0, dataSend.length, true);
				return 0;
	}
	private int sendReturn(byte[]buf,int start,int length){
		adapter.sendMessage(buf, start, length, true);
		return 0;
		
	}
	/**
	 * Canonical paths resolve "." and "..", and walking up the parents must reach downloadRoot
	 * itself. With root /data, /data/../etc/x becomes /etc/x and fails. /database/x passes the
	 * startsWith test in dispatch but fails here. An IOException counts as outside.
	 */
	private boolean isUnderDownloadRoot(String freq){
		try {
			File root = new File(downloadRoot).getCanonicalFile();
			for (File p = new File(freq).getCanonicalFile(); p != null; p = p.getParentFile()) {
				if (p.equals(root)) {
					return true;
				}
			}
		} catch (IOException e) {
			adapter.ERROR("경로 확인 오류 ."+freq, e);
		}
		return false;
	}
	private int dispatch(MSG_M1REMOTE msg, MSG_M1REMOTE msgOut,byte[] dataRcv) {
		
		adapter.DEBUG("DISPATCH FOR METHOD "+String.format("ID=%s bIsReader=%s", 
				msg.getMothodID(),""+bIsReader,(qsource!=null))
				);
		if (msg.getMothodID().equals("01")) { 
			// OPEN: only one queue per session

			if (qsource != null || qtarget != null) {
				return -98;
			}
			// For "01": param1 is the queue type, param2 the queue name (also used as the thread
			// name), param3 the role and param4 the session id.
			this.setName(msg.getParam2().trim()); 
			String clientip=adapter.sc.socket().getInetAddress().getHostAddress();
			
			String qtype = msg.getParam1().trim();
			String role = msg.getParam3().trim();
			String qname = msg.getParam2().trim();
			String sessionid = msg.getParam4().trim();
			QClientAPI.M1URL url = new QClientAPI.M1URL();
			url.parse(sessionid, "m1://LOCAL:0/" + qtype + "/" + qname + "/" + role);
			// The URL is parsed only to derive the transaction file name, and the client address
			// is added to it. A negative open result is sent back, and no queue is opened.
			int t = tlog.open(url.getTransactionFileName() + "-"  + clientip + ".tlog");
			if (t < 0) {
				return sendReturn(t, msgOut);
			}
			// Type "m" uses IPC queues and any other type uses file queues. Role "read" opens a
			// source, and any other role opens a target.
			if (qtype.equals("m")) {
				if (role.equals("read")) {
					// getSource
					bIsReader=true;
					qsource = new IPCSource();
					qsource.init( qname);
					int r=qsource.open(qsource.getTimeout());
					// recover
					if(qsource.readMarkedCount()>0){
						qsource.readRollback();											
					}
					return sendReturn(r, msgOut);
				} else {
					// getTarget
					bIsReader=false;
						qtarget = new IPCTarget();
						qtarget.init(qname);
						
					int r= qtarget.open(qtarget.getTimeout());	
					return sendReturn(r, msgOut);
				}
			} else { // 실제 파일큐처리
				if (role.equals("read")) {
					
					bIsReader=true;
					qsource = new FileQSource();
					qsource.init(qname);
					int r= qsource.open(qsource.getTimeout());
					
					return sendReturn(r, msgOut);
				} else {				
					bIsReader=false;
						qtarget = new FileQTarget();
						qtarget.init( qname.trim());
						
					int r= qtarget.open(qtarget.getTimeout());	
					return sendReturn(r, msgOut);
				}
			}

		}else if (bIsReader && qsource != null && msg.getMothodID().equals("02")) {
			// READ qsource
			// try mark
			int c = qsource.readMark(1,qsource.getTimeout());
			adapter.DEBUG("readMark " + c);
			if (c <= 0) {
				// When a file queue is empty, its 0 reply is delayed by 500 ms.
				if(c==0 && (qsource instanceof FileQSource)){
										try {
											Thread.sleep(500);
										} catch (InterruptedException e) {
										}

				}
				return sendReturn(c, msgOut);
			} else {
				// The payload is read in right after the header slot, so one array holds the whole
				// reply. Both the return value and the telegram length come from r, the number of
				// bytes read.
				byte[] buf = new byte[msgOut.getSize()+qsource.getMsgMax()];
				int r = qsource.readMarked(0, buf, msgOut.getSize(), buf.length-msgOut.getSize());
				if (r < 0) {
					return sendReturn(r, msgOut);
				} else {
					msgOut.setReturnValue("" + r);
					msgOut.setTelgrmLen("" + (msgOut.getSize()+r));
					msgOut.toMessage(buf, 0);
					adapter.DEBUG("\n OUT<<<<"+msgOut.getSummary() +"\n" + new String(buf, 0, msgOut.getSize()+r));
					return sendReturn(buf,0,msgOut.getSize()+r);
				}
			}
		}else if (  msg.getMothodID().equals("13")) {
			//TOUCH
			if(bIsReader && qsource!=null){
				return sendReturn(qsource.touch(),msgOut);
			}else if(!bIsReader && qtarget!=null){
                if(qtarget instanceof IPCTarget){
					return sendReturn(((IPCTarget)qtarget).touch(),msgOut);
                }else{
                   return sendReturn(0,msgOut);	
                }
			}else{
					return sendReturn(-18,msgOut);
			}	
	}else if (bIsReader && qsource != null && msg.getMothodID().equals("04")) {
			// Commits one marked message, the step that follows a successful "02".
			int c = qsource.readCommit(1,false);
			return sendReturn(c, msgOut);
	} else if (bIsReader && qsource != null && msg.getMothodID().equals("14")) {
		// DOWNLOAD a file below downloadRoot
		String freq = msg.getParam1().trim();
		// Both the prefix test and the canonical check must pass, or the reply is -100.
		if(! freq.startsWith(downloadRoot) || ! isUnderDownloadRoot(freq)){
			return sendReturn(-100,msgOut);	
		}
		
		int szSize=256;
		byte[] dataSend = new byte[msgOut.getSize()];
		msgOut.setReturnValue("0");
		FileInputStream fin=null;
		try {
			 fin=new FileInputStream(freq);
			 // The announced length counts 256 for the header plus available(). The body then
			 // follows in chunks no larger than the header-sized buffer.
			 szSize+=fin.available();
			 msgOut.setTelgrmLen(""+szSize);
			 msgOut.setParamCount("00");
			 msgOut.toMessage(dataSend, 0);
				adapter.DEBUG("\n OUT "+szSize+" <<<<"+msgOut.getSummary());
				adapter.sendMessage(dataSend, 0, dataSend.length, true);
				while(fin.available()>0){
					int rbytes=fin.read(dataSend);
					adapter.sendMessage(dataSend, 0, rbytes, false);
				}
			 fin.close();fin=null;
		} catch (FileNotFoundException e) {
			adapter.ERROR("파일을 찾을 수 없음."+freq, e);
			sendReturn(-101,msgOut);
		} catch (IOException e) {
			adapter.ERROR("파일 입출력 오류 ."+freq, e);
			sendReturn(-102,msgOut);
		}finally{
			if(fin != null){
				try {
					fin.close();
					fin=null;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return 0;
		
		
	}else if (!bIsReader && qtarget != null && msg.getMothodID().equals("08")) {

			// WRITE qtarget
			int datSz = Integer.parseInt(msg.getTelgrmLen().trim())
					- msg.getSize();
			if (datSz > 0) {
				XMessage xmsg = new XMessage();
				if(qtarget instanceof FileQTarget){
					xmsg.selectKeyIndex = 0;
					xmsg.src= dataRcv;
					xmsg.srcStart = msg.getSize();
					xmsg.srcLength =datSz;		
					
					
				}else{					
					xmsg.selectKeyIndex = 0;
					xmsg.mapped= dataRcv;
					xmsg.mapStart=msg.getSize();
					xmsg.mapLength=datSz;		
				} 
				// The first 20 payload bytes are the message id. If it equals the last id written,
				// the message was already stored, so 0 is replied without writing. Only the most
				// recent id is kept.
				String newMsgid=new String(dataRcv,msg.getSize(),20);
				if(newMsgid.equals(tlog.msgIdRemembered)){
					System.out.println(" 중복 "+newMsgid+" at "+tlog.qtFileName);
					msgOut.setTelgrmLen(""+msgOut.getSize() );
					return sendReturn(0, msgOut);
				}
				int r = qtarget.writeMark(xmsg,qtarget.getTimeout());
				if (r >= 0) {
					// Only a successful mark is logged and committed. The whole packet, header
					// included, goes to the log.
					tlog.remember(dataRcv, 0, datSz+msg.getSize());
					tlog.msgIdRemembered=newMsgid;
					qtarget.writeCommit();

				}
				msgOut.setTelgrmLen(""+msgOut.getSize() );
				return sendReturn( r,msgOut);
			} else {
				return sendReturn(-222, msgOut);
			}
 
		} else {
			// Unknown methods, and methods sent before the matching queue side is open, get -97.
			return sendReturn(-97, msgOut);
		}
	}

}
