/*
 * Adds mail fields to the request message: sender and receiver addresses, a base path, three file
 * names, a template file, and content of variable length. toMessage writes fixed-width fields
 * after the superclass part, and fromMessage reads them back from the same offsets. sizeExt holds
 * the byte length of the content and sizes both the content field and getSize, so the content must
 * be set through setEMLMsgCtnt before serializing.
 */
package com.rentavo.m1.mail;

import com.rentavo.m1.frwx.message.MSG_FWXREQUEST;

public class MSG_FWXREQUEST_EML extends MSG_FWXREQUEST {

	private String addrSender = "";
	private String addrReceiver = "";

	private String EMLBasePath = "";
	private String EMLFile1 = "";
	private String EMLFile2 = "";
	private String EMLFile3 = "";
	private String EmlTmplFile = "";
	private String EmlMsgCtnt = "";
	
	private int sizeExt = 0;

	public String getEMLBasePath() {
		return EMLBasePath;
	}

	public void setEMLBasePath(String basePath) {
		EMLBasePath = basePath;
	}

	public String getEMLFile1() {
		return EMLFile1;
	}

	public void setEMLFile1(String file1) {
		EMLFile1 = file1;
	}

	public String getEMLFile2() {
		return EMLFile2;
	}

	public void setEMLFile2(String file2) {
		EMLFile2 = file2;
	}

	public String getEMLFile3() {
		return EMLFile3;
	}

	public void setEMLFile3(String file3) {
		EMLFile3 = file3;
	}

	public String getEMLMsgCtnt() {
		return EmlMsgCtnt;
	}

	public void setEMLMsgCtnt(String msgCtnt) {
		EmlMsgCtnt = msgCtnt;
		// This counts bytes in the platform charset rather than characters, so multibyte text adds
		// more than one per character.
		sizeExt = EmlMsgCtnt.getBytes().length;
	}
	
	public String getEMLTmplFile() {
		return EmlTmplFile;
	}
	public void setEMLTmplFile(String tmplFile) {
		EmlTmplFile = tmplFile;
	}

	@Override
	public boolean toMessage(byte[] data, int idxStart) {
		super.toMessage(data, idxStart);
		// The sender takes 60 bytes at offsets 330 to 389 and the receiver 60 bytes at 390 to 449;
		// ' ' is passed to setField as the fill byte.
		setField(data, idxStart + 330, 60, (byte) ' ', false, addrSender.getBytes());
		setField(data, idxStart + 390, 60, (byte) ' ', false, addrReceiver.getBytes());

		// The shift of 120 equals the two address widths, which puts the base path at 450, the
		// files at 550, 600 and 650, the template at 700 and the content at 750.
		idxStart += 120;
		setField(data, idxStart + 330, 100, (byte) ' ', false, EMLBasePath.getBytes());
		setField(data, idxStart + 430, 50, (byte) ' ', false, EMLFile1.getBytes());
		setField(data, idxStart + 480, 50, (byte) ' ', false, EMLFile2.getBytes());
		setField(data, idxStart + 530, 50, (byte) ' ', false, EMLFile3.getBytes());
		setField(data, idxStart + 580, 50, (byte) ' ', false, EmlTmplFile.getBytes());
		setField(data, idxStart + 630, sizeExt, (byte) ' ', false, EmlMsgCtnt.getBytes());
		return true;
	}
	public void fromMessage(byte[] data, int idxStart) {
		super.fromMessage(data, idxStart);
		
		// The fixed fields are not trimmed, so they keep their padding.
		addrSender = new String(data, idxStart + 330, 60);
		addrReceiver = new String(data, idxStart + 390, 60);

		idxStart += 120;
		EMLBasePath = new String(data, idxStart + 330, 100);
		EMLFile1 = new String(data, idxStart + 430, 50);
		EMLFile2 = new String(data, idxStart + 480, 50);
		EMLFile3 = new String(data, idxStart + 530, 50);
		EmlTmplFile = new String(data, idxStart + 580, 50);
		// The content runs from offset 750 to the end of the array and is trimmed, and sizeExt is
		// recomputed from what remains.
		EmlMsgCtnt = new String(data, idxStart + 630, data.length - idxStart - 630).trim();
		sizeExt = EmlMsgCtnt.getBytes().length;
	}

	/**
	 * 750 is where the template field ends; content "hello" gives 755.
	 */
	public int getSize() {
		return 750 + sizeExt;
	}

	public String getAddrSender() {
		return addrSender;
	}

	public void setAddrSender(String addrSender) {
		this.addrSender = addrSender;
	}

	public String getAddrReceiver() {
		return addrReceiver;
	}

	public void setAddrReceiver(String addrReceiver) {
		this.addrReceiver = addrReceiver;
	}

	/**
	 * These read and write the same field as getEMLTmplFile and setEMLTmplFile.
	 */
	public String getEmlTmplFile() {
		return EmlTmplFile;
	}

	public void setEmlTmplFile(String emlTmplFile) {
		EmlTmplFile = emlTmplFile;
	}

}
