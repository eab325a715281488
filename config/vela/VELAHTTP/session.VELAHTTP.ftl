<#-- VelaOpenHttpServer VELAHTTP: HTTP, 경로:태그 목록 (태그마다 <태그>/domap.<태그>.ftl) -->
${m1.session.put("contexts", "/echo:VELAECHO,/jwt:VELAJWT,/enc:VELAENC")}
${m1.session.put("isSSLContext", false)}
