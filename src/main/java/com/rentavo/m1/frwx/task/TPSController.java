/*
 * Keeps a time-stamped history of counts and reports their per-second rate over a sliding window,
 * which defaults to 30 seconds. addHistory records a count with the current time. getTPS prunes
 * old entries, sums the rest and stores the rate in tpsFinal, which report then prints.
 */
package com.rentavo.m1.frwx.task;

import java.util.ArrayList;
import java.util.Iterator;

public class TPSController
{
	class TPSData
	{
		TPSData(long count)
		{
			this.count=count;
		}
		public long time=System.currentTimeMillis();
		public long count=1;
	};
	ArrayList<TPSData> history=new ArrayList<TPSData>();
	long period=0,tpsFinal=0;
	public TPSController(long period)
	{
		this.period=period;
	}
	public TPSController()
	{
		this.period=30*1000;
	}
	public int addHistory(long count)
	{
		this.history.add(new TPSData(count));
		return( this.history.size());
	}
	
	public long getTPS()
	{
		Iterator<TPSData> itr=history.iterator();
		long tot=0;
		tpsFinal=0;
		long now=System.currentTimeMillis();		
		while (itr.hasNext())
		{
			TPSData d=itr.next();
			// Expired entries are dropped. While the list holds more than 30000 entries, the
			// oldest are also removed until it is back to that size.
			if ( d.time < now-period 
				|| history.size() > (30*1000)
			)
			{
				itr.remove();
				
				
			}
			else
			{
				tot=tot+d.count;
			}
		}
		// For example, a 30000 ms period with a total of 45 gives 45/30 = 1, and a total of 10
		// gives 0, which is then raised to 1.
		tpsFinal=(tot/(period/1000));
		if (tpsFinal==0 && tot !=0)
		{
			tpsFinal=1;
		}
		
		return(tpsFinal);
	}

	
	public String report()
	{
		return("tps="+tpsFinal+" data="+history.size()+(history.size() > 0 ? " first time="+(System.currentTimeMillis()-history.get(0).time) : ""));
	}
	/**
	 * Demo loop that pauses 100 ms whenever the rate exceeds 30 and otherwise adds a random count
	 * from 0 to 59.
	 */
	public static void main(String[] args)
	{
		TPSController tpsc=new TPSController();
		for( int i=0;i<1000*1000;i++)
		{
			if (tpsc.getTPS() > 30)
			{
				try
				{
					System.out.println(" sleep at "+tpsc.report());
					Thread.sleep(100);
					continue;
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			
			long cnt=(long)(Math.random()*60);
			tpsc.addHistory(cnt);
			
		}
	}

}
