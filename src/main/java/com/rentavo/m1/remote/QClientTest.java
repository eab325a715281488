/*
 * Runs reader or writer sessions against an m1 queue URL through QClientReader and QClientWriter,
 * with QClientAPI.M1URL used only to pick the role. A reader reads messages in a loop and commits
 * each one by its 20-byte id. A writer sends numbered messages. Each session is closed in a
 * finally block and reopened 10 s later. Without arguments, main starts one reader thread against
 * a fixed local URL and then waits.
 */
package com.rentavo.m1.remote;

import java.util.Arrays;

/**
 * Manual test client. With a URL argument it runs one reader or writer forever against it,
 * reconnecting after each session. With no argument it falls through to the thread demos.
 */
public class QClientTest {
	/**
	 * Every session here shares this id, and M1URL.parse puts it into the transaction log name.
	 * Runs with the same URL therefore reuse one log file, e.g.
	 * "test.127.0.0.1_8800.XCN_BKSM01.read.tlog".
	 */
	static String sessionid="test";

	public static void main(String [] args) throws InterruptedException
	{
		// Counts successful reads or writes over all sessions. It is never reset when a session is
		// reopened.
		long tot=0;
		System.out.println(  "args=" +args.length);
		if(args.length>0)
		{
			QClientAPI.M1URL url = new QClientAPI.M1URL();
			// The result of parse is not checked. Role is "read" only after a successful parse,
			// because its default is "reader", so a rejected URL takes the writer branch.
			url.parse(sessionid,args[0]);
			if(url.getRole().equals("read"))
            {
            	while(true){
            	// A fresh 102400-byte buffer is made for each new session. It is blanked before
            	// every read, so a shorter message leaves spaces behind it.
            	byte [] buf = new byte[102400];	
        		QClientReader q = new QClientReader();
        		try{
        		  // The optional second argument is the read timeout in ms, default 20000.
        		  int r = q.open(sessionid,args[0],(args.length>1?Integer.parseInt(args[1]):20000));
        		  System.out.println(r);
        		  if(r<0){
        			  System.out.println(" connection failed for "+args[0]);
        			  q.close();
        		  }else{
        			  System.out.println(" connection ok for "+args[0]);
        			  int i=0;
        			  while(true)
        			  {
        				  Arrays.fill(buf, (byte)' ');
        				  // 0 and -1 mean nothing was read and the loop polls again. Any other
        				  // negative result drops the connection and a new one is opened after 10
        				  // s.
        				  r=q.read(buf);
        				  if(r>0)
        				  {
        					  // The first 20 bytes of each message are its id, committed with
        					  // result code "01".
        					  q.readCommit(new String(buf,0,20),"01");
        					  tot++;
        				  }
        				  else
        				    if(r==0||r==-1) {
        				    	// Printed on every empty poll, so an idle queue repeats this line
        				    	// with no delay.
        				    	System.out.println("tot read="+tot);
        				    }else{
        				    	System.out.println(" error " + r +" ");
        				    	// Leaving the inner loop sends control to finally, which closes q,
        				    	// and then to the 10 s sleep.
        				    	break;
        				    }
        			  }
        		  }
        		}catch(Exception ex){
        			ex.printStackTrace();
        		}finally{
        			if(q!=null)
        			try {
        				q.close();
        				q=null;
        			} catch (Exception e) {
        				e.printStackTrace();
        			}
        		}
        		// The wait also follows a failed open and any exception, so retries come no faster
        		// than one every 10 s.
        		Thread.sleep(10000);
            	}
            }else
            	while(true){
            	QClientWriter q = new QClientWriter();
        		try{
        		  int r = q.open(sessionid,args[0],(args.length>1?Integer.parseInt(args[1]):20000));
        		  System.out.println(r);
        		  if(r<0){
        			  System.out.println(" connection failed for "+args[0]);
        			  q.close();
        		  }else{
        			  System.out.println(" connection ok for "+args[0]);
        			  // i grows only on success, so a write retried after -1 keeps the same id.
        			  // Because i restarts at 0 in each session, the ids restart at 1 after a
        			  // reconnect while tot keeps growing.
        			  int i=0;
        			  while(true)
        			  {
        				  // The counter is zero-padded to 20 digits, e.g. "00000000000000000001
        				  // this is a message". Those 20 digits are sent as the message id.
        				  byte[] buf = String.format("%020d this is a message", i+1).getBytes();
        				  r=q.writeOnce(new String(buf,0,20),buf, 0, buf.length);
        				  // -1 is retried. Any other negative result ends the session.
        				  if(r>=0)
        				  {
        					  tot++;
        					  i++;
        				  }
        				  else
        				    if(r!=-1) {
        				    	break;
        				    }
        			  }
        			  // Prints the negative code that ended the session.
        			  System.out.println(" error " + r +" ");
        		  }
        		}catch(Exception ex){
        			ex.printStackTrace();
        		}finally{
        			if(q!=null)
        			try {
        				q.close();
        				q=null;
        			} catch (Exception e) {
        				e.printStackTrace();
        			}
        		}
        		Thread.sleep(10000);
            	}
		}
		// Of these threads only fa is started. The others are built and never run.
		new Thread() {
			public void run() {
				long t = System.currentTimeMillis();
				QClientReader q = new QClientReader();
				 // A 1000 ms timeout here, against 20000 by default in the URL mode.
				 int r = q.open(sessionid,"m1://127.0.0.1:8800/m/XCN_BKSM01/read",1000);
	        	  System.out.println(r);
	        	  if(r<0)
	        		  return;
	        	 // A message body over 1024 bytes makes read return EQAPI_SOCKETDATA.
	        	 byte[] buf = new byte[1024];
	        	 int i=0;
	        	 for(i=0;i<10000;i++)
	        	 {
	        		 Arrays.fill(buf, (byte)' ');
	        		 r=q.read(buf);
	        		 System.out.println(r);
	        		 if(r>0)
	        			 q.readCommit(new String(buf,0,20),"01");
	        	 }
	        	 System.out.println(" rcv "+i+" records for "+(System.currentTimeMillis()-t));
			}
		};
		new Thread() {
			public void run() {
				long t = System.currentTimeMillis();
				QClientReader q = new QClientReader();
				 int r = q.open(sessionid,"m1://127.0.0.1:8800/m/XCN_BKSM01/read",1000);
	        	  if(r<0)
	        		  return;
	        	 byte[] buf = new byte[1024];
	        	 int i=0;
	        	 for(i=0;i<10000;i++)
	        	 {
	        		 Arrays.fill(buf, (byte)' ');
	        		 r=q.read(buf);
		        	 System.out.println(r);
	        		 if(r>0)
	        			 q.readCommit(new String(buf,0,20),"01");
	        	 }
	        	 System.out.println(" rcv "+i+" records for "+(System.currentTimeMillis()-t));
			}
		};
		new Thread() {
			public void run() {
				long t = System.currentTimeMillis();
				QClientWriter q = new QClientWriter();
				 int r = q.open(sessionid,"m1://127.0.0.1:8800/m/XCN_BKSM01/read",1000);
				 System.out.println(r);
	        	  if(r<0)
	        		  return;
	        	 int i=0;
	        	 for(i=0;i<10000;i++)
	        	 {
	        		 byte[] buf = ( "send from remote " +i +" th").getBytes();
	        		 // Ids here start at zero ("00000000000000000000" for i=0), and unlike the URL
	        		 // mode the payload does not contain the id.
	        		 r=q.writeOnce(String.format("%020d", i), buf, 0,buf.length);
		        	 System.out.println(r);
	        	 }
	        	 System.out.println(" rcv "+i+" records for "+(System.currentTimeMillis()-t));
			}
		};
		// Kept in a variable only so it can be started below. Every reader thread commits with the
		// same result code "01".
		Thread fa = (new Thread() {
			public void run() {
				long t = System.currentTimeMillis();
				QClientReader q = new QClientReader();
				 int r = q.open(sessionid,"m1://127.0.0.1:8800/m/XCN_BKSM01/read",1000);
				 System.out.println(r);

	        	  if(r<0)
	        		  return;
	        	 byte[] buf = new byte[1024];
	        	 int i=0;
	        	 // Runs exactly 10000 reads whatever they return, so empty polls and errors also
	        	 // use up the count.
	        	 for(i=0;i<10000;i++)
	        	 {
	        		 Arrays.fill(buf, (byte)' ');
	        		 r=q.read(buf);
	        		 System.out.println(r);
	        		 if(r>0)
	        			 q.readCommit(new String(buf,0,20),"01");
	        	 }
	        	 // Elapsed milliseconds for all 10000 attempts, including those that read nothing.
	        	 System.out.println(" rcv "+i+" records for "+(System.currentTimeMillis()-t));
			}
		});
		new Thread() {
			public void run() {
				long t = System.currentTimeMillis();
				QClientReader q = new QClientReader();
				 int r = q.open(sessionid,"m1://127.0.0.1:8800/m/XCN_BKSM01/read",1000);
	        	 System.out.println(r);
	        	  if(r<0)
	        		  return;
	        	 byte[] buf = new byte[1024];
	        	 int i=0;
	        	 for(i=0;i<10000;i++)
	        	 {
	        		 Arrays.fill(buf, (byte)' ');
	        		 r=q.read(buf);
		        	 System.out.println(r);
	        		 if(r>0)
	        			 q.readCommit(new String(buf,0,20),"01");
	        	 }
	        	 System.out.println(" rcv "+i+" records for "+(System.currentTimeMillis()-t));
			}
		};
		new Thread() {
			public void run() {
				long t = System.currentTimeMillis();
				QClientWriter q = new QClientWriter();
				 int r = q.open(sessionid,"m1://127.0.0.1:8800/m/XCN_BKSM01/read",1000);
				 System.out.println(r);

	        	  if(r<0)
	        		  return;
	        	 int i=0;
	        	 for(i=0;i<10000;i++)
	        	 {
	        		 byte[] buf = ( "send from remote " +i +" th").getBytes();
	        		 r=q.writeOnce(String.format("%020d", i), buf, 0,buf.length);
	        		 System.out.println(r);
	        	 }
	        	 System.out.println(" rcv "+i+" records for "+(System.currentTimeMillis()-t));
			}
		};
		fa.start();
		// main returns after 55 s. fa is not a daemon thread, so the JVM keeps running until its
		// loop ends.
		Thread.sleep(55000);
	}
}
