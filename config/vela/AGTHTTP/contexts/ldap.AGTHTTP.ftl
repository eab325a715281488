<#-- GET /ldap?uid=<아이디> : 디렉터리(processConfig.ldapUrl) ou=people 에서 찾은 항목의 속성, 없으면 404 -->
<#assign newObj = "freemarker.template.utility.ObjectConstructor"?new()>
<#assign uid = (httpExchange.getRequestURI().getQuery()!"")?keep_after("uid=")?keep_before("&")>
<#assign found = newObj("com.rentavo.m1.openagent.util.LdapUtil").search(
	{"java.naming.factory.initial": "com.sun.jndi.ldap.LdapCtxFactory", "java.naming.provider.url": processConfig.ldapUrl},
	{"name": "ou=people," + processConfig.ldapBase, "filter": "(uid=" + uid + ")", "searchScope": 2})>
<#assign lines = "">
<#-- found 는 ObjectConstructor 의 BeansWrapper 로 감싼 Map: 메소드로 읽는다 -->
<#list found.keySet()?sequence?sort as k><#assign lines = lines + k + "=" + found.get(k)?join(",") + "\n"></#list>
${m1.process.log.info("[HTTP] ldap uid=" + uid + " " + found.size() + " attributes")}
${m1.stack.put("statusCode", found.isEmpty()?then(404, 200))}
${m1.stack.put("response", lines)}
