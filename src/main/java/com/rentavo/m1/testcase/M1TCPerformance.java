/*
 * Command-line driver for queue throughput tests: args[0] picks scenario tc1 to tc5, no argument
 * runs tc1, and any other argument runs nothing. Each scenario starts an M1TCScheduler plus reader
 * or relay threads, joins the threads it waits for, and then sleeps five seconds before moving on.
 */
package com.rentavo.m1.testcase;

public class M1TCPerformance {

	public static void main(String[] args) {
		if ( args.length == 0 || args[0].equals("tc1")) {
			System.out.println("\n\n>>>> START BASIC MEMORY QUEUE IO TEST");
			// The scheduler writes to queue XCN_BZSMB9_ZZZ, which is also this reader's default
			// queue, so these two threads form one producer and one consumer.
			Thread rdr = new M1TCReader();
			Thread sch = new M1TCScheduler();
			rdr.start();
			sch.start();
	
			try {
				rdr.join();
				sch.join();
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if( args.length > 0 && args[0].equals("tc2") ) {
			System.out.println("\n\n>>>> START XCNN MEMORY QUEUE IO TEST");
			Thread sch = new M1TCScheduler();
			// M1TCXconn reads the scheduler's queue and spreads its records over the three queues
			// these readers drain.
			Thread xcnn = new M1TCXconn();

			Thread rdr1 = new M1TCReader("KTSMBZSMB9_ZZZ");
			Thread rdr2 = new M1TCReader("LDSMBZSMB9_ZZZ");
			Thread rdr3 = new M1TCReader("SKSMBZSMB9_ZZZ");
			// Daemon readers are not joined, so once main returns the JVM can exit without them;
			// the five-second sleep below gives them that long to print their totals.
			rdr1.setDaemon(true);
			rdr2.setDaemon(true);
			rdr3.setDaemon(true);
			
			rdr1.start();
			rdr2.start();
			rdr3.start();
			xcnn.start();
			sch.start();
			
			try {
				sch.join();
				xcnn.join();
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
		}
		if( args.length > 0 && args[0].equals("tc3") ) {
			System.out.println("\n\n>>>> START XCNN(DBX)  QUEUE IO TEST");
			Thread sch = new M1TCScheduler();
			Thread xcnn = new M1TCXconnDbx();

			Thread rdr1 = new M1TCReaderDbx("KTSMBZSMB9_ZZZ");
			Thread rdr2 = new M1TCReaderDbx("LDSMBZSMB9_ZZZ");
			Thread rdr3 = new M1TCReaderDbx("SKSMBZSMB9_ZZZ");
			// The Dbx relay and readers also copy each record to a file queue; this non-daemon
			// reader drains DBX_BZSMB9_ZZZ, the default file queue of both, and is joined below.
			Thread fq1 = new M1TCFileQReader("DBX_BZSMB9_ZZZ");
			rdr1.setDaemon(true);
			rdr2.setDaemon(true);
			rdr3.setDaemon(true);
			
			rdr1.start();
			rdr2.start();
			rdr3.start();
			fq1.start();
			xcnn.start();
			sch.start();
			
			try {
				sch.join();
				xcnn.join();
				fq1.join();
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
		}
		if( args.length > 0 && args[0].equals("tc4") ) {
			System.out.println("\n\n>>>> START XCNN(DBX:QDM)  QUEUE IO TEST");
			Thread sch = new M1TCScheduler();
			Thread xcnn = new M1TCXconnDbx( "DBX_BZSMB9_ZZZ", "DBX_00011+DBX_00012+DBX_00013");

			Thread rdr1 = new M1TCReaderDbx("XCN_00011", "DBX_00011+DBX_00012+DBX_00013");
			Thread rdr2 = new M1TCReaderDbx("XCN_00012", "DBX_00011+DBX_00012+DBX_00013");
			Thread rdr3 = new M1TCReaderDbx("XCN_00013", "DBX_00011+DBX_00012+DBX_00013");

			rdr1.setDaemon(true);
			rdr2.setDaemon(true);
			rdr3.setDaemon(true);
			
			rdr1.start();
			rdr2.start();
			rdr3.start();
			xcnn.start();
			sch.start();
			
			try {
				sch.join();
				xcnn.join();
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
		}

		if( args.length > 0 && args[0].equals("tc5") ) {
			System.out.println("\n\n>>>> START XCNN(DBX:QDM)  QUEUE IO TEST");
			Thread sch = new M1TCScheduler();
			Thread xcnn = new M1TCXconnDbx( "XCN_00010", "DBX_00011+DBX_00012+DBX_00013");

			Thread rdr1 = new M1TCReaderDbx("XCN_00011", "DBX_00011+DBX_00012+DBX_00013");
			Thread rdr2 = new M1TCReaderDbx("XCN_00012", "DBX_00011+DBX_00012+DBX_00013");
			Thread rdr3 = new M1TCReaderDbx("XCN_00013", "DBX_00011+DBX_00012+DBX_00013");

			// One file-queue reader per DBX name; unlike the other scenarios, tc5 also joins the
			// daemon readers, so it waits for every thread it started.
			Thread fq1 = new M1TCFileQReader("DBX_00011");
			Thread fq2 = new M1TCFileQReader("DBX_00012");
			Thread fq3 = new M1TCFileQReader("DBX_00013");
			
			rdr1.setDaemon(true);
			rdr2.setDaemon(true);
			rdr3.setDaemon(true);
			
			rdr1.start();
			rdr2.start();
			rdr3.start();
			
			fq1.start();
			fq2.start();
			fq3.start();
			xcnn.start();
			sch.start();
			
			try {
				rdr1.join();
				rdr2.join();
				rdr3.join();
				
				sch.join();
				xcnn.join();
				fq1.join();
				fq2.join();
				fq3.join();
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
		}
	}
		

}
