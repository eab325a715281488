/*
 * Maps one fixed-width record of 37 text fields to and from a byte array at an offset the caller
 * chooses, by overriding fromMessage, toMessage and getSize of MSG_FIXEDTEXT. fromMessage and
 * toMessage walk the fields in the same order with the same widths, each advancing a running
 * position, so the record takes exactly getSize() = 1685 bytes from startPos. Getters and setters
 * only hold the values between the two directions and check nothing. Both directions use the
 * platform default charset, so every width counts bytes, not characters. A subclass can append its
 * own fields after byte 1685, as MSG_FWXREQUEST_BATCH_MMS does.
 */
package com.rentavo.m1.frwx.message;

public class MSG_FWXREQUEST_BATCH extends MSG_FIXEDTEXT {
	/**
	 * Every field starts as the empty string rather than null, so a freshly built message can go
	 * through toMessage without any setter being called.
	 */
	private String groupCoCd = "";
	private String sendSevrRceptIdnfr = "";
	private String bzIdnfr = "";
	private String bzChlCd = "";
	private String msgDstCd = "";
	private String trnYms = "";
	private String rcptYms = "";
	private String valdYms = "";
	private String exprYms = "";
	private String sendPshistIdnfr = "";
	private String bzSbDstCd = "";
	private String grpIdnfr = "";
	private String schdlIdnfr = "";
	private String priOrdr = "";
	private String mgtBrncd = "";
	private String sendBrncd = "";
	private String trgtUnqID = "";
	private String trgtMasterID = "";
	private String trgtRsltCd = "";
	private String custDstCd = "";
	private String cuniqNo = "";
	private String custIdnfr = "";
	private String custMgtNo = "";
	private String custnm = "";
	private String cphnNo = "";
	private String acNo = "";
	private String cardNo = "";
	private String sndrTelno = "";
	private String rplyTelno = "";
	private String sendEmpid = "";
	private String spcfSndCtrct = "";
	private String trnCd = "";
	private String trnChnlCd = "";
	private String msgCrtCd = "";
	private String bzwkRceptIdnfiID = "";
	private String msgCtnt = "";
	private String inptMsg = "";

	public MSG_FWXREQUEST_BATCH() {}

	public String getGroupCoCd() {
		return groupCoCd;
	}

	/**
	 * Setters store the reference as given; passing null here or to any other setter makes
	 * toMessage throw NullPointerException when it calls getBytes on that field.
	 */
	public void setGroupCoCd(String groupCoCd) {
		this.groupCoCd = groupCoCd;
	}

	public String getSendSevrRceptIdnfr() {
		return sendSevrRceptIdnfr;
	}

	public void setSendSevrRceptIdnfr(String sendSevrRceptIdnfr) {
		this.sendSevrRceptIdnfr = sendSevrRceptIdnfr;
	}

	public String getBzIdnfr() {
		return bzIdnfr;
	}

	public void setBzIdnfr(String bzIdnfr) {
		this.bzIdnfr = bzIdnfr;
	}

	public String getBzChlCd() {
		return bzChlCd;
	}

	public void setBzChlCd(String bzChlCd) {
		this.bzChlCd = bzChlCd;
	}

	public String getMsgDstCd() {
		return msgDstCd;
	}

	public void setMsgDstCd(String msgDstCd) {
		this.msgDstCd = msgDstCd;
	}

	public String getTrnYms() {
		return trnYms;
	}

	public void setTrnYms(String trnYms) {
		this.trnYms = trnYms;
	}

	public String getRcptYms() {
		return rcptYms;
	}

	public void setRcptYms(String rcptYms) {
		this.rcptYms = rcptYms;
	}

	public String getValdYms() {
		return valdYms;
	}

	public void setValdYms(String valdYms) {
		this.valdYms = valdYms;
	}

	public String getExprYms() {
		return exprYms;
	}

	public void setExprYms(String exprYms) {
		this.exprYms = exprYms;
	}

	public String getSendPshistIdnfr() {
		return sendPshistIdnfr;
	}

	public void setSendPshistIdnfr(String sendPshistIdnfr) {
		this.sendPshistIdnfr = sendPshistIdnfr;
	}

	public String getBzSbDstCd() {
		return bzSbDstCd;
	}

	public void setBzSbDstCd(String bzSbDstCd) {
		this.bzSbDstCd = bzSbDstCd;
	}

	public String getGrpIdnfr() {
		return grpIdnfr;
	}

	public void setGrpIdnfr(String grpIdnfr) {
		this.grpIdnfr = grpIdnfr;
	}

