package com.wellerix.cmf.service.config;

import com.wellerix.server.web.cmf.AuthScope;

/**
 * Strategy pattern for redacting sensitive/secret configuration properties
 * from service configurations.
 */
public interface RedactionStrategy {
  /**
   * Keywords that mark a safety valve entry as sensitive.
   */
  String[] SAFETY_VALVE_SENSITIVE_KEYWORDS = {"password", "aws", "key", "secret", "oauth2"};

  /**
   * @return a String to use as a placeholder value
   */
  public String getPlaceholder();

  /**
   * Determines if this property needs to be redacted
   */
  public boolean needsRedaction(ParamSpec<?> ps, AuthScope scope);

  /**
   * Determines how to redact a given property
   */
  public String getRedactedValue(ParamSpec<?> ps, String propertyName, AuthScope scope);

}
