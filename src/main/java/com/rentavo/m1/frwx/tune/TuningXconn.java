/*
 * Reads one message at a time from a source IPC channel, forwards it to one target IPC channel
 * picked in rotation, and copies it to a file queue. Each message is read under a mark and written
 * under a mark on the chosen target. It is then written to the file queue, and only after that are
 * the target write and the source read committed. A return before the commits leaves the source
 * mark open, and the next doTask rolls it back so the message is read again.
 */
package com.rentavo.m1.frwx.tune;

import com.rentavo.m1.frwx.message.MSG_FWXHEADER;
import com.rentavo.m1.frwx.message.MSG_FWXREQUEST;
import com.rentavo.m1.frwx.message.MSG_FWXRESULT;
import com.rentavo.m1.frwx.task.AbstractTask;
import com.rentavo.m1.frwx.xconn.XMessage;
import com.rentavo.m1.frwx.xconn.XTarget;
import com.rentavo.m1.frwx.xconn.target.FileQTarget;
import com.rentavo.m1.frwx.xconn.target.IPCTarget;
import com.rentavo.m1.ipc.IPCReader;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 성능측정
 * FileQueue 모듈에서 보장성을 유지하고 IPC로 받으면서 분산전송까지할 수 있도록....
 * 
 * source IPC 채널1개를 읽어서 headerptr의 값과 무관하게 targets로 지정된 IPC중 한개만 골라서 전송시켜준다. 
 *    
 * 
 */
public class TuningXconn  extends AbstractTask {
	byte []dataQ = new byte[20*1024];
	byte []dataRslt = new byte[20*1024];
	MSG_FWXHEADER hdr = new MSG_FWXHEADER(); 
	MSG_FWXREQUEST req = new MSG_FWXREQUEST();
	MSG_FWXRESULT rrslt = new MSG_FWXRESULT();
	long xcSerial = 0;
	IPCReader rdr = null;
	XTarget fq =null; 
	ArrayList<XTarget> xtargets = new ArrayList<XTarget>();

	public TuningXconn(String tag) {
		super(tag);
	}

	@Override
	public void init() {
		int r = 0;
		rdr = new IPCReader(getProperty("source","unknownQ")); 
		r = rdr.open(rdr.getTimeout());
		if(r<0){
			FATAL("queueSend("+rdr.getName()+") OPEN ERROR r="+r);
			rdr = null;
		}
		{
			String targets = getProperty("targets", "");
			String[] chnnlNames = targets.split(",");
			if (chnnlNames.length == 0) {
				rdr.close(); rdr = null; return;
			}

			boolean openAll = true;
			for (int i = 0; i < chnnlNames.length; i++) {
				String chnnlnm = chnnlNames[i].trim();
				XTarget t = new IPCTarget();;
				t.init(chnnlnm);
				if((r=t.open(t.getTimeout()))<0){
					FATAL(" target[" + chnnlnm + "] open error!!"+r);
					t=null; openAll = false; break;
				}
				//balancing 대상 Q는 ROLLBACK 처리가 없으므로 담당 task에서 안해주면 ROLLBACK 를 강제한다. 
				if(t.stat()==5 || t.stat()==6){
					t.writeRollback();
					WARN("잔류 트랜잭션 롤백."+t.getName());
				}
				xtargets.add(t);
			}
			
			// If any target fails to open, the targets already opened are closed and the source is
			// released, so every later doTask call returns -1.
			if(openAll==false || xtargets.size()==0){
				FATAL(" targets open failed."); 
				for(int i=0;i<xtargets.size();i++){ xtargets.get(i).close(); }
				xtargets.clear();
				if(rdr!=null){ rdr.close(); rdr = null;} return;
			}
		}
		fq = new FileQTarget();
		fq.init(getProperty("fileQueue","unknownQ")); 
	}

	@Override
	public void close() {
		if(rdr!=null){ rdr.close(); rdr = null;}
		for(int i=0;i<xtargets.size();i++){ xtargets.get(i).close(); }
		xtargets.clear();
	}

	@Override
	public int doTask() {
		if(rdr==null){ FATAL(" config/init failed. "); return -1;}
		// A mark still open here means an earlier call returned without committing, for example
		// when the target write failed; rolling it back makes that message readable again.
		int r=rdr.readMarkedCount();
		if(r>0){
			rdr.readRollback();
			WARN("잔류 트랜잭션 롤백(read).");
		}
		if((r=rdr.readMark(1, rdr.getTimeout()))<0){
			ERROR("readMark error "+r);
			return -1;
		}else if(r==0){
			DEBUG(rdr.getName()+" 큐에 데이터 없음tout. ");
			touchAll();
			return 0;
		}
		
		// Filling with spaces means bytes past readBytes never hold data left from a previous,
		// longer message.
		Arrays.fill(dataQ, (byte)0x20);
		int readBytes = rdr.readMarked(0, dataQ, 0, dataQ.length);
		if(readBytes<=0){
			rdr.readCommit(1, true);
			WARN("FAILED readMarked. Message Removed."); 
			return 0;
		}
		//-------------------------------------------------------------------------------
		xcSerial++;
		// The serial is bumped before the modulo, so with three targets the first message goes to
		// index 1, then 2, then 0.
		int idxSel = (int) (xcSerial%xtargets.size());
		XTarget xsel = xtargets.get(idxSel);
		XMessage xm = new XMessage();
		// The message is forwarded unchanged, because the source and mapped views cover the same
		// bytes and the same range.
		xm.src = dataQ;
		xm.srcStart = 0;
		xm.srcLength= readBytes;
		xm.mapped = dataQ;
		xm.mapStart = xm.srcStart;
		xm.mapLength = xm.srcLength;
		if((r=xsel.writeMark(xm, xsel.getTimeout()))!=0){
			WARN("선택 대상큐에 쓰지 못했습니다."+xsel.getName()+"["+r+"]");
			return 0;
		}
		/*
		 * DB JOB 처리.
		 */
		int r3 = fq.writeOne(xm, fq.getTimeout());
		// If the file-queue write fails, the source read and the file-queue write are rolled back
		// and the process exits, leaving the target's marked write uncommitted.
		if(r3<0){
			//다시 롤백
			rdr.readRollback();
			fq.writeRollback();
			FATAL("DBLOG WRITE FAILED("+r3+").SYSTEM EXIT");
			System.exit(-1);
			return 0;
		}
		xsel.writeCommit();
		rdr.readCommit(1, false);
		return 1;
	}
	
	/**
	 * Called on a read timeout; the cast holds because init only adds IPCTarget instances.
	 */
	void touchAll(){
		for(int i=0;i<xtargets.size();i++){
			((IPCTarget)xtargets.get(i)).touch();
		}
	}
	
	@Override
	public int idle(long t) {
		return 0;
	}

}
