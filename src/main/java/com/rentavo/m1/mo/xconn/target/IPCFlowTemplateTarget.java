/*
 * Intercepts an outgoing XMessage before it is written, stamps a contract code into the mapped
 * bytes, and for two kinds of batch request rebuilds the body from a stored template. The header
 * and request are read from the mapped copy, while batch fields such as the template ID and input
 * text are read from the source bytes. The template is looked up in CachedProperties by template
 * ID and contract code, merged through VarConverter, and written back with the function code set
 * to F_REQ before writing is passed to wrr.
 */
package com.rentavo.m1.mo.xconn.target;

import com.rentavo.m1.frwx.message.MSG_FWXHEADER;
import com.rentavo.m1.frwx.message.MSG_FWXREQUEST;
import com.rentavo.m1.frwx.message.MSG_FWXREQUEST_MMS;
import com.rentavo.m1.frwx.xconn.XMessage;
import com.rentavo.m1.frwx.xconn.target.IPCEAITarget;
import com.rentavo.m1.frwx.xconn.target.VarConverter;
import com.rentavo.m1.ipc.CachedProperties;
import com.rentavo.m1.mo.message.MSG_FWXREQUEST_BATCHMO;

public class IPCFlowTemplateTarget extends IPCEAITarget {

	CachedProperties cprop = CachedProperties.getInstance();

	/**
	 * @disc XMessage 를 가로채서 등록된 Template 으로 message 수정
	 */
	@Override
	public int writeMark(XMessage msg, int timeoutMillis) {
		byte[] ctrct = getName().getBytes();
		if (msg.mapped != null) {
			// Byte 2 of the name is replaced according to the message type: 1 gives L, 2 gives M
			// and any other value gives S.
			if (msg.msgType == 1)
				ctrct[2] = 'L';
			else if (msg.msgType == 2)
				ctrct[2] = 'M';
			else
				ctrct[2] = 'S';

			// At most ten bytes go to fixed offsets 68 and 296 of mapped, counted from the array
			// start rather than from mapStart.
			System.arraycopy(ctrct, 0, msg.mapped, 68,
					ctrct.length <= 10 ? ctrct.length : 10); // CNTRCT_TRGT
			System.arraycopy(ctrct, 0, msg.mapped, 296,
					ctrct.length <= 10 ? ctrct.length : 10); // CNTRCT_TRGT
		}

		MSG_FWXHEADER hdr = new MSG_FWXHEADER();
		hdr.fromMessage(msg.mapped, msg.mapStart);

		if (hdr.getTrnCd().trim().equals("CBZ9999984")
				&& hdr.getFTrnCd().trim().equals("F_REQT")) {
			MSG_FWXREQUEST sms = new MSG_FWXREQUEST();
			MSG_FWXREQUEST_BATCHMO bsms = new MSG_FWXREQUEST_BATCHMO();

			sms.fromMessage(msg.mapped, msg.mapStart + hdr.getSize());
			// Batch fields come from the source bytes at header size, not from mapped at mapStart,
			// so the template ID and input text are those of the incoming message.
			bsms.fromMessage(msg.src, hdr.getSize());

			String seqbatch = sms.getSeqBatch().trim();

			String cid = new String(ctrct, 0, 10);
			if (cid.length() > 10)
				cid = cid.substring(0, 10);

			String callbackno = sms.getCodeService().trim();
			// Parsing and re-printing drops leading zeros, so an ID of 000123 gives the key
			// tmpl4f.123.<cid>.TEMPLATE; a non-numeric ID throws NumberFormatException.
			String templateId = "" + Long.parseLong(bsms.getTemplateId().trim());
			String key0 = "tmpl4f." + templateId + "." + cid;
			String tmpl = cprop.getProperty(key0 + ".TEMPLATE");

			// A missing or empty template, like a null merge result below, returns -100 and the
			// message never reaches wrr.
			if (tmpl == null || tmpl.equals("")) {
				System.out.println("템플릿이 없습니다.  " + sms.getSeqLocal() + " " + key0 + " ");
				return -100;
			}

			StringBuffer sb = VarConverter.var2message(hdr.getCntrctTrgt(),
					tmpl, sms.getMsgCtnt().trim(),
					bsms.getInptMsg().trim());
			if (sb == null) {
				System.out.println("VAR2MSG ERROR "
						+ sms.getMsgCtnt().trim() + "+" + bsms.getInptMsg().trim()
						+ " + " + tmpl);
				return -100;
			}

			// Setting the function code to F_REQ and writing header and body back in place turns
			// the template request into a plain request for the writer.
			hdr.setFTrnCd("F_REQ");
			sms.setMsgCtnt(sb.toString());

			hdr.toMessage(msg.mapped, msg.mapStart);
			sms.toMessage(msg.mapped, msg.mapStart + hdr.getSize());

		} else if (hdr.getTrnCd().trim().equals("CBZ9999984")
				&& hdr.getFTrnCd().trim().equals("F_REQ_MMST")) {
			MSG_FWXREQUEST_MMS mms = new MSG_FWXREQUEST_MMS();
			MSG_FWXREQUEST_BATCHMO bmms = new MSG_FWXREQUEST_BATCHMO();

			mms.fromMessage(msg.mapped, msg.mapStart + hdr.getSize());
			bmms.fromMessage(msg.src, hdr.getSize());

			String seqbatch = mms.getSeqBatch().trim();

			String cid = new String(ctrct, 0, 10);
			if (cid.length() > 10)
				cid = cid.substring(0, 10);

			String callbackno = mms.getCodeService().trim();

			String templateId = "" + Long.parseLong(bmms.getTemplateId().trim());
			String key0 = "tmpl4f." + templateId + "." + cid;
			String tmpl = cprop.getProperty(key0 + ".TEMPLATE");

			if (tmpl == null || tmpl.equals("")) {
				System.out.println("템플릿이 없습니다.  " + mms.getSeqLocal() + " " + key0 + " ");
				return -100;
			}

			StringBuffer sb = VarConverter.var2message(hdr.getCntrctTrgt(),
					tmpl, mms.getMsgCtnt().trim(),
					bmms.getInptMsg().trim());

			if (sb == null) {
				System.out.println("VAR2MSG ERROR "
						+ mms.getMsgCtnt().trim() + "+" + bmms.getInptMsg().trim()
						+ " + " + tmpl);
				return -100;
			}

			hdr.setFTrnCd("F_REQ");
			// The plain content takes the batch message's own content, while the merged template
			// text goes into the MMS content field.
			mms.setMsgCtnt(bmms.getMsgCtnt().trim());
			mms.setMMSMsgCtnt(sb.toString());

			hdr.toMessage(msg.mapped, msg.mapStart);
			mms.toMessage(msg.mapped, msg.mapStart + hdr.getSize());
		}

		// Messages matching neither branch arrive here unchanged apart from the stamped contract
		// code.
		return wrr.writeMark(msg.selectKeyIndex, msg.mapped, msg.mapStart,
				msg.mapLength, timeoutMillis);
	}
}
