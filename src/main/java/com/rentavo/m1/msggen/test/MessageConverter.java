/*
 * Picks a converter by building a class name from this package, the trimmed SendVia value and
 * "Converter", creates it by reflection, and dispatches on msgDstic to its SMS, LMS or MMS method.
 * It returns null when the class cannot be loaded, instantiated or cast, or when msgDstic matches
 * no branch. The class also holds span-pairing helpers (TagBlock, linkThePair, searchTagBlocks,
 * searchFirstTagBlock) with the same logic as those in KTConverter.
 */
package com.rentavo.m1.msggen.test;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MessageConverter {

	/**
	 * Static synchronized, so all calls share one class lock and run one at a time.
	 */
	public synchronized static String getConvtertedMessage(String msgDstic,String SendVia, Vector ImgVec, String Contents){
		
		// For example, SendVia " IB " gives com.rentavo.m1.msggen.test.IBConverter. A null SendVia
		// throws here, outside the try block, and a null msgDstic throws at its first equals.
		String className = "com.rentavo.m1.msggen.test." + SendVia.trim() + "Converter";
		SndViaConverter svc = null;
		
		try {
			// Needs an accessible no-argument constructor. Any failure, including a
			// ClassCastException, is caught and turned into a null result. A new instance is
			// created on every call.
			svc = (SndViaConverter) Class.forName(className).newInstance();
		} catch (Exception e1) {
			return null;
		}
		
		if(msgDstic.equals("")){
			return svc.getSMSContents(Contents);
		}else if(msgDstic.equals("")){
			return svc.getLMSContents(Contents);
		}else if(msgDstic.equals("MM")){
			return svc.getMMSContents(ImgVec, Contents);
		}

		return null;
	}
	
	public synchronized static String getDecodeMessage(String msgDstic, String SendVia, String Contents){
		
		String className = "com.rentavo.m1.msggen.test." + SendVia.trim() + "Converter";
		SndViaConverter svc = null;
		
		try {
			// The same reflective lookup as in getConvtertedMessage, and the same null result on
			// failure.
			svc = (SndViaConverter) Class.forName(className).newInstance();
		} catch (Exception e1) {
			return null;
		}
		
		if(msgDstic.equals("")){
			return svc.getDecodeSMSContents(Contents);
		}else if(msgDstic.equals("")){
			return svc.getDecodeLMSContents(Contents);
		}else if(msgDstic.equals("MM")){
			return svc.getDecodeMMSContents(Contents);
		}

		return null;
	}
	
	public static String replaceFontTag(String src, String tag){
		Pattern pStart = Pattern.compile("<" + tag + " .*>");
		Pattern pEnd = Pattern.compile("</" + tag + ">");
		Matcher m = pStart.matcher(src);
		while (m.find()) {
			
		}
		
		return "";
	}

	/**
	 * Pairs a close with the nearest unpaired open at or before it, with the same logic as in
	 * KTConverter. It marks that TagBlock as paired.
	 */
	public static MatchResult linkThePair(ArrayList<TagBlock> tagMatches,MatchResult end) {
		// search for the previous open matches items to match
		// search for the nearest one
		Iterator<TagBlock> itr = tagMatches.iterator();
		TagBlock nearest = null;

		while (itr.hasNext()) {
			TagBlock tb = itr.next();
			if (tb.closeMatch != null)
				continue;
			MatchResult cur = tb.openMatch;
			if (nearest == null) {
				nearest = tb;
			} else {
				if ((end.start() - cur.start()) >= 0
						&& (end.start() - cur.start()) < (end.start() - nearest.openMatch.start()))
					nearest = tb;
			}
		}

		if (nearest != null) {
			nearest.closeMatch = end;
			return nearest.openMatch;
		} else {
			return null;
		}
	}

	static class TagBlock {
		MatchResult openMatch = null;
		MatchResult closeMatch = null; 
	}

	/**
	 * Returns every open, in position order, including unpaired ones whose closeMatch is still
	 * null.
	 */
	public static ArrayList<TagBlock> searchTagBlocks(String src, String tag) {
		Pattern pStart = Pattern
				.compile("<" + tag + "");
		Pattern pEnd = Pattern
				.compile("</" + tag + ">");
		ArrayList<TagBlock> tagMatches = new ArrayList<TagBlock>();
		Matcher m = pStart.matcher(src);
		while (m.find()) {
			System.out.println("open " + m.start() + "," + m.end());
			TagBlock tb = new TagBlock();
			tb.openMatch = m.toMatchResult();
			tagMatches.add(tb);
		}

		m = pEnd.matcher(src);
		while (m.find()) {
			System.out.println("close  " + m.start() + "," + m.end());
			MatchResult r = linkThePair(tagMatches, m.toMatchResult());
			if (r != null)
				System.out.println("match {" + r.start() + ":" + r.group() + ","
					+ m.start() + ":" + m.group() + "}");
		}

		return tagMatches;
	}

	/**
	 * Pairs the tags as searchTagBlocks does, then returns the first paired block whose opening
	 * text fully matches patternFilter, or null.
	 */
	public static TagBlock searchFirstTagBlock(String src, String tag, String patternFilter) {
		Pattern pStart = Pattern
				.compile("<" + tag + ""); 
		Pattern pEnd = Pattern
				.compile("</" + tag + ">");
		ArrayList<TagBlock> tagMatches = new ArrayList<TagBlock>();
		
		Matcher m = pStart.matcher(src);
		while (m.find()) {
			System.out.println("open " + m.start() + "," + m.end());
			TagBlock tb = new TagBlock();
			tb.openMatch = m.toMatchResult();
			tagMatches.add(tb);
		}

		m = pEnd.matcher(src);
		while (m.find()) {
			System.out.println("close  " + m.start() + "," + m.end());
			MatchResult r = linkThePair(tagMatches, m.toMatchResult());
			if (r != null)
				System.out.println("match {" + r.start() + ":" + r.group() + ","
					+ m.start() + ":" + m.group() + "}");
		}

		Iterator<TagBlock> itr = tagMatches.iterator();
		TagBlock tb = null;
		
		while (itr.hasNext()) {
			tb = itr.next();
			if (tb.closeMatch != null && tb.openMatch.group().matches(patternFilter)) {
				return tb;
			}
			tb = null;
		}
		return tb;
	}
	
	public static void main(String argv[]){
		String x = "";
	}
}
