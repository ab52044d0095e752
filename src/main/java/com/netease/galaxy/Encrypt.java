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
    private static String getRandomString() {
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
        String s = encodeToString(bytes, 0);
        return s;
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
        try {
            result = new String(Base64.encode(input, flags), "US-ASCII");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    private static byte[] encrypt(String content, int appTagType) {
        byte[] EMPTY = null;
        //生成默认token的密钥key
        String tagToken = getRandomString();

        try {
            if (TextUtils.isEmpty(tagToken) || (appTagType == TYPE_0 && tagToken.length() != 16)) {
                return EMPTY;
            }

        byte[] raw = tagToken.getBytes();
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");

            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding", "BC");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            EMPTY = cipher.doFinal(content.getBytes("utf-8"));

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return EMPTY;
    }


}
