package com.wellerix.server.cmf.actionables;

/**
 * Mapping between non-UI error levels of errors vs those that the UI uses.
 * MessageLevels need not exactly match with Validation levels, they have
 * UI presentation semantics.
 */
public enum MessageLevel {
  /**
   * The string is the level name the UI uses. ERROR maps to "important", not "error".
   */
  ERROR("important"),
  WARN("warning"),
  INFO("info");

  private final String UILevel;
  MessageLevel(String UILevel) {
    this.UILevel = UILevel;
  }
  public String getUILevel() {
    return UILevel;
  }
}
