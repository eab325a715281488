<#-- 1초마다: 연결이 없으면 -2 (다시 접속), 인증 뒤 5초 동안 주고받은 것이 없으면 1008 세션체크 -->
<#import "pdu.ftl" as bz>
<#if !channel.isConnected()>
${m1.stack.put("return", -2)}
<#elseif m1.session.authed && .now?long - channel.getLastTimeIO() gt 5000>
<#assign ok = bz.send("1008", MSG_BIZTALK_SESSION_CHECK, {"SESSION_CHECK_KEY": "CHK"})>
</#if>
