package com.galvera.Galvera;

import java.security.MessageDigest;

/**
 * Hex digest helper for the device identifiers.
 */
public final class HashUtil {
  /**
   * Upper-case hex of the SHA-1 digest of the text's UTF-8 bytes.
   */
  public static String hash(String text) {
    try {
      MessageDigest md = MessageDigest.getInstance("SHA-1");
      StringBuilder sb = new StringBuilder();
      // SHA-1 gives 20 bytes, so the result is always 40 hex characters.
      for (byte b : md.digest(text.getBytes("UTF-8"))) {
        sb.append(String.format("%02X", b));
      }
      return sb.toString();
    } catch (Exception e) {
      // UTF-8 and SHA-1 are standard in Java, so this only wraps checked exceptions.
      throw new RuntimeException(e);
    }
  }
}
