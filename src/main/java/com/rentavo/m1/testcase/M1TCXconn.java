/*
 * Test relay thread that takes each record from one IPCReader queue and forwards its first 430
 * bytes to one of three IPCWriter queues in turn. The read is committed only after the write
 * succeeds, and a write timeout rolls the read back and retries the same i. Read timeouts never
 * end the loop, so it runs until totCnt records or a negative result.
 */
package com.rentavo.m1.testcase;

import com.rentavo.m1.ipc.IPCReader;
import com.rentavo.m1.ipc.IPCWriter;

import java.util.Arrays;

public class M1TCXconn extends Thread {
	String  qname = "XCN_BZSMB9_ZZZ";
	long    totCnt = 1000000;

    @Override
	public void run() {
		IPCReader rdr = new IPCReader(qname);
		IPCWriter[] ws = new IPCWriter[] {
			new IPCWriter("KTSMBZSMB9_ZZZ"),
			new IPCWriter("LDSMBZSMB9_ZZZ"),
			new IPCWriter("SKSMBZSMB9_ZZZ"),
		};
		int r = rdr.open(rdr.getTimeout());
		if ( r < 0) {
			System.out.println("Open(r) Error "+qname+"=" + r);
			return;
		}
		// If any writer fails to open, the reader and the writers opened before it are closed
		// before returning.
		for( int t = 0;t < ws.length;t++){
			r = ws[t].open(ws[t].getTimeout());
			if ( r < 0) {
				System.out.println("Open(r) Error "+ws[t].getName()+"=" + r);
				rdr.close();
				for( int k = 0;k < t;k++){ ws[k].close(); }
				return;
			}
		}
		if ( rdr.readMarkedCount() > 0) {
			r = rdr.readRollback();
			System.out.println("Open(r) clear "+qname+"=" + r);
		}
		
		byte[] sms = new byte[1430];
		Arrays.fill(sms, (byte)' ');
		long tstart = System.currentTimeMillis();
		long i = 1;
		for(;i<=totCnt;i++) {
			r = rdr.readMark(1, rdr.getTimeout());
			if ( r == 0) {
				System.out.println("Timeout(R) Error "+qname+"=" + r);
				i = i -1;
			}
			else {
				if( r < 0) { // fatal
					System.out.println("Fatal(R) Error "+qname+"=" + r);
					break;
				}
				r = rdr.readMarked(0, sms, 0, sms.length);

				if( r < 0) {
					System.out.println("Fatal(R2) Error "+qname+"=" + r);
					break;
				}
				// i % 3 picks the writer: i = 1 goes to ws[1], i = 2 to ws[2], i = 3 to ws[0];
				// since a retry keeps i, the retried record goes to the same writer.
				int tid = (int)(i % ws.length);
				IPCWriter wsel = ws[tid];
					r = wsel.write(sms, 0, 430, wsel.getTimeout());
					if( r == -1) {
						System.out.println("write timeout "+qname+"=" + r);
						rdr.readRollback();
						i = i -1;
					}
					else {
						if( r < 0) {
							System.out.println("Fatal(R commit) Error "+qname+"=" + r);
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
		for( int t = 0;t < ws.length;t++){
			r = ws[t].close();
		}
		
		System.out.println(
			"XCNN("+qname+") Tot="+i + " Elapsed="+(tend-tstart) + " avg tps="+ (1000*i/Math.max(1, tend-tstart))
		);
	}

}
