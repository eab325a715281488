/*
 * Generates load by writing batches of synthetic messages to an IPC writer queue and timing the
 * run. Each doTask call opens the queue, clears any leftover transaction and checks that the
 * reading side is alive. It then reserves countFetch slots, fills each slot through the subclass's
 * fillMessage, and commits or rolls back the whole batch before closing. After doMax committed
 * messages it logs the elapsed time and rate.
 */
package com.rentavo.m1.frwx.tune;

import com.rentavo.m1.frwx.message.MSG_FWXHEADER;
import com.rentavo.m1.frwx.task.AbstractTask;
import com.rentavo.m1.ipc.IPCWriter;

public abstract class TuningAbstractScheduler extends AbstractTask
{
	/**
	 * Batch size: the number of slots reserved and filled per call.
	 */
	int countFetch=1;
	IPCWriter mq=null;
	byte[] dataQ=new byte[20*1024];
	MSG_FWXHEADER hdr=new MSG_FWXHEADER();
	long doSerial=0;
	long doMax=200*1000;
	long tStart=0,tFinish=0;
	/**
	 * msgid rises for every slot filled, including slots in a batch that is later rolled back, so
	 * ids are never reused.
	 */
	long msgid=0;
	public TuningAbstractScheduler(String tag)
	{
		super(tag);
	}
	public abstract int fillMessage(long msgId,byte[] buf); 
	
	@Override
	public void init()
	{
		
		this.mq=new IPCWriter(getProperty("queue", "unknownq"));
		
		this.countFetch=getProperty("countFetch", countFetch);
				
	}

	@Override
	public void close()
	{
	}

	@Override
	public int doTask()
	{
		
		// tStart is reset on every call until the first batch commits.
		if (this.doSerial == 0 )
		{
			this.tStart=System.currentTimeMillis();
		}
		
		int upCnt=0;
		int r=0;
		r = this.mq.open(this.mq.getTimeout());
		// -1 and -16 are both reported as a timeout
		if ( r == -1 || r == -16)
		{
			this.TRACE(" 대상 큐 타임아웃."+this.mq.getName()+" E="+r);			
			return(0);
		}
		
		
		if (r < 0 )
		{
			this.TRACE(" 대상 큐를 열  수 없습니다."+this.mq.getName()+" E="+r);			
			return(r);
		}
		this.mq.touch(); 
		if (this.mq.stat()==5)
		{
			this.mq.writeRollbackAll();
			this.TRACE(" 대상 큐 잔류 트랜잭션을 롤백합니다."+this.mq.getName()+" E="+r);			
		}
		if ( this.mq.counterPartIsAlive() == false)
		{
			this.TRACE(" 대상 큐가 활성화되어 있지 않습니다."+this.mq.getName());					
			this.mq.close();
			return(0); 
		}
		// r is the number of slots reserved. If fewer than countFetch are free, the call skips the
		// batch and returns 0.
		r=this.mq.writeWait4N(countFetch, this.mq.getTimeout());
		if ( r == -1)
		{
			this.TRACE(" 대상 큐에 트랜잭션을 시작할 수 없습니다."+this.mq.getName()+" E="+r);			
			this.mq.close();
			return(0); 
		}
		if (r < 0 )
		{
			this.TRACE(" 대상 큐에 트랜잭션을 시작할 수 없습니다."+this.mq.getName()+" E="+r);			
			this.mq.close();
			return(r);
		}
		if (r < countFetch && countFetch > 0)
		{
			this.TRACE(" 대상 큐에 쓰기 버퍼가 부족합니다."+this.mq.getName()+" E="+r);			
			this.mq.close();
			return(0);
		}
		
		upCnt=countFetch;
		boolean wStat=true;
		
		for(int rowIdx=0;rowIdx < upCnt ;rowIdx++)
		{
			msgid=msgid+1;
			int  tot=this.fillMessage(msgid, this.dataQ);
			
			// rowIdx puts each message in its own reserved slot, using the length that fillMessage
			// returned.
			int wr = this.mq.writeMarkAt(1, this.dataQ, 0, tot, rowIdx);
			if ( wr < 0 )
			{
				this.FATAL("큐["+this.mq.getName()+"]에 쓰기 실패("+wr+")");
				wStat=false;
				break; 
			}
		}
		if ( wStat==true )
		{
			upCnt=countFetch;
			this.mq.writeCommitAll();
		}
		else
		{
			this.mq.writeRollbackAll();
			upCnt=-1;
		}
		
		// Only committed batches count toward doMax.
		if ( wStat==true ) this.doSerial = this.doSerial+upCnt;
		this.mq.close();
		if ( this.doMax > 0 && this.doSerial >= this.doMax )
		{
			tFinish=System.currentTimeMillis();
			float elapsed=tFinish-tStart;
			float total=this.doSerial;
			// For example, 200000 messages in 40000 ms gives 200000*1000/40000 = 5000 tps.
			this.INFO("TUNE: Task Finished in "+(tFinish-tStart)+"ms total="+this.doSerial+" tps="+(total*1000/elapsed)+" countFetch="+countFetch);
			// -300 marks the end of the run. Since doSerial never decreases, every later call that
			// reaches this check returns -300 too.
			return -300;
		}
		return upCnt; 
	}


	@Override
	public int idle(long t)
	{
		
		return 0;
	}
}
