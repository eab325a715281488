/*
 * Background thread that builds MqMonitor objects from properties and polls them. A static block
 * copies a resource bundle into the Properties shared by MqMonitor and MReceiver. The bundle name
 * comes from the system property "<class name>.props" and defaults to m1_monitors. run loads queue
 * monitors before receivers, then loops: each monitor whose time window is open and whose interval
 * has elapsed is probed, and it alerts its receivers when doMonitor returns true. main waits for
 * IPC to be ready before starting the thread.
 */
package com.rentavo.m1.frwx.monitor;

import com.rentavo.m1.ipc.IPCFunctions;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.ResourceBundle;

public class MonitorDaemon extends Thread
{
	/**
	 * Filled once during class initialization, before any monitor or receiver reads it.
	 */
	static Properties props = new Properties();
	
	ArrayList<MqMonitor> monitors = new ArrayList<MqMonitor>();
	
	static
	{
		String propfile = "m1_monitors";
		String p = System.getProperty(MonitorDaemon.class.getName()+".props");
		if(p != null && ! p.equals(""))
			propfile = p;
		
		ResourceBundle bundle = ResourceBundle.getBundle(propfile);
		Enumeration<String> e = bundle.getKeys();
		while(e.hasMoreElements())
		{
			String key = e.nextElement().toString();
			String value = bundle.getString(key);
			props.setProperty(key, value);
		}
	}
	
	public MonitorDaemon()
	{
		// As a daemon thread it does not keep the JVM alive on its own; main joins it so the
		// process keeps running.
		setDaemon(true);
	}
	
	/**
	 * "m1.Q[q].monitors" lists monitor names separated by commas; each becomes an MqMonitor named
	 * "q.name".
	 */
	boolean loadTargetQ(String qnm)
	{
		String pk = "m1.Q["+qnm+"]";
		String mnms = props.getProperty(pk+".monitors", "");
		for(String m : mnms.split(","))
		{
			MqMonitor mm = new MqMonitor();
			mm.config(qnm, m);
			monitors.add(mm);
		}
		return true;
	}

	/**
	 * Each entry in the receiver's ".monitors" list is a regular expression matched against full
	 * monitor names. For example, "orderQ.*" matches "orderQ.depth". One receiver object is shared
	 * by every matching monitor, and a monitor matched by two patterns gets the receiver twice.
	 * Only monitors already loaded are considered.
	 */
	boolean loadReceiver(String rcv)
	{
		String pk = "m1.receiver["+rcv+"]";
		String mnms = props.getProperty(pk+".monitors", "");
		String []ms = mnms.split(",");
		
		MReceiver rcvr = new MReceiver();
		rcvr.config(rcv, 0, "");
		Iterator<MqMonitor> itr = monitors.iterator();
		while(itr.hasNext())
		{
			MqMonitor m = itr.next();
			for(String p : ms)
			{
				if(m.getName().matches(p.trim()))
				{
					System.out.println("ADD " + rcvr.getAddress() + " TO " + m.getName() + " BY " + p);
					m.addReceiver(rcvr);
				}
				else
				{
					System.out.println("IGN " + rcvr.getAddress() + " TO " + m.getName() + " BY " + p);
				}
			}
		}
		return true;
	}
	
	/**
	 * A key such as "m1.Q[orders]" or "m1.receiver[ops]" with the value "on" enables that entry.
	 * All queues are loaded in a first pass so that receivers, in the second pass, can attach to
	 * every monitor.
	 */
	void loadMonitors()
	{
		Enumeration<Object> e = props.keys();
		while(e.hasMoreElements())
		{
			String k = e.nextElement().toString();
			String v = props.getProperty(k);
			if(k.matches("m1.Q\\[.+\\]") && v.equals("on"))
			{
				String qnm = k.substring(k.indexOf("[")+1, k.indexOf("]"));
				loadTargetQ(qnm);
			}
		}
		
		e = props.keys();
		while(e.hasMoreElements())
		{
			String k = e.nextElement().toString();
			String v = props.getProperty(k);
			if(k.matches("m1.receiver\\[.+\\]") && v.equals("on"))
			{
				String rcv = k.substring(k.indexOf("[")+1, k.indexOf("]"));
				loadReceiver(rcv);
			}
		}
	}
	
	@Override
	public void run()
	{
		loadMonitors();
		
		// The working-time check comes first, because for an MqMonitor it also resets the repeat
		// count outside its window. tnow is read once per sweep. With a 1000 ms interval, a
		// monitor is probed once more than 1000 ms have passed, so the 300 ms sleep sets how
		// finely that is detected.
		while(true)
		{
			Iterator<MqMonitor> itr = monitors.iterator();
			long tnow = System.currentTimeMillis();
			
			while(itr.hasNext())
			{
				MqMonitor m = itr.next();
				if(!m.isWorkingTime())
					continue;
				if(tnow-m.lastMonitorTime() <= m.interval())
					continue;
				if(!m.doMonitor())
					continue;
				
				m.alert();
			}
			try
			{
				Thread.sleep(300);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	public static void main(String []args)
	{
		// Polls IPC readiness every 100 ms, then starts the daemon and blocks on it.
		while(! IPCFunctions.initialized())
		{
			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		
		MonitorDaemon md = new MonitorDaemon();
		md.start();
		try
		{
			md.join();
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}

	public static Properties getProperties()
	{
		return props;
	}
}
