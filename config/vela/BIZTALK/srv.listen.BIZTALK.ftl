<#-- 서버 리슨 포트 -->
${listener.setPort(processConfig.port?number)}
