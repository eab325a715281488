/*
 * Decides whether a phone number is allowed, blocked or rewritten, using rules from a properties
 * file that is found on the class path and reloaded when it changes. The static initializer picks
 * the file name and calls revalidate. Each reload clears the shared static tables and refills them
 * through RegistryLoadHook callbacks from PropertiesV2. queryPhone refreshes first, then,
 * depending on the loaded policy, consults matchPositive, matchNegative, both, or the
 * CachedProperties store. It answers with PHONE_MATCH, PHONE_NOMATCH, or any other string, which
 * is a replacement number.
 */
package com.rentavo.m1.util;

import com.rentavo.m1.ipc.CachedProperties;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhoneRegistry
{
	/**
	 * Policy codes come from the registry.policy entry, and getPolicyName maps them back to text;
	 * COMPOSITE is a separate code, not POSITIVE and NEGATIVE combined as bits.
	 */
	final public static int POLICY_OFF			= 0x00;
	final public static int POLICY_POSITIVE = 0x01;
	final public static int POLICY_NEGATIVE = 0x02;
	final public static int POLICY_COMPOSITE = 0x03;
	final public static int POLICY_DBCACHE = 0x04;
	
	/**
	 * Callers tell results apart with equals: these two sentinels, or any other string, which is
	 * the number to send instead.
	 */
	final public static String PHONE_NOMATCH = "NOMATCH";
	final public static String PHONE_MATCH = "MATCH";
	
	/**
	 * Sign prefixes of file keys: "+" entries feed the allow list and allow patterns, "-" entries
	 * feed the block list and block patterns.
	 */
	final public static String POSITIVE_KEY = "+";
	final public static String NEGATIVE_KEY = "-";
	
	/**
	 * Reset to OFF before every reload and whenever no file is found; under OFF, queryPhone allows
	 * every number.
	 */
	static int policy = POLICY_OFF;
	static boolean verbose = false;
	
	static String PROP_FILE = "m1_phone_registry";
	
	/**
	 * lastModified is the file timestamp of the last successful load; lastCheckModified is when
	 * the file was last checked, which throttles checks by intervalRefresh.
	 */
	static long lastModified = 0;
	static long lastCheckModified = 0;
	
	/**
	 * Kept between checks until the file disappears, at which point the class path is searched
	 * again.
	 */
	static File fProp = null;
	
	static String prop_file = null;
	
	public static boolean silent = false;
	
	public static long intervalRefresh = 30*1000;
	
	/**
	 * positives maps a number with spaces and hyphens removed to its replacement, where an empty
	 * value means allow unchanged; positiveElse is the fallback for unlisted numbers, and a value
	 * starting with "*" means allow unchanged.
	 */
	static Properties positives = new Properties();
	static String positiveElse = null;
	static Properties negatives = new Properties();

	/**
	 * Receives the entries PropertiesV2 loads, including the "pattern.N.replace" entries that
	 * onFinish reads.
	 */
	static Properties global = new Properties();
	
	/**
	 * Patterns are tried in load order, and the first full match wins.
	 */
	static ArrayList<PhonePattern> patternPositives = new ArrayList<PhonePattern>();
	
	static ArrayList<PhonePattern> patternNegatives = new ArrayList<PhonePattern>();
	
	public PhoneRegistry()
	{
	}
	
	/**
	 * The system property m1.phone-registry.file replaces the base name, and ".properties" is
	 * appended. Because lastCheckModified starts at 0, this first revalidate passes the interval
	 * test and loads at once.
	 */
	static
	{
		String propfile = System.getProperty("m1.phone-registry.file");
		silent = true;
		
		if( propfile != null && !propfile.equals("") )
		{
			PROP_FILE = propfile;
		}
		
		prop_file = PROP_FILE + ".properties";
		
		revalidate();
	}
	
	/**
	 * 정규식패턴을 이용하여 검색할때 동작정의..
	 * 정규식패턴에 의해 검색이 성공되었다면 , 이를 참조하여 값을 얻으려면.. replace로 조작할수 있도록...
	 */
	static class RegistryLoadHook
		implements PropertiesV2.LoadHook
	{
		/**
		 * Called once per loaded entry, with all whitespace removed from the key. The branch order
		 * matters: "+ELSE" (case-insensitive) and the "pattern." keys are tested before plain "+"
		 * and "-", otherwise they would be stored as numbers. Always returns 0.
		 */
		public int onLoad(Properties prop, String keyDeclared, String valueDeclared,
				String keyEvaluatedIn, String valueEvaluated)
		{
			String keyEvaluated = keyEvaluatedIn.replaceAll("\\s","");
			
			
			if( keyEvaluated.toUpperCase().startsWith(POSITIVE_KEY+"ELSE") 
					&& !valueEvaluated.trim().equals("") )
			{
				// Spaces and hyphens are stripped, so "1577-0000" becomes "15770000".
				positiveElse = valueEvaluated.replaceAll("[\\s-]","");
			}
			else if( keyEvaluated.startsWith(POSITIVE_KEY+"pattern.")
				|| keyEvaluated.startsWith(NEGATIVE_KEY+"pattern.") )
			{
				//정규패턴 정의.
				try
				{
					// Both signs are one character, so this yields "pattern.001" or
					// "pattern.001.replace" for either sign. A pattern that fails to compile is
					// printed and skipped.
					keyEvaluated = keyEvaluated.substring(POSITIVE_KEY.length()).replaceAll("\\s","");
					valueEvaluated = valueEvaluated.trim();
					
					// Replacement entries are held in prop and attached in onFinish, so it does
					// not matter whether they appear before or after their pattern.
					if( keyEvaluated.indexOf("replace")>=0 )
						prop.put(keyEvaluated, valueEvaluated);
					else
					{
						PhonePattern ppat = new PhonePattern();
						ppat.key = keyEvaluated;
						ppat.pattern = Pattern.compile(valueEvaluated);
						ppat.patterndef = valueEvaluated;
						
						// keyDeclared is checked because keyEvaluated no longer carries the sign.
						if( keyDeclared.startsWith(POSITIVE_KEY) )
							patternPositives.add(ppat);
						else
							patternNegatives.add(ppat);
					}
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
			else if( keyEvaluated.startsWith(POSITIVE_KEY) )
			{
				// Example: "+02-555-1104=1577-0000" stores "025551104" mapped to "15770000".
				keyEvaluated = keyEvaluated.substring(POSITIVE_KEY.length()).replaceAll("[\\s-]","");
				valueEvaluated = valueEvaluated.replaceAll("[\\s-]","");
				
				positives.put(keyEvaluated, valueEvaluated);
			}
			else if( keyEvaluated.startsWith(NEGATIVE_KEY) )
			{
				// Values are stored raw, because matchNegative only tests whether a key is
				// present.
				keyEvaluated = keyEvaluated.substring(NEGATIVE_KEY.length()).replaceAll("[\\s-]","");
				
				negatives.put(keyEvaluated, valueEvaluated);
			}
			else if( keyEvaluated.equals("registry.policy") )
			{
				// Matching is case-insensitive, and any unrecognised value turns the registry OFF.
				if( valueEvaluated.toUpperCase().equals("POSITIVE") )
					policy = POLICY_POSITIVE;
				else if( valueEvaluated.toUpperCase().equals("POSITIVE") )
					policy = POLICY_POSITIVE;
				else if( valueEvaluated.toUpperCase().equals("NEGATIVE") )
					policy = POLICY_NEGATIVE;
				else if( valueEvaluated.toUpperCase().equals("COMPOSITE") )
					policy = POLICY_COMPOSITE;
				else if( valueEvaluated.toUpperCase().equals("DBCACHE") )
					policy = POLICY_DBCACHE;
				else
					policy = POLICY_OFF;
			}
			else if( keyEvaluated.equals("registry.verbose") )
			{
				verbose = valueEvaluated.toUpperCase().equals("TRUE");
			}
			
			return 0;
		}
		
		/**
		 * Runs after all entries are loaded and gives each positive pattern its "<key>.replace"
		 * value; only positive patterns are looked up, since matchNegative never reads a
		 * replacement.
		 */
		public int onFinish(Properties prop)
		{
			Iterator<PhonePattern> itr = patternPositives.iterator();
			while(itr.hasNext())
			{
				PhonePattern pp = itr.next();
				String replace = prop.getProperty(pp.key + ".replace");
						
				if( replace!=null )
					pp.replace = replace;
			}
			
			return 0;
		}
	}
	
	/**
	 * Tries an exact lookup first, then the patterns in order, then the ELSE fallback, but the
	 * fallback applies only under POSITIVE or DBCACHE. Stored keys have spaces and hyphens
	 * removed, but phoneno is looked up as given.
	 */
	private synchronized static String matchPositive(String phoneno)
	{
		String reg = positives.getProperty(phoneno);
		if( reg==null )
		{
			if( verbose )
			{
				System.out.println( "\t"+	POSITIVE_KEY + phoneno+" 검색안됨."
					+ (patternPositives.size()>0? "패턴검사수행":"") );
			}
			
			if( patternPositives.size()>0 )
			{
				Iterator<PhonePattern> itr = patternPositives.iterator();
				while(itr.hasNext())
				{
					PhonePattern p = itr.next();
					Matcher m = p.pattern.matcher(phoneno);
					
					if( m.matches() )
					{
						if( verbose )
						{
							System.out.println("\t\t "+	POSITIVE_KEY + "패턴일치 " + p);
						}
						
						// A non-empty replacement is applied with group references. For example,
						// pattern \d{2}(1588|1577|1599)(\d{4}) with "$1$2" turns "0215770000" into
						// "15770000".
						if( !p.replace.equals("") )
						{
							reg = m.replaceAll(p.replace);
							
							if( verbose )
							{
								System.out.println("\t\t\t "+POSITIVE_KEY + "변경 -> " + reg + " 변경식: " + p.replace);
							}
						}
						else
							reg = PhoneRegistry.PHONE_MATCH;

						break;
					}
					else
					{
						if( verbose )
						{
							System.out.println("\t\t "+POSITIVE_KEY + "패턴불일치 " + p);
						}
					}
				}
			}
		}
		else
		{
			if( verbose )
			{
				if( reg.equals("") )
				{
					System.out.println( "\t"+	POSITIVE_KEY + phoneno + " 일치." );
				}
				else
				{
					System.out.println( "\t"+	POSITIVE_KEY + phoneno
						+"->" + reg +" 일치(변경)" );
				}
			}
			
			// An empty listed value means allow the number unchanged.
			reg = reg.equals("") ? PhoneRegistry.PHONE_MATCH : reg;
		}
		
		if( reg == null 
			&& (policy == POLICY_POSITIVE || policy == POLICY_DBCACHE)
			&& positiveElse != null )
		{
			// An ELSE value starting with "*" allows the number unchanged; any other value is
			// returned as the replacement number.
			if( positiveElse.startsWith("*") )
			{
				reg = PhoneRegistry.PHONE_MATCH;
				
				if( verbose )
				{
					System.out.println( "\t"+	"ELSE(*) 적용" );
				}
			}
			else
			{
				reg = positiveElse;
				
				if( verbose )
				{
					System.out.println( "\t"+	"ELSE 적용(변경) -> " + reg );
				}
			}
		}
		
		return reg==null? PHONE_NOMATCH : reg;
	}
	
	/**
	 * Any exact entry or pattern hit gives PHONE_MATCH, meaning "listed"; queryPhone turns that
	 * into a block. Values and replacements are ignored.
	 */
	private synchronized static String matchNegative(String phoneno)
	{
		String reg = negatives.getProperty(phoneno);
		if( reg==null )
		{
			if( verbose )
			{
				System.out.println( "\t"+NEGATIVE_KEY+phoneno+" 검색안됨."
					+ (patternNegatives.size()>0? " 패턴검사수행":"") );
			}
			Iterator<PhonePattern> itr = patternNegatives.iterator();
			while(itr.hasNext())
			{
				PhonePattern p = itr.next();
				Matcher m = p.pattern.matcher(phoneno);
				
				if( m.matches() )
				{
					if( verbose )
					{
						System.out.println("\t\t "+NEGATIVE_KEY + "패턴일치 " + p);
					}
					
					reg = PhoneRegistry.PHONE_MATCH;

					break;
				}
				else
				{
					if( verbose )
					{
						System.out.println("\t\t "+NEGATIVE_KEY + "패턴불일치 " + p);
					}
				}
			}
		}
		else
		{
			if( verbose )
				System.out.println( "\t"+NEGATIVE_KEY+phoneno+" 일치." );
			reg = PhoneRegistry.PHONE_MATCH;
		}
		return reg==null? PHONE_NOMATCH : reg;
	}
	
	/**
	 * Returns true only when the file was reloaded. A file is reloaded only if it is newer than
	 * the last load and at least 5 s old, so a file modified 3 s before the check waits for the
	 * next check. All tables are cleared before loading, so entries deleted from the file
	 * disappear. Lookups use the same class lock, so they never see a half-loaded table.
	 */
	public synchronized static boolean revalidate()
	{
		long t = System.currentTimeMillis();
		
		if( ( t - lastCheckModified ) > intervalRefresh )
		{
			if( fProp==null || !fProp.exists() )
			{
				fProp = null;
				lastModified = 0;
				//properties 파일을 find.
				String clspath = System.getProperty("java.class.path");
				// The first class path entry that contains the file wins.
				String[] pathes = clspath.split(System.getProperty("path.separator"));
				for(String p : pathes)
				{
					File f = new File(new File(p), prop_file);
					
					if( f.exists() )
					{
						fProp = f;
						break;
					}
				}
			}

			if( fProp==null )
			{
				policy = POLICY_OFF;
				// Recording the check time here also throttles repeated searches for a missing
				// file.
				lastCheckModified = t;
				return false;
			}
			
			long t2 = fProp.lastModified();

			if( (t2 > lastModified) && ((t - t2) > (5*1000)) )
			{
				PropertiesV2 v2 = new PropertiesV2();

				positives.clear();
				negatives.clear();
				global.clear();

				policy = POLICY_OFF;

				patternPositives.clear();
				patternNegatives.clear();
				positiveElse = null;
				
				verbose = false;
				
				try
				{
					// If loading throws IOException, lastModified is left unchanged, so the next
					// check after intervalRefresh retries; until then the tables stay empty and
					// the policy stays OFF.
					v2.load(fProp, global, new RegistryLoadHook());

					lastModified = fProp.lastModified();
					lastCheckModified = t;

					System.out.println("로딩 "  + fProp.getAbsolutePath() + " 수정 " + new Date(lastModified)
							+ " +번호 " + positives.size()
							+ " +패턴 " + patternPositives.size()
							+ " -번호 " + negatives.size()
							+ " -패턴 " + patternNegatives.size()
							);

					return true;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				System.out.println("변경없음 "  + fProp.getAbsolutePath() + " 수정 " + new Date(lastModified));
			}
			
			lastCheckModified = t;
		}
		
		return false;
	}
	
	public synchronized static int getPolicy()
	{
		return policy;
	}

	/**
	 * Reads policy without the class lock, and maps any unknown code to "OFF".
	 */
	public static String getPolicyName()
	{
		String name = "OFF";
		
		switch(policy)
		{
			case POLICY_OFF:
				name = "OFF";
				break;
			case POLICY_POSITIVE:
				name = "POSITIVE";
				break;
			case POLICY_NEGATIVE:
				name = "NEGATIVE";
				break;
			case POLICY_COMPOSITE:
				name = "COMPOSITE";
				break;
			case POLICY_DBCACHE:
				name = "DBCACHE";
				break;
		}
		
		return name;
	}
	
	/**
	 * Refreshes the rules, then dispatches on the policy. NEGATIVE inverts matchNegative.
	 * COMPOSITE needs a positive hit and no negative hit, and returns the positive result, which
	 * may be a replacement. Any unlisted policy code falls through to PHONE_MATCH.
	 */
	public static String queryPhone(String phoneNo)
	{
		PhoneRegistry.revalidate();
		// A local copy of the policy, so every branch below tests the same value.
		int policy = getPolicy();
		
		if( verbose )
		{
			System.out.println("발신번호검사 [" + phoneNo + "] 정책="+ getPolicyName());
		}
		
		if( policy==POLICY_OFF )
			return PhoneRegistry.PHONE_MATCH;
		
		if( policy==POLICY_POSITIVE )
		{
			String reg = matchPositive(phoneNo);
			if( reg.equals(PhoneRegistry.PHONE_NOMATCH) )
				return PhoneRegistry.PHONE_NOMATCH;
			else
				return reg;
		}
		
		if( policy==POLICY_NEGATIVE )
		{
			String reg = matchNegative(phoneNo);
			if( reg.equals(PhoneRegistry.PHONE_MATCH) )
				return PhoneRegistry.PHONE_NOMATCH;
			else
				return PhoneRegistry.PHONE_MATCH;
		}

		// Looks up "phn.positive."+number in CachedProperties; a value or an ELSE fallback gives
		// PHONE_MATCH, never a replacement. An exception from the cache also gives PHONE_MATCH.
		if( policy==POLICY_DBCACHE )
		{
			String reg = null; 
			
			try
			{
				CachedProperties cprop = CachedProperties.getInstance();
				reg = cprop.getProperty("phn.positive." + phoneNo);
				
				// Inside this branch the policy is DBCACHE, so only positiveElse decides the
				// fallback.
				if( reg==null
					&& (policy == POLICY_POSITIVE || policy == POLICY_DBCACHE)
					&& positiveElse != null )
				{
					reg = positiveElse;
					
					if( verbose )
					{
						System.out.println( "\t"+	"ELSE변경 -> " + reg );
					}
				}
				
				if( reg!=null )
					return PhoneRegistry.PHONE_MATCH;
				else
					return PhoneRegistry.PHONE_NOMATCH;
			}
			catch(Exception ex)
			{
				if( reg == null
					&& (policy == POLICY_POSITIVE || policy == POLICY_DBCACHE)
					&& positiveElse != null )
				{
					reg = positiveElse;
					
					if( verbose )
					{
						System.out.println( "\t"+	"ELSE변경 -> " + reg );
					}
				}
				
				ex.printStackTrace();
				return PhoneRegistry.PHONE_MATCH;
			}
		}

		if( policy==POLICY_COMPOSITE )
		{
			String reg = matchPositive(phoneNo);
			
			if( reg.equals(PhoneRegistry.PHONE_NOMATCH) )
			{
				return PhoneRegistry.PHONE_NOMATCH;
			}
			else
			{
				String reg2 = matchNegative(phoneNo);
				if( reg2.equals(PhoneRegistry.PHONE_MATCH) )
					return PhoneRegistry.PHONE_NOMATCH;
				else
					return reg;
			}
		}
		
		return PhoneRegistry.PHONE_MATCH;
	}

	/**
	 * Test driver: it turns on verbose output and uses a 5 s refresh. It queries each argument
	 * 6000 times at 5 s intervals, so edits to the file show up while it runs. With no arguments
	 * it only prints the usage text.
	 */
	public static void main(String[] args)
	{
		intervalRefresh = 5*1000;
		verbose = true;
		
		if( args.length==0 )
		{
			final String usage = ""
				+ "###################################################################################\n"
				+ "# 정책\n"
				+ "# positive :  유효목록(+번호)에 명시적으로 지정된 경우, 또는 패턴(+pattern)으로 지정된 경우 성공\n"
				+ "# negative : 무효목록(-번호)에 명시적으로 지정된 경우, 또는 패턴(-pattern)으로 지정된 경우만 '실패', 그외는 성공\n"
				+ "# composite : 유효목록에 해당되지만, 무효목록에는 해당되지 않은 경우에만 성공.\n"
				+ "# dbcache : phn.positive= 형태로 dbcache에 존재하는 경우에만 성공\n"
				+ "###################################################################################\n"
				+ "\n"
				+ "###################################################################################\n"
				+ "# 유효목록 기록법\n"
				+ "###################################################################################\n"
				+ "# +번호[=변경할번호]\n"
				+ "# 변경할 번호가 지정되면 변경되어 발송\n"
				+ "#\n"
				+ "# +pattern.패턴순번=패턴\n"
				+ "# +pattern.패턴순번.replace=변경번호 또는 패턴\n"
				+ "#\n"
				+ "# 사용예)  010으로 시작하는 번호를 대표번호 15770000으로 변경하는 경우\n"
				+ "#+pattern.001=010\\d*\n"
				+ "#+pattern.001.replace=15770000\n"
				+ "#\n"
				+ "# 사용예)  0215770000을 15770000으로 변경하는 경우\n"
				+ "#+pattern.002= \\d{2}(1588|1577|1599)(\\d{4})\n"
				+ "#+pattern.002.replace=$1$2\n"
				+ "#\n"
				+ "# 사용예)  02 555 1104~1199 까지 허용 composite모드에서 \n"
				+ "#+pattern.003= 0255511\\d\\d\n"
				+ "#-pattern.004= 02555110[123]\n"
				+ "";
		
			System.out.println( usage + "\n\n전화번호 리스트를 입력하세요.");
		}
		
		if( args.length > 0 )
		{
			for(int i=0; i < 6000; i++)
			{
				System.out.println("\n\n#########################################################");
				for(String phoneno : args)
				{
					String r = PhoneRegistry.queryPhone(phoneno);
					
					// A result that is neither sentinel is the replacement number.
					if( r.equals(PHONE_MATCH) )
					{
						System.out.println("  결과="+phoneno+" 허용");
					}
					else if(r.equals(PHONE_NOMATCH) )
					{
						System.out.println("  결과="+phoneno+" 차단");
					}
					else
					{
						System.out.println("  결과="+r+"로 변경하여 허용");
					}
				}
				
				System.out.println("");
				
				try
				{
					Thread.sleep(5000);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
}
