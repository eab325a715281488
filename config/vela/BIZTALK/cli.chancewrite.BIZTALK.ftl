<#-- 보낼 것은 connected/received 에서 보낸다. 쓰기 기회는 1초 뒤에 다시 -->
${m1.stack.put("chancewriteWaitTime", 1000)}
