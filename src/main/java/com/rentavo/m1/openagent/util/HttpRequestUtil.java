/*
 * Sends HTTP requests over HttpURLConnection, or Apache HttpClient for PATCH, and wraps each
 * outcome in an HttpResponse holding the status code, flattened headers and body text. requestHttp
 * drives the flow: it builds a cache key, may return a cached response, takes a charset from the
 * Content-Type header, appends query parameters, writes a JSON, multipart or form-encoded body for
 * POST, PUT and DELETE, then reads the reply through inputResponseData. Cached responses live in
 * one LinkedHashMap per instance, which the synchronized getCache and putCache evict
 * least-recently-used first with a sliding timeout. Many failures come back as HttpResponse codes
 * 0, -10 or -20 instead of exceptions.
 */
package com.rentavo.m1.openagent.util;

import com.rentavo.m1.openagent.log.DelegateLogger;
import com.rentavo.m1.util.Base64Tool;
import com.rentavo.netty3.handler.ContentTypeMap;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

/**
 * HttpURLConnection 사용해서 웹서버 Get/Post 호출
 */
public class HttpRequestUtil {
	private static final Logger logger = new DelegateLogger(Logger.getLogger(HttpRequestUtil.class));

	/**
	 * Multipart part headers, part bodies and boundaries are separated by CRLF as the multipart
	 * format requires.
	 */
	private static final String CRLF = "\r\n";

	/**
	 * Kept in insertion order: getCache re-inserts an entry on each hit, so the head is always the
	 * least recently used key, which putCache evicts first.
	 */
	private LinkedHashMap<String, HttpResponse> cache = new LinkedHashMap<String, HttpResponse>();
	private int cacheMaxCount = 1000;
	/**
	 * Milliseconds since the last hit or put; zero or a negative value turns expiry off in
	 * getCache.
	 */
	private long cacheTimeout = 10000;
	/**
	 * Both timeouts are in milliseconds and are applied to every connection requestHttp opens.
	 */
	private int connectTimeout = 2000;
	private int readTimeout = 30000;
	
	/**
	 * Status codes whose responses requestHttp may store in the cache; the constructor seeds it
	 * with 200 only.
	 */
	private List<Integer> compareResponseList = new ArrayList<Integer>();

	public HttpRequestUtil(){
		compareResponseList.add(200);
	}
	
	/**
	 * Replaces the process-wide default socket factory of HttpsURLConnection, so every HTTPS
	 * connection created afterwards uses it, not only those of this instance; returns 1 on success
	 * and -1 when the SSL context cannot be obtained or initialised.
	 */
	public int disableSslVerification()
    {
        try
        {
            // Install a socket factory backed by the platform's default trust managers
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

            // Host names are checked by the platform's default host name verifier
            
            return 1;
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
            return -1;
        }
        catch (KeyManagementException e)
        {
            e.printStackTrace();
            return -1;
        }
    }
	
	public List<Integer> getCompareResponseCodeList(){
		return compareResponseList;
	}
	
	public void setCompareResponseCodeList(String compareResponseCodes){
		// Pieces are parsed without trimming, so "200,201" yields 200 and 201, while "200, 201"
		// keeps only 200 because " 201" fails to parse and is just logged.
		String[] split = compareResponseCodes.split(",");
		// The old list is cleared before parsing, so an input with no valid code leaves nothing
		// cacheable.
		compareResponseList.clear();
		for(String strCode : split){
			try{
				compareResponseList.add(Integer.parseInt(strCode));
			}catch(Exception e){
				logger.error("", e);
			}
		}
	}
	
	
	public int getCacheMaxCount() {
		return cacheMaxCount;
	}


	public void setCacheMaxCount(int cacheMaxCount) {
		this.cacheMaxCount = cacheMaxCount;
	}


	public long getCacheTimeout() {
		return cacheTimeout;
	}


	public void setCacheTimeout(long cacheTimeout) {
		this.cacheTimeout = cacheTimeout;
	}


