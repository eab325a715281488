package com.rentavo.m1.remote;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;

public class QClientAPI {
	/**
	 * Client-side error codes: socket exception, short reply, any other exception, and a blank
	 * return value in the reply.
	 */
	public final int EQAPI_SOCKET = -501;
	public final int EQAPI_SOCKETDATA = -502;
	public final int EQAPI_UNKNOWN = -503;
	public final int EQAPI_VOIDRETURN = -504;
	Socket sock=null;
	InputStream in = null;
	OutputStream out = null;
	/**
	 * Holds the outgoing "04" or "08" telegram while its reply is outstanding, so it can be resent
	 * after a failure.
	 */
	QTransactionLog tlog = new QTransactionLog();
    public QClientAPI()
	{
	}
	M1URL url = new M1URL();

	/**
	 * Parsed queue URL; every field keeps its default until parse succeeds, and the default log
	 * name is built from the other defaults.
	 */
	public static class M1URL
	{
		String m1protocol = "m1://";
		String qtype="m";
		String qname ="unknown";
		String role="reader";
		String sessionid="noname";
		String host="127.0.0.1";
		int port = 8800;
		String transactionLogFile=sessionid+"."+qname+"."+role+".tlog";
		/*
		 *  m1://192.168.123.20:8800/m/XCN_BKSM01/read
		 */
		public int parse(String sessionid,String qurl)
		{
			if(!qurl.startsWith(m1protocol))
				return -100;
			String [] toks = qurl.substring(m1protocol.length()).split("/");
			if(toks.length<4)
				return -200;
			String [] svr = toks[0].split(":");
			if(svr.length<=1){
				host=svr[0];
			}else{
				host = svr[0];
				port=Integer.parseInt(svr[1]);
			}
			qtype = toks[1].trim();
			qname  = toks[2].trim();
			// Any role other than exactly "write" becomes "read".
			role = toks[3].trim().equals("write")?"write":"read";
			this.sessionid = sessionid.trim();
			// The log directory comes from M1_TLOGDIR, or the current directory if it is unset.
			String dir = System.getenv("M1_TLOGDIR");
			dir=dir==null?".":dir;
			File fdir = new File(dir);
			File f = new File(fdir,this.sessionid+"."+host+"_"+port+"."+qname+"." + role+".tlog");
			transactionLogFile = f.getPath();
			return 0;
		}
		public String getTransactionFileName()
		{
			return transactionLogFile;
		}
		public String getQtype() {
			return qtype;
		}
		public void setQtype(String qtype) {
			this.qtype = qtype;
		}
		public String getM1protocol() {
			return m1protocol;
		}
		public String getQname() {
			return qname;
		}
		public String getRole() {
			return role;
		}
		public String getSessionid() {
			return sessionid;
		}
		public String getHost() {
			return host;
		}
		public int getPort() {
			return port;
		}
	}
	
	/**
	 * Writes the request and then reads until toread bytes have arrived or the stream ends. The
	 * count read is returned, which is below toread on an early end of stream. A read timeout
	 * raises SocketTimeoutException, which is not a SocketException, so it maps to EQAPI_UNKNOWN.
	 */
	private int send(byte[] toSend, int start,int length,byte[] toReceive,int rstart,int toread) {
		try{
		    out.write(toSend, start, length);
			int rBytes = 0;
			int written=0;
			int remains=toread;
			while ((rBytes = in.read(toReceive,rstart+written, remains)) >= 0) {
				written+=rBytes;
				remains -=rBytes;
				if(written>=toread)
					break;
			}
			return written;
		}catch(SocketException e) {
		    e.printStackTrace();
		    return EQAPI_SOCKET;
		}catch(Exception e){
			e.printStackTrace();
		    return EQAPI_UNKNOWN;
		}
	}

	protected int readRemains(byte[] toReceive,int rstart,int toread) {
		try{
			int rBytes = 0;
			int written=0;
			int remains=toread;
			// With no buffer, the bytes are read one at a time and discarded; this drains a reply
			// body so the next telegram starts at the right place in the stream.
			if(toReceive==null)
			{
				byte [] b = new byte[1];
				while ((rBytes = in.read(b, 0, 1)) >= 0) {
					written+=rBytes;
					if(written>=toread)
						break;
				}
			}else{
				while ((rBytes = in.read(toReceive,rstart+written, remains)) >= 0) {
					written+=rBytes;
					remains -=rBytes;
					if(written>=toread)
						break;
				}
			}
			return written;
		}catch(SocketException e) {
		    e.printStackTrace();
		    return EQAPI_SOCKET;
		}catch(Exception e){
			e.printStackTrace();
		    return EQAPI_UNKNOWN;
		}
	}

