/*
 * Encodes and decodes a fixed-layout send request in which each variable-width value follows its
 * byte length, written as decimal text, and every other field has a fixed width. setData fills the
 * fields from a template hash: the _V setters derive the matching _L lengths, the checks reject
 * missing or over-long values, and RECIPIENT_INFO_L is computed last. getSize and toMessage then
 * rely on those _L fields, so they need setData (or fromMessage) to have run first. fromMessage
 * reads the same layout back, and getData exposes the decoded fields as a FreeMarker hash. The
 * 24-byte payment block is optional, so its presence shifts every later field.
 */
package com.rentavo.m1.openagent.biztalk.message;

import com.rentavo.m1.frwx.message.MSG_FIXEDTEXT;
import com.rentavo.m1vela.ftl.ByteSequence;

import freemarker.template.SimpleHash;
import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateModelException;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Field layout, widths and order are repeated by hand in getSize, toMessage and fromMessage; a
 * change to one field must be made in all three.
 */
public class MSG_BIZTALK_SEND_REQUEST extends MSG_FIXEDTEXT implements	BizTalkMessage{
	
	final static Logger logger = Logger.getLogger(MSG_BIZTALK_SEND_REQUEST.class);
	
	/**
	 * The _L fields hold the byte length of the matching _V value as decimal text; they have no
	 * setters and are set only by the _V setter or by fromMessage.
	 */
	private String CLIENT_MSG_KEY_L;
	private String CLIENT_MSG_KEY_V;
	private String SUBJECT_L;
	private String SUBJECT_V;
	private String CONTENT_TYPE;
	private String CONTENT_L;
	private String CONTENT_V;
	private String CALLBACK_L;
	private String CALLBACK_V;
	/**
	 * Written into a fixed 6-byte field; nothing here ties it to the single recipient number the
	 * message carries.
	 */
	private String RECIPIENT_CNT;
	/**
	 * Set only at the end of setData or by fromMessage, and written by toMessage, so it is null on
	 * a fresh object until one of them runs.
	 */
	private String RECIPIENT_INFO_L;
	private String RECIPIENT_NUM_L;
	private String RECIPIENT_NUM_V;
	/**
	 * The _T fields are each written into 4 bytes just before their value.
	 */
	private String COUNTRY_CODE_T;
	private String COUNTRY_CODE_V;
	private String CHARSET_T;
	private String CHARSET_V;
	private String MSG_TYPE_T;
	private String MSG_TYPE_V;
	private String PAYMENT_CODE_T;
	private String PAYMENT_CODE_V; // 20 String ++ 24
	private String DIVISIONKEY_T;
	private String DIVISIONKEY_L;
	/**
	 * Last field of the layout, with no fixed width: on decode it takes every byte left in the
	 * buffer.
	 */
	private String DIVISIONKEY_V;
	
	
	/**
	 * @return the cLIENT_MSG_KEY_L
	 */
	public String getCLIENT_MSG_KEY_L() {
		return CLIENT_MSG_KEY_L;
	}




	/**
	 * @return the cLIENT_MSG_KEY_V
	 */
	public String getCLIENT_MSG_KEY_V() {
		return CLIENT_MSG_KEY_V;
	}




	/**
	 * @param cLIENT_MSG_KEY_V the cLIENT_MSG_KEY_V to set
	 */
	public void setCLIENT_MSG_KEY_V(String cLIENT_MSG_KEY_V) {
		this.CLIENT_MSG_KEY_V = cLIENT_MSG_KEY_V;
		// Counts bytes under the inherited charset, not characters, so a character the charset
		// encodes in several bytes adds several. For example, key "AB12" gives "4". A null
		// argument throws NullPointerException here.
		this.CLIENT_MSG_KEY_L = Integer.toString(cLIENT_MSG_KEY_V.getBytes(charset).length);
	}




	/**
	 * @return the sUBJECT_L
	 */
	public String getSUBJECT_L() {
		return SUBJECT_L;
	}




	/**
	 * @return the sUBJECT_V
	 */
	public String getSUBJECT_V() {
		return SUBJECT_V;
	}




	/**
	 * @param sUBJECT_V the sUBJECT_V to set
	 */
	public void setSUBJECT_V(String sUBJECT_V) {
		this.SUBJECT_V = sUBJECT_V;
		// setData passes the subject untrimmed, so leading and trailing spaces count in this
		// length, while fromMessage trims them away.
		this.SUBJECT_L = Integer.toString(sUBJECT_V.getBytes(charset).length);
	}




	/**
	 * @return the cONTENT_TYPE
	 */
	public String getCONTENT_TYPE() {
		return CONTENT_TYPE;
	}




