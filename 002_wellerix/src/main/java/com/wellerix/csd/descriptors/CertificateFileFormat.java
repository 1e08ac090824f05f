/*
 * Lists the certificate file formats, written to JSON in lowercase and read back in any case; a
 * null string reads as null.
 */
package com.wellerix.csd.descriptors;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum CertificateFileFormat {
  JKS,
  PEM;

  @JsonValue
  public String toJson() {
    return name().toLowerCase();
  }

  @JsonCreator
  public static CertificateFileFormat fromJson(String value) {
    return value == null ? null : valueOf(value.toUpperCase());
  }
}
