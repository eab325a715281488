/*
 * Takes one request per doTask from the input file queue, finds its transaction and flow step, and
 * builds the email template URL from the step's connect string and the transaction's variables. It
 * then passes the URL, the email address, the request bytes and the transaction bytes to the
 * configured stored procedure. When smsTemplateId is set and the checks pass, it also writes an
 * SMS request to a second queue. The database commit runs first, then the SMS queue commit, then
 * the input queue commit.
 */
package com.rentavo.m1.mo.task;

import com.rentavo.m1.db.SMSConnectionFactory;
import com.rentavo.m1.frwx.message.MSG_FWXHEADER;
import com.rentavo.m1.frwx.task.AbstractTask;
import com.rentavo.m1.frwx.util.SMSSequence;
import com.rentavo.m1.frwx.xconn.target.VarConverter;
import com.rentavo.m1.ipc.IPCFileQueue;
import com.rentavo.m1.mo.message.MSG_FWXREQUESTMO;
import com.rentavo.m1.mo.task.flow.FlowDefinition;
import com.rentavo.m1.mo.task.flow.FlowDefinitionRegistry;
import com.rentavo.m1.mo.task.flow.FlowStep;
import com.rentavo.m1.mo.task.flow.Transaction;
import com.rentavo.m1.util.CVSTool;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * 이메일 연계 요청을 프로시저로 등록.
 * frwx 흐름단계의 연계문자열로 템플릿 주소를 생성하고, 설정시 문자 큐로 전달
 */
public class ChannelEMLTask extends AbstractTask {

	String procName = "";
	int posToks[] = new int[6];
	String bizCode = "XXSMXXXXXX";
	String bizCodeLMS = "XXLMXXXXXX";
	String smsTemplateId="0"; //#-- 0이면 문자 전송 없음
	IPCFileQueue fq = null;
	IPCFileQueue fqSMS = null;

	public ChannelEMLTask(String tag) {
		super(tag);
		setConfig(tag);
	}

	@Override
	public void init() {
		procName = getProperty("procedure", "");
		fq = new IPCFileQueue(getProperty("fileq", "unknownq"));
		fqSMS = new IPCFileQueue(getProperty("fileqSMS", "unknownq"));
		
		moduleName = getConfigTag();
		bizCode = getProperty("bizCode", "CDSM000000");
		bizCodeLMS = getProperty("bizCodeLMS", "CDLM000000");
		
		smsTemplateId=getProperty("smsTemplateId", smsTemplateId);
	}

	@Override
	public void close() {

	}

	/**
	 * Reused on every doTask: rbuf holds the incoming record and is rewritten with the updated
	 * header, while rbufCopy keeps the original bytes as the base of the SMS message.
	 */
	byte[] rbuf = new byte[1024 * 20];
	byte[] rbufCopy = new byte[1024 * 20];
	
