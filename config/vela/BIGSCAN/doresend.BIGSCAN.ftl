<#-- 재전송: 캐시로 찾은 원 요청 (ITEM_REQUEST) 을 BIG_RESEND 에 다시 쓴다 -->
<#assign wrote = m1.session.resendQueue.writeBS(0, ITEM_REQUEST.data, 0, ITEM_REQUEST.data?size)>
${m1.stack.put("return", (wrote gt 0)?then(1, -1))}
