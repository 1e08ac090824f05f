/*
 * Bootstraps a stopped NameNode as an HA standby by running hdfs/hdfs.sh with a "bootstrap"
 * argument, optionally followed by "force". checkAvailabilityImpl decides whether the command can
 * be offered: the target needs an HA partner, that partner must be configured RUNNING, and the
 * target must be STOPPED. makeProcess checks the role type and the arguments, has
 * NameNodeRoleHandler prepare the configuration, environment and resources, and refuses a name-dir
 * list that is empty or that contains spaces. Exit code 0 counts as success, and the failure
 * message carries the tail of the process's stderr.
 */
package com.wellerix.cmf.service.hdfs;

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
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class BootstrapStandbyNameNodeCommand
  extends AbstractOneOffRoleCommand<CmdArgs> {

  private NameNodeRoleHandler roleHandler;

  public static final String COMMAND_NAME = "BootstrapStandbyNameNode";
  private static final String PROCESS_NAME = "bootstrap-standby-namenode";
  /**
   * "force" is the only extra argument accepted; makeProcess passes it through unchanged after
   * "bootstrap".
   */
  static final String FORCE = "force";

  public BootstrapStandbyNameNodeCommand(NameNodeRoleHandler roleHandler,
      ServiceDataProvider sdp) {
    super(sdp);
    this.roleHandler = roleHandler;
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_HDFS_BOOTSTRAP_STANDBY_NN;
  }

  @Override
  public String getDisplayName() {
    return I18n.t(
      "message.command.service.hdfs.bootstrap.name");
  }

  @Override
  public String getHelp() {
    return I18n.t(
      "message.command.service.hdfs.bootstrap.help");
  }

  @Override
  protected String getProcessName() {
    return PROCESS_NAME;
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.HDFS_BOOTSTRAP_STANDBY;
  }

  @Override
  protected Collection<Integer> getExpectedExitCodes() {
    return Lists.newArrayList(0);
  }

  @Override
  protected String getSuccessMessage(DbCommand command, ProcessStatus ps) {
    return I18n.t(
      "message.command.service.hdfs.bootstrap.success",
      command.getRole().getDisplayName());
  }

  @Override
  protected String getFailureMessage(DbCommand command, ProcessStatus ps) {
    // Includes the stderr tail so that the bootstrap error output appears directly in the failure
    // message.
    return I18n.t(
      "message.command.service.hdfs.bootstrap.failure",
      command.getRole().getDisplayName(), ps.getStderrTail().toString());
  }

  @Override
  protected MessageWithArgs getUnavailableMessage() {
    return MessageWithArgs.of("message.command.service.hdfs.bootstrap.unavailable");
  }

  @Override
  protected RoleState getRequiredRoleState() {
    return RoleState.STOPPED;
  }

  @Override
  protected DbProcess makeProcess(DbRole role, List<String> arguments) {
    // These checks throw on a null role or on a role that is not a NAMENODE. The arguments must be
    // empty or exactly ["force"]: the isEmpty test comes first, so getOnlyElement never sees an
    // empty list, and it throws IllegalArgumentException on two or more elements.
    Preconditions
      .checkNotNull(role);
    Preconditions
      .checkArgument(HdfsServiceHandler.RoleNames.NAMENODE.name().equals(role.getRoleType()));
    Preconditions
      .checkArgument(arguments.isEmpty()
        || FORCE.equals(Iterables.getOnlyElement(arguments)));

    Map<String, Object> confData = roleHandler.prepareConfiguration(role);
    byte[] configBytes = roleHandler.generateConfiguration(role, confData);
    Map<String, String> env = roleHandler.getEnvironment(role, confData);

    List<String> nameDirs =
      HdfsParams.DFS_NAME_DIR_LIST.extract(confData);
    // checkState throws IllegalStateException, so an empty name-dir list or any dir containing a
    // space stops the process from being built.
    Preconditions.checkState(!nameDirs.isEmpty());
    for (String nameDir : nameDirs) {
      Preconditions
        .checkState(
          !nameDir.contains(" "),
          "CM cannot currently handle namenode dirs with spaces");
    }

    DbProcess process = new DbProcess(PROCESS_NAME);
    process.setUser(roleHandler.getProcessUser(confData));
    process.setGroup(roleHandler.getProcessGroup(confData));
    process.setProgram("hdfs/hdfs.sh");

    // For example, arguments ["force"] become ["bootstrap", "force"], and an empty list becomes
    // just ["bootstrap"].
    List<String> processArgs =
      ImmutableList.<String> builder().add("bootstrap").addAll(arguments)
        .build();
    process.setArguments(processArgs);
    process.setConfigurationData(configBytes);
    process.setEnvironment(env);
    process.setResources(roleHandler.makeResources(role, confData, false));
    return process;
  }

  /**
   * Checks run in order, and the first failure is returned: no HA partner gives the generic
   * unavailable message, a partner not configured RUNNING gives a message naming the partner, and
   * a target not STOPPED gives a message naming the target. A null return means the command is
   * available.
   */
  @Override
  public MessageWithArgs checkAvailabilityImpl(DbRole target) {
    DbRole haPartner =
      roleHandler
        .getHAPartner(target);
    if (haPartner == null) {
      return getUnavailableMessage();
    }

    if (haPartner.getConfiguredStatusEnum() != RoleState.RUNNING) {
      return getUnavailableMessageForRoleState(RoleState.RUNNING, haPartner);
    }

    if (target.getConfiguredStatusEnum() != getRequiredRoleState()) {
      return getUnavailableMessageForRoleState(getRequiredRoleState(), target);
    }

    return null;
  }

}
