/*
 * Makes open() non-blocking for a NonstopQ: open() tries the writer once and, on code 0, -1 or
 * -16, starts a background RefeederNB thread if none is alive, then returns 0. That thread loops
 * forever. Each pass opens the shared mWriter and checks that the counterpart is alive, then reads
 * one item from the file queue (chnnlfq, mBufPath) and writes it to mWriter. The file-queue read
 * is committed only when the write returns 0; otherwise it is rolled back, so the item is read
 * again on a later pass.
 */
package com.rentavo.m1.ipc;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * Non-blocking NonstopQ: a refeeder thread moves file queue data to the writer.
 */
public class NonstopQNB extends NonstopQ
{
	
	class RefeederNB extends Thread {
		@Override
		public void run() {
			// A non-numeric property value throws here, before any try block, and ends the thread
			// before the loop starts.
			String szBuf = System.getProperty("m1.NonstopQ.size", "20480");
			byte [] data= new byte[Integer.parseInt(szBuf)]; 
			// Kept across passes: set when a write returns -1, cleared by the next successful
			// write.
			boolean bTimeout = false;
			try {
				while (true) {
					int ropen = -10;
					long sess = 0L;
					try {
						// Each continue below still runs the finally block, so the writer is
						// closed before the next attempt.
						if( (ropen = mWriter.open(500))==-1 ) {
							continue;
						}
						else if( ropen == -16 ) {
							Logger.getRootLogger().info("NonstopQ[NON-BLOCK-MODE]("+mWriter.getName()+" LOCK ERROR r=" + ropen);
							continue;
						}
						else if( ropen !=0 ) {
							Logger.getRootLogger().fatal("NonstopQ[NON-BLOCK-MODE]("+mWriter.getName()+" OPEN ERROR r=" + ropen);
							try {
								Thread.sleep(5000);
							}
							catch(Exception e) { }
							continue;
						}
						else
							mWriter.touch();
						if( !mWriter.counterPartIsAlive() ) {
							mWriter.close();
							Thread.sleep(1000);
							continue;
						}
						else if( bTimeout && mWriter.stat() == 1 ){
							mWriter.close();
							Thread.sleep(100);
							continue;
						}
						// A negative return is an error, 0 means no data, and a positive value is
						// a session whose byte count comes from readFileQueueBytes.
						if( (sess=IPCFunctions.readFileQueue(chnnlfq, mBufPath, data, 0, data.length)) < 0 ) {		
							Logger.getRootLogger().fatal("NonstopQ[NON-BLOCK-MODE]("+mWriter.getName()+" readFileQueue ERROR r=" + sess);
							IPCAlert.alertWithInterval("NonstopQNB/"+mWriter.getName(),
									"NonstopQNB "+mWriter.getName()+" readFileQueue [심각] r="+sess);
							try {
								Thread.sleep(5000);
							}
							catch(Exception e) { }
						}
						else if( sess == 0 ) {
							mWriter.close();
							Thread.sleep(sleepOnNoData);
						}
						else {
							// Commit removes the item from the file queue; rollback on any
							// non-zero result keeps it for a retry.
							int r =mWriter.write(0, data, 0, IPCFunctions.readFileQueueBytes(sess), mWriter.getTimeout()); 
							if( r == 0 ) {
								IPCFunctions.readFileQueueCommit(chnnlfq, sess);
								bTimeout = false;
							}
							else if( r==-1 ) {
								bTimeout = true;
								IPCFunctions.readFileQueueRollback(chnnlfq, sess);
							}
							else {
								IPCFunctions.readFileQueueRollback(chnnlfq, sess);
							}
						}
					}
					catch(Exception e) {
						// ignored; the writer is closed and the loop retries
					}
					finally {
						// Closing on every path means each pass works on a freshly opened writer.
						mWriter.close();
					}
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			System.out.println("Refeeder stopped.");
		}
	}
	
	/**
	 * Not started until open(); a finished thread cannot be restarted, so open() replaces it.
	 */
	private RefeederNB mRefeeder = new RefeederNB();
	
	/**
	 * Construct with session properties.
	 * @param session
	 */
	public NonstopQNB(String session)
	{
		super(session);
	}
	
	/**
	 * Construct with a file queue and a message queue name.
	 * @param filequeue
	 * @param mqueue
	 */
	public NonstopQNB(String filequeue, String mqueue)
	{
		super(filequeue, mqueue);
	}
	
	@Override
	public synchronized int open() {
		Logger.getRootLogger().info(this.mWriter.getName()+"[NON-BLOCK-MODE] OPEN ......");
		int r = this.mWriter.open(1000);
		// On 0 the probe connection is closed because the refeeder opens its own; -1 and -16 only
		// warn and still count as success.
		if( r==0 || r==-1 || r == -16 ) {
			if(r==0)
				mWriter.close();
			else {
				Logger.getRootLogger().warn(this.mWriter.getName()+" [NON-BLOCK-MODE] OPEN ERROR r="+r);
				IPCAlert.alertWithInterval("NonstopQNB/"+mWriter.getName(),
						"NonstopQNB "+mWriter.getName()+" OPEN TIMEOUT,재시도... r="+r);				
			}
			// Because open() is synchronized, two concurrent calls cannot both start a thread.
			if( !mRefeeder.isAlive() ) {
				mRefeeder = new RefeederNB();
				mRefeeder.setName("NB nstpQ "+(new File(mBufPath)).getName() +"-" + mWriter.getName());
				mRefeeder.start();
			}
			return 0;
		}
		Logger.getRootLogger().fatal(this.mWriter.getName()+" [NON-BLOCK-MODE] OPEN FAILED r="+r);
		IPCAlert.alertWithInterval("NonstopQNB/"+mWriter.getName(),
				"NonstopQNB "+mWriter.getName()+" OPEN FAILED r="+r);
		// Any other code is returned unchanged and no refeeder is started.
		return r;
	}
	
	public static void main(String[] args) throws InterruptedException
	{
		NonstopQ nq1 = new NonstopQNB("XCN_BZSMR1_ZZZ");
		nq1.open();

		NonstopQ nq2 = new NonstopQNB("DBX_BZMMR1_ZZZ", "XCN_BZSMR1_ZZZ");
		nq2.open();

		Thread.sleep(60000);
	}
	
}
