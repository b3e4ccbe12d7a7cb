/*
 * Encrypts and decrypts strings with AES under a 16-character key, giving and taking Base64 text
 * without line wraps. Both methods build the IV the same way, from a hex digest of crc and the key
 * joined by a colon. A ciphertext therefore only decrypts with the same crc and key pair. encrypt
 * lets cipher exceptions propagate, while decrypt catches every exception and returns null.
 */
package app.garrovia;

import android.util.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC 加解密，IV 由 crc 与 md5key 派生
 */
public class AesCbcCrypto {

    /**
     * Cipher transformation name, kept Base64-encoded and decoded once at class load; both methods
     * pass it to Cipher.getInstance.
     */
    private static final String transformation = new String(Base64.decode("QUVTL0NCQy9QS0NTNVBhZGRpbmc=", Base64.NO_WRAP));

    /**
     * AES加密
     * md5key: aes秘钥，须为16位string
     */
    public static String encrypt(String plainText, String crc, String md5key) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if(md5key == null) return null;
        // A key whose length is not 16 returns null before any cipher work; 16 ASCII characters
        // give 16 bytes, an AES-128 key.
        if(md5key.length() != 16) return null;

        //处理密钥和IV
        byte [] key = md5key.getBytes();
        SecretKeySpec secretKeySpec = new SecretKeySpec(key,"AES");

        Cipher c = Cipher.getInstance(transformation);
        //iv 取 crc 与 md5key 摘要的第8到24位
        byte[] iv = HashUtil.hexDigest(crc+":"+md5key).toLowerCase().substring(8,24).getBytes();
        c.init(
                Cipher.ENCRYPT_MODE, secretKeySpec,
                new IvParameterSpec(iv)
        );

        byte[] bytePlainText = plainText.getBytes();
        byte[] byteCipherText = c.doFinal(bytePlainText);

        // NO_WRAP keeps the output on one line, matching the NO_WRAP decode in decrypt.
        return Base64.encodeToString(byteCipherText, Base64.NO_WRAP);
    }

    /**
     * AES解密，失败时返回 null
     */
    public static String decrypt(String cipherText, String crc, String md5key){
        if(md5key == null) return null;
        try {
            // Null and wrong-length keys return null just as a failed decryption does, so callers
            // cannot tell these cases apart.
            if(md5key.length() != 16) return null;

            //处理密钥和IV
            byte [] key = md5key.getBytes("ASCII");
            SecretKeySpec secretKeySpec = new SecretKeySpec(key,"AES");

            Cipher c = Cipher.getInstance(transformation);
            //iv 取 crc 与 md5key 摘要的第8到24位
            byte[] iv = HashUtil.hexDigest(crc+":"+md5key).toLowerCase().substring(8,24).getBytes();
            c.init(
                    Cipher.DECRYPT_MODE, secretKeySpec,
                    new IvParameterSpec(iv)
            );

            byte[] byteCipherText = Base64.decode(cipherText, Base64.NO_WRAP);
            // A wrong key, wrong crc or altered input can fail here with a padding exception,
            // which the catch below turns into null.
            byte[] bytePlainText = c.doFinal(byteCipherText);
            return new String(bytePlainText);
        } catch (Exception e) {
            return null;
        }
    }
}
