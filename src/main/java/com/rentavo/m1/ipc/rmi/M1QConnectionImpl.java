/*
 * Each connect exports a new M1QRemoteImpl on an anonymous port and returns its stub, ignoring all
 * three arguments.
 */
package com.rentavo.m1.ipc.rmi;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

public class M1QConnectionImpl implements M1QConnection {  

	@Override
	public M1QRemote connect(String where, String qname, String options)
			throws RemoteException {
		M1QRemote ret=(M1QRemote) UnicastRemoteObject.exportObject(new M1QRemoteImpl(), 0);
		return ret;
	}
	
}
