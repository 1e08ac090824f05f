/*
 * Defines a one-off role command that runs the ZooKeeper init script on a single stopped server.
 * makeProcess reads the role's prepared configuration and requires both a server ID and a data
 * directory. It builds a DbProcess for zookeeper/zkserver.sh whose arguments carry the ID, both
 * directories and, when requested, the IGNORE_EXISTS flag. ZkAutoInitCommand passes that flag for
 * each new server. The remaining overrides supply the name, messages, accepted exit code, required
 * role state and timeout.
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
 * Initializes the data directory of a stopped ZooKeeper server: creates the data and transaction
 * log directories and writes the myid file with the server's ID. With the "ignoreExists"
 * argument an already initialized directory is left as it is instead of failing the command.
 */
public class ZkInitCommand extends AbstractOneOffRoleCommand<CmdArgs> {

  public static final String COMMAND_NAME = "ZkInit";
  /** Argument that lets the init pass when the data directory is already initialized. */
  public static final String IGNORE_EXISTS = "ignoreExists";
  /**
   * This name is given to the DbProcess built in makeProcess and is also returned by
   * getProcessName.
   */
  private static final String PROCESS_NAME = "zookeeper-init";

  private final ZkServerRoleHandler roleHandler;

  public ZkInitCommand(ZkServerRoleHandler roleHandler, ServiceDataProvider sdp) {
    super(sdp);
    this.roleHandler = roleHandler;
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public String getDisplayName() {
    return I18n.t("message.command.service.zk.init.name");
  }

  @Override
  public String getHelp() {
    return I18n.t("message.command.service.zk.init.help");
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_ZOOKEEPER_INIT;
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.ZOOKEEPER_INIT;
  }

  @Override
  protected String getProcessName() {
    return PROCESS_NAME;
  }

  @Override
  protected Collection<Integer> getExpectedExitCodes() {
    // Only exit code 0 counts as success; any other code takes the failure path.
    return ImmutableList.of(0);
  }

  @Override
  protected String getSuccessMessage(DbCommand cmd, ProcessStatus ps) {
    return I18n.t("message.command.service.zk.init.success", cmd.getRole().getDisplayName());
  }

  @Override
  protected String getFailureMessage(DbCommand cmd, ProcessStatus ps) {
    // A null stderr tail appears as the text "null" in the failure message.
    return I18n.t("message.command.service.zk.init.failure", cmd.getRole().getDisplayName(),
        String.valueOf(ps.getStderrTail()));
  }

  @Override
  protected RoleState getRequiredRoleState() {
    return RoleState.STOPPED;
  }

  @Override
  protected DbProcess makeProcess(DbRole role, List<String> actionArgs) {
    Preconditions.checkNotNull(role);
    // One prepared configuration map is shared by the parameter lookups, the process user, group
    // and environment, and the generated configuration.
    Map<String, Object> configData = roleHandler.prepareConfiguration(role);
    Long id = ZooKeeperParams.SERVER_ID.extract(configData);
    // The ID is checked before the data directory. When both are missing, only the server ID is
    // named in the RuntimeException.
    if (id == null) {
      throw new RuntimeException(ZooKeeperParams.SERVER_ID.getDisplayName()
          + " must be specified");
    }
    String dataDir = ZooKeeperParams.DATA_DIR.extract(configData);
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
    // The positional arguments are: init, ID, data dir, log dir. The log dir falls back to the
    // data dir, so ID 3 with dataDir /data/zk and no log dir gives init 3 /data/zk /data/zk.
    List<String> args = Lists.newArrayList("init", id.toString(), dataDir,
        dataLogDir == null ? dataDir : dataLogDir);
    // actionArgs may be null. The flag is appended only when it is present, always after the four
    // fixed arguments, and no other action argument is forwarded.
    if (actionArgs != null && actionArgs.contains(IGNORE_EXISTS)) {
      args.add(IGNORE_EXISTS);
    }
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
