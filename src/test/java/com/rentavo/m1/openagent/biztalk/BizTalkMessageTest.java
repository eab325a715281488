package com.rentavo.m1.openagent.biztalk;

import static org.junit.Assert.assertEquals;

import com.rentavo.m1.openagent.biztalk.message.BizTalkMessage;
import com.rentavo.m1.openagent.biztalk.message.BizTalkMessageFormatException;
import com.rentavo.m1.openagent.biztalk.message.MSG_BIZTALK_HEADER;
import com.rentavo.m1.openagent.biztalk.message.MSG_BIZTALK_REPORT_REQUEST;
import com.rentavo.m1.openagent.biztalk.message.MSG_BIZTALK_REPORT_RESPONSE;
import com.rentavo.m1.openagent.biztalk.message.MSG_BIZTALK_SEND_REQUEST;
import com.rentavo.m1.openagent.biztalk.message.MSG_BIZTALK_SEND_RESPONSE;
import com.rentavo.m1.openagent.biztalk.message.MSG_BIZTALK_SESSION_CHECK;
import com.rentavo.m1.openagent.biztalk.message.MSG_BIZTALK_SESSION_REQUEST;
import com.rentavo.m1.openagent.biztalk.message.MSG_BIZTALK_SESSION_RESPONSE;
import com.rentavo.m1.frwx.message.MSG_FIXEDTEXT;
import com.rentavo.m1vela.ftl.ByteSequence;

import freemarker.template.SimpleHash;
import freemarker.template.TemplateHashModel;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

/**
 * Each BizTalk codec: setData, toMessageBS into a buffer, getData from it by a new codec.
 */
public class BizTalkMessageTest {
	static Map<String, Object> map(String... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2)
			m.put(kv[i], kv[i + 1]);
		return m;
	}

	/** encodes data with one codec, decodes with a fresh one; returns the decoded fields */
	static TemplateHashModel roundTrip(BizTalkMessage enc, BizTalkMessage dec, Map<String, Object> data) throws Exception {
		enc.setData(new SimpleHash(data));
		int size = ((MSG_FIXEDTEXT) enc).getSize();
		ByteSequence bs = new ByteSequence(new byte[size + 7], 0, size + 7);
		enc.toMessageBS(bs, 7);
		TemplateHashModel got = dec.getData(new ByteSequence(java.util.Arrays.copyOf(bs.getBaseBytes(), size + 7), 0, size + 7), 7);
		for (Map.Entry<String, Object> e : data.entrySet())
			assertEquals(e.getKey(), e.getValue(), String.valueOf(got.get(e.getKey())));
		return got;
	}

	@Test
	public void everyMessageTypeRoundTrips() throws Exception {
		roundTrip(new MSG_BIZTALK_HEADER(), new MSG_BIZTALK_HEADER(), map("PDU_TYPE", "2004", "PDU_VERSION", "1014", "BODY_LENGTH", "211"));
		TemplateHashModel s = roundTrip(new MSG_BIZTALK_SESSION_REQUEST(), new MSG_BIZTALK_SESSION_REQUEST(),
				map("CLIENT_ID", "m1client", "CLIENT_PASSWORD_V", "비밀", "SESSION_TYPE", "1", "REPORT_RECEIVE_YN_T", "1012", "REPORT_RECEIVE_YN_V", "Y"));
		assertEquals("7", s.get("CLIENT_PASSWORD_L").toString());
		roundTrip(new MSG_BIZTALK_SESSION_RESPONSE(), new MSG_BIZTALK_SESSION_RESPONSE(), map("AUTH_RES_CODE", "1000"));
		roundTrip(new MSG_BIZTALK_SESSION_CHECK(), new MSG_BIZTALK_SESSION_CHECK(), map("SESSION_CHECK_KEY", "CHK"));
		roundTrip(new MSG_BIZTALK_SEND_REQUEST(), new MSG_BIZTALK_SEND_REQUEST(), map("CLIENT_MSG_KEY_V", "K1", "SUBJECT_V", "알림",
				"CONTENT_TYPE", "0", "CONTENT_V", "발송되었습니다", "CALLBACK_V", "0212345678", "RECIPIENT_CNT", "1", "RECIPIENT_NUM_V", "01012345678",
				"COUNTRY_CODE_T", "1023", "COUNTRY_CODE_V", "82", "CHARSET_T", "1001", "CHARSET_V", "UTF-8", "MSG_TYPE_T", "1002",
				"MSG_TYPE_V", "1008", "PAYMENT_CODE_T", "1003", "PAYMENT_CODE_V", "P01", "DIVISIONKEY_T", "2007", "DIVISIONKEY_V", "D1"));
		roundTrip(new MSG_BIZTALK_SEND_RESPONSE(), new MSG_BIZTALK_SEND_RESPONSE(), map("MT_RES_CODE", "1000", "BRIDGE_ID", "BR1", "CLIENT_MSG_KEY_V", "K1"));
		roundTrip(new MSG_BIZTALK_REPORT_REQUEST(), new MSG_BIZTALK_REPORT_REQUEST(), map("REPORT_TYPE", "1", "MT_REPORT_CODE", "1000",
				"BRIDGE_ID", "BR1", "CLIENT_MSG_KEY_V", "K1", "RECIPIENT_ORDER", "1", "RECIPIENT_NUM_V", "01012345678", "CARRIER", "KT",
				"DATE_SENT", "20261217061900", "DATE_RSLT", "20261217061901", "DATE_MT_REPORT", "20261217061902", "RS_ID_T", "2005",
				"RS_ID_V", "RS1", "REPORT_RECV_YN_T", "2004", "REPORT_RECV_YN_V", "Y", "DIVISIONKEY_T", "2007", "DIVISIONKEY_V", "D1"));
		roundTrip(new MSG_BIZTALK_REPORT_RESPONSE(), new MSG_BIZTALK_REPORT_RESPONSE(), map("REPORT_RES_CODE", "1000", "CLIENT_MSG_KEY_V", "K1"));
	}

	@Test
	public void sendRequestWithoutPaymentCodeReadsDivisionKeyInItsPlace() throws Exception {
		TemplateHashModel got = roundTrip(new MSG_BIZTALK_SEND_REQUEST(), new MSG_BIZTALK_SEND_REQUEST(), map("CLIENT_MSG_KEY_V", "K2",
				"SUBJECT_V", "s", "CONTENT_TYPE", "0", "CONTENT_V", "c", "CALLBACK_V", "1", "RECIPIENT_CNT", "1", "RECIPIENT_NUM_V", "010",
				"COUNTRY_CODE_T", "1023", "COUNTRY_CODE_V", "82", "CHARSET_T", "1001", "CHARSET_V", "UTF-8", "MSG_TYPE_T", "1002",
				"MSG_TYPE_V", "1009", "DIVISIONKEY_T", "2007", "DIVISIONKEY_V", "D2"));
		assertEquals(null, got.get("PAYMENT_CODE_T"));
	}

	@Test(expected = BizTalkMessageFormatException.class)
	public void sessionRequestRejectsLongClientId() throws Exception {
		new MSG_BIZTALK_SESSION_REQUEST().setData(new SimpleHash(map("CLIENT_ID", "123456789012345678901", "CLIENT_PASSWORD_V", "p", "SESSION_TYPE", "1")));
	}
}
