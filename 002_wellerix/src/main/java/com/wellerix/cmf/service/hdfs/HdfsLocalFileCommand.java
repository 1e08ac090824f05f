/*
 * Defines a one-off internal command that runs the file-operation action of hdfs/hdfs.sh for an
 * HDFS role, which must be stopped first. The operation chosen at construction (WRITE,
 * CONFIRM_EXISTS or DELETE) sets the process name, display text and the last script argument.
 * makeProcess asks the role handler to prepare configuration data once and reuses it for the
 * process user, group, directory resource, generated configuration bytes and environment.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.protocol.ProcessStatus;
import com.wellerix.cmf.protocol.ResourceUnion;
import com.wellerix.cmf.service.AbstractOneOffRoleCommand;
import com.wellerix.cmf.service.HandlerUtil;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Command for managing local files. Requires the role to be in a stopped state.
 */
public class HdfsLocalFileCommand extends AbstractOneOffRoleCommand<CmdArgs> {

  /**
   * The constant's name is used unchanged in the process name and script arguments, and lowercased
   * in user-facing text.
   */
  public static enum  LocalFileOp {  WRITE, CONFIRM_EXISTS, DELETE };

  private final BaseHdfsRoleHandler roleHandler;
  private final LocalFileOp lfo;

  public HdfsLocalFileCommand(BaseHdfsRoleHandler roleHandler,
                              ServiceDataProvider sdp,
                              LocalFileOp lfo) {
    super(sdp);
    this.roleHandler = roleHandler;
    this.lfo = lfo;
  }

  @Override
  protected String getProcessName() {
    // For example, DELETE gives the process name "hdfs-local-file-DELETE".
    return "hdfs-local-file-" + lfo.name();
  }

  @Override
  public String getName() {
    return lfo.name();
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_HDFS_LOCAL_FILE_OP;
  }

  @Override
  protected Collection<Integer> getExpectedExitCodes() {
    // Only exit code 0 is expected.
    return Collections.singleton(0);
  }

  @Override
  public String getHelp() {
    return I18n.t("message.command.service.hdfs.localFileCommand.help");
  }

  @Override
  public String getDisplayName() {
    // For example, CONFIRM_EXISTS gives "confirm_exists file".
    return lfo.name().toLowerCase() + " file";
  }

  @Override
  protected RoleState getRequiredRoleState() {
    return RoleState.STOPPED;
  }

  @Override
  protected MessageWithArgs getUnavailableMessage() {
    return MessageWithArgs.of(
        "message.command.service.hdfs.localFileCommand.unavailable");
  }

  @Override
  protected String getFailureMessage(DbCommand command, ProcessStatus ps) {
    // The failure message includes the tail of the process's stderr, so the script's own error
    // text reaches the user.
    return I18n.t("message.command.service.hdfs.localFileCommand.failure",
        getOperationDisplayName(), ps.getStderrTail().toString());
  }

  @Override
  protected String getSuccessMessage(DbCommand command, ProcessStatus ps) {
    return I18n.t(
        "message.command.service.hdfs.localFileCommand.success",
        getOperationDisplayName());
  }

  private String getOperationDisplayName() {
    return lfo.name().toLowerCase();
  }

  @Override
  protected DbProcess makeProcess(DbRole role, List<String> arguments) {
    Preconditions.checkNotNull(role);
    // Exactly two arguments are required, and the first is treated as the target directory.
    Preconditions.checkArgument(arguments.size() == 2);

    // Prepare configuration
    Map<String, Object> confData = roleHandler.prepareConfiguration(role);
    DbProcess process = new DbProcess(getProcessName());
    process.setUser(roleHandler.getProcessUser(confData));
    process.setGroup(roleHandler.getProcessGroup(confData));
    process.setProgram("hdfs/hdfs.sh");

    // Create target directory if necessary
    String targetDir = arguments.get(0);
    List<ResourceUnion> resources = Lists.newArrayList();
    // Declares the target directory as a resource owned by the process user and the HDFS hadoop
    // group, with mode 0700, so only the owner can read, write or enter it.
    resources.add(HandlerUtil.newDirectoryResource(targetDir, confData,
        roleHandler.getProcessUser(confData),
        HdfsParams.HDFS_HADOOP_GROUP_NAME, 0700));
    process.setResources(resources);

    // Run the file operation
    List<String> args = Lists.newArrayList("file-operation");
    args.addAll(arguments);
    // For example, arguments ["/d", "x"] with WRITE give the script ["file-operation", "/d", "x",
    // "WRITE"].
    args.add(lfo.name());
    process.setArguments(args);
    byte[] configBytes = roleHandler.generateConfiguration(role, confData);
    process.setConfigurationData(configBytes);
    Map<String, String> env = roleHandler.getEnvironment(role, confData);
    process.setEnvironment(env);
    return process;
  }

  @Override
  public long getTimeoutInSeconds(DbCommand command) {
    // A 60-second base timeout, passed through getHBAdjustedTimeout.
    return getHBAdjustedTimeout(60L);
  }

  @Override
  public boolean isInternal() {
    return true;
  }
}
