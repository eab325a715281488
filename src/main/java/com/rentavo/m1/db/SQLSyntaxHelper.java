/*
 * Turns SQL text with named @ placeholders, optionally typed or marked as output, plus plain ?
 * markers, into JDBC SQL where every placeholder becomes ?. It keeps one SQLVariable per
 * occurrence in text order, so list position i is JDBC index i+1. The constructor parses at once:
 * @@ escapes and $ date tokens are rewritten, then the v1 or v2 parser fills params. The binding
 * methods then set values by name on a PreparedStatement, converting per declared type and
 * registering output or returning parameters. Per-variable bounded flags record what was set;
 * findUnbounded reports the gaps and refreshBoundedStat clears them for reuse.
 */
package com.rentavo.m1.db;

import com.rentavo.m1.util.ClassProperties;
import com.rentavo.m1.util.ObjectPath;
import com.rentavo.m1.util.TimeTool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.Writer;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.jdbc.OraclePreparedStatement;


/**
 * Holds both parse results and binding state per instance; varSeq and stripStateChar are parser
 * state that persists on the instance.
 */
public class SQLSyntaxHelper {

    String easySql = "";
    String jdbcSql = "";
    boolean bHasOutputParams = false;
    boolean bHasOutputCursor = false;
    boolean bHasJDBCSyntax = false; // 전통적으로 사용해오던 JDBC SQL 문법(?)이 사용되고 있어서, PreparedStatement를 SQL 수행시 파라미터를 Index 로 할당한다.
    String charsetDatabase = null;
    Connection conn = null;

    /**
     * Keyed by upper-cased type name; filled once by the static initializer and read by the
     * SQLVariable constructor after it upper-cases the type text.
     */
    static Hashtable<String, CustomType> customTypes = new Hashtable<String, CustomType>();
    /**
     * With "2" every text goes to parseEasySql_v2; any other configured value selects v1 unless
     * the text opens with the m1sql marker.
     */
    static String parserVersion = "2";
    
    public static interface CustomType {
    	
    	public Object convert(String typeName, String varName, Object value);
    	// SQLSyntaxHelper 사용시 @MyType:var 로 사용된다.
    	// value의 변환값(Object)을 반환한다: 예: 좌우여백 제거 / 암호화 등.
    }
    
    public static class HexType implements CustomType {
    	public Object convert(String typeName, String varName, Object value) {
    		
    		// Bytes come from the platform default charset, so the hex result depends on it; an
    		// empty string yields null.
    		byte[] ba = value.toString().getBytes();
    		
    		if (ba==null) return null;
    	    if (ba.length==0) return null;
    		
    	    StringBuffer sb = new StringBuffer(ba.length*2);
    	    for (int x=0; x<ba.length; x++) {
    	      // Prefixing "0" and keeping the last two characters pads single digits: byte 10
    	      // gives "a", then "0a"; byte 0xff gives "ff", then "0ff", then "ff".
    	      String hexNumber = "0"+Integer.toHexString(0xff & ba[x]);
    	      sb.append(hexNumber.substring(hexNumber.length()-2));
    	    }
    	    return sb.toString();
    	}
    }
    
  
	
	/**
	 * One occurrence of a placeholder in the SQL text; the same name may appear in several
	 * instances, one per occurrence.
	 */
	public static class SQLVariable {
	  String name = ""; // 이름(중복허용)
	  /**
	   * Set by the parsers to params.size() right after adding, i.e. the 1-based JDBC position.
	   */
	  int index = -1; // 원본에서의 index
	  int type = PT_STRING;
	  int inout = PIO_IN;
	  CustomType ctype = null;
	  /**
	   * Holds the upper-cased key the converter was found under; it is passed back to convert so
	   * one class can serve several names.
	   */
	  String customTypeName = ""; //CustomType 이름 별도관리
	  
	  public static final int PT_STRING = 0;
	  public static final int PT_INT = 1;
	  public static final int PT_LONG = 2;
	  public static final int PT_BLOB = 3;
	  public static final int PT_CLOB = 4;
	  public static final int PT_FILESTRING = 5;
	  public static final int PT_CURSOR = 6;
	  public static final int PT_CUSTOM = 7;
	  public static final int PT_FILECLOB = 8;


	  /**
	   * The values act as bit flags: INOUT is IN|OUT, so "inout & PIO_OUT" is true for both OUT
	   * and INOUT.
	   */
	  public static final int PIO_IN = 1;
	  public static final int PIO_OUT = 2;
	  public static final int PIO_INOUT = 3;
	  
	  //
	  //@nameOnly = 
	  //simple pm	  --> S (ex) disable char/* ,;.+-:{} */
	  //long		  --> L
	  //binary file --> B
	  //char file	  --> C
	  //string file --> F
	  //custom char --> (ex) DES
	  //cursor	  --> CURSOR
	  public SQLVariable(String nm, String tnm) {
		  name = nm;
		  // Upper-casing makes direction, type letters and custom type names case-insensitive,
		  // e.g. "out/cursor" becomes "OUT/CURSOR".
		  tnm = tnm.toUpperCase();
		 
		  //type 
		  if(tnm.startsWith("INOUT")) {
			  inout = PIO_INOUT;
		  } else if(tnm.startsWith("OUT")) {
			  inout = PIO_OUT;
		  }
		  
		  // Only text after the first slash is the type, so "INOUT/L" gives PIO_INOUT and PT_LONG.
		  // With no slash, or a slash at the end, the whole text stays, e.g. "OUT" is not a known
		  // letter and falls to the lookup below.
		  int pos = tnm.indexOf("/");
		  if (pos >= 0 && tnm.length() > pos + 1) {
			  tnm = tnm.substring(pos + 1); 
		  }
		  
		  if(tnm.equals("I")) {
			  type = PT_INT;
		  } else if(tnm.equals("L")) {
			  type = PT_LONG;
		  } else if(tnm.equals("B")) {
			  type = PT_BLOB;
		  } else if(tnm.equals("C")) {
			  type = PT_CLOB;
		  } else if(tnm.equals("F")) {
			  type = PT_FILESTRING;
		  } else if(tnm.equals("FC")) {
			  type = PT_FILECLOB;
		  } else if(tnm.equals("CURSOR")) {
			  type = PT_CURSOR;
		  } else if(tnm.equals("S")) { 
			  type = PT_STRING;
		  } else if(tnm.equals("")) {
			  type = PT_STRING;
		  } else {
			  // Any unrecognised type text is looked up as a custom type; if none is registered
			  // under it, the variable binds as a plain string.
			  ctype = customTypes.get(tnm);
			  if (ctype != null) {
				  type = PT_CUSTOM;
				  customTypeName = tnm;
			  } else {
				  type = PT_STRING;
			  }
		  }
	  }
	  
