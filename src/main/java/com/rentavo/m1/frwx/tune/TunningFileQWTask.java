/*
 * Each doTask call writes space-filled 7168-byte records to the file queue named by fileQueue and
 * then returns -300; a write error ends the process with status 1.
 */
package com.rentavo.m1.frwx.tune;

import com.rentavo.m1.frwx.task.AbstractTask;
import com.rentavo.m1.ipc.IPCFileQueue;

import java.util.Arrays;

public class TunningFileQWTask  extends AbstractTask {
	byte []dataQ = new byte[20*1024];
	int countFetch = 1;
	IPCFileQueue fq = null;
	int ipcBufNum = 0;

	public TunningFileQWTask(String tag) {
		super(tag);
	}

	@Override
	public void init() {
		fq = new IPCFileQueue(getProperty("fileQueue","unknownQ")); 
		countFetch = getProperty("countFetch",countFetch); 
	}

	@Override
	public void close() {
	}

	@Override
	public int doTask() {
		int rCnt = 0;
		// Because of the pre-increment, countFetch 3 writes two records and countFetch 1 writes
		// none.
		while((++rCnt)<countFetch){
			Arrays.fill(dataQ, (byte)0x20);
			int r = fq.write(0, dataQ ,0 , 7168);
			if(r<0){
				FATAL("파일큐 쓰기 오류. ="+r);
				System.exit(1);
			}
		}
		return -300;
	}

	@Override
	public int idle(long t) {
		return 0;
	}

}
