/*
 * Wraps a native key-to-string cache. Loading the class loads library m1hc and, if SMSIPC_KEY2 is
 * set, initializes it with that IPC key; get and put then call straight into native code.
 */
package com.rentavo.m1.shorturl;

public class HyperCache {
	// loads the native cache library and attaches it using the IPC key from the environment
	static {
		System.out.println(" load m1hc");
		try {
			System.loadLibrary("m1hc");
			// A missing key or a failed init is only printed, so the class still loads with the
			// cache uninitialized.
			if (System.getenv("SMSIPC_KEY2") == null) {
				System.out.println(">>>>> SMSIPC_KEY2 is not set");
		    }
			else if (init(System.getenv("SMSIPC_KEY2")) != 0) {
				System.out.println(">>>>> m1hc initialize failed");
			}
		} catch(Exception e) { e.printStackTrace(); }
	}
	public static native String get(long key); 
	public static native int put(long key, String value);
	private static native int init(String ipckey);
	private static native int detach();
	
	/**
	 * Handles "get [key]" or "put [key] [value]" with key defaulting to 1; put reads the key back
	 * to confirm the store.
	 */
	public static void main(String[] args) {
		if(args.length >0 && args[0].equals("get")) {
			String s = get(args.length>1?Integer.parseInt(args[1]):1);
			System.out.println(s);
		} else if(args.length>0 && args[0].equals("put")) {
			int r = put(args.length>1?Integer.parseInt(args[1]):1, args.length>2?args[2]:"http://www.sample-host.example/m1hc");
			System.out.println("put r="+r);
			String s = get(args.length>1?Integer.parseInt(args[1]):1);
			System.out.println("get check :" + s);
		}
	}
}