	public String getSchdlIdnfr() {
		return schdlIdnfr;
	}

	public void setSchdlIdnfr(String schdlIdnfr) {
		this.schdlIdnfr = schdlIdnfr;
	}

	public String getPriOrdr() {
		return priOrdr;
	}

	public void setPriOrdr(String priOrdr) {
		this.priOrdr = priOrdr;
	}

	public String getMgtBrncd() {
		return mgtBrncd;
	}

	public void setMgtBrncd(String mgtBrncd) {
		this.mgtBrncd = mgtBrncd;
	}

	public String getSendBrncd() {
		return sendBrncd;
	}

	public void setSendBrncd(String sendBrncd) {
		this.sendBrncd = sendBrncd;
	}

	public String getTrgtUnqID() {
		return trgtUnqID;
	}

	public void setTrgtUnqID(String trgtUnqID) {
		this.trgtUnqID = trgtUnqID;
	}

	public String getTrgtMasterID() {
		return trgtMasterID;
	}

	public void setTrgtMasterID(String trgtMasterID) {
		this.trgtMasterID = trgtMasterID;
	}

	public String getTrgtRsltCd() {
		return trgtRsltCd;
	}

	public void setTrgtRsltCd(String trgtRsltCd) {
		this.trgtRsltCd = trgtRsltCd;
	}

	public String getCustDstCd() {
		return custDstCd;
	}

	public void setCustDstCd(String custDstCd) {
		this.custDstCd = custDstCd;
	}

	public String getCuniqNo() {
		return cuniqNo;
	}

	public void setCuniqNo(String cuniqNo) {
		this.cuniqNo = cuniqNo;
	}

	public String getCustIdnfr() {
		return custIdnfr;
	}

	public void setCustIdnfr(String custIdnfr) {
		this.custIdnfr = custIdnfr;
	}

	public String getCustMgtNo() {
		return custMgtNo;
	}

	public void setCustMgtNo(String custMgtNo) {
		this.custMgtNo = custMgtNo;
	}

	public String getCustnm() {
		return custnm;
	}

	public void setCustnm(String custnm) {
		this.custnm = custnm;
	}

	public String getCphnNo() {
		return cphnNo;
	}

	public void setCphnNo(String cphnNo) {
		this.cphnNo = cphnNo;
	}

	public String getAcNo() {
		return acNo;
	}

	public void setAcNo(String acNo) {
		this.acNo = acNo;
	}

	public String getCardNo() {
		return cardNo;
	}

	public void setCardNo(String cardNo) {
		this.cardNo = cardNo;
	}

	public String getSndrTelno() {
		return sndrTelno;
	}

	public void setSndrTelno(String sndrTelno) {
		this.sndrTelno = sndrTelno;
	}

	public String getRplyTelno() {
		return rplyTelno;
	}

	public void setRplyTelno(String rplyTelno) {
		this.rplyTelno = rplyTelno;
	}

	public String getSendEmpid() {
		return sendEmpid;
	}

	public void setSendEmpid(String sendEmpid) {
		this.sendEmpid = sendEmpid;
	}

	public String getSpcfSndCtrct() {
		return spcfSndCtrct;
	}

	public void setSpcfSndCtrct(String spcfSndCtrct) {
		this.spcfSndCtrct = spcfSndCtrct;
	}

	public String getTrnCd() {
		return trnCd;
	}

	public void setTrnCd(String trnCd) {
		this.trnCd = trnCd;
	}

	public String getTrnChnlCd() {
		return trnChnlCd;
	}

	public void setTrnChnlCd(String trnChnlCd) {
		this.trnChnlCd = trnChnlCd;
	}

	public String getMsgCrtCd() {
		return msgCrtCd;
	}

	public void setMsgCrtCd(String msgCrtCd) {
		this.msgCrtCd = msgCrtCd;
	}

	public String getBzwkRceptIdnfiID() {
		return bzwkRceptIdnfiID;
	}

	public void setBzwkRceptIdnfiID(String bzwkRceptIdnfiID) {
		this.bzwkRceptIdnfiID = bzwkRceptIdnfiID;
	}

	public String getMsgCtnt() {
		return msgCtnt;
	}

	public void setMsgCtnt(String msgCtnt) {
		this.msgCtnt = msgCtnt;
	}

	public String getInptMsg() {
		return inptMsg;
	}

	public void setInptMsg(String inptMsg) {
		this.inptMsg = inptMsg;
	}

