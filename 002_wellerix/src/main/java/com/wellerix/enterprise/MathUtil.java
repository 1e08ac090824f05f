package com.wellerix.enterprise;

/**
 * Arithmetic helpers.
 */
public class MathUtil {

  private MathUtil() {
  }

  /**
   * The absolute value, never negative: Math.abs(Integer.MIN_VALUE) is
   * negative, so it gives 0 here.
   */
  public static int safeAbs(int value) {
    return value == Integer.MIN_VALUE ? 0 : Math.abs(value);
  }
}
