package com.rentavo.m1.frwx.monitor.impl;

import com.rentavo.m1.frwx.monitor.MProber;
import com.rentavo.m1.ipc.IPCFunctions;
import com.rentavo.m1.ipc.LiveStat;

import java.io.IOException;

public class MProberError implements MProber
{
	int channel=-1;
	String name = "Unknown" ;
	long lastValue = 0 ;

	@Override
    public float getValue()
	{
		long nowValue = lastValue ;
		try
		{
			// On failure nowValue keeps the last reading, so the delta is 0.
			nowValue = LiveStat.getLong(channel, 11201, 0) ;
		}
		catch (IOException e)
		{
			e.printStackTrace() ;
		}
		// The delta is current minus previous; readings 5 then 8 give 3.
		long v = nowValue - lastValue ;
		lastValue = nowValue ;
		return (float)v ; 
	}

	@Override
    public boolean bind(String nodeName, int subChnnel, String uri)
	{
		channel = IPCFunctions.channelByName(nodeName);
		this.name = nodeName ;
		return false;
	}
}
