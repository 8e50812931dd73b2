package com.teltaria.vvsorders;

/**
 * Stands in for the project's hidden-string decryptor, whose keys are not in the source.
 * It decodes nothing: the value is returned unchanged.
 */
public class Crypto {
    public static class Decryptor {
        public static String decrypt(String val) {
            return val;
        }
    }
}
