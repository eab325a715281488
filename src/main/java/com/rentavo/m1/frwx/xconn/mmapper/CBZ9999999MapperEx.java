/*
 * Turns one incoming fixed-layout batch message into an outgoing header-plus-request byte block
 * for the SMS or MMS send path, choosing how by the transaction code in its header. mapMessage
 * parses the header from xmsg.src, reads the batch body that follows it, and copies identifiers,
 * phone numbers, times and text into a new header and request; for CBZ9999999 the service code,
 * text and callback number come from the inherited pattern mapper instead. Each branch then checks
 * the incoming error code, runs the inherited validate, and writes the result into xmsg.mapped,
 * xmsg.mapStart and xmsg.mapLength even when it fails. The boolean result tells the caller whether
 * the request passed.
 */
package com.rentavo.m1.frwx.xconn.mmapper;

import com.rentavo.m1.frwx.message.MSG_FWXHEADER;
import com.rentavo.m1.frwx.message.MSG_FWXREQUEST;
import com.rentavo.m1.frwx.message.MSG_FWXREQUEST_BATCH;
import com.rentavo.m1.frwx.message.MSG_FWXREQUEST_MMS;
import com.rentavo.m1.frwx.xconn.XMessage;
import com.rentavo.m1.msggen.MappingResult;

/**
 * Mapper for the CBZ99999xx transaction codes, built on the base mapper's log, mmap, validate and
 * ymdhms members.
 */
