package com.velrelin.yuwei.util;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hex string digests of UTF-8 encoded text.
 */
public class EncryptUtils {
    /**
     * MD5加密
     *
     * @param info String info
     * @return String
     * @throws java.security.NoSuchAlgorithmException
     * @throws java.io.UnsupportedEncodingException
     */
    public static String eccryptMD5(String info) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        //Định nghĩa loại mã hóa
        String MEGER_METHOD = "MD5";
        return eccrypt(info, MEGER_METHOD);
    }

    /**
     * SHA加密
     *
     * @param info String info
     * @return String
     * @throws java.security.NoSuchAlgorithmException
     * @throws java.io.UnsupportedEncodingException
     */
    public static String eccryptSHA(String info) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        //Định nghĩa loại mã hóa
        String MEGER_METHOD = "SHA";
        // "SHA" is the standard JCA alias for SHA-1.
        return eccrypt(info, MEGER_METHOD);
    }

    /**
     * engroyMethod is any MessageDigest algorithm name; an unknown name throws
     * NoSuchAlgorithmException.
     */
    public static String eccrypt(String info, String engroyMethod) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest digest;
        //định nghĩa thuật toán băm
        digest = MessageDigest.getInstance(engroyMethod);
        //băm (hash) chuỗi UTF-8, trả về mảng byte []
        byte[] bs = digest.digest(info.getBytes("UTF-8"));
        //sau đó chuyển đổi byte thành chuỗi hex
        String md5 = new BigInteger(1, bs).toString(16);
        // BigInteger drops leading zero digits and this pads at most one back, so output length is
        // not fixed.
        if (md5.length() % 2 != 0) {
            md5 = "0" + md5;
        }
        return md5;
    }
}
