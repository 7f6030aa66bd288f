package com.zalretro.book.giaotieptiengduc.secu;

import java.security.GeneralSecurityException;

/**
 * Stands in for the phrase-text cipher whose key the project lacks: the text is handed back unchanged.
 */
public class AESCrypt {

    public static String encrypt(String text) throws GeneralSecurityException {
        return text;
    }

    public static String decrypt(String text) throws GeneralSecurityException {
        return text;
    }
}
