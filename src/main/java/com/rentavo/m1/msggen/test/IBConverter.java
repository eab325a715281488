/*
 * Turns editor HTML into an XML message body for LMS and MMS sending, passes SMS text through a
 * few string replacements, and strips the XML wrapper back out in the getDecode methods.
 * getLMSContents and getMMSContents run TagChange and then getIBMLXml. TagChange applies the
 * replacement tables below, in a fixed order, through the local replaceAll helper. Each table is a
 * pair of parallel arrays: row 0 holds regex patterns and row 1 holds their replacements. The
 * class keeps no per-call state, so one instance can serve repeated calls.
 */
package com.rentavo.m1.msggen.test;

import java.util.Vector;

public class IBConverter implements SndViaConverter{
	public final String[] STRIP_HTML_REGEXP = {  "", "", ""};
	public final String[][] REP_HTML_ORG = {    {"","","","","",""}, {"\"","","'","","", " "}};
	/**
	 * Entry i of row 0 is replaced by entry i of row 1, so both rows must have the same length, or
	 * replaceAll returns null.
	 */
	public final String[][] PRE_REPLACE_REGEXP ={{"\\\"","\\'","","",""}, {"\"","'", " ", " ", " "}};
	public final String[][] STD_TO_IBML = {       {"","","","","",""}, {"<bold>", "</bold>", "<italic>", "</italic>", "<underline>", "</underline>"}};
	/**
	 * Colored spans become font tags. A link or image wrapped in a div is lifted out by closing
	 * the current text element before it and reopening one after it, e.g. `<div><a
	 * href="u">x</a></div>` becomes `</text><a href="u">x</a><text>`. Any remaining div tags are
	 * then removed.
	 */
	public final String[][] OUTTEXT_REGEXP = {    {"<span style=\"color: (.*?);\">",  "<div><a href=\"(.*?)\">(.*?)</a></div>",  "<div><img (.*?)/></div>", "(<div>|</div>)", "</span>"}, {"<font color=\"$1\">", "</text><a href=\"$1\">$2</a><text>","</text><img $1/><text>","", "</font>"}};
	/**
	 * Applied only after the content is wrapped in a text element. The specific image and link
	 * forms come before the catch-all pattern that deletes the listed HTML tags. The last pattern
	 * deletes empty bold, italic, underline and text pairs left behind, such as `<text></text>`
	 * when an image opens the message.
	 */
	public final String[][] TAG_CONVERT_REGEXP = {{"<img class=\"pictogram\" alt=\"(.*?)\".*?/>" , "<a href=\"(.*?)\">(.*?)</a>", "<img id=\".*?\" class=\"uploadimage\" (.*?)/>", "<img onclick=\"(.*?)\".*?src=\"(.*?)\".*?/>", "<img .*? src=\"(.*?)\" .*?/>", "<font color=\"\">(.*?)</font>", "<(/)?(abbr|abbr|acronym|address|applet|area|base|basefont|bdo|big|blockquote|body|button|caption|center|cite|code|col|colgroup|dd|del|dfn|dir|div|dl|dt|em|fieldset|form|frame|frameset|head|h1|h2|h3|h4|h5|h6|hr|html|iframe|img|input|ins|kbd|label|legend|li|link|map|menu|meta|noframes|noscript|object|ol|optgroup|option|p|param|pre|q|s|samp|script|select|small|span|strike|strong|style|sub|sup|table|tbody|td|textarea|tfoot|th|thead|title|tr|tt|ul|var|^bold|^italic|^underline|^font|^text).*?>", "(<bold></bold>|<italic></italic>|<underline></underline>|<text></text>)"}, 
			{  "</text><icon index=\"$1\"></icon><text>", "<link href=\"$1\"><text>$2</text></link>", "<img $1 />", "<link href=\"$1\"><linkimage source=\"$2\"><text>링크</text></linkimage></link>", "</text><image source=\"$1\"></image><text>", "$1", "", ""}};
	
