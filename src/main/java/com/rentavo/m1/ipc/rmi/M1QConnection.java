/*
 * Remote RMI entry point; connect returns a queue handle stub to the caller.
 */
package com.rentavo.m1.ipc.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface M1QConnection extends Remote{
	
	public M1QRemote connect(String where,String qname, String options) throws RemoteException;

}
