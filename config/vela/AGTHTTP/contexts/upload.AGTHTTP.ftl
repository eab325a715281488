<#-- POST /upload (multipart/form-data): 받은 항목을 한 줄씩, 글은 이름=값, 파일은 이름=파일명 (바이트수) -->
<#assign lines = "">
<#list multiPartList as part>
	<#if part.type == "TEXT">
		<#assign lines = lines + part.name + "=" + part.value + "\n">
	<#else>
		<#assign lines = lines + part.name + "=" + part.filename + " (" + part.bytes?size + " bytes)\n">
	</#if>
</#list>
${m1.process.log.info("[HTTP] upload " + multiPartList?size + " parts")}
${m1.stack.put("statusCode", 200)}
${m1.stack.put("response", lines)}
