/*
 * Builds the signed JSON request header and decrypts server replies. Both use the private md5
 * helper: the header's sign is its digest in hex, while the decryption key is the raw 16-byte
 * digest, which fits AES-128.
 */
package com.velmemex.wohomebox_user.utils;

import android.util.Base64;

import com.google.gson.Gson;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class StringUtils {

    /**
     * 请求头：sn、cid、uid，以及data加userKey的MD5签名
     */
    public static String headerInfo(String data, String sn, boolean flag, String cid, String uid, String userKey) {
        // Insertion order keeps the JSON keys as sn, cid, uid, sign.
        Map<String, String> header = new LinkedHashMap<String, String>();
        header.put("sn", sn);
        header.put("cid", cid);
        header.put("uid", uid);
        // BigInteger(1, …) reads the digest as positive and %032x left-pads, so leading zero bytes
        // still give 32 hex digits; a null userKey signs data alone.
        header.put("sign", String.format("%032x", new BigInteger(1, md5(data + (userKey == null ? "" : userKey)))));
        return new Gson().toJson(header);
    }

    /**
     * 解密返回内容：Base64的AES/ECB密文，密钥为key的MD5；不是密文则原样返回
     */
    public static String contentDecryption(String content, boolean flag, String key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            // A null key is hashed as the empty string.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(md5(key == null ? "" : key), "AES"));
            return new String(cipher.doFinal(Base64.decode(content, Base64.DEFAULT)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return content;
        }
    }

    private static byte[] md5(String text) {
        try {
            return MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            // Every Java platform must provide MD5, so this is not expected.
            throw new IllegalStateException(e);
        }
    }
}
