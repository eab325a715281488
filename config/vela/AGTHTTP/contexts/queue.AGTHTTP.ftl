<#-- POST /queue : 본문을 메모리 큐 AGT_MQ 에 쓰고 (FTLIPCWriter) 읽어 오고 (FTLIPCReader),
     파일 큐 AGT_FQ 에 쓰고 읽어서 커밋한다 (FTLFileQueue). 응답: 두 큐에서 읽은 본문 -->
<#assign newObj = "freemarker.template.utility.ObjectConstructor"?new()>
<#function bytes src n><#return "com.rentavo.m1vela.ftl.ByteSequence"?new(src, 0, n)></#function>
<#assign n = requestBodySeq?size>
<#assign buf = bytes((1..2048)?map(i -> 0), 2048)>
<#assign w = newObj("com.rentavo.m1.openagent.util.FTLIPCWriter", "AGT_MQ")>
<#assign r = newObj("com.rentavo.m1.openagent.util.FTLIPCReader", "AGT_MQ")>
<#assign opened = w.open(1000) + r.open(1000)>
<#assign wrote = w.writeBS(1, requestBodySeq, 0, n, 1000)>
<#assign got = r.readBS(buf, 0, 2048, 1000)>
<#assign closed = w.close() + r.close()>
<#assign lines = "mq " + wrote + "/" + got + ": " + (got gt 0)?then(bytes(buf, got), "") + "\n">
<#assign fq = newObj("com.rentavo.m1.openagent.util.FTLFileQueue", "AGT_FQ")>
<#assign wrote = fq.writeBS(1, requestBodySeq, 0, n)>
<#assign trans = fq.readBS(buf, 0, 2048)>
<#if trans gt 0>
	<#assign got = fq.readBytes(trans)>
	<#assign lines = lines + "fq " + wrote + "/" + got + ": " + bytes(buf, got) + "\n">
	<#assign committed = fq.readCommit(trans)>
<#else>
	<#assign lines = lines + "fq " + wrote + "/" + trans + "\n">
</#if>
${m1.process.log.info("[HTTP] queue " + lines?replace("\n", " | "))}
${m1.stack.put("statusCode", (lines?contains(": " + requestBodySeq))?then(200, 500))}
${m1.stack.put("response", lines)}
