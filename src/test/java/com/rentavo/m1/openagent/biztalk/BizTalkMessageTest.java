/*
 * Encodes a full BizTalk send request, payment code block included, from a map of string fields,
 * decodes the bytes back with a fresh codec instance and compares every field. Encoder and decoder
 * work on the same ByteSequence at offset 7.
 */
package com.rentavo.m1.openagent.biztalk;

import static org.junit.Assert.assertEquals;

import com.rentavo.m1.openagent.biztalk.message.MSG_BIZTALK_SEND_REQUEST;
import com.rentavo.m1vela.ftl.ByteSequence;

import freemarker.template.SimpleHash;
import freemarker.template.TemplateHashModel;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The BizTalk send request codec where M1TcpOpenAgentTest does not take it: the agents send without
 * the payment block, which comes before the division key when PAYMENT_CODE_T is set.
 */
public class BizTalkMessageTest {
	/**
	 * Pairs alternating arguments as key then value; an odd count throws
	 * ArrayIndexOutOfBoundsException on the last key. LinkedHashMap keeps insertion order, so the
	 * assertion loop checks fields in the order given.
	 */
	static Map<String, Object> map(String... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2)
			m.put(kv[i], kv[i + 1]);
		return m;
	}

	@Test
	public void sendRequestWithPaymentCodeRoundTrips() throws Exception {
		Map<String, Object> data = map("CLIENT_MSG_KEY_V", "K1", "SUBJECT_V", "알림",
				"CONTENT_TYPE", "0", "CONTENT_V", "발송되었습니다", "CALLBACK_V", "0212345678", "RECIPIENT_CNT", "1", "RECIPIENT_NUM_V", "01012345678",
				"COUNTRY_CODE_T", "1023", "COUNTRY_CODE_V", "82", "CHARSET_T", "1001", "CHARSET_V", "UTF-8", "MSG_TYPE_T", "1002",
				"MSG_TYPE_V", "1008", "PAYMENT_CODE_T", "1003", "PAYMENT_CODE_V", "P01", "DIVISIONKEY_T", "2007", "DIVISIONKEY_V", "D1");
		MSG_BIZTALK_SEND_REQUEST enc = new MSG_BIZTALK_SEND_REQUEST();
		enc.setData(new SimpleHash(data));
		int size = enc.getSize();
		// The buffer is size + 7 bytes, so the message written at offset 7 fits exactly and the
		// seven leading bytes are never read.
		ByteSequence bs = new ByteSequence(new byte[size + 7], 0, size + 7);
		enc.toMessageBS(bs, 7);
		TemplateHashModel got = new MSG_BIZTALK_SEND_REQUEST().getData(bs, 7);
		// Values are compared as text through String.valueOf, so a field such as RECIPIENT_CNT
		// must decode to a model whose string form is "1".
		for (Map.Entry<String, Object> e : data.entrySet())
			assertEquals(e.getKey(), e.getValue(), String.valueOf(got.get(e.getKey())));
	}
}
