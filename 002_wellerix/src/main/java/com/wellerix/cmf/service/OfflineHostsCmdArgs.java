/*
 * Carries the host list, the management-role skip flag, the timeout and the prefer-offline flag
 * for an offline-hosts command. Every static of overload fills in the values it omits and ends in
 * the four-argument form. That form calls the full constructor.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.HostsCmdArgs;

import java.util.List;

/**
 * Arguments for taking hosts offline.
 */
public class OfflineHostsCmdArgs extends HostsCmdArgs {
  /**
   * Offline timeout.
   */
  private Long timeout;

  /**
   * Stays false through the no-argument constructor, but every of factory that omits it passes
   * true.
   */
  private boolean preferOffline;

  public OfflineHostsCmdArgs(List<String> hosts, boolean skipManagementRoles,
      Long timeout, boolean preferOffline) {
    super();
    // skipManagementRoles and args are inherited fields, set directly after the superclass
    // constructor runs; args receives the host names.
    this.skipManagementRoles = skipManagementRoles;
    this.args = hosts;
    this.timeout = timeout;
    this.preferOffline = preferOffline;
  }

  /**
   * Leaves timeout null and preferOffline false until the setters fill them in.
   */
  public OfflineHostsCmdArgs() {
    super();
  }

  public Long getTimeout() {
    return timeout;
  }

  public void setTimeout(Long timeout) {
    this.timeout = timeout;
  }

  public boolean isPreferOffline() {
    return preferOffline;
  }

  public void setPreferOffline(boolean preferOffline) {
    this.preferOffline = preferOffline;
  }

  public static OfflineHostsCmdArgs of(List<String> hosts) {
    return of(hosts, false, OfflineCommand.DEFAULT_OFFLINE_TIMEOUT);
  }

  public static OfflineHostsCmdArgs of(List<String> hosts, boolean skipManagementRoles) {
    return of(hosts, skipManagementRoles, OfflineCommand.DEFAULT_OFFLINE_TIMEOUT);
  }

  /**
   * Example: of(hosts, true, 60L) yields skipManagementRoles true, timeout 60 and preferOffline
   * true.
   */
  public static OfflineHostsCmdArgs of(List<String> hosts, boolean skipManagementRoles, Long timeout) {
    return of(hosts, skipManagementRoles, timeout, true);
  }

  public static OfflineHostsCmdArgs of(List<String> hosts, Long timeout) {
    return of(hosts, false, timeout, true);
  }

  public static OfflineHostsCmdArgs of(List<String> hosts, boolean skipManagementRoles, Long timeout, boolean preferOffline) {
    OfflineHostsCmdArgs args = new OfflineHostsCmdArgs(hosts, skipManagementRoles, timeout, preferOffline);
    return args;
  }
}
