<#-- prehandle: 실행 횟수 -->
${m1.session.put("runs", m1.session.runs + 1)}
