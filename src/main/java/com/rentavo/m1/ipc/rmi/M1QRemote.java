/*
 * Remote contract for a queue session: each method runs on the server over RMI and signals
 * transport failure with RemoteException. All methods return an int except init; M1QRemoteImpl
 * returns zero from each int method and only prints in init.
 */
package com.rentavo.m1.ipc.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface M1QRemote extends Remote{
	
	public int getTimeout() throws RemoteException;
	public int open(int timeoutMillis) throws RemoteException;
	
	public int close() throws RemoteException;
	public void init(String nameTag) throws RemoteException;
	public int touch() throws RemoteException;
	public int readMark(int max, int timeoutMillis) throws RemoteException;
	public int getMsgMax() throws RemoteException;
	public int readMarked(int idx, byte[] data, int start, int count) throws RemoteException;
	public int readMarkedCount() throws RemoteException;
	public int readRollback() throws RemoteException;
	public int readCommit(int count, boolean iserror) throws RemoteException;
	
	
}
