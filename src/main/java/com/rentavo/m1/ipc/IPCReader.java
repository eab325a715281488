/*
 * Reads messages from one channel opened in read mode; each method returns ESMS_NOTOPEN while the
 * inherited _channel is negative and otherwise forwards to the matching IPCFunctions native. Plain
 * reads and the mark, commit and rollback calls hold the object monitor, readBufClear and
 * readMarkedCount take no lock, and readBuf uses its own ReentrantLock with a bounded wait.
 */
package com.rentavo.m1.ipc;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class IPCReader extends IPCActor {
    /**
     * Guards only readBuf; it is separate from the monitor held by the synchronized methods, so a
     * readBuf call can run alongside them.
     */
    private final ReentrantLock lock = new ReentrantLock();
	public IPCReader(String cname ) 
	{
        super(cname , IPCFunctions.OPEN_READ  );
    }
    /**
     * read data from queue
     */
    public synchronized int read(byte[] data, int start, int count, int timeoutMillis) {
    	
        if (_channel < 0)   return IPCFunctions.ESMS_NOTOPEN;
        
        return IPCFunctions.read(_channel, data, start, count, timeoutMillis, false);
    }
    
    /**
     * Returns bufnum tab characters, e.g. 3 gives three tabs; zero or a negative bufnum gives an
     * empty string.
     */
    String tabs(int bufnum)
    {
    	String ts ="";
    	for (int t=0; t<bufnum; t++)
    	{
    		ts += "\t";
    	}
    	return ts;
    }

    /***
     * Read버퍼를 지정함(use readBuf)
     */
    public int readBuf(byte[] data, int start, int count, int timeoutMillis, int bufnum) {
    	
		int r = 0;
    	try {    		
    		// Waits up to timeoutMillis for the lock and then hands the same timeout to the native
    		// read, so one call can block for about twice timeoutMillis, e.g. roughly 1000 ms for
    		// 500.
    		if (lock.tryLock(timeoutMillis, TimeUnit.MILLISECONDS) == false)
    			return IPCFunctions.ESMS_TIMEOUT;
    		if (_channel < 0) {
    			// The lock is held at this point, so it must be released before this early return.
    			lock.unlock();
    			return IPCFunctions.ESMS_NOTOPEN;
    		}
    		
    		r = IPCFunctions.readBuf(_channel, data, start, count, timeoutMillis, false, bufnum);
    		lock.unlock();
		} catch (InterruptedException e) {
			e.printStackTrace();
			// Restores the interrupt flag cleared by the exception; callers see the interruption
			// as ESMS_TIMEOUT.
			Thread.currentThread().interrupt();
			return IPCFunctions.ESMS_TIMEOUT;
		}
        
        return r;
    }

    public int readBufClear(int bufnum) {
        
        if (_channel < 0)   return IPCFunctions.ESMS_NOTOPEN;
        
        return IPCFunctions.readBufClear(_channel, bufnum);
    }
    
    public synchronized int readMark(int max, int timeoutMillis) {
        
        if (_channel < 0)   return IPCFunctions.ESMS_NOTOPEN;
        
        return IPCFunctions.readMark(_channel, max, timeoutMillis);
    }

    public synchronized int readMarked(int idx, byte[] data, int start, int count) {
        
        if (_channel < 0)   return IPCFunctions.ESMS_NOTOPEN;
        
        return IPCFunctions.readMarked(_channel, idx, data, start, count, false);
    }

    
    public int readMarkedCount() {
        if (_channel < 0)   return IPCFunctions.ESMS_NOTOPEN;
        
        return IPCFunctions.readMarkedCount(_channel);
    }

    
    public synchronized int readRollback() {
        
        if (_channel < 0)   return IPCFunctions.ESMS_NOTOPEN;
        
        return IPCFunctions.readRollback(_channel);
    }

    public synchronized int readCommit(int count) {
        return readCommit(count, false);
    }

    public synchronized int readCommit(int count, boolean iserror) {
        
        if (_channel < 0)   return IPCFunctions.ESMS_NOTOPEN;
        
        return IPCFunctions.readCommit(_channel, count, iserror);
    }
    
    /// 에러코드를 지정한 commit
    public synchronized int readCommit(int count, String errcd) {
        if (_channel < 0)   return IPCFunctions.ESMS_NOTOPEN;
        
        return IPCFunctions.readCommitWithError(_channel, count, errcd);
    }
}
