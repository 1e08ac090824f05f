/*
 * Builds and describes a one-off process that runs the HDFS helper script to check that a stopped
 * role's configured directories are writable and empty. The constructor fixes an ordered list of
 * path parameter specs. makeProcess reads them from the role's prepared configuration, optionally
 * appends a sub-path to each, and passes the result to the script as a single space-joined
 * VALIDATE_DIRS environment variable. getFailureMessage later finds that same process by
 * getProcessName and reads VALIDATE_DIRS back to say which directories failed.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CommandHelpers;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.protocol.ProcessStatus;
import com.wellerix.cmf.service.AbstractOneOffRoleCommand;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.PathListParamSpec;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.config.PrefixedPathListParamSpec;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.enterprise.config.ZipUtil;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Command to validate that the role's configured directories are writable
 * and empty.
 */
public class ValidateWritableEmptyDirsCommand extends
    AbstractOneOffRoleCommand<CmdArgs> {

  private final BaseHdfsRoleHandler roleHandler;
  /**
   * Holds the mandatory spec first and then the additional ones in call order, which fixes the
   * order of directories in VALIDATE_DIRS.
   */
  private final List<ParamSpec<?>> pathParamSpecs;
  public static final String COMMAND_NAME = "ValidateWritableEmptyDirs";

  /**
   * Rejects, with IllegalArgumentException, any spec that is not a path, path-list or prefixed
   * path-list spec, so the casts in makeProcess cannot fail.
   */
  public ValidateWritableEmptyDirsCommand(
      BaseHdfsRoleHandler roleHandler,
      ServiceDataProvider sdp, ParamSpec<?> pathParamSpec,
      ParamSpec<?>... additionalPathParamSpecs) {
    super(sdp);
    this.roleHandler = roleHandler;
    pathParamSpecs = new ArrayList<>();
    pathParamSpecs.add(pathParamSpec);
    pathParamSpecs.addAll(Arrays.asList(additionalPathParamSpecs));
    for (ParamSpec<?> pathPS : pathParamSpecs) {
      Preconditions.checkArgument(pathPS instanceof PathParamSpec ||
          pathPS instanceof PathListParamSpec ||
          pathPS instanceof PrefixedPathListParamSpec);
    }
  }

  @Override
  protected String getProcessName() {
    // makeProcess names the process with this value and getFailureMessage looks the process up by
    // it, so both must yield the same string for a role.
    return "hdfs-" + roleHandler.getRoleName() + "-validate-writable-empty-dirs";
  }

  @Override
  protected Collection<Integer> getExpectedExitCodes() {
    // Only exit code 0 counts as success; any other code takes the failure message path.
    return Collections.singleton(0);
  }

  @Override
  public String getHelp() {
    return I18n.t("message.command.service.hdfs.validateWritableEmptyDirs.help");
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_HDFS_VALIDATE_WRITABLE_EMPTY_DIRS;
  }

  @Override
  public String getDisplayName() {
    return I18n.t("message.command.service.hdfs.validateWritableEmptyDirs.name");
  }

  @Override
  protected RoleState getRequiredRoleState() {
    return RoleState.STOPPED;
  }

  @Override
  protected MessageWithArgs getUnavailableMessage() {
    return MessageWithArgs.of("message.command.service.hdfs.validateWritableEmptyDirs.unavailable");
  }

  /**
   * With a role, the message reads for example "Directory path(s) /data/1 /data/2" using the
   * environment stored on the named process; without a role only the bare prefix is reported,
   * followed by the stderr tail.
   */
  @Override
  protected String getFailureMessage(DbCommand command, ProcessStatus ps) {
    String dirs = "Directory path(s)";
    DbRole commandRole = command.getRole();
    if (commandRole != null) {
      DbProcess proc = DbProcess.getNamedProcess(
          commandRole.getImmutableProcesses(), getProcessName());
      dirs = dirs + " " + proc.getEnvironment().get("VALIDATE_DIRS");
    }
    return I18n.t("message.command.service.hdfs.validateWritableEmptyDirs.failure",
                  dirs, ps.getStderrTail().toString());
  }

  @Override
  protected String getSuccessMessage(DbCommand command, ProcessStatus ps) {
    return I18n.t("message.command.service.hdfs.validateWritableEmptyDirs.success");
  }

  @Override
  protected DbProcess makeProcess(DbRole role, List<String> arguments) {
    // Expects one or two arguments: a mandatory "true" or "false" flag and an optional sub-path;
    // any other shape throws IllegalArgumentException.
    Preconditions.checkArgument(arguments.size() == 1 ||
        arguments.size() == 2);
    String clear = arguments.get(0);
    Preconditions.checkArgument("true".equals(clear) || "false".equals(clear));

    String subPath = null;
    if (arguments.size() == 2) {
      subPath = arguments.get(1);
    }

    Map<String, Object> configData = roleHandler.prepareConfiguration(role);

    DbProcess process = new DbProcess(getProcessName());
    process.setUser(roleHandler.getProcessUser(configData));
    process.setGroup(roleHandler.getProcessGroup(configData));
    process.setProgram("hdfs/hdfs.sh");
    // Ships an empty configuration archive, because the script receives everything it needs
    // through its arguments and environment.
    process.setConfigurationData(ZipUtil.EMPTY_ZIP_FILE_BYTES);

    // Unset parameters extract as null and add nothing, and duplicate directories are kept, so an
    // all-unset configuration yields an empty VALIDATE_DIRS.
    List<String> paths = Lists.newArrayList();
    for (ParamSpec<?> pathPS : pathParamSpecs) {
      if (pathPS instanceof PathListParamSpec) {
        PathListParamSpec p = (PathListParamSpec) pathPS;
        List<String> pathList = p.extract(configData);
        if (pathList != null) {
          paths.addAll(pathList);
        }
      } else if (pathPS instanceof PrefixedPathListParamSpec) {
        PrefixedPathListParamSpec p = (PrefixedPathListParamSpec) pathPS;
        List<String> pathList = p.extractPaths(configData);
        if (pathList != null) {
          paths.addAll(pathList);
        }
      } else {
        PathParamSpec p = (PathParamSpec) pathPS;
        String path = p.extract(configData);
        if (path != null) {
          paths.add(path);
        }
      }
    }
    
    // Example: paths "/data/1" and "/data/2" with sub-path "nn" become "/data/1/nn" and
    // "/data/2/nn".
    if (subPath != null) {
      for (int i = 0; i < paths.size(); i++) {
        File curr = new File(paths.get(i));
        paths.set(i, new File(curr, subPath).getAbsolutePath());
      }
    }

    // VALIDATE_DIRS separates directories with single spaces, so a path containing a space would
    // split into two; such paths throw IllegalStateException.
    for (String dir : paths) {
      Preconditions.checkState(!dir.contains(" "),
          "Cloudera Manager cannot currently handle dirs with spaces");
    }

    // The script gets its subcommand name followed by the clear flag unchanged.
    process.setArguments(Lists.newArrayList("validate-writable-empty-dirs",
        clear));
    Map<String, String> env = Maps.newHashMap();
    env.put("CDH_VERSION",
        roleHandler.getServiceHandler().getServiceVersion().toString());
    env.put("VALIDATE_DIRS", Joiner.on(" ").join(paths));
    // Adds any per-host Java home override after the fixed keys, so it can replace them if it uses
    // the same names.
    env.putAll(CommandHelpers.getJavaHomeOverride(role.getHost()));
    process.setEnvironment(env);
    return process;
  }

  @Override
  public long getTimeoutInSeconds(DbCommand dbCommand) {
    // Starts from a 60-second base that getHBAdjustedTimeout scales.
    return getHBAdjustedTimeout(60);
  }

  @Override
  public boolean isInternal() {
    return true;
  }
}
