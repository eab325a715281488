/*
 * Adapts a template hash to java.util.Map. get forwards to the hash with the key as a string, and
 * entrySet walks the hash's keys on each iteration, fetching every value as it goes. Template
 * errors become null, false or 0, except when an entry is read.
 */
package com.rentavo.m1vela.ftl;

import freemarker.template.TemplateHashModelEx;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateModelIterator;
import freemarker.template.TemplateScalarModel;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 템플릿 해시(TemplateHashModelEx)를 읽기 전용 Map 으로 보여준다. 값은 TemplateModel 그대로.
 */
public class MapForHashModel extends AbstractMap<Object, Object> implements Map<Object, Object> {
	TemplateHashModelEx hash;

	public MapForHashModel(TemplateHashModelEx hash) {
		this.hash = hash;
	}

	public Object get(Object key) {
		try {
			// String.valueOf turns a null key into the text "null".
			return hash.get(String.valueOf(key));
		} catch (TemplateModelException e) {
			return null;
		}
	}

	public Set<Map.Entry<Object, Object>> entrySet() {
		return new AbstractSet<Map.Entry<Object, Object>>() {
			public Iterator<Map.Entry<Object, Object>> iterator() {
				try {
					final TemplateModelIterator it = hash.keys().iterator();
					return new Iterator<Map.Entry<Object, Object>>() {
						public boolean hasNext() {
							try {
								return it.hasNext();
							} catch (TemplateModelException e) {
								// An error here ends the iteration instead of throwing.
								return false;
							}
						}

						public Map.Entry<Object, Object> next() {
							try {
								TemplateModel k = it.next();
								// Keys that are not scalars fall back to toString().
								String key = k instanceof TemplateScalarModel ? ((TemplateScalarModel) k).getAsString() : k.toString();
								return new SimpleImmutableEntry<Object, Object>(key, hash.get(key));
							} catch (TemplateModelException e) {
								// Iterator.next cannot throw a checked exception, so template
								// errors surface as unchecked ones.
								throw new IllegalStateException(e);
							}
						}
					};
				} catch (TemplateModelException e) {
					throw new IllegalStateException(e);
				}
			}

			public int size() {
				try {
					return hash.size();
				} catch (TemplateModelException e) {
					// AbstractMap's size() uses this value, so a failing hash reports as empty.
					return 0;
				}
			}
		};
	}
}
