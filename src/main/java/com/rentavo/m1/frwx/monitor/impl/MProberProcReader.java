/*
 * Reports whether the process on a named channel is alive, as a float from isAlive on that
 * channel. bind looks the channel up by the node name before its first dot.
 */
package com.rentavo.m1.frwx.monitor.impl;

import com.rentavo.m1.frwx.monitor.MProber;
import com.rentavo.m1.ipc.IPCFunctions;

public class MProberProcReader implements MProber
{
	int channel=-1;
	String name = "Unknown" ;

	@Override
    public float getValue()
	{
		return (float)IPCFunctions.isAlive(channel, 0, 0, 2) ;
	}

	@Override
    public boolean bind(String nodeName, int subChnnel, String uri)
	{
		// For "alpha.reader" the lookup uses "alpha". A negative result is printed as an error and
		// still stored.
		channel = IPCFunctions.channelByName(nodeName.split("\\.")[0]);
		if (channel < 0) System.out.println("ERROR "+nodeName.split("\\.")[0]+" cannel="+channel) ;
		this.name = nodeName ;
		return false;
	}
}
