/*
 * Starts a two-way queue bridge from the settings stored under a configuration tag. It first
 * builds a map from four-character service IDs to queue names and starts an ActiveShareServer that
 * writes records received on the server port into those queues. It then starts two
 * ActiveShareSender threads for each remote URI: one forwards the lsnrSendQ queue with kind "00",
 * the other the xcnSendQ queue with kind "10". A bad remoteQs entry ends main with a message
 * before the server starts; bad client settings after that call System.exit.
 */
package com.rentavo.m1.activeshare;

import com.rentavo.m1.util.ClassProperties;
import com.rentavo.m1.util.Log4jConf;

import java.net.ServerSocket;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class ActiveShareAgent extends Thread {
	static ClassProperties props = null;
	static Logger log = null;

	/**
	 * Body of the shutdown hook: the JVM runs it once when it terminates, so it only prints the
	 * notice.
	 */
	public void run() {
		System.out.println("SHUTDOWN BY SYSTEM SIGNAL");

		super.run();
	}

	/**
	 * 
	 * @param args  args[0] = configuration tag
	 *                  
	 */
	public static void main(String[] args) {
		// Registered before any configuration is read, so even an early exit prints the shutdown
		// notice.
		Runtime.getRuntime().addShutdownHook( new ActiveShareAgent() );

		int portInfo = 8081; 
		ServerSocket serverSocket = null;
				
		String configTag = (args.length > 0) ? args[0] : null;
		Log4jConf.config(configTag);
		log = Logger.getLogger(ActiveShareAgent.class.getName());

		props = new  ClassProperties("com.rentavo.m1.eai.adapter.ActiveShareAgent",configTag);
		// The default of 8081 is kept unless serverPort is set.
		portInfo = props.getProperty("serverPort",portInfo);
		
		// SERVER 
		String remoteQs4fWrite[] = props.getProperty("remoteQs", "").split(",");
		// Only the first entry is checked here; the loop below checks every entry again.
		if (remoteQs4fWrite.length < 1 || remoteQs4fWrite[0].trim().equals("") || remoteQs4fWrite[0].split("/").length != 3) {
			System.out.println("Remote Q NOT-SPECIFIED...com.rentavo.m1.eai.adapter.ActiveShareAgent[" + configTag + "].remoteQs= Qname/index/serviceId");
			return;
		}		
		HashMap<String,String> qMapping = new HashMap<String,String>(10);
		
		for(String remoteQ:remoteQs4fWrite) {
			// *** Q NAME Format => QNAME/TypeIndex/ServiceID
			if ( remoteQ.split("/").length != 3) {
				System.out.println("Remote Q Uncorrected!!!....." + remoteQ);
				return;
			}
			int lPos = remoteQ.lastIndexOf("/");
			
			// The service ID is the four characters after the last slash, and the key maps to the
			// part before it, e.g. "QA/3/AB12" gives key "AB12" and value "QA/3"; a repeated
			// service ID overwrites the earlier entry.
			String serviceID = remoteQ.substring(lPos + 1 , lPos+5);
			qMapping.put(serviceID,remoteQ.substring(0,lPos));		
		}

		ActiveShareServer s = new ActiveShareServer(portInfo,qMapping);		
		s.setName("ActiveShareServer");
		// init() opens the write queues and binds the port, so it must run before start().
		s.init();
		s.start();

		//
		//******* CLIENT
		String lsnrSendQ;
		String xcnSendQ;
		String hostNo;
		
		// Comma-separated URIs; each one supplies the host and port of one remote server.
		String[] connectionInfo =  props.getProperty("connectionInfo", "").split(",");
		if(connectionInfo == null || connectionInfo.length < 1 || connectionInfo[0].trim().equals("")) {
			System.out.println(" no Connnect Info " + " [" + configTag + "].connectionInfo"  );	
			System.exit(-1);			
			return;
		}
		
		lsnrSendQ = props.getProperty("lsnrSendQ", null);
		xcnSendQ = props.getProperty("xcnSendQ", null);
		hostNo = props.getProperty("hostNo", null);
		// Each send queue must be written as exactly name/index, with a single slash.
		if (lsnrSendQ == null || xcnSendQ == null || lsnrSendQ.split("/").length != 2 || xcnSendQ.split("/").length != 2) {
			System.out.println(" no Send Q Info " + " [" + configTag + "].lsnrSendQ/xcnSendQ" );	
			System.exit(-1);
			return;
		}
		// hostNo must be exactly two characters because it is embedded at a fixed position in the
		// handshake.
		if (hostNo == null || hostNo.length() != 2 ) {
			System.out.println(" no Host No " + " [" + configTag + "].hostNo=......" );	
			System.exit(-1);
			return;
		}
		
		// Numbers the thread names per endpoint; a URI that fails to parse is skipped without
		// using up a number.
		int i = 1;
		for(String c:connectionInfo) {
			try {
				URI u = new URI(c);
				// The kind's first character sets the record size the peers exchange (33 bytes for
				// "0", 45 otherwise).
				ActiveShareSender  w = new ActiveShareSender(u,configTag,lsnrSendQ,"00",hostNo);
				Thread t = new Thread(w);
				t.setName("LSNRQSENDER_" + i);
				t.start();			
				
				w = new ActiveShareSender(u,configTag,xcnSendQ,"10",hostNo);
				t = new Thread(w);
				t.setName("XCNQSENDER_" + i);
				t.start();			
				i++;
				
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
					
		}		
	}
}
