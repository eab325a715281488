/*
 * Loads a properties file into a caller's Properties object. Before the file's own lines, it
 * copies in environment variables and system properties. Its line syntax adds an encoding
 * declaration, backslash continuations, "."-prefixed keys that extend the last full key, include,
 * if/else/endif blocks and $(name) substitution. load reads each logical line and passes keys and
 * values through replaceVars, which hands $(prefix:text) references to resolveNSValue. loadedFiles
 * and ifStack are instance state, so they carry across nested includes and across repeated load
 * calls on the same instance. An optional LoadHook takes over storing each entry and is told when
 * the top-level file ends.
 */
package com.rentavo.m1.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PropertiesV2 {
	
	public PropertiesV2() {
		super();
		// Crypto is initialised here because resolveNSValue calls crypto.decryptData for M1PWD
		// references, and non-static namespace calls build a fresh instance of this class through
		// this constructor.
		this.crypto.init();
	}

	/**
	 * Absolute paths already read; a repeated path is skipped, which also stops include loops.
	 */
	public LinkedHashMap<String, String> loadedFiles = new LinkedHashMap<String,String>();
	
	/**
	 * One open if.<key> block; isTrue says whether lines inside it are kept, and else flips it.
	 */
	class IfClause {
		String key = "";
		boolean isOpen 	= true;
		boolean isTrue 	= false;
	}
	/**
	 * The innermost block sits at index 0, and load only looks at that one when deciding to drop
	 * lines.
	 */
	ArrayList<IfClause> ifStack = new ArrayList<IfClause>();

	/**
	 * Receives each entry in place of props.put; load ignores both return values.
	 */
	public interface LoadHook {
		public int onLoad(Properties props, String keyRaw, String valueRaw, String key, String value);
		public int onFinish(Properties props);
	}
	
	Crypto crypto = new Crypto();
	
	/**
	 * Matches a reference such as $(db.host): "$(", then one or more characters that are neither
	 * ")" nor "$", then ")".
	 */
	Pattern patVar = Pattern.compile("\\$\\([^\\)\\$]+\\)");
	String 	sPatProtect = "\\$\\([^\\)\\$]+:[^\\)\\$]+\\)";

	/**
	 * Verbose tracing is on only when the system property m1.config.silent is exactly "verbose".
	 */
	boolean verbose 	= 
			System.getProperty("m1.config.silent","false").equals("verbose");
	
	public static String staticDecrypt(String value)
	{
		return "[" + value + " static descrypted]";
	}
	
	/**
	 * Default target of resolveNSValue when namespace.<prefix>.method is unset; returns the input
	 * wrapped in brackets with marker text.
	 */
	public String decrypt(String value)
	{
		return "[" + value + " descrypted]";
	}
	
	/**
	 * M1PWD goes straight to crypto.decryptData; any other prefix reads namespace.<prefix>.class
	 * (default this object's class), .method (default decrypt), .static and .nullretry from props,
	 * then calls that one-String-argument method by reflection.
	 */
	protected String resolveNSValue(String prefix, String value, Properties props) 
	{
		if(prefix.equals("M1PWD"))
		{
			return crypto.decryptData(value);
		}

		String cls = props.getProperty( "namespace." + prefix + ".class",
				getClass().getName());
		String mthd = props.getProperty( "namespace." + prefix + ".method",
					"decrypt");
		
		String istatic = props.getProperty( "namespace." + prefix + ".static",
								"false");
		String nullretry = props.getProperty( "namespace." + prefix + ".nullretry",
		"false");
		
		String retvalue = null;
		// nullretry 가 true 면 값이 나올 때까지 5초 간격으로 재시도한다.
		while(true)
		{
			try 
			{
				Class 	c = Class.forName(cls);
				Method 	m = c.getMethod(mthd,new Class[]{String.class});
				// With static=true the method is invoked with no receiver; otherwise a new
				// instance is made from the public no-arg constructor on each attempt.
				if(istatic.trim().equals("true")){
					Object v = m.invoke(null, new Object[]{value});
					retvalue = v.toString();
				}else {
					Object o = c.newInstance();
					Object v = m.invoke(o, new Object[]{value});
					retvalue = v.toString();
				}
			}
			catch (ClassNotFoundException e) 
			{
				// Any failure, including a null return from the method (toString then throws and
				// lands in the last catch), is printed and leaves retvalue null for this attempt.
				e.printStackTrace();
			}
			catch (SecurityException e) 
			{
				e.printStackTrace();
			}
			catch (NoSuchMethodException e) 
			{
				e.printStackTrace();
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			// Returns on a non-blank result, or on any result when nullretry is not "true"; with
			// nullretry=true, a null or blank result is retried every 5 seconds with no limit,
			// holding up load.
			if((retvalue != null && !retvalue.trim().equals("")) || !nullretry.equals("true")) 
			{
				return retvalue;
			}
			try {
				System.out.println("Decryption값이 null이거나 empty여서 5초후 재시도 합니다.");
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Expands references left to right until none remain, and a value brought in by substitution
	 * is expanded in turn; with host=db1 and port=5432, "$(host):$(port)" becomes "db1:$(port)",
	 * then "db1:5432". Unknown names become "". key is used only to name the __M1PWD__ marker.
	 */
	public String replaceVars(String key, String value, Properties props)
	{
		// A value with no "$" comes back untouched, not even trimmed.
		if(value.indexOf("$") < 0) return value;
		value = value.trim();

		while(true)
		{
			Matcher m = patVar.matcher(value);

			if(!m.find()) return value;

			String sKey = value.substring(m.start(),m.end());
			String sValue = "";

			// Namespace 로 분기 
			int nssep = sKey.indexOf(":");

			// Any ":" in the reference selects the namespace path: "$(M1PWD:abc)" gives prefix
			// "M1PWD" and remains "abc".
			if(nssep > 1)
			{
				String prefix = sKey.substring(2,nssep);
				String remains = sKey.substring(nssep+1,sKey.length()-1);
				// The unexpanded value is then stored under "__M1PWD__" plus key; load's verbose
				// log checks that marker and prints **** instead of the value.
				sValue = resolveNSValue(prefix,remains,props);
				//re-injection procedure..
				props.put("__M1PWD__" + key, value);
			}
			else
			{
				// The plain name between "$(" and ")" is trimmed and looked up in props, which
				// already holds the environment variables and system properties copied by load.
				sValue = props.getProperty( sKey.substring(2,sKey.length()-1).trim() );
			}

			if(sValue==null) sValue ="";
			// String.replace swaps every copy of this reference at once, so repeats cost one pass.
			value = value.replace(sKey, sValue)
					;
		}
	}
	
	public void load(File propFile, Properties props ) throws IOException {
		load(propFile, props,null);
	}

	/**
	 * Returns quietly if the file is missing or its absolute path is already in loadedFiles.
	 */
	public void load(File propFile, Properties props ,LoadHook lh ) throws IOException {
		if(!propFile.exists())
		{
			return;
		}

		if(loadedFiles.get(propFile.getAbsolutePath()) != null)
		{
			System.out.println("already loaded ." + propFile.getAbsolutePath());
			return;
		}

		loadedFiles.put(propFile.getAbsolutePath(), propFile.getAbsolutePath());
		
		// ENV 를 default 로 로딩시킨다. 
		Iterator<Map.Entry<String,String>> itr =  System.getenv().entrySet().iterator();
		// Copied on every call, includes too: a system property beats an environment variable of
		// the same name, and both overwrite same-named keys set by files read earlier.
		while(itr.hasNext())
		{
			Map.Entry<String,String> s = itr.next();
			props.put(s.getKey(), s.getValue());
			if(verbose)
				System.out.println("REGISTER ENV " + s.getKey() + "=" + s.getValue() );
		}
		
		Iterator<Map.Entry<Object,Object>> itr2 =  System.getProperties().entrySet().iterator();
		while(itr2.hasNext())
		{
			Map.Entry<Object,Object> s = itr2.next();
			props.put(s.getKey(), s.getValue());
			if(verbose)
				System.out.println("REGISTER SYSPROP " + s.getKey() + "=" + s.getValue() );
		}
		
		String encoding 			=
			Charset.defaultCharset().displayName();
		FileInputStream fis = new FileInputStream(propFile);
		try {
		// Peeks at up to 128 bytes, decoded with the platform charset, for text like "##
		// encoding=UTF-8" anywhere in them; otherwise the platform charset is used. That line
		// starts with "#", so it is later dropped as a comment.
		byte[] encdecl = new byte[128];
		int sz = fis.read(encdecl);
		if(sz > 0) {
			// The negative skip moves back to the start of the file so the reader sees the whole
			// file, declaration included.
			fis.skip(-sz);
			String sencdecl = new String(encdecl,0,sz).trim();
			Pattern penc		= Pattern.compile("\\#\\#+\\s*encoding\\s*=\\s*([\\w\\-]+).*");
			Matcher m 			= penc.matcher(sencdecl);
			if(m.find()) {
				encoding = m.group(1);
			}
		}
		System.out.println("설정 PROPS FILE LOADING .. " + propFile.getPath() + " as " + encoding);		
		BufferedReader  frdr 	= 
				new BufferedReader(new InputStreamReader(fis,encoding)); 
		
		LineNumberReader lReader = new LineNumberReader(frdr);
		String line 		= "";
		String context 	= "";
		String finLine 	= "";
		while((line = lReader.readLine()) != null)
		{
			
			// While the innermost block is false, each line is dropped unless it starts with that
			// block's endif.<key> or else.<key>; this runs before comment and continuation
			// handling.
			if(ifStack.size() > 0)
			{
				IfClause ifc = ifStack.get(0);
				if(ifc.isOpen && !ifc.isTrue)
				{
					if(line.trim().startsWith("endif." + ifc.key) == false && line.trim().startsWith("else." + ifc.key) == false)
					{
						continue;
					}
				}
			}
			
			if(line.trim().startsWith("#")) 
			{
				//주석
				if(verbose) 
					System.out.println("주석 " + lReader.getLineNumber() + ":" + line);
				continue;
			}

			// A trailing backslash joins the next physical line into finLine, with the backslash
			// removed and no space added.
			if(line.endsWith("\\")) {
				finLine += line.substring(0,line.length()-1);
				continue;
			} else {
				finLine += line;
			}

			// Only the first "=" splits, so "url=a=b" gives key url and value "a=b"; the value is
			// not trimmed unless it holds a "$".
			int ieq = finLine.indexOf("=");

			if(ieq >= 0)
			{
				String keydec = finLine.substring(0,ieq).trim()
						;
				String valuedec = finLine.substring(ieq+1,finLine.length());

				String key 	= keydec;
				String value = valuedec;

				key = replaceVars(key,key,props)
						;
				// The value is resolved under the full key (a "."-key joined to context) so the
				// __M1PWD__ marker matches the name stored below.
				value = replaceVars(key.startsWith(".") ? context + key : key,value,props)
						;

				// include=<path> is relative to this file's directory; a directory loads each
				// *.properties file in it, in listFiles order. Included files are loaded without
				// the hook.
				if(key.equals("include")) {
					File some = new File(propFile.getParent(), value);
					if(some.isDirectory()) {
						System.out.println("load directory " + value);
						File[] files = 
								some.listFiles(
										new FileFilter() {
											public boolean accept(File pathname) {
												return pathname.isFile() && pathname.getName().endsWith(".properties");
											}});
						if(files != null) {
							for(File f : files) {
								System.out.println("  load " + f.getName() );
								load(f, props);
							}
						}
					} else {
						System.out.println("load " + value);
						load(new File(propFile.getParent(), value), props);
					}
				} else if(key.startsWith("if.")) {
					// if.<key>=<value> opens a block that is true when <key>, as already in props,
					// equals the value exactly; for example if.mode=test with mode=test.
					String ifKey 			= key.substring(3);
					String testVal			= ((String)props.getProperty(ifKey, ""));
					IfClause ifc 			= new IfClause();
					ifc.key 				= ifKey;
					ifc.isOpen 			= true;
					ifc.isTrue 			= testVal.equals(value);
					ifStack.add(0,ifc);
				} else {
					// After "db=x", the line ".url=y" stores db.url=y; each full key resets
					// context.
					if(key.startsWith(".")) 
					{
						// 컨텍스트 키인 경우.
						key = context + key;
					} else {
						context = key;
					}
					// 복호화된 값은 로그에 남기지 않는다.
					if(verbose)
						System.out.println("등록 " + lReader.getLineNumber() + ":" + key + "="
								+ (props.containsKey("__M1PWD__" + key) ? "****" : value));
					// With a hook, the hook stores the entry and gets both the raw key and value
					// text and the resolved ones.
					if(lh == null)
						props.put(key, value);
					else
						lh.onLoad(props, keydec, valuedec, key, value);
				}
			}else {
				if(!finLine.trim().equals(""))
				{
					String key = finLine.trim();
					// endif.<key> pops the innermost block only when the keys match; a mismatch is
					// printed and the stack is left as it was.
					if(key.startsWith("endif.")) {
						String ifKey 		= key.substring(6);
						String testVal 		= ((String)props.getProperty(ifKey, ""));
						IfClause ifc 		= ifStack.size() > 0 ? ifStack.get(0) : null;
						if(ifc == null) System.out.println(key + " 불일치");
						else if(!ifc.key.equals(ifKey)) {
							System.out.println(key + " 불일치 <> " + ifc.key);
						} else {
							ifStack.remove(0);
						}
					} else if(key.startsWith("else.")) {
						String ifKey 		= key.substring(5);
						String testVal 	= ((String)props.getProperty(ifKey, ""));
						IfClause ifc 		= ifStack.size() > 0 ? ifStack.get(0) : null;
						if(ifc == null) System.out.println(key + " 불일치");
						else if(!ifc.key.equals(ifKey)) {
							System.out.println(key + " 불일치 <> " + ifc.key);
						} else {
							// else.<key> flips the innermost block, so a second else flips it
							// back.
							ifc.isTrue = !ifc.isTrue;
						}
						
					} else {
						String keydec = key;
						// A line with no "=" is stored with an empty value and becomes the context
						// for the "."-keys that follow.
						key = replaceVars(finLine.trim(),finLine.trim(),props);
						context = key;
						if(verbose)
						System.out.println("키만 " + lReader.getLineNumber() + ":" + key);
						if(lh == null)
							props.put(key, "");
						else							
							lh.onLoad(props, keydec, "", key, "");
					}
				}
			}
			// Reset after each logical line; continued lines leave the loop earlier and keep
			// accumulating.
			finLine = "";
		}
		} finally {
			fis.close();
		}
		// onFinish runs once, after the file is closed, and only for the call that was given the
		// hook.
		if(lh != null) 
			lh.onFinish(props);
	}
}
