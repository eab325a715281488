/*
 * Spreads records from one source file queue across several target queues by hashing a key field,
 * so records with the same key always go to the same target. The key is the byte range from
 * posKeyStart to posKeyEnd, which is configurable and defaults to 0 to 19. Each record goes to
 * exactly one target. The source read is committed only after that target write succeeds.
 */
package com.rentavo.m1.frwx.task;

import com.rentavo.m1.ipc.IPCFileQueue;

import java.util.Arrays;

public class Q2QDMTask extends AbstractTask
{
	IPCFileQueue fqSrc=null;
	IPCFileQueue[] fqTargets=null;
	int posKeyStart=0;
	int posKeyEnd=19;
	public Q2QDMTask(String tag)
	{
		super(tag);
		this.setConfig(tag);
	}
	byte[] rbuf=new byte[150*1024];
	@Override
	public void init()
	{
		this.posKeyStart=getProperty("posKeyStart", posKeyStart);
		this.posKeyEnd=getProperty("posKeyEnd", posKeyEnd);
		this.fqSrc = new IPCFileQueue(getProperty("fqSource", "unknownq"));
		String targets = getProperty("fqTargets", "unknownq");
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
			Arrays.fill(rbuf, (byte)0);
			long trans = this.fqSrc.read(rbuf, 0, rbuf.length);
			if (trans > 0)
			{
				int sz=this.fqSrc.readBytes(trans);
				// A record shorter than posKeyEnd bytes cannot hold the whole key, so its read is
				// rolled back and the call fails.
				if( sz < posKeyEnd)
				{
					this.fqSrc.readRollback(trans);
					this.FATAL("비정상 데이터가 있습니다. ["+trans+"]");
					trans=0;
					return(-1);					
				}
				String sseq=new String(rbuf,posKeyStart,posKeyEnd-posKeyStart);
				sseq=sseq.trim();
				// Trimming first makes keys that differ only in padding map to the same target.
				int iSeq=Math.abs(sseq.hashCode());
				// For example, a hash of 7 with 3 targets gives idx 1. The outer abs keeps idx
				// non-negative even when hashCode is Integer.MIN_VALUE, whose absolute value stays
				// negative.
				int idx=Math.abs(iSeq%fqTargets.length);
				
				IPCFileQueue target=fqTargets[idx];
				int r=0;
				r=target.write(0, rbuf, 0, sz);
				if(r < 0)
				{
					// The read is rolled back so the record stays on the source queue for the next
					// call.
					this.fqSrc.readRollback(trans);
					trans=0;
					return(-1);
				}
				
				this.fqSrc.readCommit(trans);
				trans=0;			
				
				cnt++;	
			}
			else if ( trans == 0)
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
