package com.wellerix.server.web.cmf.actionables;

/**
 * Enum of types of Cloudera Manager message types.
 */
public enum MessageLevel {
  ERROR("important"), // error messages become "important"
  WARN("warning"),
  INFO("info");

  /**
   * UI severity name shown for this level; ERROR maps to "important" rather than "error".
   */
  private final String UILevel;

  private MessageLevel(String UILevel) {
    this.UILevel = UILevel;
  }

  public String getUILevel() {
    return UILevel;
  }
}
