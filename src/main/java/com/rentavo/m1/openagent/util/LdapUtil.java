/*
 * Runs one LDAP search and gathers the attribute values of its results into a map. envMap is
 * copied into the environment for the JNDI directory context, and sMap gives the search base
 * "name", the "filter" and a "searchScope" number. The context is opened first and closed in the
 * finally block, whatever the outcome.
 */
package com.rentavo.m1.openagent.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.InvalidSearchControlsException;
import javax.naming.directory.InvalidSearchFilterException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class LdapUtil {
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Map<String, Object> search(Map<String, Object> envMap,Map<String, Object> sMap){
		Hashtable env = new Hashtable(envMap);
		Map<String, Object> rMap = new HashMap<String, Object>();
		DirContext ctx = null;
		
		try {
			// If the context cannot be created, an empty map comes back before sMap is read, just
			// like a search with no hits.
			ctx = new InitialDirContext(env);
		} catch (NamingException e1) {
			e1.printStackTrace();
			return rMap;
		}
		
		String name = (String)sMap.get("name");
		String filter = (String)sMap.get("filter");
		// searchScope must be a BigDecimal holding a SearchControls scope: 0 object, 1 one level,
		// 2 subtree.
		int searchScope = ((BigDecimal)sMap.get("searchScope")).intValue();
		
		SearchControls constraints = new SearchControls();
		constraints.setSearchScope(searchScope);
		
		try {
			// This check sits inside the try, so the finally block still closes the context. A
			// missing name gives null rather than the empty map that other failures return.
			if(name==null){
				new NamingException().printStackTrace();
				return null;
			}
		
		NamingEnumeration results = ctx.search(name, filter, constraints);
		
		if(results==null || !results.hasMore()){
			return rMap;
		}
		
		
		// Attributes of all results go into one map keyed by attribute ID, so a later entry with
		// the same ID replaces an earlier one. Each value is a list of strings, and attributes
		// with no values are skipped.
		while(results.hasMoreElements()){
			SearchResult serResult = (SearchResult)results.next();
			Attributes atts = serResult.getAttributes();
			NamingEnumeration all = atts.getAll();
			while(all.hasMoreElements()){
				Attribute obj = (Attribute) all.next();
				NamingEnumeration all2 = obj.getAll();
				ArrayList<String> list = new ArrayList<String>();
				while(all2.hasMoreElements()) {
					list.add(all2.next().toString());
				}
				if(list.size()>0){
					rMap.put(obj.getID(), list);
				}
			}
			
		}
		
		} catch (InvalidSearchFilterException e) {
			// Each catch returns rMap as filled so far, so an error partway through the results
			// yields partial data.
			e.printStackTrace();
			return rMap;
		} catch (InvalidSearchControlsException e) {
			e.printStackTrace();
			return rMap;
		} catch (NamingException e) {
			e.printStackTrace();
			return rMap;
		} finally {
			try {
				ctx.close();
			} catch (NamingException e) {
				e.printStackTrace();
			}
		}
		return rMap;
	}
}
