/*
 * Exports one M1QConnectionImpl and binds its stub as "Connection" in the registry on the local
 * host's default port, replacing an older binding; the export keeps the JVM running after main
 * returns.
 */
package com.rentavo.m1.ipc.rmi;

import java.rmi.NotBoundException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

public class M1QServer {

	public M1QServer() {
	}

	public static void main(String args[]) {

		try {
			M1QConnectionImpl obj = new M1QConnectionImpl();
			M1QConnection stub = (M1QConnection) UnicastRemoteObject.exportObject(
					obj, 0);

			Registry registry = LocateRegistry.getRegistry();
			try{ 
				// A free name makes lookup throw NotBoundException, which is swallowed so a first
				// start goes straight to bind.
				if(registry.lookup("Connection")!=null){
					registry.unbind("Connection");
					System.out.println("Previous Server unbound..");
				}
			}catch(NotBoundException ex){};
			registry.bind("Connection", stub);

			System.err.println("Server ready");
		} catch (Exception e) {
			System.err.println("Server exception: " + e.toString());
			e.printStackTrace();
		}
	}
}
