<#-- 결과 (F_ACK, F_RSLT): 헤더 오류코드(66..67)가 00 이 아닌 F_RSLT 는 원 요청을 재전송한다 (doresend) -->
<#assign errCd = ITEM_SCANNED.data?string[66..67]>
${m1.stack.put("RESEND", !ITEM_RESCANNED && ITEM_SCANNED.trancd?starts_with("F_RSLT") && errCd != "00")}
${m1.stack.put("return", ITEM_RESCANNED?then(1, 6))}