	  public int getType() {
		  return type;
	  }
	  
	  public int hashCode() {
		  return name.hashCode();
	  }
	  
	  public String substring(int arg0) {
		  return name.substring(arg0);
	  }
	  
	  //SQLVariables
	  public String syntax() {
		  // Rebuilds a normalised spec for printVars. A custom type matches none of the letters,
		  // so it prints as "@in/:name".
		  return "@"
				  + ((inout & PIO_IN) > 0 ? "in" : "")
				  + ((inout & PIO_OUT) > 0 ? "out" : "")
				  + "/"
				  + (type == PT_INT ? "I" : "")
				  + (type == PT_LONG ? "L" : "")
				  + (type == PT_BLOB ? "B" : "")
				  + (type == PT_CLOB ? "C" : "")
				  + (type == PT_FILESTRING ? "F" : "")
				  + (type == PT_FILECLOB ? "FC" : "")
				  + (type == PT_STRING ? "S" : "")
				  + (type == PT_CURSOR ? "CURSOR" : "")
				  + ":"
				  
				  + name.toString()
				  ;
	  }
	  
	  //SQLVariables
	  public String toString() {
		  return name.toString();
	  }
	  
	  /**
	   * Set by the binding methods, cleared by refreshBoundedStat, read by findUnbounded and by
	   * setValueAll when overWrite is false.
	   */
	  boolean bounded = false;
	  public void setBoundded(boolean bounded) {
		  this.bounded = bounded;
	  }
	  
	} // end of inner

	/**
	 * Holds one entry per occurrence in text order; entry i maps to JDBC index i+1, which every
	 * binding loop relies on.
	 */
	ArrayList<SQLVariable> params = new ArrayList<SQLVariable>(); // 유니크하지 않음.
	/**
	 * Maps each returning parameter name to the order of its first registration in
	 * registerReturnParameter.
	 */
	LinkedHashMap<String, Integer> returningParameterMap = new LinkedHashMap<String, Integer>(); //출력파라미터
	
	public SQLSyntaxHelper(String easySQL) {
		easySql = easySQL;
		// Parsing runs here, before the other constructors set charset and connection; compile
		// uses neither.
		compile(easySql);
	}
	  
	public SQLSyntaxHelper(String easySQL, String charset) {
		this(easySQL);
		charsetDatabase = charset;
    }
	
	public SQLSyntaxHelper(String easySQL, String charset, Connection con) {
		this(easySQL);
		charsetDatabase = charset;
		this.conn = con;
    }
  
	
	public String getJdbcSql() {
		return jdbcSql;
	}
	
	public Iterator<SQLVariable> getParams() {
		return params.iterator();
	}
	
	/**
	 * Each distinct name maps to "" in first-occurrence order; repeated names collapse into one
	 * key.
	 */
	public Map getDummyValueSet() {
		LinkedHashMap m = new LinkedHashMap();
		
		Iterator<SQLVariable> itr = getParams();
		while(itr.hasNext()) {
			SQLVariable v = itr.next();
			m.put(v.name, "");
		}
		return m;
	}
	
	
	/** simply parse for easy syntax */
	private int compile(String easySql) {
		
		// The parameter passed in shadows the field, so the field easySql keeps the raw text that
		// finalizeSyntax later works on.
		params.clear();
		
		// A single-character placeholder built from code 7 temporarily stands in for escaped @.
		String guid4escape = new Character((char)7).toString();
		
		// Hiding "@@" keeps the variable pattern from matching it; after parsing it is restored as
		// one "@". So "@@UMSID" ends up as literal "@UMSID" and adds no parameter.
		easySql = easySql.replace("@@", guid4escape); // @@ 는 escape 처리
		
		if (easySql.indexOf("$") >= 0) {
			
			long t = System.currentTimeMillis();
			Calendar cal = Calendar.getInstance();
			
			// Only the first eight characters of the TimeTool text are used as the day, and the
			// first six as the month.
			String today = TimeTool.ymdhms(t).substring(0, 8);
			String thismonth = today.substring(0, 6);

			cal.setTimeInMillis(t);
			// Calendar.add rolls across month and year boundaries, so on the first of a month the
			// day before lands in the previous month.
			cal.add(Calendar.DAY_OF_YEAR, -1);
			String yesterday = TimeTool.ymdhms(cal.getTimeInMillis()).substring(0, 8);

			cal.setTimeInMillis(t);
			// Subtracting a month clamps the day to the shorter month's end, so the six-character
			// prefix is always the previous month.
			cal.add(Calendar.MONTH, -1);
			String lastmonth = TimeTool.ymdhms(cal.getTimeInMillis()).substring(0, 6);
			
			// The day tokens must be replaced before $YYYYMM, because $YYYYMM is a prefix of both
			// and would otherwise consume them, leaving DD or DX behind.
			easySql = easySql.replace("$YYYYMMDX", yesterday);
			easySql = easySql.replace("$YYYYMMDD", today);
			easySql = easySql.replace("$YYYYMX", lastmonth);
			easySql = easySql.replace("$YYYYMM", thismonth);
		
		}
		
		
		parseEasySql(easySql);
		
		// The escape placeholder passed through parsing untouched and is now turned back into "@".
		jdbcSql = jdbcSql.replace(guid4escape, "@"); // back to ORI.
		
		return 0;
	}
	
	
	private void parseEasySql(String easySql) {
		if (parserVersion.equals("2")) {			
			parseEasySql_v2(easySql);
		} else {
			// Under any other version, a trimmed text starting with "-- m1sql" still uses the v2
			// parser.
			if (easySql.trim().startsWith("-- m1sql")) {
				// peek m1sql instruction
				parseEasySql_v2(easySql);
			} else
				parseEasySql_v1(easySql);
		}
	}
	
