/*
 * Represents one alert recipient, configured from the daemon's shared properties under
 * "m1.receiver[name]": an address, active time windows, and an alerter class loaded by name.
 * MqMonitor.alert calls isWorkingTime and then alerted, which passes this receiver and the monitor
 * to the alerter. config must run first, because alerter starts out null.
 */
package com.rentavo.m1.frwx.monitor;

import com.rentavo.m1.frwx.monitor.impl.MAlerterSMS;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

public class MReceiver
{
	Properties props = MonitorDaemon.getProperties();
	String mName = "Unknown";
	ArrayList<CrontabSyntax> timesOn = new ArrayList<CrontabSyntax>();;
	ArrayList<CrontabSyntax> timesOff = new ArrayList<CrontabSyntax>();;
	MAlerter alerter = null;
	String address = "";
	/**
	 * Returns true when any valid timesOn spec matches the current second and no valid timesOff
	 * spec does. Invalid specs are skipped, so a list holding only invalid specs never opens the
	 * window.
	 */
	public boolean isWorkingTime()
	{
		Iterator<CrontabSyntax> itr = timesOn.iterator();
		long tnow = System.currentTimeMillis();
		boolean wt = false;
		while(itr.hasNext())
		{
			CrontabSyntax cs = itr.next();
			if(!cs.isValidSyntax())
					continue;
			if(!cs.check(tnow/1000))
				continue;
			wt = true;
			break;
		}
		if(wt)
		{
			itr = timesOff.iterator();
			while(itr.hasNext())
			{
				CrontabSyntax cs = itr.next();
				if(!cs.isValidSyntax())
						continue;
				if(!cs.check(tnow/1000))
					continue;
				wt = false;
				break;
			}
		}
		return wt;
	}
	
	public String getAddress()
	{
		return address;
	}
	
	public boolean alerted(MqMonitor m)
	{
		return alerter.alert(this, m);
	}
	
	/**
	 * timesOn and timesOff are cron specs separated by '|'. The default timesOn, "* * * * * *",
	 * matches every second. Calling config again appends to both lists. The alerter class comes
	 * from ".alerter" (default MAlerterSMS) and receives nodeUri. The method returns false when
	 * the class cannot be instantiated.
	 */
	public boolean config(String name, int subChnnel, String uri)
	{
		String pk = "m1.receiver["+name+"]";
		this.mName = name;
		address = props.getProperty(pk+".address", "").trim();
		
		String wts = props.getProperty(pk+".timesOn", "* * * * * *").trim();
				for(String wt : wts.split("\\|"))
				{
					wt = wt.trim();
					if(wt.equals(""))
						continue;
					timesOn.add(new CrontabSyntax(wt));					
				}
		
		wts = props.getProperty(pk+".timesOff", "").trim();
		for(String wt : wts.split("\\|"))
		{
			wt = wt.trim();
			if(wt.equals(""))
				continue;
			timesOff.add(new CrontabSyntax(wt));					
		}
				
		
		String turi = props.getProperty(pk+".nodeUri", "Q://QNAME/process/reader"); 
		String tcls = props.getProperty(pk+".alerter", MAlerterSMS.class.getName()); 

		try
		{
			alerter = (MAlerter) Class.forName(tcls).newInstance();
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
		if(alerter != null)
			alerter.config(name, 0, turi);
		return (alerter != null);
	}
	
	
	public String getName()
	{
		return mName;
	}
}
