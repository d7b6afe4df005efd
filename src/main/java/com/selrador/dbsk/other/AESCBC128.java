/*
 * Encrypts text with AES in CBC mode with PKCS5 padding, using a key and IV fixed in constants,
 * and returns the ciphertext as single-line Base64. Callers reach it through one lazily created
 * shared instance. Both constants are 16 characters, so their UTF-8 bytes give a 128-bit key and a
 * block-sized IV.
 */
package com.selrador.dbsk.other;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

//AES-128 CBC PKCS5Padding 加密
public class AESCBC128 {
	private static final String KEY = "dbsk2019selrador";
	private static final String IV = "selrador2019dbsk";
	private static AESCBC128 instance = null;

	private AESCBC128() {
	}

	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public static synchronized AESCBC128 getInstance() {
		if (instance == null)
			instance = new AESCBC128();
		return instance;
	}

	//加密,返回Base64
	public String getAESEncode(String content) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE,
				new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"),
				new IvParameterSpec(IV.getBytes(StandardCharsets.UTF_8)));
		byte[] encrypted = cipher.doFinal(content.getBytes(StandardCharsets.UTF_8));
		return Base64.encodeToString(encrypted, Base64.NO_WRAP);
	}
}
