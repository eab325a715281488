/*
 * Encrypts or decrypts a whole file with a password-derived key, using the named cipher in CBC
 * mode with PKCS5 padding. init must run first: it fills the key, IV and cipher fields that crypto
 * reuses. crypto re-initialises the cipher on every call, so one instance can process several
 * files. main checks the option, chooses an output path, reads a password from standard input and
 * runs one operation.
 */
package com.rentavo.m1.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoFile {
	byte[] bsKey ;
	String algorith;
	int keyBytes = 128/8;
	Cipher cipher;
	SecretKeySpec scretKey;
	IvParameterSpec iv;
	
	public CryptoFile() {
	}
	
	public void init(String pwd, String algorithm, int algorithmLength) {
		// 입력된값의 바이트 길이가 0 이거나 16의 배수가 아니거나 32보다 크면 16 으로 처리함.
		this.keyBytes = algorithmLength / 8;
		// Byte length: 128 gives 16 and 256 gives 32, while 192 (24 bytes) and 512 (64 bytes) fall
		// back to 16.
		if(keyBytes == 0 || keyBytes % 16 != 0 || keyBytes > 32) {
			keyBytes = 16;
		}
		bsKey = new byte[keyBytes];
		// The password bytes overwrite the start of this space-filled key and are cut off at
		// keyBytes, so "abc" with a 16-byte key becomes abc followed by 13 spaces; getBytes uses
		// the platform default charset.
		Arrays.fill(bsKey, (byte) 32);		// white space
		byte[] bsKeyInput = pwd.getBytes();
		System.arraycopy(bsKeyInput, 0, bsKey, 0, bsKeyInput.length > keyBytes ? keyBytes : bsKeyInput.length);
		
		scretKey = new SecretKeySpec(bsKey, algorithm);
		byte[] biv = new byte[16];
		Arrays.fill(biv, (byte) 0);
		// The same 16-byte IV of zeros is used for every file, so decrypting needs only the
		// password and the key length.
		iv = new IvParameterSpec(biv);
		
    	try {
			// On failure the exception is only printed and cipher stays null, so a later crypto
			// call fails inside its try and returns -1.
			cipher = Cipher.getInstance(algorithm + "/CBC/PKCS5Padding");
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Returns 0 on success and -1 on any exception, such as a missing file or a padding error in
	 * doFinal when decrypting with the wrong password; dest may then be left partly written.
	 */
	protected int crypto(File source, File dest, boolean bEncript) {
		InputStream input = null;
		OutputStream output = null;
		byte[] buffer = new byte[1024];
		try {
		    int read = -1;
	
		    input = new FileInputStream(source);
		    output = new FileOutputStream(dest);
    		cipher.init(bEncript ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, scretKey, iv);
		    while ((read = input.read(buffer)) != -1) {
		    	output.write(cipher.update(buffer, 0, read));
		    }	    	
		    output.write(cipher.doFinal());
		    input.close();
		    input = null;
		    output.close();
		    output = null;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		} finally {
			if(input != null) try{input.close();} catch(Exception e){}
			if(output != null) try{output.close();} catch(Exception e){}
		}
		return 0;
	}
	
	public int encrypt(File source, File dest) {
		return crypto(source, dest, true);
	}
	
	public int decrypt(File source, File dest) {
		return crypto(source, dest, false);
	}

	public static void usage() {
		System.out.println("사용법출력");
		System.out.println("암호화시: -enc128 /파일경로/파일명");
		System.out.println("복호화시: -dec128 /파일경로/파일명");
	}
	public static void main(String[] args) {
		BufferedReader in = null;

		if(args.length < 2) {
			usage();
			System.exit(-1);
		}
		
		String patOption = "\\-(enc|dec)(128|256|512)";
		if(!args[0].matches(patOption)) {
			usage();
			System.exit(-1);
		}
		
		String option = args[0];
		String srcpath = args[1];
		String destpath = "";
		// Default output name: "a.txt" encrypts to "a.txt.m1enc", which decrypts back to "a.txt";
		// any other name decrypts to that name plus ".m1dec".
		if(args.length < 3) {
			if(option.startsWith("-enc")) {
				destpath = srcpath + ".m1enc";
			} else {
				if(srcpath.endsWith(".m1enc")) {
					destpath = srcpath.substring(0, srcpath.length() - 6);
				} else {
					destpath = srcpath + ".m1dec";
				}
			}
		} else {
			destpath = args[2];
		}
		
		File source = new File(srcpath);
		File dest = new File(destpath);
		if(!source.exists()) {
			System.out.println("Source 파일 ["+source.getAbsolutePath()+"] 이 존재하지 않습니다!");
			System.exit(-1);
		}

		String pwd = null;
		in = new BufferedReader(new InputStreamReader(System.in));
		try {
			System.out.print("\n\nenter the password:");
			pwd = in.readLine();
			in.close();
			in = null;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(in != null) try {in.close();}catch(Exception e){}
		}
		
		CryptoFile cf = new CryptoFile();
		// substring(4) takes the digits after the four-character option prefix, e.g. "-dec256"
		// gives 256.
		cf.init(pwd, "AES", Integer.parseInt(option.substring(4)));
				
		if (args[0].startsWith("-enc")) {
			cf.encrypt(source, dest);
		} else {
			cf.decrypt(source, dest);
		}
	}
}
