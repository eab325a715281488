/*
 * Scheduler whose messages hold the message id as decimal text at the start of the buffer and
 * always report a length of 1024 bytes.
 */
package com.rentavo.m1.frwx.tune;

public class TuningScheduler  extends TuningAbstractScheduler
{
	public TuningScheduler (String tag)
	{
		super(tag);
		
	}
	@Override
	public int fillMessage(long msgid, byte[] buf)
	{
		String sid=""+msgid;
		byte[] bid=sid.getBytes();
		System.arraycopy(bid, 0, buf, 0, bid.length);
		return 1024;
	}
}