	/**
	 * @param cONTENT_TYPE the cONTENT_TYPE to set
	 */
	public void setCONTENT_TYPE(String cONTENT_TYPE) {
		this.CONTENT_TYPE = cONTENT_TYPE;
	}




	/**
	 * @return the cONTENT_L
	 */
	public String getCONTENT_L() {
		return CONTENT_L;
	}




	/**
	 * @return the cONTENT_V
	 */
	public String getCONTENT_V() {
		return CONTENT_V;
	}




	/**
	 * @param cONTENT_V the cONTENT_V to set
	 */
	public void setCONTENT_V(String cONTENT_V) {
		this.CONTENT_V = cONTENT_V;
		this.CONTENT_L = Integer.toString(cONTENT_V.getBytes(charset).length);
	}




	/**
	 * @return the cALLBACK_L
	 */
	public String getCALLBACK_L() {
		return CALLBACK_L;
	}




	/**
	 * @return the cALLBACK_V
	 */
	public String getCALLBACK_V() {
		return CALLBACK_V;
	}




	/**
	 * @param cALLBACK_V the cALLBACK_V to set
	 */
	public void setCALLBACK_V(String cALLBACK_V) {
		CALLBACK_V = cALLBACK_V;
		// Length in bytes, for example a 10-digit callback number gives "10".
		this.CALLBACK_L = Integer.toString(cALLBACK_V.getBytes(charset).length);
	}




	/**
	 * @return the rECIPIENT_CNT
	 */
	public String getRECIPIENT_CNT() {
		return RECIPIENT_CNT;
	}




	/**
	 * @param rECIPIENT_CNT the rECIPIENT_CNT to set
	 */
	public void setRECIPIENT_CNT(String rECIPIENT_CNT) {
		this.RECIPIENT_CNT = rECIPIENT_CNT;
	}




	/**
	 * @return the rECIPIENT_INFO_L
	 */
	public String getRECIPIENT_INFO_L() {
		return RECIPIENT_INFO_L;
	}




	/**
	 * @return the rECIPIENT_NUM_L
	 */
	public String getRECIPIENT_NUM_L() {
		return RECIPIENT_NUM_L;
	}




	/**
	 * @return the rECIPIENT_NUM_V
	 */
	public String getRECIPIENT_NUM_V() {
		return RECIPIENT_NUM_V;
	}




	/**
	 * @param rECIPIENT_NUM_V the rECIPIENT_NUM_V to set
	 */
	public void setRECIPIENT_NUM_V(String rECIPIENT_NUM_V) {
		this.RECIPIENT_NUM_V = rECIPIENT_NUM_V;
		// This length also feeds RECIPIENT_INFO_L at the end of setData.
		this.RECIPIENT_NUM_L = Integer.toString(rECIPIENT_NUM_V.getBytes(charset).length);
	}




	/**
	 * @return the cOUNTRY_CODE_T
	 */
	public String getCOUNTRY_CODE_T() {
		return COUNTRY_CODE_T;
	}




	/**
	 * @param cOUNTRY_CODE_T the cOUNTRY_CODE_T to set
	 */
	public void setCOUNTRY_CODE_T(String cOUNTRY_CODE_T) {
		this.COUNTRY_CODE_T = cOUNTRY_CODE_T;
	}




	/**
	 * @return the cOUNTRY_CODE_V
	 */
	public String getCOUNTRY_CODE_V() {
		return COUNTRY_CODE_V;
	}




	/**
	 * @param cOUNTRY_CODE_V the cOUNTRY_CODE_V to set
	 */
	public void setCOUNTRY_CODE_V(String cOUNTRY_CODE_V) {
		this.COUNTRY_CODE_V = cOUNTRY_CODE_V;
	}




	/**
	 * @return the cHARSET_T
	 */
	public String getCHARSET_T() {
		return CHARSET_T;
	}




	/**
	 * @param cHARSET_T the cHARSET_T to set
	 */
	public void setCHARSET_T(String cHARSET_T) {
		this.CHARSET_T = cHARSET_T;
	}




	/**
	 * @return the cHARSET_V
	 */
	public String getCHARSET_V() {
		return CHARSET_V;
	}




	/**
	 * @param cHARSET_V the cHARSET_V to set
	 */
	public void setCHARSET_V(String cHARSET_V) {
		this.CHARSET_V = cHARSET_V;
	}




	/**
	 * @return the mSG_TYPE_T
	 */
	public String getMSG_TYPE_T() {
		return MSG_TYPE_T;
	}




