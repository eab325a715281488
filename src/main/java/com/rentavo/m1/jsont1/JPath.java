/*
 * Compiles a slash-separated path such as "/items[2]/name" into elements, each of which picks a
 * key from a JSONObject with an optional array index. select walks the elements in order, starting
 * from root when the expression began with "/" and otherwise from the supplied context. compile is
 * the only way to build an instance and fill pathElements.
 */
package com.rentavo.m1.jsont1;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class JPath {
	boolean isAbsolute = false;
	private JPath() {}
	
	static public class JPathElement {
		String nodeName = "";
		int idx = -1;
		/**
		 * For "items[2]" the name is items and the index is 2; with no brackets both indexOf
		 * results are -1, so the whole token is the name and idx stays -1.
		 */
		private JPathElement(String pathTok) {
			int idx1 = -1;
			int idx2 = -1;
			idx1 = pathTok.indexOf("[");
			idx2 = pathTok.indexOf("]");
			if( idx2 > idx1) {
				idx = Integer.parseInt(pathTok.substring(idx1+1, idx2));
				nodeName = pathTok.substring(0, idx1);
			}
			else
				nodeName = pathTok;
		}
		@SuppressWarnings({ "unchecked" })
		private Object select(Object node) throws JSONException {
			Object c = null;
			if(node instanceof JSONObject) {
				// an empty token (e.g. from a leading "/") keeps the current node
				if(nodeName.isEmpty() && idx < 0) return node;
				c = ((JSONObject) node).get(nodeName);
				// The index applies only when the value is a JSONArray; any other value is
				// returned as it is and the index is ignored.
				if(idx >=0 && c instanceof JSONArray) {
					Object e = ((JSONArray) c).get(idx);
					return e;
				}
				return c;
			}
			return null;
		}
	}
	JPathElement[] pathElements = null;
	
	@SuppressWarnings("unchecked")
	public Object select(JSONObject root, Object context) throws JSONException {
		Object ctx = context;
		if( isAbsolute) ctx = root;
		for(int i=0; i<pathElements.length;i++) {
			JPathElement e = pathElements[i];
			ctx = e.select(ctx);
		}
		return ctx;
	}
	public static JPath compile(String expr) {
		JPath p = new JPath();
		expr = expr.trim();
		// "/a/b" splits into "", "a" and "b", and the empty first token selects the node it is
		// given; "a//b" likewise yields an empty middle token.
		String toks[] = expr.split("/");
		p.isAbsolute = expr.startsWith("/");
		p.pathElements = new JPathElement[toks.length];
		for(int i=0;i<toks.length;i++) {
			p.pathElements[i] = new JPathElement(toks[i].trim());
		}
		return p;
	}
}
