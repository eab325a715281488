/*
 * Writes messages to one channel opened in write mode, wrapping each IPCFunctions write, mark,
 * buffer, commit and rollback native with a check that returns ESMS_NOTOPEN while the inherited
 * _channel is negative. The wrapping methods are synchronized on the writer. The write, writeBuf,
 * writeMark and writeWait4N paths record whether their last result was ESMS_TIMEOUT, and writable
 * combines that flag with the channel's stat() to report a full queue.
 */
package com.rentavo.m1.ipc;

public class IPCWriter extends IPCActor {

	/**
	 * True only when the most recent write, writeBuf, writeMark or writeWait4N call returned
	 * ESMS_TIMEOUT; any other result, including other errors, clears it, while commits, rollbacks
	 * and writeMarkAt leave it unchanged.
	 */
	boolean mTimeouted = false;
	public IPCWriter(String cname) 
	{
        super(cname, IPCFunctions.OPEN_WRITE);
  
    }

    /**
     * 지정한 TYPE으로 MESSAGE를 쓴다.
     */
    public synchronized int write(int type, byte[] data, int start, int count, int timeoutMillis) {
        
        if (_channel < 0)   return IPCFunctions.ESMS_NOTOPEN;
        
        int r =  IPCFunctions.write(_channel, type, data, start, count, timeoutMillis);
        mTimeouted = (r == IPCFunctions.ESMS_TIMEOUT); 
        return r;
    }

    /**
     * type=-1 message
     */
    public synchronized int write(byte[] data, int start, int count, int timeoutMillis) {

    	// Type -1 form; the typed overload has already set mTimeouted, so the assignment here
    	// stores the same value.
    	int r = write(-1, data, start, count, timeoutMillis);
        mTimeouted = (r == IPCFunctions.ESMS_TIMEOUT); 
        return r;
    }

    public synchronized int writeBuf(int type, byte[] data, int start, int count, int bufnum, int timeoutMillis) {
        
        if (_channel < 0)   return IPCFunctions.ESMS_NOTOPEN;
        
        int r =  IPCFunctions.writeBuf(_channel, type, data, start, count, bufnum, timeoutMillis);
        mTimeouted = (r == IPCFunctions.ESMS_TIMEOUT); 
        return r;
    }

    public synchronized int writeBuf(byte[] data, int start, int count, int bufnum, int timeoutMillis) {
    	int r = writeBuf(-1, data, start, count, bufnum, timeoutMillis);
        mTimeouted = (r == IPCFunctions.ESMS_TIMEOUT); 
        return r;
    }

    public synchronized int writeBufRollback(int bufnum) {
        
        if (_channel < 0)   return IPCFunctions.ESMS_NOTOPEN;
        
        return IPCFunctions.writeBufRollback(_channel, bufnum);
    }

    public synchronized int writeBufCommit(int bufnum) {
        
        if (_channel < 0)   return IPCFunctions.ESMS_NOTOPEN;
        
        return IPCFunctions.writeBufCommit(_channel, bufnum);
    }

    // MARK-THEN-WRITE WITH TYPE
    /**
     * 지정한 TYPE으로 MARK해둠
     */
    public synchronized int writeMark(int type, byte[] data, int start, int count, int timeoutMillis) {
    	if (_channel < 0) return IPCFunctions.ESMS_NOTOPEN;
        int r = IPCFunctions.writeMark(_channel, type, data, start, count, timeoutMillis);
        mTimeouted = (r == IPCFunctions.ESMS_TIMEOUT); 
        return r;
    }
    
    /**
     * 큐에 지정한 개수(n)만큼 메시지가 들어올 때까지 대기
     * @param n
     * @param timeoutMillis
     */
    public synchronized int writeWait4N(int n, int timeoutMillis) {
    	// A timeout while waiting also sets mTimeouted, so writable can report false afterwards
    	// even though nothing was written.
    	if (_channel < 0) return IPCFunctions.ESMS_NOTOPEN;
        int r =  IPCFunctions.writeWait4N(_channel, n, timeoutMillis );
        mTimeouted = (r == IPCFunctions.ESMS_TIMEOUT);
        return r;
    }

    /**
     * type=-1 message
     */
    public synchronized int writeMark(byte[] data, int start, int count, int timeoutMillis) {
    	int r = writeMark(-1, data, start, count, timeoutMillis);
        mTimeouted = (r == IPCFunctions.ESMS_TIMEOUT);
        return r;
    }

    public synchronized int writeMarkAt(int type, byte[] data, int start, int count, int index) {
        
        if (_channel < 0)   return IPCFunctions.ESMS_NOTOPEN;
        
        int r = IPCFunctions.writeMarkAt(_channel, type, data, start, count, index);
        return r;
    }

    public synchronized int writeRollback() {
        
        if (_channel < 0)   return IPCFunctions.ESMS_NOTOPEN;
        
        return IPCFunctions.writeRollback(_channel);
    }

    public synchronized int writeRollbackAll() {
        
        if (_channel < 0)   return IPCFunctions.ESMS_NOTOPEN;
        
        return IPCFunctions.writeRollbackAll(_channel);
    }

    public synchronized int writeCommit() {
        
        if (_channel < 0)   return IPCFunctions.ESMS_NOTOPEN;
        
        return IPCFunctions.writeCommit(_channel);
    }

    public synchronized int writeCommitAll() {
        
        if (_channel < 0)   return IPCFunctions.ESMS_NOTOPEN;
        
        return IPCFunctions.writeCommitAll(_channel);
    }

    public synchronized long resetPCountFor(int idx) {
        
        // The int ESMS_NOTOPEN widens to the long -18 here.
        if (_channel < 0)   return IPCFunctions.ESMS_NOTOPEN;
        
        return IPCFunctions.resetPCountFor(_channel, idx);
    }
    
    public boolean writable()
    {
    	// Both conditions must hold: after a write returned -1 and stat() returns MF_FILL (1) this
    	// reports false, while a timeout with any other stat() result, or a full queue with no
    	// recorded timeout, reports true.
    	if (mTimeouted == true && stat() == IPCFunctions.MF_FILL)
    		return false;
    	else
    		return true;
    }
}