	/**
	 * @param mSG_TYPE_T the mSG_TYPE_T to set
	 */
	public void setMSG_TYPE_T(String mSG_TYPE_T) {
		this.MSG_TYPE_T = mSG_TYPE_T;
	}




	/**
	 * @return the mSG_TYPE_V
	 */
	public String getMSG_TYPE_V() {
		return MSG_TYPE_V;
	}




	/**
	 * @param mSG_TYPE_V the mSG_TYPE_V to set
	 */
	public void setMSG_TYPE_V(String mSG_TYPE_V) {
		this.MSG_TYPE_V = mSG_TYPE_V;
	}




	/**
	 * @return the pAYMENT_CODE_T
	 */
	public String getPAYMENT_CODE_T() {
		return PAYMENT_CODE_T;
	}




	/**
	 * @param pAYMENT_CODE_T the pAYMENT_CODE_T to set
	 */
	public void setPAYMENT_CODE_T(String pAYMENT_CODE_T) {
		PAYMENT_CODE_T = pAYMENT_CODE_T;
	}




	/**
	 * @return the pAYMENT_CODE_V
	 */
	public String getPAYMENT_CODE_V() {
		return PAYMENT_CODE_V;
	}




	/**
	 * @param pAYMENT_CODE_V the pAYMENT_CODE_V to set
	 */
	public void setPAYMENT_CODE_V(String pAYMENT_CODE_V) {
		PAYMENT_CODE_V = pAYMENT_CODE_V;
	}




	/**
	 * @return the dIVISIONKEY_T
	 */
	public String getDIVISIONKEY_T() {
		return DIVISIONKEY_T;
	}




	/**
	 * @param dIVISIONKEY_T the dIVISIONKEY_T to set
	 */
	public void setDIVISIONKEY_T(String dIVISIONKEY_T) {
		this.DIVISIONKEY_T = dIVISIONKEY_T;
	}




	/**
	 * @return the dIVISIONKEY_L
	 */
	public String getDIVISIONKEY_L() {
		return DIVISIONKEY_L;
	}




	/**
	 * @return the dIVISIONKEY_V
	 */
	public String getDIVISIONKEY_V() {
		return DIVISIONKEY_V;
	}




	/**
	 * @param dIVISIONKEY_V the dIVISIONKEY_V to set
	 */
	public void setDIVISIONKEY_V(String dIVISIONKEY_V) {
		this.DIVISIONKEY_V = dIVISIONKEY_V;
		// Four digits at most are written for this length; setData caps the value at 4000 bytes,
		// which fits.
		this.DIVISIONKEY_L = Integer.toString(dIVISIONKEY_V.getBytes(charset).length);
	}




	public int getSize() {
		// Fixed widths add up to 71 bytes, plus the variable lengths and 24 when a payment tag is
		// set. Example: key 4, subject 5, content 10, callback 10, number 11, division key 6 gives
		// 71 + 46 = 117, or 141 with payment. Each _L must already be set, or parseInt throws.
		int size = 2 + Integer.parseInt(CLIENT_MSG_KEY_L) + 4 + Integer.parseInt(SUBJECT_L) + 1 + 4 + Integer.parseInt(CONTENT_L) + 4 + Integer.parseInt(CALLBACK_L) + 6
				 + 4 + 4 + Integer.parseInt(RECIPIENT_NUM_L) + 4 + 8 + 4 + 10 + 4 + 4 + ((PAYMENT_CODE_T == null || PAYMENT_CODE_T.isEmpty()) ? 0 : (4 + 20)) + 4 + 4 + DIVISIONKEY_V.getBytes(charset).length;
		return size;
	}

	@Override
	public boolean toMessageBS(ByteSequence msg, int idxStart) {
		// Writes into the sequence's base array, which must hold at least idxStart + getSize()
		// bytes.
		return this.toMessage(msg.getBaseBytes(), idxStart);
	}