	/**
	 * Decodes the 37 fields in order from startPos. The buffer must hold at least startPos + 1685
	 * bytes, or the String constructor throws IndexOutOfBoundsException partway through, after the
	 * earlier fields have already been overwritten. Nothing is trimmed, so decoded values keep any
	 * padding bytes.
	 */
	@Override
	public void fromMessage(byte[] buffer, int startPos) {
		// pos is the only state carried between steps: each read is followed by an advance of
		// exactly the width just read, and these widths must stay identical to those in toMessage.
		int pos = startPos;
		groupCoCd = new String(buffer, pos, 3);
		pos += 3;
		sendSevrRceptIdnfr = new String(buffer, pos, 20);
		pos += 20;
		bzIdnfr = new String(buffer, pos, 10);
		pos += 10;
		bzChlCd = new String(buffer, pos, 2);
		pos += 2;
		msgDstCd = new String(buffer, pos, 2);
		pos += 2;
		// Example: with startPos 0, trnYms begins at byte 37 (3+20+10+2+2) and covers bytes 37 to
		// 50.
		trnYms = new String(buffer, pos, 14);
		pos += 14;
		rcptYms = new String(buffer, pos, 14);
		pos += 14;
		valdYms = new String(buffer, pos, 12);
		pos += 12;
		exprYms = new String(buffer, pos, 14);
		pos += 14;
		sendPshistIdnfr = new String(buffer, pos, 20);
		pos += 20;
		bzSbDstCd = new String(buffer, pos, 3);
		pos += 3;
		grpIdnfr = new String(buffer, pos, 10);
		pos += 10;
		schdlIdnfr = new String(buffer, pos, 10);
		pos += 10;
		priOrdr = new String(buffer, pos, 1);
		pos += 1;
		mgtBrncd = new String(buffer, pos, 4);
		pos += 4;
		sendBrncd = new String(buffer, pos, 4);
		pos += 4;
		trgtUnqID = new String(buffer, pos, 16);
		pos += 16;
		trgtMasterID = new String(buffer, pos, 10);
		pos += 10;
		trgtRsltCd = new String(buffer, pos, 2);
		pos += 2;
		custDstCd = new String(buffer, pos, 1);
		pos += 1;
		cuniqNo = new String(buffer, pos, 20);
		pos += 20;
		custIdnfr = new String(buffer, pos, 10);
		pos += 10;
		custMgtNo = new String(buffer, pos, 5);
		pos += 5;
		// custnm starts 207 bytes after startPos and is 40 bytes wide; under the default charset
		// one character may take several bytes, so how many characters fit depends on that
		// charset.
		custnm = new String(buffer, pos, 40);
		pos += 40;
		cphnNo = new String(buffer, pos, 16);
		pos += 16;
		acNo = new String(buffer, pos, 20);
		pos += 20;
		cardNo = new String(buffer, pos, 16);
		pos += 16;
		sndrTelno = new String(buffer, pos, 16);
		pos += 16;
		rplyTelno = new String(buffer, pos, 16);
		pos += 16;
		sendEmpid = new String(buffer, pos, 7);
		pos += 7;
		spcfSndCtrct = new String(buffer, pos, 10);
		pos += 10;
		trnCd = new String(buffer, pos, 10);
		pos += 10;
		trnChnlCd = new String(buffer, pos, 1);
		pos += 1;
		msgCrtCd = new String(buffer, pos, 6);
		pos += 6;
		bzwkRceptIdnfiID = new String(buffer, pos, 20);
		pos += 20;
		// msgCtnt covers offsets 385 to 484; together with inptMsg it takes 1300 of the 1685
		// bytes.
		msgCtnt = new String(buffer, pos, 100);
		pos += 100;
		// Last field, at offset 485; its 1200 bytes end the record at 1685, matching getSize, so
		// pos needs no final advance.
		inptMsg = new String(buffer, pos, 1200);
	}
	
