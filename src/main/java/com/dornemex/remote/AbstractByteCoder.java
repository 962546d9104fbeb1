package com.dornemex.remote;

import java.io.UnsupportedEncodingException;

/**
 * <p>
 * <strong>标题：[com.dornemex.remote.AbstractByteCoder]</strong><br/>
 * <p>
 * <strong>功能：[用于加密和解密的数据处理的抽象类]</strong><br/>
 */
public abstract class AbstractByteCoder {
	/**
	 * 加密<br/>
	 * 
	 * @param content
	 * @return
	 */
	public abstract byte[] encrypt(byte[] content);

	/**
	 * 解密<br/>
	 * 
	 * @param content
	 * @return
	 */
	public abstract byte[] decrypt(byte[] content);

	/**
	 * 加密<br/>
	 * 
	 * @param s
	 * @return
	 */
	public byte[] encrypt(String s) {
		try {
			// A null s throws NullPointerException here, unlike decrypt(String), which returns
			// null.
			return encrypt(s.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			// UTF-8 is always supported by Java, so this branch is not reached in practice.
			throw new RuntimeException();
		}
	}

	/**
	 * 加密<br/>
	 * 
	 * @param data
	 * @return
	 */
	public String encryptToString(byte[] data) {
		byte[] content = encrypt(data);
		if (content == null) {
			return null;
		}
		try {
			// Encrypted bytes are read back as UTF-8 text.
			return new String(content, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			throw new RuntimeException();
		}
	}

	/**
	 * 解密<br/>
	 * 
	 * @param s
	 * @return
	 */
	public byte[] decrypt(String s) {
		if (s == null) {
			return null;
		}
		try {
			return decrypt(s.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			throw new RuntimeException();
		}
	}
}
