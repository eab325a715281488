/*
 * Simulates a responder. It reads one request from an IPC reader buffer and writes two replies
 * into a file queue: an F_ACK record on the ack channel and an F_RSLT record on the result
 * channel. Each reply is the request header with changed fields, followed by a filled result body.
 * init opens the reader from queueSend. If that open fails, rdr stays null and every doTask
 * returns -1. The reader buffer is cleared only after the ack write succeeds, so a failed ack
 * leaves the request in the buffer and the next call reads it again as a resend.
 */
package com.rentavo.m1.frwx.tune;

import com.rentavo.m1.frwx.message.MSG_FWXHEADER;
import com.rentavo.m1.frwx.message.MSG_FWXREQUEST;
import com.rentavo.m1.frwx.message.MSG_FWXRESULT;
import com.rentavo.m1.frwx.task.AbstractTask;
import com.rentavo.m1.ipc.IPCFileQueue;
import com.rentavo.m1.ipc.IPCReader;
import com.rentavo.m1.util.TimeTool;

import java.util.Arrays;

public class TuningAgent extends AbstractTask
{
	byte[] dataQ=new byte[20*1024];
	byte[] dataRslt=new byte[20*1024];
	MSG_FWXHEADER hdr=new MSG_FWXHEADER();
	MSG_FWXREQUEST req=new MSG_FWXREQUEST();
	MSG_FWXRESULT rrslt=new MSG_FWXRESULT();
	IPCReader rdr=null;
	IPCFileQueue fq=null;
	/**
	 * Index of the reader buffer that is read and then cleared.
	 */
	int ipcBufNum=0;
	/**
	 * Channel indexes within the file queue, which can be overridden by the ackChannelIdx and
	 * rsltChannelIdx properties.
	 */
	int ackChannelIdx=15,rsltChannelIdx=16;
	public TuningAgent(String tag)
	{
		super(tag);
	}
	
	@Override
	public void init()
	{
		int r=0;
		this.rdr=new IPCReader(this.getProperty("queueSend", "unknownQ"));
		r = this.rdr.open(this.rdr.getTimeout());						
		if ( r < 0 )
		{
			this.FATAL("queueSend("+this.rdr.getName()+") OPEN ERROR r="+r);
			this.rdr=null;
		}	
		this.ipcBufNum=getProperty("ipcBufNum",ipcBufNum);
		this.fq=new IPCFileQueue(getProperty("fileQueue", "unknownQ"));
		this.ackChannelIdx=getProperty("ackChannelIdx", ackChannelIdx);
		this.rsltChannelIdx=getProperty("rsltChannelIdx", rsltChannelIdx);
	}

	@Override
	public void close()
	{
		if ( this.rdr != null )
		{
			this.rdr.close();
			this.rdr=null;
		}
	}

	@Override
	public int doTask()
	{
		if ( this.rdr == null )
		{
			this.FATAL("queueSend not open");
			return(-1);
		}
		boolean bResend = false;
		
		// a buffer still holding an unread message means it is being resent
		if ( rdr.statBuf(ipcBufNum)==1)
		{
			// bResend only changes the log line written after the header is parsed.
			bResend = true;
		}
		else if ( rdr.stat()!=1)
		{
			
		}

		int r=0;
		// Filling with spaces makes fixed-width fields parse as blanks when the message is short.
		Arrays.fill(this.dataQ,(byte)0x20);			
		// -1 means a timeout, any other negative value is an error, and 0 means no data.
		r = this.rdr.readBuf(this.dataQ,0,this.dataQ.length,this.rdr.getTimeout(),ipcBufNum); 
		if (r==-1)
		{
			this.DEBUG(this.rdr.getName()+" 큐에 데이터 없음tout. ");
			return(0);
		}
		if ( r < 0 )
		{
			this.FATAL("소스큐 읽기 오류. "+r);
			return(r);
		}
		if (r == 0 )
		{
			this.TRACE(this.rdr.getName()+" 큐에 데이터 없음. ");
			return(0);
		}
		
		// The same hdr object is reused for the replies, so fields not set below keep the
		// request's values. setSeqLocal carries the request's sequence into the body.
		this.hdr.fromMessage(this.dataQ, 0);
		if ( bResend == true )
		{
			this.DEBUG(" RESEND "+this.hdr.getSeqLocal());
		}
		this.hdr.setFTrnCd("F_ACK");
		this.hdr.setYmdHmsCrt(TimeTool.ymdhms());
		// The content length is the result body size, written as decimal text.
		this.hdr.setCtntLen(""+rrslt.getSize());
		this.rrslt.setSeqLocal(this.hdr.getSeqLocal());
		this.rrslt.setSmsRsultDstcd("01");
		this.rrslt.setSmsRsultTelco("0");
		this.rrslt.setYmdHmsAck(this.hdr.getYmdHmsCrt());
		this.rrslt.setYmdHmsRslt(this.hdr.getYmdHmsCrt());
		this.rrslt.setYmdHmsDlvry(this.hdr.getYmdHmsCrt());
		
		this.rrslt.setECalIdnfiID("1");
		this.rrslt.setCoSndrSub("sess");
		this.rrslt.setCntrctSnd("KTSM000000");
		
		Arrays.fill(this.dataRslt,(byte)0x20); 
		// The body is serialized right after the header, and the write length is the header size
		// plus the body size.
		this.hdr.toMessage(this.dataRslt, 0);
		this.rrslt.toMessage(this.dataRslt, hdr.getSize());
		
	
		
		r=this.fq.write(ackChannelIdx, this.dataRslt, 0, hdr.getSize()+rrslt.getSize());  
		if ( r < 0 )
		{
			this.FATAL(this.fq.getName()+" 큐 쓰기 오류 r= "+r);
			return(-1);
		}
		
		// Once cleared, the request is not read again, even if the F_RSLT write below fails.
		this.rdr.readBufClear(this.ipcBufNum);

		{
			
			
			// The result record reuses hdr and rrslt with fresh timestamps. setCoTelco stays set
			// on the shared rrslt, so it is still present when the next F_ACK is built.
			this.hdr.setFTrnCd("F_RSLT");
			this.hdr.setYmdHmsCrt(TimeTool.ymdhms());
			this.hdr.setCtntLen(""+rrslt.getSize());
			this.rrslt.setSeqLocal(this.hdr.getSeqLocal());
			this.rrslt.setSmsRsultDstcd("01");
			this.rrslt.setSmsRsultTelco("0");
			this.rrslt.setYmdHmsAck(this.hdr.getYmdHmsCrt());
			this.rrslt.setYmdHmsRslt(this.hdr.getYmdHmsCrt());
			this.rrslt.setYmdHmsDlvry(this.hdr.getYmdHmsCrt());
			
			
			this.rrslt.setECalIdnfiID("1");
			this.rrslt.setCoSndrSub("sess");
			this.rrslt.setCntrctSnd("KTSM000000");
		
			this.rrslt.setCoTelco("KTF");
			
			Arrays.fill(this.dataRslt,(byte)0x20); 
			this.hdr.toMessage(this.dataRslt, 0);
			this.rrslt.toMessage(this.dataRslt, hdr.getSize());
			
		
			
			r=this.fq.write(rsltChannelIdx, this.dataRslt, 0, hdr.getSize()+rrslt.getSize());  
			if ( r < 0 )
			{
				this.FATAL(this.fq.getName()+" 큐 쓰기 오류 r= "+r);
				return(-1);
			}

		}
		
		// A request that produced both replies counts as one processed item.
		return 1;
	}

	@Override
	public int idle(long t)
	{
		return 0;
	}

}
