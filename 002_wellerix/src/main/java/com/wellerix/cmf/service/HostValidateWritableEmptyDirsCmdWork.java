package com.wellerix.cmf.service;

import com.wellerix.cmf.command.CmdWorkCreationException;
import com.wellerix.cmf.command.flow.AbstractWorkOutputMsgWrapper;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.ProcWaitOutput;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.work.OneOffHostProcCmdWork;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.config.ConfigEvaluatorHelpers;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.PathListParamSpec;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.enterprise.config.ZipUtil;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Workflow step that validates that provided directories exist on hosts, are writable
 * and are empty.
 */
public class HostValidateWritableEmptyDirsCmdWork extends OneOffHostProcCmdWork {

  private final String user;
  private final String group;
  private final boolean clearExistingDirs;
  private final List<String> dirs;

  private static final String PROC_NAME = "host-validate-writable-empty-dirs";

  private static final Joiner COMMA_JOINER = Joiner.on(", ");
  private static final Logger LOG = LoggerFactory.getLogger(
    HostValidateWritableEmptyDirsCmdWork.class);

  // Exit codes generated when process validate_writable_empty_dirs.sh fails. These
  // exit codes may be transformed into a more meaningful message (key/args) in
  // case of failure.
  @VisibleForTesting
  final static int EXIT_GENERAL_ERROR = 1;
  @VisibleForTesting
  final static int EXIT_NOT_A_DIR = 2;
  @VisibleForTesting
  final static int EXIT_DIR_NOT_WRITABLE = 3;
  @VisibleForTesting
  final static int EXIT_DIR_NOT_EMPTY = 4;

  @VisibleForTesting
  enum I18nKeys implements I18nKey {
    /**
     * Each argument count must equal the number of values passed to MessageWithArgs.of for that
     * key.
     */
    DESCRIPTION(1),
    NOT_A_DIR(1),
    DIR_NOT_WRITABLE(2),
    DIR_NOT_EMPTY(1);

    private final int argc;

    private I18nKeys(int argc) {
      this.argc = argc;
    }

    @Override
    public String getKey() {
      // The key is built from the lower-cased constant name, so renaming a constant changes its
      // message key, e.g. NOT_A_DIR maps to "...validateWritableEmptyDirs.not_a_dir".
      return "message.command.host.validateWritableEmptyDirs." + name().toLowerCase();
    }

    @Override
    public int getNumArgs() {
      return argc;
    }
  }

  /**
   * Generate user friendly error messages that replaces an exit code
   * with a corresponding error message.
   */
  @VisibleForTesting
  static class ValidateWritableMsgWrapper extends AbstractWorkOutputMsgWrapper {
    private final String user;
    private final List<String> dirs;

    public ValidateWritableMsgWrapper(
        @JsonProperty("output") WorkOutput output,
        @JsonProperty("user") String user,
        @JsonProperty("dirs") List<String> dirs) {
      super(output);
      this.user = user;
      this.dirs = dirs;
    }

    @Override
    protected MessageWithArgs getResultMessage() {
      WorkOutput output = getWrappedWorkOutput();
      // Only process output can carry an exit code; any other output type here fails fast rather
      // than being misread.
      Preconditions.checkState(output instanceof ProcWaitOutput);
      ProcWaitOutput procWaitOutput = (ProcWaitOutput) output;
      Integer exitCode = procWaitOutput.getExitCode();
      // A missing exit code means the process result has no code to map, so its own message is
      // kept as is.
      if (exitCode == null) {
        // Nothing to translate
        return procWaitOutput.getMessage();
      }

      // Each case must match an exit code from validate_writable_empty_dirs.sh; a code added there
      // without a case here falls through to the raw process message.
      switch (exitCode) {
        case EXIT_NOT_A_DIR:
          // The script's exit code does not say which directory failed, so every checked directory
          // is listed, for example "/a, /b".
          return MessageWithArgs.of(I18nKeys.NOT_A_DIR, COMMA_JOINER.join(dirs));
        case EXIT_DIR_NOT_WRITABLE:
          // The user is passed as the second argument because DIR_NOT_WRITABLE declares two
          // arguments; the order must match the message text.
          return MessageWithArgs.of(I18nKeys.DIR_NOT_WRITABLE,
            COMMA_JOINER.join(dirs), user);
        case EXIT_DIR_NOT_EMPTY:
          return MessageWithArgs.of(I18nKeys.DIR_NOT_EMPTY, COMMA_JOINER.join(dirs));
        case EXIT_GENERAL_ERROR:
        default:
          // return original message for general or unknown error
          return procWaitOutput.getMessage();
      }
    }
  }

