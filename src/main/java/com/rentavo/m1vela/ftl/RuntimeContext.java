/*
 * Acts as a template's root hash and exposes three maps through Scope views under the keys stack,
 * session and process; any other key is undefined. Java code reads and fills the same maps through
 * the getters. The static getIn helpers pull a key out of a Map, a template hash or any wrapped
 * object, then convert it to text, a number or a boolean. They fall back to a default when the key
 * is missing or cannot be converted.
 */
package com.rentavo.m1vela.ftl;

import freemarker.template.SimpleScalar;
import freemarker.template.TemplateBooleanModel;
import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateNumberModel;
import freemarker.template.TemplateScalarModel;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 템플릿의 루트 변수 "m1". 세 영역(map)을 템플릿에 보여준다.
 * m1.stack : 실행 1회의 결과 (return, errorMsg, responseText ...), 실행마다 clearStack
 * m1.session : 핸들러/채널 설정
 * m1.process : 러너블 사이에 공유하는 값 (processConfigs, channels ...)
 * 템플릿에서 값 쓰기: ${m1.stack.put("return", 1)}, 읽기: m1.session["contexts"]
 * 템플릿이 넣은 값은 TemplateModel 그대로 보관하고, Java 쪽은 getIn 으로 꺼낸다.
 */
public class RuntimeContext implements TemplateHashModel {
	/**
	 * Shared by every instance, and used to wrap plain Java values for templates on each read.
	 */
	static VelaObjectWrapper wrapper = new VelaObjectWrapper();

	Logger logger = null;

	Map<Object, Object> mapStack = new LinkedHashMap<Object, Object>();
	Map<Object, Object> mapSession = new LinkedHashMap<Object, Object>();
	Map<Object, Object> mapProcess = new LinkedHashMap<Object, Object>();

	/**
	 * Each Scope holds the same map object as the field above it, so writes made from either side
	 * are seen by the other.
	 */
	Scope stack = new Scope(mapStack);
	Scope session = new Scope(mapSession);
	Scope process = new Scope(mapProcess);

	public RuntimeContext() {
		this(Logger.getLogger(RuntimeContext.class));
	}

	public RuntimeContext(Logger logger) {
		this.logger = logger;
	}

	public Map<Object, Object> getMapStack() {
		return mapStack;
	}

	public Map<Object, Object> getMapSession() {
		return mapSession;
	}

	public Map<Object, Object> getMapProcess() {
		return mapProcess;
	}

	/**
	 * Only the stack is emptied, so session and process values survive into the next run.
	 */
	public void clearStack() {
		mapStack.clear();
	}

	public void clear() {
		mapStack.clear();
		mapSession.clear();
		mapProcess.clear();
	}

	public TemplateModel get(String key) throws TemplateModelException {
		if (key.equals("stack"))
			return stack;
		if (key.equals("session"))
			return session;
		if (key.equals("process"))
			return process;
		return null;
	}

	public boolean isEmpty() throws TemplateModelException {
		return false;
	}

	/**
	 * 한 영역의 템플릿 보기. "put" 은 put(key, value) 메소드이고, 그 밖의 키는 map 값이다.
	 */
	static class Scope implements TemplateHashModel {
		Map<Object, Object> map;

		Scope(Map<Object, Object> map) {
			this.map = map;
		}

		TemplateMethodModelEx put = new TemplateMethodModelEx() {
			public Object exec(List args) throws TemplateModelException {
				if (args.size() < 2)
					throw new TemplateModelException("put needs 2 params: key, value");
				// The key is stored as the first argument's toString(), and the value as the
				// argument model itself, unconverted.
				map.put(args.get(0).toString(), args.get(1));
				// Returning an empty string lets ${...put(...)} print nothing.
				return new SimpleScalar("");
			}
		};

		public TemplateModel get(String key) throws TemplateModelException {
			if (key.equals("put"))
				return put;
			Object v = map.get(key);
			// Template models pass through unchanged; anything else is wrapped again on every
			// read.
			if (v == null || v instanceof TemplateModel)
				return (TemplateModel) v;
			return wrapper.wrap(v);
		}

		public boolean isEmpty() throws TemplateModelException {
			return map.isEmpty();
		}
	}

	/** src(Map, TemplateHashModel, 또는 그 밖의 객체)의 key 값. 없으면 null. */
	static Object valueOf(Object src, String key) {
		try {
			// Map values come back raw, without wrapping, so textOf may see either Java types or
			// template types.
			if (src instanceof Map)
				return ((Map<?, ?>) src).get(key);
			if (src != null && !(src instanceof TemplateHashModel))
				src = wrapper.wrap(src);
			if (src instanceof TemplateHashModel)
				return ((TemplateHashModel) src).get(key);
		} catch (TemplateModelException e) {
			// Lookup errors are only logged; the caller then sees null and uses its default.
			Logger.getLogger(RuntimeContext.class).error("getIn " + key, e);
		}
		return null;
	}

	/** 값을 문자열로 (TemplateModel 이면 그 값으로). 숫자/불린/문자열이 아니면 null. */
	static String textOf(Object v) throws TemplateModelException {
		if (v instanceof TemplateScalarModel)
			return ((TemplateScalarModel) v).getAsString();
		if (v instanceof TemplateNumberModel)
			return ((TemplateNumberModel) v).getAsNumber().toString();
		if (v instanceof TemplateBooleanModel)
			return String.valueOf(((TemplateBooleanModel) v).getAsBoolean());
		if (v instanceof String || v instanceof Number || v instanceof Boolean)
			return v.toString();
		return null;
	}

	public static String getIn(Object src, String key, String def) {
		try {
			String s = textOf(valueOf(src, key));
			return s == null ? def : s;
		} catch (TemplateModelException e) {
			return def;
		}
	}

	public static long getIn(Object src, String key, long def) {
		try {
			Object v = valueOf(src, key);
			if (v instanceof TemplateNumberModel)
				return ((TemplateNumberModel) v).getAsNumber().longValue();
			if (v instanceof Number)
				return ((Number) v).longValue();
			String s = textOf(v);
			// Parsing through double truncates toward zero, so "3.9" gives 3 and "-2.5" gives -2.
			// Text that is not a number falls back to def.
			return s == null ? def : (long) Double.parseDouble(s.trim());
		} catch (TemplateModelException | NumberFormatException e) {
			return def;
		}
	}

	public static int getIn(Object src, String key, int def) {
		// The long result is narrowed, so values outside the int range wrap around, e.g.
		// 4294967297 becomes 1.
		return (int) getIn(src, key, (long) def);
	}

	public static boolean getIn(Object src, String key, boolean def) {
		try {
			Object v = valueOf(src, key);
			if (v instanceof TemplateBooleanModel)
				return ((TemplateBooleanModel) v).getAsBoolean();
			if (v instanceof Boolean)
				return (Boolean) v;
			String s = textOf(v);
			if (s == null || s.trim().equals(""))
				return def;
			// After trimming, numeric text follows the rule below: " 0.0 " gives false and "2"
			// gives true. "1e3" does not match the pattern, so it falls through to parseBoolean
			// and gives false.
			s = s.trim();
			// 숫자는 0 이 아니면 true ("return" 이 1/0 으로 오는 경우)
			if (s.matches("-?\\d+(\\.\\d+)?"))
				return Double.parseDouble(s) != 0;
			// Only "true", in any letter case, gives true; "yes" or "Y" give false.
			return Boolean.parseBoolean(s);
		} catch (TemplateModelException e) {
			return def;
		}
	}
}
