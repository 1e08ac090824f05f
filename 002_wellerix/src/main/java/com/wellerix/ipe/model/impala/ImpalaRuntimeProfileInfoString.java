package com.wellerix.ipe.model.impala;

import com.google.common.base.Preconditions;

/**
 * A key and value that a runtime profile node reports as text, e.g. "Query Type: QUERY".
 */
public class ImpalaRuntimeProfileInfoString {
  private final String key;
  private final String value;

  public ImpalaRuntimeProfileInfoString(String key, String value) {
    this.key = Preconditions.checkNotNull(key);
    this.value = value;
  }

  public String getKey() {
    return key;
  }

  public String getValue() {
    return value;
  }
}
