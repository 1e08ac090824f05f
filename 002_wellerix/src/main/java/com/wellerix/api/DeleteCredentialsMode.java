package com.wellerix.api;

/**
 * Which Kerberos credentials a delete-credentials command removes: all of them, or only those
 * that no role uses.
 */
public enum DeleteCredentialsMode {
  ALL,
  UNUSED;

  /**
   * Case-insensitive lookup; an unknown name throws IllegalArgumentException.
   */
  public static DeleteCredentialsMode fromString(String mode) {
    return valueOf(mode.toUpperCase());
  }
}
