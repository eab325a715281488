/*
 * Watches one value for one queue. config reads "m1.monitor[name]" properties, loads a prober by
 * class name and binds it. doMonitor takes a reading and counts consecutive readings above or
 * below the threshold, deciding on or off once the repeat limit is reached. alert passes the event
 * to each receiver that is inside its working time. MonitorDaemon calls isWorkingTime, checks the
 * interval, then calls doMonitor and alert; the counters and mStatPrevious carry over between
 * those calls.
 */
package com.rentavo.m1.frwx.monitor;

import com.rentavo.m1.frwx.monitor.impl.MProberProcReader;
import com.rentavo.m1.util.TimeTool;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

public class MqMonitor
{
	Properties props = MonitorDaemon.getProperties();

	/**
	 * Defaults, replaced when config runs.
	 */
	long mInterval = 1000;
	long mLastMonitored = 0;
	long mRepeatLimit = 5;
	long mRepeatsOn = 0;
	long mRepeatsOff = 0;
	float mThreshold = 0;
	boolean onChange = false;
	String mName = "Unknown";

	MProber node = null;

	/**
	 * Stays STAT_INIT until the first decided state. In onChange mode that first state is only
	 * recorded, not reported.
	 */
	int mStatPrevious = STAT_INIT;
	final static int STAT_INIT = -2;
	final static int STAT_NONE = -1;
	final static int STAT_ON = 1;
	final static int STAT_OFF = 0;
	
	ArrayList<CrontabSyntax> timesOn = new ArrayList<CrontabSyntax>();;
	ArrayList<CrontabSyntax> timesOff = new ArrayList<CrontabSyntax>();;
	ArrayList<MReceiver> receivers = new ArrayList<MReceiver>();
	/**
	 * After config, this holds only digits.
	 */
	private String address = "00000000";
	
	
	/**
	 * A null prober returns false without updating mLastMonitored, so the daemon tries again on
	 * every sweep.
	 */
	public boolean doMonitor()
	{
		boolean isOn = false;
		int stat = STAT_NONE;
		
		if(node == null)
			return isOn;
		
		mLastMonitored = System.currentTimeMillis();
		float v = node.getValue();
		// A threshold of zero or more counts a reading as "on" when it is at or above the
		// threshold.
		if(mThreshold >= 0 )
		{
			if(v >= mThreshold)
			{
				mRepeatsOn++;
				mRepeatsOff = 0;
			}
			else
			{
				mRepeatsOn = 0;
				mRepeatsOff ++;
			}
		}
		else // NEGATIVE
		{
			// A negative threshold flips the test. With threshold -10, a reading of 4 gives -6,
			// which counts as "on", so this mode fires when the value drops below 10.
			v = v + mThreshold;
			if( v < 0 )
			{
				mRepeatsOn++;
				mRepeatsOff = 0;
			}
			else
			{
				mRepeatsOn = 0;
				mRepeatsOff ++;
			}
		}
		// Reaching the limit resets that counter. With the limit at 5, the default mode reports on
		// every fifth consecutive "on" reading. Only one counter can be nonzero, so the order of
		// the two tests is harmless.
		if(mRepeatsOn >= mRepeatLimit)
		{
			mRepeatsOn = 0;
			stat = STAT_ON;
		}
		else if(mRepeatsOff >= mRepeatLimit)
		{
			mRepeatsOff = 0;
			stat = STAT_OFF;
		}
		else
		{
			stat = STAT_NONE;
		}

		// In onChange mode, true is returned only when a decided state differs from the previous
		// one; a move to off is reported too.
		if(onChange)
		{
			if(stat != STAT_NONE)
			{
				if(mStatPrevious == STAT_INIT)
				{
					mStatPrevious = stat;
					return false;
				}
				if(stat != mStatPrevious)
				{
					mStatPrevious = stat;
					return true;
				}
			}
		}
		else
		{
			// The default mode records every decided state but reports only ON.
			if(stat != STAT_NONE)
				mStatPrevious = stat;
			if(stat == STAT_ON)
				return true;
		}
		return false;
	}
	
	/**
	 * A non-numeric interval, threshold or repeat limit makes the parse throw
	 * NumberFormatException out of config. Every non-digit is stripped from the address, so
	 * "12-34" becomes "1234". timesOn and timesOff are handled as in MReceiver.config.
	 */
	public boolean config(String qName, String monitorName)
	{
		String pk = "m1.monitor["+monitorName+"]";
		mInterval = Long.parseLong(props.getProperty(pk+".interval", "1000"));
		mThreshold = Float.parseFloat(props.getProperty(pk+".threshold", "0"));
		mRepeatLimit= Long.parseLong(props.getProperty(pk+".repeatLimit", "5"));
		onChange= Boolean.parseBoolean(props.getProperty(pk+".onChange", "false"));
		address = props.getProperty(pk+".address", "00000000").replaceAll("\\D", ""); 

		mName = qName+"."+monitorName;
		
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
				
		// The prober class comes from ".prober" (default MProberProcReader) and is bound with the
		// full "queue.monitor" name and nodeUri.
		String turi = props.getProperty(pk+".nodeUri", "Q://QNAME/process/reader"); 
		String tcls = props.getProperty(pk+".prober", MProberProcReader.class.getName()); 

		try
		{
			node = (MProber) Class.forName(tcls).newInstance();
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
		if(node != null)
			node.bind(qName+"."+monitorName, 0, turi);
		return (node != null);
	}
	
	public long interval()
	{
		return mInterval;
	}
	public long lastMonitorTime()
	{
		return mLastMonitored;
	}
	public long repeatLimit()
	{
		return mRepeatLimit;
	}
	
	public int addReceiver(MReceiver rcv)
	{
		receivers.add(rcv);
		return 0;
	}

	/**
	 * Uses the same window rule as MReceiver. Outside the window it also clears the "on" count, so
	 * consecutive readings do not carry across windows. The "off" count is not cleared.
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
		if(!wt)
		{
			mRepeatsOn = 0;
		}
		return wt;
	}
	
	
	public String getName()
	{
		return mName;
	}


	public int getStatPrevious()
	{
		return mStatPrevious;
	}


	public void setStatPrevious(int statPrevious)
	{
		mStatPrevious = statPrevious;
	}




	public boolean isOnChange()
	{
		return onChange;
	}




	public void setOnChange(boolean onChange)
	{
		this.onChange = onChange;
	}




	/**
	 * Produces, for example, "q.m(1000ms*5) checked by 0.0".
	 */
	public String getMessage()
	{
		return mName + "("+mInterval + "ms*"+mRepeatLimit+") checked by "+mThreshold;
	}
	
	
	/**
	 * Receivers outside their own working time are skipped. The results of alerted are ignored,
	 * and the method returns 0 on every path.
	 */
	public int alert()
	{
		System.out.println(TimeTool.ymdhms() + " " + this + " alerted ");
		Iterator<MReceiver> itr = receivers.iterator();
		while(itr.hasNext())
		{
			MReceiver r = itr.next();
			if(!r.isWorkingTime())
				continue;
			r.alerted(this);
		}
		return 0;
	}


	public float threshold()
	{
		return mThreshold;
	}


	public String getAddress()
	{
		return address;
	}


	public void setAddress(String address)
	{
		this.address = address;
	}
}
