package com.wellerix.server.web.cmf.history;

import java.util.Map;

/**
 * One audited action, from the server's own audits or from the audit server of a service.
 */
public interface HistoryEvent {

  String getService();

  String getUsername();

  /** The user acting on behalf of {@link #getUsername()}, or null. */
  String getImpersonator();

  String getCommand();

  String getIpAddress();

  /** The object acted on, in a form that depends on the source, or null. */
  String getResource();

  /** Milliseconds since the epoch. */
  Long getTimestamp();

  boolean getAllowed();

  String getOperationText();

  /** Source-specific values by name, or null. */
  Map<String, String> getExtraValues();
}
