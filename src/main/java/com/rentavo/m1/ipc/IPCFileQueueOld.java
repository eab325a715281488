/*
 * Writes records to and reads them from a file queue through IPCFunctions, using one channel
 * number and buffer path resolved from the queue name in the constructor. A name such as "A+B+C"
 * spreads plain writes over several channels by a numeric key, and a "name/n" suffix sets the
 * sub-channel passed to every touch. Buffered writes must run as writeBuf, any number of
 * writeBufNext calls, then writeBufCommit or writeBufRollback, all sharing transKeyWrite; finalize
 * rolls back one left open. Write and read calls touch the channel first, with mode 1 for writes
 * and 0 for reads.
 */
package com.rentavo.m1.ipc;

import com.rentavo.m1.util.ClassProperties;

import java.io.File;

/**
 * 큐서비스 라이브러리. filequeuemanager 를 위한 java.
 */

public class IPCFileQueueOld {
	/**
	 * Stays -1 when the name does not resolve; with registered true every channel call then
	 * returns -18.
	 */
	int				_channel	= -1;
	/**
	 * Stays -1 unless the name carries a numeric "/n" suffix.
	 */
	int				_subChannel	= -1;
	ClassProperties	_props		= null;
	private String	mBufPath	= "./buf";
	boolean			registered	= true;	// etc = path이름인 경우 동적으로 등록하는 것을 방지한다.
	/**
	 * Transaction key of the open buffered write; zero means none is open.
	 */
	long			transKeyWrite = 0;
	String			name = "unknown";
	
	/**
	 * Parallel arrays, set only when the name contains '+'; null otherwise.
	 */
	String[]		qdmQueues = null;
	int[]			qdmChannels = null;
	
	static {
		// Waits at most about 3.3 s for the queue service; class loading goes on even if it never
		// comes up.
		int cnt = 0;
		while(!IPCFunctions.initialized()) {
			System.out.println("큐서비스 연결초기화 ...");
			try { Thread.sleep(300); } catch (InterruptedException e) {e.printStackTrace();}
			if (++cnt > 10) break;
		}
		if(!IPCFunctions.initialized())	System.out.println("큐서비스 연결실패. 실행계속...");
	}
	
