/*
 * Reads one request record from a file queue, looks up its transaction and flow step, and builds a
 * header plus batch message for SMS or LMS delivery. The batch message and the serialized
 * transaction are passed to a configured stored procedure and committed together, then the batch
 * is written to the link queue. The file-queue read is committed only after both steps succeed. On
 * an SQL error doTask returns 0, and the finally block rolls back the read and releases the
 * statement and connection. init must run before doTask because it opens the link queue and sets
 * the procedure name.
 */
package com.rentavo.m1.mo.task;

import com.rentavo.m1.db.SMSConnectionFactory;
import com.rentavo.m1.frwx.message.MSG_FWXHEADER;
import com.rentavo.m1.frwx.task.AbstractTask;
import com.rentavo.m1.ipc.IPCFileQueue;
import com.rentavo.m1.ipc.IPCWriter;
import com.rentavo.m1.mo.message.MSG_FWXREQUESTMO;
import com.rentavo.m1.mo.message.MSG_FWXREQUEST_BATCHMO;
import com.rentavo.m1.mo.task.flow.Campaign;
import com.rentavo.m1.mo.task.flow.FlowDefinition;
import com.rentavo.m1.mo.task.flow.FlowDefinitionRegistry;
import com.rentavo.m1.mo.task.flow.FlowStep;
import com.rentavo.m1.mo.task.flow.Transaction;
import com.rentavo.m1.util.CVSTool;
import com.rentavo.m1.util.TimeTool;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * SMS/LMS 발송용 배치 전문을 만들어 DB 프로시저로 기록하고 연계 큐로 전송한다.
 */

public class ChannelSMSTask extends AbstractTask {
    String procName = "";
    int[] posToks = new int[6];
    String bizCode = "XXSMXXXXXX";  // 기본 업무식별자(SMS)
    String bizCodeLMS = "XXLMXXXXXX";   // 기본 업무식별자(LMS)
    IPCFileQueue fq = null;
    IPCWriter xcnnQ = null;	// 연계 전송 큐
    /**
     * Reused on every call and zeroed before each read; a read takes at most its 20480-byte
     * length.
     */
    byte[] rbuf = new byte[20480]; // 메시지를 읽기 위한 버퍼
    
    
    public ChannelSMSTask(String tag) {
        super(tag);
        setConfig(tag);
    }

    /**
     * Both queue names default to "unknownq" when unset, and a nonzero open result is reported
     * through FATAL. The bizCode properties replace the field initializers with their own
     * defaults.
     */
    public void init(){
        procName = getProperty("procedure","");
        fq = new IPCFileQueue(getProperty("fileq", "unknownq"));
        xcnnQ = new IPCWriter(getProperty("xcnnq","unknownq"));
        int r = xcnnQ.open(xcnnQ.getTimeout());
        if ( r!= 0) FATAL(" xcnnQ open error "+r);
        moduleName = this.getConfigTag(); 
        this.bizCode = getProperty("bizCode","CDSM000000");
        this.bizCodeLMS = getProperty("bizCodeLMS","CDLM000000");
    }      

    public void close(){
        xcnnQ.close();
    }

    public int idle(long t){
        return 0;
    }    
    
