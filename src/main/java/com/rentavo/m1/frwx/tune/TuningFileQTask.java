/*
 * Drains a file queue to measure read speed. Each doTask call opens one read transaction, reads up
 * to countFetch records into it, commits them together and returns how many were read. Record
 * contents are read into dataQ and discarded. The call returns 0 when the queue is empty and -1 on
 * an access error.
 */
package com.rentavo.m1.frwx.tune;

import com.rentavo.m1.frwx.task.AbstractTask;
import com.rentavo.m1.ipc.IPCFileQueue;

import java.util.Arrays;

public class TuningFileQTask extends AbstractTask
{
	byte[] dataQ=new byte[20*1024];
	int countFetch=1;
	IPCFileQueue fq=null;
	int ipcBufNum=0;
	public TuningFileQTask(String tag)
	{
		super(tag);
	}
	
	@Override
	public void init()
	{
		this.fq=new IPCFileQueue(getProperty("fileQueue", "unknownQ"));
		
		this.countFetch=getProperty("countFetch", countFetch);
				
	}

	@Override
	public void close()
	{
		
	}

	@Override
	public int doTask()
	{
		Arrays.fill(this.dataQ,(byte)0x20);			

		long trans=this.fq.read(dataQ, 0, dataQ.length); 
		int rCnt=0;
		if ( trans > 0 )
		{
			rCnt++;
			int sz=this.fq.readBytes(trans);
			
			// The loop stops early when readNext returns 0, so a batch can hold fewer than
			// countFetch records.
			while ( rCnt < this.countFetch)
			{ 
				Arrays.fill(this.dataQ,(byte)0x20);
				long r=this.fq.readNext(trans, dataQ, 0, dataQ.length);
				if ( r > 0 )
				{
					rCnt++;
					sz=this.fq.readBytes(trans);
				}
				else if ( r==0 )
				{
					break;
				}
				else
				{
					// A read error rolls back the whole batch and then ends the process.
					this.fq.readRollback(trans);
					this.FATAL("파일큐 읽기 오류. ="+r);
					System.exit(1);
				}

			}
			
			if ( trans != 0)
				this.fq.readCommit(trans);
			trans=0L;
			return rCnt; 
		}
		else if ( trans==0)
		{
			this.TRACE("접수된 건이 없습니다.");
			return 0; 
		}
		
		this.FATAL("파일큐 접근 오류입니다. ["+trans+"]");				
		return -1; 
		
	}

	@Override
	public int idle(long t)
	{
		return 0;
	}

}
