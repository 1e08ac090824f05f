/*
 * An internal variant of the generic bring-up command that starts a role on a decommissioned host,
 * with availability checked through the parent's two-argument check.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.enterprise.MessageWithArgs;

public class BringUpDecommissionedRoleCommand extends GenericBringUpRoleCommand {

  public static final String COMMAND_NAME = "BringUpDecommissionedRole";

  public BringUpDecommissionedRoleCommand(DaemonRoleHandler daemonRoleHandler,
                                          ServiceDataProvider sdp) {
    super(daemonRoleHandler, sdp);
  }

  @Override
  protected MessageWithArgs checkAvailabilityImpl(DbRole role) {
    // Passes true to the parent's two-argument availability check instead of using its default
    // behaviour.
    return checkAvailabilityImpl(role, true);
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.START_ON_DECOMMISSIONED_HOST;
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public boolean isInternal() {
    return true;
  }
}
