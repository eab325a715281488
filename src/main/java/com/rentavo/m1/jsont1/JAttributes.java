/*
 * Parses name="value" pairs out of a tag's attribute text with one regex and keeps them in a flat
 * list, so get can look a value up by name; an input without pairs, or a name that is absent,
 * yields "".
 */
package com.rentavo.m1.jsont1;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JAttributes {
	// attribute names and values stored alternately: name, value, name, value ...
	ArrayList<String> attrs = null;
	public JAttributes( String expr) {
		// Names may hold only lowercase letters and underscores, and values may not contain a
		// quote; for example ` select="/a/b"/>` yields the pair select and /a/b.
		Pattern p = Pattern.compile("[a-z_]+=\"[^\"]*\"");
		Matcher m = p.matcher(expr);
		
		while(m.find()) {
			if(attrs == null) {
				attrs = new ArrayList<String>();
			}
			String t = m.group();
			// The split limit of 2 keeps any '=' inside the value, and removing the quotes leaves
			// only the value text.
			String kv[] = t.split("=", 2);
			attrs.add(kv[0]);
			attrs.add(kv[1].replace("\"", ""));
			
		}
		
	}
	public String get(String name) {
		if(attrs == null) return "";
		// When a name appears more than once, the first pair wins.
		for(int i=0; i<attrs.size() -1;i+=2) {
			if(attrs.get(i).equals(name)) {
				return attrs.get(i+1);
			}
		}
		return "";
	}
	public static void main(String[] args) {
		Pattern p = Pattern.compile("[a-z_]+=\"[^\"]*\"");
		String s =  " aaa=\"bbbbb\" ccc=\"kkkk\"";
		System.out.println(s);
		Matcher m = p.matcher(s);
		
		while(m.find()) {
			String t = m.group();
	
			t.split("=");
			
		}
	}

}
