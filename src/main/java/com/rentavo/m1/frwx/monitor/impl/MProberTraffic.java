/*
 * Reports traffic per polling interval as the growth of the channel's gcount since the previous
 * call. bind looks the channel up by the node name before its first dot.
 */
package com.rentavo.m1.frwx.monitor.impl;

import com.rentavo.m1.frwx.monitor.MProber;
import com.rentavo.m1.ipc.IPCFunctions;

public class MProberTraffic implements MProber
{
	int channel=-1;
	String name = "Unknown" ;
	long lastGcount = 0 ;

	@Override
    public float getValue()
	{
		long nowGcount = IPCFunctions.gcount(channel);
		// The first call measures from zero, so it returns the whole count. Later readings of 100
		// then 130 give 30.
		long v = nowGcount-lastGcount ;
		lastGcount = nowGcount ;
		return (float)v ; 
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
