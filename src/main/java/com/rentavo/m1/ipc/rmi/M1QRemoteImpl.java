/*
 * Server side of M1QRemote that keeps no state: every int method returns zero and init only prints
 * the caller's tag to standard output, so each instance exported by M1QConnectionImpl behaves the
 * same.
 */
package com.rentavo.m1.ipc.rmi;

import java.io.Serializable;
import java.rmi.RemoteException;

public class M1QRemoteImpl implements M1QRemote, Serializable {

	@Override
	public int getTimeout() throws RemoteException {
		return 0;
	}

	@Override
	public int open(int timeoutMillis) throws RemoteException {
		return 0;
	}

	@Override
	public int close() throws RemoteException {
		return 0;
	}

	@Override
	public void init(String nameTag) throws RemoteException {
		System.out.println("init invoked by "+nameTag);
	}

	@Override
	public int touch() throws RemoteException {
		return 0;
	}

	@Override
	public int readMark(int max, int timeoutMillis) throws RemoteException {
		return 0;
	}

	@Override
	public int getMsgMax() throws RemoteException {
		return 0;
	}

	@Override
	public int readMarked(int idx, byte[] data, int start, int count)
			throws RemoteException {
		return 0;
	}

	@Override
	public int readMarkedCount() throws RemoteException {
		return 0;
	}

	@Override
	public int readRollback() throws RemoteException {
		return 0;
	}

	@Override
	public int readCommit(int count, boolean iserror) throws RemoteException {
		return 0;
	}

	/**
	 * Pinned so a serialized copy stays readable across builds if an instance travels by value
	 * instead of as an exported stub.
	 */
	private static final long serialVersionUID = 7640132263559776036L;

}
