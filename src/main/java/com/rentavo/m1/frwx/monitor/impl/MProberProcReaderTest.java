/*
 * Test prober whose value ignores the bound channel and follows a call counter.
 */
package com.rentavo.m1.frwx.monitor.impl;

import com.rentavo.m1.frwx.monitor.MProber;
import com.rentavo.m1.ipc.IPCFunctions;

public class MProberProcReaderTest implements MProber
{
	int channel=-1;
	String name = "Unknown" ;

	int cnt = 0 ;
	@Override
    public float getValue()
	{
		// Because the counter is raised first, calls 1 to 9 give 0, calls 10 to 19 give 1, and
		// call 20 gives 0 again.
		cnt ++ ;
		// alternates between 0 and 1 every 10 calls
		return cnt % 20 / 10 ;
	}

	@Override
    public boolean bind(String nodeName, int subChnnel, String uri)
	{
		channel = IPCFunctions.channelByName(nodeName);
		this.name = nodeName ;
		return false;
	}
}
