/*
 * Encrypts a string with AES under a 16-character key and a fixed IV, calling the Cipher API
 * through CipherReflection, and returns the ciphertext as unwrapped Base64.
 */
package app.garrovia;

import android.util.Base64;

import java.lang.reflect.InvocationTargetException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesEncryptor {

    private static final String transformation = new String(Base64.decode("QUVTL0NCQy9QS0NTNVBhZGRpbmc=", Base64.NO_WRAP));

    /**
     * 通过反射调用的 AES 加密，密钥须为16位，输出base64字符串
     */
    public static String encrypt(String str, String aesKey) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        if(aesKey == null)
            return null;
        // Null or non-16-length keys return null instead of throwing.
        if(aesKey.length() != 16)
            return null;
        byte [] key = aesKey.getBytes();
        SecretKeySpec secretKeySpec = new SecretKeySpec(key,"AES");
        Object c = CipherReflection.getCipherInstance(transformation);
        // The IV comes from a constant 16-character string instead of being derived per call as in
        // AesCbcCrypto.
        byte[] bytes = "irl203080506aPk&".getBytes();
        Object ivParameterSpec = CipherReflection.newIvParameterSpec(bytes);
        CipherReflection.initCipher(c,Cipher.ENCRYPT_MODE,secretKeySpec, ivParameterSpec);
        byte[] enBytes = CipherReflection.doFinal(c,str.getBytes());
        return Base64.encodeToString(enBytes, Base64.NO_WRAP);
    }
}
