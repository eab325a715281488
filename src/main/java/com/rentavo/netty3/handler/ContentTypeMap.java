package com.rentavo.netty3.handler;

import java.io.File;

/**
 * 파일 확장자로 Content-Type 을 찾는다. com.rentavo.email.ContentTypeMap 의 표를 쓴다.
 */
public class ContentTypeMap {
	static com.rentavo.email.ContentTypeMap map = new com.rentavo.email.ContentTypeMap();
	static {
		map.init();
	}

	public static String getContentType(File file) {
		return map.ext2ctype(file.getName());
	}
}