public class CBZ9999999MapperEx extends CBZEAIBaseMapper {	
	/**
	 * Property key for a base path setting; mapMessage does not read it.
	 */
	public static final String BASEPATHKEY = "automms.basepath";
	@Override
	public boolean mapMessage(XMessage xmsg) {
		// Stores the message being mapped in the inherited field before any parsing starts.
		mMsgNow = xmsg;		
		
		byte[] input =  xmsg.src;
		int start = xmsg.srcStart;
		MSG_FWXHEADER hdr = new MSG_FWXHEADER();
		hdr.fromMessage(input, start);
		// The timestamp is taken once, so every header built below carries the same creation time.
		String dtNow = ymdhms();
		// Trimmed because the header field is fixed width and may be padded, which would break the
		// equals checks below.
		String trCd = hdr.getTrnCd().trim();
		// CBZ9999995: 매핑 없이 요청 내용 그대로 SMS 요청 생성
		if(trCd.equals("CBZ9999995")){			
			MSG_FWXREQUEST_BATCH mtdm = new MSG_FWXREQUEST_BATCH();
			mtdm.fromMessage(input, start + hdr.getSize());
			
			MappingResult rst = xmsg.mmResult;
			
			// The routing keys come from the batch body: the business identifier, then the group
			// identifier with a "#" prefix, and the specified send contract as the explicit
			// target.
			xmsg.selectKey = mtdm.getBzIdnfr().trim();
			xmsg.selectKey2nd = "#"+mtdm.getGrpIdnfr().trim();
			xmsg.specifiedTarget = mtdm.getSpcfSndCtrct().trim();			
			
			boolean rm = true;
			MSG_FWXHEADER hdr2 = new MSG_FWXHEADER();
			MSG_FWXREQUEST req = new MSG_FWXREQUEST();
		
			// Content length is the fixed size of the request layout, written as text, e.g. a size
			// of 300 becomes "300".
			hdr2.setCtntLen(""+req.getSize());
			
			// A batch transfer code F_REQ_BTCT maps to the F_REQT code; any other code falls back
			// to F_REQ.
			if(hdr.getFTrnCd().trim().equals("F_REQ_BTCT"))
				hdr2.setFTrnCd("F_REQT");
			else
				hdr2.setFTrnCd("F_REQ");
			
			hdr2.setTrnCd(hdr.getTrnCd());
			hdr2.setSeqLocal(hdr.getSeqLocal());
			hdr2.setVer("20");
			// Starts as "00" (no error); the incoming header's code replaces it below if that code
			// is not "00".
			hdr2.setErrCd("00");
			hdr2.setYmdHmsCrt(dtNow);
			
			//
			// 메시지테이블에 저장할 필드 설정
			//
			req.setSeqLocal(hdr.getSeqLocal());
			req.setSeqBatch(mtdm.getGrpIdnfr()); //배치 테이블내부 그룹식별자 설정 
			// 외부식별자- 송신기록식별자 있으면 사용, 없으면 SEQ_LOCAL과 동일하게.
			if(mtdm.getSendPshistIdnfr().trim().equals(""))
				req.setSeqExtern(req.getSeqLocal());
			else
				req.setSeqExtern(mtdm.getSendPshistIdnfr());
			
			// Only the first character of the display code is kept, e.g. "MM" gives "M" and "LM"
			// gives "L"; an empty code would throw here.
			req.setCodeMsgType(mtdm.getMsgDstCd().substring(0, 1)); //메시지표시구분 코드 첫 글자
			req.setPriority(mtdm.getPriOrdr());
			// Every non-digit is stripped, so "02-123-4567" is stored as "021234567".
			req.setTelnoRcv(mtdm.getCphnNo().replaceAll("\\D", ""));
			req.setTelnoSnd(mtdm.getSndrTelno().replaceAll("\\D", ""));
			req.setYmdHmsReq(mtdm.getTrnYms());
			req.setYmdHmsRcv(mtdm.getRcptYms());
			req.setAvailableBetween(mtdm.getValdYms());
			hdr2.setErrCd("00");			
			
			req.setCodeService(mtdm.getBzIdnfr());
			req.setMsgCtnt(mtdm.getMsgCtnt());

			
			// An incoming error code other than "00" fails the request without calling validate,
			// and copies the original code into the outgoing header.
			if(!hdr.getErrCd().equals("00")){
				rm = false;
				xmsg.errCode = -9;
				hdr2.setErrCd(hdr.getErrCd());				
			}
			
			if(rm) {
				rm = validate(hdr2,req,xmsg);
			}
			
			// A failed request is still serialized, but its contract target is filled with the X
			// marker; the log shows xmsg.errCode and the whole raw source message.
			if(!rm){
				hdr2.setCntrctTrgt("XXXXXXXXXX");
				log.error("유효성체크오류("+xmsg.errCode+")"+ new String(input,start,xmsg.srcLength)); 
			}
			
			// The output is the new header followed directly by the request, so the request starts
			// at offset hdr2.getSize().
			byte[] ndata = new byte[hdr2.getSize()+req.getSize()];
			hdr2.toMessage(ndata, 0);
			req.toMessage(ndata, hdr2.getSize());			
			xmsg.mapped = ndata;
			xmsg.mapStart = 0;
			xmsg.mapLength = ndata.length;
			
			return rm;
		}
		// CBZ9999999: 패턴 매핑 결과로 서비스코드, 내용, 회신번호 설정
		if(trCd.equals("CBZ9999999")){
			
			MSG_FWXREQUEST_BATCH mtdm = new MSG_FWXREQUEST_BATCH();
			mtdm.fromMessage(input, start + hdr.getSize());
			
			MappingResult rst = xmsg.mmResult;
			
			xmsg.selectKey = mtdm.getBzIdnfr().trim();
			xmsg.selectKey2nd = "#"+mtdm.getGrpIdnfr().trim();
			xmsg.specifiedTarget = mtdm.getSpcfSndCtrct().trim();			
			
			boolean rm = true;
			MSG_FWXHEADER hdr2 = new MSG_FWXHEADER();
			MSG_FWXREQUEST req = new MSG_FWXREQUEST();
		
			hdr2.setCtntLen(""+req.getSize());
			
			if(hdr.getFTrnCd().trim().equals("F_REQ_BTCT"))
				hdr2.setFTrnCd("F_REQT");
			else
				hdr2.setFTrnCd("F_REQ");
			
			try{
				// The pattern mapper reads the body after the header and fills rst; a true result
				// means a pattern matched.
				rm = mmap.map(input, start + hdr.getSize(), rst); //메시지 패턴 매핑
			}catch(Exception ex){
				// A thrown exception is turned into system error -9 and a false match, so the
				// method goes on and still builds an output block.
				ex.printStackTrace();				
				xmsg.errCode=-9; //SYSTEM ERROR
				hdr2.setErrCd(""+xmsg.errCode);
				rm = false;
			}
			
			hdr2.setTrnCd(hdr.getTrnCd());
			hdr2.setSeqLocal(hdr.getSeqLocal());
			hdr2.setVer("20");
			// This resets the header error code to "00" after the mapping step; failure codes are
			// set again in the branches below.
			hdr2.setErrCd("00");
			hdr2.setYmdHmsCrt(dtNow);
			
			//
			// 메시지테이블에 저장할 필드 설정
			//
			req.setSeqLocal(hdr.getSeqLocal());
			req.setSeqBatch(mtdm.getGrpIdnfr()); //배치 테이블내부 그룹식별자 설정 
			// 외부식별자- 송신기록식별자 있으면 사용, 없으면 SEQ_LOCAL과 동일하게.
			if(mtdm.getSendPshistIdnfr().trim().equals(""))
				req.setSeqExtern(req.getSeqLocal());
			else
				req.setSeqExtern(mtdm.getSendPshistIdnfr());
			
			req.setCodeMsgType(mtdm.getMsgDstCd().substring(0, 1)); //메시지표시구분 코드 첫 글자
			req.setPriority(mtdm.getPriOrdr());
			req.setTelnoRcv(mtdm.getCphnNo().replaceAll("\\D", ""));
			req.setTelnoSnd(mtdm.getSndrTelno().replaceAll("\\D", ""));
			req.setYmdHmsReq(mtdm.getTrnYms());
			req.setYmdHmsRcv(mtdm.getRcptYms());
			req.setAvailableBetween(mtdm.getValdYms());
			
			if(rm){ //매핑성공
				// On a match, the service code, text and sender number come from the mapping
				// result. A null callback leaves the sender number empty, replacing the one set
				// from the batch body above.
				req.setCodeService(rst.Svc_s);
				req.setMsgCtnt(rst.msg);
				req.setTelnoSnd(rst.callback!=null?rst.callback.replaceAll("\\D", ""):"");
				log.debug("true:"+rst.format.uid+" match "+rst.Svc_s+" "+rst.callback);
			}
			
			else{ //매핑실패 - 요청 서비스코드와 메시지내용으로 채우고 실패처리
				// On no match, -1 is recorded, and the request keeps the batch's own service code
				// and text so the output block stays complete.
				xmsg.errCode=-1; //NOT MATCHED
				hdr2.setErrCd(""+xmsg.errCode);
				req.setCodeService(mtdm.getBzIdnfr());
				req.setMsgCtnt(mtdm.getMsgCtnt());
				log.debug("false: match "+mtdm.getBzIdnfr());
			}
			
			if(!hdr.getErrCd().equals("00")){
				rm = false;
				xmsg.errCode = -9;
				hdr2.setErrCd(hdr.getErrCd());				
			}
			
			if(rm) {
				rm = validate(hdr2,req,xmsg);
			}
			
			if(!rm){
				hdr2.setCntrctTrgt("XXXXXXXXXX");
				log.error("유효성체크오류("+xmsg.errCode+")"+ new String(input,start,xmsg.srcLength)); 
			}
			
			byte[] ndata = new byte[hdr2.getSize()+req.getSize()];
			hdr2.toMessage(ndata, 0);
			req.toMessage(ndata, hdr2.getSize());	
			
			xmsg.mapped = ndata;
			xmsg.mapStart = 0;
			xmsg.mapLength = ndata.length;
			
			return rm;
		}
		// CBZ9999994: MM/LM은 MMS 요청, 그 외는 SMS 요청으로 생성
		if(trCd.equals("CBZ9999994")){
			
			MSG_FWXREQUEST_BATCH mtdm = new MSG_FWXREQUEST_BATCH();
			mtdm.fromMessage(input, start + hdr.getSize());
			
			MappingResult rst = xmsg.mmResult;
			
			xmsg.selectKey = mtdm.getBzIdnfr().trim();
			xmsg.selectKey2nd = "#"+mtdm.getGrpIdnfr().trim();
			xmsg.specifiedTarget = mtdm.getSpcfSndCtrct().trim();
			
			boolean rm = true;
			
			// Display codes MM and LM take the MMS layout; any other code, including one with
			// trailing spaces, falls through to the SMS layout below.
			if(mtdm.getMsgDstCd().equals("MM")||mtdm.getMsgDstCd().equals("LM"))
			{ //MM/LM 요청은 MMS 전문으로 생성
				MSG_FWXHEADER hdr2 = new MSG_FWXHEADER();
				MSG_FWXREQUEST_MMS req = new MSG_FWXREQUEST_MMS();
			
				hdr2.setCtntLen(""+req.getSize());
				
				// In the MMS case, batch code F_REQ_BTMT maps to F_REQ_MMST and any other code
				// maps to F_REQ_MMS.
				if(hdr.getFTrnCd().trim().equals("F_REQ_BTMT"))
					hdr2.setFTrnCd("F_REQ_MMST");
				else
					hdr2.setFTrnCd("F_REQ_MMS");
				
				hdr2.setTrnCd(hdr.getTrnCd());
				hdr2.setSeqLocal(hdr.getSeqLocal());
				hdr2.setVer("20");
				hdr2.setErrCd("00");
				hdr2.setYmdHmsCrt(dtNow);
				
				//
				// 메시지테이블에 저장할 필드 설정
				//
				req.setSeqLocal(hdr.getSeqLocal());
				req.setSeqBatch(mtdm.getGrpIdnfr()); //배치 테이블내부 그룹식별자 설정 
				// 외부식별자- 송신기록식별자 있으면 사용, 없으면 SEQ_LOCAL과 동일하게.
				if(mtdm.getSendPshistIdnfr().trim().equals(""))
					req.setSeqExtern(req.getSeqLocal());
				else
					req.setSeqExtern(mtdm.getSendPshistIdnfr());
				
				req.setCodeMsgType(mtdm.getMsgDstCd().substring(0, 1)); //메시지표시구분 코드 첫 글자
				req.setCodeService(mtdm.getBzIdnfr());
				req.setMsgCtnt(mtdm.getMsgCtnt());
				
				
				req.setPriority(mtdm.getPriOrdr());
				req.setTelnoRcv(mtdm.getCphnNo().replaceAll("\\D", ""));
				req.setTelnoSnd(mtdm.getSndrTelno().replaceAll("\\D", ""));
				req.setYmdHmsReq(mtdm.getTrnYms());
				req.setYmdHmsRcv(mtdm.getRcptYms());
				req.setAvailableBetween(mtdm.getValdYms());
				req.setMsgCtnt(mtdm.getMsgCtnt());
				
				if(!hdr.getErrCd().equals("00")){
					rm = false;
					xmsg.errCode = -9;
					hdr2.setErrCd(hdr.getErrCd());
				
				}
				
				if(rm) {
					rm = validate(hdr2,req,xmsg);
				}
				
				if(!rm){
					hdr2.setCntrctTrgt("XXXXXXXXXX");
					// Unlike the branches above, only the batch body slice is logged: it starts
					// after the header and is mtdm.getSize() bytes long.
					log.error("유효성체크오류("+xmsg.errCode+")"+ new String(input,start+hdr.getSize(),mtdm.getSize())); 
				}
				
				byte[] ndata = new byte[hdr2.getSize()+req.getSize()];
				hdr2.toMessage(ndata, 0);
				req.toMessage(ndata, hdr2.getSize());		
				
				xmsg.mapped = ndata;
				xmsg.mapStart = 0;
				xmsg.mapLength = ndata.length;
				
				// The caller is given the MMS kind: 2 for MM and 1 for LM.
				xmsg.msgType = mtdm.getMsgDstCd().equals("MM") ? 2:1;
				return rm;
			}
			
			// Non-MMS requests in this branch use the SMS layout, with the same header rules as
			// CBZ9999995.
			MSG_FWXHEADER hdr2 = new MSG_FWXHEADER();
			MSG_FWXREQUEST req = new MSG_FWXREQUEST();
		
			hdr2.setCtntLen(""+req.getSize());
			
			if(hdr.getFTrnCd().trim().equals("F_REQ_BTCT"))
				hdr2.setFTrnCd("F_REQT");
			else
				hdr2.setFTrnCd("F_REQ");
			
			hdr2.setTrnCd(hdr.getTrnCd());
			hdr2.setSeqLocal(hdr.getSeqLocal());
			hdr2.setVer("20");
			hdr2.setErrCd("00");
			hdr2.setYmdHmsCrt(dtNow);
			
			//
			// 메시지테이블에 저장할 필드 설정
			//
			req.setSeqLocal(hdr.getSeqLocal());
			req.setSeqBatch(mtdm.getGrpIdnfr()); //배치 테이블내부 그룹식별자 설정 
			// 외부식별자- 송신기록식별자 있으면 사용, 없으면 SEQ_LOCAL과 동일하게.
			if(mtdm.getSendPshistIdnfr().trim().equals(""))
				req.setSeqExtern(req.getSeqLocal());
			else
				req.setSeqExtern(mtdm.getSendPshistIdnfr());
			
			req.setCodeMsgType(mtdm.getMsgDstCd().substring(0, 1)); //메시지표시구분 코드 첫 글자
			req.setPriority(mtdm.getPriOrdr());
			req.setTelnoRcv(mtdm.getCphnNo().replaceAll("\\D", ""));
			req.setTelnoSnd(mtdm.getSndrTelno().replaceAll("\\D", ""));
			req.setYmdHmsReq(mtdm.getTrnYms());
			req.setYmdHmsRcv(mtdm.getRcptYms());
			req.setAvailableBetween(mtdm.getValdYms());
			req.setCodeService(mtdm.getBzIdnfr());
			req.setMsgCtnt(mtdm.getMsgCtnt());
			
			if(!hdr.getErrCd().equals("00")){
				rm = false;
				xmsg.errCode = -9;
				hdr2.setErrCd(hdr.getErrCd());
			}
			
			if(rm) {
				rm = validate(hdr2,req,xmsg);
			}
			
			if(!rm){
				hdr2.setCntrctTrgt("XXXXXXXXXX");
				log.error("유효성체크오류("+xmsg.errCode+")"+ new String(input,start+hdr.getSize(),mtdm.getSize())); 
			}
			
			byte[] ndata = new byte[hdr2.getSize()+req.getSize()];
			hdr2.toMessage(ndata, 0);
			req.toMessage(ndata, hdr2.getSize());		
			
			xmsg.mapped = ndata;
			xmsg.mapStart = 0;
			xmsg.mapLength = ndata.length;
			
			return rm;
		}
		// CBZ9999998, CBZ9999997, CBZ9999988, CBZ9999987: MM/LM은 MMS 요청, 그 외는 SMS 요청으로 생성
		if(trCd.equals("CBZ9999998") || trCd.equals("CBZ9999997")||trCd.equals("CBZ9999988")||trCd.equals("CBZ9999987")){
			
			MSG_FWXREQUEST_BATCH mtdm = new MSG_FWXREQUEST_BATCH();
			mtdm.fromMessage(input, start + hdr.getSize());
			
			xmsg.selectKey = mtdm.getBzIdnfr().trim();
			xmsg.selectKey2nd = "#"+mtdm.getGrpIdnfr().trim();
			xmsg.specifiedTarget = mtdm.getSpcfSndCtrct().trim();
		
			if(mtdm.getMsgDstCd().equals("MM")||mtdm.getMsgDstCd().equals("LM"))
			{ //MM/LM 요청은 MMS 전문으로 생성
				MSG_FWXHEADER hdr2 = new MSG_FWXHEADER();
				MSG_FWXREQUEST_MMS req = new MSG_FWXREQUEST_MMS();
			
				hdr2.setCtntLen(""+req.getSize());
				
				// Always the F_REQ_MMST code, whatever the incoming function code was.
				hdr2.setFTrnCd("F_REQ_MMST");
				
				hdr2.setTrnCd(hdr.getTrnCd());
				hdr2.setSeqLocal(hdr.getSeqLocal());
				hdr2.setVer("20");
				hdr2.setErrCd("00");
				hdr2.setYmdHmsCrt(dtNow);
				
				//
				// 메시지테이블에 저장할 필드 설정
				//
				req.setSeqLocal(hdr.getSeqLocal());
				req.setSeqBatch(mtdm.getGrpIdnfr()); //배치 테이블내부 그룹식별자 설정 
				// 외부식별자- 송신기록식별자 있으면 사용, 없으면 SEQ_LOCAL과 동일하게.
				if(mtdm.getSendPshistIdnfr().trim().equals(""))
					req.setSeqExtern(req.getSeqLocal());
				else
					req.setSeqExtern(mtdm.getSendPshistIdnfr());
				
				req.setCodeMsgType(mtdm.getMsgDstCd().substring(0, 1)); //메시지표시구분 코드 첫 글자
				req.setCodeService(mtdm.getBzIdnfr());
				req.setMsgCtnt(mtdm.getMsgCtnt());
				
				
				req.setPriority(mtdm.getPriOrdr());
				req.setTelnoRcv(mtdm.getCphnNo().replaceAll("\\D", ""));
				req.setTelnoSnd(mtdm.getSndrTelno().replaceAll("\\D", ""));
				req.setYmdHmsReq(mtdm.getTrnYms());
				req.setYmdHmsRcv(mtdm.getRcptYms());
				req.setAvailableBetween(mtdm.getValdYms());
				req.setMsgCtnt(mtdm.getMsgCtnt());
				
				boolean rm = true;
				if(!hdr.getErrCd().equals("00")){
					rm = false;
					xmsg.errCode = -9;
					hdr2.setErrCd(hdr.getErrCd());
				
				}
				
				if(rm) {
					rm = validate(hdr2,req,xmsg);
				}
				
				if(!rm){
					hdr2.setCntrctTrgt("XXXXXXXXXX");
					log.error("유효성체크오류("+xmsg.errCode+")"+ new String(input,start+hdr.getSize(),mtdm.getSize())); 
				}
				
				byte[] ndata = new byte[hdr2.getSize()+req.getSize()];
				hdr2.toMessage(ndata, 0);
				req.toMessage(ndata, hdr2.getSize());		
				
				xmsg.mapped = ndata;
				xmsg.mapStart = 0;
				xmsg.mapLength = ndata.length;
				
				xmsg.msgType = mtdm.getMsgDstCd().equals("MM") ? 2:1;
				
				return rm;
			}			
			
			MSG_FWXHEADER hdr2 = new MSG_FWXHEADER(); 
			MSG_FWXREQUEST req = new MSG_FWXREQUEST();			
			
			hdr2.setCtntLen(""+req.getSize());
			
			// The SMS request here always gets F_REQT.
			hdr2.setFTrnCd("F_REQT");
			
			hdr2.setTrnCd(hdr.getTrnCd());
			hdr2.setSeqLocal(hdr.getSeqLocal());
			hdr2.setVer("20");
			hdr2.setErrCd("00");
			hdr2.setYmdHmsCrt(dtNow);
			
			//메시지테이블에 저장할 필드 설정
			
			req.setSeqLocal(hdr.getSeqLocal());
			
			req.setSeqBatch(mtdm.getGrpIdnfr()); //배치 테이블내부 그룹식별자 설정 
			// 외부식별자- 송신기록식별자 있으면 사용, 없으면 SEQ_LOCAL과 동일하게.
			if(mtdm.getSendPshistIdnfr().trim().equals(""))
				req.setSeqExtern(req.getSeqLocal());
			else
				req.setSeqExtern(mtdm.getSendPshistIdnfr());
			
			req.setCodeMsgType(mtdm.getMsgDstCd().substring(0, 1)); //메시지표시구분 코드 첫 글자
			req.setCodeService(mtdm.getBzIdnfr());
			req.setMsgCtnt(mtdm.getMsgCtnt());
			req.setPriority(mtdm.getPriOrdr());
			req.setTelnoRcv(mtdm.getCphnNo().replaceAll("\\D", ""));
			req.setTelnoSnd(mtdm.getSndrTelno().replaceAll("\\D", ""));
			req.setYmdHmsReq(mtdm.getTrnYms());
			req.setYmdHmsRcv(mtdm.getRcptYms());
			req.setAvailableBetween(mtdm.getValdYms());			
			req.setMsgCtnt(mtdm.getMsgCtnt());
			
			boolean rm = true;
			// Traces the source error code before it decides whether validate runs.
			log.trace("원천 대상자 오류코드 ="+hdr.getErrCd());
			if(!hdr.getErrCd().equals("00")){
				rm = false;
				hdr2.setErrCd(hdr.getErrCd());
				xmsg.errCode = -9;
			}
			
			if(rm) {
				rm = validate(hdr2,req,xmsg);
			}
			
			if(!rm){
				hdr2.setCntrctTrgt("XXXXXXXXXX");
				log.error("유효성체크오류("+xmsg.errCode+")"+ new String(input,start+hdr.getSize(),mtdm.getSize())); 
			}
			
			byte[] ndata = new byte[hdr2.getSize()+req.getSize()];
			hdr2.toMessage(ndata, 0);
			req.toMessage(ndata, hdr2.getSize());	
			
			xmsg.mapped = ndata;
			xmsg.mapStart = 0;
			xmsg.mapLength = ndata.length;
			
			return rm;
		}
		else
		{	//처리 대상이 아닌 전문은 로그 없이 오류 블럭으로 응답
			// Any other transaction code gets a minimal SMS block marked with error 12, and the
			// method returns false without parsing a body or setting routing keys.
			MSG_FWXHEADER hdr2 = new MSG_FWXHEADER();
			MSG_FWXREQUEST req = new MSG_FWXREQUEST();
		
			hdr2.setCtntLen(""+req.getSize());
			hdr2.setFTrnCd("F_REQ");
			
			hdr2.setTrnCd(hdr.getTrnCd());
			hdr2.setSeqLocal(hdr.getSeqLocal());
			hdr2.setVer("20");
			hdr2.setErrCd("00");
			hdr2.setYmdHmsCrt(dtNow);
			
			req.setSeqLocal(hdr.getSeqLocal());
			req.setCodeMsgType("S");
			req.setMsgCtnt(req.getMsgCtnt());
			// Fixed defaults: priority "5", receive time from the incoming header's creation time,
			// and an all-zero validity value.
			req.setPriority("5");
			req.setYmdHmsRcv(hdr.getYmdHmsCrt());
			req.setAvailableBetween("000000000000"); //만료시각 없음
			
			// The same value 12 goes to the caller through xmsg.errCode and into the outgoing
			// header as the text "12".
			xmsg.errCode = 12;
			hdr2.setErrCd(""+xmsg.errCode);
			
			byte[] ndata = new byte[hdr2.getSize()+req.getSize()];
			hdr2.toMessage(ndata, 0);
			req.toMessage(ndata, hdr2.getSize());		

			xmsg.mapped = ndata;
			xmsg.mapStart = 0;
			xmsg.mapLength = ndata.length;
			return false;
		}
	}
}
