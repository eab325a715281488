<#-- BizTalk PDU 한 개 보내기: 20바이트 헤더(PDU_TYPE 4, PDU_VERSION 4, BODY_LENGTH 12) + 본문.
     본문은 BizTalkPreFTL 이 모델에 넣은 MSG_BIZTALK_* 로 만들고 세션의 sendBuf 에 쓴다. -->
<#function send pduType msg data>
	<#local r = msg.setData(data)>
	<#local size = msg.getSize()>
	<#local r = MSG_BIZTALK_HEADER.setData({"PDU_TYPE": pduType, "PDU_VERSION": "1014", "BODY_LENGTH": size?c})>
	<#local buf = m1.session.sendBuf>
	<#local r = MSG_BIZTALK_HEADER.toMessageBS(buf, 0) && msg.toMessageBS(buf, 20)>
	<#return channel.sendMessageBS(buf, 0, 20 + size)>
</#function>
<#-- 세션마다 보낼 버퍼 하나 -->
<#function newBuffer size>
	<#return "com.rentavo.m1vela.ftl.ByteSequence"?new((1..size)?map(i -> 0), 0, size)>
</#function>
