package com.wellerix.cmf.service.config;

import com.wellerix.server.web.cmf.AuthScope;

/**
 * Redaction strategy for values shown in the UI. Sensitive values are replaced
 * by a placeholder; safety valves are partially redacted.
 */
class UIRedactionStrategy extends BaseRedactionStrategy {

  @Override
  public String getPlaceholder() {
    return "******";
  }

  @Override
  public boolean needsRedaction(ParamSpec<?> ps, AuthScope scope) {
    // A null spec never needs redaction. Passwords always do, whatever the scope.
    if (ps == null) {
      return false;
    } else if (ps instanceof PasswordParamSpec) {
      return true;
    }

    return (ps.isSensitive() || ps.isSafetyValve()) && ps.isDisabled(scope);
  }

  @Override
  public String getRedactedValue(ParamSpec<?> ps, String value, AuthScope scope) {
    // Null and empty values pass through unchanged, so an empty field is not shown as the
    // placeholder.
    if (value == null || value.isEmpty()) {
      return value;
    }
    if (ps.isSafetyValve()) {
      // Safety valves are only partially redacted, and only when disabled for this scope. Other
      // redacted values become the placeholder.
      return ps.isDisabled(scope) ? getRedactedSafetyValve(ps, value) : value;
    }
    return getPlaceholder();
  }

}
