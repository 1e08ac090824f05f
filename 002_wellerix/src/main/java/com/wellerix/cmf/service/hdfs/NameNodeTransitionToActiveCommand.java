/*
 * Makes a NameNode that has a configured nameservice the active one by running `hdfs/hdfs.sh
 * transition-to-active <nameservice> <NameNode id>` as a one-off process. checkAvailabilityImpl
 * gates the command in order: the role type must be NAMENODE, the configured status must be
 * RUNNING, and the nameservice parameter must be present in the role's configuration. makeProcess
 * repeats the role-type check and requires an empty argument list. The success and failure
 * messages name the role's display name and do not use process output. The timeout is 120 seconds,
 * adjusted by getHBAdjustedTimeout.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.protocol.ProcessStatus;
import com.wellerix.cmf.service.AbstractOneOffRoleCommand;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Internal command that transitions a running NameNode with a configured
 * nameservice to the Active state.
 */
public class NameNodeTransitionToActiveCommand extends
    AbstractOneOffRoleCommand<CmdArgs> {

  /**
   * This is set only in the constructor and provides configuration, identity, nameservice and
   * NameNode id to makeProcess.
   */
  private NameNodeRoleHandler roleHandler;
  public static final String COMMAND_NAME = "NameNodeTransitionToActive";
  @VisibleForTesting
  static final String PROCESS_NAME = "namenodes-transition-to-active";

  public NameNodeTransitionToActiveCommand(NameNodeRoleHandler roleHandler,
      ServiceDataProvider sdp) {
    super(sdp);
    this.roleHandler = roleHandler;
  }

  @Override
  protected String getProcessName() {
    return PROCESS_NAME;
  }

  @Override
  public String getHelp() {
    return I18n
        .t("message.command.service.hdfs.nameNodeTransitionToActive.help");
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_HDFS_NN_TRANSITION_TO_ACTIVE;
  }

  @Override
  public String getDisplayName() {
    return I18n
        .t("message.command.service.hdfs.nameNodeTransitionToActive.name");
  }

  @Override
  protected RoleState getRequiredRoleState() {
    return RoleState.RUNNING;
  }

  @Override
  protected MessageWithArgs getUnavailableMessage() {
    return MessageWithArgs
    .of("message.command.service.hdfs.nameNodeTransitionToActive.unavailable");
  }

  @Override
  protected String getFailureMessage(DbCommand command, ProcessStatus ps) {
    // Only the role's display name is passed to the message; stderr from the process status is not
    // included.
    return I18n.t(
        "message.command.service.hdfs.nameNodeTransitionToActive.failed",
        command.getRole().getDisplayName());
  }

  @Override
  protected Collection<Integer> getExpectedExitCodes() {
    // Builds a list holding the single element 0, so 0 is the only expected exit code.
    return Lists.newArrayList(0);
  }

  @Override
  protected String getSuccessMessage(DbCommand command, ProcessStatus ps) {
    return I18n.t(
        "message.command.service.hdfs.nameNodeTransitionToActive.success",
        command.getRole().getDisplayName());
  }

  @Override
  protected DbProcess makeProcess(DbRole role, List<String> arguments) {
    // A role of another type throws IllegalArgumentException. So does any non-empty argument list,
    // because all process arguments are built here.
    Preconditions.checkArgument(HdfsServiceHandler.RoleNames.NAMENODE.name()
        .equals(role.getRoleType()));
    Preconditions.checkArgument(arguments.isEmpty());

    Map<String, Object> confData = roleHandler.prepareConfiguration(role);
    DbProcess process = new DbProcess(PROCESS_NAME);
    process.setUser(roleHandler.getProcessUser(confData));
    process.setGroup(roleHandler.getProcessGroup(confData));

    process.setProgram("hdfs/hdfs.sh");
    // The nameservice comes from the role handler. A null value throws NullPointerException before
    // any arguments are assembled.
    String nameservice = roleHandler.getNameservice(role);
    Preconditions.checkNotNull(nameservice);
    // For example, a nameservice ns1 with NameNode id nn1 gives: transition-to-active ns1 nn1.
    List<String> procArgs = Lists.newArrayList("transition-to-active",
        nameservice, roleHandler.getNameNodeId(role));

    process.setArguments(procArgs);

    // The configuration bytes and environment are generated from the confData map that was already
    // used for the user and group.
    byte[] configBytes = roleHandler.generateConfiguration(role, confData);
    Map<String, String> env = roleHandler.getEnvironment(role, confData);
    process.setConfigurationData(configBytes);
    process.setEnvironment(env);

    return process;
  }

  @Override
  public long getTimeoutInSeconds(DbCommand command) {
    return getHBAdjustedTimeout(120);
  }

  @Override
  public boolean isInternal() {
    return true;
  }

  /**
   * Returns null when the command is available and an unavailable message otherwise. The checks
   * run in order: role type, configured status, nameservice.
   */
  @Override
  public MessageWithArgs checkAvailabilityImpl(DbRole target) {
    if (!HdfsServiceHandler.RoleNames.NAMENODE.name().equals(
        target.getRoleType())) {
      return getUnavailableMessage();
    }
    RoleState status = target.getConfiguredStatusEnum();
    if (status != getRequiredRoleState()) {
      // A status mismatch gets a message built for the required state and this target rather than
      // the generic unavailable text.
      return getUnavailableMessageForRoleState(
          getRequiredRoleState(), target);
    }
    try {
      // The nameservice is read from the role's raw configuration map and interpreted according to
      // the service's version.
      String nameservice = HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE
          .extractFromStringMap(target.getConfigsMap(),
              target.getService().getServiceVersion());
      if (nameservice != null) {
        return null;
      }
      return getUnavailableMessage();
    } catch (ParamParseException e) {
      // A parse failure becomes an unchecked RuntimeException with a fixed message, so
      // availability checking does not declare ParamParseException.
      throw new RuntimeException("Unable to parse NameNode's nameservice.");
    }
  }
}
