/*
 * Builds the one-off process that runs hdfs/hdfs.sh "monitor-upgrade" on a NameNode that must be
 * RUNNING. makeProcess prepares one configuration map with the role handler and derives the
 * configuration bytes, environment, user and group from it. Display name, help, failure, success
 * and unavailable texts all come from message keys under
 * "message.command.service.hdfs.monitorUpgrade". Only exit code 0 is expected.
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
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class NameNodeMonitorUpgradeCommand extends AbstractOneOffRoleCommand<CmdArgs> {
  private NameNodeRoleHandler roleHandler;

  public static final String COMMAND_NAME = "HdfsMonitorUpgrade";
  /**
   * Package-private, unlike COMMAND_NAME, so only classes in this package can read it.
   */
  static final String PROCESS_NAME = "hdfs-NAMENODE-monitor-upgrade";

  public NameNodeMonitorUpgradeCommand(NameNodeRoleHandler roleHandler,
      ServiceDataProvider sdp) {
    super(sdp);
    this.roleHandler = roleHandler;
  }

  @Override
  protected Collection<Integer> getExpectedExitCodes() {
    // Any exit code other than 0 from the monitor script is not expected.
    return Collections.singleton(0);
  }

  @Override
  protected String getProcessName() {
    return PROCESS_NAME;
  }

  @Override
  protected RoleState getRequiredRoleState() {
    return RoleState.RUNNING;
  }

  @Override
  protected MessageWithArgs getUnavailableMessage() {
    return MessageWithArgs.of("message.command.service.hdfs.monitorUpgrade.unavailable");
  }

  @Override
  protected String getFailureMessage(DbCommand command, ProcessStatus ps) {
    return I18n.t("message.command.service.hdfs.monitorUpgrade.failure");
  }

  @Override
  protected String getSuccessMessage(DbCommand command, ProcessStatus ps) {
    return I18n.t("message.command.service.hdfs.monitorUpgrade.success");
  }

  /**
   * The arguments parameter is not used; the process always gets the single argument
   * "monitor-upgrade".
   */
  @Override
  protected DbProcess makeProcess(DbRole role, List<String> arguments) {
    // The same configuration map feeds the configuration bytes, environment, user and group, so
    // they stay consistent with each other.
    Map<String, Object> confData = roleHandler.prepareConfiguration(role);
    byte[] configBytes = roleHandler.generateConfiguration(role, confData);
    Map<String, String> env = roleHandler.getEnvironment(role, confData);

    DbProcess process = new DbProcess(PROCESS_NAME);
    process.setUser(roleHandler.getProcessUser(confData));
    process.setGroup(roleHandler.getProcessGroup(confData));
    process.setProgram("hdfs/hdfs.sh");
    process.setArguments(ImmutableList.of("monitor-upgrade"));
    process.setConfigurationData(configBytes);
    process.setEnvironment(env);

    return process;
  }

  @Override
  public String getDisplayName() {
    return I18n.t("message.command.service.hdfs.monitorUpgrade.name");
  }

  @Override
  public String getHelp() {
    return I18n.t("message.command.service.hdfs.monitorUpgrade.help");
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_HDFS_MONITOR_UPGRADE;
  }

  @Override
  public long getTimeoutInSeconds(DbCommand command) {
    return 0;
  }

  @Override
  public boolean isInternal() {
    return true;
  }
}
