package com.wellerix.enterprise.crypto;

import java.security.SecureRandom;

/**
 * Random secrets.
 */
public class RandomUtils {
  private static final String ALPHANUMERIC =
      "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
  private static final SecureRandom RANDOM = new SecureRandom();

  private RandomUtils() {
  }

  /** A password of that many letters and digits, from a secure random source. */
  public static String getRandomPassword(int length) {
    StringBuilder sb = new StringBuilder(length);
    for (int i = 0; i < length; i++) {
      sb.append(ALPHANUMERIC.charAt(RANDOM.nextInt(ALPHANUMERIC.length())));
    }
    return sb.toString();
  }
}
