/*
 * Test consumer like M1TCReader that also copies each record it reads into an IPCFileQueue. A
 * record is committed on the IPCReader queue only after readMarked and the file-queue write both
 * succeed; on a failed readMarked or file-queue write the loop stops before readCommit. Two
 * timeouts in a row also stop it, and the total and rate are printed at the end.
 */
package com.rentavo.m1.testcase;

import com.rentavo.m1.ipc.IPCFileQueue;
import com.rentavo.m1.ipc.IPCReader;

import java.util.Arrays;

public class M1TCReaderDbx extends Thread {
	String  qname = "XCN_BZSMB9_ZZZ";
	String  fqname = "DBX_BZSMB9_ZZZ";
	long    totCnt = 1000000;
    boolean terminateOnTimeout = false;
    public M1TCReaderDbx() {
    }
    public M1TCReaderDbx(String qname) {
    	this.qname = qname;
    }
    public M1TCReaderDbx(String qname, String fqname) {
    	this.qname  = qname;
    	this.fqname = fqname;
    }
    @Override
	public void run() {
		IPCReader rdr = new IPCReader(qname);
		IPCFileQueue fq = new IPCFileQueue(fqname);
		int r = rdr.open(rdr.getTimeout());
		if ( r < 0) {
			System.out.println("Open(r) Error "+qname+"=" + r);
			return;
		}
		// A later run rolls back here whatever such a stop left marked, before reading resumes.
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
				System.out.println("Timeout(R) Error "+qname+"=" + r +" cnt=" + rdr.getCount());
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
	                
					 // The full 430-byte buffer is written to the file queue.
					 r = fq.write(0, sms, 0, sms.length);

					if( r < 0) {
						System.out.println("Fatal(reader-fq write) Error "+fq.getName()+"=" + r);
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
