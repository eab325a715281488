package com.rentavo.m1.util;

/**
 * 마스킹처리 관련 메서드를 제공한다.
 */
public final class MaskingUtil {

	/**
	 * Instantiates a new masking util.
	 */
	protected MaskingUtil() {

	}

	/**
	 * 주민등록번호 마스킹(* 처리).
	 * 
	 * @param id 주민번호
	 * @return the id masking
	 */
	public static String getIdMasking(String id) {
		if (id == null)
			return "";

		StringBuilder sb = new StringBuilder();
		int noCnt = 0;
		int m = id.length();
		for (int i = 0; i < m; i++) {
			boolean isNo = false;
			char charAt = id.charAt(i);
			if (charAt >= '0' && charAt <= '9') {
				isNo = true;
				noCnt++;
			}

			if (noCnt > 7 && isNo) {
				sb.append("*");
			} else {
				sb.append(charAt);
			}
		}

		return sb.toString();
	}

	/**
	 * 카드번호 마스킹(* 처리).
	 * 
	 * @param cardNo 카드번호
	 * @return the card no masking
	 */
	public static String getCardNoMasking(String cardNo) {
		if (cardNo == null)
			return "";

		StringBuilder sb = new StringBuilder();
		int noCnt = 0;
		int m = cardNo.length();
		for (int i = 0; i < m; i++) {
			boolean isNo = false;
			char charAt = cardNo.charAt(i);
			if (charAt >= '0' && charAt <= '9') {
				isNo = true;
				noCnt++;
			}

			if (noCnt > 6 && isNo) {
				sb.append("*");
			} else {
				sb.append(charAt);
			}
		}

		return sb.toString();
	}

	/**
	 * 계좌번호 마스킹(* 처리).
	 * 
	 * @param account 계좌번호
	 * @return the account masking
	 */
	public static String getAccountMasking(String account) {
		if (account == null)
			return "";

		StringBuilder sb = new StringBuilder();
		int noCnt = 0;
		for(int i=account.length()-1; i>=0; i--) {
			boolean isNo = false;
			char charAt = account.charAt(i);
			if (charAt >= '0' && charAt <= '9') {
				isNo = true;
				noCnt++;
			}

			if (noCnt > 8 || !isNo) {
				sb.insert(0, charAt);
			} else {
				sb.insert(0, "*");
			}
		}

		return sb.toString();
	}

	/**
	 * 여권번호 마스킹(* 처리).
	 * 
	 * @param passport 여권번호
	 * @return the passport masking
	 */
	public static String getPassportMasking(String passport) {
		if (passport == null)
			return "";

		StringBuilder sb = new StringBuilder();
		int noCnt = 0;
		
		for(int i=passport.length()-1; i>=0; i--) {
			boolean isNo = false;
			char charAt = passport.charAt(i);
			if (charAt >= '0' && charAt <= '9') {
				isNo = true;
				noCnt++;
			}

			if (noCnt > 5 || !isNo) {
				sb.insert(0, charAt);
			} else {
				sb.insert(0, "*");
			}
		}

		return sb.toString();
	}

	/**
	 * 운전면허번호 마스킹(* 처리).
	 * 
	 * @param driving 운전면허번호
	 * @return the driving masking
	 */
	public static String getDrivingMasking(String driving) {
		if (driving == null)
			return "";

		StringBuilder sb = new StringBuilder();
		int noCnt = 0;
		
		for(int i=driving.length()-1; i>=0; i--) {
			boolean isNo = false;
			char charAt = driving.charAt(i);
			if (charAt >= '0' && charAt <= '9') {
				isNo = true;
				noCnt++;
			}

			if (noCnt > 5 || !isNo) {
				sb.insert(0, charAt);
			} else {
				sb.insert(0, "*");
			}
		}

		return sb.toString();
	}
	
	/**
	 * 전화번호 마스킹(* 처리).
	 * 
	 * @param phoneNo 전화번호
	 * @return the phone masking
	 */
	public static String getPhoneMasking(String phoneNo) {
		if (phoneNo == null)
			return "";

		StringBuilder sb = new StringBuilder();
		int len = phoneNo.length() - 4;
		int m = phoneNo.length();
		for (int i=0; i<m; i++) {
			boolean isNo = false;
			char charAt = phoneNo.charAt(i);
			if (charAt >= '0' && charAt <= '9') {
				isNo = true;
			}

			if (i > 2 && i < len && isNo) {
				sb.append("*");
			} else {
				sb.append(charAt);
			}
		}

		return sb.toString();
	}

	/**
	 * 이메일 주소 마스킹(* 처리).
	 * 
	 * @param email 이메일 주소
	 * @return the email masking
	 */
	public static String getEmailMasking(String email) {
		if (email == null)
			return "";

		int idIdx = email.indexOf("@");
		if(idIdx == -1)
			return email;
		int idIdxStart = idIdx / 2;
		
		StringBuilder sb = new StringBuilder();
		int m = email.length();
		for (int i=0; i<m; i++) {
			char charAt = email.charAt(i);

			if (i >= idIdxStart && i < idIdx) {
				sb.append("*");
			} else {
				sb.append(charAt);
			}
		}

		return sb.toString();
	}
	
	public static void main(String[] args) {
		String email = "01000000000";
		System.out.println(getPhoneMasking(email));
	}
}
