package com.wellerix.cmf.command;

import java.util.List;

/**
 * Arguments to host(s) command. skipManagementRoles indicates whether the
 * *session* should have the hosts, but not the management roles on it.
 *
 */
public class HostsCmdArgs
  extends BasicCmdArgs {

  protected boolean skipManagementRoles;

  /**
   * The host list is stored in the inherited args field, so the hosts and the generic args are the
   * same list.
   */
  public List<String> getHosts() {
    return args;
  }

  public boolean skipManagementRoles() {
    return skipManagementRoles;
  }

  public static HostsCmdArgs of(List<String> hosts) {
    return of(hosts, false);
  }

  /**
   * The list is kept as given, not copied, so later changes by the caller show through getHosts.
   */
  public static HostsCmdArgs of(List<String> hosts, boolean skipManagementRoles) {
    HostsCmdArgs args = new HostsCmdArgs();
    args.skipManagementRoles = skipManagementRoles;
    args.args = hosts;
    return args;
  }
}
