/*
 * FIFO hand-off: post appends an object and wakes one waiter. lock removes the oldest object,
 * waiting once for up to timeout ms and returning null if the queue is still empty.
 */
package com.rentavo.m1.util;

import java.util.ArrayList;

public class SemaphoreQ 
{
	ArrayList queue = new ArrayList();
	static public final Object NULLOBJECT = new Object();

	public SemaphoreQ(boolean init_status) 
	{
		// The seeded NULLOBJECT makes the first lock return at once; callers spot it by identity.
		if(init_status) queue.add(NULLOBJECT);
	}
		
	public synchronized void 	post(Object o) 		{ queue.add(o); notify(); }

	public synchronized Object lock(int timeout) 	throws InterruptedException 
	{
		if(queue.size() == 0)
		{
			wait(timeout);
			if(queue.size() == 0) 
				return null;
			else {
				Object o = queue.remove(0);
				return o;
			}
		}
		Object o = queue.remove(0);
		return o;
	}
}
