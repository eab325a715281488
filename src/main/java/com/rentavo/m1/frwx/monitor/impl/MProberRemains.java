/*
 * Reports the channel's current getCount value as an absolute level, not a change since the last
 * call. bind looks the channel up by the node name before its first dot and prints an error when
 * the result is negative.
 */
package com.rentavo.m1.frwx.monitor.impl;

import com.rentavo.m1.frwx.monitor.MProber;
import com.rentavo.m1.ipc.IPCFunctions;

public class MProberRemains implements MProber
{
	int channel=-1;
	String name = "Unknown" ;
	long lastValue = 0 ;

	@Override
    public float getValue()
	{
		long lastValue = IPCFunctions.getCount(channel);
		return (float)lastValue ;
	}

	@Override
    public boolean bind(String nodeName, int subChnnel, String uri)
	{
		channel = IPCFunctions.channelByName(nodeName.split("\\.")[0]);
		if (channel < 0) System.out.println("ERROR "+nodeName+" cannel="+channel) ;
		this.name = nodeName ;
		return false;
	}
}
