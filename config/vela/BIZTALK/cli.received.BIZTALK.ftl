<#-- 클라이언트 수신: 1003 인증 결과 -> 2004 발송, 2005 접수 결과, 2008 발송 결과 -> 2009, 1009 세션체크 응답 -->
<#import "pdu.ftl" as bz>
<#assign log = m1.process.log>
<#assign head = MSG_BIZTALK_HEADER.getData(received, 0)>
<#if head.PDU_TYPE == "1003">
	<#assign res = MSG_BIZTALK_SESSION_RESPONSE.getData(received, 20)>
	${log.info("[BZ] 1003 session response " + res.AUTH_RES_CODE)}
	<#if res.AUTH_RES_CODE == "1000">
		${m1.session.put("authed", true)}
		${m1.session.put("sent", m1.session.sent + 1)}
		<#assign ok = bz.send("2004", MSG_BIZTALK_SEND_REQUEST, {"CLIENT_MSG_KEY_V": "K" + m1.session.sent, "SUBJECT_V": "알림",
			"CONTENT_TYPE": "0", "CONTENT_V": "주문하신 상품이 발송되었습니다.", "CALLBACK_V": "0212345678", "RECIPIENT_CNT": "1",
			"RECIPIENT_NUM_V": "01012345678", "COUNTRY_CODE_T": "1023", "COUNTRY_CODE_V": "82", "CHARSET_T": "1001", "CHARSET_V": "UTF-8",
			"MSG_TYPE_T": "1002", "MSG_TYPE_V": "1008", "DIVISIONKEY_T": "2007", "DIVISIONKEY_V": "D" + m1.session.sent})>
	<#else>
		${m1.stack.put("return", -2)}
	</#if>
<#elseif head.PDU_TYPE == "2005">
	<#assign res = MSG_BIZTALK_SEND_RESPONSE.getData(received, 20)>
	${log.info("[BZ] 2005 send response key=" + res.CLIENT_MSG_KEY_V + " code=" + res.MT_RES_CODE + " bridge=" + res.BRIDGE_ID)}
<#elseif head.PDU_TYPE == "2008">
	<#assign rpt = MSG_BIZTALK_REPORT_REQUEST.getData(received, 20)>
	${log.info("[BZ] 2008 report key=" + rpt.CLIENT_MSG_KEY_V + " code=" + rpt.MT_REPORT_CODE + " division=" + rpt.DIVISIONKEY_V)}
	<#assign ok = bz.send("2009", MSG_BIZTALK_REPORT_RESPONSE, {"REPORT_RES_CODE": "1000", "CLIENT_MSG_KEY_V": rpt.CLIENT_MSG_KEY_V})>
<#elseif head.PDU_TYPE == "1009">
	${log.info("[BZ] 1009 session check ok")}
<#else>
	${log.warn("[BZ] unknown PDU " + head.PDU_TYPE)}
</#if>
