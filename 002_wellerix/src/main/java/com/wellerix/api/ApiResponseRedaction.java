package com.wellerix.api;

/**
 * Per-thread switch that makes the API redact sensitive values in the responses of the current
 * request.
 */
public final class ApiResponseRedaction {
  private static final ThreadLocal<Boolean> REDACT = new ThreadLocal<Boolean>();

  private ApiResponseRedaction() {
  }

  public static boolean getApiRedaction() {
    return Boolean.TRUE.equals(REDACT.get());
  }

  public static void setApiRedaction() {
    setApiRedaction(true);
  }

  public static void setApiRedaction(boolean redact) {
    REDACT.set(redact);
  }
}
