package com.brasavo.carpark.db.tool;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import javax.crypto.Cipher;

/**
 * 摘要与加解密工具
 */
public class CryptoUtil {

	/**
	 * @return 文字 (UTF-8) 的 MD5 摘要, 十六进制文本
	 */
	public static String MD5Encode(String text) throws NoSuchAlgorithmException {
		return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * @return 从 Java 序列化流中读出的密钥
	 */
	public static Key readKeyFromInputStream(InputStream input) throws IOException, ClassNotFoundException {
		ObjectInputStream in = new ObjectInputStream(input);
		try {
			return (Key) in.readObject();
		} finally {
			in.close();
		}
	}

	/**
	 * @param text      十六进制文本形式的密文
	 * @param charset   明文的字符集
	 * @param key       密钥
	 * @param algorithm 算法, 如 AES
	 * @return 明文
	 */
	public static String decrypt(String text, String charset, Key key, String algorithm)
			throws GeneralSecurityException, UnsupportedEncodingException {
		Cipher cipher = Cipher.getInstance(algorithm);
		cipher.init(Cipher.DECRYPT_MODE, key);
		return new String(cipher.doFinal(HexFormat.of().parseHex(text)), charset);
	}
}
