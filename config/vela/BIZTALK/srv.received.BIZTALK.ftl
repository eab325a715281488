<#-- 서버 수신: 1002 인증 -> 1003, 1008 세션체크 -> 1009, 2004 발송 -> 2005 접수 + 2008 결과, 2009 결과응답 -->
<#import "pdu.ftl" as bz>
<#assign log = m1.process.log>
<#assign head = MSG_BIZTALK_HEADER.getData(received, 0)>
<#if head.PDU_TYPE == "1002">
	<#assign req = MSG_BIZTALK_SESSION_REQUEST.getData(received, 20)>
	<#assign code = (req.CLIENT_ID == processConfig.clientId && req.CLIENT_PASSWORD_V == processConfig.password)?then("1000", "1004")>
	${log.info("[BZ] 1002 session request id=" + req.CLIENT_ID + " type=" + req.SESSION_TYPE + " -> " + code)}
	<#assign ok = bz.send("1003", MSG_BIZTALK_SESSION_RESPONSE, {"AUTH_RES_CODE": code})>
	<#if code != "1000">${m1.stack.put("return", -2)}</#if>
<#elseif head.PDU_TYPE == "1008">
	<#assign chk = MSG_BIZTALK_SESSION_CHECK.getData(received, 20)>
	<#assign ok = bz.send("1009", MSG_BIZTALK_SESSION_CHECK, {"SESSION_CHECK_KEY": chk.SESSION_CHECK_KEY})>
<#elseif head.PDU_TYPE == "2004">
	<#assign req = MSG_BIZTALK_SEND_REQUEST.getData(received, 20)>
	<#assign bridgeId = "BR" + .now?string("yyyyMMddHHmmssSSS")>
	${log.info("[BZ] 2004 send request key=" + req.CLIENT_MSG_KEY_V + " to=" + req.RECIPIENT_NUM_V + " content=" + req.CONTENT_V + " division=" + req.DIVISIONKEY_V)}
	<#assign ok = bz.send("2005", MSG_BIZTALK_SEND_RESPONSE, {"MT_RES_CODE": "1000", "BRIDGE_ID": bridgeId, "CLIENT_MSG_KEY_V": req.CLIENT_MSG_KEY_V})>
	<#assign now = .now?string("yyyyMMddHHmmss")>
	<#assign ok = bz.send("2008", MSG_BIZTALK_REPORT_REQUEST, {"REPORT_TYPE": "1", "MT_REPORT_CODE": "1000", "BRIDGE_ID": bridgeId,
		"CLIENT_MSG_KEY_V": req.CLIENT_MSG_KEY_V, "RECIPIENT_ORDER": "1", "RECIPIENT_NUM_V": req.RECIPIENT_NUM_V, "CARRIER": "KT",
		"DATE_SENT": now, "DATE_RSLT": now, "DATE_MT_REPORT": now, "RS_ID_T": "", "RS_ID_V": "",
		"REPORT_RECV_YN_T": "", "REPORT_RECV_YN_V": "", "DIVISIONKEY_T": "2007", "DIVISIONKEY_V": req.DIVISIONKEY_V})>
<#elseif head.PDU_TYPE == "2009">
	<#assign res = MSG_BIZTALK_REPORT_RESPONSE.getData(received, 20)>
	${log.info("[BZ] 2009 report response key=" + res.CLIENT_MSG_KEY_V + " code=" + res.REPORT_RES_CODE)}
<#else>
	${log.warn("[BZ] unknown PDU " + head.PDU_TYPE)}
</#if>
