/*
 * Each call runs synchronously on the caller's thread and answers the callback exactly once. The
 * text's UTF-8 bytes are hashed or encrypted with the chosen algorithm, then encoded and passed to
 * success. Any exception becomes fail with code 10004, and an unknown algorithm becomes fail with
 * 10002. The instance holds no state, so the singleton only shares one object.
 */
package com.wellebex.cryptogmu;

import android.util.Base64;

import com.wellebex.securitygmu.HSGmSSLHelper;

import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The crypto module: encrypts or digests a text with MD5, RSA, AES, SM2, SM3 or SM4 and answers
 * the callback at once with the result as Base64 text (no line breaks), or as hex when format
 * is "hash".
 */
public class CryptoManager {

    public interface ICryptoCallBack {
        void success(String data);

        void fail(String errorCode, String errorMessage);
    }

    /**
     * Created lazily by the first getInstance call.
     */
    private static CryptoManager sInstance;

    /**
     * synchronized so that two threads calling it first cannot create two instances.
     */
    public static synchronized CryptoManager getInstance() {
        if (sInstance == null) {
            sInstance = new CryptoManager();
        }
        return sInstance;
    }

    public void commonEncrypt(String plainText, String algorithm, String key, String mode, String iv, ICryptoCallBack callBack) {
        // An empty format selects Base64 output.
        commonEncrypt(plainText, algorithm, key, mode, iv, "", callBack);
    }

    /**
     * key: RSA the Base64 X.509 public key; AES and SM4 the key text (UTF-8 bytes, AES 16/24/32,
     * SM4 16); SM2 the public key as the hex of its encoded point
     * (04|x|y, or compressed). mode: AES "CBC" (else ECB), with iv's UTF-8
     * bytes or, when iv is empty, 16 zero bytes.
     */
    public void commonEncrypt(String plainText, String algorithm, String key, String mode, String iv, String format,
                              ICryptoCallBack callBack) {
        byte[] result;
        try {
            // This is inside the try, so a null plainText or algorithm ends in fail 10004 through
            // the NullPointerException.
            byte[] plain = plainText.getBytes("UTF-8");
            // The name match ignores case, so "aes" selects AES; toUpperCase uses the default
            // locale.
            switch (algorithm.toUpperCase()) {
                case "MD5":
                    result = MessageDigest.getInstance("MD5").digest(plain);
                    break;
                case "RSA":
                    PublicKey publicKey = KeyFactory.getInstance("RSA")
                            .generatePublic(new X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT)));
                    Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                    rsa.init(Cipher.ENCRYPT_MODE, publicKey);
                    // PKCS#1 v1.5 padding limits the input to the key size in bytes minus 11, so
                    // 245 bytes for a 2048-bit key; longer input fails with 10004.
                    result = rsa.doFinal(plain);
                    break;
                case "AES":
                    SecretKeySpec aesKey = new SecretKeySpec(key.getBytes("UTF-8"), "AES");
                    if ("CBC".equalsIgnoreCase(mode)) {
                        // A null or empty iv gives 16 zero bytes; a non-empty iv must be exactly
                        // 16 UTF-8 bytes or init throws.
                        byte[] ivBytes = iv == null || iv.length() == 0 ? new byte[16] : iv.getBytes("UTF-8");
                        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
                        aes.init(Cipher.ENCRYPT_MODE, aesKey, new IvParameterSpec(ivBytes));
                        // With PKCS5 padding, 20 plain bytes give 32 cipher bytes.
                        result = aes.doFinal(plain);
                    } else {
                        // Any mode other than CBC, including null, uses ECB without an IV.
                        Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
                        aes.init(Cipher.ENCRYPT_MODE, aesKey);
                        result = aes.doFinal(plain);
                    }
                    break;
                case "SM2":
                    result = HSGmSSLHelper.sm2Encrypt(plain, key);
                    break;
                case "SM3":
                    result = HSGmSSLHelper.sm3(plain);
                    break;
                case "SM4":
                    result = HSGmSSLHelper.sm4Encrypt(plain, key.getBytes("UTF-8"));
                    break;
                default:
                    // Returns without calling success, so the callback still gets only one answer.
                    callBack.fail("10002", "unsupported algorithm: " + algorithm);
                    return;
            }
        } catch (Exception e) {
            callBack.fail("10004", "encrypt failed: " + e.getMessage());
            return;
        }
        // Hex output is lowercase, two digits per byte, so an MD5 digest always gives 32
        // characters.
        if ("hash".equalsIgnoreCase(format)) {
            StringBuilder hex = new StringBuilder();
            for (byte b : result) {
                // & 0xff turns a negative byte such as -1 into 255, printed as "ff".
                hex.append(String.format("%02x", b & 0xff));
            }
            callBack.success(hex.toString());
        } else {
            // NO_WRAP keeps long results on one line with no trailing newline.
            callBack.success(Base64.encodeToString(result, Base64.NO_WRAP));
        }
    }
}