	public boolean toMessage(byte[] msg, int idxStart) {
		// Advances by each field's width in the same order and by the same amounts that getSize
		// adds, so the write ends exactly at idxStart + getSize().
		int idxCurrent = idxStart;
		
		// setField(srcbyte, srcPos, srcLen, repeatch, bChangeOrder, dstByte);
		setField(msg, idxCurrent, 2, (byte)0x00, false, CLIENT_MSG_KEY_L.getBytes(charset));
		idxCurrent += 2;
		
		// The width equals the value's computed byte length, so the value fills the field exactly
		// with no padding left over.
		setField(msg, idxCurrent, Integer.parseInt(CLIENT_MSG_KEY_L), (byte)0x00, false, CLIENT_MSG_KEY_V.getBytes(charset));
		idxCurrent += Integer.parseInt(CLIENT_MSG_KEY_L);
		
		setField(msg, idxCurrent, 4, (byte)0x00, false, SUBJECT_L.getBytes(charset));
		idxCurrent += 4;
		
		setField(msg, idxCurrent, Integer.parseInt(SUBJECT_L), (byte)0x00, false, SUBJECT_V.getBytes(charset));
		idxCurrent += Integer.parseInt(SUBJECT_L);
		
		setField(msg, idxCurrent, 1, (byte)0x00, false, CONTENT_TYPE.getBytes(charset));
		idxCurrent += 1;
		
		setField(msg, idxCurrent, 4, (byte)0x00, false, CONTENT_L.getBytes(charset));
		idxCurrent += 4;
		
		setField(msg, idxCurrent, Integer.parseInt(CONTENT_L), (byte)0x00, false, CONTENT_V.getBytes(charset));
		idxCurrent += Integer.parseInt(CONTENT_L);
		
		setField(msg, idxCurrent, 4, (byte)0x00, false, CALLBACK_L.getBytes(charset));
		idxCurrent += 4;
		
		setField(msg, idxCurrent, Integer.parseInt(CALLBACK_L), (byte)0x00, false, CALLBACK_V.getBytes(charset));
		idxCurrent += Integer.parseInt(CALLBACK_L);
		
		setField(msg, idxCurrent, 6, (byte)0x00, false, RECIPIENT_CNT.getBytes(charset));
		idxCurrent += 6;
		
		// Needs RECIPIENT_INFO_L from setData or fromMessage; on a fresh object it is null and
		// this call throws.
		setField(msg, idxCurrent, 4, (byte)0x00, false, RECIPIENT_INFO_L.getBytes(charset));
		idxCurrent += 4;
		
		setField(msg, idxCurrent, 4, (byte)0x00, false, RECIPIENT_NUM_L.getBytes(charset));
		idxCurrent += 4;
		
		setField(msg, idxCurrent, Integer.parseInt(RECIPIENT_NUM_L), (byte)0x00, false, RECIPIENT_NUM_V.getBytes(charset));
		idxCurrent += Integer.parseInt(RECIPIENT_NUM_L);
		
		setField(msg, idxCurrent, 4, (byte)0x00, false, COUNTRY_CODE_T.getBytes(charset));
		idxCurrent += 4;
		
		setField(msg, idxCurrent, 8, (byte)0x00, false, COUNTRY_CODE_V.getBytes(charset));
		idxCurrent += 8;
		
		setField(msg, idxCurrent, 4, (byte)0x00, false, CHARSET_T.getBytes(charset));
		idxCurrent += 4;
		
		// Width 10 (4+6) here is matched by the advance below, by fromMessage and by the check in
		// setData.
		setField(msg, idxCurrent, 4+6, (byte)0x00, false, CHARSET_V.getBytes(charset));
		idxCurrent += 10;
		
		setField(msg, idxCurrent, 4, (byte)0x00, false, MSG_TYPE_T.getBytes(charset));
		idxCurrent += 4;
		
		setField(msg, idxCurrent, 4, (byte)0x00, false, MSG_TYPE_V.getBytes(charset));
		idxCurrent += 4;
		
		// Same condition as in getSize, so the 24 bytes are counted and written together or not at
		// all.
		if (PAYMENT_CODE_T != null && !PAYMENT_CODE_T.isEmpty()) {
			setField(msg, idxCurrent, 4, (byte)0x00, false, PAYMENT_CODE_T.getBytes(charset));
			idxCurrent += 4;
			
			setField(msg, idxCurrent, 20, (byte)0x00, false, PAYMENT_CODE_V.getBytes(charset));
			idxCurrent += 20;
		}
		
		setField(msg, idxCurrent, 4, (byte)0x00, false, DIVISIONKEY_T.getBytes(charset));
		idxCurrent += 4;

		setField(msg, idxCurrent, 4, (byte)0x00, false, DIVISIONKEY_L.getBytes(charset));
		idxCurrent += 4;
		
		// Written at its own byte length with no width prefix of its own beyond DIVISIONKEY_L,
		// which works because fromMessage reads it to the end of the buffer.
		byte [] buf = DIVISIONKEY_V.getBytes(charset);
		setField(msg, idxCurrent, buf.length, (byte)0x00, false, buf);
		
		// Always returns true; failures such as a null field surface as exceptions instead.
		return true;
	}