	@Override
	public int doTask() {
		Arrays.fill(rbuf, (byte) 0);
		long trans = fq.read(rbuf, 0, rbuf.length);
		if (trans == 0) {
			TRACE("접수된 건이 없습니다.");
			return 0;
		} else if (trans < 0) {
			FATAL("파일큐 접근 오류입니다. [" + trans + "]");
			return -1;
		}
		
		// sz is the record length; later copies and strings use it, not the buffer size.
		int sz = fq.readBytes(trans);
		
		System.arraycopy(rbuf, 0, rbufCopy, 0, sz);
		MSG_FWXHEADER header = new MSG_FWXHEADER(); //#-- 요청 전문
		MSG_FWXREQUESTMO req = new MSG_FWXREQUESTMO(); //#-- 요청 전문
		
		header.fromMessage(rbuf, 0);
		req.fromMessage(rbuf, header.getSize());
		
		Transaction moTrans = Transaction.lookup(req.getGuidTrace().trim());
		// A request without a transaction group is consumed with readCommit and counted as
		// handled.
		if (moTrans.getGroupId()<=0) {
			fq.readCommit(trans);
			trans = 0;
			
			this.WARN(" 거래마스터 없는 요청 무시됨. "+new String(rbuf,0,sz));
			return 1;
		}
		FlowDefinition def = FlowDefinitionRegistry.getRegistry().find(moTrans.getGroupId());
		
		this.DEBUG("원거래접수식별자 : [" + req.getSeqLocal() +","
				+ req.getGuidTrace()+","+ moTrans.getGroupId()+ "]");
		
		// stepId must parse as a long; for example, "0000000012" gives 12.
		FlowStep step = def.getStep(Long.parseLong(req.getStepId()));
		moTrans.getCampaign();
		
		Hashtable<String, String> dic = new Hashtable<String, String>(10);
		Hashtable<String, String> dicTrans = new Hashtable<String, String>(10);
		CVSTool.parseNVPairs(step.getConnectString(), dic); //#-- 템플릿 저장
		CVSTool.parseNVPairs(moTrans.getVariables(), dicTrans);//#--개별 변수값 저장
		
		String tmpladdr = dic.get("$템플릿주소"); //#-- 템플릿 주소
		// The connect string stores & escaped as &amp;, which must be undone before the variables
		// are filled in.
		if(tmpladdr!=null)tmpladdr=tmpladdr.replace("&amp;", "&");
		StringBuffer addr=VarConverter.var2message(tmpladdr, moTrans.getVariables());//#-- URL생성
		
		String email = dicTrans.get("$이메일주소");//#-- 개별 이메일 주소
		
		// 01 means success, 02 means no URL, and 03 means an empty email or one without '@'. The
		// procedure is called in all three cases, so it sees the code in the header.
		String errno="01" ;//성공코드
		email=email==null?"":email;

		if(addr==null){
			ERROR("이메일 연계 템플릿 주소 생성 실패 "+step.getConnectString()+"<=="+moTrans.getVariables());
			errno="02";
		}else if( email==null || email.indexOf("@")<0){
			ERROR("이메일 주소 오류. "+step.getConnectString()+"<=="+moTrans.getVariables());
			errno="03" ;//이메일 주소 오류코드
		}
		header.setErrCd(errno);//#-- 오류코드 셋팅
		
		String callexpr = "{call " + procName + "(?,?,?,?) }";
		Connection conn = null;
		CallableStatement call = null;
		
		byte [] msgTrans = new byte[moTrans.getSize()];//#-- 거래 전문
		moTrans.toMessage(msgTrans, 0);
		
		// Writes the error code into rbuf so that the third procedure argument carries it.
		header.toMessage(rbuf, 0);
		
		try {
			conn = SMSConnectionFactory.getConnectionEx();
			
			conn.setAutoCommit(false);
			
			call = conn.prepareCall(callexpr);
			call.setString(1,addr==null?"":addr.toString()); // 템플릿 URL
			call.setString(2, email); // 이메일
			call.setString(3, new String(rbuf,0,sz)); // 요청 전문
			call.setString(4, new String(msgTrans)); // 거래 전문
			call.execute();
			
			// No SMS is sent when smsTemplateId is "0" or the email data failed a check.
			if(smsTemplateId.equals("0")){
				
			}else if(errno.equals("01")){
				header.setSeqLocal(""+SMSSequence.nextSequence());
				req.setSeqLocal(header.getSeqLocal());
				req.setTemplateId(smsTemplateId);
				
				header.toMessage(rbufCopy, 0);
				req.toMessage(rbufCopy, header.getSize());
				// Writes the same sz bytes as were received, now with a fresh local sequence and
				// the SMS template id; the write becomes final only through writeBufCommit after
				// the database commit.
				int fr=fqSMS.writeBuf(0, rbufCopy, 0, sz, true);
				
				if(fr<0) {
					//전송 오류. 시스템 종료
					FATAL("시스템 문자를 보내지 못했습니다.");
					System.exit(-1);
				}
				
			}
			// The input record is committed only after both the database commit and the SMS queue
			// commit succeed.
			conn.commit();
			if(!smsTemplateId.equals("0"))fqSMS.writeBufCommit();
			
			fq.readCommit(trans);
			trans=0;
			
			call.close();
			call = null;
			conn.close();
			conn = null;
			
			return 1;
		} catch (SQLException e) {
			e.printStackTrace();
			this.ERROR("전문(" + sz + "):" + new String(rbuf,0,sz));
			
		} finally {
			// trans is non-zero here only when the success path did not finish, so the record is
			// rolled back into the queue for a later attempt.
			if(trans!=0) {
				fq.readRollback(trans);
				trans=0;
			}
			
			if (call != null) {
				try {
					call.close();
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
				call = null;
			}

			if (conn != null) {
				try {
					conn.rollback();
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
				try {
					conn.close();
					fq.readRollback(trans);
					trans=0;
					
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
				conn = null;
			}
		}

		return 0;
	} 



	@Override
	public int idle(long t) {
		return 0;
	}

	
	
	/**
	 * Manual check of URL building: prints the template address after filling in sample member and
	 * email values.
	 */
	public static void main(String [] args){
		Hashtable<String, String> dic = new Hashtable<String, String>(10);
		String nvs="$템플릿주소=http://www.templ.example/templ.html?회원명=${회원명}&이메일주소=${이메일주소}|$이메일서버=203.0.113.8";
		CVSTool.parseNVPairs(nvs, dic); //#-- 템플릿 저장

		String tmpladdr = dic.get("$템플릿주소"); //#-- 템플릿 주소
		
		StringBuffer addr=VarConverter.var2message(tmpladdr,"$회원명=홍길동|$이메일주소=www.mail.example");//#-- URL생성
		
		System.out.println(addr.toString());
	}
}
