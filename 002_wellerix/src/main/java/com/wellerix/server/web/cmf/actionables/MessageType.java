/*
 * Lists the kinds of actionable message, each paired with the key its label is looked up by for
 * translation.
 */
package com.wellerix.server.web.cmf.actionables;

/**
 * Enum of Cloudera Manager message types.
 */
public enum MessageType {
  VALIDATION("label.actionables.validation"),
  STALE_PARCEL("label.actionables.staleParcel"),
  STALE_SCM_CONFIGS("label.actionables.staleSCMConfigs");

  private final String i18nKey;

  private MessageType(final String i18nKey) {
    this.i18nKey = i18nKey;
  }

  public String getI18nKey() {
    return i18nKey;
  }
}