  private HostValidateWritableEmptyDirsCmdWork(
        @JsonProperty("hostId") Long hostId,
        @JsonProperty("user") String user,
        @JsonProperty("group") String group,
        @JsonProperty("clearExistingDirs") boolean clearExistingDirs,
        @JsonProperty("dirs") List<String> dirs) {
    super(hostId);
    this.user = user;
    this.group = group;
    this.clearExistingDirs = clearExistingDirs;
    // The list is copied so later changes to the caller's list cannot alter which directories are
    // checked or reported.
    this.dirs = ImmutableList.copyOf(dirs);
  }

  @VisibleForTesting
  String getUser() {
    return user;
  }

  @VisibleForTesting
  String getGroup() {
    return group;
  }

  @VisibleForTesting
  boolean getClearExistingDirs() {
    return clearExistingDirs;
  }

  @VisibleForTesting
  List<String> getDirs() {
    return dirs;
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return MessageWithArgs.of(I18nKeys.DESCRIPTION,
        ctx.getCmfEM().findHost(getHostId()).getDisplayName());
  }

  @Override
  public String getProcessName() {
    return PROC_NAME;
  }

  @Override
  protected WorkOutput transformWorkOutput(WorkOutput workOutput) {
    return new ValidateWritableMsgWrapper(workOutput, user, dirs);
  }

  @Override
  protected void beforeProcessCreation(CmdWorkCtx ctx, DbProcess proc, DbHost host) {
    List<String> args = Lists.newArrayList();
    // Deadline after which the script should no longer be executed.
    Instant instant = new Instant().plus(Duration.standardMinutes(10));

    Map<String, String> env = Maps.newHashMap();
    // The deadline is passed as epoch milliseconds so a process started late, after queuing, can
    // refuse to run instead of acting on stale input.
    env.put("EXECUTE_BEFORE_DEADLINE", Long.toString(instant.getMillis()));

    // The first argument is always True or False which indicates whether the contents
    // of the directory should be removed
    args.add(Boolean.toString(clearExistingDirs));

    // The remaining arguments specify the list of directories to check
    args.addAll(dirs);
    // The script runs as the role's user and group, so writability is checked for the account that
    // will actually use the directories.
    proc.setUser(user);
    proc.setGroup(group);
    proc.setEnvironment(env);
    proc.setProgram("common/validate_writable_empty_dirs.sh");
    proc.setArguments(args);

    // No files are sent to the process, so send an empty zip.
    proc.setConfigurationData(ZipUtil.EMPTY_ZIP_FILE_BYTES);
  }

  /**
   * Creates a new {@code HostValidateWritableEmptyDirsCmdWork} for a directory
   * configured on a role.
   *
   * @param host The host to run the command on
   * @param role The role whose configuration holds the directory
   * @param rh Role handler used to find the process user and group
   * @param dirPS Parameter spec of the configured directory
   * @param subPath Relative pathname (relative to the directory) against which to perform
   *     the check; null indicates that it is performed against the directory itself.
   * @param clearExistingDirs Indicates whether directory content should be cleared
   * @return A new {@code HostValidateWritableEmptyDirsCmdWork} instance
   */
  public static HostValidateWritableEmptyDirsCmdWork forConfiguredDir(DbHost host,
      DbRole role, DaemonRoleHandler rh, PathParamSpec dirPS, String subPath,
      boolean clearExistingDirs) {
    return forConfiguredDirsHelper(
      host, role, rh, dirPS, null /* dirListPS */, subPath, clearExistingDirs);
  }