	public void fromMessage(byte[] msg, int idxStart) {
		int idxCurrent = idxStart;
		
		// String.trim drops characters up to U+0020, which removes the 0x00 padding and spaces
		// before parseInt; non-digit text makes parseInt throw NumberFormatException.
		CLIENT_MSG_KEY_L = new String(msg, idxCurrent, 2, charset).trim();
		idxCurrent += 2;
		
		// Reads exactly the number of bytes the prefix states; a prefix larger than the bytes left
		// in msg makes the String constructor throw.
		CLIENT_MSG_KEY_V = new String(msg, idxCurrent, Integer.parseInt(CLIENT_MSG_KEY_L), charset).trim();
		idxCurrent += Integer.parseInt(CLIENT_MSG_KEY_L);
		
		SUBJECT_L = new String(msg, idxCurrent, 4, charset).trim();
		idxCurrent += 4;
		
		SUBJECT_V = new String(msg, idxCurrent, Integer.parseInt(SUBJECT_L), charset).trim();
		idxCurrent += Integer.parseInt(SUBJECT_L);
		
		// Content type is a single byte.
		CONTENT_TYPE = new String(msg, idxCurrent, 1, charset).trim();
		idxCurrent += 1;
		
		CONTENT_L = new String(msg, idxCurrent, 4, charset).trim();
		idxCurrent += 4;
		
		CONTENT_V = new String(msg, idxCurrent, Integer.parseInt(CONTENT_L), charset).trim();
		idxCurrent += Integer.parseInt(CONTENT_L);
		
		CALLBACK_L = new String(msg, idxCurrent, 4, charset).trim();
		idxCurrent += 4;
		
		CALLBACK_V = new String(msg, idxCurrent, Integer.parseInt(CALLBACK_L), charset).trim();
		idxCurrent += Integer.parseInt(CALLBACK_L);
		
		// Read as text in 6 bytes, matching the 6-byte write in toMessage.
		RECIPIENT_CNT = new String(msg, idxCurrent, 6, charset).trim();
		idxCurrent += 6;
		
		RECIPIENT_INFO_L = new String(msg, idxCurrent, 4, charset).trim();
		idxCurrent += 4;
		
		RECIPIENT_NUM_L = new String(msg, idxCurrent, 4, charset).trim();
		idxCurrent += 4;
		
		RECIPIENT_NUM_V = new String(msg, idxCurrent, Integer.parseInt(RECIPIENT_NUM_L), charset).trim();
		idxCurrent += Integer.parseInt(RECIPIENT_NUM_L);
		
		COUNTRY_CODE_T = new String(msg, idxCurrent, 4, charset).trim();
		idxCurrent += 4;
		
		COUNTRY_CODE_V = new String(msg, idxCurrent, 8, charset).trim();
		idxCurrent += 8;
		
		CHARSET_T = new String(msg, idxCurrent, 4, charset).trim();
		idxCurrent += 4;
		
		CHARSET_V = new String(msg, idxCurrent, 4+6, charset).trim();
		idxCurrent += 10;
		
		MSG_TYPE_T = new String(msg, idxCurrent, 4, charset).trim();
		idxCurrent += 4;
		
		MSG_TYPE_V = new String(msg, idxCurrent, 4, charset).trim();
		idxCurrent += 4;
		
		// These four bytes are either the payment tag or DIVISIONKEY_T. Only the text "1003"
		// counts as a payment tag; any other value is taken as DIVISIONKEY_T, and PAYMENT_CODE_T
		// and PAYMENT_CODE_V are left null.
		String paymentCodeT = new String(msg, idxCurrent, 4, charset).trim();
		
		// In this branch DIVISIONKEY_T is read 24 bytes later, after the 4-byte tag and the
		// 20-byte code.
		if (paymentCodeT.equals("1003")) {
			PAYMENT_CODE_T = paymentCodeT;
			
			idxCurrent += 4;
			
			PAYMENT_CODE_V = new String(msg, idxCurrent, 20, charset).trim();
			idxCurrent += 20;
			
			DIVISIONKEY_T = new String(msg, idxCurrent, 4, charset).trim();
		}
		else {
			PAYMENT_CODE_T = PAYMENT_CODE_V = null;
			DIVISIONKEY_T = paymentCodeT;
		}
		
		// Shared by both branches: it steps past DIVISIONKEY_T, which in the else branch is the 4
		// bytes already read as the candidate tag.
		idxCurrent += 4;
		
		DIVISIONKEY_L = new String(msg, idxCurrent, 4, charset).trim();
		idxCurrent += 4;
		
		// Ignores DIVISIONKEY_L and reads up to msg.length, so msg must end where the message
		// ends; any extra trailing bytes above U+0020 end up in the value.
		DIVISIONKEY_V = new String(msg, idxCurrent, msg.length - idxCurrent, charset).trim();
	}


