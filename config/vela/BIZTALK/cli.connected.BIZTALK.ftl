<#-- 접속되면 1002 인증 요청 -->
<#import "pdu.ftl" as bz>
${m1.session.put("authed", false)}
${m1.process.log.info("[BZ] connected " + channel.getRemoteAddress())}
<#assign ok = bz.send("1002", MSG_BIZTALK_SESSION_REQUEST, {"CLIENT_ID": processConfig.clientId, "CLIENT_PASSWORD_V": processConfig.password, "SESSION_TYPE": "1"})>
