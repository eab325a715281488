<#-- 접속마다 한 번: 보낼 버퍼 -->
<#import "pdu.ftl" as bz>
${m1.session.put("sendBuf", bz.newBuffer(4096))}
