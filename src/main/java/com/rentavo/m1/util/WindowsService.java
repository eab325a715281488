/*
 * Keeps the process running as a service. init optionally redirects System.out to a file opened
 * for appending, and installs a security manager that turns System.exit into an ExitException.
 * main idles until stopWindowsService clears bGogo.
 */
package com.rentavo.m1.util;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.security.Permission;
import java.util.Date;

public class WindowsService {
	/**
	 * Carries the blocked exit status so whoever catches it can read it.
	 */
	protected static class ExitException extends SecurityException
	{
	   public final int status;

	   public ExitException(int status)
	   {
	       super("There is no escape!");
	       this.status = status;
	   }
	}
	
	private static class NoExitSecurityManager extends SecurityManager
	{
	    /**
	     * The empty checks allow every permission, so exit handling is the only thing this manager
	     * changes.
	     */
	    public void checkPermission(Permission perm)
	    {
	        // allow anything.
	    }

	    public void checkPermission(Permission perm, Object context) 
	    {
	        // allow anything.
	    }

	    public void checkExit(int status) 
	    {
	    	System.out.println(" System.exit(" + status + ") Blocked!!!");
	        // super.checkExit ends up in the permissive checkPermission and passes; the throw that
	        // follows is what stops the exit.
	        super.checkExit(status);
	        throw new ExitException(status);
	    }
	}	
	
	public static PrintStream stdOutStream= null;
	public static void init() 
	{
		
		// Closing the previous stream lets init run again without leaving the old file open.
		if(stdOutStream != null) stdOutStream.close();
		if(!System.getProperty("m1.stdout","").toString().equals("")) {
			try {
				 stdOutStream = 
						new PrintStream(new FileOutputStream(System.getProperty("m1.stdout").toString(),true));
				System.setOut(stdOutStream);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		System.setSecurityManager(new NoExitSecurityManager());
	}
static DateLogger dateLogger = null;
static class DateLogger extends Thread {
		public void run() {
			while(true) {
				System.out.println(new Date());
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
					break;
				}
			}
			
		}
	}

	/**
	 * volatile so a call to stopWindowsService from another thread is seen by main's loop, which
	 * polls once a second.
	 */
	static volatile boolean bGogo = true;
	public static void main(String[] args) {
		while(bGogo)
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
	}
	public static void stopWindowsService() {
		System.out.println("SHUTDOWN BY SERVICE CONTROL");
		bGogo = false;
	}

}
