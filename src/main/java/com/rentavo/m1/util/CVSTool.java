package com.rentavo.m1.util;

import java.util.Dictionary;

/**
 * "$k=v|$k2=v2" 형식의 변수 문자열 처리.
 */
public class CVSTool {

	/**
	 * '|' 로 나눈 각 토큰을 첫 '=' 에서 이름과 값으로 나누어 dic 에 넣는다. 이름의 '$' 는 그대로 두고,
	 * '=' 이 없는 토큰은 건너뛰며, 같은 이름은 뒤의 값이 남는다.
	 * @return 넣은 쌍의 수
	 */
	public static int parseNVPairs(String nvpairs, Dictionary<String, String> dic) {
		if (nvpairs == null) return 0;
		int n = 0;
		for (String token : nvpairs.split("\\|")) {
			int ieq = token.indexOf('=');
			if (ieq < 0) continue;
			dic.put(token.substring(0, ieq), token.substring(ieq + 1));
			n++;
		}
		return n;
	}
}