    public int doTask(){
    	int sz;
    	// Link-queue status 5 triggers writeRollbackAll before any new record is read.
    	if ( xcnnQ.stat() == 5 ) 
    		xcnnQ.writeRollbackAll();
    	Arrays.fill(rbuf, (byte)0 );
    	// trans is the handle for this read: 0 means nothing is queued (returns 0) and a negative
    	// value is an access error (returns -1). A positive handle must later be committed or
    	// rolled back.
    	long trans = fq.read(rbuf,0,rbuf.length);	// 일을 가져오자
    	if ( trans == 0 ) {
    		TRACE("\uc811\uc218\ub41c \uac74\uc774 \uc5c6\uc2b5\ub2c8\ub2e4.");
    		return 0;
    	}else if ( trans < 0 ) {
    		FATAL("\ud30c\uc77c\ud050 \uc811\uadfc \uc624\ub958\uc785\ub2c8\ub2e4. ["+trans+"]");
    		return -1;
    	}
    	// sz is the record length and is used only to log the raw bytes.
    	sz = fq.readBytes(trans);
    	MSG_FWXHEADER header = new MSG_FWXHEADER();
    	MSG_FWXREQUESTMO req = new MSG_FWXREQUESTMO();
    	header.fromMessage(rbuf, 0);
    	// The request body starts right after the header, at offset header.getSize().
    	req.fromMessage(rbuf, header.getSize());

    	Transaction moTrans = Transaction.lookup(req.getGuidTrace().trim());
    	
    	// A group id of 0 or less means there is no transaction-master entry. The read is
    	// committed so the record leaves the queue, and 1 is returned without sending anything.
    	if(moTrans.getGroupId() <=0){	// 거래마스터에 없다면 메시지를 전송하지 않음
    		fq.readCommit(trans); trans=0;
    		WARN(" \uac70\ub798\ub9c8\uc2a4\ud130 \uc5c6\ub294 \uc694\uccad \ubb34\uc2dc\ub428. "+new String(rbuf,0,sz));
    		return 1; // 그냥 읽기만 하고 닫는다.
    	}
    	
    	FlowDefinition def = FlowDefinitionRegistry.getRegistry().find(moTrans.getGroupId());
    	
    	DEBUG("\uc6d0\uac70\ub798\uc811\uc218\uc2dd\ubcc4\uc790 : ["+req.getSeqLocal()+","+req.getGuidTrace()+","+moTrans.getGroupId()+"]");
        
    	// The step id is text; a non-numeric value throws NumberFormatException before any
    	// database work is done.
    	FlowStep step = def.getStep(Long.parseLong(req.getStepId()));
    	
        Campaign cmpgn = moTrans.getCampaign();
    	Hashtable<String,String> dic = new Hashtable<String,String>(10);// 입력메시지 테이블
    	// nvs is a pipe-separated list of $name=value pairs: the response count, the trimmed
    	// message content, then the transaction's variables. dic is filled from it for the lookups
    	// below, and nvs is also stored as the batch's input message.
    	String nvs = nvl("$\uacb0\uc815\uac12=" + moTrans.getResponseCnt() + "|$\uc751\ub2f5\uac12=" + req.getMsgCtnt().trim() + "|"+ moTrans.getVariables());
    	CVSTool.parseNVPairs(nvs, dic);
    	MSG_FWXHEADER hdr = new MSG_FWXHEADER();
    	MSG_FWXREQUEST_BATCHMO batch = new MSG_FWXREQUEST_BATCHMO();

    	// Only an SMS step whose template destination is LM is sent as LMS (F_REQ_BTMT); every
    	// other case, non-SMS channels included, uses F_REQ_BTCT.
    	if (step.getIoChannel().equals("SMS") && step.getTmplMsgDst().equals("LM")) {
    		hdr.setFTrnCd("F_REQ_BTMT");	//LMS
    	} else {
    		hdr.setFTrnCd("F_REQ_BTCT");	//SMS
    	}
    	hdr.setYmdHmsCrt(TimeTool.ymdhms());
    	hdr.setTrnCd("CBZ9999984");
    	hdr.setSeqLocal(header.getSeqLocal());
    	hdr.setErrCd("00");
    	// The content length is the fixed batch size, so it can be set before the fields are
    	// filled.
    	hdr.setCtntLen(""+batch.getSize());
    	batch.setGroupCoCd("KB0");
    	batch.setSendSevrRceptIdnfr(hdr.getSeqLocal());
    	if (step.getIoChannel().equals("SMS")) {
    		batch.setBzIdnfr(step.getTmplMsgDst().equals("LM") ? this.bizCodeLMS : this.bizCode);
    		batch.setMsgDstCd(step.getTmplMsgDst());
    	} else {
	    	batch.setBzIdnfr(this.bizCode);
	    	batch.setMsgDstCd("SM");
    	}
    	// The channel code is the first two characters of the business id; for example, CDSM000000
    	// gives CD.
    	batch.setBzChlCd(batch.getBzIdnfr().substring(0,2));
    	batch.setTrnYms(req.getYmdHmsReq());
    	batch.setRcptYms(req.getYmdHmsRcv());
    	batch.setValdYms("000000000000");
    	batch.setExprYms("99991231235959");
    	batch.setSendPshistIdnfr(req.getSeqLocal()); // 원거래 채번
    	batch.setBzwkRceptIdnfiID(req.getGuidTrace());	// 원거래 식별자
    	batch.setBzSbDstCd("");
    	batch.setGrpIdnfr(""+moTrans.getGroupId());	// ** 캠페인ID = Group
    	batch.setSchdlIdnfr("");
    	batch.setPriOrdr("5");
    	batch.setMgtBrncd("");
    	batch.setSendBrncd(cmpgn.sndBrncno);	// **발송지점번호
    	batch.setCustDstCd(nvl(dic.get("$\uace0\uac1d\uad6c\ubd84")));
    	batch.setCuniqNo(moTrans.getCustUniqNo());
        batch.setCustIdnfr(nvl(dic.get("$\uace0\uac1d\uc2dd\ubcc4\uc790")));
    	batch.setCustMgtNo(nvl(dic.get("$\uace0\uac1d\uad00\ub9ac\ubc88\ud638")));
    	batch.setCustnm(nvl(dic.get("$\uace0\uac1d\uba85")));
    	// A non-empty value under this key replaces the name set on the line above.
    	if (nvl(dic.get("$\ud68c\uc6d0\uba85")).length() > 0) batch.setCustnm(nvl(dic.get("$\ud68c\uc6d0\uba85")));
    	
    	batch.setCphnNo(nvl(dic.get("$\ud734\ub300\ud3f0\ubc88\ud638")));
    	batch.setAcNo(nvl(dic.get("$\uacc4\uc88c\ubc88\ud638")));
    	batch.setCardNo(nvl(dic.get("$\uce74\ub4dc\ubc88\ud638")));

    	// The sender number joins the step's telno and telnoGroup, each trimmed, with telnoStep.
    	batch.setSndrTelno(step.getTelno().trim()+step.getTelnoGroup().trim()+step.getTelnoStep());
    	batch.setRplyTelno(nvl(dic.get("$\ud68c\uc2e0\ucc98\uc804\ud654\ubc88\ud638")));
    	
    	batch.setSendEmpid(nvl(dic.get("$\ubc1c\uc1a1\uc9c1\uc6d0\ubc88\ud638")));//** 담당직원 번호
    	batch.setTrnCd(nvl(dic.get("$\uac70\ub798\uad6c\ubd84")));
    	batch.setTrnChnlCd(nvl(dic.get("$\uac70\ub798\uc720\uc785\uad6c\ubd84")));	// ** 거래유입구분 
    	batch.setMsgCrtCd(nvl(dic.get("$\uba54\uc2dc\uc9c0\uc0dd\uc131\ub2e8\uad6c\ubd84")));
    	batch.setMsgCtnt(cmpgn.groupName);
    	batch.setInptMsg(nvs);		// 입력문자열
    	batch.setRcptYms(req.getYmdHmsRcv());	// 접수일시 
        batch.setStepId(req.getStepId());
        batch.setTemplateId(""+req.getTemplateId());
        int r;
    	int smsOut = 1;
    	// Holds the header at offset 0 and the batch right after it; the same bytes go to the
    	// procedure and to the link queue.
    	byte[] batbuf = new byte[hdr.getSize()+batch.getSize()];
    	hdr.toMessage(batbuf,0);
    	batch.toMessage(batbuf,hdr.getSize());    
    	
        // 배치전문과 거래를 데이터베이스 프로시저를 호출하여 처리
        String callexpr = "{call "+this.procName+"(?,?,?) }";        
        Connection conn = null;
        CallableStatement call = null;
        
        byte[] msgTrans = new byte[moTrans.getSize()];
        moTrans.toMessage(msgTrans, 0);
        
        try
        {
        	conn = SMSConnectionFactory.getConnectionEx();
        	// With auto-commit off, the procedure's changes are kept only by the explicit commit
        	// below.
        	conn.setAutoCommit(false);
        	call = conn.prepareCall(callexpr);
        	call.setString(1, "XMO_SMS");
        	// The bytes are turned into a String with the platform default charset.
        	call.setString(2, new String(batbuf,0,batbuf.length));
        	call.setString(3, new String(msgTrans));
        	call.execute();
        	conn.commit();
        	
        	// 연계 큐로 요청데이터 전송
        	if ((r = xcnnQ.write(0, batbuf, 0, batbuf.length, xcnnQ.getTimeout())) != 0) {
        		// Returning here leaves trans nonzero, so the finally block rolls back the
        		// file-queue read.
        		if ( r == -1 ) {
        			return 0;
        		} else {
        			FATAL("xcnnQ.write error "+r);
        			fq.readRollback(trans);	trans = 0;
                	call.close();
                	call = null;
        			conn.rollback();
        			conn = null;
        			// System.exit stops the JVM, so the finally block does not run on this path.
        			System.exit(-1);
        		} // 전송에러
        	}
        	// On success the read is committed and the statement and connection are closed.
        	// Nulling them keeps the finally block from closing them a second time.
        	fq.readCommit(trans);	trans = 0;
            call.close();
            call = null;
        	conn.close();
        	conn = null;
        	return 1; 	// 모두 처리됨
        }catch(SQLException sqle){
            	sqle.printStackTrace();
            	ERROR("\uc804\ubb38("+sz+"):"+new String(rbuf,0,sz));
            	return 0;
        }finally{
            	// smsOut is always 1, so writeRollback runs on every exit, including success.
            	if (smsOut > 0) {
            		xcnnQ.writeRollback();
            	}
            	// trans is nonzero only when the read was not committed or rolled back earlier.
            	if (trans != 0) {
            		fq.readRollback(trans);
            		trans = 0;
            	}
            	if (call != null) {
            		try{ call.close(); } catch(SQLException sqle){ sqle.printStackTrace(); };
            		call = null;
            	}
            	if (conn != null) {
            		try{ conn.rollback(); } catch(SQLException sqle){ sqle.printStackTrace(); };
            		try{ conn.close(); fq.readRollback(trans); trans=0; } catch(SQLException sqle){ sqle.printStackTrace(); };
            		conn = null;
            	}
        }
    }    
   
}
