/*
 * Answers requests on the JDK HttpServer by running a FreeMarker request template against a root
 * model that holds the exchange, the process config, the shared runtime context and the request
 * body. A multipart body is split into parts by getMultiPartList, which uses searchBytes and
 * indexOf; any other body is read into a fixed 20 KiB buffer. After the template runs, an optional
 * second template named by "invokeftl" is run. The handler then reads the status code, the
 * response text and a return code back from the runtime context's stack. The runtime context and
 * the root model are instance fields that are cleared and refilled on every call.
 */
package com.rentavo.m1.openagent.handler;

import com.rentavo.m1.openagent.log.DelegateLogger;
import com.rentavo.m1.openagent.util.SynchronizationUtil;
import com.rentavo.m1vela.ftl.ByteSequence;
import com.rentavo.m1vela.ftl.DevNullOutput;
import com.rentavo.m1vela.ftl.RuntimeContext;
import com.rentavo.m1vela.ftl.VelaTemplates;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import freemarker.template.Template;
import freemarker.template.TemplateException;
import freemarker.template.TemplateHashModel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

public class HttpEchoRequestHandler implements HttpHandler {

	private static final Logger logger = new DelegateLogger(Logger.getLogger(HttpEchoRequestHandler.class));

	protected String configTag;
	protected String velaTask;
	protected Map<Object, Object> mapProcess;
	protected String submoduleName;
	/**
	 * Exposed to templates as "m1". Templates leave invokeftl, statusCode, response and return in
	 * its stack, and handle reads them back after processing.
	 */
	protected RuntimeContext ctxRuntime = new RuntimeContext(logger);
	protected Map<String, Object> mapRootModel = new LinkedHashMap<String, Object>();
	/**
	 * Template text output goes here and is never read, so templates report results only through
	 * the ctxRuntime stack.
	 */
	protected Writer nullOut = new OutputStreamWriter(new DevNullOutput());
	protected TemplateHashModel processConfig;
	protected VelaTemplates vtmpls;
	protected Template tmplRequestHandler;
	/**
	 * Holds templates loaded by invokeftl name. A name whose lookup returned null is not stored,
	 * so it is looked up again on the next request.
	 */
	protected Map<String, Template> modFtlMap = new HashMap<String, Template>();
	protected String eventName;
	protected Charset charset;
	protected SynchronizationUtil syncUtil;