	public int getConnectTimeout() {
		return connectTimeout;
	}


	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}


	public int getReadTimeout() {
		return readTimeout;
	}


	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}


	public String getBoundary(){
		// The current time in hex; two calls in the same millisecond return the same boundary.
		return Long.toHexString(System.currentTimeMillis());
	}
	
	/**
	 * Copies every header onto the connection and returns the Content-Type value as it was before
	 * any boundary was appended, or null when there is no such header or headers is null.
	 */
	public String setHeaders(URLConnection uc, Map<Object, Object> headers, String boundary) {
		String contentType = null;
		logger.trace("===== setHeader");
		if (headers != null) {
			Iterator<Object> keyItor = headers.keySet().iterator();
			while (keyItor.hasNext()) {
				String key = keyItor.next().toString().trim();
				// The value is looked up with the trimmed key, so a key carrying surrounding
				// spaces finds no value here.
				String value = headers.get(key).toString().trim();
				if("Content-Type".equals(key)){
					contentType = value;
					// Only a multipart type gets the boundary appended, e.g. "multipart/form-data"
					// becomes "multipart/form-data;boundary=" followed by the boundary that
					// setMultipartFormData must also write.
					if(value.indexOf("multipart/form-data") != -1){
						if(!value.endsWith(";")){
							value += ";";
						}
						value += "boundary=" + boundary;
					}
				}
				
				logger.trace(key + ":" + value);
				uc.setRequestProperty(key, value);
			}
		}
		return contentType;
	}

	/**
	 * Builds a query or form string where keys go in raw and values are URL-encoded in the given
	 * charset, e.g. {a="x y", b="1"} gives "a=x+y&b=1"; an empty map gives "", which requestHttp
	 * takes to mean no query.
	 */
	public String getGetParamUrl(Map<Object, Object> getParam, String charset) {
		StringBuilder reqFormData = new StringBuilder();
		Iterator<Map.Entry<Object, Object>> itr = getParam.entrySet().iterator();
		boolean isFirst = true;
		while (itr.hasNext()) {
			Map.Entry<Object, Object> e = itr.next();
			String key = e.getKey().toString().trim();
			String value = e.getValue().toString().trim();
			
			if(isFirst){
				isFirst = false;
			} else {
				// The separator is added before encoding, so a pair whose encoding fails leaves a
				// dangling "&".
				reqFormData.append("&");
			}
			try {
				reqFormData.append(key).append("=").append(URLEncoder.encode(value, charset));
			} catch (UnsupportedEncodingException e1) {
				logger.error("", e1);
			}
		}
		return reqFormData.toString();
	}

	/**
	 * Flattens each header's value list by ending every value with ';', e.g. two cookies "a=1" and
	 * "b=2" become "a=1;b=2;".
	 */
	public Map<String, String> getResponseHeaders(Map<String, List<String>> headerFields) {
		Map<String, String> responseHeader = new HashMap<String, String>();
		Set<Map.Entry<String, List<String>>> responseHeaderEntry = headerFields.entrySet();
		// HttpURLConnection lists the status line under a null key, and the HashMap keeps it under
		// that null key.
		for (Map.Entry<String, List<String>> entryItem : responseHeaderEntry) {
			String key = entryItem.getKey();
			List<String> valueList = entryItem.getValue();
			StringBuilder valueSb = new StringBuilder();
			for (String value : valueList) {
				valueSb.append(value).append(";");
			}
			responseHeader.put(key, valueSb.toString());
		}
		return responseHeader;
	}
	
	/**
	 * Writes every text field and then every file as one part, each opened by "--" plus the
	 * boundary, and returns null when all parts were written; the caller closes the stream.
	 */
	public HttpResponse setMultipartFormData(OutputStream writer, Map<Object, Object> postParam, Map<Object, Object> fileParam, String charset, String boundary) throws UnsupportedEncodingException, IOException {
		logger.trace("==== setBody");

		// post data를 먼저 세팅
		if (postParam != null && postParam.size() > 0) {
			Iterator<Map.Entry<Object, Object>> itrPost = postParam.entrySet().iterator();
			while (itrPost.hasNext()) {
				Map.Entry<Object, Object> e = itrPost.next();
				String key = e.getKey().toString();
				String value = e.getValue().toString();

				StringBuilder sb = new StringBuilder();
				sb.append("--" + boundary).append(CRLF);
				// Text field names are written unquoted, while file parts below quote both name
				// and filename.
				sb.append("Content-Disposition: form-data; name=" + key).append(CRLF);
				sb.append("Content-Type: text/plain; charset=" + charset).append(CRLF);
				sb.append(CRLF).append(value).append(CRLF);
				
				String sbString = sb.toString();
				logger.debug("[BODY] multipart/form-data : " + sbString);

				writer.write(sbString.getBytes(charset));
			}
		}

		// file data 기록
		if (fileParam != null && fileParam.size() > 0) {
			Iterator<Map.Entry<Object, Object>> itrFile = fileParam.entrySet().iterator();
			while (itrFile.hasNext()) {
				Map.Entry<Object, Object> e = itrFile.next();
				String key = e.getKey().toString();
				String value = e.getValue().toString();

				File file = new File(value);
				if (!file.exists()) {
					logger.error("[BODY] 파일이 존재하지 않습니다. [" + value + "]");

					// Code 0 signals a missing file; parts already written stay in the stream and
					// no closing boundary is written, so the request body is incomplete.
					return new HttpResponse(0, null, null, null);
				}
				String fileName = file.getName();
				
				StringBuilder sb = new StringBuilder();
				sb.append("--" + boundary).append(CRLF);
				sb.append("Content-Disposition: form-data; name=\"" + key + "\"; filename=\"" + fileName + "\"").append(CRLF);
				sb.append("Content-Type: " + ContentTypeMap.getContentType(file)).append(CRLF);
				sb.append("Content-Transfer-Encoding: binary").append(CRLF);
				sb.append(CRLF);
				
				String sbString = sb.toString();
				logger.debug("[BODY] multipart/form-data : " + sbString);							

				writer.write(sbString.getBytes(charset));

				DataInputStream dis = new DataInputStream(new FileInputStream(file));
				try {
					byte[] buf = new byte[8192];
					int len = 0;
					// File bytes are copied in 8 KB chunks, and each file part ends with its own
					// CRLF before the next boundary.
					while((len = dis.read(buf)) > 0){
						writer.write(buf, 0, len);
					}
					writer.write(CRLF.getBytes());
				} finally {
					dis.close();
				}
			}
		}
		// The closing boundary is written after the last part.
		writer.write(new StringBuilder().append("--").append(boundary).append("--").append(CRLF).toString().getBytes());
		return null; // 성공
	}

	/**
	 * Reads the body from the input stream, falls back to the error stream on any failure, then
	 * adds headers and status; returns null only when headers or status cannot be read.
	 */
	public HttpResponse inputResponseData(HttpURLConnection uc, String charset) {
		StringBuilder stdOut = new StringBuilder();
		StringBuilder stdErr = new StringBuilder();
		String temp = null;
		
		boolean isErr = false;
		try {
			// For status codes of 400 and above HttpURLConnection throws here
			// (FileNotFoundException for 404), which routes the body to the error-stream read
			// below.
			BufferedReader brStdout = new BufferedReader(new InputStreamReader(uc.getInputStream(), charset));
			while ((temp = brStdout.readLine()) != null) {
				// Lines are rejoined with "\n", so CRLF endings become LF and a trailing newline
				// is always added to non-empty bodies.
				stdOut.append(temp).append("\n");
			}
		} catch (NullPointerException ne) {
			isErr = true;
			logger.error("[ERROR] " + ne.toString(), ne);
		} catch (FileNotFoundException fne) {
			isErr = true;
			logger.error("[ERROR] " + fne.toString(), fne);
		} catch (IOException ie) {
			isErr = true;
			logger.error("[ERROR] " + ie.toString(), ie);
		} catch (Exception e) {
			logger.error("[ERROR] " + e.toString(), e);
			isErr = true;
		}
		
		if(isErr){
			try{
				// getErrorStream can be null, for example when the connection never got a
				// response; the reader then fails and stdErr stays empty.
				BufferedReader brStderr = new BufferedReader(new InputStreamReader(uc.getErrorStream(), charset));
				while ((temp = brStderr.readLine()) != null) {
					stdErr.append(temp).append("\n");
				}
			} catch(Exception e1){
				logger.error("[ERROR] " + e1.toString(), e1);
			}
		}
		
		try {
			Map<String, String> responseHeaders = getResponseHeaders(uc.getHeaderFields());
			int responseCode = uc.getResponseCode();
			HttpResponse httpResponse = new HttpResponse(responseCode, responseHeaders, stdOut.toString(), stdErr.toString());
			logger.debug("[RES] " + httpResponse);
			return httpResponse;
		} catch (Exception e) {
			logger.error("[ERROR] " + e.toString(), e);
		}
		return null;
	}
	
	/**
	 * Hashes the key's bytes in the platform default charset with MD5 and Base64-encodes the
	 * 16-byte digest into a 24-character string; an empty key yields null.
	 */
	public String getMD5(String cacheKey) throws Exception{
		if("".equals(cacheKey)){
			return null;
		}
		String base64Encode = null;
		MessageDigest md = MessageDigest.getInstance("MD5");
		md.reset(); // MessageDigest의 값 지우기
		md.update(cacheKey.getBytes());

		byte[] md5Bytes = md.digest();
		base64Encode = Base64Tool.encodeBase64String(md5Bytes);
		return base64Encode;
	}
	
	/**
	 * Removing first means an expired entry is dropped for good, while a live one is re-inserted
	 * at the tail with its time reset, so expiry slides with each hit: with a 10000 ms timeout, a
	 * put at 0 and a hit at 9000 keep it valid until 19000.
	 */
	public synchronized HttpResponse getCache(String cacheKey) {
		long now = System.currentTimeMillis();
		HttpResponse cacheResponse = cache.remove(cacheKey);			
		if (cacheResponse != null) {
			// A timeout of zero or less skips the age check, so entries live until evicted.
			if (getCacheTimeout() > 0 && (now - cacheResponse.getCachedTime() > getCacheTimeout())) {
				// 캐시타임 만료							
				logger.debug("[CACHE] 캐싱정책으로 인한 캐시 만료되었습니다. expire cacheKey=[" + cacheKey + "]");
			} else {
				cacheResponse.setCachedTime(now);
				cache.put(cacheKey, cacheResponse);
				
				// The cached object itself is returned, so callers share one instance with the
				// cache and with each other.
				return cacheResponse;
			}				
		} else {
			logger.debug("[CACHE] 캐싱데이터가 존재하지 않습니다. invalid cacheKey=[" + cacheKey + "]");
		}
		return null;
	}
	
	public synchronized void putCache(String cacheKey, HttpResponse httpResponse) {
		// cache key limit check
		if(cache.size() >= getCacheMaxCount()){
			// 가장 오래된 cache key 삭제
			Iterator<String> keys = cache.keySet().iterator();
			// Trims from the oldest end until one slot is free, e.g. with a maximum of 1000 and
			// 1000 entries one key is removed; a maximum of 0 empties the map before the new entry
			// is added.
			while(keys.hasNext() && cache.size() >= getCacheMaxCount()){
				String key = keys.next();
				keys.remove();
				logger.trace("[CACHE] 캐시 최대 저장개수가 초과되었습니다. remove cacheKey=[" + key + "]");
			}
		}
		
		httpResponse.setCachedTime(System.currentTimeMillis());
		cache.put(cacheKey, httpResponse);
		
		logger.debug("[CACHE] 캐시  추가. put cacheKey=[" + cacheKey + "]");
	}
	
	/**
	 * Returns true when the full sleep elapsed and false when the thread was interrupted, in which
	 * case the exception is only logged.
	 */
	public boolean setSleep(long time){
		boolean result = false;
		try {
			Thread.sleep(time);
			result = true;
		} catch (InterruptedException e) {
			logger.error("", e);
		}
		
		return result;
	}
	
	/**
	 * Builds the file part of the cache key as "lastModified:length:" per file, so editing a file
	 * changes the key; an empty map gives "" and a missing or non-regular file gives null.
	 */
	public String makeFileKey(Map<Object, Object> fileParam){
		String cacheFileKey = "";
		if( fileParam.size() > 0 ){
			StringBuilder sb = new StringBuilder();
			
			Set<Object> keys = fileParam.keySet();
			Iterator<Object> itr = keys.iterator();
			while(itr.hasNext()){
				Object key = itr.next();
				Object value = fileParam.get(key);
				String filePath = value.toString();
				File uploadFile = new File(filePath);
				if(!uploadFile.exists() || !uploadFile.isFile()){
					logger.error("[ERR] [" + filePath + "] 파일이 존재하지 않습니다.");
					return null;
				}
				long lastModified = uploadFile.lastModified();
				long fileLength = uploadFile.length();
				
				sb.append(lastModified).append(":").append(fileLength).append(":");
			}
			cacheFileKey = sb.toString();
		}
		return cacheFileKey;
	}
	
	public HttpResponse requestHttp(String urlstr, String method, Map<Object, Object> headers, Map<Object, Object> getParam, Map<Object, Object> postParam, Map<Object, Object> fileParam) {
		return requestHttp(urlstr, method, headers, getParam, postParam, fileParam, false);
	}
	
	public HttpResponse requestHttp(String urlstr, String method, Map<Object, Object> headers, Map<Object, Object> getParam, Map<Object, Object> postParam, Map<Object, Object> fileParam, boolean isCache) {
		// The key relies on the maps' toString output, so equal content with a different iteration
		// order yields a different key; headers, getParam and fileParam must not be null further
		// on.
		String cacheKey = urlstr + method + headers + getParam + postParam;
		
		String fileKey = makeFileKey(fileParam);
		if(fileKey == null){
			// 파일 없음
			return new HttpResponse(-10, null, null, null);
		}
		cacheKey += fileKey;

		String cacheKeyToMD5 = "";
		if(isCache){
			// 캐시 데이터를 먼저 체크
			try {
				cacheKeyToMD5 = getMD5(cacheKey);
				HttpResponse cacheResponse = getCache(cacheKeyToMD5);
				if(cacheResponse != null){
					// 캐시  데이터 존재
					logger.trace("[CACHE] 캐싱데이터 존재. cacheKey=[" + cacheKey + "]");
					return cacheResponse;
				}
			} catch (Exception e) {
				logger.error("", e);
			}
		}
		String charset = null;
		if(headers.containsKey("Content-Type")){
			String contentType = headers.get("Content-Type").toString().trim();
			//text/html; charset=utf-8
			int idx = contentType.indexOf("charset=");
			if(idx != -1){
				// Everything after "charset=" is taken, e.g. "application/json; charset=utf-8"
				// gives "utf-8"; without it the default below is used for query, body and
				// response.
				charset = contentType.substring(idx + "charset=".length()).trim();
			}
		}

		if(charset == null){
			charset = "EUC-KR";
		}
		String getParamUrl = getGetParamUrl(getParam, charset);
		if (!"".equals(getParamUrl)) {
			urlstr += "?" + getParamUrl;
		}
		
		HttpURLConnection uc = null;
		HttpResponse httpResponse = null;
		boolean responseRead = false;
        
        
        try {
        	URL url = new URL(urlstr);

    		uc = (HttpURLConnection) url.openConnection();

    		uc.setConnectTimeout(getConnectTimeout());
    		uc.setReadTimeout(getReadTimeout());
    		uc.setRequestMethod(method);

    		logger.trace("[REQ][CONF] @Connection=[http] @URL=[" + urlstr + "] @METHOD=[" + method + "]");

    		String boundary = getBoundary();
    		// contentType is the header value without the boundary, so the prefix checks below
    		// work for multipart requests too.
    		String contentType = setHeaders(uc, headers, boundary);
    		if (method.equals("POST") || method.equals("PUT") || method.equals("DELETE")) {
    			uc.setDoOutput(true);
    			
    			OutputStream outputStream = uc.getOutputStream();
	        	BufferedOutputStream writer = new BufferedOutputStream(outputStream);
	        	if(contentType != null && contentType.startsWith("application/json")){
		   			// The JSON body comes from postParam only; getParam has already gone into the
		   			// URL.
		   			String jsonString = JSONObject.toJSONString(postParam);

	        		logger.debug("[REQ] @contentType=[application/json] @body=" + jsonString);

	        		writer.write(jsonString.getBytes(charset));
	        		// Closing the stream finishes the upload; the response is only read after the
	        		// body is fully written.
	        		writer.close();
		    		outputStream.close();
	        	} else if(contentType != null && contentType.startsWith("multipart/form-data")){
		   			HttpResponse resultMultiparts = setMultipartFormData(writer, postParam, fileParam, charset, boundary);
	        		writer.close();
		    		outputStream.close();
					// A non-null result comes from a missing file (code 0); it is returned without
					// reading any response, and the finally block still disconnects.
					if(resultMultiparts != null){
						// 리턴 데이터가 있는 경우 에러 
						return resultMultiparts;
					}
	        	} else {
	        		// form/urlencoded
	        		String postData = getGetParamUrl(postParam, charset);
	        		logger.trace("[REQ] @contentType=[form/urlencoded] @body=[" + postData + "]");

	        		writer.write(postData.getBytes(charset));
	        		writer.close();
		    		outputStream.close();
	        	}
    		} else if (method.equals("GET")) {
    		} else {
    			// HEAD or OPTIONS reach this branch, send no body and still have their response
    			// read; names HttpURLConnection rejects, such as PATCH, fail earlier in
    			// setRequestMethod and end in -20.
    			logger.fatal("[REQ] invalid method type. support method type is POST, PUT, GET, DELETE");
    		}
    		
    		logger.debug("[REQ] URL: " + urlstr);
    		httpResponse = inputResponseData(uc, charset);
    		// Marks that the input stream was requested, so the finally block only calls
    		// getInputStream on a connection that already has a response.
    		responseRead = true;
    		if (httpResponse != null) {
   				int responseCode = httpResponse.getResponseCode();
				if (isCache == true) {
					// Only codes in compareResponseList are stored, so by default just 200
					// responses are cached, under the MD5 key computed at the lookup.
					if (compareResponseList.contains(responseCode)){
						putCache(cacheKeyToMD5, httpResponse);
					}
				}
			}
			// A null from inputResponseData is returned as is, not turned into -20.
			return httpResponse;
		} catch (Exception e) {
			logger.error("", e);
		}finally {
			if (uc != null) {
				try {
					// On an error status getInputStream throws again here; that IOException is
					// printed and the error stream is still closed below.
					if (responseRead && uc.getInputStream() != null) {
						uc.getInputStream().close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					if (uc.getErrorStream() != null) {
						uc.getErrorStream().close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Runs on every path, including the early returns, so each call releases its
				// connection.
				uc.disconnect();
			}
		}
		//20 : 에러가 발생했습니다.
		return new HttpResponse(-20, null, null, null);
	}
	
	/**
	 * PATCH goes through Apache HttpClient because HttpURLConnection rejects that method name. The
	 * body is always postParam as JSON, and both it and the response use the charset from the
	 * Content-Type header, or EUC-KR when none is given.
	 */
	@SuppressWarnings({ "rawtypes", "deprecation" })
	public HttpResponse requestMethodPatch(String urlstr, String method, Map<Object, Object> headers, Map<Object, Object> getParam, Map<Object, Object> postParam, Map<Object, Object> fileParam) {
		
		// The comparison ignores case, but fileParam is never read, so no files are sent.
		if(method.toUpperCase().equals("PATCH")) {
			String charset = null;
			if(headers.containsKey("Content-Type")){
				String contentType = headers.get("Content-Type").toString().trim();
				//text/html; charset=utf-8
				int idx = contentType.indexOf("charset=");
				if(idx != -1){
					charset = contentType.substring(idx + "charset=".length()).trim();
				}
			}
			
			if(charset == null){
				charset = "EUC-KR";
			}
			String getParamUrl = getGetParamUrl(getParam, charset);
			if (!"".equals(getParamUrl)) {
				urlstr += "?" + getParamUrl;
			}
			
			CloseableHttpClient client = null;
			CloseableHttpResponse response = null;
			try {
				URI uri = new URI(urlstr);
				client = HttpClients.createDefault();
				HttpPatch requestPatch = new HttpPatch(uri);
				
				JSONObject bodyJsonObject = new JSONObject();
				String jsonString = JSONObject.toJSONString(postParam);
				
				// The JSON is encoded in the header charset, which must be a name Charset.forName
				// accepts or the call fails and returns -20.
				HttpEntity params = new StringEntity(jsonString, Charset.forName(charset));
				
				Iterator<Map.Entry<Object, Object>> iterator = headers.entrySet().iterator();
				while(iterator.hasNext()) {
					Map.Entry<Object, Object> headerEntry = iterator.next();
					String key = headerEntry.getKey().toString();
					String value = headerEntry.getValue().toString();
					// setHeader replaces any earlier header of that name, so each map key sends
					// exactly one header value.
					requestPatch.setHeader(key, value);
				}
				
				requestPatch.setEntity(params);
				
				response = client.execute(requestPatch);
				
				// Takes the second space-separated token of the status line, e.g. "HTTP/1.1 204 No
				// Content" gives 204.
				int responseCode = Integer.parseInt(response.getStatusLine().toString().split(" ")[1]);
				Map<String, String> headerMap = new HashMap<String, String>();
				Header[] headerEntries = response.getAllHeaders();
				for(Header headerEntry : headerEntries) {
					String key = headerEntry.getName();
					String value = headerEntry.getValue();
					// A repeated response header keeps only its last value here, unlike the
					// ';'-joined values from getResponseHeaders.
					headerMap.put(key, value);
				}
				
				HttpEntity entity = response.getEntity();
				
				//response content
				InputStream content = entity != null ? entity.getContent() : new ByteArrayInputStream(new byte[0]);
				BufferedReader br = new BufferedReader(new InputStreamReader(content, charset));
				
				StringBuilder stdOut = new StringBuilder();
				StringBuilder stdErr = new StringBuilder();
				
				String temp = null;
				
				// Only 200 counts as success; any other code, 201 and 204 included, puts the body
				// into stdErr.
				if (responseCode == 200) {
					while((temp = br.readLine()) != null) {
						stdOut.append(temp).append("\n");
					}
				} else {
					while((temp = br.readLine()) != null) {
						stdErr.append(temp).append("\n");
					}
				}
				br.close();
				
				return new HttpResponse(responseCode, headerMap, stdOut.toString(), stdErr.toString());
				
			} catch (Exception e) {
				logger.error("", e);
			} finally {
				try {
					if (response != null) {
						response.close();
					}
				} catch (IOException e) {
					logger.error("", e);
				}
				try {
					if (client != null) {
						client.close();
					}
				} catch (IOException e) {
					logger.error("", e);
				}
			}
		} else {
			logger.fatal("[REQ] invalid method type. only PATCH");
		}
		
		// -20 is returned both for a non-PATCH method and after any exception during the request.
		return new HttpResponse(-20, null, null, null);
		
	}
	
}
