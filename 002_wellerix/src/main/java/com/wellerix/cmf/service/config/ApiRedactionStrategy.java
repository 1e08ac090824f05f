package com.wellerix.cmf.service.config;

import com.wellerix.server.web.cmf.AuthScope;

/**
 * A {@link RedactionStrategy} implementation that is used in an API context.
 * In the case of a sensitive param spec, all values are redacted. In the
 * case of a safety-valve param spec, a key-value map is created, and only
 * those values that are marked sensitive in the map are redacted.
 */
class ApiRedactionStrategy extends BaseRedactionStrategy {
  static final String PLACEHOLDER = "REDACTED";

  @Override
  public String getPlaceholder() {
    return PLACEHOLDER;
  }

  @Override
  public boolean needsRedaction(ParamSpec<?> ps, AuthScope scope) {
    // A null spec is never redacted.
    if (ps == null) {
      // should never come here, but just to be safe
      return false;
    }
    if (ps.isSensitive()) {
      return true;
    }
    // Every safety-valve spec is flagged, even though getRedactedValue may return its value
    // unchanged.
    if (ps.isSafetyValve()) {
      return true;
    }
    return false;
  }

  // values are the new values of the specified parameters being set via APIs.
  @Override
  public String getRedactedValue(ParamSpec<?> ps, String value, AuthScope scope) {
    // Sometimes the values might not be given.
    if (value == null || value.isEmpty()) {
      // Null or empty values pass through as is, not as the placeholder.
      return value;
    }
    if (ps.isSafetyValve()) {
      // In a safety valve only the sensitive entries are masked; a valve with none is returned
      // whole.
      if (containsSensitive(value)) {
        return getRedactedSafetyValve(ps, value);
      }
      return value;
    }
    // Sensitive non-safety-valve values are replaced entirely by "REDACTED".
    return getPlaceholder();
  }
}
