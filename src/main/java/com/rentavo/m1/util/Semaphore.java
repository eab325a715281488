/*
 * Counting semaphore with ten independent counters chosen by index; the methods without an index
 * use counter 0.
 */
package com.rentavo.m1.util;

public class Semaphore 
{
	
	public Semaphore(boolean init_status) 
	{
		this.status_count[0] = init_status ? 1 : 0;
	}
		
	public synchronized void 	post() 		{ post(0); };
	/**
	 * Clearing the flag keeps waiters woken by a real post from being reported as -2.
	 */
	public synchronized void 	post(int idx) { bPostOnly = false; status_count[idx]++; notifyAll(); };
	
	boolean bPostOnly =false;
	/**
	 * Wakes one waiter without adding a count, so that waiter returns -2.
	 */
	public synchronized void 	postOnly() 		{ 
			bPostOnly = true;
			notify(); 
		};

	public synchronized int lock(int timeout) 	throws InterruptedException { return lock(timeout,0); };
	/**
	 * Waits at most once, for timeout ms (0 waits until notified). Returns -1 or -2 if the counter
	 * is still empty, else the remaining count: a count of 3 returns 2, and 0 still means success.
	 */
	public synchronized int lock(int timeout,int idx) throws InterruptedException {
		if(status_count[idx] <= 0)
		{
			wait(timeout);
			if(status_count[idx] <= 0) return bPostOnly ? -2 : -1;
		}
		status_count[idx]--;
		
		return status_count[idx];
	}

	public synchronized int tryLock() 		 { return tryLock(0); };
	public synchronized int tryLock(int idx) {
		if(status_count[idx] <= 0) return -1;
		status_count[idx]--;

		return status_count[idx];
	}
	
	private int status_count[] = new int[10];
	
}
