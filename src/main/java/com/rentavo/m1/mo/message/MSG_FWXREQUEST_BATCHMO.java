/*
 * Batch request message that appends 51 fixed-width bytes after MSG_FWXREQUEST_BATCH's layout: a
 * 20-byte OrgRcptIdfr, then template id, previous step id and step id of 10 bytes each, then a
 * 1-byte domestic/overseas code. All three serialising methods share these offsets, counted from
 * the end of the parent's part.
 */
package com.rentavo.m1.mo.message;

import com.rentavo.m1.frwx.message.MSG_FWXREQUEST_BATCH;

/**
 * 다건요청시
 */
public class MSG_FWXREQUEST_BATCHMO extends MSG_FWXREQUEST_BATCH {

	String OrgRcptIdfr = "";//	Length 20	기관 Cuno Key or PIN 번호

	String templateId = "0";
	String stepIdPrev = "";
	String stepId = "";
	
	String	ioDstCd	=	"";	//	Length 1	국내/해외구분	0:국내/1:해외
	
	
	public String getIoDstCd() {
		return ioDstCd;
	}

	public void setIoDstCd(String ioDstCd) {
		this.ioDstCd = ioDstCd;
	}

	public String getStepId() {
		return stepId;
	}

	public void setStepId(String stepId) {
		this.stepId = stepId;
	}

	public String getStepIdPrev() {
		return stepIdPrev;
	}

	public void setStepIdPrev(String stepIdPrev) {
		this.stepIdPrev = stepIdPrev;
	}

	public String getTemplateId() {
		return templateId;
	}

	public void setTemplateId(String templateId) {
		this.templateId = templateId;
	}

	@Override
	public int getSize() {
		// The sizes add to 51, so a parent size of 120 gives 171.
		return super.getSize()+20+10+10+10+1;
	}

	@Override
	public void fromMessage(byte[] data, int idxStart) {
		super.fromMessage(data, idxStart);
		int start = idxStart+super.getSize();
		
		// Values are decoded with the platform charset and not trimmed, so fill bytes stay in each
		// field.
		OrgRcptIdfr = new String(data, start + 0, 20);
		templateId = new String(data, start + 20, 10);
		stepIdPrev = new String(data, start + 30, 10);
		stepId     = new String(data, start + 40, 10);
		ioDstCd    = new String(data, start + 50, 1);
		
	}

	@Override
	public boolean toMessage(byte[] data, int idxStart) {
		super.toMessage(data, idxStart);
		int start = idxStart+super.getSize();
		
		// OrgRcptIdfr comes first, so every later field sits 20 bytes further on than in
		// MSG_FWXREQUESTMO.
		setField(data, start + 0,  20, (byte) '0', true, OrgRcptIdfr.getBytes());
		setField(data, start + 20, 10, (byte) '0', true, templateId.getBytes());
		setField(data, start + 30, 10, (byte) '0', true, stepIdPrev.getBytes());
		setField(data, start + 40, 10, (byte) '0', true, stepId.getBytes());
		setField(data, start + 50, 1, (byte) '0', true, ioDstCd.getBytes());

		return true;
	}

}
