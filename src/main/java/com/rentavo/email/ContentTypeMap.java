package com.rentavo.email;

import java.net.FileNameMap;
import java.net.URLConnection;

/**
 * 첨부파일 확장자로 MIME 유형을 찾는다. (JDK의 content-types 표를 쓴다)
 */
public class ContentTypeMap {
	FileNameMap map = null;

	public void init() {
		map = URLConnection.getFileNameMap();
	}

	// 모르는 확장자는 application/octet-stream
	public String ext2ctype(String path) {
		String ctype = map.getContentTypeFor(path);
		return ctype == null ? "application/octet-stream" : ctype;
	}
}
