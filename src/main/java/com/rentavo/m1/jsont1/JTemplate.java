/*
 * Splits template text into plain-text blocks and m: tag blocks, nests them into a tree with a
 * stack, and renders the tree against a JSON object. compile runs parse and then makeTree;
 * transformB renders from the root block, so it only produces output after compile. main reads a
 * template and a JSON file from the templates directory and prints the tree and the result.
 */
package com.rentavo.m1.jsont1;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class JTemplate {
	ArrayList<JTemplateBlock> blocks = new ArrayList<JTemplateBlock>();
	/**
	 * Matches opening, closing and self-closing tags in the m: namespace.
	 */
	Pattern p = Pattern.compile("</{0,1}m:[^>]+>");
	
	public JTemplate parse(String s) {
		
		// Clearing lets one instance be compiled again, and the root block always sits at index 0.
		blocks.clear();
		JTemplateBlock root = new JTemplateBlock();
		blocks.add(root);
		
		Matcher m = p.matcher(s);
		int start = 0;
		int tc = 0;
		
		while(m.find()) {
			// The text before each tag becomes its own block, even when empty; "a<m:value
			// select=\"x\"/>b" gives root, "a", the tag, and "b".
			blocks.add( new JTemplateBlock(s.substring(start, m.start())));
			blocks.add( new JTemplateBlock(m.group()));
			start = m.end();
			tc++;
		}
		blocks.add( new JTemplateBlock(s.substring(start)));
		
		Iterator<JTemplateBlock> itr = blocks.iterator();
		while( itr.hasNext()) {
			JTemplateBlock block = itr.next();
			
		}
		return this;
	}
	
	/**
	 * The stack keeps the innermost open block at index 0, and the root is pushed first. A start
	 * tag is attached to its parent and then pushed, and an end tag must match the innermost open
	 * tag; it is attached to that block before the block is popped. Tags that are still open at
	 * the end cause no error.
	 */
	public int makeTree() throws JTemplateException {
		ArrayList<JTemplateBlock> stack = new ArrayList<JTemplateBlock>();
		
		Iterator<JTemplateBlock> itr = blocks.iterator();
		int i = 0;
		while( itr.hasNext()) {
			JTemplateBlock b = itr.next();
			if(i== 0) {
				stack.add(0, b);
			}
			else {
				if(stack.size() == 0)
					throw new JTemplateException(b.tag + "의 부모/루트가 없습니다. ");

				// This local p is the innermost open block and hides the pattern field of the same
				// name.
				JTemplateBlock p = stack.get(0);
				switch(b.type){
				case JTemplateBlock.BT_TEXT: 
					p.addChild(b);
					break;
				case JTemplateBlock.BT_TAG:
					p.addChild(b);
					break;
				case JTemplateBlock.BT_TAGSTART:
					p.addChild(b);
					stack.add(0, b);
					break;
				case JTemplateBlock.BT_TAGEND:
					// For example, "<m:a>" followed by "</m:forEach>" compares a with forEach and
					// throws.
					if(p.tag.equals(b.tag)) {
						p.addChild(b);
						stack.remove(0);
					}
					else {
						throw new JTemplateException(b.tag + " 닫기 불일치 ");
					}
					break;
				}
			}
			i++;
		}
		return 0;
	}
	public JTemplate compile(String s) throws JTemplateException {
		parse(s);makeTree();
		return this;
	}
	public void printTree() {
		if(blocks.size() == 0) return ;
		blocks.get(0).printTree(0);
	}
	/**
	 * Makes one read into a buffer of 102400 bytes and decodes with the platform charset. Any
	 * exception, including an empty file where read returns -1, makes it return "".
	 */
	public static String readAll(String file) {
		try {
			FileInputStream fis = new FileInputStream(new File(file));
			byte[] d = new byte[1024 * 100];
			int r = fis.read(d);
			fis.close();
			String s = new String(d,0,r);
			return s;
		} catch (Exception e) {
			return "";
		}
	}
	
	/**
	 * Returns -1 when nothing has been parsed; otherwise the JSON root serves as both the root and
	 * the first context.
	 */
	public int transformB(JSONObject root, StringBuilder sb) throws JTemplateException {
		if(blocks.size() < 1) return -1;
		return blocks.get(0).transform(root, root, sb);
	}
	

	
	public static void main(String[] args) throws IOException, JTemplateException, JSONException {
		String s = JTemplate.readAll("templates/first.tmpl");
		JTemplate tmpl = new JTemplate();
		tmpl.compile(s);
		tmpl.printTree();
		String jstr                 = "";
		JSONObject jo               = new JSONObject();
		
		jstr = JTemplate.readAll("templates/first.json");
		try {
			jo = (JSONObject)new JSONParser().parse(jstr);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		System.out.println(jo);
		
		System.currentTimeMillis();
		int i = 1;
		if(i < 1000000) {
			StringBuilder sb = new StringBuilder();
			tmpl.transformB(jo, sb);
			String v = sb.toString();
			System.out.println(v);
		}
	
	}
}