	boolean isConnected = false;
	public boolean isConnected()
	{
		return isConnected;
	}
	private int connect(String sessionid,int timeout) {
        try {
        	sock = new Socket();
        	// The timeout applies only to reads; connect is called without one.
        	sock.setSoTimeout(timeout);
        	System.out.println(" trying to "+url.getHost()+":"+url.getPort()+" for "+timeout+" ms");
			sock.connect(new InetSocketAddress(url.getHost(), url.getPort()));
	        out = sock.getOutputStream();
	        in = sock.getInputStream();
            return 0;
        } catch (Exception e) {
        	e.printStackTrace();
	        if(out!=null){
				try {
					out.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				out=null;
	        }
	        if(in!=null){
				try {
					in.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				in=null;
	        }
	        if(sock!=null){
				try {
					sock.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				sock=null;
	        }
        	return EQAPI_SOCKET;
        }
	}

	byte [] lastWrite=null;
	
	/**
	 * Resends a remembered telegram with its resend flag set to "Y". A short reply returns the
	 * negative socket code or EQAPI_SOCKETDATA. A non-zero return value is passed back and the
	 * telegram stays remembered, so a later call can retry it. Only a zero return value clears the
	 * log.
	 */
	public int sendPendingIf(){
		int r=0;
		if(tlog.getRememberedBytes()!=null)
		{
        	byte [] p =tlog.getRememberedBytes();
        	System.out.println(" SEND-PENDING-TRANSACTION " + new String(p));
        	MSG_M1REMOTE msgPending = new MSG_M1REMOTE();
        	msgPending.fromMessage(p, 0);
        	msgPending.setResendYn("Y");
        	msgPending.toMessage(p,0);
        	MSG_M1REMOTE msg = new MSG_M1REMOTE();
        	byte[] toReceive=new byte[msg.getSize()];
        	r = send(p,0,p.length,toReceive,0,toReceive.length);
        	if(r<toReceive.length)
        		return r<0?r:EQAPI_SOCKETDATA;
        	msg.fromMessage(toReceive, 0);
            r=Integer.parseInt(msg.getReturnValue().trim());
            if(r!=0)
            	return r;
            tlog.forget();
		}
		return 0;
	}


	public int touch()
	{
		return invoke("13");
	}
	
	/**
	 * Steps run in order: parse, log open, connect, "01". Every failure after the log opens closes
	 * it again, and a failed "01" also closes the streams and socket. Any parse failure, including
	 * -200, is reported as -100.
	 */
	public int open(String sessionid,String qurl,int timeout) {
		if(url.parse(sessionid,qurl)!=0)
			return -100;
		int r=tlog.open(url.getTransactionFileName());
        if(r!=0)
        {
        	return r;
        }
	    int c = 0;
        if(0 != ( c=connect(sessionid,timeout))){
        	tlog.close();
        	return c;
        }
        
        r = invoke("01",url.getQtype(),url.getQname(),url.getRole(),url.getSessionid());
        if(r!=0){
        	isConnected=false;
	        if(in!=null){
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				in=null;
	        }
	        if(out!=null){
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				out=null;
	        }
	        if(sock!=null){
				try {
					sock.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				sock=null;
	        }
	        tlog.close();
        }else{
        	// isConnected becomes true only here, after "01" returns 0.
        	isConnected=true;
        }
        return r;
	}


	public int invokeAndRead(String methodid,byte[] readBuf,int start,Object [] args)
	{
		return invokeAndRead(methodid, readBuf, start, args,true);
	}
	/**
	 * With readFully false, the reply body is left on the socket for the caller to consume.
	 */
	public int invokeAndRead(String methodid,byte[] readBuf,int start,Object [] args,boolean readFully)
	{
        MSG_M1REMOTE msgReturn = new MSG_M1REMOTE();
		MSG_M1REMOTE msg = new MSG_M1REMOTE();
        byte[] dat = new byte[msg.getSize()];
        byte[] datReturn= new byte[msgReturn.getSize()];
        Arrays.fill(dat,(byte) ' ');
        Arrays.fill(datReturn, (byte) ' ');
        // The request has no body, so its total length equals the header size.
        msg.setTelgrmLen(""+msg.getSize());
        msg.setMothodID(methodid);
        // At most eight parameters are sent; the switch has no case for a ninth or later argument,
        // so those are ignored.
        msg.setParamCount(""+(args.length>8?8:args.length));
        int i=0;
        for(Object p:args)
        {
        	if(i>=args.length)
				break;
            switch(i++)
        {
        case 0: msg.setParam1(p.toString()); break;
        case 1: msg.setParam2(p.toString()); break;
        case 2: msg.setParam3(p.toString());  break;
        case 3: msg.setParam4(p.toString());  break;
        case 4: msg.setParam5(p.toString());  break;
        case 5: msg.setParam6(p.toString());  break;
        case 6: msg.setParam7(p.toString());  break;
        case 7: msg.setParam8(p.toString());  break;
        }
        }
        msg.toMessage(dat, 0);
        // The commit telegram and its message id are remembered before sending. The log is cleared
        // only after a full reply, so a failed send leaves the telegram for sendPendingIf.
        if(methodid.equals("04")){
        	tlog.remember(dat,0,dat.length);
        	tlog.msgIdRemembered = msg.getParam1();
            int read = send(dat,0,dat.length,datReturn,0,datReturn.length);
            if(read<msgReturn.getSize()){
            	System.out.println(" RETURN ERROR "+ read);
            	return EQAPI_SOCKETDATA;
            }
                tlog.forget();
        }else{
            int read = send(dat,0,dat.length,datReturn,0,msgReturn.getSize());
            if(read<datReturn.length){
	            return EQAPI_SOCKETDATA;
            }
        }
        msgReturn.fromMessage(datReturn, 0);
        String rval = msgReturn.getReturnValue().trim();
        int tot = Integer.parseInt(msgReturn.getTelgrmLen());
        // Body bytes still to come: the total length minus the fixed reply size. For example, a
        // 300-byte reply whose length field says 420 leaves 120.
        int remains=tot-datReturn.length;
        int r=0;
        if(readFully)
        if(remains>0){
        	if(readBuf!=null){
        		// If the body does not fit in readBuf from start, it is drained and discarded so
        		// the stream stays aligned, and EQAPI_SOCKETDATA is returned. For example, a
        		// 256-byte buffer with start 0 and 300 remaining returns -502.
        		if(start<0 || start>readBuf.length || remains>readBuf.length-start){
        			r=readRemains(null, 0, remains);
        			if(r<0)
        				return r;
        			return EQAPI_SOCKETDATA;
        		}
        		r=readRemains(readBuf, start, remains);
        		if(r<0)
        			return r;
        	}else{
        		r=readRemains(null, 0, remains);
        		if(r<0)
        			return r;
        	}
        }
        // A blank return value gives EQAPI_VOIDRETURN; any other value is parsed as the result.
        if(rval.equals(""))
        	r=EQAPI_VOIDRETURN;
        else
        	r=Integer.parseInt(rval);
        // With readFully false the body stays unread on the socket and the caller must consume it.
        // For "14" the total telegram length is returned instead of a non-negative return value;
        // a negative one is returned below after its body, if any, is read and dropped.
        if( methodid.equals("14") && readFully==false){
        	if(r>=0)
        		return Integer.parseInt(msgReturn.getTelgrmLen());
        	if(remains>0)
        		readRemains(null, 0, remains);
        }
        
        // For "02" with a return value of at least 20, the first 20 bytes of readBuf are compared
        // with the id remembered from the last "04". On a match that id is committed again with
        // "04", and 0 is returned instead.
        if(r>=20)
        {
            if(methodid.equals("02"))
            {
            	if(readBuf!=null && start>=0 && readBuf.length-start>=20){
	            	String newMsgid = new String(readBuf,start,20);
	            	if( newMsgid.equals(tlog.msgIdRemembered))
	            	{
	            		System.out.println(" RECEIVED THE SAME KEY (auto-commit-backgroud)"+newMsgid);
	            		invoke("04",newMsgid,"");
	            		return 0;
	            	}
            	}
            }
        }
        return r;
	}
	
	/**
	 * The payload is appended after the header, and the length field covers both. For example, a
	 * 50-byte payload gives a total of the header size plus 50. For "08" the whole telegram is
	 * remembered until a full reply arrives. Any reply body is drained and discarded.
	 */
	public int invokeWrite(String methodid,byte[] buf,int start,int length,Object ...args)
	{
		MSG_M1REMOTE msg = new MSG_M1REMOTE();
        MSG_M1REMOTE msgReturn = new MSG_M1REMOTE();
        byte[] dat = new byte[msg.getSize()+length];
        byte[] datReturn= new byte[msgReturn.getSize()];
        Arrays.fill(dat,(byte) ' ');
        Arrays.fill(datReturn, (byte) ' ');
        msg.setTelgrmLen(""+(msg.getSize()+length));
        msg.setMothodID(methodid);
        msg.setParamCount(""+(args.length>8?8:args.length));
        int i=0;
        for(Object p:args)
        {
        	if(i>=args.length)
				break;
            switch(i++)
        {
        case 0: msg.setParam1(p.toString()); break;
        case 1: msg.setParam2(p.toString()); break;
        case 2: msg.setParam3(p.toString());  break;
        case 3: msg.setParam4(p.toString());  break;
        case 4: msg.setParam5(p.toString());  break;
        case 5: msg.setParam6(p.toString());  break;
        case 6: msg.setParam7(p.toString());  break;
        case 7: msg.setParam8(p.toString());  break;
        }
        }
        msg.toMessage(dat, 0);
        System.arraycopy(buf, start, dat, msg.getSize(), length);
        if(methodid.equals("08")){
        	tlog.remember(dat,0,dat.length);
            int read = send(dat,0,dat.length,datReturn,0,datReturn.length);
            if(read<datReturn.length){
	            return EQAPI_SOCKETDATA;
            }
                tlog.forget();
        }else{
            int read = send(dat,0,dat.length,datReturn,0,datReturn.length);
            if(read<datReturn.length){
	            return EQAPI_SOCKETDATA;
            }
        }
        msgReturn.fromMessage(datReturn, 0);
        String rval = msgReturn.getReturnValue().trim();
        System.out.println( "msgReturn.getTelgrmLen()=" + msgReturn.getTelgrmLen() + " datReturn.length=" +datReturn.length);
        int remains=Integer.parseInt(msgReturn.getTelgrmLen())-datReturn.length;
        int r=0;
        if(remains>0){
        	r=readRemains(null, 0, remains);
        	if(r<0)
        		return r;
        }
        if(rval.equals(""))
        	r=EQAPI_VOIDRETURN;
        else
        	r=Integer.parseInt(rval);
        return r;
	}

	/**
	 * Passes no read buffer, so any reply body is drained and discarded.
	 */
	public int invoke(String methodid,Object ...args)
	{
		return invokeAndRead(methodid,null,0,args);
	}

	public int close() {
		isConnected=false;
	   // "12" is sent only while the socket and both streams are set; cleanup runs regardless, and
	   // close always returns 0.
	   if(sock!=null && in!=null && out!=null){
	    	invoke("12");
	   }
        if(in!=null){
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			in=null;
        }
        if(out!=null){
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			out=null;
        }
        if(sock!=null){
			try {
				sock.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			sock=null;
        }
        tlog.close();
		return 0;
	}
	
	/**
	 * Repeatedly truncates a file, named by the first argument or "a.txt", then rewrites 13 bytes
	 * and forces them to disk; it uses none of the client's state.
	 */
	public static void main(String [] args)throws IOException {
		RandomAccessFile raf = new RandomAccessFile(args.length>0?args[0]:"a.txt","rw");
		FileChannel log = raf.getChannel();
		ByteBuffer bf  = ByteBuffer.allocate(1024);
		bf.clear();
		bf.put("sssssssssssss".getBytes());
		bf.flip();
		for(int i=0;i<10;i++)
		{
			log.truncate(0);
			log.write(bf);
			bf.rewind();
			log.force(false);
		}
	}
}
