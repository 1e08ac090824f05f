package com.wellerix.server.web.cmf;

import com.google.common.base.Function;

/**
 * Runs a function, wrapping any exception it throws in a RuntimeException.
 */
final class InvocationUtil {

  /**
   * Has only static members; the constructor throws even if called by reflection.
   */
  private InvocationUtil() {
    throw new AssertionError();
  }

  @Deprecated
  public static <T> T invoke(Class<?> cls, String method,
      Function<Void, ? extends T> function) {
    try {
      // The function gets a null input; any exception, checked or not, is rethrown wrapped in a
      // RuntimeException.
      return function.apply((Void) null);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