	private void parseEasySql_v1(String easySql) {
		// Matches ? or @ followed by anything up to whitespace, comma, semicolon, parentheses, *,
		// + or -, over the whole text, with no skipping of comments or string literals.
		Pattern pp = Pattern.compile("(\\?|@[^\\s,;\\(\\)\\*\\+\\-]+)");
		Matcher m = pp.matcher(easySql);
		
		int i = 1;
		while (m.find()) {
			
			if (m.group().equals("?")) {
				// i counts every match, named ones included, so in "a=@x and b=?" the ? is named
				// "_변수2".
				SQLVariable var = new SQLVariable("_변수" + i, "s");
				
				params.add(var);
				var.index = params.size();
				
				if (!bHasJDBCSyntax)
					bHasJDBCSyntax = true;
				
			} else {
				String pnm = m.group().substring(1); // remove @
				
				String vnm = pnm;
				String tnm = "s";
				// @[type:]varNm , default type=s ==> jdbc style
				int pos = vnm.indexOf(":");
				if (pos >= 0) {
					vnm = pnm.substring(pos + 1);
					if (pos > 0) {
						tnm = pnm.substring(0, pos);
					}
				}
				
				SQLVariable var = new SQLVariable(vnm, tnm);
				
				params.add(var);
				var.index = params.size();
				
				if (!bHasOutputParams)
					if ((var.inout & SQLVariable.PIO_OUT) > 0)
						bHasOutputParams = true;
	
				if (!bHasOutputCursor)
					if ((var.inout & SQLVariable.PIO_OUT) > 0
							&& var.type == SQLVariable.PT_CURSOR)
						bHasOutputCursor = true;
			}
			
			i++;
		} // end of while
		
		// replaceAll rescans with the same pattern, so each ? in jdbcSql lines up with params in
		// the same order.
		jdbcSql = m.replaceAll("?");
	}
	
	/**
	 * Holds the scan state carried between lines: ' ' outside, '*' inside a block comment, or the
	 * open quote character.
	 */
	private char stripStateChar = ' ';
	private int varSeq = 1;
	private final Pattern easySqlVarPattern = Pattern.compile("(\\?|@[/:\\w\\.가-힝\\[\\]]+)");

	private void parseEasySql_v2(String easySql) {
		
		// Only the comment state is reset here; varSeq keeps counting from its current value.
		stripStateChar = ' ';
		
		// Scanner drops line terminators, so lines are rejoined with CRLF if the text holds one
		// anywhere, else LF. Each line, the last included, gets a delimiter.
		String delim = "\n";
		if (easySql.contains("\r\n")) // != -1
			delim = "\r\n"; // assume that cr is exactly with lf when a file has a cr. 
		
		StringBuffer parsed = new StringBuffer(); 
		Scanner s = new Scanner(new StringReader(easySql));
		
		while (s.hasNextLine()) {
			String line = s.nextLine();			
			// Comment and literal ranges must be worked out for the same line before matching,
			// because match offsets are line-relative.
			ArrayList<IntRange> textRanges = parseEasySql_v2_next(line);
			Matcher m = easySqlVarPattern.matcher(line);
			while (m.find()) {
				
				// 주석/문자열 안의 변수는 건너뛴다
				if (existInRange(textRanges, m))
					continue;
				
				if (m.group().equals("?")) {
					SQLVariable var = new SQLVariable("_변수" + varSeq, "s");
					
					params.add(var);
					var.index = params.size();
					
					if (!bHasJDBCSyntax)
						bHasJDBCSyntax = true;
					
				} else {
					String pnm = m.group().substring(1); // remove @
					
					String vnm = pnm;
					String tnm = "s";
					// @[type:]varNm , default type=s ==> jdbc style
					int pos = vnm.indexOf(":");
					if (pos >= 0) {
						vnm = pnm.substring(pos + 1);
						if (pos > 0) {
							tnm = pnm.substring(0, pos);
						}
					}
					
					SQLVariable var = new SQLVariable(vnm, tnm);
					
					params.add(var);
					var.index = params.size();
					
					if (!bHasOutputParams)
						if ((var.inout & SQLVariable.PIO_OUT) > 0)
							bHasOutputParams = true;
		
					if (!bHasOutputCursor)
						if ((var.inout & SQLVariable.PIO_OUT) > 0
								&& var.type == SQLVariable.PT_CURSOR)
							bHasOutputCursor = true;
				}
				
				// Only accepted matches are replaced. Skipped ones inside comments or literals are
				// copied unchanged by the next appendReplacement or appendTail, e.g. in "a='@x'
				// and b=@y" only @y becomes ?.
				m.appendReplacement(parsed, "?");
				
				// Shared counter for ? names, advanced on every accepted match as v1 does.
				varSeq++;	
				
			} // end of while
			
			m.appendTail(parsed);
			parsed.append(delim);
			
		} // end of while (s.hasNextLine())
		
		s.close();
		
		jdbcSql = parsed.toString();
	}
	
	// 한 줄에서 주석(--, /* */)과 문자열 리터럴(' ")의 구간을 찾는다.
	private ArrayList<IntRange> parseEasySql_v2_next(String line) {
		// stripStateChar - Instance Attribute.
		ArrayList<IntRange> textRanges = new ArrayList<IntRange>();
		
		int len = line.length();
		
		IntRange tr = null;
		// Quote state does not carry over a line break, but a block comment does: a line that
		// starts inside one opens a range at 0.
		if (stripStateChar != '*') {
			// = normally ' or " or ' '
			stripStateChar = ' ';
		} else {
			tr = new IntRange(0, len);
		}
		
		for (int i = 0; i < len; i++) {
			char c = line.charAt(i);
			
			if (stripStateChar == ' ') {
				if (c == '\'' || c == '"') {
					stripStateChar = c;
					// A range opened at a quote runs to the line end unless a closing quote
					// shortens it.
					tr = new IntRange(i, len);
				} else if (c == '-') {
					// A "--" comment covers the rest of the line, so scanning stops.
					if ((i + 1 < len) && line.charAt(i + 1) == '-') {
						tr = new IntRange(i, len);
						textRanges.add(tr);
						tr = null;
						break;
					}
				} else if (c =='/') {
					if ((i + 1 < len) && line.charAt(i + 1) == '*') {
						tr = new IntRange(i, len);
						stripStateChar = '*';
						i++;
					}
				}
			} else if (stripStateChar == '*') {
				if (c == '*' 
						&& (i + 1 < len) && line.charAt(i + 1) == '/') {
					stripStateChar = ' ';
					i++;
					// end is exclusive: one past the '/' that closes the comment.
					tr.end = i + 1;
					textRanges.add(tr);
					tr = null;
				}
			} else if (stripStateChar == c) {
				if ((i + 1 < len) && line.charAt(i + 1) == c) {
					// A doubled quote inside a literal is an escaped quote, so both characters are
					// passed over and the literal stays open.
					i++; // skip this
				} else {
					// i is always past the opening quote here, so i-1 is in range; a quote after a
					// backslash also leaves the literal open.
					if (line.charAt(i - 1) != '\\') {
						stripStateChar = ' ';
						tr.end = i + 1;
						textRanges.add(tr);
						tr = null;
					}
				}
			}
			
		}
		
		// An unclosed literal or comment is cut at the line end; a block comment's '*' state stays
		// set for the next line.
		if (tr != null) {
			tr.end = len;
			textRanges.add(tr);
		}
		
		return textRanges;
	}
	
