/*
 * Endpoint for one named IPC channel, opened in mode 0 or 1, where the counterpart is taken to be
 * in the opposite mode. The class first waits a bounded time for IPCFunctions to initialise and
 * then carries on either way. open attaches the handle, can roll back pending reads or writes, and
 * records whether the counterpart is alive; close detaches it. Most queries return -18 while no
 * channel is open, and aliveStatChanged compares liveness against the value cached by open or its
 * previous call.
 */
package com.rentavo.m1.ipc;

import com.rentavo.m1.util.ClassProperties;

public class IPCActor {

	boolean _alivePrev = false;
	int _channel = -1,_channelInit = -1;
	int _subChannel = -1;
	ClassProperties _props = null;
	String _cname ="";
	int _timeout = 1000;
	int _mode = 0;
	long _ratio = 1;
	int _coefficient = 1;
	
	/**
	 * "name/n" sets the subchannel to n; properties and the channel lookup use the name without
	 * it, and timeout and coefficient default to 1000 and 1.
	 */
	IPCActor(String cname,int mode)
	{
		int idx = cname.indexOf("/");
		if (idx > 0) {
			_subChannel = Integer.parseInt(cname.substring(idx+1));
			cname=cname.substring(0,idx);
		}
		
		_mode = mode;
		_props = new ClassProperties(this,cname);
		_channelInit  = IPCFunctions.channelByName(cname);
		_cname = cname;
		_timeout = _props.getProperty("timeout",1000);
		_coefficient = _props.getProperty("coefficient",_coefficient);
	}

	static {
			// Runs once when the class loads: up to eleven 300 ms waits, since the loop breaks
			// once cnt exceeds 10.
			int cnt = 0;
			while (!IPCFunctions.initialized()) {
				System.out.println("큐서비스 연결초기화 ...");
				// 연결시도 
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (++cnt > 10) break;
			}
			if (!IPCFunctions.initialized())
				System.out.println("큐서비스 연결실패. 실행계속...");
		}

	public String getName()
	{
		return _cname;
	}

	public final int getTimeout() {
		return _timeout;
	}

	/**
	 * Returns -7 if initialisation times out, -18 if the name had no channel, -19 if already open,
	 * else the native open result; _channel is set only when that result is not negative.
	 */
	final synchronized int open(int timeout,boolean bClearPendings) {
		int r = 0;
		long tstart = System.currentTimeMillis();
		while (!IPCFunctions.initialized()) {
			if (System.currentTimeMillis()-tstart > timeout) return -7;//timeout
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} 
		if (!IPCFunctions.initialized()) return -7;
		if (_channelInit < 0) return -18;
		if (_channel >= 0) return -19;

		r =IPCFunctions.openChannel(_cname,_channelInit,_mode,timeout);
		if (r>=0) _channel = _channelInit;

		if (r>=0 && bClearPendings) //대기중인 이전 데이터 롤백
		{
			// Read mode rolls back when stat is 3, write mode rolls back all when stat is 5; other
			// states are left as they are.
			if (_mode == 0 && stat()==3) {
				int rr = IPCFunctions.readRollback(_channel);
				System.out.println(" PENDING CLEAR ON READOPEN...."+rr);
			}
			else if (_mode == 1 && stat() == 5) {
				int rr = IPCFunctions.writeRollbackAll(_channel);
				System.out.println(" WRITING CLEAR ON WRITEOPEN...."+rr);
			}
		}

		// A positive open result caches counterpart liveness; zero instead touches the channel. At
		// most one branch runs.
		if (r > 0)
			_alivePrev = counterPartIsAlive();
		if (r == 0)
			IPCFunctions.touch(_channel,_subChannel,_mode);

		return r;
	}

	public final synchronized int open(int timeout) {
		return open(timeout,true);
	}

	public final synchronized int close() {
		if (_channel <0) return -18;
		int r = IPCFunctions.closeChannel(_channel,_mode);
		_channel = -1;
		return r;
	}

	public final int stat() {
		if (_channel <0) return -18;
		return IPCFunctions.stat(_channel,_mode);
	}

	public final int statBuf(int bufIndex)	{
		if (_channel <0) return -18;
		return IPCFunctions.statBuf(_channel,_mode,bufIndex);
	}

	public final int touch() {
		if (_channel <0) return -1;
		return IPCFunctions.touch(_channel,_subChannel,_mode);
	}

	public final boolean counterPartIsAlive() {
		if (_channel <0) return false;
		// The window is three times the timeout in whole seconds, at least 3: timeout 500 gives 0,
		// raised to 1, so 3.
		int tout = getTimeout()/1000;
		if (tout == 0) tout = 1;
		return IPCFunctions.isAlive(_channel,(_mode == 0) ? 1 : 0,(int)(3 * tout)) == 1;
	}

	public final boolean counterPartIsAlive(int interval) {
		if (_channel <0) return false;
		// Touches first so this side's own liveness is updated before it asks about the
		// counterpart.
		IPCFunctions.touch(_channel,_subChannel,_mode);
		return IPCFunctions.isAlive(_channel,(_mode == 0) ? 1 : 0,interval) == 1;
	}

	public final int	getMsgMax() {
		if (_channel <0) return -18;
		return IPCFunctions.sizeOfData(_channel);
	}
	public final long getCount() {
		if (_channel <0) return -18;
		return IPCFunctions.getCount(_channel);
	}

	public final long gcount() {
		if (_channel <0) return -18;
		return IPCFunctions.gcount(_channel);
	}
	
	public final long pcount() {
		if (_channel <0) return -18;
		return IPCFunctions.pcount(_channel);
	}
	
	public final long pcountFor(int idx) {
		if (_channel <0) return -18;
		return IPCFunctions.pcountFor(_channel,idx);
	}
	
	/**
	 * The coefficient scales every index except 0, and is skipped when it is 1.
	 */
	public final long ratio(int idx)  {
		if (_channel <0) return -18;
		if (idx == 0 || _coefficient == 1) 
			return IPCFunctions.ratio(_channel,idx);
		else 
			return (_coefficient * IPCFunctions.ratio(_channel,idx));
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		if (_channel >= 0) close();
	}

	/**
	 * Only stores the value; ratio(idx) never reads _ratio.
	 */
	public long setRatio(long ratio) {
		_ratio = ratio;
		return _ratio;	
	}
	
	public long getRatio() {
		return _ratio;
	}
	
	public boolean aliveStatChanged() {
		// On a change the cached value is flipped, so each transition is reported once.
		if (_alivePrev != counterPartIsAlive()) {
			_alivePrev = !_alivePrev;
			return true;
		}
		return false;
	}

}
