<#-- /echo: 요청 본문을 그대로 돌려준다 (빈 본문이면 return 0, 400) -->
${m1.stack.put("responseText", INPUTDATA)}
${m1.stack.put("return", INPUTDATA?size)}
