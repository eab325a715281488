/*
 * Reads the config tag, host and port from the command line, sets up logging and class properties
 * for that tag, and starts MailSendThread workers that all share one context holding host and
 * port. The static selectThreads list connects main with the shutdown hook, which reads the list
 * only when the JVM shuts down. main then sleeps forever.
 */
package com.rentavo.m1.mail;

import com.rentavo.m1.ipc.NonstopQ;
import com.rentavo.m1.util.ClassProperties;
import com.rentavo.m1.util.Log4jConf;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Starts the configured number of mail send threads; an instance of this class
 * is registered as a shutdown hook that stops them.
 */
public class MailSend extends Thread {
	private static int BUFFER_SIZE = 1024*10;

	static ClassProperties props = null;
	static String patAccept = "*";
	static String patReject = "*";
	static NonstopQ nstpQ = null;

	@Override
	public void run() {
		// By the time this runs, main has filled the list.
		Iterator<MailSendThread> itor = selectThreads.iterator();
		while(itor.hasNext()) {
			itor.next().pleaseStop();
		}
		System.out.println("SHUTDOWN BY SYSTEM SIGNAL");
		super.run();
	}
	
	static ArrayList<MailSendThread> selectThreads = new ArrayList<MailSendThread>();
	public static void main(String[] args) {
		// Set before any worker starts, so mail code running in the threads sees it.
		System.setProperty("mail.mime.encodefilename", "true");
		
		// Missing arguments fall back to "noname" and port 80; a port that is not numeric throws
		// NumberFormatException.
		String configTag = args.length>0? args[0] : "noname";
		String host = args.length>1? args[1]: "noname";
		int port = args.length >2 ? Integer.parseInt(args[2]) : 80;
		Log4jConf.config(configTag);
		props = new ClassProperties(MailSend.class.getName(), configTag);
		
		// The fallback value 1 is passed along with the key.
		int mxSessions                    = props.getProperty("MaxSessions",1);
		
		Runtime.getRuntime().addShutdownHook(new MailSend());
		System.out.println("STARTING... " + configTag + " >>>>>");
		
		Dictionary<String, Object>ctx = new Hashtable<String, Object>();
		ctx.put("host", host);
		ctx.put("port", port);
		
		for(int session=0; session < mxSessions; session++) {
			MailSendThread xst = new MailSendThread();
			// Each worker gets a name such as "tag#0" or "tag#1", and they all share the same ctx
			// table.
			xst.config(configTag+"#"+session, ctx);
			
			selectThreads.add(xst);
		}
		
		// All workers are configured before any of them starts.
		for(int i=0;i<selectThreads.size();i++) {
			selectThreads.get(i).start();
		}
		
		
		// Keeps main alive; an interrupt is only printed and the loop goes on.
		while(true) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
	}

}
