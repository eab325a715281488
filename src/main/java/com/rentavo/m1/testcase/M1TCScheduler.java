/*
 * Test producer thread that writes totCnt 430-byte records to one IPCWriter queue and prints the
 * total and rate. A result of -1 is retried with the same i; any other negative result stops the
 * run.
 */
package com.rentavo.m1.testcase;

import com.rentavo.m1.ipc.IPCWriter;

import java.util.Arrays;

public class M1TCScheduler extends Thread {
	String  qname = "XCN_BZSMB9_ZZZ";
	long    totCnt = 1000000;

    @Override
    public void run() {
    	IPCWriter w = new IPCWriter(qname);
    	int r = w.open(w.getTimeout());
    	if ( r < 0) {
    		System.out.println("Open Error "+qname+"=" + r);
    		return;
    	}
    	byte[] sms = new byte[430];
		Arrays.fill(sms, (byte)' ');
		long i = 0;
		long tstart = System.currentTimeMillis();
		for (i=1;i<=totCnt;i++) {
			// For i = 7 the text is 18 zeros, a 7, then "0 DATA 7"; it never gets shorter as i
			// grows, so each copy covers the previous one and the rest stays spaces.
			byte[] b = (String.format("%019d0 DATA %d",i,i)).getBytes();
			System.arraycopy(b, 0, sms , 0, b.length);
	        r = w.write(sms,0,sms.length,w.getTimeout());
    		if( r == -1) {
    			System.out.println("Timeout(SCH) Error "+qname+"=" + r);
    			i=i-1;
    		}
    		else if( r < 0){
    			System.out.println("Fatal Error(SCH) "+qname+"=" + r);
    			break;
    		}
		}
        w.close();
		long tend = System.currentTimeMillis();
		System.out.println("SCH("+qname+") Tot="+i + " Elapsed="+(tend-tstart) + " avg tps="+ (1000*i/Math.max(1, tend-tstart)));
    }
}
