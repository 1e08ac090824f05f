package com.wellerix.csd.descriptors.parameters;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The databases a service descriptor may ask for. In JSON each is written in lower case.
 */
public enum DbType {
  MYSQL,
  POSTGRESQL,
  ORACLE;

  @JsonValue
  public String toJson() {
    return name().toLowerCase();
  }

  @JsonCreator
  public static DbType fromJson(String value) {
    return value == null ? null : valueOf(value.toUpperCase());
  }
}
