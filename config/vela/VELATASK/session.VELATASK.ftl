<#-- VelaOpenTask VELATASK 세션 (1회): 설정 sessions 의 input:<파일> 을 세션에 둔다 -->
${m1.session.put("input", input)}
${m1.session.put("runs", 0)}