	protected String parseQNames(String cname) {
		// Runs before the '/' split, so only the first member may carry a "/sub" suffix, e.g.
		// "A/3+B" gives "A/3".
		String [] qnms = cname.split("\\+");
		if(qnms.length > 1) {
			qdmChannels = new int[qnms.length];
			for(int i=0; i<qnms.length; i++) {
				qnms[i] = qnms[i].trim();
				// An unknown member gets a negative channel, so writeQDM returns -18 for keys
				// routed to it on a registered instance.
				qdmChannels[i] = IPCFunctions.channelByName(qnms[i]);
				System.out.println("QNMS " + qnms[i] + " chnnel=" + qdmChannels[i]);
			}
			qdmQueues = qnms;
			return qnms[0];
		}
		else {
			// Clearing both arrays sends write down the single-channel path.
			qdmQueues = null;
			qdmChannels = null;
			return cname;
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		if(transKeyWrite != 0) {
			writeBufRollback();
		}
	}
	
	public IPCFileQueueOld(String cname) {
		// The '+' split runs first, so the rest of the constructor sees only the first member's
		// name.
		cname = parseQNames(cname);
		this.registered = true;
		
		int idx = cname.indexOf("/");
		if(idx > 0) {
			// The suffix must be numeric, or NumberFormatException escapes the constructor.
			_subChannel = Integer.parseInt(cname.substring(idx+1));
			cname = cname.substring(0, idx);
		}
		// Properties are looked up by the bare name, after the sub-channel suffix is cut off.
		_props = new ClassProperties(this, cname);
		registered = _props.getProperty("registered", registered);
		mBufPath = _props.getProperty("bufpath", ".");
		_channel = IPCFunctions.channelByName(cname);
        // When unregistered, member names are not prefixed with bufpath, so writeQDM uses them as
        // bare paths.
        if(!registered) {
        	mBufPath = mBufPath + File.separator + cname;
        	name = cname;
        }
        else {
        	// With bufpath "/q" and members "A" and "B" the paths become "/q/A" and "/q/B".
        	for(int q=0; qdmQueues != null && q < qdmQueues.length; q++) {
        		qdmQueues[q] = mBufPath + File.separator + qdmQueues[q];
        	}
        	
        	mBufPath = mBufPath + File.separator + cname;
	        name = cname;
        }
	}
	
	public IPCFileQueueOld(String cname, boolean registered) {
		cname = parseQNames(cname);
		this.registered = registered;
		
		int idx = cname.indexOf("/");
		if(idx > 0) {
			_subChannel = Integer.parseInt(cname.substring(idx+1));
			cname = cname.substring(0, idx);
		}
		_props = new ClassProperties(this, cname);
		_channel = IPCFunctions.channelByName(cname);
        if(!registered) {
        	// cname must include a directory, since getParentFile() is null for a bare name.
        	File f = new File(cname);
        	// The parent directory is created if absent, so the first write can make its file
        	// there.
        	if(!f.getParentFile().exists())	f.getParentFile().mkdirs(); 
        	mBufPath = cname;
        	name = cname;
        }
        else {
	        // This constructor does not read "registered" from properties.
	        mBufPath = _props.getProperty("bufpath", ".");
        	for(int q=0; qdmQueues != null && q < qdmQueues.length; q++) {
        		qdmQueues[q] = mBufPath + File.separator + qdmQueues[q];
        	}
	        mBufPath = mBufPath + File.separator + cname;
	        name = cname;
        }
	}
	
	public int write(int type, byte[]data, int start, int count) {
		return write(type, data, start, count, true, 0);
	}
	
	public int write(int type, byte[]data, int start, int count, boolean isOk) {
		return write(type, data, start, count, isOk, 0);
	}
	
	public int write(int type, byte[]data, int start, int count, boolean isOk, long elapsed) {
		// Group instances skip the primary channel check here; writeQDM checks the chosen channel
		// instead.
		if(qdmQueues != null) return writeQDM(type, data, start, count, isOk, elapsed); 
		if(_channel < 0 && registered) return -18;
        IPCFunctions.touch(_channel, _subChannel, 1);
        return IPCFunctions.writeFileQueue(_channel, mBufPath, type, data, start, count, isOk);
	}
	
	private int writeQDM(int type, byte[]data, int start, int count, boolean isOk, long elapsed) {
		int cnn = _channel;
		// The key is taken from offset 0, not start. 19 digits is the most a long can hold.
		String seq = new String(data, 0, count >= 19 ? 19 : count);
		String qpath = mBufPath;
		long lSeq = 0;
		int qIdx = 0;
		try {
			// Long.parseLong rejects blanks, so a space-padded key also falls back to the primary
			// channel.
			lSeq = Long.parseLong(seq);
			// Example: "0000000000000000007" with 3 queues gives index 1. A non-numeric, negative
			// or overflowing key falls back to the primary channel and path.
			qIdx = (int) (lSeq % qdmQueues.length);
			cnn = qdmChannels[qIdx];
			qpath = qdmQueues[qIdx];
		}
		catch(Exception ee) {
		}
		
		// On fallback cnn is still the primary channel, so an unresolved primary also yields -18.
		if(cnn < 0 && registered) return -18;
        IPCFunctions.touch(cnn, _subChannel, 1);
        return IPCFunctions.writeFileQueue(cnn, qpath, type, data, start, count, isOk);
	}
	
	/**
	 * Buffered writes, reads and counts use only the primary channel, never the '+' members.
	 */
	public int writeBuf(int type, byte[]data, int start, int count, boolean isOk) {
		if(_channel < 0 && registered) return -18;
		// Only one buffered write may be open per instance; a second writeBuf gets -8 until commit
		// or rollback.
		if(transKeyWrite != 0) return -8;
		
        IPCFunctions.touch(_channel, _subChannel, 1);
        transKeyWrite = IPCFunctions.writeFileQueueBuf(_channel, mBufPath, type, data, start, count, isOk);
        // The key is reset to zero on failure so a later writeBuf can start again; -11 reports the
        // failure.
        if(transKeyWrite <= 0) { transKeyWrite = 0; return -11; }
        return 0;
	}

	public int writeBufNext(int type, byte[]data, int start, int count, boolean isOk) {
		if(_channel < 0 && registered) return -18;
		// -10 means no buffered write is open, so writeBuf must come first.
		if(transKeyWrite == 0) return -10;
        IPCFunctions.touch(_channel, _subChannel, 1);
        return IPCFunctions.writeFileQueueBufNext(_channel, transKeyWrite, type, data, start, count, isOk);
	}

	public int writeBufCommit() {
		if(_channel < 0 && registered) return -18;
		if(transKeyWrite == 0) return -10;
        IPCFunctions.touch(_channel, _subChannel, 1);
        int r = IPCFunctions.writeFileQueueBufCommit(_channel, transKeyWrite);
        // The key is cleared whatever the commit returns, leaving the instance free for a new
        // writeBuf.
        transKeyWrite = 0;
        return r;
	}

	public int writeBufRollback() {
		if(_channel < 0 && registered) return -18;
		if(transKeyWrite == 0) return -10;
        IPCFunctions.touch(_channel, _subChannel, 1);
        int r = IPCFunctions.writeFileQueueBufRollback(_channel, transKeyWrite);
        transKeyWrite = 0;
        return r;
	}
	
	public boolean isInWriting() {
		return transKeyWrite != 0; 
	}
	
	public long read(byte[]data, int start, int count) {
		if(_channel < 0 && registered) return -18;
        IPCFunctions.touch(_channel, _subChannel, 0);
        return IPCFunctions.readFileQueue(_channel, mBufPath, data, start, count);
	}

	public long readNext(long trans, byte[]data, int start, int count) {
		if(_channel < 0 && registered) return -18;
        IPCFunctions.touch(_channel, _subChannel, 0);
        return IPCFunctions.readFileQueueNext(_channel, mBufPath, trans, data, start, count);
	}
	
	public int readCommit(long trans) {
		return readCommit(trans, 0);
	}
	
	public int readCommit(long trans, int errorCount) {
		if(_channel < 0 && registered) return -18;
        IPCFunctions.touch(_channel, _subChannel, 0);
        // errorCount goes unchanged to the commit call.
        return IPCFunctions.readFileQueueCommit(_channel, trans, errorCount);
	}
	
	public int readRollback(long trans) {
		if(_channel < 0 && registered) return -18;
        IPCFunctions.touch(_channel, _subChannel, 0);
        return IPCFunctions.readFileQueueRollback(_channel, trans);
	}
	
	public int readBytes(long trans) {
		// Uses only the transaction key: no channel check and no touch.
		return IPCFunctions.readFileQueueBytes(trans);
	}

	public int touch(int mode) {
		if(_channel < 0 && registered) return -18;
		// The caller's mode is passed through unchanged, unlike the fixed 0 or 1 used by reads and
		// writes.
		return IPCFunctions.touch(_channel, _subChannel, mode);
	}
	public long getCount() {
		// Checks the channel even for unregistered instances and reports -10, not -18.
		if(_channel < 0) return -10;
		return IPCFunctions.getCount(_channel);
	}
	
	public String getName() {
		return name;
	}

	public static void main(String []args) {
		// Builds an unregistered queue whose name is also its file path, so args[0] must contain a
		// directory, then writes the name's bytes as one record.
		IPCFileQueueOld fq = new IPCFileQueueOld(args[0], false);
		byte[] bs = args[0].getBytes();
		System.out.println("fq.write=" + fq.write(0, bs, 0, bs.length));
	}
}
