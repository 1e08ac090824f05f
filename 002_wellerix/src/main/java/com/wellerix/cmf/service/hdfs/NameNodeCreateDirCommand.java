/*
 * Runs a one-off process on a running NameNode role that calls hdfs/hdfs.sh with "mkdir" followed
 * by four caller arguments. The process reuses the role handler's generated configuration,
 * environment, user, group and resources. makeProcess builds the process; getDirName later reads
 * the stored arguments back to name the directory in success and failure messages, so both depend
 * on the same argument layout. Subclasses supply the four arguments and their own process name,
 * and the success text switches to an "already exists" message when stderr reports an existing
 * directory.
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
import com.wellerix.cmf.service.FirstRunCommand;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class NameNodeCreateDirCommand extends AbstractOneOffRoleCommand<CmdArgs> {

  private final NameNodeRoleHandler roleHandler;
  /**
   * Used only through getProcessName; subclasses override that method, so their processes carry
   * their own names instead of this one.
   */
  private static final String PROCESS_NAME = "hdfs-NAMENODE-createdir";
  public static final String NAME = "CreateDir";

  public NameNodeCreateDirCommand(NameNodeRoleHandler roleHandler, ServiceDataProvider sdp) {
    super(sdp);
    this.roleHandler = roleHandler;
  }

  @Override
  protected String getProcessName() {
    return PROCESS_NAME;
  }

  @Override
  protected Collection<Integer> getExpectedExitCodes() {
    // Only exit code 0 counts as success, so an existing directory must still exit 0 to reach the
    // "exists" message in getSuccessMessage.
    return Collections.singleton(0);
  }

  @Override
  protected RoleState getRequiredRoleState() {
    return RoleState.RUNNING;
  }

  @Override
  protected boolean isRoleBusyDuringCommand() {
    return false;
  }

  @Override
  protected MessageWithArgs getUnavailableMessage() {
    return MessageWithArgs.of("message.command.service.hdfs.nameNodeCreateDir.unavailable");
  }

  @Override
  protected String getFailureMessage(DbCommand command, ProcessStatus ps) {
    return I18n.t("message.command.service.hdfs.nameNodeCreateDir.failure", getDirName(command));
  }

  @Override
  protected String getSuccessMessage(DbCommand command, ProcessStatus ps) {
    String dirName = getDirName(command);
    // Matches the exact stderr text; for dirName "/tmp" the tail must contain "Directory /tmp
    // already exists." to select the exists key, otherwise the plain success key is used.
    final String existence = "Directory " + dirName + " already exists.";
    String i18nKey = ps.getStderrTail().contains(existence)
        ? "message.command.service.hdfs.nameNodeCreateDir.exists"
        : "message.command.service.hdfs.nameNodeCreateDir.success";
    return I18n.t(i18nKey, dirName);
  }

  private String getDirName(DbCommand command) {
    // Looks the process up by getProcessName(), so in a subclass it finds that subclass's process
    // rather than one named hdfs-NAMENODE-createdir.
    DbProcess process = DbProcess.getNamedProcess(command.getRole().getImmutableProcesses(), getProcessName());
    List<String> args = process.getArgumentsAsList();
    // makeProcess stores "mkdir" plus the four caller arguments, hence five; index 1 is the first
    // caller argument, the directory. For ["mkdir", "/tmp", user, group, "1777"] this returns
    // "/tmp".
    Preconditions.checkState(args.size() == 5); // We always add additional args
    return args.get(1);
  }

  @Override
  protected DbProcess makeProcess(DbRole role, List<String> arguments) {
    // Exactly four arguments are required; the subclasses pass directory, owner, group and mode in
    // that order, and getDirName relies on the directory coming first.
    if (arguments.size() != 4) {
      throw new IllegalArgumentException("Command takes four arguments.");
    }

    // The configuration map is computed once and shared by config generation, environment, user,
    // group and resources, so all of them see the same values.
    Map<String, Object> confData = roleHandler.prepareConfiguration(role);
    byte[] configBytes = roleHandler.generateConfiguration(role, confData);
    Map<String, String> env = roleHandler.getEnvironment(role, confData);

    DbProcess process = new DbProcess(getProcessName());
    process.setUser(roleHandler.getProcessUser(confData));
    process.setGroup(roleHandler.getProcessGroup(confData));
    process.setProgram("hdfs/hdfs.sh");

    // "mkdir" is prepended as the script's subcommand, which shifts the caller arguments to
    // indexes 1 to 4.
    List<String> fullArgs = Lists.newArrayList("mkdir");
    fullArgs.addAll(arguments);
    process.setArguments(fullArgs);
    process.setConfigurationData(configBytes);
    // When fast directory creation is enabled for the service version, the environment is rebuilt
    // with FAST_MKDIR=true; ImmutableMap's builder throws on a duplicate key, so env must not
    // already contain FAST_MKDIR.
    if (FirstRunCommand.isFastDirCreateEnabled(sdp, role.getService().getServiceVersion())) {
      env = new ImmutableMap.Builder<String, String>()
          .putAll(env)
          .put("FAST_MKDIR", Boolean.TRUE.toString())
              .build();
    }
    process.setResources(roleHandler.makeResources(role, confData));
    // Set after the optional rebuild above, so the FAST_MKDIR entry reaches the process.
    process.setEnvironment(env);

    return process;
  }

  @Override
  public String getHelp() {
    return I18n.t("message.command.service.hdfs.nameNodeCreateDir.help");
  }

  @Override
  public String getName() {
    return "CreateDir";
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_DIRECTORY_CREATED;
  }

  @Override
  public String getDisplayName() {
    return I18n.t("message.command.service.hdfs.nameNodeCreateDir.name");
  }

  @Override
  public boolean isInternal() {
    return true;
  }

  @Override
  public long getTimeoutInSeconds(DbCommand command) {
    return getHBAdjustedTimeout(180L);
  }
}
