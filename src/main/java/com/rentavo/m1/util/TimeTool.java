/*
 * Checks whether a moment falls inside a window written as "/"-separated fields, and formats and
 * parses yyyyMMddHHmmss-style timestamps. isInTime right-aligns start and end into year, month,
 * day, hour, minute and second slots, and compareTime walks those slots against a Calendar. The
 * formatting methods build a new SimpleDateFormat per call, so no formatter is shared across
 * threads.
 */
package com.rentavo.m1.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeTool 
{
	public static final int EVERYDAY 		= 0;
	public static final int EVERYWEEK 		= EVERYDAY;
	public static final int EVERYMONTH 	= EVERYDAY;
	public static final int EVERYYEAR 		= EVERYDAY;
	
	/**
	 * Slot indexes into the six-element arrays built by isInTime, year first.
	 */
	public static final int Y 		= 0;
	public static final int M 		= 1;
	public static final int D 		= 2;
	public static final int H 		= 3;
	public static final int m 		= 4;
	public static final int S 		= 5;
	
	/**
	 * Each name's index equals its Calendar.DAY_OF_WEEK value (SUN=1 to SAT=7); slot 0 is padding.
	 */
	public static final String 	validWeek[] = new String[]
	                	{	"", 
						"SUN","MON","TUE","WED","THU","FRI","SAT"
	                	};
	
	/**
	 * Works like a lexicographic compare from field down to seconds: null slots are wildcards and
	 * skipped, the first differing slot returns value minus now, and 0 means every slot matched.
	 */
	static int compareTime(String[] time, Calendar cal, int field)
	{
		if(field > S) return 0;
		if(time[field] == null)
		{
			return compareTime(time,cal,field+1);
		}
		
		int value = 0;
		boolean dayOfWeek = false;
		try {
			value = Integer.parseInt(time[field]);
		} catch (NumberFormatException ex) {
			// A non-numeric day is a weekday name compared against DAY_OF_WEEK; unknown names, and
			// non-numeric text in other fields, become 0.
			if(field == D)
			{
				value = parseDayOfWeek(time[field]);
				dayOfWeek = true;
			} 
			else 
			{
				value = 0; 
			}
		}
		int calfield = 0;
		switch(field)
		{
		case Y: calfield = Calendar.YEAR; break;
		case M: calfield = Calendar.MONTH; break;
		case D: 
			if(dayOfWeek)
			{
				calfield = Calendar.DAY_OF_WEEK; break;
			}
			else 
			{
				calfield = Calendar.DAY_OF_MONTH; break;
			}
		case H: calfield = Calendar.HOUR_OF_DAY; break;
		case m: calfield = Calendar.MINUTE; break;
		case S: calfield = Calendar.SECOND; break;
		}
		// Calendar months are zero-based, so one is added to compare with 1-12 text.
		int now = cal.get(calfield) + ((field == M) ? 1 : 0);
		if(value == now)
		{
			return compareTime(time,cal,field+1);
		}
		return (value - now);
	}

	private static int parseDayOfWeek(String day) 
	{
		for(int i=0;i<validWeek.length;i++)
		{
			if(validWeek[i].equals(day)) return i;
		}
		return 0;
	}
	
	public static boolean isInTime(String start, String end) 
	{
		return isInTime(System.currentTimeMillis(),start,end);
	}
	
	public static boolean isInTime(long time, String start, String end) 
	{
		// A missing bound leaves no window, so every time counts as inside.
		if(start == null || end == null)
		{
			return true;
		}
			
		String[] validFrom 	= new String[6];
		String[] toks 		= start.split("/");
		// Fields fill from the right: "09/30/00" sets hour 9, minute 30, second 0 and leaves year,
		// month and day null.
		System.arraycopy(toks,0,validFrom,validFrom.length-toks.length,toks.length);
		
		String[] validTo 	= new String[6];
		toks 				= end.split("/");
		System.arraycopy(toks,0,validTo,validTo.length-toks.length,toks.length);
		
		// from 이 지정되었을 때, to 가 지정되지 않았다면 to = from 으로 작용하는 구조로 만듬.
		for(int i=0;i<validFrom.length;i++)
		{
			// A slot set in start but not end is copied to end: start "MON/09/00/00" with end
			// "18/00/00" gives end "MON/18/00/00".
			if(validFrom[i] != null && validTo[i] == null)
				validTo[i] = validFrom[i];
		}
		
		Calendar calendar 	= java.util.Calendar.getInstance();
		calendar.setTimeInMillis(time);	
		// Both bounds are inclusive; at 12:30:00 with "09/00/00" to "18/00/00", start gives
		// 9-12=-3 and end gives 18-12=6, so the result is true.
		return 
			compareTime(validFrom,calendar,0) <= 0 &&
							compareTime(validTo,	calendar,0) >= 0;
	}

	public static String ymdhms(long time) {
		SimpleDateFormat dfYmdHms = new SimpleDateFormat("yyyyMMddHHmmss");
		return dfYmdHms.format(time);
	}
	public static String ymd_hms(long time) {
		SimpleDateFormat dfYmdHms = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return dfYmdHms.format(time);
	}

	// 전날 날짜 구하기 (yyyyMMdd)
    public static String yesterday(long t)
    {
    	Calendar cal = java.util.Calendar.getInstance();
    	cal.setTimeInMillis(t);
        // Calendar.add rolls across month and year, so the first of a month steps back to the last
        // day of the previous month.
        cal.add(Calendar.DAY_OF_YEAR, -1);
        String yesterday = ymdhms(cal.getTimeInMillis()).substring(0,8);
        return yesterday;
    }

    // 전월 구하기 (yyyyMM)
    public static String lastmonth(long t)
    {
    	Calendar cal = java.util.Calendar.getInstance();
    	cal.setTimeInMillis(t);

        cal.add(Calendar.MONTH,-1);
        // The first six characters of yyyyMMddHHmmss give yyyyMM.
        String lastmonth = ymdhms(cal.getTimeInMillis()).substring(0,6);
        return lastmonth;
    }
	public static String ymdhms() {
		return ymdhms(System.currentTimeMillis());
	}
	public static String ymd_hms() {
		return ymd_hms(System.currentTimeMillis());
	}
	public static String ymdhms000(long time) {
		SimpleDateFormat dfYmdHms = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		return dfYmdHms.format(time);
	}
	public static String ymdhms000() {
		return ymdhms000(System.currentTimeMillis());
	}
	public static long toTime(String ymdhms) {
		try {
			SimpleDateFormat dfYmdHms = new SimpleDateFormat("yyyyMMddHHmmss");
			return dfYmdHms.parse(ymdhms).getTime();
		}catch(ParseException e) {
			e.printStackTrace();
		}
		// -1 when the text does not parse.
		return -1;
	}
	// 사용시간 (hms)
	public static boolean isOutOfService(String hmsFrom, String hmsTo) {
		if(hmsFrom.equals("000000") && hmsTo.equals("000000"))	// 00:00:00 to 00:00:00 이면 그냥 서비스 나가지게한다.
			return false;
		// Both bounds are HHmmss on today's date; from is inclusive and to exclusive, and true
		// means now lies outside them.
		try {
			Date nowd = new Date();
			String ymdhms = ymdhms();
			String ymd = ymdhms.substring(0, 8);
			SimpleDateFormat dfYmdHms = new SimpleDateFormat("yyyyMMddHHmmss");
			Date fromd = dfYmdHms.parse(ymd + hmsFrom);
			Date tod = dfYmdHms.parse(ymd + hmsTo);
			if(fromd.getTime() > nowd.getTime() || nowd.getTime() >= tod.getTime()) {
				return true;// 서비스 안해도 됨
			} else
				return false;

		}catch(ParseException e) {
			e.printStackTrace();
		}
		// A bound that fails to parse counts as out of service.
		return true;
	}
}
