package com.wellerix.ipe;

/**
 * The type of the values of a work attribute, which says how the attribute is filtered, compared
 * and shown.
 */
public enum AttributeDataType {
  STRING(false),
  BOOLEAN(false),
  NUMBER(true),
  BYTES(true),
  MILLISECONDS(true),
  BYTES_PER_SECOND(true),
  BYTE_SECONDS(true);

  private final boolean numeric;

  AttributeDataType(boolean numeric) {
    this.numeric = numeric;
  }

  /** Whether the values are numbers. */
  public boolean isNumeric() {
    return numeric;
  }
}
