<#-- 클라이언트 채널 한 번: 접속할 주소와 보낼 버퍼 -->
<#import "pdu.ftl" as bz>
${channel.setIp(processConfig.host)}
${channel.setPort(processConfig.port?number)}
${m1.session.put("sendBuf", bz.newBuffer(4096))}
${m1.session.put("sent", 0)}
