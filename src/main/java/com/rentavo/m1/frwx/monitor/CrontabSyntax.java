/*
 * Parses a six-field cron-like spec (seconds, minutes, hours, day of month, month, day of week)
 * into lists of allowed values, and check tests a time against all of them. A field can be "*", a
 * number, a comma list of numbers, or one range "a-b", which is expanded to its members. A
 * wildcard is stored as -1. calCheck is one Calendar reused by every check call on the instance.
 */
package com.rentavo.m1.frwx.monitor;

import java.util.Calendar;

public class CrontabSyntax
{
	
	/**
	 * These are indexes into intervals, in the same order the tokens appear in the spec.
	 */
	final int SECONDS = 0;
	final int MINUTES =  SECONDS + 1;
	final int HOURS   =  SECONDS + 2;
	final int DAYS_MONTH = SECONDS + 3;
	final int MONTHS =  SECONDS + 4;
	final int DAYS_WEEK = SECONDS + 5;
	
	/**
	 * Each field starts as a single wildcard, so a field that is never parsed matches any value.
	 */
	int [][]intervals = {{-1}, {-1}, {-1}, {-1}, {-1}, {-1}};
	String command = "";
	String def = "";
	boolean isValid = false;
	Calendar calCheck = Calendar.getInstance();
	public CrontabSyntax(String def)
	{
		this.def = def;
		try
		{
			// With limit 6, the sixth token keeps any trailing text. For example, "0 0 9 * * 1-5
			// x" gives "1-5 x" as the last token, which fails to parse.
			String []toks = def.split("\\s+",  SECONDS+6);
			for(int i=0;i<toks.length && i < 6;i++)
			{
				String norm = normalizePeriod(toks[i]);
				String []vals = norm.split(",");
				intervals[i] = new int[vals.length];
				for(int v=0;v<vals.length;v++)
				{
					intervals[i][v] = (vals[v].equals("*")) ? -1 : Integer.parseInt(vals[v]);
				}
			}
			// The spec is valid only when all six tokens are present; fields parsed before that
			// point are still kept.
			if(toks.length > SECONDS+5)
				isValid = true;
			else
				isValid = false; 
		}
		catch(Exception ex)
		{
			isValid = false;
			ex.printStackTrace();
		}
	}
	
	
	/**
	 * Expands one range, so "1-3" becomes "1,2,3"; text without a dash comes back unchanged. A
	 * range with start greater than end gives "", and the constructor then fails to parse it.
	 */
	public String normalizePeriod(String src)
	{
		if(src.indexOf("-") < 0)
			return src;
		String []fromTo = src.trim().split("\\-");
		int start = Integer.parseInt(fromTo[0].trim());
		int end = Integer.parseInt(fromTo[1].trim());
		
		String n = "";
		for(int i=start;i<=end;i++)
		{
			n += i + (i==end ? "" : ",");
		}
		return n;
	}
	
	/**
	 * All six fields must match (AND), so day of month and weekday both apply. Month is shifted to
	 * 1-12 and weekday to 0 = Sunday. For example, "0 30 9 * * 1-5" matches 09:30:00, Monday to
	 * Friday, in the default time zone. Checking stops at the first field that fails.
	 */
	public boolean check(long timeInSeconds)
	{
		calCheck.setTimeInMillis(timeInSeconds*1000);
		
		boolean matchesAnyOne = false;
		matchesAnyOne = false;
		for(int i=0;i<intervals[MONTHS].length;i++)
		{
			if(intervals[MONTHS][i] == -1 
			|| intervals[MONTHS][i] == calCheck.get(Calendar.MONTH)+1)
				{
					matchesAnyOne = true;
					break;
				}
		}
		if(!matchesAnyOne)
			return false;
		
		matchesAnyOne = false;
		for(int i=0;i<intervals[DAYS_MONTH].length;i++)
		{
			if(intervals[DAYS_MONTH][i] == -1 
			|| intervals[DAYS_MONTH][i] == calCheck.get(Calendar.DAY_OF_MONTH))
				{
					matchesAnyOne = true;
					break;
				}
		}
		if(!matchesAnyOne)
			return false;
		
		matchesAnyOne = false;
		for(int i=0;i<intervals[DAYS_WEEK].length;i++)
		{
			if(intervals[DAYS_WEEK][i] == -1 
			|| intervals[DAYS_WEEK][i] == calCheck.get(Calendar.DAY_OF_WEEK)-1)
				{
					matchesAnyOne = true;
					break;
				}
		}
		if(!matchesAnyOne)
			return false;
		
		matchesAnyOne = false;
		for(int i=0;i<intervals[HOURS].length;i++)
		{
			if(intervals[HOURS][i] == -1 
			|| intervals[HOURS][i] == calCheck.get(Calendar.HOUR_OF_DAY))
				{
					matchesAnyOne = true;
					break;
				}
		}
		if(!matchesAnyOne)
			return false;
		
		matchesAnyOne = false;
		for(int i=0;i<intervals[MINUTES].length;i++)
		{
			if(intervals[MINUTES][i] == -1 
			|| intervals[MINUTES][i] == calCheck.get(Calendar.MINUTE))
				{
					matchesAnyOne = true;
					break;
				}
		}
		if(!matchesAnyOne)
			return false;
		
		matchesAnyOne = false;
		for(int i=0;i<intervals[SECONDS].length;i++)
		{
			if(intervals[SECONDS][i] == -1 
			|| intervals[SECONDS][i] == calCheck.get(Calendar.SECOND))
				{
					matchesAnyOne = true;
					break;
				}
		}
		if(!matchesAnyOne)
			return false;
		
		return true;
	}
	
	public boolean isValidSyntax()
	{
		return isValid;
	}
}
