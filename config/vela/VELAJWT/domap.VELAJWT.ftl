<#-- /jwt: 빈 본문이면 HS256 토큰을 발급하고, 본문이 토큰이면 검증해서 payload 의 sub 를 돌려준다 (실패하면 400) -->
<#assign jwt = "com.rentavo.m1.open.template.TObjJWT"?new()>
<#assign secret = "vela-secret">
<#if INPUTDATA?size == 0>
<#assign r = jwt.encodeJWTToken('{"alg":"HS256","typ":"JWT"}', '{"sub":"m1"}', "HmacSHA256", secret, "UTF-8")>
${m1.stack.put("responseText", r.token!r.error)}
<#else>
<#assign r = jwt.decodeJWTToken(INPUTDATA?string?trim, secret, "UTF-8")>
${m1.stack.put("responseText", (r.result == "true")?then(r.payload.sub, r.error))}
</#if>
${m1.stack.put("return", (r.result == "true")?then(1, 0))}
