/*
 * Mirrors the stop command, but for starting roles on hosts. It differs only in its name, the
 * start-roles event code, the START purpose and the message-key infix, and it requires the same
 * authority.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.HostsCmdArgs;
import com.wellerix.cmf.event.CommandEventCode;

/**
 * Command to start roles on hosts.
 */
public class HostsBringUpCommand
    extends AbstractHostsBringUpBringDownCommand<HostsCmdArgs> {

  public static final String COMMAND_NAME = "HostsBringUp";

  /**
   * The constructor is package-private, so only code in this package can create instances.
   */
  HostsBringUpCommand(ServiceDataProvider sdp) {
    super(sdp);
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_HOSTS_START_ROLES_RUN;
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.START;
  }

  @Override
  protected String getMsgKeyInfix() {
    return "hostsStartRoles";
  }

  @Override
  public String getAuthority() {
    return "AUTH_POWER_OPS";
  }
}
