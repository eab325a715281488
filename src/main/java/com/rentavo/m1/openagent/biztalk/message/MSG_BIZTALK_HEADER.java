/*
 * Encodes and decodes the 20-byte BizTalk header: a 4-byte PDU type, a 4-byte PDU version and a
 * 12-byte body length, laid end to end as UTF-8 text. setData loads the three values from a
 * FreeMarker hash and checks them. toMessageBS then writes them into a buffer, using the
 * terminator byte as fill. getData parses a buffer back into the fields and returns them as a
 * hash. Call setData or getData before toMessageBS, because writing uses the stored fields
 * directly.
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

public class MSG_BIZTALK_HEADER extends MSG_FIXEDTEXT implements BizTalkMessage
{
    public static final Logger  logger = Logger.getLogger(MSG_BIZTALK_HEADER.class);


    private String PDU_TYPE;

    /**
     * 프로토콜 버전
     * - 1014 : 기본값
     */
    private String PDU_VERSION = "1014";

    private String BODY_LENGTH;

    public MSG_BIZTALK_HEADER()
    {
    }

    public String getPDU_TYPE()
    {
        return PDU_TYPE;
    }
    public void setPDU_TYPE(String PDU_TYPE)
    {
        this.PDU_TYPE = PDU_TYPE;
    }
    public String getPDU_VERSION()
    {
        return PDU_VERSION;
    }
    public void setPDU_VERSION(String PDU_VERSION)
    {
        this.PDU_VERSION = PDU_VERSION;
    }
    public String getBODY_LENGTH()
    {
        return BODY_LENGTH;
    }
    public void setBODY_LENGTH(String BODY_LENGTH)
    {
        this.BODY_LENGTH = BODY_LENGTH;
    }

    @Override
    public int getSize()
    {
        // Sum of the field widths written by toMessage: 4 + 4 + 12.
        return 20;
    }

    @Override
    public boolean toMessageBS(ByteSequence byteSequence, int idxStart)
    {
        // Writes into the ByteSequence's underlying array, so idxStart is an offset into that
        // array.
        return toMessage(byteSequence.getBaseBytes(), idxStart);
    }
    public boolean toMessage(byte[] data, int idxStart)
    {
        // Offsets 0, 4 and 8 are the running sums of the widths before each field. Each width is
        // passed to setField with the terminator byte.
        setField(data, idxStart + 0,                        4, terminator, false, PDU_TYPE.getBytes(charset));
        setField(data, idxStart + 4,                        4, terminator, false, PDU_VERSION.getBytes(charset));
        setField(data, idxStart + 8,                       12, terminator, false, BODY_LENGTH.getBytes(charset));

        return true;
    }

    public void fromMessage(byte[] data, int idxStart)
    {
        // trim strips characters up to a space from both ends, including 0x00 padding. A field
        // stored as "10" followed by two 0x00 bytes therefore reads back as "10".
        PDU_TYPE               = new String(data, idxStart + 0,      4, charset).trim();
        PDU_VERSION            = new String(data, idxStart + 4,      4, charset).trim();
        BODY_LENGTH            = new String(data, idxStart + 8,     12, charset).trim();
    }


    public TemplateHashModel getData(ByteSequence byteSequence, int idxStart)
    {
        // Parsing overwrites this object's fields, so a later toMessage writes the parsed values.
        fromMessage(byteSequence.getBaseBytes(), idxStart);

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("PDU_TYPE",             PDU_TYPE);
        map.put("PDU_VERSION",          PDU_VERSION);
        map.put("BODY_LENGTH",          BODY_LENGTH);

        return new SimpleHash(map);
    }

    public void setData(TemplateHashModel templateHashModel) throws BizTalkMessageFormatException
    {
        try {
            // All three values are stored before any check runs, so a failed check leaves the
            // rejected values in this object.
            this.setPDU_TYPE((templateHashModel.get("PDU_TYPE")).toString().trim());
            this.setPDU_VERSION((templateHashModel.get("PDU_VERSION")).toString().trim());
            this.setBODY_LENGTH((templateHashModel.get("BODY_LENGTH")).toString().trim());

        } catch (TemplateModelException e) {
            e.printStackTrace();
            throw new BizTalkMessageFormatException("헤더 데이터 오류: " + e.getMessage());
        }

        // Each field is checked for presence and then for its UTF-8 byte length against its width.
        // For example, "가나" is two characters but 6 bytes, so it fails the 4-byte PDU_TYPE limit.
        if (PDU_TYPE == null || PDU_TYPE.isEmpty())
            throw new BizTalkMessageFormatException(BizTalkMessageFormatException.HEAD1_PDU_TYPE_NULL);

        if (PDU_TYPE.getBytes(BizTalkMessage.charset).length > 4)
            throw new BizTalkMessageFormatException(BizTalkMessageFormatException.HEAD2_PDU_TYPE_LENGTH_EXCEEDED);

        if (PDU_VERSION == null || PDU_VERSION.isEmpty())
            throw new BizTalkMessageFormatException(BizTalkMessageFormatException.HEAD3_PDU_VERSION_NULL);

        if (PDU_VERSION.getBytes(BizTalkMessage.charset).length > 4)
            throw new BizTalkMessageFormatException(BizTalkMessageFormatException.HEAD4_PDU_VERSION_LENGTH_EXCEEDED);

        if (BODY_LENGTH == null || BODY_LENGTH.isEmpty())
            throw new BizTalkMessageFormatException(BizTalkMessageFormatException.HEAD5_BODY_LENGTH_NULL);

        // 12 matches BODY_LENGTH's width in toMessage; the value is not checked to be numeric.
        if (BODY_LENGTH.getBytes(BizTalkMessage.charset).length > 12)
            throw new BizTalkMessageFormatException(BizTalkMessageFormatException.HEAD6_BODY_LENGTH_EXCEEDED);

    }
}
