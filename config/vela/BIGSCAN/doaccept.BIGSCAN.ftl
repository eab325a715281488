<#-- 요청 (F_ACK, F_RSLT 가 아닌 것): 인덱스를 캐시에 두고, 처음 읽은 것이면 처리 포인트로 남긴다 (6 = MARK) -->
<#assign cached = INDEXER.store(ITEM_SCANNED)>
${m1.stack.put("return", ITEM_RESCANNED?then(1, 6))}
