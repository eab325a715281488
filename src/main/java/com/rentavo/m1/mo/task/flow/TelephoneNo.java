/*
 * Splits a full number into master, group and step parts by fixed positions. After trimming, a
 * number starting with # takes 5 characters, then 4, then the rest; any other number takes 8, then
 * 4, then the rest. Short input gives shorter or empty parts.
 */
package com.rentavo.m1.mo.task.flow;

public class TelephoneNo {
	String noMaster = "";
	String noGroup = "";
	String noStep = "";

	public static final int szGroupSubNo =4;

	public String getNoGroup() {
		return noGroup;
	}

	public void setNoGroup(String noGroup) {
		this.noGroup = noGroup;
	}

	public String getNoMaster() {
		return noMaster;
	}

	public void setNoMaster(String noMaster) {
		this.noMaster = noMaster;
	}

	public String getNoStep() {
		return noStep;
	}

	public void setNoStep(String noStep) {
		this.noStep = noStep;
	}
	
	/**
	 * Only the master part is checked, so an empty input is invalid.
	 */
	public boolean isValid() { return (! noMaster.equals("")) ; }
	
	/**
	 * Clamps the range to the string's end: "#1234567" with 5 and 9 gives "567", and a start past
	 * the end gives "".
	 */
	public static String substringSafe(String s,int start, int end) {
		if (s.length() >= end)  return s.substring(start, end);
		else if (s.length() > start) return s.substring(start);
		else return "";
	}

	public static String substringSafe(String s,int start) {
		if (s.length() > start) return s.substring(start);
		else return "";
	}

	/**
	 * For example, #12345678901 gives #1234, 5678 and 901; null throws on trim.
	 */
	public static TelephoneNo parse(String telnoFull) {
		TelephoneNo tn = new TelephoneNo();
		
		telnoFull = telnoFull.trim();
		if (telnoFull.startsWith("#") ) {
			tn.noMaster = substringSafe(telnoFull,0, 5);
			tn.noGroup = substringSafe(telnoFull,5, 9);
			tn.noStep = substringSafe(telnoFull,9);
		} else {
			tn.noMaster = substringSafe(telnoFull,0, 8);
			tn.noGroup = substringSafe(telnoFull,8, 12);
			tn.noStep = substringSafe(telnoFull,12);
		}
		return tn;
	}
}
