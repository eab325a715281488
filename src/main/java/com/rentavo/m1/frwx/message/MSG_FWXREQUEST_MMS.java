/*
 * Extends the base MSG_FWXREQUEST request with an MMS section written and read right after the
 * base request's 330 bytes: a 100-byte base path, four 50-byte file names and a 4000-byte content
 * field. Unlike the batch messages, these fields are converted with the charset named by
 * getEncoding() instead of the platform default. The total size is 4630 bytes.
 */
package com.rentavo.m1.frwx.message;

import java.io.UnsupportedEncodingException;

public class MSG_FWXREQUEST_MMS extends MSG_FWXREQUEST {
	private String MMSBasePath = "";
	private String MMSFile1 = "";
	private String MMSFile2 = "";
	private String MMSFile3 = "";
	private String MMSTmplFile = "";
	private String MMSMsgCtnt = "";

	public MSG_FWXREQUEST_MMS() {}

	public String getMMSBasePath() {
		return MMSBasePath;
	}

	public void setMMSBasePath(String mMSBasePath) {
		MMSBasePath = mMSBasePath;
	}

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
	
	public String getMMSTmplFile() {
		return MMSTmplFile;
	}

	public void setMMSTmplFile(String mMSTmplFile) {
		MMSTmplFile = mMSTmplFile;
	}

	@Override
	public boolean toMessage(final byte[] buffer, final int startPos) {
		int pos = startPos;
		// The base toMessage result is not checked; only an encoding failure on this class's own
		// fields produces false.
		super.toMessage(buffer, pos);
		// MMS fields follow the 330-byte base request
		pos += 330;

		// getEncoding() is read once per call, so a round trip decodes correctly only if it gives
		// the same charset name in toMessage and fromMessage.
		String enc = this.getEncoding();
		try {
			setField(buffer, pos, 100, (byte) ' ', false, MMSBasePath.getBytes(enc));
			pos += 100;
			setField(buffer, pos, 50, (byte) ' ', false, MMSFile1.getBytes(enc));
			pos += 50;
			setField(buffer, pos, 50, (byte) ' ', false, MMSFile2.getBytes(enc));
			pos += 50;
			setField(buffer, pos, 50, (byte) ' ', false, MMSFile3.getBytes(enc));
			pos += 50;
			setField(buffer, pos, 50, (byte) ' ', false, MMSTmplFile.getBytes(enc));
			pos += 50;
			setField(buffer, pos, 4000, (byte) ' ', false, MMSMsgCtnt.getBytes(enc));
			
		} catch (UnsupportedEncodingException e) {
			// On an unsupported encoding the stack trace is printed, fields after the failing one
			// are not written, and false is returned.
			e.printStackTrace();
			return false;
		}
        
		return true;
	}
	
	@Override
	public void fromMessage(byte[] buffer, int startPos) {
		int pos = startPos;
		super.fromMessage(buffer, pos);
		// MMS fields follow the 330-byte base request
		pos += 330;
		
		String enc = this.getEncoding();
		try {
			MMSBasePath = new String(buffer, pos, 100, enc);
			pos += 100;
			MMSFile1 = new String(buffer, pos, 50, enc);
			pos += 50;
			MMSFile2 = new String(buffer, pos, 50, enc);
			pos += 50;
			MMSFile3 = new String(buffer, pos, 50, enc);
			pos += 50;
			MMSTmplFile = new String(buffer, pos, 50, enc);
			pos += 50;
			MMSMsgCtnt = new String(buffer, pos, 4000, enc);

		} catch (UnsupportedEncodingException e) {
			// A rejected encoding is reported to the caller as an unchecked exception.
			e.printStackTrace();
			throw new IllegalStateException(e);
		}

	}
	
	@Override
	public int getSize() {
		// 4630 = 330 for the base request + 100 + 4 × 50 + 4000 for the MMS fields; the 330 is a
		// literal in both toMessage and fromMessage, not taken from super.getSize().
		return 4630;
	}
}
