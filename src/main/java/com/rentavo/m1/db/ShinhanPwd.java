package com.rentavo.m1.db;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * DB 계정 조회 (-Dshbk.pwd.conf=파일 -Dshbk.pwd.node=노드).
 * The file is a properties file holding the account of each node:
 * <pre>
 * ebdba.userid=...
 * ebdba.passwd=...
 * </pre>
 * A missing file or key leaves the value "".
 */
public class ShinhanPwd {
	static Logger logger = Logger.getLogger(ShinhanPwd.class);

	String userId = "";
	String pwd = "";

	public void config(String conf, String node) {
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(conf)) {
			p.load(in);
		} catch (IOException e) {
			logger.error("계정파일 읽기 오류 " + conf, e);
		}
		userId = p.getProperty(node + ".userid", "").trim();
		pwd = p.getProperty(node + ".passwd", "").trim();
	}

	public String getUserId() {
		return userId;
	}

	public String getPwd() {
		return pwd;
	}
}
