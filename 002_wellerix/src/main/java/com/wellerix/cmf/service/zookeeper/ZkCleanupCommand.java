/*
 * Defines a one-off role command that runs the ZooKeeper cleanup script on a single stopped
 * server. makeProcess reads the role's prepared configuration and requires a data directory. It
 * then builds a DbProcess for zookeeper/zkserver.sh with the cleanup arguments. The other
 * overrides supply the name, messages, accepted exit codes, required role state and timeout.
 */
package com.wellerix.cmf.service.zookeeper;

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
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Cleans up a stopped ZooKeeper server: removes the old snapshots and transaction logs from its
 * data and transaction log directories, keeping the most recent ones.
 */
public class ZkCleanupCommand extends AbstractOneOffRoleCommand<CmdArgs> {

  public static final String COMMAND_NAME = "ZkCleanup";
  /**
   * This name is given to the DbProcess built in makeProcess and is also returned by
   * getProcessName.
   */
  private static final String PROCESS_NAME = "zookeeper-cleanup";

  private final ZkServerRoleHandler roleHandler;

  public ZkCleanupCommand(ZkServerRoleHandler roleHandler, ServiceDataProvider sdp) {
    super(sdp);
    this.roleHandler = roleHandler;
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public String getDisplayName() {
    return I18n.t("message.command.service.zk.cleanup.name");
  }

  @Override
  public String getHelp() {
    return I18n.t("message.command.service.zk.cleanup.help");
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_ZOOKEEPER_CLEANUP;
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.ZOOKEEPER_CLEANUP;
  }

  @Override
  protected String getProcessName() {
    return PROCESS_NAME;
  }

  @Override
  protected Collection<Integer> getExpectedExitCodes() {
    // Only exit code 0 is expected; any other code takes the failure path.
    return ImmutableList.of(0);
  }

  @Override
  protected String getSuccessMessage(DbCommand cmd, ProcessStatus ps) {
    return I18n.t("message.command.service.zk.cleanup.success", cmd.getRole().getDisplayName());
  }

  @Override
  protected String getFailureMessage(DbCommand cmd, ProcessStatus ps) {
    // String.valueOf turns a null stderr tail into the text "null" instead of throwing.
    return I18n.t("message.command.service.zk.cleanup.failure", cmd.getRole().getDisplayName(),
        String.valueOf(ps.getStderrTail()));
  }

  @Override
  protected RoleState getRequiredRoleState() {
    return RoleState.STOPPED;
  }

  @Override
  protected DbProcess makeProcess(DbRole role, List<String> actionArgs) {
    Preconditions.checkNotNull(role);
    // The configuration is prepared once. The same map feeds the parameter lookups, the user, the
    // group, the environment and the generated config files, so all of them agree.
    Map<String, Object> configData = roleHandler.prepareConfiguration(role);
    String dataDir = ZooKeeperParams.DATA_DIR.extract(configData);
    // Without a data directory there is nothing to clean. Process creation then fails with a
    // RuntimeException that names the parameter.
    if (dataDir == null) {
      throw new RuntimeException(ZooKeeperParams.DATA_DIR.getDisplayName()
          + " must be specified");
    }
    String dataLogDir = ZooKeeperParams.DATA_LOG_DIR.extract(configData);

    DbProcess process = new DbProcess(PROCESS_NAME);
    process.setProgram("zookeeper/zkserver.sh");
    process.setUser(roleHandler.getProcessUser(configData));
    process.setGroup(roleHandler.getProcessGroup(configData));
    process.setEnvironment(roleHandler.getEnvironment(role, configData));
    // The script always receives both directories. When no separate transaction log directory is
    // set, the data directory is passed twice: dataDir /data/zk gives cleanup /data/zk /data/zk.
    List<String> args = Lists.newArrayList("cleanup", dataDir,
        dataLogDir == null ? dataDir : dataLogDir);
    process.setArguments(args);
    process.setConfigurationData(roleHandler.generateConfiguration(role, configData));
    return process;
  }

  @Override
  public long getTimeoutInSeconds(DbCommand command) {
    // The 120-second base is passed to getHBAdjustedTimeout, which derives the actual limit from
    // it.
    return getHBAdjustedTimeout(120);
  }
}
