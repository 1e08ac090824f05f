/*
 * Defines a one-off role command that finalizes an HDFS metadata upgrade by running hdfs/hdfs.sh
 * with the single argument finalize-upgrade as a separate process against a running role. Its
 * overrides supply the pieces a one-off role command needs: the process name, the required role
 * state, the accepted exit codes, the i18n messages and the process itself, built by makeProcess
 * from configuration the role handler prepares. The confirmation prompt names the nameservice when
 * the target is a NameNode that has one, and the service name otherwise.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.ConfirmCommandInfo;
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

public class NameNodeFinalizeUpgradeCommand
  extends AbstractOneOffRoleCommand<CmdArgs> {

  /**
   * Supplies the prepared configuration, generated config bytes, environment, process user and
   * group, and the nameservice used in the confirmation prompt.
   */
  private NameNodeRoleHandler roleHandler;
  public static final String COMMAND_NAME = "HdfsFinalizeUpgrade";
  public static final String COMMAND_DISPLAY_NAME_KEY = "message.command.service.hdfs.finalizeUpgrade.name";
  private static final String PROCESS_NAME = "hdfs-NAMENODE-finalize-upgrade";
  
  public NameNodeFinalizeUpgradeCommand(NameNodeRoleHandler roleHandler,
                                        ServiceDataProvider sdp) {
    super(sdp);
    this.roleHandler = roleHandler;
  }
  
  @Override
  protected Collection<Integer> getExpectedExitCodes() {
    // The returned set holds only 0, so 0 is the single expected exit code of the finalize
    // process.
    return Collections.singleton(0);
  }

  @Override
  protected String getProcessName() {
    return PROCESS_NAME;
  }

  @Override
  protected RoleState getRequiredRoleState() {
    // Unlike the format and shared-edits commands, which need a stopped role, finalizing requires
    // the role to be running.
    return RoleState.RUNNING;
  }

  @Override
  protected MessageWithArgs getUnavailableMessage() {
    return MessageWithArgs.of("message.command.service.hdfs.finalizeUpgrade.unavailable");
  }

  @Override
  protected String getFailureMessage(DbCommand command, ProcessStatus ps) {
    return I18n.t("message.command.service.hdfs.finalizeUpgrade.failure");
  }

  @Override
  protected String getSuccessMessage(DbCommand command, ProcessStatus ps) {
    return I18n.t("message.command.service.hdfs.finalizeUpgrade.success");
  }

  @Override
  protected DbProcess makeProcess(DbRole role, List<String> arguments) {
    // One prepared confData map feeds the config bytes, the environment, the user and the group,
    // so all four come from the same configuration snapshot.
    Map<String, Object> confData = roleHandler.prepareConfiguration(role);
    byte[] configBytes = roleHandler.generateConfiguration(role, confData);
    Map<String, String> env = roleHandler.getEnvironment(role, confData);
    DbProcess process = new DbProcess(PROCESS_NAME);
    process.setUser(roleHandler.getProcessUser(confData));
    process.setGroup(roleHandler.getProcessGroup(confData));
    process.setProgram("hdfs/hdfs.sh");
    // The arguments passed to makeProcess are ignored; the process always receives exactly
    // finalize-upgrade.
    process.setArguments(ImmutableList.of("finalize-upgrade"));
    process.setConfigurationData(configBytes);
    process.setEnvironment(env);
    return process;
  }

  @Override
  public ConfirmCommandInfo getConfirmCommandInfo(DbRole role, CmdArgs cmdArgs) {
    String identifier = null;
    // Only a NameNode role is asked for its nameservice; for any other role type, or when
    // getNameservice returns null, the prompt falls back to the service name.
    if (role.getRoleType().equals(
      HdfsServiceHandler.RoleNames.NAMENODE.name())) {
      identifier = roleHandler.getNameservice(role);
    }
    if (identifier == null) {
      // Default case
      identifier = role.getService().getName();
    }
    return ConfirmCommandInfo.i18n(
      "message.command.service.hdfs.finalizeUpgrade.confirm", identifier);
  }

  @Override
  public String getDisplayName() {
    return I18n.t(COMMAND_DISPLAY_NAME_KEY);
  }

  @Override
  public String getHelp() {
    return I18n.t("message.command.service.hdfs.finalizeUpgrade.help");
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.HDFS_FINALIZE_METADATA_UPGRADE;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_HDFS_FINALIZE_UPGRADE;
  }

  @Override
  public long getTimeoutInSeconds(DbCommand command) {
    // Returns a fixed 0, whereas the format command derives its timeout from getHBAdjustedTimeout.
    return 0;
  }

}
