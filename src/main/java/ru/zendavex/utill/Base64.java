package ru.zendavex.utill;

/**
 * Base64 (standard alphabet, with padding, no line breaks) for the signed parts of image URLs.
 */
public class Base64 {

    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }
}
