/*
 * Starts a socket reporter process. main takes a group name, host and port from the arguments,
 * then sets up logging and the group's class properties and opens a file-backed source queue. It
 * then starts a configurable number of selector threads, and all of them share one context holding
 * the source, host and port. Each selector creates its connection handlers through
 * newSocketHandler. An instance of this class is registered as the JVM shutdown hook, and its run
 * shuts down the threads listed in selectThreads.
 */
package com.rentavo.m1.eai.process;

import com.rentavo.m1.eai.adapter.SocketHandlerNio;
import com.rentavo.m1.eai.adapter.SocketSelectorThread;
import com.rentavo.m1.frwx.xconn.XSource;
import com.rentavo.m1.frwx.xconn.target.FileQSource;
import com.rentavo.m1.ipc.NonstopQ;
import com.rentavo.m1.remote.QAdapter;
import com.rentavo.m1.util.ClassProperties;
import com.rentavo.m1.util.Log4jConf;

import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class EAIReporterNio extends Thread {

	static ClassProperties				props 					= null;

	static String						patAccept				= "*";
	static String						patReject				= "*";

	static NonstopQ 					nstpQ					= null;
	static Selector						selector				= null;

	/**
	 * Filled by main and read by the shutdown hook in run, so a selector thread that is not added
	 * here is not shut down by the hook.
	 */
	static ArrayList<SocketSelectorThread> selectThreads		= new ArrayList<SocketSelectorThread>();

	static class EAIReporterSelector extends SocketSelectorThread {

		@Override
		protected
		SocketHandlerNio newSocketHandler(String tag) {

			// Returns a QAdapter when m1.NioReporterClass is unset. If it is set but the class cannot be
			// instantiated, the JVM exits with status -1.
			String hClsNm = System.getProperty("m1.NioReporterClass");
			SocketHandlerNio sockhdlr = null;

			if (hClsNm != null) {
				try {
					// Reflection needs a public no-argument constructor, and the cast requires the
					// named class to be a SocketHandlerNio.
					sockhdlr = (SocketHandlerNio) Class.forName(hClsNm).newInstance();
				} catch (InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
				if (sockhdlr == null)
					System.exit(-1);
			} else
				sockhdlr = new QAdapter();

			return sockhdlr;
		}

	}

	public void run() {

		Iterator<SocketSelectorThread> itor = selectThreads.iterator();
		while (itor.hasNext()) {
			itor.next().shutdown();
		}
		System.out.println("SHUTDOWN BY SYSTEM SIGNAL");
		super.run();
	}

	public static void main(String[] args) {

		String m_gname 	= (args.length > 0) ? args[0] : "noname";
		String m_host	= (args.length > 1) ? args[1] : "noname";
		// Arguments are positional. Missing ones default to "noname", "noname" and 8800, and a
		// non-numeric port throws NumberFormatException before logging is configured.
		int    m_port	= (args.length > 2) ? Integer.parseInt(args[2]) : 8800;

		Log4jConf.config(m_gname);

		Logger log = org.apache.log4j.Logger.getLogger(m_gname);
		log.info("LOGGER INITIALIZED as "+log.getClass().getName()+"["+m_gname+"]");
		Enumeration eapps = log.getAllAppenders();
		while (eapps.hasMoreElements()) {
			Object  app = eapps.nextElement();
			log.info("LOGGER APPENDER as "+app.getClass().getName()+"["+m_gname+"]");
		}

		ClassProperties props = new ClassProperties(EAIReporterNio.class.getName(),m_gname);
		int maxSelectors = props.getProperty("MaxSelectors", 1);
		String	 qnmSnd    = props.getProperty("queueSend", "");

		// The hook is registered before the source is opened, so on the early return below it
		// still runs, finding an empty thread list.
		Runtime.getRuntime().addShutdownHook(new EAIReporterNio());

		System.out.println("STARTING... "+m_gname+" "+m_port+" "+">>>>>");

		XSource source = null;

		source = new FileQSource();
		source.init(qnmSnd);
		if (source.open(source.getTimeout()) < 0) {
			System.out.println("OPEN SOURCE QUEUE... "+qnmSnd+ " error! ");
			return;
		}

		Dictionary<String,Object> ctx = new Hashtable<String,Object>();

		ctx.put("source", 	source);
		ctx.put("host", 	m_host);
		ctx.put("port", 	Integer.valueOf(m_port));


		// Each selector is tagged group#index, so MaxSelectors 2 with group g1 gives "g1#0" and
		// "g1#1". Every selector receives the same ctx, so they all share the one source object.
		for (int s=0;s<maxSelectors;s++) {
			SocketSelectorThread sst = new EAIReporterSelector();
			sst.config(m_gname+ "#"+s,ctx);
			selectThreads.add(sst);
		}

		for (int i=0;i<selectThreads.size();i++) {
			selectThreads.get(i).start();
		}

		// Keeps main from returning. An interrupt only prints its stack trace and the loop goes on
		// sleeping.
		while (true) {
			try {
				EAIReporterNio.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

	}
}
