<#-- /enc: 본문의 base64, base64url, URL 인코딩/디코딩 왕복, SHA-256 -->
<#assign enc = "com.rentavo.m1.open.template.TObjEncoding"?new()>
<#assign md = "com.rentavo.m1.open.template.TObjMsgDigest"?new()>
<#assign text = INPUTDATA?string>
<#assign url = enc.urlEncode(text, "UTF-8")>
<#assign back = enc.urlDecode(url, "UTF-8")>
${m1.stack.put("responseText", "base64=" + enc.toBase64Encode(text, false, "UTF-8")
	+ "\nbase64url=" + enc.toBase64UrlEncode(text, true, "UTF-8")
	+ "\nurl=" + url + "\nback=" + back
	+ "\nsha256=" + md.encryptMDWithBase64("SHA-256", text, "UTF-8") + "\n")}
${m1.stack.put("return", (back == text)?then(1, 0))}
