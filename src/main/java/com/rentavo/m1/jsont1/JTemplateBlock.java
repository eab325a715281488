/*
 * A single node of the template tree: plain text, start tag, self-closing tag, end tag, or the
 * root. The constructor sorts the raw string into one of these, extracts the tag name and
 * attributes, and compiles a select attribute into a JPath. transform writes output recursively:
 * text is copied, forEach repeats its children, value appends the selected object, and root
 * renders its children. Any other tag, and every end tag, produces nothing, and the children of
 * such tags are skipped.
 */
package com.rentavo.m1.jsont1;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class JTemplateBlock {
	public static final int BT_ROOT = 0;
	public static final int BT_TAG = 1;
	public static final int BT_TAGSTART = 2;
	public static final int BT_TAGEND = 3;
	public static final int BT_TEXT = 4;
	
	public String text = "";
	public String tag = "";
	public int type = BT_TEXT;
	ArrayList<JTemplateBlock> children = null;
	
	public JPath jpath = null;
	JAttributes attributes = null;
	
	public JTemplateBlock() {type = BT_ROOT;}
	public JTemplateBlock(String v) {
		if(v.startsWith("<m:")) { //tag start
			// For "<m:value select=\"a\"/>" the type is BT_TAG and the name is value; with no
			// space, the name ends at '>', so "<m:br/>" gets the name "br/".
			type = v.endsWith("/>") ? BT_TAG : BT_TAGSTART;
			int sp = v.indexOf(" ", 3);
			if(sp<0) sp = v.indexOf(">", 3);
			if(sp>=0) {
				tag = v.substring(3,sp);
				
				// The attribute text still holds the trailing ">" or "/>", and the JAttributes
				// regex skips it.
				String attrs = v.substring(sp).trim();
				if(! attrs.equals(""))
					attributes = new JAttributes(attrs);
			}
		}
		else if(v.startsWith("</m:")) { // tag end
			type = BT_TAGEND;
			int sp = v.indexOf(" ", 4);
			if(sp<0) sp = v.indexOf(">", 4);
			if(sp>=0)
				tag = v.substring(4,sp);
		}
		else { //text
			type = BT_TEXT;
		}
		// Tags keep their raw string as well, which printTree shows.
		text = v;
		
		// A jpath is set only when the select attribute is not blank; without one, forEach and
		// value make transform return -1.
		if(type == BT_TAGSTART || type == BT_TAG) {
			String pth = getAttribute("select");
			if( pth.trim().equals("")) {
				// no select attribute.
			}
			else
				jpath = JPath.compile(pth.trim());
		}
	}
	
	@Override
	public String toString() {
		return "T{" +tag + "}:" + text;
	}
	
	private void mkChildren() {
		if(children == null) children = new ArrayList<JTemplateBlock>();
	}
	public int addChild(JTemplateBlock c) {
		mkChildren();
		children.add(c);
		return children.size();
	}
	public void printTree(int depth) {
		String ttag = "";
		for(int i=0;i<depth;i++) {
			ttag += " ";
		}
		if(type == BT_TAGEND) ttag += "/";
		// Prints the depth as two digits and then the name padded to seven characters, with "/" in
		// front of end tags; a forEach at depth 1 prints as "01: forEach:".
		String lpad = String.format("%02d:%-7s:",depth, ttag +(type == BT_TEXT ? "TEXT" : tag));
		// Line breaks are removed so that each block prints on one line.
		System.out.println(lpad +  text.replaceAll("[\\n\\r]", ""));
		if(children == null) return;
		Iterator<JTemplateBlock> itr = children.iterator();
		while(itr.hasNext()) {
			JTemplateBlock b = itr.next();
			b.printTree(depth+1);
		}
	}
	
	public String getAttribute(String name) {
		return attributes == null ? "" : attributes.get(name);
	}
	
	@SuppressWarnings("unchecked")
	public int transform(JSONObject root, Object context, StringBuilder sb) throws JTemplateException {
		if(type == BT_TEXT) {
			sb.append(text);
		}
		else if(type == BT_TAGSTART && tag.equals("forEach")) {
			if(jpath == null) return -1;
			try {
				Object o = jpath.select(root, context);
				// For an array of three elements the children are rendered three times, each time
				// with that element as the context.
				if(o instanceof JSONArray) {
					JSONArray arr = (JSONArray)o;
					
					for(int i=0;i<arr.size();i++) {
						Object ctxSub = arr.get(i);
						for(int c=0;children !=null &&  c<children.size();c++) {
							JTemplateBlock cblock = children.get(c);
							cblock.transform(root, ctxSub, sb);
						}
					}
				}
				else {
					// A value that is not an array, including null, renders the children once with
					// that value as the context.
					for(int c=0;children !=null &&  c<children.size();c++) {
						JTemplateBlock cblock = children.get(c);
						cblock.transform(root, o, sb);
					}
				}
			} catch (JSONException e) {
				// A selection error is printed and rendering goes on.
				e.printStackTrace();
			}

		}
		else if(type == BT_TAG && tag.equals("value")) {
			if(jpath == null) return -1;
			try {
				Object o = jpath.select(root, context);
				// StringBuilder.append(Object) writes "null" when nothing was selected.
				sb.append(o);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		else if(type == BT_ROOT) {
			for(int c=0;children !=null &&  c<children.size();c++) {
				JTemplateBlock cblock = children.get(c);
				cblock.transform(root, context, sb);
			}
		}
		
		return 0;
	}
}
