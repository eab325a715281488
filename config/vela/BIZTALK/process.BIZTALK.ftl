<#-- M1TcpOpenAgent BZSRV / BZCLI (velaTask BIZTALK): BizTalk 중계 서버(srv) 또는 클라이언트(cli).
     설정 com.rentavo.m1.openagent.M1TcpOpenAgent.role/host/port/password[.<TAG>]; 전문 길이는 헤더 8번째부터 12바이트(본문 길이) -->
<#assign newObj = "freemarker.template.utility.ObjectConstructor"?new()>
${m1.process.put("log", newObj("org.apache.log4j.LogManager").getLogger("vela." + TASKNAME))}
<#assign common = {"TCPHandlerName": "com.rentavo.m1.openagent.handler.LengthFramedTcpHandler",
	"posLengthStart": 8, "szLength": 12, "bLengthBodyOnly": true,
	"PreFtlHandlerName": "com.rentavo.m1.openagent.biztalk.BizTalkPreFTL",
	"host": config.getProperty("host", "127.0.0.1"), "port": config.getProperty("port", "18880"),
	"clientId": "m1client", "password": config.getProperty("password", "m1pass")}>
<#if config.getProperty("role", "client") == "server">
${m1.process.put("processConfigs", [common + {"SubmoduleName": "srv", "RunnableClassName": "com.rentavo.m1.openagent.impl.TcpOpenAgentServerWorker"}])}
<#else>
${m1.process.put("processConfigs", [common + {"SubmoduleName": "cli", "RunnableClassName": "com.rentavo.m1.openagent.impl.TcpOpenAgentClientWorker", "checksessionInvokeTime": 1000}])}
</#if>
