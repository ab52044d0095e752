/*
 * Encrypts a string with AES in ECB mode with PKCS7 padding through the Bouncy Castle provider.
 * The key is rebuilt on each call from the VALUE offsets, and the ciphertext is returned as Base64
 * text.
 */
package com.netease.galaxy;

import android.text.TextUtils;

import it.sauronsoftware.base64.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

class Encrypt {

    private static final int TYPE_0 = 0;

    // key offsets (placeholder values)
    private static final int[] VALUE = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    // builds the 16-char AES key from the offsets, starting at 'a'
    private static String getSecretKey() {
        // The first char code is 'a' (97) minus VALUE[0], and each later char is the previous code
        // minus its own offset, giving one char per offset, 16 here.
        StringBuilder key = new StringBuilder();
        int last = 0;
        int size = VALUE.length;
        for (int i = 0; i < size; i++) {
            if(i == 0){
                last = 'a' - VALUE[i];
                key.append( (char) last);
            }else{
                key.append( (char) (last - VALUE[i]) );
                last = last - VALUE[i];
            }
        }
        return key.toString();
    }

    /**
     * 参数加密算法
     */
    static String encrypt(String params) {
        return getEncryptedParams(params, TYPE_0);
    }

    private static String getEncryptedParams(String originalParams, int appTagType) {
        return getBase64Str(encrypt(originalParams, appTagType));
    }

    private static String getBase64Str(byte[] bytes) {
        return encodeToString(bytes, 0);
    }

    private static String getBase64Str(String str) {
        byte[] bytes = null;
        if (!TextUtils.isEmpty(str)) {
            bytes = str.getBytes();
            return getBase64Str(bytes);
        } else {
            return "";
        }
    }

    private static String encodeToString(byte[] input, int flags) {
        String result = "";
        // Exceptions during Base64 encoding are caught and leave the result as "".
        try {
            result = new String(Base64.encode(input, flags), "US-ASCII");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    private static byte[] encrypt(String content, int appTagType) {
        byte[] encrypted = null;
        //生成默认token的密钥key
        String secretKey = getSecretKey();

        try {
            // A type-0 key must be exactly 16 chars, which gives a 128-bit AES key when each char
            // encodes as one byte; otherwise null is returned without encrypting.
            if (TextUtils.isEmpty(secretKey) || (appTagType == TYPE_0 && secretKey.length() != 16)) {
                return encrypted;
            }

        byte[] raw = secretKey.getBytes();
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");

            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding", "BC");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            // Plaintext is encoded as UTF-8, while the key bytes use the platform default charset;
            // any failure, such as a missing provider, is printed and yields null.
            encrypted = cipher.doFinal(content.getBytes("utf-8"));

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return encrypted;
    }


}
