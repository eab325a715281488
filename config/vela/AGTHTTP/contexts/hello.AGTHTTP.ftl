<#-- GET /hello?name=<이름> : "hello <이름>" -->
<#assign query = httpExchange.getRequestURI().getQuery()!"">
<#assign name = query?keep_after("name=")?keep_before("&")>
${m1.stack.put("statusCode", 200)}
${m1.stack.put("response", "hello " + (name == "")?then("world", name))}
