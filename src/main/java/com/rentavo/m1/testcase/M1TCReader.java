/*
 * Test consumer thread that takes up to totCnt records from one IPCReader queue, one at a time:
 * readMark claims a record, readMarked copies it into a 430-byte buffer and readCommit commits it.
 * It stops on two timeouts in a row or any negative result, then prints the count and records per
 * second.
 */
package com.rentavo.m1.testcase;

import com.rentavo.m1.ipc.IPCReader;

import java.util.Arrays;

public class M1TCReader extends Thread {
	String  qname = "XCN_BZSMB9_ZZZ";
	long    totCnt = 1000000;
    boolean terminateOnTimeout = false;
    public M1TCReader() {
    }
    public M1TCReader(String qname) {
    	this.qname = qname;
    }
    @Override
	public void run() {
		IPCReader rdr = new IPCReader(qname);
		int r = rdr.open(rdr.getTimeout());
		if ( r < 0) {
			System.out.println("Open(r) Error "+qname+"=" + r);
			return;
		}
		// Records still marked from an earlier run are rolled back before reading starts.
		if ( rdr.readMarkedCount() > 0) {
			r = rdr.readRollback();
			System.out.println("Open(r) clear "+qname+"=" + r);
		}
		byte[] sms = new byte[430];
		Arrays.fill(sms, (byte)' ');
		long tstart = System.currentTimeMillis();
		long i = 1;
		int timeouts =0;
		for(;i<=totCnt;i++) {
			r = rdr.readMark(1, rdr.getTimeout());
			if ( r == 0) {
				System.out.println("Timeout(R) Error "+qname+"=" + r);
				// The decrement keeps i equal to records read: after N records, the first timeout
				// nets back to N+1 through the loop's i++, and the second breaks with i at N.
				i = i -1;
				timeouts++;
				if( timeouts > 1)
					break;
			}
			else {
				if( r < 0) { // fatal
					System.out.println("Fatal(R) Error "+qname+"=" + r);
					break;
				}
				else if ( r > 0) {
					timeouts = 0;
					r = rdr.readMarked(0, sms, 0, sms.length);

					if( r < 0) {
						System.out.println("Fatal(readMarked) Error "+qname+"=" + r);
						break;
					}

					r = rdr.readCommit(1);
					if( r < 0) {
						System.out.println("Fatal(R commit) Error "+qname+"=" + r);
						break;
					}
				}
			}
		}
		long tend = System.currentTimeMillis();
		rdr.close();
		System.out.println(
			"Reader("+qname+") Tot="+i + " Elapsed="+(tend-tstart) + " avg tps="+ (1000*i/Math.max(1, tend-tstart))
		);
	}

}
