/*
 * Arguments for removing hosts from a cluster. The host names live in the inherited args list,
 * beside flags for decommissioning roles and skipping management roles, and the static of factory
 * sets all three.
 */
package com.wellerix.cmf.command;

import java.util.List;

public class RemoveHostsFromClusterCmdArgs extends BasicCmdArgs {
  private boolean decommissionRoles;
  private boolean skipManagementRoles;

  public List<String> getHosts() {
    return args;
  }

  public boolean decomissionRoles() {
    return this.decommissionRoles;
  }

  public boolean skipManagementRoles() {
    return this.skipManagementRoles;
  }

  public static RemoveHostsFromClusterCmdArgs of(List<String> hosts,
      boolean decommissionRoles, boolean skipManagementRoles) {
    RemoveHostsFromClusterCmdArgs args = new RemoveHostsFromClusterCmdArgs();
    // The given list is stored as is, not copied, so later changes to it show through getHosts.
    args.args = hosts;
    args.decommissionRoles = decommissionRoles;
    args.skipManagementRoles = skipManagementRoles;
    return args;
  }
}
