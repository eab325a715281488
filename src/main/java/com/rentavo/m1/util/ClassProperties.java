package com.rentavo.m1.util;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 클래스(또는 prefix)와 태그별 설정 조회.
 * getProperty(key, default) 는 global 에서 "<prefix>.<key>.<TAG>", "<prefix>.<key>" 순서로 찾고
 * 없으면 default 를 돌려준다. global 은 class path 의 첫 m1.properties 를 PropertiesV2 로 읽은 것이다.
 */
public class ClassProperties {

	public static Properties global = new Properties();

	static boolean debug = false;

	/** true 이면 조회 로그를 남기지 않는다 (debug 이면 계속 남김). */
	public AtomicBoolean silent = new AtomicBoolean(false);

	String prefix;
	String tag;

	static {
		load();
	}

	public ClassProperties(Object owner, String tag) {
		this(owner.getClass().getName(), tag);
	}

	public ClassProperties(String prefix, String tag) {
		this.prefix = prefix;
		this.tag = tag == null ? "" : tag;
	}

	public ClassProperties(Object owner) {
		this(owner, "");
	}

	public ClassProperties(String prefix) {
		this(prefix, "");
	}

	/** class path 에서 m1.properties 를 찾아 global 로 읽는다. */
	static synchronized void load() {
		URL url = ClassProperties.class.getClassLoader().getResource("m1.properties");
		if (url == null || !url.getProtocol().equals("file")) {
			System.out.println("m1.properties 가 class path 에 없습니다.");
			return;
		}
		try {
			new PropertiesV2().load(new File(url.toURI()), global);
		} catch (IOException | URISyntaxException e) {
			e.printStackTrace();
		}
	}

	public static void setDebug(boolean on) {
		debug = on;
	}

	/** 설정을 다시 읽는다. PropertiesV2 는 한 번 읽은 파일을 건너뛰므로 새 인스턴스로 읽는다. */
	public static synchronized void refresh() {
		global.clear();
		load();
	}

	String lookup(String key) {
		String v = null;
		if (!tag.equals("")) v = global.getProperty(prefix + "." + key + "." + tag);
		if (v == null) v = global.getProperty(prefix + "." + key);
		if (debug || !silent.get()) {
			String shown = global.containsKey("__M1PWD__" + prefix + "." + key + "." + tag)
					|| global.containsKey("__M1PWD__" + prefix + "." + key) ? "****" : v;
			System.out.println("CONFIG " + prefix + "." + key + (tag.equals("") ? "" : "[" + tag + "]") + "=" + shown);
		}
		return v;
	}

	public String getProperty(String key, String def) {
		String v = lookup(key);
		return v == null ? def : v;
	}

	public int getProperty(String key, int def) {
		String v = lookup(key);
		try {
			return v == null ? def : Integer.parseInt(v.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public long getProperty(String key, long def) {
		String v = lookup(key);
		try {
			return v == null ? def : Long.parseLong(v.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public float getProperty(String key, float def) {
		String v = lookup(key);
		try {
			return v == null ? def : Float.parseFloat(v.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public boolean getProperty(String key, boolean def) {
		String v = lookup(key);
		return v == null || v.trim().equals("") ? def : Boolean.parseBoolean(v.trim());
	}
}
