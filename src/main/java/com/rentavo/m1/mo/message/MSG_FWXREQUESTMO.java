/*
 * Request message that appends 31 fixed-width bytes after MSG_FWXREQUEST's layout: template id,
 * previous step id and step id of 10 bytes each, then a 1-byte domestic/overseas code. getSize,
 * fromMessage and toMessage all use the same offsets, counted from the end of the parent's part.
 */
package com.rentavo.m1.mo.message;

import com.rentavo.m1.frwx.message.MSG_FWXREQUEST;

public class MSG_FWXREQUESTMO extends MSG_FWXREQUEST {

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
		// For example, a parent size of 120 gives 151.
		return super.getSize()+10+10+10+1;
	}

	@Override
	public void fromMessage(byte[] data, int idxStart) {
		super.fromMessage(data, idxStart);
		int start = idxStart+super.getSize();
		
		// Values are decoded with the platform charset and not trimmed, so getStepId can hold
		// leading '0's or fill bytes that callers must handle.
		templateId = new String(data, start + 0, 10);
		stepIdPrev = new String(data, start + 10, 10);
		stepId = new String(data, start + 20, 10);
		ioDstCd =  new String(data, start+30, 1);
		
	}

	@Override
	public boolean toMessage(byte[] data, int idxStart) {
		super.toMessage(data, idxStart);
		int start = idxStart+super.getSize();
		
		setField(data, start + 0, 10, (byte) '0', true, templateId.getBytes());
		setField(data, start + 10, 10, (byte) '0', true, stepIdPrev.getBytes());
		setField(data, start + 20, 10, (byte) '0', true, stepId.getBytes());
		setField(data, start + 30, 1, (byte) '0', true, ioDstCd.getBytes());

		return true;
	}

}
