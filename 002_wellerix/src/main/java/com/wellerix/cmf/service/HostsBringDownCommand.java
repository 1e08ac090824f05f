/*
 * Describes a command that stops roles on hosts. It supplies a fixed name, the stop-roles event
 * code, the STOP purpose, a message-key infix and a required authority as overrides on
 * AbstractHostsBringUpBringDownCommand.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.HostsCmdArgs;
import com.wellerix.cmf.event.CommandEventCode;

public class HostsBringDownCommand
    extends AbstractHostsBringUpBringDownCommand<HostsCmdArgs> {

  public static final String COMMAND_NAME = "HostsBringDown";

  HostsBringDownCommand(ServiceDataProvider sdp) {
    super(sdp);
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_HOSTS_STOP_ROLES_RUN;
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.STOP;
  }

  @Override
  protected String getMsgKeyInfix() {
    // This infix differs from the start command's, so this command's messages resolve to their own
    // keys.
    return "hostsStopRoles";
  }

  @Override
  public String getAuthority() {
    return "AUTH_POWER_OPS";
  }
}
