<#-- 요청 태스크 한 번: HttpRequestUtil 과 prehandle 목록 -->
<#assign newObj = "freemarker.template.utility.ObjectConstructor"?new()>
${m1.session.put("http", newObj("com.rentavo.m1.openagent.util.HttpRequestUtil"))}
${m1.session.put("runs", 0)}
${m1.session.put("prehandle_list", ["pre/count.ftl"])}
