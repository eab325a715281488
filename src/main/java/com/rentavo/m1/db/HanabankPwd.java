package com.rentavo.m1.db;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * DB 패스워드 조회 (-Dtrustnet.home=... -Dtrustnet.conf=파일).
 * The file is a properties file with the key passwd.
 */
public class HanabankPwd {

	public String getDbmsPasswd(String conf) throws IOException {
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(conf)) {
			p.load(in);
		}
		String passwd = p.getProperty("passwd");
		if (passwd == null) {
			throw new IOException("passwd not found in " + conf);
		}
		return passwd.trim();
	}
}
