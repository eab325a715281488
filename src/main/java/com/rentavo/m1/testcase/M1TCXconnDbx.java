package com.rentavo.m1.testcase;

import com.rentavo.m1.ipc.IPCFileQueue;
import com.rentavo.m1.ipc.IPCReader;
import com.rentavo.m1.ipc.IPCWriter;

import java.util.Arrays;

/**
 * Test relay like M1TCXconn that also copies every forwarded record into an IPCFileQueue. For each
 * record it stages the first 430 bytes with writeBuf on the writer chosen by i % 3, writes the
 * whole 1430-byte buffer to the file queue, then calls writeBufCommit and finally readCommit, so
 * the source read is committed last. A write timeout rolls the read back and retries the same i;
 * any other negative result stops the loop.
 */
public class M1TCXconnDbx extends Thread {
	String  qname = "XCN_BZSMB9_ZZZ";
	String  fqname = "DBX_BZSMB9_ZZZ";
	long    totCnt = 1000000;

    public M1TCXconnDbx() {
    }
    /**
     * qname names the source queue and fqname the file queue; the three writer queue names are
     * fixed in run.
     */
    public M1TCXconnDbx(String qname, String fqname) {
    	this.qname = qname;
    	this.fqname =fqname;
    }

    @Override
	public void run() {
		IPCReader rdr = new IPCReader(qname);
		IPCWriter[] ws = new IPCWriter[] {
			new IPCWriter("KTSMBZSMB9_ZZZ"),
			new IPCWriter("LDSMBZSMB9_ZZZ"),
			new IPCWriter("SKSMBZSMB9_ZZZ"),
		};
		IPCFileQueue fq = new IPCFileQueue(fqname);
		
		int r = rdr.open(rdr.getTimeout());
		if ( r < 0) {
			System.out.println("Open(r) Error "+qname+"=" + r);
			return;
		}
		for( int t = 0;t < ws.length;t++){
			r = ws[t].open(ws[t].getTimeout());
			if ( r < 0) {
				System.out.println("Open(r) Error "+ws[t].getName()+"=" + r);
				rdr.close();
				for( int k = 0;k < t;k++){ ws[k].close(); }
				return;
			}
		}
		// Records still marked from an earlier run are rolled back before the loop.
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
				int tid = (int)(i % ws.length);
				IPCWriter wsel = ws[tid];
				    r = wsel.writeBuf(sms, 0, 430, 0 ,wsel.getTimeout());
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
						// Failing here breaks out before writeBufCommit and readCommit, so neither
						// the staged write nor the read is committed.
						r = fq.write(0, sms, 0, sms.length);
						if( r < 0) {
							System.out.println("Fatal(fq write) Error "+fq.getName()+"=" + r);
							break;
						}

						r = wsel.writeBufCommit(0);
						if( r < 0) {
							System.out.println("Fatal(write ) Error "+wsel.getName()+"=" + r);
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
			"XCNN("+qname+") Tot="+i + " Elapsed="+(tend-tstart) + " avg tps="+ (1000*i/Math.max(1, tend-tstart))
		);
	}

}
