<#-- VelaOpenHttpServer VELAHTTPS: HTTPS, 키스토어는 실행 전에 만든다 (README) -->
${m1.session.put("contexts", "/echo:VELAECHO,/jwt:VELAJWT,/enc:VELAENC")}
${m1.session.put("isSSLContext", true)}
${m1.session.put("keyStoreType", "PKCS12")}
${m1.session.put("trustStoreType", "PKCS12")}
${m1.session.put("keyStoreFilePath", "data/vela/vela.p12")}
${m1.session.put("trustStoreFilePath", "data/vela/vela.p12")}
${m1.session.put("keyStorePassword", "changeit")}
${m1.session.put("trustStorePassword", "changeit")}
${m1.session.put("certificate", "SunX509")}
${m1.session.put("sslProtocol", "TLS")}