	/**
	 * Encodes the same fields in the same order and widths as fromMessage, passing setField each
	 * field's width and a space as the fill byte. The buffer must have room for startPos +
	 * getSize() bytes. The method returns true unconditionally; a null field throws
	 * NullPointerException instead of returning false.
	 */
	@Override
	public boolean toMessage(final byte[] buffer, final int startPos) {
		int pos = startPos;
		// getBytes() uses the platform default charset, the same one the String constructor in
		// fromMessage decodes with, so a round trip within one JVM uses one charset.
		setField(buffer, pos, 3, (byte) ' ', false, groupCoCd.getBytes());
		pos += 3;
		setField(buffer, pos, 20, (byte) ' ', false, sendSevrRceptIdnfr.getBytes());
		pos += 20;
		setField(buffer, pos, 10, (byte) ' ', false, bzIdnfr.getBytes());
		pos += 10;
		setField(buffer, pos, 2, (byte) ' ', false, bzChlCd.getBytes());
		pos += 2;
		setField(buffer, pos, 2, (byte) ' ', false, msgDstCd.getBytes());
		pos += 2;
		setField(buffer, pos, 14, (byte) ' ', false, trnYms.getBytes());
		pos += 14;
		setField(buffer, pos, 14, (byte) ' ', false, rcptYms.getBytes());
		pos += 14;
		setField(buffer, pos, 12, (byte) ' ', false, valdYms.getBytes());
		pos += 12;
		setField(buffer, pos, 14, (byte) ' ', false, exprYms.getBytes());
		pos += 14;
		setField(buffer, pos, 20, (byte) ' ', false, sendPshistIdnfr.getBytes());
		pos += 20;
		setField(buffer, pos, 3, (byte) ' ', false, bzSbDstCd.getBytes());
		pos += 3;
		setField(buffer, pos, 10, (byte) ' ', false, grpIdnfr.getBytes());
		pos += 10;
		setField(buffer, pos, 10, (byte) ' ', false, schdlIdnfr.getBytes());
		pos += 10;
		setField(buffer, pos, 1, (byte) ' ', false, priOrdr.getBytes());
		pos += 1;
		setField(buffer, pos, 4, (byte) ' ', false, mgtBrncd.getBytes());
		pos += 4;
		setField(buffer, pos, 4, (byte) ' ', false, sendBrncd.getBytes());
		pos += 4;
		setField(buffer, pos, 16, (byte) ' ', false, trgtUnqID.getBytes());
		pos += 16;
		setField(buffer, pos, 10, (byte) ' ', false, trgtMasterID.getBytes());
		pos += 10;
		setField(buffer, pos, 2, (byte) ' ', false, trgtRsltCd.getBytes());
		pos += 2;
		setField(buffer, pos, 1, (byte) ' ', false, custDstCd.getBytes());
		pos += 1;
		setField(buffer, pos, 20, (byte) ' ', false, cuniqNo.getBytes());
		pos += 20;
		setField(buffer, pos, 10, (byte) ' ', false, custIdnfr.getBytes());
		pos += 10;
		setField(buffer, pos, 5, (byte) ' ', false, custMgtNo.getBytes());
		pos += 5;
		setField(buffer, pos, 40, (byte) ' ', false, custnm.getBytes());
		pos += 40;
		setField(buffer, pos, 16, (byte) ' ', false, cphnNo.getBytes());
		pos += 16;
		setField(buffer, pos, 20, (byte) ' ', false, acNo.getBytes());
		pos += 20;
		setField(buffer, pos, 16, (byte) ' ', false, cardNo.getBytes());
		pos += 16;
		setField(buffer, pos, 16, (byte) ' ', false, sndrTelno.getBytes());
		pos += 16;
		setField(buffer, pos, 16, (byte) ' ', false, rplyTelno.getBytes());
		pos += 16;
		setField(buffer, pos, 7, (byte) ' ', false, sendEmpid.getBytes());
		pos += 7;
		setField(buffer, pos, 10, (byte) ' ', false, spcfSndCtrct.getBytes());
		pos += 10;
		setField(buffer, pos, 10, (byte) ' ', false, trnCd.getBytes());
		pos += 10;
		setField(buffer, pos, 1, (byte) ' ', false, trnChnlCd.getBytes());
		pos += 1;
		setField(buffer, pos, 6, (byte) ' ', false, msgCrtCd.getBytes());
		pos += 6;
		setField(buffer, pos, 20, (byte) ' ', false, bzwkRceptIdnfiID.getBytes());
		pos += 20;
		setField(buffer, pos, 100, (byte) ' ', false, msgCtnt.getBytes());
		pos += 100;
		// inptMsg fills offsets 485 to 1684; anything a subclass writes must start at startPos +
		// 1685.
		setField(buffer, pos, 1200, (byte) ' ', false, inptMsg.getBytes());
		return true;
	}	

	/**
	 * Hard-coded total of all field widths used in fromMessage and toMessage (3+20+...+1200 =
	 * 1685). Changing any width or adding a field requires updating this value, and
	 * MSG_FWXREQUEST_BATCH_MMS uses it as the offset of its own fields.
	 */
	@Override
	public int getSize() {
		return 1685;
	}
}
