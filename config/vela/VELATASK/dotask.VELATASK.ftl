<#-- VelaOpenTask VELATASK 작업: input 파일의 줄 수를 세고, 3번째 실행에서 알림을 큐에 넣고 끝낸다 (return -300 = FINISHED) -->
<#assign runs = m1.session.runs + 1>
${m1.session.put("runs", runs)}
<#assign flc = "com.rentavo.m1.open.template.TObjFileLineCollector"?new()>
<#assign n = 0>
<#list flc.getInputFile(m1.session.input, {"encoding": "UTF-8"}) as line><#assign n = n + 1></#list>
<#assign closed = flc.close()>
${m1.session.put("lines", n)}
<#if runs < 3>
${m1.stack.put("return", 1)}
<#else>
<#assign alert = "com.rentavo.m1.open.template.TObjAlert"?new()>
<#assign sent = alert.alert(TASKNAME, TASKNAME + " " + runs + " runs, " + n + " lines")>
${m1.stack.put("return", -300)}
</#if>
