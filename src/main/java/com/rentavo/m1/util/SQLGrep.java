/*
 * Scans Java sources for string literals that start with SELECT, UPDATE, INSERT or DELETE and
 * prints each match with its file path. grepSQLFolder walks a directory tree and hands each .java
 * file to grepSQLFile, passing the extra arguments along unchanged.
 */
package com.rentavo.m1.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLGrep {

	public static void grepSQLFolder(String[] args)
	{
		File d = new File(args[0]);
		File[] fs = d.listFiles();
		for(File f : fs)
		{
			// Same arguments with slot 0 swapped for the child path, so encoding arguments reach
			// every level.
			String[] fpath = new String[args.length];
			fpath[0] = f.getAbsolutePath();
			for(int i=1;i<args.length;i++)
			{
				fpath[i] = args[i];
			}
			if(f.isDirectory())
			{
				grepSQLFolder(fpath);
			}
			else if(fpath[0].toUpperCase().endsWith(".JAVA"))
			{
				grepSQLFile(fpath);
			}
		}
	}
	
	public static void grepSQLFile(String[] args)
	{
		String  file = args[0];
		try {
			FileInputStream fis = new FileInputStream(new File(file));
			// The whole file is read in one call, sized by available().
			byte[] d = new byte[fis.available()];
			fis.read(d);
			fis.close();
			
			// args[1] names the source encoding, euc-kr when absent.
			String encoding = (args.length > 1) ? args[1] : "euc-kr";
			String encoding2 = (args.length > 2) ? args[2] : "euc-kr";
			
			String str = new String(d,encoding);
			
			// A quoted literal that opens with the verb in all capitals or all lowercase and stays
			// on one line, then everything up to the next ";".
			Pattern p = Pattern.compile("\"(SELECT|select|UPDATE|update|insert|INSERT|delete|DELETE)[^\"\\r\\n]+\"[^;]*;");
			Matcher m = p.matcher(str);
			
			while(m.find())
			{
				System.out.println(file + ":" + m.group());
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static void main(String[] args) {
		
		System.out.println("<br/>".replaceAll("<br[^<]*>", "X"));
		
	}

}
