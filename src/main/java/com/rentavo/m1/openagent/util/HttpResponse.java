/*
 * Holds the outcome of one HTTP call: the status code or a local error code, the response headers,
 * the captured output and error text, and a cache time. Every value is fixed at construction
 * except the cache time.
 */
package com.rentavo.m1.openagent.util;

import java.util.Map;

/**
 * HttpRequestUtil 호출 결과. 응답코드 -10(파일 없음), 0(업로드시 파일 없음), -20(오류)은 로컬 오류.
 */
public class HttpResponse {
	private int responseCode;
	private Map<String, String> responseHeaders;
	private String stdOut;
	private String stdErr;
	/**
	 * Stays 0 until setCachedTime is called, because the constructor does not set it.
	 */
	private long cachedTime;

	public HttpResponse(int responseCode, Map<String, String> responseHeaders, String stdOut, String stdErr) {
		this.responseCode = responseCode;
		this.responseHeaders = responseHeaders;
		this.stdOut = stdOut;
		this.stdErr = stdErr;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public Map<String, String> getResponseHeaders() {
		return responseHeaders;
	}

	public String getStdOut() {
		return stdOut;
	}

	public long getCachedTime() {
		return cachedTime;
	}

	public void setCachedTime(long cachedTime) {
		this.cachedTime = cachedTime;
	}

	public String toString() {
		return "code=[" + responseCode + "] headers=" + responseHeaders + " out=[" + stdOut + "] err=[" + stdErr + "]";
	}
}
