/*
 * Converts editor HTML into an HTML message with a DEFINE block in its head for LMS and MMS,
 * passes SMS text through replacements, and strips XML wrapper tags in the decode methods.
 * getKTHtml repeatedly asks searchFirstTagBlock for the first paired span block whose opening text
 * matches the color pattern. It rewrites that pair, adds a COLOR line to the defines, and searches
 * again on the rewritten text. searchFirstTagBlock collects every opening match, then pairs each
 * closing match through linkThePair, which updates the TagBlock list in place. Progress is traced
 * to standard output.
 */
package com.rentavo.m1.msggen.test;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KTConverter implements SndViaConverter {
	/**
	 * Holds the match of an opening tag and, once paired, the match of its closing tag; closeMatch
	 * stays null while the open is unpaired.
	 */
	static class TagBlock {
		MatchResult openMatch = null;
		MatchResult closeMatch = null; 
	}
	
	public String getLMSContents(String Contents) {
		if(Contents == null) Contents = "";

		return getKTHtml(Contents);	
	}

	public String getMMSContents(Vector imgVec, String Contents) {		
		if(Contents == null) Contents = "";

		return getKTHtml(Contents,imgVec);	
	}

	public String getSMSContents(String Contents) {
		if(Contents == null) Contents = "";
		
		return Contents.replaceAll("&quot;", "'").replaceAll("", "&").replaceAll("", "");
	}
	
	/**
	 * Returns the first block, in order of opening position, that has a close and whose opening
	 * text fully matches patternFilter (String.matches); otherwise it returns null.
	 */
	public static TagBlock searchFirstTagBlock(String src,
			String tag, String patternFilter) {
		Pattern pStart = Pattern
				.compile("<" + tag + ""); 
		Pattern pEnd = Pattern
				.compile("</" + tag + ">");
		ArrayList<TagBlock> tagMatches = new ArrayList<TagBlock>();
		
		// All opens are collected before any close is read, so linkThePair can choose among every
		// open.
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

	/**
	 * Among the still-unpaired opens, the first is the starting candidate. A later one replaces it
	 * only if it starts at or before the close and closer to it. Example: opens at 0 and 10 with
	 * closes at 20 and 30 — the close at 20 takes 10, then the close at 30 takes 0, which pairs
	 * nested tags. Returns null when every open is already paired.
	 */
	public static MatchResult linkThePair(ArrayList<TagBlock> tagMatches,
			MatchResult end) { 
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
						&& (end.start() - cur.start()) < (end.start() - nearest.openMatch
								.start()))
					nearest = tb;
			}
		}

		if (nearest != null) {
			// Recording the close on the shared TagBlock makes later closes skip this open.
			nearest.closeMatch = end;
			return nearest.openMatch;
		} else {
			return null;
		}
	}

	public String getKTHtml(String src) {
		return getKTHtml(src, null);
	}

	public String getKTHtml(String src, Vector imgs) {
		String defines ="";
		TagBlock tb = null;
		String tag = "span";
		String guid = "";
		String buf = src.replaceAll("", guid);
		String patSub = "<span style=\"color: (#.*?);\">";
		int i=0;
		
		// Each pass rewrites the matched opening tag out of buf, so the same block is not found
		// again and the loop can end.
		while( (tb=searchFirstTagBlock(buf,"span", patSub)) != null){
			// Rebuilds buf from five parts: the text before the open, the rewritten open, the
			// inner text, an index marker, and the text after the close. The offsets are valid
			// because tb was found in the current buf.
			buf = buf.substring(0, tb.openMatch.start())+ 
				  tb.openMatch.group().replaceAll(patSub, ""+ i + ">")+
				   buf.substring(tb.openMatch.end(),tb.closeMatch.start()) +
				   ""+i+">"+
				   buf.substring(tb.closeMatch.end(), buf.length());
			// Group 1 captures the color, e.g. `<span style="color: #ff0000;">` as block 0 adds
			// the line "0|COLOR|#ff0000".
			if(tb.openMatch.group().matches(patSub)){
				defines +=""+i+"|COLOR|"+tb.openMatch.group().replaceAll(patSub, "$1")+"\n";
			}
			i++;
		}
		
		System.out.println("before:"+buf);
		System.out.println(defines);
		
		buf = buf.replaceAll("","");
		buf = buf.replaceAll(guid,"");
		System.out.println("last:"+buf);
		
		/* process pre-defined images */
		int imgIdx = 0;
		// Each non-empty name gets the next index starting at 1, adds an IMAGE define line such as
		// "1|IMAGE|1", and puts its marker at the front of buf. Later images therefore end up
		// ahead of earlier ones. The name itself is used only for the emptiness check.
		if(imgs != null) {
			int m = imgs.size();
			for (int j=0; j<m; j++) {
	       		String imgname = (String) imgs.elementAt(j);
	       		if(!imgname.equals("")){
	       			imgIdx ++;
	       			defines += ""+imgIdx+"|IMAGE|"+imgIdx+"\n";
	       			buf  =""+imgIdx+""+imgIdx+">"+buf;
	       		}
	       	}	
		}
		
		String HeadMsg = "";
		HeadMsg += "<html><head>\n<DEFINE>\n"+defines+"\n</DEFINE>\n";
		HeadMsg += "</head>\n<body>";
		String TailMsg = "";
		TailMsg += "</body></html>";

		return HeadMsg + buf + TailMsg;
	}

	/**
	 * Applies the patterns in order. It returns null for null arguments, empty arrays or arrays of
	 * unequal length.
	 */
	public String replaceAll(String val, String[] pat, String[] mat){
		String ret = val;
		if(val == null || pat == null || mat == null) return null;
		if(pat.length == 0 || mat.length == 0 || pat.length != mat.length) return null;
		
		for(int i=0; i<pat.length; i++){
			ret = ret.replaceAll(pat[i], mat[i]);
		}
		return ret;
	}


	public String getDecodeLMSContents(String Contents){
		if(Contents == null) return "";
		
		// Removes the XML declaration, head, subject, body, text and image tags. It then
		// backslash-escapes backslashes first, then double and single quotes.
		return Contents.replaceAll("<\\?xml.*?>", "").replaceAll("","").replaceAll("<(/)?head.*?>", "").replaceAll("<subject.*?>.*?</subject.*?>","").replaceAll("<(/)?body.*?>", "").replaceAll("<(/)?text.*?>", "").replaceAll("<(/)?image.*?>","").replaceAll("\\\\","\\\\\\\\").replaceAll("\\\"","\\\\\"").replaceAll("\\'","\\\\'");
	}
	
	public String getDecodeMMSContents(String Contents){
		if(Contents == null) return "";
		
		// Same steps and result as getDecodeLMSContents.
		return Contents.replaceAll("<\\?xml.*?>", "").replaceAll("","").replaceAll("<(/)?head.*?>", "").replaceAll("<subject.*?>.*?</subject.*?>","").replaceAll("<(/)?body.*?>", "").replaceAll("<(/)?text.*?>", "").replaceAll("<(/)?image.*?>","").replaceAll("\\\\","\\\\\\\\").replaceAll("\\\"","\\\\\"").replaceAll("\\'","\\\\'");
	}
	
	public String getDecodeSMSContents(String Contents){
		if(Contents == null) return "";
		
		// Same steps and result as getDecodeLMSContents.
		return Contents.replaceAll("<\\?xml.*?>", "").replaceAll("","").replaceAll("<(/)?head.*?>", "").replaceAll("<subject.*?>.*?</subject.*?>","").replaceAll("<(/)?body.*?>", "").replaceAll("<(/)?text.*?>", "").replaceAll("<(/)?image.*?>","").replaceAll("\\\\","\\\\\\\\").replaceAll("\\\"","\\\\\"").replaceAll("\\'","\\\\'");
	}
}
