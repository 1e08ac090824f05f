package com.wellerix.api;

/**
 * Holds the API version of the request that the current thread serves. With no version set,
 * the latest version applies.
 */
public final class ApiVersionContext {
  /** The newest API version (the highest vN resource). */
  private static final int LATEST_VERSION = 43;

  private static final ThreadLocal<Integer> VERSION = new ThreadLocal<Integer>();

  private ApiVersionContext() {
  }

  public static int getVersion() {
    Integer version = VERSION.get();
    return version != null ? version : LATEST_VERSION;
  }

  public static void setVersion(int version) {
    VERSION.set(version);
  }

  public static void unsetVersion() {
    VERSION.remove();
  }
}
