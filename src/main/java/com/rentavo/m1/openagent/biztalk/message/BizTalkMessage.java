/*
 * Defines the contract for fixed-layout BizTalk messages: write into a ByteSequence at an offset,
 * parse one back into a FreeMarker hash, and load from a hash.
 */
package com.rentavo.m1.openagent.biztalk.message;

import com.rentavo.m1vela.ftl.ByteSequence;

import freemarker.template.TemplateHashModel;

import java.nio.charset.Charset;

public interface BizTalkMessage
{
    public static final Charset charset = Charset.forName("UTF-8");
    /**
     * Fill byte that implementations pass to setField when writing each fixed-width field.
     */
    public static final byte terminator = 0x00;

    /**
     * 기준값을 포함한 형식의 메시지로 변환.
     */
    public boolean toMessageBS(ByteSequence byteSequence, int idxStart);
    public TemplateHashModel getData(ByteSequence byteSequence, int idxStart);
    public void setData(TemplateHashModel templateHashModel) throws BizTalkMessageFormatException;
}
