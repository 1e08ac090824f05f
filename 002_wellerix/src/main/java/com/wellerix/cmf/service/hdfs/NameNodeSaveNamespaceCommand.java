/*
 * Saves the HDFS namespace by running `hdfs/hdfs.sh dfsadmin -fs <address> -saveNamespace` as a
 * one-off process on a NameNode whose required state is RUNNING. makeProcess derives the
 * configuration, environment, user and group from one prepared confData map. Unlike the sibling
 * safemode and transition commands, it also attaches resources from the role handler. Exit code 0
 * is the only expected exit code. The failure message carries the stderr tail, while the success
 * message takes no arguments.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.protocol.ProcessStatus;
import com.wellerix.cmf.service.AbstractOneOffRoleCommand;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NameNodeSaveNamespaceCommand
    extends AbstractOneOffRoleCommand<CmdArgs> {
  /**
   * This handler supplies every process attribute that makeProcess sets.
   */
  private final NameNodeRoleHandler roleHandler;
  public static final String COMMAND_NAME = "NameNodeSaveNamespace";
  public static final String PROCESS_NAME = "hdfs-NAMENODE-save-namespace";

  public NameNodeSaveNamespaceCommand(NameNodeRoleHandler roleHandler,
      ServiceDataProvider sdp) {
    super(sdp);
    this.roleHandler = roleHandler;
  }

  @Override
  protected String getProcessName() {
    return PROCESS_NAME;
  }

  @Override
  protected Collection<Integer> getExpectedExitCodes() {
    return Collections.singleton(0);
  }

  @Override
  public String getHelp() {
    return I18n.t("message.command.service.hdfs.nameNodeSaveNamespace.help");
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.HDFS_SAVE_NAMESPACE;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_HDFS_SAVE_NAMESPACE;
  }


  @Override
  public String getDisplayName() {
    return I18n.t("message.command.service.hdfs.nameNodeSaveNamespace.name");
  }

  @Override
  protected RoleState getRequiredRoleState() {
    return RoleState.RUNNING;
  }

  @Override
  protected MessageWithArgs getUnavailableMessage() {
    return MessageWithArgs
        .of("message.command.service.hdfs.nameNodeSaveNamespace.unavailable");
  }

  @Override
  protected String getFailureMessage(DbCommand command, ProcessStatus ps) {
    // The stderr tail from the process status is passed as the message argument, so the failure
    // text can show the dfsadmin error.
    return I18n.t("message.command.service.hdfs.nameNodeSaveNamespace.failed",
        ps.getStderrTail());
  }

  @Override
  protected String getSuccessMessage(DbCommand command, ProcessStatus ps) {
    return I18n.t("message.command.service.hdfs.nameNodeSaveNamespace.success");
  }

  /**
   * The arguments parameter is not used; the fixed dfsadmin argument list below replaces it.
   */
  @Override
  protected DbProcess makeProcess(DbRole role, List<String> arguments) {
    Map<String, Object> confData = roleHandler.prepareConfiguration(role);
    byte[] configBytes = roleHandler.generateConfiguration(role, confData);
    Map<String, String> env = roleHandler.getEnvironment(role, confData);
    DbProcess process = new DbProcess(PROCESS_NAME);
    process.setUser(roleHandler.getProcessUser(confData));
    process.setGroup(roleHandler.getProcessGroup(confData));
    process.setProgram("hdfs/hdfs.sh");
    final List<String> args =
        ImmutableList.of("dfsadmin", "-fs",
            roleHandler.getNameNodeAddress(role), "-saveNamespace");
    // Copies the immutable list into a new ArrayList before handing it to the process.
    process.setArguments(Lists.newArrayList(args));
    process.setConfigurationData(configBytes);
    process.setEnvironment(env);
    // Resources come from the same confData as the rest of the process; the false flag is passed
    // through to makeResources as is.
    process.setResources(roleHandler.makeResources(role, confData, false));
    return process;
  }

  /**
   * Save namespace command does not need any configuration validation.
   */
  @Override
  public Set<Enums.ConfigScope> getValidationScopes() {
    return Collections.emptySet();
  }
}