	/**
	 * Builds VelaTemplates from velaTask, empties the runtime context's session and stack, and
	 * copies mapProcess into its process map once for the handler's lifetime.
	 */
	public HttpEchoRequestHandler(
			final String configTag,
			final String velaTask,
			final Map<Object, Object> mapProcess,
			final String submoduleName,
			final TemplateHashModel processConfig,
			final Template tmplRequestHandler,
			final String eventName,
			final Charset charset,
			final SynchronizationUtil syncUtil) {
		this.configTag = configTag;
		this.velaTask = velaTask;
		this.vtmpls = new VelaTemplates(velaTask);
		this.mapProcess = mapProcess;
		this.submoduleName = submoduleName;
		this.processConfig = processConfig;
		this.tmplRequestHandler = tmplRequestHandler;
		this.eventName = eventName;
		this.charset = charset;
		this.syncUtil = syncUtil;
		this.ctxRuntime.getMapSession().clear();		
		this.ctxRuntime.getMapStack().clear(); 
		this.ctxRuntime.getMapProcess().putAll(this.mapProcess);
	}

	
	@Override
	public void handle(final HttpExchange httpExchange) throws IOException {
		// Without a request template the handler logs a fatal error and exits the JVM with -1.
		if (tmplRequestHandler != null) {
			
			//벨라 변수 초기화 작업
			this.ctxRuntime.getMapStack().clear();
			this.mapRootModel.clear();
			//벨라 변수 초기화(태스크 프로세스 정보)
			this.mapRootModel.put("processConfig", this.processConfig);
			this.mapRootModel.put("TASKNAME", this.configTag);
			this.mapRootModel.put("VELATASK", this.velaTask);
			this.mapRootModel.put("m1", this.ctxRuntime);
			this.mapRootModel.put("threadName", Thread.currentThread().getName());
			this.mapRootModel.put("syncUtil", this.syncUtil);
			this.mapRootModel.put("httpExchange", httpExchange);		
			
			InputStream in = httpExchange.getRequestBody(); // 여기에서 읽습니다.
			// Null for requests without a body header, for example a GET. It is reused below as
			// the response Content-Type.
			final String contentType = httpExchange.getRequestHeaders().getFirst("Content-Type");
			logger.debug("[HTTP] REQUEST HEADER:" + JSONObject.toJSONString(httpExchange.getRequestHeaders()));
			
			
			// The multipart branch reads the whole stream into memory; the other branch keeps at
			// most 20480 bytes.
			if (contentType != null && contentType.startsWith("multipart/form-data")) {
				ArrayList<Map<String, Object>> multiPartList = getMultiPartList(contentType, in);
				this.mapRootModel.put("multiPartList", multiPartList);
			} else {
				int rbytes = 0;
				//해당 용량은 사용에 따라 조절해야 함.
				byte bodybytes[] = new byte[1024 * 20];
				Arrays.fill(bodybytes, (byte)0);
				int tot = 0;
				
				try {
					// Reads until end of stream or until the buffer is full. For a 30000-byte
					// body, tot stops at 20480 and the remaining bytes are left unread.
					while (tot < bodybytes.length && (rbytes = in.read(bodybytes, tot, bodybytes.length - tot)) >= 0) {
						tot += rbytes;
					}
				} catch (IOException e1) {
					// On a read error, the bytes gathered so far (tot) still become the request
					// body.
					e1.printStackTrace();
				}
				
				// Covers only the tot bytes actually read, not the zero-filled tail of the array.
				ByteSequence requestBodySeq = new ByteSequence(bodybytes, 0, tot);
				this.mapRootModel.put("requestBodySeq", requestBodySeq);			
			} // if
			
			try {
				tmplRequestHandler.process(mapRootModel, nullOut);
				// 프로세스 종료구간
				String invokeFtl = RuntimeContext.getIn(this.ctxRuntime.getMapStack(), "invokeftl", "");
				if (!invokeFtl.trim().equals("")) {
					Template invokeTemplate = modFtlMap.get(invokeFtl);
					if (invokeTemplate == null) {
						invokeTemplate = vtmpls.getTemplate(invokeFtl);
						if (invokeTemplate == null) {
							logger.error("템플릿이 존재하지 않습니다. " + invokeFtl);
						} else {
							modFtlMap.put(invokeFtl, invokeTemplate);
						}
					} // if
					if (invokeTemplate != null) {
						invokeTemplate.process(mapRootModel, nullOut);
					}
				} // if
				// A statusCode of -1 means this block writes no response. The response text
				// defaults to "server internal error".
				int statusCode = RuntimeContext.getIn(this.ctxRuntime.getMapStack(), "statusCode", -1);
				String response = RuntimeContext.getIn(this.ctxRuntime.getMapStack(), "response", "server internal error");
				logger.debug("[HTTP][RES] @statusCode=[" + statusCode + "] @body=[" + response + "]");
				if(statusCode != -1) {
					// The header gets the byte length, not the character count: three Hangul
					// characters encoded in UTF-8 give 9.
					byte responseBytes[] = response.getBytes(charset);
					// 요청에 Content-Type 이 없으면 (GET) null 을 넣지 않는다 (NPE 로 응답 없이 끊김).
					if (contentType != null)
						httpExchange.getResponseHeaders().set("Content-Type", contentType);
					httpExchange.sendResponseHeaders(statusCode, responseBytes.length); // 응답값이 문자열이 아니라면 이렇게 해야 함. 요놈은 서버 리스폰스 코드.
					httpExchange.getResponseBody().write(responseBytes, 0, responseBytes.length);
				} // if
				// A positive return value sleeps that many milliseconds before the exchange is
				// closed, -9 exits the JVM, and any other value is ignored.
				int r = RuntimeContext.getIn(this.ctxRuntime.getMapStack(), "return", 0); // FTL 리턴코드
				if (r > 0) {
					try {
						Thread.sleep(r);
					} catch (InterruptedException e) {
						logger.error("", e);
					}
				} else if (r == -9) {
					logger.error("FTL 리턴 코드로 인한 종료 [" + this.submoduleName + eventName + "." + velaTask + ".ftl] [" + r + "]. 프로세스를 종료합니다.");
					System.exit(-1);
				} // if
			} catch (TemplateException e) {
				// A template or I/O failure only logs and pauses one second; no response is
				// written here, so the 500 check below answers the client.
				logger.error("[ERR] 읽기 처리중 오류(스크립트).", e);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					logger.error("", e);
				}
			} catch (IOException e) {
				logger.error("[ERR] 읽기 처리중 오류.", e);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					logger.error("", e);
				}
			} finally {
				// Runs whether or not the templates succeeded: the stack is emptied and
				// syncUtil.unlockAll is called before the next request.
				this.ctxRuntime.clearStack();
				syncUtil.unlockAll();
			}
		} else {
			logger.fatal(this.vtmpls.getAbsolutePath(this.submoduleName + ".requestHandler") + "가 존재하지 않습니다.");
			System.exit(-1);
		} // if

		// 템플릿이 statusCode 를 주지 않았거나 오류가 났으면 500 으로 응답한다.
		if (httpExchange.getResponseCode() == -1) {
			// getResponseCode stays -1 until headers are sent. A length of -1 tells HttpExchange
			// that no body follows.
			httpExchange.sendResponseHeaders(500, -1);
		}
		httpExchange.getResponseBody().close();
		httpExchange.getRequestBody().close();
		httpExchange.close();
	}

	/**
	 * Loads the full stream in 100000-byte chunks, then cuts it at every delimiter. Each slice up
	 * to the next delimiter, or the payload end for the last one, is one part. Slices without a
	 * blank line, such as the closing delimiter, are skipped.
	 */
	public ArrayList<Map<String, Object>> getMultiPartList(String contentType, InputStream requestStream) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		try {
			byte[] buf = new byte[100000];
			int bytesRead = 0;
			while ((bytesRead = requestStream.read(buf)) != -1) {
				bos.write(buf, 0, bytesRead);
			}
			requestStream.close();
			bos.close();
		} catch (IOException e) {
			logger.error("error while decoding http input stream", e);
		}

		byte payload[] = bos.toByteArray();
		// Everything after the first "boundary=" becomes the boundary text.
		String boundary = contentType.substring(contentType.indexOf("boundary=") + 9);
		// For boundary "abc" the delimiter searched for is "--abc".
		byte boundaryBytes[] = ("--" + boundary).getBytes(charset); // 데이터 시작인
																				// 구간임구간.
		ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		List<Integer> offset = searchBytes(payload, boundaryBytes, 0, payload.length - 1);
		logger.debug("[HTTP] payloadLength=" + payload.length + ", boundary=" + boundary + ", offset=" + offset);
		logger.trace("[HTTP] payload=" + Arrays.toString(payload));
		
		for (int idx = 0; idx < offset.size(); idx++) {
			int startPart = offset.get(idx);
			int endPart = payload.length;
			if (idx < offset.size() - 1) {
				endPart = offset.get(idx + 1);
			}

			byte part[] = Arrays.copyOfRange(payload, startPart, endPart);

			// Marks the end of the part headers. The part starts with the delimiter line, which is
			// why the name search below looks for a leading CRLF.
			int headerEnd = indexOf(part, "\r\n\r\n".getBytes(charset), 0, part.length - 1);
			logger.debug("startPart=" + startPart + ", endPart=" + endPart + ", headerEnd=" + headerEnd);
			
			if (headerEnd > 0) { // 저복 끝이 나오는 해더가 있을 때. boundary가 연속일 경우가 있다네.
				Map<String, Object> partMap = new HashMap<String, Object>();

				byte head[] = Arrays.copyOfRange(part, 0, headerEnd);
				// Decoded with the platform default charset, not the configured charset.
				String header = new String(head);

				//Content-Disposition: form-data; name="userfile"; filename="PRECIOUS.txt"
				//Content-Type: text/plain; charset=iso-8859-1
				int nameIndex = header.indexOf("\r\nContent-Disposition: form-data; name=");
				if (nameIndex >= 0) {
					// 39 is the length of "\r\nContent-Disposition: form-data; name=" (2 + 20 + 11
					// + 6), so startMarker points at the name value.
					int startMarker = nameIndex + 39; // "--스트링에서 thename 위치 찾기
					int fileNameStart = header.indexOf("; filename=");

					if (fileNameStart >= 0) { // 파일이름을 만났다면,
						int fileNameEnd = header.indexOf("\r\n", fileNameStart);
						if (fileNameEnd == -1) {
							fileNameEnd = header.length();
						}
						// 11 skips "; filename=". Quotes become spaces and are then trimmed, so
						// "\"a.txt\"" is stored as "a.txt".
						String filename = header.substring(fileNameStart + 11, fileNameEnd);
						partMap.put("filename", filename.replace('"', ' ').replace('\'', ' ').trim()); // 사용법
																						// -
																						// 파일명만
																						// 기록하고,
																						// 해당
																						// 파일은
																						// 별도
																						// 생성해야
																						// 함.
						partMap.put("name", header.substring(startMarker, fileNameStart).replace('"', ' ').replace('\'', ' ').trim());
						partMap.put("type", "FILE");
					} else { // 파일이름이 없을 때 (일반적인 text 일 때)
						int endMarker = header.indexOf("\r\n", startMarker);
						if (endMarker == -1) {
							endMarker = header.length();
						}
						partMap.put("name", header.substring(startMarker, endMarker).replace('"', ' ').replace('\'', ' ').trim());
						partMap.put("type", "TEXT");
					}

					int typeIndex = header.indexOf("\r\nContent-Type:");

					if (typeIndex >= 0) {
						// 15 is the length of "\r\nContent-Type:".
						int typeStartMarker = typeIndex + 15;
						int endMarker = header.indexOf("\r\n", typeStartMarker);

						if (endMarker == -1) {
							endMarker = header.length();
						}
						partMap.put("contentType", header.substring(typeStartMarker, endMarker).trim());
					}

					// 다음 boundary 앞의 CRLF 는 값에 넣지 않는다.
					int bodyEnd = Math.max(headerEnd + 4, part.length - 2);
					// TEXT parts get a "value" string decoded with the configured charset; FILE
					// parts keep raw "bytes".
					if (partMap.get("type").equals("TEXT")) {
						byte[] body = Arrays.copyOfRange(part, headerEnd + 4, bodyEnd);
						partMap.put("value", new String(body, charset));
					} else {
						partMap.put("bytes", Arrays.copyOfRange(part, headerEnd + 4, bodyEnd));
					}
					list.add(partMap);
				}
			}
		}

		return list;
	}

	/**
	 * Returns the start index of every non-overlapping match within the inclusive range, in
	 * ascending order. After a hit the cursor jumps past the match; after a miss it moves one
	 * byte.
	 */
	public List<Integer> searchBytes(byte[] srcBytes, byte[] searchBytes, int searchStartIndex, int searchEndIndex) {
		int destSize = searchBytes.length;
		List<Integer> positionIndexList = new ArrayList<Integer>();
		int cursor = searchStartIndex;
		while (cursor < searchEndIndex + 1) {
			int index = -1;
			index = indexOf(srcBytes, searchBytes, cursor, searchEndIndex);
			if (index >= 0) {
				positionIndexList.add(index);
				cursor = index + destSize;
				continue;
			}
			cursor++;
		}
		return positionIndexList;
	}

	/**
	 * Returns the first start index in begin..end at which the whole pattern matches and ends no
	 * later than end, otherwise -1. An empty pattern or a range shorter than the pattern also
	 * gives -1. For "xxabc" with pattern "abc" and begin 0, end 4 gives 2, while end 3 gives -1
	 * because the match ends at 4.
	 */
	public int indexOf(byte[] ref, byte[] ref2, int begin, int end) {
		if (ref2.length == 0 || end - begin + 1 < ref2.length) {
			return -1;
		}
		int loopEndIdx;
		int comLastIdx = -1;
		int refl = ref.length;
		// last start position where ref2 still fits inside ref
		int minlengref = refl - ref2.length;
		if (end < minlengref) {
			loopEndIdx = end;
		} else {
			loopEndIdx = minlengref;
		}

		sch:
		for (int i = begin; i <= loopEndIdx; i++) {
			for (int j = 0; j < ref2.length; j++) {
				if (ref[i + j] != ref2[j]) {
					continue sch;
				}
				comLastIdx = i + j;
			}

			if (end < comLastIdx) {
				return -1;
			} else if (comLastIdx - i + 1 < ref2.length) {
				return -1;
			}
			return i;
		}
		return -1;
	}
}