	@Override
	public TemplateHashModel getData(ByteSequence msg, int idxStart) {
		
		// Decodes into this object first, overwriting its fields, and then copies them out.
		this.fromMessage(msg.getBaseBytes(), idxStart);
		
		// Absent payment fields go in as null values, the state fromMessage leaves when the tag is
		// not "1003".
		Map<String, Object> dataMap = new HashMap<String, Object>();
		
		dataMap.put("CLIENT_MSG_KEY_L", CLIENT_MSG_KEY_L);
		dataMap.put("CLIENT_MSG_KEY_V", CLIENT_MSG_KEY_V);
		dataMap.put("SUBJECT_L", SUBJECT_L);
		dataMap.put("SUBJECT_V", SUBJECT_V);
		dataMap.put("CONTENT_TYPE", CONTENT_TYPE);
		dataMap.put("CONTENT_L", CONTENT_L);
		dataMap.put("CONTENT_V", CONTENT_V);
		dataMap.put("CALLBACK_L", CALLBACK_L);
		dataMap.put("CALLBACK_V", CALLBACK_V);
		dataMap.put("RECIPIENT_CNT", RECIPIENT_CNT);
		dataMap.put("RECIPIENT_INFO_L", RECIPIENT_INFO_L);
		dataMap.put("RECIPIENT_NUM_L", RECIPIENT_NUM_L);
		dataMap.put("RECIPIENT_NUM_V", RECIPIENT_NUM_V);
		dataMap.put("COUNTRY_CODE_T", COUNTRY_CODE_T);
		dataMap.put("COUNTRY_CODE_V", COUNTRY_CODE_V);
		dataMap.put("CHARSET_T", CHARSET_T);
		dataMap.put("CHARSET_V", CHARSET_V);
		dataMap.put("MSG_TYPE_T", MSG_TYPE_T);
		dataMap.put("MSG_TYPE_V", MSG_TYPE_V);
		dataMap.put("PAYMENT_CODE_T", PAYMENT_CODE_T);
		dataMap.put("PAYMENT_CODE_V", PAYMENT_CODE_V);
		dataMap.put("DIVISIONKEY_T", DIVISIONKEY_T);
		dataMap.put("DIVISIONKEY_L", DIVISIONKEY_L);
		dataMap.put("DIVISIONKEY_V", DIVISIONKEY_V);
		
		return new SimpleHash(dataMap);
	}


