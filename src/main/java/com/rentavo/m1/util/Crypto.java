package com.rentavo.m1.util;

import java.util.Base64;

import javax.crypto.Cipher;

/**
 * $(M1PWD:...) 값의 복호화. 값은 CryptoFile -enc128 로 암호화한 바이트의 Base64 이고,
 * 키는 시스템 속성 m1.crypto.key 또는 환경변수 M1_CRYPTO_KEY 에서 온다.
 */
public class Crypto {

	CryptoFile cf;

	public void init() {
		String key = System.getProperty("m1.crypto.key", System.getenv("M1_CRYPTO_KEY"));
		if (key == null) return;
		cf = new CryptoFile();
		cf.init(key, "AES", 128);
	}

	/** 복호화 실패(키 없음 포함)시 null */
	public String decryptData(String value) {
		if (cf == null) {
			System.out.println("M1PWD: m1.crypto.key / M1_CRYPTO_KEY 가 설정되지 않았습니다.");
			return null;
		}
		try {
			synchronized (cf) {
				cf.cipher.init(Cipher.DECRYPT_MODE, cf.scretKey, cf.iv);
				return new String(cf.cipher.doFinal(Base64.getDecoder().decode(value.trim())));
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
