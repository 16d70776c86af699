/*
 * Returns uppercase hex MD5 or SHA-1 digests of a string's bytes in the platform default charset.
 * Each algorithm's MessageDigest is created on first use and kept in a static field, and digest()
 * resets it for the next call.
 */
package com.dorretix.utils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashGenerator {
    
    private static MessageDigest sDigestMD5 = null;
    private static MessageDigest sDigestSHA1 = null;
    
    public static String getMd5Hash(final String s) throws NoSuchAlgorithmException {
        
        if (sDigestMD5 == null) {
            sDigestMD5 = MessageDigest.getInstance("MD5");
        }
        
        sDigestMD5.update(s.getBytes(), 0, s.getBytes().length);
        // BigInteger with signum 1 reads the digest as unsigned, and %032X restores any leading
        // zeros, so the result is always 32 hex digits.
        final String hash = String.format("%1$032X", new BigInteger(1, sDigestMD5.digest()));
        
        return hash;

    }
    
    
    
        
    public static String getSha1Hash(final String s) throws NoSuchAlgorithmException {
        
        if (sDigestSHA1 == null) {
            sDigestSHA1 = MessageDigest.getInstance("SHA-1");
        }
        
        sDigestSHA1.update(s.getBytes(), 0, s.getBytes().length);
        final String hash = String.format("%1$040X", new BigInteger(1, sDigestSHA1.digest()));
        
        return hash;

    }
    
    
    
}