	static {
		try {
			// Runs once when the class loads, so custom types must be configured before the first
			// SQLSyntaxHelper is built.
			String ctypes = ClassProperties.global.getProperty(SQLSyntaxHelper.class.getName()+".customTypes");
			if (ctypes != null) {
				// format: SQLSyntaxHelper.customTypes=DES:DESCHAR,TRIPLEDES:TRIPLEDESCHAR,AES:AESCHAR,SHA:SHACHAR,HEX:HEXCHAR
				String[] types = ctypes.split(",");
				for (String ctype: types) {
				   try {
					// Entries without a colon are skipped, and each entry has its own try, so one
					// bad class name does not stop the rest from loading.
					String[] toks = ctype.split(":");
					if (toks.length >= 2) {
						System.out.println("CustomType LOADing... " + toks[0].toUpperCase() + "==" + toks[1]);
						String typename = toks[0].trim();
						String typeclass = toks[1].trim();
						// The key is trimmed and upper-cased to match SQLVariable's upper-cased
						// type text; the class needs a no-argument constructor and must implement
						// CustomType.
						customTypes.put(typename.toUpperCase(), (CustomType)Class.forName(typeclass).newInstance());
					}
				   } catch (Exception ex) {
					  ex.printStackTrace();
				   }
				}
			}			
			
			// Overrides parserVersion for every instance built afterwards.
			String version = ClassProperties.global.getProperty(SQLSyntaxHelper.class.getName()+".version");
			if (version != null) {
				parserVersion = version.trim();
				System.out.println("SQLSyntaxHelper version: " + parserVersion);
			}
			
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
	}
	
	static class IntRange {
		int start;
		int end;
		IntRange(int s, int e) {
			start = s;
			end = e;
		}
	}
	
	private boolean existInRange(ArrayList<IntRange> trs, Matcher m) {
		for (IntRange ir: trs) {
			// A match counts as inside only if it lies wholly within one range; one that starts
			// inside and ends outside is still bound.
			if ((m.start() >= ir.start) && (m.end() <= ir.end)) {
				return true;
			}
		}
		return false;
	}
	
	
	private Object getMapValue(Map map, String key) {
		Object v = null;
		// The plain key is tried first. Only a null result, from an absent key or a stored null,
		// falls back to a path lookup with this instance's getter. Lookup errors are printed and
		// yield null.
		v = map.get(key);
		if (v == null) {
			try {
				v = ObjectPath.findObjectPath(map, key, objectPathGetter);
			} catch(Exception ex) {
				System.out.println(ex.getMessage());
			}
		}
		return v;
	}
	
	ObjectPath.ObjectPathGetter objectPathGetter = ObjectPath.defaultObjectPathGetter;
	
	public void setObjectPathGetter(ObjectPath.ObjectPathGetter objectPathGetter) {
		this.objectPathGetter = objectPathGetter;
	}
	
	
	/**
	 * Builds literal SQL from the raw easySql text by string replacement, with values quoted
	 * inline instead of bound.
	 */
	public String finalizeSyntax(Map map) {
		// 길이가 긴것을 먼저 선처리한다!
		ArrayList<SQLVariable> sorted = new ArrayList<SQLVariable>();
		String sqlNew = easySql;
		// do sort with syntax len
		Iterator<SQLVariable> itr = params.iterator();
		while(itr.hasNext()) {
			SQLVariable v = itr.next();
			boolean added = false;
			for(int i=0; i<sorted.size(); i++) {
				SQLVariable c = sorted.get(i);
				// Insertion sort by name length, longest first, so "@abc" is replaced before "@a";
				// the other order would turn "@abc" into "'v'bc". Repeated names stay in the list,
				// and their later replace finds nothing.
				if (v.name.length() > c.name.length()) {
					sorted.add(i, v);
					added = true;
					break;
				}
			}
			if (!added) {
				sorted.add(v);				
			}
		}
		// 
		itr = sorted.iterator();
		while(itr.hasNext()) {
			SQLVariable n = itr.next();
			
			// A null map gives every name the text #NOINPUT.
			Object v = (map == null)? "#NOINPUT" : getMapValue(map, n.name);
			
			// Single quotes inside values are doubled, so O'Neil becomes 'O''Neil'; a null value
			// becomes ''.
			sqlNew = sqlNew.replace("@"+n.name, v==null? "''":"'"+v.toString().replace("'", "''")+"'");
		}
		return sqlNew;
	}
	  
	public int index(String param) {
		for(int i=0; i<params.size(); i++) {
			if (param.equals(params.get(i).name)) {
				// Returns the 1-based position of the first occurrence only, or -1 if the name is
				// absent.
				return i+1; 
			}
		}
		return -1;
	}
	
	public int paramCount() {
		return params.size();
	}
	
	
	public int setStringAll(PreparedStatement pstmt, String param, String value) throws SQLException {
		return setStringAll(pstmt, param, value, true);
	}
	
	/**
	 * Each call walks every occurrence. Output variables are registered on every call whatever
	 * name was passed, and each occurrence named param receives the value.
	 */
	public int setStringAll(PreparedStatement pstmt, String param, String value, boolean trimValue) throws SQLException {
		int cnt = 0;
		// null is treated as "", which the file-based types below map to SQL NULL or an empty
		// string.
		if (value == null) value = "";
		for(int i=0; i<params.size(); i++) {
			SQLVariable var = params.get(i);
			if ((var.inout & SQLVariable.PIO_OUT) == SQLVariable.PIO_OUT) {
				// Cursor outputs are registered only on a CallableStatement. All other outputs go
				// through registerReturnParameter, which acts only on an OraclePreparedStatement.
				if (var.type == SQLVariable.PT_CURSOR && pstmt instanceof CallableStatement) {
					((CallableStatement)pstmt).registerOutParameter(var.index, oracle.jdbc.OracleTypes.CURSOR);
					var.bounded = true;
				} 
				else {
					// RegisterReturnParemeter
					registerReturnParameter(pstmt, var.index, var);
					var.bounded = true;
				}
				// INOUT variables fall through and also get the input value; only pure OUT ones
				// are skipped.
				if (var.inout == SQLVariable.PIO_OUT )
					continue; // 출력전용파라미터는 값 지정않고, 다음으로 넘어간다
			}

			if (param.equals(var.name)) {
				// count increased if param-name equals regardless binding exception.
				try {
					if (var.type == SQLVariable.PT_INT) {
						// parseInt and parseLong throw NumberFormatException on non-numeric text,
						// which is not caught here.
						pstmt.setInt(i+1, Integer.parseInt(trimValue? value.trim():value));
					} else if (var.type == SQLVariable.PT_LONG) {
						pstmt.setLong(i+1, Long.parseLong(trimValue? value.trim():value));
					} else if (var.type == SQLVariable.PT_BLOB) {
	
						if (value == null || value.equals("")) {
	     					 pstmt.setNull(i+1, java.sql.Types.BLOB);
	     				} else {
							// For BLOB the value is a file path; the stream length is the file
							// size cast to int.
							File file = new File(value.trim());
							InputStream is = new FileInputStream(file);
							int fileSize = (int) file.length();
							pstmt.setBinaryStream(i+1, is, fileSize);
	     				}
						
					} else if (var.type == SQLVariable.PT_CLOB) {
						
	     				if (value == null || value.equals("")) {
	     					 pstmt.setNull(i+1, java.sql.Types.CLOB);
	     				} else {
							File file = new File(value.trim());
							// The reader decodes the file with the platform default charset.
							InputStreamReader rdr = new java.io.InputStreamReader(new FileInputStream(file));
							int fileSize = (int) file.length();
							pstmt.setCharacterStream(i+1, rdr, fileSize);
	     				}
						
					} else if (var.type == SQLVariable.PT_FILESTRING) {
						if (value == null || value.equals("")) {
							pstmt.setString(i+1, "");
						} else {
							File file = new File(value.trim());
							FileInputStream fis = new FileInputStream(file);
							// Reads available() bytes in one read and decodes them with the
							// platform default charset.
							byte[] bs = new byte[fis.available()];
							fis.read(bs);
							fis.close();
							
							pstmt.setString(i+1, new String(bs));
						}
						
						
					} else if (var.type == SQLVariable.PT_FILECLOB) {
						if (value == null || value.equals("")) {
		     				pstmt.setNull(i+1, java.sql.Types.CLOB);
		     			} else {
		     				// File CLOBs need the connection from the three-argument constructor;
		     				// without it the call returns -1 and later occurrences are not
		     				// processed.
		     				if (conn == null) {
		     					System.out.println("CLOB 생성 Connection is null!!! ");
		     					return -1;
		     				}
		     			
		     				Clob myClob = conn.createClob();
		     				
		     				Writer clobWriter = myClob.setCharacterStream(1L);
		     				// readFile fills the CLOB through its writer and closes the writer
		     				// before the CLOB is bound.
		     				readFile(value.trim(), clobWriter);
		     				
		     				pstmt.setClob(i+1, myClob);
		     			}
	
					} else if (var.type == SQLVariable.PT_CUSTOM) {
						String sv = (trimValue? value.trim():value);
						// The converter's result is bound through toString.
						sv = var.ctype.convert(var.customTypeName, var.name, sv).toString();
						if (charsetDatabase != null && !charsetDatabase.equals("")) {
							// Re-decodes the default-charset bytes as charsetDatabase.
							sv = new String(sv.getBytes(),charsetDatabase);
						}
						pstmt.setString(i+1, sv);
					} else {
						String sv = (trimValue? value.trim():value);
						if (charsetDatabase != null && !charsetDatabase.equals("")) {
							sv = new String(sv.getBytes(),charsetDatabase);
						}
						pstmt.setString(i+1, sv);
					}
					
					params.get(i).bounded = true;
				}
				catch(SQLException ex) {
					System.out.println(ex.getMessage());
					System.out.println("변수:" + var.name + " 타입:" + var.type + " index:" + var.index + " 에서 값설정 오류!");
					System.out.println(ex.getMessage());
					throw ex;
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}catch (IOException e) {
					e.printStackTrace();
				}
				
				cnt++;
			}
		}
		// Counts the occurrences named param; 0 when the name does not appear.
		return cnt;
	}
	
	
	
	public int setValueAll(PreparedStatement pstmt, String param, Object value) throws SQLException {
		int cnt = 0;
		
		// Strings get the typed, trimmed handling of setStringAll. Other values go through
		// setObject at every matching occurrence, whatever their declared type, with no output
		// registration.
		if (value instanceof String) return setStringAll(pstmt, param, (String)value);
		
		for(int i=0; i<params.size(); i++) {
			if (param.equals(params.get(i).name)) {
				
				pstmt.setObject(i+1, value);
				params.get(i).bounded = true;
				cnt++;
			}
		}
		return cnt;
	}
	
	public int setValueAll(PreparedStatement pstmt, Map map) throws SQLException {
		return setValueAll(pstmt, map, true, true);
	}
	
	/**
	 * Binds every occurrence from the map in one pass. overWrite=false keeps variables already
	 * bound; fillDefault decides whether missing keys get "".
	 */
	public int setValueAll(PreparedStatement pstmt, Map map, boolean fillDefault, boolean overWrite) throws SQLException {
			
			Iterator<SQLVariable> itr = params.iterator();
			int i = 0; // ptsmt index, start with 1
			
		    
			// i is the JDBC index, kept equal to the 1-based list position.
			i = 1;
			while(itr.hasNext()) {
				SQLVariable var = itr.next();
				if ((var.inout & SQLVariable.PIO_OUT) == SQLVariable.PIO_OUT) {
					if (var.type == SQLVariable.PT_CURSOR && pstmt instanceof CallableStatement) {
						((CallableStatement)pstmt).registerOutParameter(var.index, oracle.jdbc.OracleTypes.CURSOR);
						var.bounded = true;
					} 
					else  {
						// RegisterReturnParemeter
						registerReturnParameter(pstmt, var.index, var);
						var.bounded = true;
					}
					if (var.inout == SQLVariable.PIO_OUT ) {
						// The index still advances for skipped outputs, so later positions stay
						// aligned.
						i++;
						continue; // 출력전용파라미터는 값 지정않고, 다음으로 넘어간다
					}
				}
				
				// overWrite==false 이전에 설정된 값이 있으면 보호한다.
				if (overWrite || var.bounded == false) { 
					
					
					// toString returns the variable name.
					Object v = getMapValue(map, var.toString());
					
					if (v == null) {
						// With no value, only unbound variables are touched: a key stored as null
						// binds SQL NULL, a missing key binds "" under fillDefault and otherwise
						// stays unbound for findUnbounded.
						if (var.bounded == false) {
							if (map.containsKey(var.toString())) { 
								pstmt.setString(i, null); // Value 가 Map에 NULL값으로 들어있는 경우 처리 
								var.bounded = true;
							} else if (fillDefault) {
								pstmt.setString(i, "");
								var.bounded = true;
							} // else not fill default! / we must keep it.
						}
					} else {
					
					  // Any Number goes straight to setObject unless the type is custom, so a
					  // Number for an @i: variable skips parseInt.
					  if ((v instanceof Number 
							  || v instanceof Long
							  || v instanceof Integer)
							  && var.type != SQLVariable.PT_CUSTOM){
						
						pstmt.setObject(i, v);
						var.bounded = true;
					
					  } else {
						
						try {
							if (var.type == SQLVariable.PT_INT) {
								// Unlike setStringAll, values here are parsed without trimming.
								pstmt.setInt(i, Integer.parseInt(v.toString()));
							} else if (var.type == SQLVariable.PT_LONG) {
								pstmt.setLong(i, Long.parseLong(v.toString()));
							} else if (var.type == SQLVariable.PT_BLOB) {
								
								if (v == null || v.toString().trim().equals("")) {
			     					 pstmt.setNull(i, java.sql.Types.BLOB);
			     				} else {
									File file = new File(v.toString().trim());
									InputStream is = new FileInputStream(file);
									int fileSize = (int) file.length();
									pstmt.setBinaryStream(i, is, fileSize);
			     				}
								
							} else if (var.type == SQLVariable.PT_CLOB) {
								
			     				if (v == null || v.toString().equals("")) {
			     					 pstmt.setNull(i, java.sql.Types.CLOB);
			     				} else {
									File file = new File(v.toString().trim());
									// Here the CLOB file is decoded as EUC-KR instead of the
									// platform default.
									InputStreamReader rdr = new java.io.InputStreamReader(new FileInputStream(file), "euc-kr");
									int fileSize = (int) file.length();
									pstmt.setCharacterStream(i, rdr, fileSize);
			     				}
								
							}  else if (var.type == SQLVariable.PT_FILESTRING) {
								if (v == null || v.toString().equals("")) {
									pstmt.setString(i, "");
								} else {
									File file = new File(v.toString().trim());
									FileInputStream fis = new FileInputStream(file);
									byte[] bs = new byte[fis.available()];
									fis.read(bs);
									fis.close();

									pstmt.setString(i, new String(bs));
								}
								
								
							} else if (var.type == SQLVariable.PT_FILECLOB) {
								if (v == null || v.toString().equals("")) {
				     				pstmt.setNull(i, java.sql.Types.CLOB);
				     			} else {
				     				if (conn == null) {
				     					System.out.println("CLOB 생성 Connection is null!!! ");
				     					// Without a connection the whole call returns -1 and the
				     					// remaining variables are left as they are.
				     					return -1;
				     				}
				     			
				     				Clob myClob = conn.createClob();
				     				
				     				Writer clobWriter = myClob.setCharacterStream(1L);
				     				readFile(v.toString().trim(), clobWriter);
				     				
				     				pstmt.setClob(i, myClob);
				     			}

							}  else if (var.type == SQLVariable.PT_CUSTOM) {
								String  sv = v.toString();
								sv = var.ctype.convert(var.customTypeName, var.name, sv).toString();
								if (charsetDatabase != null && !charsetDatabase.equals("")) {
									sv = new String(sv.getBytes(),charsetDatabase);
								}
								pstmt.setString(i, sv);
							}  else {
								String sv = v.toString();
								if (charsetDatabase != null && !charsetDatabase.equals("")) {
									sv = new String(sv.getBytes(),charsetDatabase);
								}
								pstmt.setString(i, sv);
							}
							
							var.bounded = true;
						} catch(SQLException ex) {
							System.out.println(ex.getMessage());
							System.out.println("변수:" + var.name + " 타입:" + var.type + " index:" + var.index + " 에서 값설정 오류!");
							System.out.println(ex.getMessage());
							throw ex;
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}catch (IOException e) {
							e.printStackTrace();
						}
					}} // end of null checking.
				} // end of if(overwrite)
				
				i++;
			} // end while
		
			// Returns the number of occurrences walked, e.g. 3 for three params, whether or not
			// each one was bound.
			return i-1; // count = ptsmt index
	}
	
	
	/**
	 * Binds the long to every occurrence of the name without checking its declared type or
	 * registering outputs.
	 */
	public int setLongAll(PreparedStatement pstmt, String param, long value) throws SQLException {
		int cnt = 0;

		for(int i=0; i<params.size(); i++) {
			if (param.equals(params.get(i).name)) {
				
				pstmt.setLong(i+1, value);
				
				params.get(i).bounded = true;
				cnt++;
			}
		}
		return cnt;
	}
	
	
	public void registerReturnParameter(PreparedStatement pstmt, int idx, SQLVariable v) throws SQLException {
		// Returning parameters are registered only on an OraclePreparedStatement; otherwise
		// nothing happens and the map is unchanged.
		if (pstmt instanceof OraclePreparedStatement) {
			OraclePreparedStatement opstmt = (OraclePreparedStatement) pstmt;
			switch (v.type) {
				case SQLVariable.PT_STRING :
					opstmt.registerReturnParameter(idx, Types.VARCHAR); 
					break;
				case SQLVariable.PT_INT:
					opstmt.registerReturnParameter(idx, Types.INTEGER); 
					break;
				case SQLVariable.PT_LONG:
					opstmt.registerReturnParameter(idx, Types.BIGINT); 
					break;
				case SQLVariable.PT_BLOB:
					opstmt.registerReturnParameter(idx, Types.BLOB); 
					break;
				case SQLVariable.PT_CLOB:
					opstmt.registerReturnParameter(idx, Types.CLOB); 
					break;
				// Cursor, file and custom types all register as VARCHAR.
				default :
					opstmt.registerReturnParameter(idx, Types.VARCHAR);
					break;
			}
			
			// putIfAbsent numbers names by first registration, so repeated calls, or outputs named
			// a, b, a, still give {a=1, b=2}.
			returningParameterMap.putIfAbsent(v.name, returningParameterMap.size()+1);
			
		}
		
		
	}

	
	public ArrayList<String> findUnbounded() {
		ArrayList<String> unbounds = new ArrayList<String>();
		
		
		for(int i=0; i<params.size(); i++) {
			SQLVariable v = params.get(i);
			// Pure OUT variables never need a value, so they are left out; INOUT ones are reported
			// when unset. Repeated names appear once per occurrence.
			if (v.inout != SQLVariable.PIO_OUT && v.bounded == false) { 
				unbounds.add(v.name);
			}
		}
		return unbounds;
	}
	
	
	//CallableStatement 사용을 위해서...
	public ArrayList<SQLVariable> getOuputParams() {
		ArrayList<SQLVariable> outps = new ArrayList<SQLVariable>();
		for(int i=0; i<params.size(); i++) {
			SQLVariable v = params.get(i);
			// Keeps both OUT and INOUT variables, in text order.
			if (v.inout != SQLVariable.PIO_IN) {
				outps.add(v);
			}
		}
		return outps;
	}


	public LinkedHashMap<String, Integer> getReturningParameterMap() {
		// Returns the live map, so later registrations show up in it.
		return  returningParameterMap;
	}
	
	//CallableStatement 사용을 위해서...
	public ResultSet getOuputCursor(PreparedStatement pstmt) throws SQLException {
		
		// Only a CallableStatement can return a cursor; otherwise the result is null.
		if (!(pstmt instanceof CallableStatement)) {
			return null;
		}
		
		
		for(int i=0; i<params.size(); i++) {
			SQLVariable v = params.get(i);
			// Only the first output cursor in text order is returned, read by its 1-based index
			// after execution.
			if (v.type == SQLVariable.PT_CURSOR && (v.inout & SQLVariable.PIO_OUT) > 0) {
				return (ResultSet)((CallableStatement)pstmt).getObject(v.index);
			}
		}

		return null;
	}

	
	public boolean hasOuputParams() {
		return bHasOutputParams;
	}
	
	public boolean hasOutputCursor() {
		return bHasOutputCursor;
	}
	
	public boolean hasJDBCSyntax() {
		return bHasJDBCSyntax;
	}
	
	
	public void refreshBoundedStat() {
		// Clearing every flag lets the same helper be bound again for another execution, so
		// overWrite=false and findUnbounded see only new values.
		Iterator<SQLVariable> itr = this.getParams();
		while(itr.hasNext()) {
			itr.next().setBoundded(false);
		}
	}

  //디버깅 전용
  
  public void printVars() {
	  for(int i=0; i<params.size(); i++) {
		  SQLVariable v = params.get(i);
		  // Prints the 1-based JDBC position next to the normalised spec.
		  System.out.println((i+1)+"\t"+v.syntax());
	  }
  }
  
  public String readFile( String fileName, Writer w) throws java.io.IOException {

	  java.io.BufferedReader br = null;
	  String clobData = "";
	  StringBuffer sb = null;
	  String newLine = System.getProperty("line.separator");
	  // Falls back to CRLF if the property is missing.
	  if ( newLine == null ){
		  System.out.println("line.separator is null!! ");
		  newLine = "\r\n";
  }
	  
      try {
          String nextLine = "";
          sb = new StringBuffer();
          br = new java.io.BufferedReader(new java.io.FileReader(fileName));
          while ((nextLine = br.readLine()) != null) {
        	  // The separator is added after every line, the last one included, so the written
        	  // text ends with a separator.
        	  nextLine = nextLine + newLine;
        	  w.write(nextLine);
        	  sb.append(nextLine);
  		  }
          
          w.flush();
          clobData = sb.toString();
          
          br.close();
          br = null;
          
          // Closing the writer here flushes the CLOB content before the caller binds it; the
          // finally block closes whatever is still open on failure.
          w.close();
          w = null;
          
      } catch (java.io.FileNotFoundException e) {
      		System.out.println("CLOB 처리 파일 찾을수 없음");
      		e.printStackTrace();
      		throw e;
      	} catch (java.io.IOException e) {
      		System.out.println("CLOB 파일 처리 중 IO 에러");
      		e.printStackTrace();
      		throw e;
      	} finally {
      		if(br != null){
      			try { 
      				br.close(); 
      				br=null;
      			} catch (java.io.IOException e) { e.printStackTrace();}
      		}
      		if(w != null){
      			try { 
      				w.close(); 
      				w=null;
      			} catch (java.io.IOException e) { e.printStackTrace();}
      		}      		
      	}
      // Returns the same text that was written, built in parallel.
      return clobData;
  }

  public static void main(String[] args) {
	  // Sample with an @@ escape, a quoted $YYYYMMDX date token, a typed @i: variable and a
	  // variable inside nvl().
	  String sqlInsert90 = "insert into TSUMSSU90_$YYYYMX (  "
	  		+ "@@UMSID"
	  		+ ",실명번호"
	  		+ ",고객명"
	  		+ ",휴대폰번호"
	  		+ ",팩스번호"
	  		+ ",이메일주소"
	  		+ ",유료가입여부"
	  		
	  		+ ",  환율알림통화"
	  		+ ",환율알림일중시각"
	  		+ ",가입채널"
	  		+ ",가입지점"
	  		+ ",가입일시"
	  		+ ",과금구분"
	  		
	  		+ ",출금계좌번호키"
	  		+ ",INBID키"
	  		+ ",TELID키"
	  		+ ",CBSID키"
	  		
	  		+ ",출금계좌번호"
	  		+ ",INBID"
	  		+ ",TELID"
	  		+ ",CBSID"
	  		
	  		+ ", 상태변경일시"
	  		+ ",상태변경사유"
	  		+ ",권유자1"
	  		+ ",권유자2"
	  		+ ",권유자3"
	  		+ ",최종변경자"
	  		+ ",최종변경일시" + " )\n"
	  		+ " values ( "
	  		+ "@UMSID"
	  		+ ",@실명번호"
	  		+ ",@고객명"
	  		+ ",@i:휴대폰번호"
	  		+ ",@팩스번호"
	  		+ ",@이메일주소"
	  		+ ",'$YYYYMMDX'"
	  		
	  		+ "," +
	  		"  @환율알림통화"	  
	  		+ ",@환율알림일중시각"
	  		+ ",@가입채널"
	  		+ ",@가입지점"
	  		+ ",@가입일시"
	  		+ ",@과금구분"
	  		
	  		+ ",@출금계좌번호키"
	  		+ ",@INBID키"
	  		+ ",@TELID키"
	  		+ ",@CBSID키"
	  		
	  		+ ",@출금계좌번호"
	  		+ ",@INBID"
	  		+ ",@TELID"
	  		+ ",@CBSID"
	  		
	  		+ ", @상태변경일시"
	  		+ ",@상태변경사유"
	  		+ ",@권유자1"
	  		+ ",@권유자2"
	  		+ ",@권유자3"
	  		+ ",@최종변경자"
	  		+ ",nvl(@최종변경일시,to_char(sysdate,'yyyymmddHH24MISS')))";
	  
	  SQLSyntaxHelper hlpr = new SQLSyntaxHelper(sqlInsert90);
	  System.out.println("\n****************\n"+hlpr.paramCount());
	  System.out.println(hlpr.getJdbcSql());
	  System.out.println(hlpr.index("최종변경일시"));
	  
	 
	  String sqlInsert901 = "select tsumssu41 where 폴링키 = ? and 메시지구분 = @메시지구분";
	  SQLSyntaxHelper hlpr1 = new SQLSyntaxHelper(sqlInsert901);
	  System.out.println("\n****************\n"+hlpr1.paramCount());
	  System.out.println(hlpr1.getJdbcSql());
	  System.out.println(hlpr1.index("메시지구분"));
	  // The ? is the first match, so it is named "_변수1" and sits at position 1, and @메시지구분 at
	  // position 2.
	  System.out.println(hlpr1.index("_변수1"));
	  hlpr1.printVars();
	
	  
	  // Multi-line block with out/cursor and inout/L variables, names that repeat, and a typed
	  // variable inside substr.
	  String sqlInsert902 =
			  "begin \n"
			  +  "insert into  TSUMSSU00_$YYYYMM\n"
			  +  "      ( 그룹회사코드 , 분배일"
			  +  ", 발송서버접수식별자,발송이력식별자,거래구분,\n"
			  +  "        내부상태구분,발송상태구분,분배여부,응답여부,결과여부,발송사결과구분,결과구분,생성일시,\n"
			  +  "        메시지구분,업무채널코드,업무식별자,업무내구분,그룹고유번호,분배발송계약식별자,\n"
			  +  "        유효시간대,\n"
			  +  "        거래일시,접수일시,분배일시, 발송일시,\n"
			  +  "        휴대폰번호,수신번호주소,메시지내용,발신처전화번호,발송직원번호,\n"
			  +  "        고객명,고객식별자,발송부점코드,\n"
			  +  "        결과반환여부,거래유입구분,        \n"
			  +  "        발송계약식별자,발송사세션정보,UMS메시지내용,첨부파일들\n"
			  + "\n"
			  + "      )\n"
			  + "      select \n"
			  + "       'HDI',@분배일,@out/cursor:발송서버접수식별자,@발송이력식별자,@거래구분,\n"
			  + "        @내부상태구분,@발송상태구분,@분배여부,@응답여부,@inout/L:결과여부,@발송사결과구분,@결과구분,@생성일시,\n"
			  + "        @메시지구분,@업무채널코드,@업무식별자,@업무내구분,@그룹고유번호,@분배발송계약식별자,\n"
			  + "        @유효시간대,\n"
			  + "        @거래일시,@접수일시,@분배일시,@발송일시,\n"
			  + "        @휴대폰번호,@휴대폰번호,substrb(@메시지내용,0,120),@발신처전화번호,@업무식별자,\n"
			  + "        @고객명,@고객식별자,@발송부점코드,\n"
			  + "        @결과반환여부,@거래유입구분,        \n"
			  + "        @발송계약식별자,@발송사세션정보,@UMS메시지내용,@out/cursor:첨부파일들\n"
			  + "        \n"			  
			  + "        from T_$YYYYMMDD ;\n"
			  + "        \n"
			  + "\n"
	  + "        if (substr(@i:보낸프로그램참고,1,9) != 'SCH_SMS28') then  \n"
	  + "        \n"
	  + "        \tdelete from TSUMSSU41 where 발송서버접수식별자 = @발송서버접수식별자 ;\n"
	  + "      \tend if ;\n"
	  + "      \t\n"
	  + "\nend;";
	  
	  SQLSyntaxHelper hlpr2 = new SQLSyntaxHelper(sqlInsert902);
	  System.out.println("\n****************\n"+hlpr2.paramCount());
	  System.out.println(hlpr2.getJdbcSql());
	  
	  System.out.println(hlpr2.index("분배일"));
	  hlpr2.printVars();
	  
	  Calendar cal = Calendar.getInstance();
		
	  // Starting from a year's first day, one day back lands in the previous year; one month back
	  // from there is clamped to the end of the shorter month.
	  cal.set(2015, 0, 1);
	  
	  System.out.println(TimeTool.ymdhms(cal.getTimeInMillis()));
	  cal.add(Calendar.DAY_OF_YEAR, -1);
	  System.out.println(TimeTool.ymdhms(cal.getTimeInMillis()));
	  cal.add(Calendar.MONTH, -1);
	  System.out.println(TimeTool.ymdhms(cal.getTimeInMillis()));
	  
}


}
