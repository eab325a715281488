/*
 * Converts a report record between its field values and a byte layout: toMessage writes the fields
 * at fixed or length-prefixed offsets, fromMessage reads them back, and getSize gives the byte
 * count that toMessage fills. Each variable-length value has a length text that its setter or
 * fromMessage fills in, and both getSize and toMessage parse that text, so the value must be set
 * or parsed before either is called. Three optional parts follow the fixed fields, each marked by
 * a four-byte tag and included only when its tag field is non-empty. getData parses a buffer into
 * a template map, and setData fills the fields from one.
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

public class MSG_BIZTALK_REPORT_REQUEST extends MSG_FIXEDTEXT implements BizTalkMessage {
	static final Logger logger = Logger.getLogger(MSG_BIZTALK_REPORT_REQUEST.class);
	
	// Value
	private String REPORT_TYPE;
	private String MT_REPORT_CODE;
	private String BRIDGE_ID;
	/**
	 * CLIENT_MSG_KEY_L is the decimal text of CLIENT_MSG_KEY_V's encoded byte count plus one; it
	 * has no setter, so only setCLIENT_MSG_KEY_V or fromMessage changes it.
	 */
	private String CLIENT_MSG_KEY_L;
	private String CLIENT_MSG_KEY_V;
	private String RECIPIENT_ORDER;
	/**
	 * Kept in step with RECIPIENT_NUM_V the same way as the client key's length text.
	 */
	private String RECIPIENT_NUM_L;
	private String RECIPIENT_NUM_V;
	private String CARRIER;
	private String DATE_SENT;
	private String DATE_RSLT;
	private String DATE_MT_REPORT;
	// Option Value
	private String RS_ID_T; // 2005
	/**
	 * Set only by setRS_ID_V or fromMessage, and read by getSize and toMessage whenever RS_ID_T is
	 * non-empty.
	 */
	private String RS_ID_L;
	private String RS_ID_V;
	// Option Value
	private String REPORT_RECV_YN_T; // 2004
	/**
	 * Occupies exactly one byte on the wire.
	 */
	private String REPORT_RECV_YN_V;
	// Option Value
	private String DIVISIONKEY_T; // 2007
	/**
	 * Has no length text; when read, it takes every byte left in the buffer.
	 */
	private String DIVISIONKEY_V;

	public String getMT_REPORT_CODE() {
		return MT_REPORT_CODE;
	}

	public void setMT_REPORT_CODE(String mT_REPORT_CODE) {
		MT_REPORT_CODE = mT_REPORT_CODE;
	}

	public String getBRIDGE_ID() {
		return BRIDGE_ID;
	}

	public void setBRIDGE_ID(String bRIDGE_ID) {
		BRIDGE_ID = bRIDGE_ID;
	}

	public void setRECIPIENT_ORDER(String RECIPIENT_ORDER) {
		this.RECIPIENT_ORDER = RECIPIENT_ORDER;
	}

	public String getCLIENT_MSG_KEY_L() {
		return CLIENT_MSG_KEY_L;
	}

	public String getCLIENT_MSG_KEY_V() {
		return CLIENT_MSG_KEY_V;
	}

	public void setCLIENT_MSG_KEY_V(String cLIENT_MSG_KEY_V) {
		CLIENT_MSG_KEY_V = cLIENT_MSG_KEY_V;
		// The length counts one byte beyond the encoded value, so a three-byte key yields "4" and
		// toMessage gives the key a four-byte field. A null argument throws NullPointerException
		// here.
		CLIENT_MSG_KEY_L = Integer.toString(CLIENT_MSG_KEY_V.getBytes(charset).length + 0x1);
	}

	public String getRECIPIENT_NUM_L() {
		return RECIPIENT_NUM_L;
	}

	public String getRECIPIENT_NUM_V() {
		return RECIPIENT_NUM_V;
	}

	public void setRECIPIENT_NUM_V(String rECIPIENT_NUM_V) {
		RECIPIENT_NUM_V = rECIPIENT_NUM_V;
		// An eleven-byte number gives "12", which toMessage writes into the four-byte length
		// field.
		RECIPIENT_NUM_L = Integer.toString(RECIPIENT_NUM_V.getBytes(charset).length + 0x1);
	}

	public String getREPORT_TYPE() {
		return REPORT_TYPE;
	}

	public void setREPORT_TYPE(String rEPORT_TYPE) {
		REPORT_TYPE = rEPORT_TYPE;
	}

	public String getRECIPIENT_ORDER() {
		return RECIPIENT_ORDER;
	}

	public String getCARRIER() {
		return CARRIER;
	}

	public void setCARRIER(String CARRIER) {
		this.CARRIER = CARRIER;
	}

	public String getDATE_SENT() {
		return DATE_SENT;
	}

	public void setDATE_SENT(String dATE_SENT) {
		DATE_SENT = dATE_SENT;
	}

	public String getDATE_RSLT() {
		return DATE_RSLT;
	}

	public void setDATE_RSLT(String dATE_RSLT) {
		DATE_RSLT = dATE_RSLT;
	}

	public String getDATE_MT_REPORT() {
		return DATE_MT_REPORT;
	}

	public void setDATE_MT_REPORT(String dATE_MT_REPORT) {
		DATE_MT_REPORT = dATE_MT_REPORT;
	}

	public String getRS_ID_T() {
		return RS_ID_T;
	}

	public void setRS_ID_T(String rS_ID_T) {
		RS_ID_T = rS_ID_T;
	}

	public String getRS_ID_L() {
		return RS_ID_L;
	}

	public String getRS_ID_V() {
		return RS_ID_V;
	}

	public void setRS_ID_V(String rS_ID_V) {
		RS_ID_V = rS_ID_V;
		// An empty value still yields "1", so the option can be written once RS_ID_T is set.
		RS_ID_L = Integer.toString(RS_ID_V.getBytes(charset).length + 0x1);
	}

	public String getREPORT_RECV_YN_T() {
		return REPORT_RECV_YN_T;
	}

	public void setREPORT_RECV_YN_T(String rEPORT_RECV_YN_T) {
		REPORT_RECV_YN_T = rEPORT_RECV_YN_T;
	}

	public String getREPORT_RECV_YN_V() {
		return REPORT_RECV_YN_V;
	}

	public void setREPORT_RECV_YN_V(String rEPORT_RECV_YN_V) {
		REPORT_RECV_YN_V = rEPORT_RECV_YN_V;
	}

	public String getDIVISIONKEY_T() {
		return DIVISIONKEY_T;
	}

	public void setDIVISIONKEY_T(String DIVISIONKEY_T) {
		this.DIVISIONKEY_T = DIVISIONKEY_T;
	}

	public String getDIVISIONKEY_V() {
		return DIVISIONKEY_V;
	}

	public void setDIVISIONKEY_V(String DIVISIONKEY_V) {
		this.DIVISIONKEY_V = DIVISIONKEY_V;
	}

	/**
	 * The fixed parts sum to 84 bytes; with CLIENT_MSG_KEY_L "4", RECIPIENT_NUM_L "12" and no
	 * options, the total is 100. The RS option adds 4 tag bytes, 2 length bytes and RS_ID_L. The
	 * receive flag adds 4 plus 1, and the division key adds its tag, its encoded bytes and one
	 * more byte. A null length text makes parseInt throw NumberFormatException.
	 */
	public int getSize() {
		return 0x1					// REPORT TYPE
				+ 0x4				// REPORT CODE
				+ 0x14				// BRIDGE ID
				+ 0x2				// L
				+ Integer.parseInt(CLIENT_MSG_KEY_L) 	// V
				+ 0x6				// RECIPIENT ORDER V
				+ 0x4				// L
				+ Integer.parseInt(RECIPIENT_NUM_L)	// V
				+ 0x5				// CARRIER
				+ 0xE				// DATE_SENT
				+ 0xE				// DATE_RSLT
				+ 0xE				// DATE_MT_REPORT
				+ ((RS_ID_T == null || RS_ID_T.isEmpty())? 0x0 : ( 0x6 + Integer.parseInt(RS_ID_L))) 
				+ ((REPORT_RECV_YN_T == null || REPORT_RECV_YN_T.isEmpty())? 0x0 : (0x5 )) 
				+ ((DIVISIONKEY_T == null || DIVISIONKEY_T.isEmpty())? 0x0 : (
						0x4 								// T
						+ DIVISIONKEY_V.getBytes(charset).length
						+ 0x1 								// Null term.
					)) 
		;
	}

	/**
	 * Passes the array from getBaseBytes to toMessage with the same start offset.
	 */
	@Override
	public boolean toMessageBS(ByteSequence byteSequence, int idxStart) {
		return toMessage(byteSequence.getBaseBytes(), idxStart);
	}

	/**
	 * Writes the fields in the order fromMessage reads them, advancing temp by each field's width.
	 * Each mandatory field must be non-null, since each is encoded with getBytes. Length fields
	 * are written as decimal text, and each value field takes the width its length text gives.
	 */
	public boolean toMessage(byte[] message, int idxStart) {
		int temp = idxStart;
		setField(message, temp, 0x1, (byte)0, false, REPORT_TYPE.getBytes(charset));
		temp += 0x1;
		
		setField(message, temp, 0x4, (byte)0, false, MT_REPORT_CODE.getBytes(charset));
		temp += 0x4;
		
		setField(message, temp, 0x14, (byte)0, false, BRIDGE_ID.getBytes(charset));
		temp += 0x14;
		
		setField(message, temp, 0x2, (byte)0, false, CLIENT_MSG_KEY_L.getBytes(charset));
		temp += 0x2;
		
		// The width comes from the length text, not from the value's byte count, so both must come
		// from the same setter call.
		setField(message, temp, Integer.parseInt(CLIENT_MSG_KEY_L), (byte)0, false, CLIENT_MSG_KEY_V.getBytes(charset));
		temp += Integer.parseInt(CLIENT_MSG_KEY_L);
		
		setField(message, temp, 0x6, (byte)0, false, RECIPIENT_ORDER.getBytes(charset));
		temp += 0x6;
		
		setField(message, temp, 0x4, (byte)0, false, RECIPIENT_NUM_L.getBytes(charset));
		temp += 0x4;
		
		setField(message, temp, Integer.parseInt(RECIPIENT_NUM_L), (byte)0, false, RECIPIENT_NUM_V.getBytes(charset));
		temp += Integer.parseInt(RECIPIENT_NUM_L);
		
		setField(message, temp, 0x5, (byte)0, false, CARRIER.getBytes(charset));
		temp += 0x5;
		
		setField(message, temp, 0xe, (byte)0, false, DATE_SENT.getBytes(charset));
		temp += 0xe;
		
		setField(message, temp, 0xe, (byte)0, false, DATE_RSLT.getBytes(charset));
		temp += 0xe;
		
		setField(message, temp, 0xe, (byte)0, false, DATE_MT_REPORT.getBytes(charset));
		temp += 0xe;
		
		// 2005
		if( RS_ID_T != null && !RS_ID_T.isEmpty()) {
			// RS_ID_L must already be filled by setRS_ID_V or fromMessage, or encoding it fails.
			setField(message, temp, 0x4, (byte)0, false, RS_ID_T.getBytes(charset));
			temp += 0x4;
			setField(message, temp, 0x2, (byte)0, false, RS_ID_L.getBytes(charset));
			temp += 0x2;
			setField(message, temp, Integer.parseInt(RS_ID_L), (byte)0, false, RS_ID_V.getBytes(charset));
			temp += Integer.parseInt(RS_ID_L);
		}
 		
		// 2004
		if( REPORT_RECV_YN_T != null && !REPORT_RECV_YN_T.isEmpty()) {
			setField(message, temp, 0x4, (byte)0, false, REPORT_RECV_YN_T.getBytes(charset));
			temp += 0x4;
			setField(message, temp, 0x1, (byte)0, false, REPORT_RECV_YN_V.getBytes(charset));
			temp += 0x1;
		}

		// 2007
		if( DIVISIONKEY_T != null && !DIVISIONKEY_T.isEmpty()) {
			// Written last with no length text, so a reader recovers it by taking the rest of the
			// buffer; temp is not advanced because nothing follows.
			setField(message, temp, 0x4, (byte)0, false, DIVISIONKEY_T.getBytes(charset));
			temp += 0x4;
			byte[] tmp = DIVISIONKEY_V.getBytes(charset);
			setField(message, temp, tmp.length, (byte)0, false, tmp);
		}
		return true;
	}

	/**
	 * Reads the fields in toMessage's order and trims each, which drops leading and trailing
	 * characters up to U+0020, NUL padding included. A fixed-width read past the buffer end throws
	 * IndexOutOfBoundsException. fieldLength checks each length text before its value is read.
	 */
	public void fromMessage(byte[] message, int idxStart) {
		int temp = idxStart;
		REPORT_TYPE = new String(message, temp, 0x1, charset).trim();
		temp += 0x1;
		MT_REPORT_CODE = new String(message, temp, 0x4, charset).trim();
		temp += 0x4;
		BRIDGE_ID = new String(message, temp, 0x14, charset).trim();
		temp += 0x14;
		CLIENT_MSG_KEY_L = new String(message, temp, 0x2, charset).trim();
		temp += 0x2;
		int clientMsgKeyLength = fieldLength(CLIENT_MSG_KEY_L, message, temp);
		CLIENT_MSG_KEY_V = new String(message, temp, clientMsgKeyLength, charset).trim();
		temp += clientMsgKeyLength;
		RECIPIENT_ORDER = new String(message, temp, 0x6, charset).trim();
		temp += 0x6;
		RECIPIENT_NUM_L = new String(message, temp, 0x4, charset).trim();
		temp += 0x4;
		int recipientNumLength = fieldLength(RECIPIENT_NUM_L, message, temp);
		RECIPIENT_NUM_V = new String(message, temp, recipientNumLength, charset).trim();
		temp += recipientNumLength;
		CARRIER = new String(message, temp, 0x5, charset).trim();
		temp += 0x5;
		DATE_SENT = new String(message, temp, 0xe, charset).trim();
		temp += 0xe;
		DATE_RSLT = new String(message, temp, 0xe, charset).trim();
		temp += 0xe;
		DATE_MT_REPORT = new String(message, temp, 0xe, charset).trim();
		temp += 0xe;
		
		// Optional tagged fields until an unknown tag is met
		RS_ID_T = RS_ID_L = RS_ID_V = REPORT_RECV_YN_T = REPORT_RECV_YN_V = DIVISIONKEY_T = DIVISIONKEY_V = null;
		while(temp + 0x4 <= message.length ) {
			// The loop needs four bytes for a tag, and an unknown tag ends parsing with the
			// trailing bytes left unread. A repeated tag overwrites the earlier value, and an
			// option that is absent is left null.
			String tag = new String(message, temp, 0x4, this.charset).trim();
			if( tag.equals("2005") ) {
				RS_ID_T = tag;
				temp += 0x4;
				// Checks that the two-byte length field itself fits in the buffer before it is
				// read; the returned number is discarded.
				fieldLength("2", message, temp);
				RS_ID_L = new String(message, temp, 0x2, this.charset).trim();
				temp += 0x2;
				int rsIdLength = fieldLength(RS_ID_L, message, temp);
				RS_ID_V = new String(message, temp, rsIdLength, this.charset).trim();
				temp += rsIdLength;
			} else if( tag.equals("2004") ) {
				REPORT_RECV_YN_T = tag;
				temp += 0x4;
				REPORT_RECV_YN_V = new String(message, temp, 0x1, this.charset).trim();
				temp += 0x1;
			} else if( tag.equals("2007") ) {
				DIVISIONKEY_T = tag;
				temp += 0x4;
				// Taking every remaining byte leaves temp equal to the buffer length, which also
				// ends the loop.
				DIVISIONKEY_V = new String(message, temp, message.length - temp, this.charset).trim();
				temp += message.length - temp;
			} else {
				break;
			}
		}
	}

	/**
	 * Parses a decimal length text and rejects a negative value or one that runs past the buffer
	 * end from offset. Non-numeric text throws NumberFormatException, which is itself an
	 * IllegalArgumentException. For a 10-byte buffer at offset 6, "4" passes and "5" throws.
	 */
	private static int fieldLength(String lengthField, byte[] message, int offset) {
		int length = Integer.parseInt(lengthField);
		if (length < 0 || offset < 0 || offset > message.length || length > message.length - offset) {
			throw new IllegalArgumentException("invalid field length: " + lengthField);
		}
		return length;
	}

	@Override
	public TemplateHashModel getData(ByteSequence byteSequence, int idxStart) {
		// Parses first, so the map reflects this buffer. An absent option maps to null.
		fromMessage(byteSequence.getBaseBytes(), idxStart);
		Map<String, Object> testMap = new HashMap<String, Object>();
		testMap.put("REPORT_TYPE", REPORT_TYPE);
		testMap.put("MT_REPORT_CODE", MT_REPORT_CODE);
		testMap.put("BRIDGE_ID", BRIDGE_ID);
		testMap.put("CLIENT_MSG_KEY_L", CLIENT_MSG_KEY_L);
		testMap.put("CLIENT_MSG_KEY_V", CLIENT_MSG_KEY_V);
		testMap.put("RECIPIENT_ORDER", RECIPIENT_ORDER);
		testMap.put("RECIPIENT_NUM_L", RECIPIENT_NUM_L);
		testMap.put("RECIPIENT_NUM_V", RECIPIENT_NUM_V);
		testMap.put("CARRIER", CARRIER);
		testMap.put("DATE_SENT", DATE_SENT);
		testMap.put("DATE_RSLT", DATE_RSLT);
		testMap.put("DATE_MT_REPORT", DATE_MT_REPORT);
		testMap.put("RS_ID_T", RS_ID_T);
		testMap.put("RS_ID_L", RS_ID_L);
		testMap.put("RS_ID_V", RS_ID_V);
		testMap.put("REPORT_RECV_YN_T", REPORT_RECV_YN_T);
		testMap.put("REPORT_RECV_YN_V", REPORT_RECV_YN_V);
		testMap.put("DIVISIONKEY_T", DIVISIONKEY_T);
		testMap.put("DIVISIONKEY_V", DIVISIONKEY_V);
		TemplateHashModel tm = new SimpleHash(testMap);
		return tm;
	}

	/**
	 * Every key must be present, since each model value is dereferenced with toString. Setting a
	 * tag key such as RS_ID_T to an empty string leaves that option out of getSize and toMessage.
	 * A TemplateModelException is printed and swallowed, so fields set before it keep their new
	 * values and the rest stay unchanged.
	 */
	@Override
	public void setData(TemplateHashModel hm) {
		try {
			setREPORT_TYPE(hm.get("REPORT_TYPE").toString().trim());
			setMT_REPORT_CODE(hm.get("MT_REPORT_CODE").toString().trim());
			setBRIDGE_ID(hm.get("BRIDGE_ID").toString().trim());
			// Going through the setter also refreshes CLIENT_MSG_KEY_L; the same holds for
			// RECIPIENT_NUM_V and RS_ID_V below.
			setCLIENT_MSG_KEY_V(hm.get("CLIENT_MSG_KEY_V").toString().trim());
			setRECIPIENT_ORDER(hm.get("RECIPIENT_ORDER").toString().trim());
			setRECIPIENT_NUM_V(hm.get("RECIPIENT_NUM_V").toString().trim());
			setCARRIER(hm.get("CARRIER").toString().trim());
			setDATE_SENT(hm.get("DATE_SENT").toString().trim());
			setDATE_RSLT(hm.get("DATE_RSLT").toString().trim());
			setDATE_MT_REPORT(hm.get("DATE_MT_REPORT").toString().trim());
			setRS_ID_T(hm.get("RS_ID_T").toString().trim());
			setRS_ID_V(hm.get("RS_ID_V").toString().trim());
			setREPORT_RECV_YN_T(hm.get("REPORT_RECV_YN_T").toString().trim());
			setREPORT_RECV_YN_V(hm.get("REPORT_RECV_YN_V").toString().trim());
			setDIVISIONKEY_T(hm.get("DIVISIONKEY_T").toString().trim());
			setDIVISIONKEY_V(hm.get("DIVISIONKEY_V").toString().trim());
		} catch (TemplateModelException e) {
			e.printStackTrace();
		}
	}
}
