<#-- BigDataScanTask BIGSCAN 세션 (1회): 재전송할 요청을 쓰는 파일큐 BIG_RESEND -->
<#assign newObj = "freemarker.template.utility.ObjectConstructor"?new()>
${m1.session.put("resendQueue", newObj("com.rentavo.m1.openagent.util.FTLFileQueue", "BIG_RESEND"))}
