package com.wellerix.cmf;

import java.nio.charset.StandardCharsets;

/**
 * Conversions between strings and their UTF-8 bytes.
 */
public final class Utf8Utils {
  private Utf8Utils() {
  }

  /** The UTF-8 bytes of the string, or null for null. */
  public static byte[] getBytes(String s) {
    return s == null ? null : s.getBytes(StandardCharsets.UTF_8);
  }

  /** The string of the UTF-8 bytes, or null for null. */
  public static String newString(byte[] bytes) {
    return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
  }
}
