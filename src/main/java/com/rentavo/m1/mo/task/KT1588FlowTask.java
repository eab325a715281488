/*
 * Takes one inbound reply record from the input file queue, matches it to a stored transaction and
 * its flow definition, and fans the resulting output steps out to per-channel file queues. The
 * receiving number is split into master, group and step parts, and these drive the transaction
 * lookup, the flow lookup and the choice of inbound step. Queue writes are only buffered while the
 * branch logic runs. The record and the serialized transaction are then passed to a stored
 * procedure, and the buffered writes and the input read are committed only after the database
 * commit; otherwise they are rolled back.
 */
package com.rentavo.m1.mo.task;

import com.rentavo.m1.db.SMSConnectionFactory;
import com.rentavo.m1.frwx.message.MSG_FWXHEADER;
import com.rentavo.m1.frwx.task.AbstractTask;
import com.rentavo.m1.frwx.util.SMSSequence;
import com.rentavo.m1.ipc.IPCFileQueue;
import com.rentavo.m1.mo.message.MSG_FWXREQUESTMO;
import com.rentavo.m1.mo.task.flow.FlowDefinition;
import com.rentavo.m1.mo.task.flow.FlowDefinitionRegistry;
import com.rentavo.m1.mo.task.flow.FlowStep;
import com.rentavo.m1.mo.task.flow.TelephoneNo;
import com.rentavo.m1.mo.task.flow.Transaction;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class KT1588FlowTask extends AbstractTask {
	
	/**
	 * Stored procedure name, wrapped at call time as "{call name(?,?,?) }".
	 */
	String	procName	= "";
	int[]	posToks	= new int[6];
	String	bizCode	= "XXXXXXXXXX"  ;
	/**
	 * Input queue; every other queue here is an output.
	 */
	IPCFileQueue	fq	= null;
	IPCFileQueue	fqSMS	= null;
	IPCFileQueue	fqWEB	= null;
	IPCFileQueue	fqEML	= null;
	IPCFileQueue	fqTLM	= null;
	IPCFileQueue	fqZLO	= null;
	IPCFileQueue	fqKBB	= null;
	IPCFileQueue	fqKAE	= null;
	/**
	 * Receiving group numbers that send a reply down the ZLO or KBB path. Both are configurable in
	 * init.
	 */
	String groupTelnoZLO = "59";
	String groupTelnoKBB = "78";
	
	/**
	 * A transaction whose send count is at or above this limit gets error 05 and produces no
	 * outbound messages.
	 */
	int	maxSendCount	= 10;
	/**
	 * Single buffer reused by every doTask call for the inbound record and for each re-serialized
	 * outbound copy.
	 */
	byte[]	rbuf	= new byte[20480];

	public KT1588FlowTask(String tag) {
		super(tag);
		setConfig(tag);
	}

	@Override
	public void init() {
		procName	= getProperty("procedure", "");
		fq	= new IPCFileQueue(getProperty("fileq", "unknownq"));
		fqSMS	= new IPCFileQueue(getProperty("fileqSMS", "unknownq"));
		fqWEB	= new IPCFileQueue(getProperty("fileqWEB", "unknownq"));
		fqEML	= new IPCFileQueue(getProperty("fileqEML", "unknownq"));
		fqTLM	= new IPCFileQueue(getProperty("fileqTLM", "unknownq"));
		fqZLO	= new IPCFileQueue(getProperty("fileqZLO", "unknownq"));
		fqKBB	= new IPCFileQueue(getProperty("fileqKBB", "unknownq"));
		fqKAE	= new IPCFileQueue(getProperty("fileqKAE", "unknownq"));
		moduleName	= getConfigTag();
		bizCode = getProperty("bizCode", "CDSO000001");

		maxSendCount = getProperty("maxSendCount", maxSendCount);
		groupTelnoZLO = getProperty("groupTelnoZLO", groupTelnoZLO);
		groupTelnoKBB = getProperty("groupTelnoKBB", groupTelnoKBB);
	}

	@Override
	public void close() {
	}

	@Override
	public int doTask() {
		int sz;
		byte[] msgTrans;
		
		// Clears the buffer so bytes from a longer earlier record are not left past the end of
		// this one.
		Arrays.fill(rbuf, (byte) '\0');

		// The return value is a read handle: 0 means the queue is empty (return 0), and a negative
		// value is a queue error (return -1).
		long trans = fq.read(rbuf, 0, rbuf.length);
		if (trans == 0) {
			TRACE("접수된 건이 없습니다.");
			return 0;
		} else if (trans < 0) {
			FATAL("파일큐 접근 오류입니다. [" + trans + "]");
			return -1;
		}

		// Record length; every queue write and the procedure's second argument use exactly this
		// many bytes of rbuf.
		sz	= fq.readBytes(trans);
		MSG_FWXHEADER	header	= new MSG_FWXHEADER();
		MSG_FWXREQUESTMO	req	= new MSG_FWXREQUESTMO();
		header.fromMessage(rbuf, 0);
		req.fromMessage(rbuf, header.getSize());
		// Saved because outbound copies overwrite the sequence number and sender, which are
		// restored before the record is stored.
		String seqLocalCurrent = header.getSeqLocal();
		String sndrCurrent = header.getSndr();
		
		
		TelephoneNo tphnNo = null;
		tphnNo	= TelephoneNo.parse(req.getTelnoRcv());
		Transaction moTrans = null;
		FlowDefinition flow = null;
		FlowStep step = null;
		
		boolean bAsSMS = false;
		bAsSMS	= req.getMsgCtnt().trim().startsWith(FlowDefinition.charAsSMS);

		if(bAsSMS){
			// With the marker prefix, the lookup uses only the master number and the reply number;
			// otherwise the group number also takes part.
			moTrans	= Transaction.lookup(tphnNo.getNoMaster(), req.getTelnoRply()); 
		} else{
			moTrans	= Transaction.lookup(tphnNo.getNoMaster(), tphnNo.getNoGroup(), req.getTelnoRply()); 
		}
		
		// Group id 0 means no transaction master was found. Error 09 is set, but a flow is still
		// looked up by a "master/group" key, e.g. master "100" and group "59" give "100/59".
		if(moTrans.getGroupId() == 0){
			INFO("거래마스터 없음. "+ tphnNo.getNoMaster() + "," +tphnNo.getNoGroup() + " <- " + req.getTelnoSnd() );
			moTrans.setErrNew("09");
			flow = FlowDefinitionRegistry.getRegistry().find(tphnNo.getNoMaster() + "/" + tphnNo.getNoGroup());
		
		} else{
			flow = FlowDefinitionRegistry.getRegistry().find(moTrans.getGroupId());
		}
		
		if( flow != null && flow.getGroupId() != 0){
			if(bAsSMS){
				// Marker replies are matched on the transaction's stored group number and the
				// marker itself, not on the message text.
				step = flow.findInbound(moTrans, "SMS", tphnNo.getNoMaster().trim(), moTrans.getTelnoGroup(), "", FlowDefinition.charAsSMS);
			} else{
				String rescnt = req.getMsgCtnt().trim();
				// CR and LF become spaces before pattern matching, so "YES\r\n1" is matched as
				// "YES  1".
				rescnt = rescnt.replace('\r', ' ');
				rescnt = rescnt.replace('\n', ' ');
				step = flow.findInboundByPattern(moTrans, "SMS", tphnNo.getNoMaster().trim(), tphnNo.getNoGroup().trim(), tphnNo.getNoStep().trim(), rescnt);
			}
		} else if(moTrans.getGroupId() != 0 ){
			ERROR("절차정의가 없음. " + moTrans.getGroupId());
			moTrans.setErrNew("07");
		}
		
		header.setTrnCd(moTrans.getTrnCd());
		
		// Count of buffered writes per queue; each non-zero counter means that queue needs a
		// commit on success or a rollback in finally.
		int smsOut = 0;
		int webOut = 0;
		int emlOut = 0;
		int tlmOut = 0;
		int zloOut = 0;
		int kbbOut = 0;
		int kaeOut = 0;

		
		// Checked before the send-count limit, so ZLO/KBB groups are never capped. This path also
		// needs only a resolved flow, not a matched transaction, and it resets the transaction
		// fields from the request as a new one.
		if( (tphnNo.getNoGroup().equals(groupTelnoZLO) || tphnNo.getNoGroup().equals(groupTelnoKBB)) && (flow != null && flow.getGroupId() != 0)){

			moTrans.setGroupId(flow.getGroupId());
			moTrans.setOrgRcptIdfr(req.getSeqLocal());
			moTrans.setPhnNo(req.getTelnoRply());
			moTrans.setCustUniqNo("");
			moTrans.setCertDst("");
			moTrans.setCertYn("N");
			
			
			req.setIoDstCd("I");
			req.setSeqBatch(""+moTrans.getGroupId());
			req.setGuidTrace(moTrans.getOrgRcptIdfr());
			
			// Each next step with IoDstCd "O" becomes one outbound copy with a fresh sequence
			// number. It goes to the ZLO or KBB queue chosen by group number, whatever the step's
			// own channel.
			ArrayList<FlowStep> nsteps = flow.nextsOf(step);
			if( nsteps.size() == 0){
				DEBUG("후처리절차가  없음. " + tphnNo.getNoMaster() + "," + tphnNo.getNoGroup() + " <- " + req.getTelnoSnd() );
			}
			Iterator<FlowStep> itr = nsteps.iterator();
			
			while(itr.hasNext()){
				FlowStep nstep = itr.next();
				DEBUG("Next Step:" + nstep);
				if( nstep.getIoDstCd().equals("O") ){
					String seqLocalNew = "" + SMSSequence.nextSequence();
					header.setSeqLocal(seqLocalNew);
					req.setSeqLocal(seqLocalNew);
					req.setStepId("" + nstep.getStepId());
					req.setStepIdPrev("" + step.getStepId());
					req.setTemplateId("" + nstep.getOutputTemplateId());

					header.toMessage(rbuf, 0);
					req.toMessage(rbuf, header.getSize());

					int r = -2;

					if( tphnNo.getNoGroup().equals(groupTelnoZLO) ){
						r	= fqZLO.writeBuf(0, rbuf, 0, sz, true);

						if (r < 0) {
							FATAL("ZLO FILEQUEUE WRITE ERROR(" + r + ")");
							// A failed buffered write ends the process with status -1.
							System.exit(-1);
						} else {
							zloOut += 1;
						}

					} else if( tphnNo.getNoGroup().equals(groupTelnoKBB) ){
						r	= fqKBB.writeBuf(0, rbuf, 0, sz, true);

						if (r < 0) {
							FATAL("KBB FILEQUEUE WRITE ERROR(" + r + ")");
							System.exit(-1);
						} else {
							kbbOut += 1;
						}

					} 
				}

				
			}
			
			// Puts back the inbound sequence number and step ids so the stored record describes
			// the received message; the ids become 0 when no step matched.
			header.setSeqLocal(seqLocalCurrent);
			req.setSeqLocal(seqLocalCurrent);
			req.setStepId(""+(step==null? 0l:step.getStepId()));
			req.setStepIdPrev(""+(step==null? 0l:flow.previousOf(step).getStepId()));
			req.setTemplateId(""+(step==null? 0l:step.getOutputTemplateId()));

		} else if( moTrans.getGroupId() > 0 && moTrans.getSendCount() >= maxSendCount){
			moTrans.setErrNew("05");
			INFO("발송건수 초과 . "+ tphnNo.getNoMaster() + "," +tphnNo.getNoGroup() + ","+tphnNo.getNoStep() + "," + req.getMsgCtnt() + " <- " + req.getTelnoSnd() + " " + moTrans.getSendCount() +" 건");
			req.setStepId("0");
			req.setStepIdPrev("0");
			req.setTemplateId("0");

		} else if( moTrans.getGroupId() > 0 && step != null ){
			req.setIoDstCd("I");
			req.setSeqBatch(""+moTrans.getGroupId());
			req.setGuidTrace(moTrans.getOrgRcptIdfr());
			ArrayList<FlowStep> nsteps = flow.nextsOf(step);
			if( nsteps.size() == 0){
				DEBUG("후처리절차가  없음. " + tphnNo.getNoMaster() + "," + tphnNo.getNoGroup() + " <- " + req.getTelnoSnd() );
			}
			Iterator<FlowStep> itr = nsteps.iterator();
			
			while(itr.hasNext()){
				FlowStep nstep = itr.next();
				DEBUG("Next Step:" + nstep);
				if( nstep.getIoDstCd().equals("O") ){
					String seqLocalNew = "" + SMSSequence.nextSequence();
					header.setSeqLocal(seqLocalNew);
					req.setSeqLocal(seqLocalNew);
					req.setStepId("" + nstep.getStepId());
					req.setStepIdPrev("" + step.getStepId());
					req.setTemplateId("" + nstep.getOutputTemplateId());

					header.toMessage(rbuf, 0);
					req.toMessage(rbuf, header.getSize());

					int r = 0;
					
					if( nstep.getIoChannel().equals("SMS")){

						r	= fqSMS.writeBuf(0, rbuf, 0, sz, true);

						if (r < 0) {
							FATAL("SMS FILEQUEUE WRITE ERROR(" + r + ")");
							System.exit(-1);
						} else {
							smsOut += 1;
						}
					} else if( nstep.getIoChannel().equals("WEB") ){
						r	= fqWEB.writeBuf(0, rbuf, 0, sz, true);

						if (r < 0) {
							FATAL("WEB FILEQUEUE WRITE ERROR(" + r + ")");
							System.exit(-1);
						} else {
							webOut += 1;
						}
						
					} else if( nstep.getIoChannel().equals("EML") ){
						r	= fqEML.writeBuf(0, rbuf, 0, sz, true);

						if (r < 0) {
							FATAL("EML FILEQUEUE WRITE ERROR(" + r + ")");
							System.exit(-1);
						} else {
							emlOut += 1;
						}

					} else if( nstep.getIoChannel().equals("TLM") ){
						r	= fqTLM.writeBuf(0, rbuf, 0, sz, true);

						if (r < 0) {
							FATAL("TM FILEQUEUE WRITE ERROR(" + r + ")");
							System.exit(-1);
						} else {
							tlmOut += 1;
						}
					} 
				}

				
			}
			

			// 첫 인바운드 응답건이면 발신자를 1588KAE로 바꿔 KAE 파일큐로도 전달한다.
			
			if(step != null && step.getFlowDstCd().equals("응답")
					&& moTrans.getStepIdLastInbound() == 0){
				// Only the header sender is changed for this copy; it is restored at the end of
				// this branch. The copy also gets its own sequence number.
				String seqLocalNew = "" + SMSSequence.nextSequence();
				header.setSeqLocal(seqLocalNew);
				req.setSeqLocal(seqLocalNew);
				header.setSndr("1588KAE");
				req.setStepId(""+step.getStepId());
				req.setStepIdPrev(""+flow.previousOf(step).getStepId());
				req.setTemplateId(""+step.getOutputTemplateId());
				header.toMessage(rbuf, 0);
				req.toMessage(rbuf, header.getSize());

				int r = fqKAE.writeBuf(0, rbuf, 0, sz, true);
				if (r < 0) {
					FATAL("KAE FILEQUEUE WRITE ERROR(" + r + ")");
					System.exit(-1);
				} else {
					kaeOut += 1;
				}

			}


			// Restores the values overwritten by the outbound copies before the final
			// serialization.
			header.setSeqLocal(seqLocalCurrent);
			header.setSndr(sndrCurrent);
			req.setSeqLocal(seqLocalCurrent);
			req.setStepId(""+step.getStepId());
			req.setStepIdPrev(""+flow.previousOf(step).getStepId());
			req.setTemplateId(""+step.getOutputTemplateId());

			

		} else{
			
			// Reached when no step could be resolved, or when there is no transaction master
			// outside the ZLO/KBB path.
			INFO("절차판별안됨. "+ tphnNo.getNoMaster() + "," +tphnNo.getNoGroup() + ","+tphnNo.getNoStep() + "," + req.getMsgCtnt() + " <- " + req.getTelnoSnd());
			req.setStepId("0");
			req.setStepIdPrev("0");
			req.setTemplateId("0");
			
		}

		// Final serialization of the inbound record; this is the buffer passed to the procedure.
		header.toMessage(rbuf, 0);
		req.toMessage(rbuf, header.getSize());

		msgTrans	= new byte[moTrans.getSize()];
		moTrans.toMessage(msgTrans, 0);

		String	callexpr	= "{call " + procName + "(?,?,?) }";
		Connection	conn	= null;
		CallableStatement	call	= null;
		try {

			conn	= SMSConnectionFactory.getConnectionEx();
			// Autocommit is off so the procedure's changes take effect only at the commit below.
			conn.setAutoCommit(false);
			call	= conn.prepareCall(callexpr);

			call.setString(1, "15881688");
			call.setString(2, new String(rbuf, 0, sz));
			call.setString(3, new String(msgTrans));

			call.execute();

			conn.commit();

			// Queue commits follow the database commit. Each counter is reset to 0 so the finally
			// block does not also roll that queue back.
			if(smsOut >0) { fqSMS.writeBufCommit(); smsOut = 0;}
			if(webOut >0) { fqWEB.writeBufCommit(); webOut = 0;}
			if(emlOut >0) { fqEML.writeBufCommit(); emlOut = 0;}
			if(tlmOut >0) { fqTLM.writeBufCommit(); tlmOut = 0;}
			if(zloOut >0) { fqZLO.writeBufCommit(); zloOut = 0;}
			if(kbbOut >0) { fqKBB.writeBufCommit(); kbbOut = 0;}
			if(kaeOut >0) { fqKAE.writeBufCommit(); kaeOut = 0;}

			// Setting trans to 0 tells the finally block that the read is already committed.
			fq.readCommit(trans);
			trans = 0;


			call.close();
			call	= null;

			conn.close();
			conn	= null;

			return 1;
		} catch (SQLException e) {
			e.printStackTrace();

			ERROR("전문(" + sz + "):" + new String(rbuf, 0, sz));
			return 0;
		} finally {
			// On the success path every counter and trans is already 0, so only the statement and
			// connection are closed here.
			if(smsOut >0) { fqSMS.writeBufRollback(); }
			if(webOut >0) { fqWEB.writeBufRollback(); }
			if(emlOut >0) { fqEML.writeBufRollback(); }
			if(tlmOut >0) { fqTLM.writeBufRollback(); }
			if(zloOut >0) { fqZLO.writeBufRollback(); }
			if(kbbOut >0) { fqKBB.writeBufRollback(); }
			if(kaeOut >0) { fqKAE.writeBufRollback(); }

			if( trans != 0) {
				fq.readRollback(trans);
				trans = 0;
			}
			if (call != null) {
				try {
					call.close();
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
				call	= null;
			}
			
			if (conn != null) {
				try {
					try {
						conn.rollback();
					} catch (SQLException e2) {
						e2.printStackTrace();
					}
					conn.close();

					fq.readRollback(trans);
					trans = 0;

				} catch (SQLException e1) {
					e1.printStackTrace();
				}
				conn	= null;
			}
		}

	}

	@Override
	public int idle(long t) {
		return 0;
	}
}