	/**
	 * LMS Client용 Message생성.
	 * @param String  Contents
	 * @return String 변환된 Message
	 */
	public String getLMSContents(String Contents){
		// A null input is treated as empty text, so the pipeline always has a string to work on.
		if(Contents == null) Contents = "";

		return getIBMLXml(TagChange(Contents,""));
	}
	
	/**
	 * MMS Client용 Message생성.
	 * @param Vector imgVec
	 * @param String Contents
	 */
	public String getMMSContents(Vector imgVec,String Contents){
		if(Contents == null) Contents = "";
		
		String imgSrc = "";
		
		// imgVec must not be null, and its elements must be Strings. Each non-empty name
		// contributes only the part after its last "/", e.g. "a/b/c.jpg" gives `<image
		// source="c.jpg"></image><br/>`. A name with no slash is kept whole, because lastIndexOf
		// returns -1.
		int m = imgVec.size();
		for (int i=0; i<m; i++) {
       		String imgname = (String) imgVec.elementAt(i);
       		if(!imgname.equals(""))
       			imgSrc += "<image source=\"" + imgname.substring(imgname.lastIndexOf("/")+1) + "\"></image><br/>";
       	}
		
		return getIBMLXml(TagChange(Contents,imgSrc));
	}
	
	/**
	 * SMS Client용 Message생성.
	 * @param String Contents
	 */
	public String getSMSContents(String Contents){
		if(Contents == null) Contents = "";
			
		return Contents.replaceAll("&quot;", "'").replaceAll("", "&").replaceAll("", "");
	}
	
	/**
	 * The image prefix is placed before the opening text tag, so images come ahead of the text.
	 * The wrapping step must run before TAG_CONVERT_REGEXP, because that table emits
	 * `</text>...<text>` pairs that rely on an enclosing text element. If any table's rows differ
	 * in length, replaceAll returns null and the next String call throws.
	 */
	public String TagChange(String Contents,String ImgCont){
		
		Contents = Contents.replaceAll("&quot;", "'");

		Contents = replaceAll(Contents,PRE_REPLACE_REGEXP[0],PRE_REPLACE_REGEXP[1]);
		Contents = replaceAll(Contents,STD_TO_IBML[0],STD_TO_IBML[1]);
		Contents = replaceAll(Contents,OUTTEXT_REGEXP[0],OUTTEXT_REGEXP[1]);
		
		Contents = ImgCont + "<text>" + Contents + "</text>";
		
		Contents = replaceAll(Contents,TAG_CONVERT_REGEXP[0],TAG_CONVERT_REGEXP[1]);
		Contents = Contents.replaceAll("","");
		
		return Contents;
	}
	
	/**
	 * Prepends the XML declaration and the root, head and body opening tags. The literal
	 * `${VALSB}` is left in the subject element.
	 */
	public String getIBMLXml(String Contents){
		String HeadMsg = "";
		   
		HeadMsg += "<?xml version=\"1.0\" encoding=\"euc-kr\" ?>";
		HeadMsg += "<IBML xmlns=\"http://www.infobank.net/IBML\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.infobank.net/IBML IBML.xsd\"  version=\"1.0\">";
		HeadMsg += "<head>";
		HeadMsg += "<subject>${VALSB}</subject>";
		HeadMsg += "</head>";
		HeadMsg += "<body bgcolor=\"#FFFFFF\" textexpression=\"normal\">";
		
		String TailMsg = "";
		
		return HeadMsg + Contents + TailMsg;
	}
	
	/**
	 * Each pat entry is a regex and each mat entry is a replacement that may use $n group
	 * references. The entries are applied in array order, so later patterns see the output of
	 * earlier ones. Returns null for null arguments, empty arrays or arrays of unequal length.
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
		
		// Removes the XML declaration, head, the subject with its content, and the body, text and
		// image tags. Other tags are kept. It then backslash-escapes backslashes, then double
		// quotes, then single quotes, e.g. `a"b` becomes `a\"b`. Backslashes go first so the
		// escapes added afterwards are not doubled.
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
