<#-- M1HttpOpenAgent AGTHTTP: HTTP 서버 echo (/hello, /upload, /queue, /ldap) 와 거기로 파일을 올리는 요청 태스크 req.
     설정 com.rentavo.m1.openagent.M1HttpOpenAgent.port/ldapUrl/upload[.<TAG>] -->
<#assign newObj = "freemarker.template.utility.ObjectConstructor"?new()>
${m1.process.put("log", newObj("org.apache.log4j.LogManager").getLogger("vela." + TASKNAME))}
<#assign port = config.getProperty("port", "18870")>
${m1.process.put("processConfigs", [
	{"SubmoduleName": "echo", "ThreadClsName": "com.rentavo.m1.openagent.impl.HttpEchoServerWorker",
		"AcceptPort": port, "threadCount": 2, "socketBackLog": 16, "charset": "UTF-8",
		"contexts": {"hello": "/hello", "upload": "/upload", "queue": "/queue", "ldap": "/ldap"},
		"ldapUrl": config.getProperty("ldapUrl", "ldap://127.0.0.1:3389"), "ldapBase": "dc=m1,dc=test"},
	{"SubmoduleName": "req", "ThreadClsName": "com.rentavo.m1.openagent.impl.HttpRequestTask",
		"url": "http://127.0.0.1:" + port + "/upload", "upload": config.getProperty("upload", "")}
])}
