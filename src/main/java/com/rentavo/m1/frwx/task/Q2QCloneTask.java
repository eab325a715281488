/*
 * Copies each record from one source file queue into every target queue listed in configuration,
 * and commits the source read only after the targets commit. init must run before doTask, because
 * it builds the queues from the fqSource and fqTargets properties. Each doTask call drains up to
 * 1000 records. For each record it writes to all targets, then commits the targets one by one,
 * then commits the source. Any failure rolls back the pending work it can still undo and returns
 * -1.
 */
package com.rentavo.m1.frwx.task;

import com.rentavo.m1.ipc.IPCFileQueue;

import java.util.Arrays;

public class Q2QCloneTask extends AbstractTask
{
	IPCFileQueue fqSrc=null;
	IPCFileQueue[] fqTargets=null;

	public Q2QCloneTask(String tag)
	{
		super(tag);
		this.setConfig(tag);
	}
	byte[] rbuf=new byte[150*1024];
	@Override
	public void init()
	{
		this.fqSrc = new IPCFileQueue(getProperty("fqSource", "unknownq"));
		String targets = getProperty("fqTargets", "unknownq");
		// A value such as "qa, qb" gives two targets, because each name is trimmed below.
		String[] targetNms = targets.split(",");
		if (targetNms.length > 0)
		{
			this.fqTargets = new IPCFileQueue[targetNms.length];
			for (int i = 0; i < targetNms.length; i++)
			{
				fqTargets[i] = new IPCFileQueue(targetNms[i].trim());
			}			
		}
		
		this.moduleName = this.getConfigTag();
	}

	@Override
	public void close()
	{
	}

	@Override
	public int doTask()
	{
		int cnt=0;
		for(int i=0;i<1000;i++)
		{
			// Zeroing the buffer keeps bytes from a longer earlier record from trailing a shorter
			// one.
			Arrays.fill(rbuf, (byte)0);
			
			// A positive return is a read transaction, 0 means the queue is empty, and a negative
			// value is an access error.
			long trans = this.fqSrc.read(rbuf, 0, rbuf.length);
			if (trans > 0)
			{
				int sz=this.fqSrc.readBytes(trans);
				if( sz<=0)
				{
					this.fqSrc.readRollback(trans);
					trans=0;
					this.FATAL("비정상 데이터가 있습니다. ["+trans+"]");
					return(-1);					
				}
				
				int r=0;
				// In this first phase nothing is committed. If target q fails, only targets 0 to
				// q-1 hold pending writes, so only those are rolled back.
				for(int q=0;q<fqTargets.length;q++)
				{
					IPCFileQueue target=fqTargets[q];
					r=target.writeBuf(0, rbuf, 0, sz, true);
					if(r < 0)
					{
						this.FATAL("파일큐 쓰기 트랜잭션 오류입니다. ["+target.getName()+"]="+r);
						for(int p=0;p<q;p++)
						{
							IPCFileQueue t=fqTargets[p];							
							t.writeBufRollback();
						}
						
						fqSrc.readRollback(trans);
						trans=0;
						return(-1);
					}
				}
				
				// In this second phase, a failure at target q rolls back only the later targets,
				// because the earlier ones are already committed.
				for(int q=0;q<fqTargets.length;q++)
				{
					IPCFileQueue target=fqTargets[q];
					r=target.writeBufCommit(); 
					if(r < 0)
					{
						this.FATAL("파일큐 커밋 오류입니다. ["+target.getName()+"]="+r);
						for(int p=q+1;p<fqTargets.length;p++)
						{
							IPCFileQueue t=fqTargets[p];							
							t.writeBufRollback();
						}
						
						fqSrc.readRollback(trans);
						trans=0;						
						return(-1);
					}
				}	
				
				// The source is committed last, so a failure at any earlier step leaves the record
				// on the source queue.
				this.fqSrc.readCommit(trans);
				trans=0;
				
				cnt++;	
			}
			else if (trans == 0)
			{
				this.TRACE("접수된 건이 없습니다.");

				return cnt;
			}
			else
			{
				this.FATAL("파일큐 접근 오류입니다. [" + trans + "]");
				return -1;
			}
		}
		return cnt; 
	}


	@Override
	public int idle(long t)
	{
		return 0;
	}
	

}
