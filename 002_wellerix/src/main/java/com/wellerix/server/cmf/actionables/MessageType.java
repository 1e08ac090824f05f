/*
 * Categories that actionables are filed under; each maps to a UI label key, which getI18nKey
 * returns.
 */
package com.wellerix.server.cmf.actionables;

/**
 * Different classes of highlights.
 *
 */
public enum MessageType {
  VALIDATION("label.actionables.validation"),
  STALE_PARCEL("label.actionables.staleParcel"),
  STALE_SCM_CONFIGS("label.actionables.staleSCMConfigs"),
  STALE_CLIENT_CONFIGS("label.actionables.staleClientConfigs"),
  /**
   * Shares its label key with STALE_CLIENT_CONFIGS, so both categories show the same text while
   * staying distinct enum values.
   */
  STALE_CLUSTER_CLIENT_CONFIGS("label.actionables.staleClientConfigs"),
  INACTIVE_PACKAGES("label.actionables.inactivePackages"),
  HOST_WITH_INVALID_GUIDS("label.actionables.hostWithInvalidCmGuid"),
  HOST_WITH_INVALID_AGENT_UUID("label.actionables.hostWithInvalidAgentUuid"),
  HOST_WITH_NAME_MISMATCH("label.actionables.hostWithNameMismatch"),
  MISSING_HANDLERS("label.actionables.missingHandlers");

  private final String i18nKey;
  MessageType(String i18nKey) {
    this.i18nKey = i18nKey;
  }

  public String getI18nKey() {
    return i18nKey;
  }
}
