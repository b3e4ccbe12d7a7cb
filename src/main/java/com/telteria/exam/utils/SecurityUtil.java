/*
 * MD5 helpers for files, byte arrays and strings, returning raw digests or hex text built by
 * HexEncoder. digestFile streams a file in 1 KB chunks and underlies digestPath and fileMd5, while
 * bytesMd5 and getMD5 build on digestBytes.
 */
package com.telteria.exam.utils;

import storage.HexEncoder;
import storage.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SecurityUtil {
	
	public static byte[] digestFile(File file){
		MessageDigest digest = null;
		BufferedInputStream in = null;
		byte[] buffer = new byte[1024];
		int len;
		try{
			digest = MessageDigest.getInstance("MD5");
			in = new BufferedInputStream(new FileInputStream(file));
			while((len = in.read(buffer)) != -1){
				digest.update(buffer, 0, len);
			}
			in.close();
			return digest.digest();
		}catch(Exception e){
			return null;
		}finally{
			// Closes the stream when reading failed midway; after a successful read the stream is
			// already closed and closing it again has no effect.
			if(in!=null){
				try{ 
					in.close(); 
				}catch(Exception e){
				}
			}
		}
	}
	
	public static byte[] digestPath(String path){
		return digestFile(new File(path));
	}

	public static byte[] digestBytes(byte[] bytes) {
		if (bytes == null)
			return null;
		MessageDigest digest = null;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			Logger.logException(e);
		}
		if (digest != null) {
			digest.update(bytes);
			return digest.digest();
		}
		return null;
	}
	
	/**
	 * Returns null instead of hex text when the file could not be digested.
	 */
	public static String fileMd5(String path) {
		byte[] md5 = digestPath(path);
		return md5 == null ? null : HexEncoder.toHex(md5);
	}


	public static String bytesMd5(byte[] bytes) {
		return HexEncoder.toHex(digestBytes(bytes));
	}

	/**
	 * A null string gives an empty result; otherwise the text is encoded with the platform default
	 * charset before hashing.
	 */
	public static String getMD5(String content) {
		if (content == null) {
			return "";
		}
		return bytesMd5(content.getBytes());
	}
}
