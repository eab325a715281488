<#-- echo 의 /upload 로 글 하나와 파일 하나를 올리고 응답을 로그에 남긴다. 3초(return 1500, 두 번 잔다)마다 -->
<#assign res = m1.session.http.requestHttp(processConfig.url, "POST",
	{"Content-Type": "multipart/form-data; charset=UTF-8"}, {},
	{"run": m1.session.runs?c}, {"file": processConfig.upload})>
${m1.process.log.info("[HTTP] reply " + res.getResponseCode() + " " + (res.getStdOut()!"")?replace("\n", " | "))}
${m1.stack.put("return", 1500)}
