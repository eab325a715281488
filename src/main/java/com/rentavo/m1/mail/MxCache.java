/*
 * Holds MX data: a server's name, address, priority and send count, and a per-domain list of
 * servers whose hash combines the domain with each server's hash.
 */
package com.rentavo.m1.mail;

public class MxCache {

	public static class MxServer {
		String hostName = "";
		String ipAddr = "";
		int priority = 0;
		long countSent = 0;
		
		public int hashCode() {
			return (hostName+ipAddr).hashCode();
		}
	}
	
	public static class MxHostCache {
		String hostName = "";
		MxServer[] mxServers = null;
		long countSent = 0;
		long modified = 0;
		long hashValue = 0; 
		
		public int hashCode() {
			String v = this.hostName;
			for( int i=0; mxServers != null && i < mxServers.length; i++ ) {
				v = v + "," + mxServers[i].hashCode();
			}
			return v.hashCode();
		}
	}
}
