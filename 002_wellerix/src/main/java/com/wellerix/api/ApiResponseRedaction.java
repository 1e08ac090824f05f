package com.wellerix.api;

/**
 * Process-wide switch that makes the API redact sensitive values in its responses. It is read
 * from the system property {@value #PROPERTY}; without it, responses of API versions from
 * {@value #DEFAULT_REDACTION_VERSION} on are redacted and older ones are not.
 */
public final class ApiResponseRedaction {
  static final String PROPERTY = "com.wellerix.api.redaction";
  static final int DEFAULT_REDACTION_VERSION = 40;

  /** Null while the version of the request decides. */
  private static volatile Boolean redact;

  private ApiResponseRedaction() {
  }

  public static boolean getApiRedaction() {
    Boolean r = redact;
    return r != null ? r : ApiVersionContext.getVersion() >= DEFAULT_REDACTION_VERSION;
  }

  /** Reads the setting again from the system property. */
  public static void setApiRedaction() {
    String value = System.getProperty(PROPERTY);
    redact = value == null ? null : Boolean.valueOf(value);
  }

  public static void setApiRedaction(boolean redact) {
    ApiResponseRedaction.redact = redact;
  }
}
