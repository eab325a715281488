/*
 * Re-encodes one inbound frame held in an XMessage as an outbound header-plus-request byte image,
 * written back onto the same XMessage together with routing keys, a message type and an error
 * code. The source header is parsed first. Transaction code CBZ9999984 is decoded as a batch send
 * record and rebuilt as either an MMS/LMS request or a plain request, depending on its destination
 * code. Any other code yields a plain request stamped with error code 12. The boolean result
 * reports whether header and validate checks passed, but the output frame is produced either way.
 */
package com.rentavo.m1.frwx.xconn.mmapper;

import com.rentavo.m1.frwx.message.MSG_FWXHEADER;
import com.rentavo.m1.frwx.message.MSG_FWXREQUEST;
import com.rentavo.m1.frwx.message.MSG_FWXREQUEST_MMS;
import com.rentavo.m1.frwx.xconn.XMessage;
import com.rentavo.m1.mo.message.MSG_FWXREQUEST_BATCHMO;
import com.rentavo.m1.msggen.MappingResult;

public class CBZ999998xMapper extends CBZEAIBaseMapper {
	
	public static final String BASEPATHKEY = "automms.basepath";
	
	@Override
	public boolean mapMessage(XMessage xmsg)
	{
		mMsgNow = xmsg;
		
		byte[] input = xmsg.src;
		int start = xmsg.srcStart;
		
		MSG_FWXHEADER hdr = new MSG_FWXHEADER();
		// The header is read at the frame's own offset and the body right after it at start +
		// hdr.getSize(), so the source buffer may hold other bytes before the frame.
		hdr.fromMessage(input, start);
		
		String dtNow = ymdhms();
		
		// Starts true and becomes false on an upstream header error or a failed validate.
		boolean rm = true;
		
		String trCd = hdr.getTrnCd().trim();
		if(trCd.equals("CBZ9999984")) // batch send request
		{
			MSG_FWXREQUEST_BATCHMO mtdm = new MSG_FWXREQUEST_BATCHMO();
			mtdm.fromMessage(input, start + hdr.getSize());
			
			MappingResult rst = xmsg.mmResult;
			
			xmsg.selectKey = mtdm.getBzIdnfr().trim(); // business id
			// The group key gets a "#" prefix, so group A12 gives "#A12".
			xmsg.selectKey2nd = "#"+mtdm.getGrpIdnfr().trim(); // batch group number
			xmsg.specifiedTarget = mtdm.getSpcfSndCtrct().trim(); // specified send contract
			
			// Only MM and LM choose the MMS layout; every other destination code goes to the SMS
			// branch.
			if( (mtdm.getMsgDstCd().equals("MM") || mtdm.getMsgDstCd().equals("LM")) )
			{
				// MMS/LMS
				MSG_FWXHEADER hdr2 = new MSG_FWXHEADER();
				MSG_FWXREQUEST_MMS req = new MSG_FWXREQUEST_MMS();
				
				// The content length is the fixed request record size, written as decimal text.
				hdr2.setCtntLen(req.getSize()+"");
				if(hdr.getFTrnCd().trim().equals("F_REQ_BTMT"))
					hdr2.setFTrnCd("F_REQ_MMST");
				else
					hdr2.setFTrnCd("F_REQ_MMS");
				hdr2.setTrnCd(hdr.getTrnCd());
				hdr2.setSeqLocal(hdr.getSeqLocal());
				hdr2.setVer("20");
				hdr2.setErrCd("00");
				hdr2.setYmdHmsCrt( dtNow );
				
				req.setSeqLocal(hdr.getSeqLocal());
				req.setSeqBatch(mtdm.getGrpIdnfr());
				
				// A blank send-history identifier makes the external sequence fall back to the
				// local sequence copied from the source header.
				if(mtdm.getSendPshistIdnfr().trim().equals(""))
					req.setSeqExtern(req.getSeqLocal());
				else
					req.setSeqExtern(mtdm.getSendPshistIdnfr());

				// Keeps the first letter only, so MM becomes "M" and LM becomes "L".
				req.setCodeMsgType( mtdm.getMsgDstCd().substring(0, 1) );
				req.setCodeService( mtdm.getBzIdnfr() );
				req.setMsgCtnt( mtdm.getMsgCtnt() );
				req.setPriority(mtdm.getPriOrdr());
				// Strips every non-digit, so "010-1234-5678" becomes "01012345678".
				req.setTelnoRcv(mtdm.getCphnNo().replaceAll("\\D", ""));
				req.setTelnoSnd(mtdm.getSndrTelno().replaceAll("\\D", ""));

				req.setYmdHmsReq(mtdm.getTrnYms());
				req.setYmdHmsRcv(mtdm.getRcptYms());
				req.setAvailableBetween(mtdm.getValdYms());
				
				req.setMsgCtnt(mtdm.getMsgCtnt());
				
				// An incoming error code other than "00" skips validate, sets errCode -9 and
				// copies the upstream code into the new header.
				if( !hdr.getErrCd().equals("00") )
				{
					rm = false;
					xmsg.errCode = -9;
					hdr2.setErrCd(hdr.getErrCd());
				}
				
				if(rm)
					rm = validate(hdr2, req, xmsg);
				
				if(!rm)
				{
					// On failure the contract target is replaced by ten X characters and the raw
					// body is logged with errCode.
					hdr2.setCntrctTrgt("XXXXXXXXXX");
					
					log.error("\uc720\ud6a8\uc131\uccb4\ud06c\uc624\ub958("+xmsg.errCode+")"+new String(input, start + hdr.getSize(), mtdm.getSize()));
				}
				
				// The buffer is exactly header plus request, which is why mapStart is 0 and
				// mapLength covers the whole array.
				byte[] ndata = new byte[hdr2.getSize() + req.getSize()];
				
				hdr2.toMessage(ndata, 0);
				req.toMessage(ndata, hdr2.getSize());
		
				xmsg.mapped = ndata;
				xmsg.mapStart = 0;
				xmsg.mapLength = ndata.length;
				
				// MM gives type 2 and LM gives 1; the SMS branch uses 0.
				xmsg.msgType = mtdm.getMsgDstCd().equals("MM") ? 2 : 1;
			}
			else
			{
				// SMS
				MSG_FWXHEADER hdr2 = new MSG_FWXHEADER();
				MSG_FWXREQUEST req = new MSG_FWXREQUEST();
				
				hdr2.setCtntLen(req.getSize()+"");
				// F_REQ_BTCT maps to F_REQT; any other function code maps to F_REQ.
				if(hdr.getFTrnCd().trim().equals("F_REQ_BTCT"))
					hdr2.setFTrnCd("F_REQT");
				else
					hdr2.setFTrnCd("F_REQ");
				hdr2.setTrnCd(hdr.getTrnCd());
				hdr2.setSeqLocal(hdr.getSeqLocal());
				hdr2.setVer("20");
				hdr2.setErrCd("00");
				hdr2.setYmdHmsCrt( dtNow );
				
				req.setSeqLocal(hdr.getSeqLocal());
				req.setSeqBatch(mtdm.getGrpIdnfr());
				
				if(mtdm.getSendPshistIdnfr().trim().equals(""))
					req.setSeqExtern(req.getSeqLocal());
				else
					req.setSeqExtern(mtdm.getSendPshistIdnfr());
				
				req.setCodeMsgType( mtdm.getMsgDstCd().substring(0, 1) );
				req.setPriority(mtdm.getPriOrdr());
				req.setTelnoRcv(mtdm.getCphnNo().replaceAll("\\D", ""));
				req.setTelnoSnd(mtdm.getSndrTelno().replaceAll("\\D", ""));

				req.setYmdHmsReq(mtdm.getTrnYms());
				req.setYmdHmsRcv(mtdm.getRcptYms());
				req.setAvailableBetween(mtdm.getValdYms());
				
				req.setCodeService(mtdm.getBzIdnfr());

				req.setMsgCtnt(mtdm.getMsgCtnt());
				
				if( !hdr.getErrCd().equals("00") )
				{
					rm = false;
					xmsg.errCode = -9;
					hdr2.setErrCd(hdr.getErrCd());
				}
				
				if(rm)
					rm = validate(hdr2, req, xmsg);
				
				if(!rm)
				{
					hdr2.setCntrctTrgt("XXXXXXXXXX");
					
					log.error("\uc720\ud6a8\uc131\uccb4\ud06c\uc624\ub958("+xmsg.errCode+")"+new String(input, start + hdr.getSize(), mtdm.getSize()));
				}
				
				byte[] ndata = new byte[hdr2.getSize() + req.getSize()];
				
				hdr2.toMessage(ndata, 0);
				req.toMessage(ndata, hdr2.getSize());

				xmsg.mapped = ndata;
				xmsg.mapStart = 0;
				xmsg.mapLength = ndata.length;
				
				xmsg.msgType = 0;
			}
			
			
		}
		else
		{
			// A code other than CBZ9999984 still gets a frame: type S, priority 5, twelve-zero
			// validity, receive time taken from the source header's creation time.
			MSG_FWXHEADER hdr2 = new MSG_FWXHEADER();
			MSG_FWXREQUEST req = new MSG_FWXREQUEST();
			
			hdr2.setCtntLen(req.getSize()+"");
			hdr2.setFTrnCd("F_REQ");
			hdr2.setTrnCd(hdr.getTrnCd());
			hdr2.setSeqLocal(hdr.getSeqLocal());
			hdr2.setVer("20");
			hdr2.setErrCd("00");
			hdr2.setYmdHmsCrt( dtNow );
			
			req.setSeqLocal(hdr.getSeqLocal());
			req.setCodeMsgType( "S" );
			
			req.setMsgCtnt( req.getMsgCtnt() );
			req.setPriority("5");
			
			req.setYmdHmsRcv(hdr.getYmdHmsCrt());
			req.setAvailableBetween("000000000000");
			
			// Error 12 is written into the header as the text "12".
			xmsg.errCode = 12;
			hdr2.setErrCd(xmsg.errCode+"");
			
			byte[] ndata = new byte[hdr2.getSize() + req.getSize()];
			
			hdr2.toMessage(ndata, 0);
			req.toMessage(ndata, hdr2.getSize());
			
			xmsg.mapped = ndata;
			xmsg.mapStart = 0;
			xmsg.mapLength = ndata.length;
			
			// This branch returns false even though the mapped frame has been set.
			return false;
		}
		
		return rm;
	}
	
}
