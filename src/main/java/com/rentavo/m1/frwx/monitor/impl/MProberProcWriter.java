/*
 * Variant of the process reader that passes 1 rather than 0 as the third isAlive argument. bind
 * looks the channel up the same way, by the node name before the first dot.
 */
package com.rentavo.m1.frwx.monitor.impl;

import com.rentavo.m1.ipc.IPCFunctions;

public class MProberProcWriter extends MProberProcReader
{
	int channel=-1;
	String name = "Unknown" ;

	@Override
    public float getValue()
	{
		return (float)IPCFunctions.isAlive(channel, 0, 1, 2) ;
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
