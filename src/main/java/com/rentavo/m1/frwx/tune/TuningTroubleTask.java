/*
 * Test task that simulates a slow stretch. Calls 21 through 39 of doTask each sleep 50 ms, every
 * other call returns at once, and every call returns 50. init, close and idle only log, and idle
 * includes the current call count.
 */
package com.rentavo.m1.frwx.tune;

import com.rentavo.m1.frwx.task.AbstractTask;

public class TuningTroubleTask extends AbstractTask
{
	long taskSerial=0;
	public TuningTroubleTask(String tag)
	{
		super(tag);
	}

	@Override
	public void init()
	{
		this.INFO(" Task init.");
	}

	@Override
	public void close()
	{
		this.INFO(" Task close.");
	}

	@Override
	public int doTask()
	{
		this.taskSerial++;
		long sleep=0;
		
		if ( taskSerial > 20 && taskSerial < 40)
		{
			sleep=50;
		}
		
		if ( sleep > 0 )
		{
			try { Thread.sleep(sleep); } catch ( Exception e1) {}
		}		
			
		return(50);

	}

	@Override
	public int idle(long t)
	{
		this.INFO(" Task idle...at taskSerial="+taskSerial);
		return 0;
	}

}
