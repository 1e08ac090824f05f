/*
 * Turns a descriptor-defined role command into a one-off role command. The name, label, help text,
 * expected exit codes, required role state and internal flag are all read from the descriptor. The
 * process to run is built by the shared process factory from the descriptor's command runner. The
 * base class drives execution and calls back into getProcessName, makeProcess,
 * getExpectedExitCodes and the message methods, while purpose and changesRoleState are fixed at
 * construction.
 */
package com.wellerix.cmf.service.csd.components;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.protocol.ProcessStatus;
import com.wellerix.cmf.service.AbstractOneOffRoleCommand;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.csd.descriptors.RoleCommandDescriptor;
import com.wellerix.csd.descriptors.components.RoleStateMapper;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A {@link com.wellerix.cmf.service.RoleCommand} that is defined dynamically by a {@link RoleCommandDescriptor} from
 * a CSD.
 */
public class DynamicOneOffRoleCommand extends AbstractOneOffRoleCommand<CmdArgs> {

  /**
   * Role handler that owns this command; it goes to the process factory both when naming the
   * process and when building it.
   */
  private final DynamicDaemonRoleHandler rh;

  private final RoleCommandDescriptor descriptor;
  private final RunnerDescriptorProcessFactory processFactory;
  private final boolean changesRoleState;
  private final CommandPurpose purpose;

  protected DynamicOneOffRoleCommand(DynamicDaemonRoleHandler rh,
                                     ServiceDataProvider sdp,
                                     RoleCommandDescriptor descriptor,
                                     RunnerDescriptorProcessFactory processFactory) {
    // This shorter form leaves the purpose null and reports that the command does not change role
    // state.
    this(rh, sdp, descriptor, processFactory, null, false);
  }

  protected DynamicOneOffRoleCommand(DynamicDaemonRoleHandler rh,
                                     ServiceDataProvider sdp,
                                     RoleCommandDescriptor descriptor,
                                     RunnerDescriptorProcessFactory processFactory,
                                     CommandPurpose purpose,
                                     boolean changesRoleState) {
    super(sdp);
    this.rh = rh;
    this.processFactory = processFactory;
    this.changesRoleState = changesRoleState;
    // Name, label and description must be present because getName, getDisplayName and getHelp
    // return them directly; a missing one fails here with a NullPointerException rather than
    // later.
    Preconditions.checkNotNull(descriptor.getName());
    Preconditions.checkNotNull(descriptor.getLabel());
    Preconditions.checkNotNull(descriptor.getDescription());
    // A null exit-code list is allowed, because getExpectedExitCodes then falls back to {0}; an
    // explicitly empty list is rejected with IllegalArgumentException.
    Preconditions.checkArgument(
        descriptor.getExpectedExitCodes() == null || !descriptor.getExpectedExitCodes().isEmpty());
    this.descriptor = descriptor;
    this.purpose = purpose;
  }

  @Override
  public CommandPurpose getPurpose() {
    return purpose;
  }

  @Override
  public boolean changesRoleState() {
    return changesRoleState;
  }

  @Override
  public String getName() {
    return descriptor.getName();
  }

  @Override
  public String getDisplayName() {
    return descriptor.getLabel();
  }

  @Override
  public String getHelp() {
    return descriptor.getDescription();
  }

  @Override
  public String getPublicName() {
    // just use the name as the public name
    return getName();
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_DYNAMIC_ROLE_COMMAND_EXECUTED;
  }

  @Override
  protected String getProcessName() {
    // The name comes from the owning role handler plus the command name, so makeProcess and any
    // other caller of getProcessName see the same process name.
    return processFactory.buildProcessName(rh, getName());
  }

  @Override
  protected Collection<Integer> getExpectedExitCodes() {
    // Example: a descriptor with no expected exit codes yields the set {0}, while one listing 0
    // and 1 yields that list unchanged.
    return descriptor.getExpectedExitCodes() == null
        ? Collections.singleton(0) : descriptor.getExpectedExitCodes();
  }

  @Override
  protected String getSuccessMessage(DbCommand command, ProcessStatus ps) {
    // Both message arguments are display labels: the command's label and the display name of the
    // role the command ran against.
    return I18n.t("message.command.dynamicOneOffRoleCommand.success", getDisplayName(), command.getRole()
        .getDisplayName());
  }

  @Override
  protected String getFailureMessage(DbCommand command, ProcessStatus ps) {
    return I18n.t("message.command.dynamicOneOffRoleCommand.failure", getDisplayName(), command.getRole()
        .getDisplayName());
  }

  @Override
  protected RoleState getRequiredRoleState() {
    // The descriptor's required state is converted to the RoleState enum, and RoleStateMapper
    // decides what a missing value becomes.
    return RoleStateMapper.map(descriptor.getRequiredRoleState());
  }

  @Override
  public boolean isInternal() {
    return descriptor.isInternal();
  }

  @Override
  protected DbProcess makeProcess(DbRole role, List<String> arguments) {
    // The arguments list is ignored; the process is built only from the process name, the role,
    // the owning handler and the descriptor's command runner.
    return processFactory.makeProcess(getProcessName(), role, rh, descriptor.getCommandRunner());
  }

}
