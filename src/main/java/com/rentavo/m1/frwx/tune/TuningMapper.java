/*
 * Pass-through mapper. mapMessage points the mapped fields at the source buffer, start and length,
 * and zeroes the error code and message type. initialize ignores its definition file and returns
 * true.
 */
package com.rentavo.m1.frwx.tune;

import com.rentavo.m1.frwx.xconn.XMessage;
import com.rentavo.m1.frwx.xconn.XMessageMapper;

public class TuningMapper implements XMessageMapper
{

	public boolean initialize(String defFile)
	{
		return(true);
	}
	public boolean mapMessage(XMessage msg)
	{
		msg.mapped=msg.src;
		msg.mapStart=msg.srcStart;
		msg.mapLength=msg.srcLength;
		msg.errCode=0;
		msg.msgType=0;
		return(true);
	}
	public void endMessage(XMessage msg)
	{
		
	}


}