  public static HostValidateWritableEmptyDirsCmdWork forConfiguredDirs(DbHost host,
      DbRole role, DaemonRoleHandler rh, PathListParamSpec dirListPS, String subPath,
      boolean clearExistingDirs) {
    return forConfiguredDirsHelper(
      host, role, rh, null /* dirPS */, dirListPS, subPath, clearExistingDirs);
  }

  public static HostValidateWritableEmptyDirsCmdWork forExplicitDirs(DbHost host,
      String user, String group, List<String> dirs, String subPath, boolean clearExistingDirs) {
    // The host must exist and already have an id, since the work is tied to the host by id.
    Long hostId = Preconditions.checkNotNull(Preconditions.checkNotNull(host).getId());
    Preconditions.checkNotNull(user);
    Preconditions.checkNotNull(group);
    Preconditions.checkNotNull(dirs);
    // An empty list is rejected so the script always receives at least one directory after the
    // flag argument.
    Preconditions.checkArgument(!dirs.isEmpty());

    final List<String> dirsToValidate;
    // If sub-path is provided, perform check against the these sub directories
    // of the specified dirs
    if (subPath == null) {
      // no sub-checks are needed
      dirsToValidate = dirs;
    } else {
      // With a sub-path the combined paths are collected separately so the caller's list is left
      // untouched.
      dirsToValidate = Lists.newArrayList();
    }
    for (String dir : dirs) {
      if (subPath != null) {
        // Combine base dir with subPath to get full path relative to which check needs to
        // be performed
        dir = new File(dir, subPath).getPath();
        dirsToValidate.add(dir);
      }
      // Validate the whole path to ensure that it is encodable and the subPath being added
      // doesn't try to escape below the given directory
      MessageWithArgs errorMsg = PathParamSpec.checkValidAbsoluteConservativePath(dir);
      if (errorMsg != null) {
        throw new CmdWorkCreationException(errorMsg);
      }
    }
    return new HostValidateWritableEmptyDirsCmdWork(hostId, user, group,
      clearExistingDirs, dirsToValidate);
  }

  /**
   * Exactly one of dirPS and dirListPS must be non-null; passing both fails the argument check,
   * passing neither fails the null check.
   */
  private static HostValidateWritableEmptyDirsCmdWork forConfiguredDirsHelper(DbHost host,
      DbRole role, DaemonRoleHandler rh, PathParamSpec dirPS, PathListParamSpec dirListPS,
      String subPath, boolean clearExistingDirs) {
    Preconditions.checkNotNull(role);
    Preconditions.checkNotNull(rh);
    List<String> dirs = Lists.newArrayList();
    Map<String, String> configs = role.getConfigsMap();
    Release serviceVersion = role.getService().getServiceVersion();
    try {
      if (dirPS != null) {
        Preconditions.checkArgument(dirListPS == null);
        dirs.add(dirPS.extractFromStringMap(configs, serviceVersion));
      } else {
        Preconditions.checkNotNull(dirListPS);
        dirs.addAll(dirListPS.extractFromStringMap(configs, serviceVersion));
      }
    } catch (ParamParseException ex) {
      final String roleDisplayName = role.getDisplayName();
      // dirListPS cannot be null here when dirPS is null, because the null check above ran before
      // any parse could throw.
      final String paramDisplayName = (dirPS != null ? dirPS.getDisplayName() :
        dirListPS.getDisplayName());
      throw ConfigEvaluatorHelpers.translateParseException(ex, roleDisplayName,
          paramDisplayName);
    }
    // User and group come from the same config map as the directories, so all three reflect one
    // snapshot of the role's settings.
    return HostValidateWritableEmptyDirsCmdWork.forExplicitDirs(host,
      rh.getProcessUserFromStringMap(configs),
      rh.getProcessGroupFromStringMap(configs), dirs, subPath, clearExistingDirs);
  }
}
