/*
 * Runs three threads that read buffer numbers 0, 1 and 2 concurrently. With an argument, it opens
 * an IPCReader on that name, and each thread loops on readBuf with a 1000 timeout. Without one, it
 * drives PseudoReader, which sleeps one second and returns -1. Each line is indented by its buffer
 * number, so output forms one column per buffer.
 */
package com.rentavo.m1.ipc;

import java.util.Date;

public class ReadBufTest
{	
	static class ReadThread extends Thread {
		IPCReader rdr = null;
		int bufnum = -1;
		
		public ReadThread(IPCReader rdr, int bufnum) {
			this.rdr = rdr;
			this.bufnum =  bufnum;
		}
		
		/**
		 * Builds bufnum tabs; for example, buffer 2 gets two tabs.
		 */
		String tabs() {
			String ts = "";
			for(int t=0; t<bufnum; t++) {
				ts += "\t";
			}
			return ts;
		}
		
		public void run() {
			byte [] data=new byte[rdr.getMsgMax()];
			while( true ) {
				System.out.println(tabs()+"Buf "+bufnum+" START "+(new Date()));
				// A result of 0 or more releases the buffer via readBufClear, -1 prints TOUT, and
				// any other value prints ERR with the code.
				int r=rdr.readBuf(data,  0, data.length, 1000, bufnum);
				if( r >= 0 ) {
					rdr.readBufClear(bufnum);
				}
				else if( r == -1 )
					System.out.println(tabs()+ "Buf "+bufnum+" TOUT "+(new Date()));
				else {
					System.out.println(tabs()+ "Buf "+bufnum+" ERR "+r+" "+(new Date()));
				}
			}
		}
	}
	
	static class PseudoReader {
		public int readBuf(byte [] data, int off, int size, int tout, int bufnum) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return -1;
		}
		
		public int getMsgMax() {
			return 300;
		}
	}
	
	static class ReadThread2 extends Thread  {
		PseudoReader rdr = null;
		int bufnum = -1;
		
		public ReadThread2(PseudoReader rdr, int bufnum) {
			this.rdr = rdr;
			this.bufnum =  bufnum;
		}
		
		String tabs() {
			String ts = "";
			for(int t=0; t<bufnum; t++) {
				ts += "\t";
			}
			return ts;
		}
		
		public void run() {
			byte [] data=new byte[rdr.getMsgMax()];
			System.out.println(tabs()+"Buf *********** "+bufnum+" START");
			while( true ) {
				System.out.println(tabs()+"Buf "+bufnum+" START");
				int r=rdr.readBuf(data,  0, data.length, 1000, bufnum);
				System.out.println(tabs()+ "Buf "+bufnum+" END="+r );
			}
		}
	}
	
	public static void sleep(long tout) {
		try {
			Thread.sleep(tout);
		}
		catch(InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	public static void main(String[] args)
	{
		if(args.length> 0){
			IPCReader rdr = new IPCReader(args.length > 0 ? args[0] : "XXXXXXXX08");
			if( rdr.open(1000) < 0 ) {
				System.err.println(" open error ");
				return;
			}
			// These threads are not daemons and loop forever, so the process keeps running after
			// main's sleep ends.
			ReadThread rt0 = new ReadThread(rdr, 0);
			rt0.start();
			ReadThread rt1 = new ReadThread(rdr, 1);
			rt1.start();
			ReadThread rt2 = new ReadThread(rdr, 2);
			rt2.start();
		}
		else {
			PseudoReader rdr = new PseudoReader();
			Thread rt0 = new ReadThread2(rdr, 0);
			// Daemon threads let the JVM exit once main returns after its 60-second sleep.
			rt0.setDaemon(true);
			rt0.start();
			ReadThread2 rt1 = new ReadThread2(rdr, 1);
			rt1.setDaemon(true);
			rt1.start();
			ReadThread2 rt2 = new ReadThread2(rdr, 2);
			rt2.setDaemon(true);
			rt2.start();
		}

		sleep(60000);
	}
}
