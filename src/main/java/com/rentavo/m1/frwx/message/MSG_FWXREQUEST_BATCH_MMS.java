/*
 * Extends the 1685-byte batch record with three 100-byte file fields and a 4000-byte content field
 * appended directly after it, for 5985 bytes in all. Both directions first delegate to the parent
 * for the leading 1685 bytes, then continue from startPos + super.getSize().
 */
package com.rentavo.m1.frwx.message;

public class MSG_FWXREQUEST_BATCH_MMS extends MSG_FWXREQUEST_BATCH {
	private String MMSFile1 = "";
	private String MMSFile2 = "";
	private String MMSFile3 = "";
	private String MMSMsgCtnt = "";

	public MSG_FWXREQUEST_BATCH_MMS() {}

	public String getMMSFile1() {
		return MMSFile1;
	}

	public void setMMSFile1(String mMSFile1) {
		MMSFile1 = mMSFile1;
	}

	public String getMMSFile2() {
		return MMSFile2;
	}

	public void setMMSFile2(String mMSFile2) {
		MMSFile2 = mMSFile2;
	}

	public String getMMSFile3() {
		return MMSFile3;
	}

	public void setMMSFile3(String mMSFile3) {
		MMSFile3 = mMSFile3;
	}

	public String getMMSMsgCtnt() {
		return MMSMsgCtnt;
	}

	public void setMMSMsgCtnt(String mMSMsgCtnt) {
		MMSMsgCtnt = mMSMsgCtnt;
	}
	
	@Override
	public boolean toMessage(final byte[] buffer, final int startPos) {
		int pos = startPos;
		super.toMessage(buffer, pos);
		// super.getSize() is called explicitly because getSize() is overridden here and would
		// return 5985, which would place the MMS fields past the end of the record.
		pos += super.getSize();

		setField(buffer, pos, 100, (byte) ' ', false, MMSFile1.getBytes());
		pos += 100;
		setField(buffer, pos, 100, (byte) ' ', false, MMSFile2.getBytes());
		pos += 100;
		setField(buffer, pos, 100, (byte) ' ', false, MMSFile3.getBytes());
		pos += 100;
		setField(buffer, pos, 4000, (byte) ' ', false, MMSMsgCtnt.getBytes());
		
		return true;
	}
	
	@Override
	public void fromMessage(byte[] buffer, int startPos) {
		int pos = startPos;
		super.fromMessage(buffer, pos);
		pos += super.getSize();
		
		MMSFile1 = new String(buffer, pos, 100);
		pos += 100;
		MMSFile2 = new String(buffer, pos, 100);
		pos += 100;
		MMSFile3 = new String(buffer, pos, 100);
		pos += 100;
		MMSMsgCtnt = new String(buffer, pos, 4000);
	}
	
	@Override
	public int getSize() {
		// 4300 = 100 + 100 + 100 + 4000, the widths appended in toMessage and fromMessage.
		return super.getSize() + 4300;
	}
}
