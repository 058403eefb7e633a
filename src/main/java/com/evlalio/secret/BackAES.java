package com.evlalio.secret;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES 加解密（AES/ECB/PKCS5Padding，密钥为 key 的 UTF-8 字节）
 */
public class BackAES {

	private static final String ALGORITHM = "AES/ECB/PKCS5Padding";

	/**
	 * 加密
	 * @param content 明文
	 * @param key 密钥（16位）
	 * @param type 0：返回 Base64 文本
	 * @return 密文
	 */
	public static String encrypt(String content, String key, int type) throws Exception {
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		// The key's UTF-8 bytes are the AES key, so it must be 16, 24 or 32 bytes or init throws.
		// The type argument is ignored; output is always Base64.
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
		return Base64.encode(cipher.doFinal(content.getBytes("UTF-8")));
	}

	/**
	 * 解密
	 * @param content 密文
	 * @param key 密钥（16位）
	 * @param type 0：content 为 Base64 文本
	 * @return 明文
	 */
	public static String decrypt(String content, String key, int type) throws Exception {
		byte[] data = Base64.decode(content);
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
		// doFinal throws on a wrong key or altered text, because the padding check fails.
		return new String(cipher.doFinal(data), "UTF-8");
	}
}
