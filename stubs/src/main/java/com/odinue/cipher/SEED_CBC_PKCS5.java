/*
 * STAND-IN for the odinue SEED cipher library (com.odinue.cipher.SEED_CBC_PKCS5), which no package
 * registry serves. It hands on to BouncyCastle's SEED engine in CBC mode with PKCS5/7 padding.
 * The vendor's key derivation, IV and text encoding are unknown, so this one takes the key's
 * first 16 UTF-8 bytes (zero padded), a zero IV, and returns Base64: it is not interoperable.
 */
package com.odinue.cipher;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

public class SEED_CBC_PKCS5 {
	byte[] key;

	public SEED_CBC_PKCS5(String key, String ver) {
		this.key = Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 16);
	}

	public String encryptCBC(String plain) {
		try {
			PaddedBufferedBlockCipher c = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new SEEDEngine()));
			c.init(true, new ParametersWithIV(new KeyParameter(key), new byte[16]));
			byte[] in = plain.getBytes(StandardCharsets.UTF_8);
			byte[] out = new byte[c.getOutputSize(in.length)];
			int n = c.processBytes(in, 0, in.length, out, 0);
			n += c.doFinal(out, n);
			return Base64.getEncoder().encodeToString(Arrays.copyOf(out, n));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