	@Override
	public void setData(TemplateHashModel data) throws BizTalkMessageFormatException {
		try {
			// A missing key makes get return null and toString throw NullPointerException, which
			// the TemplateModelException handler below does not catch.
			this.setCLIENT_MSG_KEY_V(data.get("CLIENT_MSG_KEY_V").toString().trim());
			// Left untrimmed, unlike the other values, so surrounding spaces are kept and counted
			// in SUBJECT_L.
			this.setSUBJECT_V(data.get("SUBJECT_V").toString());
			this.setCONTENT_TYPE(data.get("CONTENT_TYPE").toString().trim());
			this.setCONTENT_V(data.get("CONTENT_V").toString().trim());
			this.setCALLBACK_V(data.get("CALLBACK_V").toString().trim());
			this.setRECIPIENT_CNT(data.get("RECIPIENT_CNT").toString().trim());
			this.setRECIPIENT_NUM_V(data.get("RECIPIENT_NUM_V").toString().trim());
			this.setCOUNTRY_CODE_T(data.get("COUNTRY_CODE_T").toString().trim());
			this.setCOUNTRY_CODE_V(data.get("COUNTRY_CODE_V").toString().trim());
			this.setCHARSET_T(data.get("CHARSET_T").toString().trim());
			this.setCHARSET_V(data.get("CHARSET_V").toString().trim());
			this.setMSG_TYPE_T(data.get("MSG_TYPE_T").toString().trim());
			this.setMSG_TYPE_V(data.get("MSG_TYPE_V").toString().trim());
			// A missing payment key is swallowed here. If PAYMENT_CODE_T is missing, both payment
			// fields keep their earlier values (null on a fresh object). If only PAYMENT_CODE_V is
			// missing, the tag is set and the check further down rejects it.
			try {
				this.setPAYMENT_CODE_T(data.get("PAYMENT_CODE_T").toString().trim());
				this.setPAYMENT_CODE_V(data.get("PAYMENT_CODE_V").toString().trim());
			}
			catch (NullPointerException npe) {
				;
			}
			this.setDIVISIONKEY_T(data.get("DIVISIONKEY_T").toString().trim());
			this.setDIVISIONKEY_V(data.get("DIVISIONKEY_V").toString().trim());
		} catch (TemplateModelException e) {
			// A template error is printed and reported to the caller, so validation does not run
			// on partially set fields.
			e.printStackTrace();
			throw new BizTalkMessageFormatException("발송 데이터 오류: " + e.getMessage());
		}
		

		// MSG_BIZTALK_SEND CLIENT_MSG_KEY 유효성 검사
		if (CLIENT_MSG_KEY_V != null && !CLIENT_MSG_KEY_V.isEmpty()) {
			// Checks the digit count of the length text, not the value: a 120-byte key gives
			// "120", three characters, and is rejected because only 2 bytes hold the prefix. The
			// fields are already set when this throws.
			if (CLIENT_MSG_KEY_L.getBytes(charset).length > 2) {
				throw new BizTalkMessageFormatException("발송 CLIENT_MSG_KEY 길이 초과");
			}
		}
		else {
			throw new BizTalkMessageFormatException("발송 CLIENT_MSG_KEY 없음");
		}
		
		// MSG_BIZTALK_SEND SUBJECT 유효성 검사
		if (SUBJECT_V != null && !SUBJECT_V.isEmpty()) {
			// A 4-digit prefix allows up to 9999 bytes; 10000 bytes gives "10000" and fails.
			if (SUBJECT_L.getBytes(charset).length > 4) {
				throw new BizTalkMessageFormatException("발송 SUBJECT 길이 초과");
			}
		}
		else {
			throw new BizTalkMessageFormatException("발송 SUBJECT 없음");
		}
		
		// MSG_BIZTALK_SEND CONTENT_TYPE 유효성 검사
		if (CONTENT_TYPE != null && !CONTENT_TYPE.isEmpty()) {
			// Must fit the single byte toMessage reserves for it.
			if (CONTENT_TYPE.getBytes(charset).length > 1) {
				throw new BizTalkMessageFormatException("발송 CONTENT_TYPE 길이 초과");
			}					
		}
		else {
			throw new BizTalkMessageFormatException("발송 CONTENT_TYPE 없음");
		}
		
		// MSG_BIZTALK_SEND CONTENT 유효성 검사
		if (CONTENT_V != null && !CONTENT_V.isEmpty()) {
			// Like the subject, this limits the byte length to what a 4-digit prefix can state.
			if (CONTENT_L.getBytes(charset).length > 4) {
				throw new BizTalkMessageFormatException("발송 CONTENT 길이 초과, 문자열 1000자");
			}					
		}
		else {
			throw new BizTalkMessageFormatException("발송 CONTENT 없음");
		}
		
		// MSG_BIZTALK_SEND CALLBACK 유효성 검사
		if (CALLBACK_V != null && !CALLBACK_V.isEmpty()) {
			if (CALLBACK_L.getBytes(charset).length > 4) {
				throw new BizTalkMessageFormatException("발송 CALLBACK 길이 초과");
			}					
		}
		else {
			throw new BizTalkMessageFormatException("발송 CALLBACK 없음");
		}
		
		// MSG_BIZTALK_SEND RECIPIENT_CNT 유효성 검사
		if (RECIPIENT_CNT != null && !RECIPIENT_CNT.isEmpty()) {
			// The value itself is checked here, against its 6-byte field.
			if (RECIPIENT_CNT.getBytes(charset).length > 6) {
				throw new BizTalkMessageFormatException("발송 RECIPIENT_CNT 길이 초과");
			}					
		}
		else {
			throw new BizTalkMessageFormatException("발송 RECIPIENT_CNT 없음");
		}
		
		// MSG_BIZTALK_SEND RECIPIENT_NUM, RECIPIENT_INFO 유효성 검사
		if (RECIPIENT_NUM_V != null && !RECIPIENT_NUM_V.isEmpty()) {
			// This length also sizes RECIPIENT_INFO_L below, so it must already be valid when that
			// line runs.
			if (RECIPIENT_NUM_L.getBytes(charset).length > 4) {
				throw new BizTalkMessageFormatException("발송 RECIPIENT_NUM 길이 초과");
			}
		}
		else {
			throw new BizTalkMessageFormatException("발송 RECIPIENT_NUM 없음");
		}
		
		// MSG_BIZTALK_SEND COUNTRY_CODE 유효성 검사
		if (COUNTRY_CODE_T != null && !COUNTRY_CODE_T.isEmpty()) {
			if (COUNTRY_CODE_T.getBytes(charset).length > 4) {
				throw new BizTalkMessageFormatException("발송 COUNTRY_CODE_T 길이 초과");
			}					
		}
		else {
			throw new BizTalkMessageFormatException("발송 COUNTRY_CODE_T 없음");
		}
		if (COUNTRY_CODE_V != null && !COUNTRY_CODE_V.isEmpty()) {
			// Value must fit the 8-byte field toMessage writes.
			if (COUNTRY_CODE_V.getBytes(charset).length > 8) {
				throw new BizTalkMessageFormatException("발송 COUNTRY_CODE_V 길이 초과");
			}					
		}
		else {
			throw new BizTalkMessageFormatException("발송 COUNTRY_CODE_V 없음");
		}  	        
		
		// MSG_BIZTALK_SEND CHARSET 유효성 검사		
		if (CHARSET_T != null && !CHARSET_T.isEmpty()) {
			if (CHARSET_T.getBytes(charset).length > 4) {
				throw new BizTalkMessageFormatException("발송 CHARSET_T 길이 초과");
			}								
		}
		else {
			throw new BizTalkMessageFormatException("발송 CHARSET_T 없음");
		}
		if (CHARSET_V != null && !CHARSET_V.isEmpty()) {
			// Same 10-byte width as in toMessage and fromMessage.
			if (CHARSET_V.getBytes(charset).length > (4+6)) {
				throw new BizTalkMessageFormatException("발송 CHARSET_V 길이 초과");
			}
		}
		else {
			throw new BizTalkMessageFormatException("발송 CHARSET_V 없음");
		}          
		
		// MSG_BIZTALK_SEND MSG_TYPE 유효성 검사
		if (MSG_TYPE_T != null && !MSG_TYPE_T.isEmpty()) {
			if (MSG_TYPE_T.getBytes(charset).length > 4) {
				throw new BizTalkMessageFormatException("발송 MSG_TYPE_T 길이 초과");
			}	
		}
		else {
			throw new BizTalkMessageFormatException("발송 MSG_TYPE_T 없음");
		}
		if (MSG_TYPE_V != null && !MSG_TYPE_V.isEmpty()) {
			if (MSG_TYPE_V.getBytes(charset).length > 4) {
				throw new BizTalkMessageFormatException("발송 MSG_TYPE_V 길이 초과");
			}	
		}
		else {
			throw new BizTalkMessageFormatException("발송 MSG_TYPE_V 없음");
		}
		
		if (DIVISIONKEY_T != null && !DIVISIONKEY_T.isEmpty()) {
			if (DIVISIONKEY_T.getBytes(charset).length > 4) {
				throw new BizTalkMessageFormatException("발송 DIVISIONKEY_T 길이 초과");
			}	
		}
		else {
			throw new BizTalkMessageFormatException("발송 DIVISIONKEY_T 없음");
		}
		if (DIVISIONKEY_V != null && !DIVISIONKEY_V.isEmpty()) {
			// Unlike the other _V checks, this one tests the value's byte count directly; 4000
			// still fits the 4-digit DIVISIONKEY_L.
			if (DIVISIONKEY_V.getBytes(charset).length > 4000) {
				throw new BizTalkMessageFormatException("발송 DIVISIONKEY_V 최대 길이 초과");
			}	
		}
		else {
			throw new BizTalkMessageFormatException("발송 DIVISIONKEY_V 없음");
		}
		
		// PAYMENT_CODE is optional; when its tag is given, the value is required
		if (PAYMENT_CODE_T != null && !PAYMENT_CODE_T.isEmpty()) {
			// The 4-byte and 20-byte limits match the payment block widths in toMessage.
			if (PAYMENT_CODE_T.getBytes(charset).length > 4) {
				throw new BizTalkMessageFormatException("발송 PAYMENT_CODE_T 길이 초과");
			}
			if (PAYMENT_CODE_V == null || PAYMENT_CODE_V.isEmpty()) {
				throw new BizTalkMessageFormatException("발송 PAYMENT_CODE_V 없음");
			}
			if (PAYMENT_CODE_V.getBytes(charset).length > 20) {
				throw new BizTalkMessageFormatException("발송 PAYMENT_CODE_V 길이 초과");
			}
		}
		
		// Adds the widths of RECIPIENT_NUM_L, the number itself, COUNTRY_CODE_T and
		// COUNTRY_CODE_V: an 11-byte number gives 4 + 11 + 4 + 8 = 27. It runs only after every
		// check has passed.
		int temp = 4 + Integer.parseInt(this.RECIPIENT_NUM_L) + 4 + 8;
		this.RECIPIENT_INFO_L = Integer.toString(temp);
	}

}
