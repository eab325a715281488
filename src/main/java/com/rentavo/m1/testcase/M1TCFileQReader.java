/*
 * Test thread that drains a named IPCFileQueue and reports throughput. Each positive transaction
 * id from read is followed by up to 49 readNext calls on the same id and one readCommit, so a
 * commit covers at most 50 records. A negative result stops the thread.
 */
package com.rentavo.m1.testcase;

import com.rentavo.m1.ipc.IPCFileQueue;

import java.util.Arrays;

public class M1TCFileQReader extends Thread {
	String  qname       = "XCN_00010";
	long    totCnt = 1000000;
    boolean terminateOnTimeout = false;
    
    public M1TCFileQReader() {
    }
    public M1TCFileQReader(String qname) {
    	this.qname = qname;
    }
	@Override
	public void run() {
		IPCFileQueue rdr = new IPCFileQueue(qname);
		byte[] sms = new byte[2048];
		Arrays.fill(sms, (byte)' ');
		long tstart = System.currentTimeMillis();
		long i = 0;
		long trans =0L;
		int timeouts = 0;
		do {
			trans = rdr.read(sms, 0, sms.length);
			if( trans == 0) {
				i = i-1L;
				timeouts++;
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Two empty reads in a row, each followed by a one-second sleep, end the loop; any
				// record resets the count.
				if( timeouts > 1) {
					break;
				}
			}
			else if( trans < 0) {
				System.out.println("Fatal(R) Error "+qname+"=" + trans +" i="+i);
				break;
			}
			else {
				timeouts = 0;
				i = i+1L;
				long trans2 = trans;
				// 같은 트랜잭션에서 최대 50건까지 이어서 읽은 뒤 한 번에 commit
				for(int j = 2; (j <= 50) && (trans2 > 0);j++){
					trans2 = rdr.readNext(trans, sms, 0, sms.length);
					if( trans2 > 0)	{
						i++;
					}
				}
				rdr.readCommit(trans);
				trans = 0L;
			}
		}
		while(true);
		long tend = System.currentTimeMillis();
		System.out.println(
			"Reader("+qname+") Tot="+i + " Elapsed="+(tend-tstart) + " avg tps="+ (1000*i/Math.max(1, tend-tstart))
		);
	}

}
