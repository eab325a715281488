/*
 * Fills "${name}" placeholders in a template from a '|'-separated list of "$name=value" pairs. The
 * var2message forms and var2messageex share one loop: each key loses its first char, every
 * occurrence of ${key} is replaced, and tokens without '=' are skipped. The result is null if any
 * "${" remains. The four-argument var2message also adds the title as ${VALSB} and, for contracts
 * starting with "IB", turns line breaks into "<br/>"; var2map parses the same list into a map.
 */
package com.rentavo.m1.frwx.xconn.target;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class VarConverter {
	public static StringBuffer var2messageex(String template, String varvalue) {
		StringBuffer retBuf = new StringBuffer(template);
		String Val = null;
		int ValIdx = 0;
		if (retBuf == null)	return null;
		StringTokenizer st = new StringTokenizer(varvalue,"|");
		// The loop stops once no placeholder is left, e.g. template "Hi ${N}" with "$N=A|$M=B"
		// becomes "Hi A" without reading $M.
		while (st.hasMoreTokens() && retBuf.indexOf("${")!=-1) {
			Val = st.nextToken();
			if ((ValIdx=Val.indexOf("="))==-1) continue;
			String    Key = Val.substring(0,ValIdx);
			String newKey = "${"+Key.substring(1)+"}";
			// The value is everything after the first '=', so it may itself contain '='.
			String  Value = Val.substring(ValIdx+1, Val.length());
			int    sbIdx = 0;
			int    sbCnt = 0;
			while ((sbIdx = retBuf.indexOf(newKey))!=-1) {
				retBuf.replace(sbIdx, sbIdx+newKey.length(), Value);
				sbCnt++;
			}
		}
		// unresolved placeholders left in the template
		if(retBuf.indexOf("${") != -1)
		{
			return null;
		}
		return retBuf;
	}
	public static StringBuffer var2message(String template, String varvalue) {
		StringBuffer retBuf = new StringBuffer(template);
		String Val = null;
		int ValIdx = 0;
		if (retBuf == null)	return null;
		StringTokenizer st = new StringTokenizer(varvalue,"|");
		while (st.hasMoreTokens() && retBuf.indexOf("${")!=-1) {
			Val = st.nextToken();
			if ((ValIdx=Val.indexOf("="))==-1) continue;
			String    Key = Val.substring(0,ValIdx);
			String newKey = "${"+Key.substring(1)+"}";
			String  Value = Val.substring(ValIdx+1, Val.length());
			int    sbIdx = 0;
			int    sbCnt = 0;
			while ((sbIdx = retBuf.indexOf(newKey))!=-1) {
				retBuf.replace(sbIdx, sbIdx+newKey.length(), Value);
				sbCnt++;
			}
		}
		if(retBuf.indexOf("${") != -1)
		{
			return null;
		}
		return retBuf;
	}
	/**
	 * Keys not starting with '$' are skipped; LinkedHashMap keeps first-seen order, and a repeated
	 * key keeps its place but takes the last value.
	 */
	public static Map var2map(String varvalue) {
		LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
		String Val = null;
		int ValIdx = 0;
		StringTokenizer st = new StringTokenizer(varvalue,"|");
		while (st.hasMoreTokens()) {
			Val = st.nextToken();
			if ((ValIdx=Val.indexOf("="))==-1) continue;
			String Key = Val.substring(0,ValIdx);
			if (!Key.startsWith("$")) continue;
			String  Value = Val.substring(ValIdx+1, Val.length());
			map.put(Key.substring(1), Value);
		}
		return map;
	}
	public static StringBuffer var2message(String ctrct, String template, String title, String varvalue) {
		String Val = null;
		int ValIdx = 0;
		varvalue = varvalue.trim();
		// the title is available to the template as ${VALSB}
		varvalue+= (varvalue.length()>0)?"|":"";
		varvalue+="$VALSB="+title;
		StringBuffer retBuf = new StringBuffer(template);
		if (retBuf == null)	return null;
		StringTokenizer st = new StringTokenizer(varvalue,"|");
		while (st.hasMoreTokens() && retBuf.indexOf("${")!=-1) {
			Val = st.nextToken();
			if ((ValIdx=Val.indexOf("="))==-1) continue;
			String    Key = Val.substring(0,ValIdx);
			String newKey = "${"+Key.substring(1)+"}";
			String  Value = Val.substring(ValIdx+1, Val.length());
			if (ctrct.startsWith("IB")) {
				// "a\r\nb" becomes "a<br/>b"; a bare "\n" is replaced as well.
				Value = Value.replaceAll("[\\r]*\\n", "<br/>");
			}
			int    sbIdx = 0;
			int    sbCnt = 0;
			while ((sbIdx = retBuf.indexOf(newKey))!=-1) {
				retBuf.replace(sbIdx, sbIdx+newKey.length(), Value);
				sbCnt++;
			}
		}
		if(retBuf.indexOf("${") != -1)
		{
			return null;
		}
		return retBuf;
	}
	public static StringBuffer getSIDContext(String svcSID, String varvalue, String sendVia) {
		// Always returns null.
		return null;
	}

	/**
	 * Prints the filled demo template; the contract does not start with "IB", so line breaks would
	 * be kept.
	 */
	public static void main(String[] args) {
		{
			String v="$결정값=1|$응답값=참여 1|$그룹회사코드=AB0|$기획시스템번호=1|$CRM캠페인식별자=7000149783|$CRM셀식별자=07|$프로모션컨트롤번호=1|$CRM채널매체구분=09|$고객식별자=1000000000|$고객관리번호=00000|$회원명=홍길동|$이메일주소=user@mail.example|$개인기업구분=1|$회원일련번호=10000000|$캠페인응답번호=1|$수행부점코드=0000|$수행직원번호=|$휴대폰번호=01000000000|$고객고유번호=0000000000000|$고객구분코드=|$관리부점코드=0000";
			String t="[예시카드}${회원명}고객님 정상적으로 등록이 완료되었습니다.";
			System.out.println(var2message("KTXX",t,  "제목",v));
		}
	}
}
