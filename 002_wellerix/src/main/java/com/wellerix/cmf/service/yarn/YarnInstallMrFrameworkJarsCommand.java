/*
 * Defines a YARN service command that, for service versions from CDH 5.5.0 on, runs two steps in
 * sequence: a service command that creates the MapReduce framework directory, then a resource
 * manager role command that uploads the framework jars. The availability check follows the same
 * chain: the version, then the directory command, then the upload command on one resource manager
 * role. Progress and abort are passed to SeqFlowCmd, which runs the steps. Static helpers split
 * the configured framework path into a directory and a file name, and test a path for an allowed
 * file-system scheme or a cloud location.
 */
package com.wellerix.cmf.service.yarn;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.SeqFlowCmd;
import com.wellerix.cmf.command.flow.work.ExecRoleCmdWork;
import com.wellerix.cmf.command.flow.work.ExecSvcCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceCommand;
import com.wellerix.cmf.service.CommandException;
import com.wellerix.cmf.service.Enums;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigEvaluatorHelpers;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.MapReduceApplicationFrameworkPathClassPathEvaluator;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.net.URI;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Installs the YARN MapReduce Framework Jars.
 *
 * It does so through two sequential steps: -- create MR framework directory
 * -- upload framework jars from a resource manager role
 */
public class YarnInstallMrFrameworkJarsCommand extends
    AbstractServiceCommand<SvcCmdArgs> {

  public static final String COMMAND_NAME = "YarnInstallMrFrameworkJars";

  private final YarnServiceHandler sh;

  protected YarnInstallMrFrameworkJarsCommand(YarnServiceHandler sh,
      ServiceDataProvider sdp) {
    super(sdp);
    this.sh = sh;
  }

  @Override
  protected MessageWithArgs checkAvailabilityImpl(DbService target) {
    if (!target.getServiceVersion().atLeast(CdhReleases.CDH5_5_0)) {
      return MessageWithArgs
          .of("message.command.service.yarn.installMrFrameworkJars.notSupported");
    }
    // The directory command runs as the first step, so any non-null message from its own check
    // blocks this command as well.
    MessageWithArgs msg =
        sh.getServiceCommand("YarnCreateMrFrameworkDir")
            .checkAvailability(target);
    if (msg != null) {
      return msg;
    }

    Set<DbRole> roles =
        target.getRolesWithType(YarnServiceHandler.RoleNames.RESOURCEMANAGER
            .name());
    if (roles.isEmpty()) {
      return MessageWithArgs
          .of("message.command.service.yarn.installMrFrameworkJars.noRMRoles");
    }
    // Only the first role the set yields is checked, so set iteration order decides which resource
    // manager it is.
    DbRole nodeManagerServer = Iterables.getFirst(roles, null);
    msg = sh
        .getRoleHandler(YarnServiceHandler.RoleNames.RESOURCEMANAGER.name())
        .getRoleCommand("YarnUploadMrFrameworkJars")
        .checkAvailability(nodeManagerServer);
    // A null result means the command is available.
    return msg;
  }

  @Override
  public void update(CmfEntityManager cmfEM, DbCommand command)
      throws CommandException {
    // Update and abort go to SeqFlowCmd because executeImpl runs its work as a SeqFlowCmd.
    SeqFlowCmd.update(command, cmfEM, sdp);
  }

  @Override
  public void abort(DbCommand command) throws CommandException {
    SeqFlowCmd.abort(command, CmfEntityManager.currentCmfEntityManager(), sdp);
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public String getDisplayName() {
    return I18n.t("message.command.service.yarn.installMrFrameworkJars.name");
  }

  @Override
  public String getHelp() {
    return I18n.t("message.command.service.yarn.installMrFrameworkJars.help");
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_YARN_INSTALL_MR_FRAMEWORK_TAR;
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.YARN_INSTALL_MR_FRAMEWORK_TAR;
  }

  @Override
  protected void executeImpl(DbCommand cmd, DbService service,
      Set<DbRole> roles, SvcCmdArgs arg) {
    List<CmdStep> steps = Lists.newArrayList();
    // The directory step receives the same roles that were passed to this command.
    steps.add(CmdStep.of(ExecSvcCmdWork.of(service,
        "YarnCreateMrFrameworkDir",
        SvcCmdArgs.of(roles))));
    // The upload role comes from getResourceManagerRole rather than from the roles argument.
    DbRole resourceManagerServer =
        MapReduceApplicationFrameworkPathClassPathEvaluator
          .getResourceManagerRole(service, sdp);
    // Throws NullPointerException when no role is found, before any step has been queued to run.
    Preconditions.checkNotNull(resourceManagerServer);

    steps.add(CmdStep.of(ExecRoleCmdWork.of(resourceManagerServer,
        "YarnUploadMrFrameworkJars", BasicCmdArgs.of())));

    // SeqCmdWork keeps list order, so the directory is created before the upload starts.
    SeqFlowCmd flowCmd = SeqFlowCmd.of(cmd, SeqCmdWork.of(steps));
    flowCmd.setSuccessMsg(MessageWithArgs
        .of("message.command.service.yarn.installMrFrameworkJars.success"));
    flowCmd.setFailureMsg(MessageWithArgs
        .of("message.command.service.yarn.installMrFrameworkJars.failure"));
    flowCmd.run(CmfEntityManager.currentCmfEntityManager(), sdp);
  }

  @Override
  public String getAuthority() {
    return "AUTH_SERVICE_CONFIG";
  }

  @Override
  public DbCommand prepareForRetry(DbCommand cmd, boolean dryRun) {
    return simpleRetry(cmd, dryRun);
  }

  /**
   * Returns a 2-length array with the directory and file name for the uploaded
   * file.
   */
  public static String[] detectDirAndFilename(DbService service,
      ServiceDataProvider sdp) throws ParamParseException {
    String frameworkPath;
    try {
      frameworkPath =
          ConfigEvaluatorHelpers.getParamSpecValue(ConfigEvaluationContext.of(
              sdp, service, null), MR2Params.CLIENT_MAPREDUCE_APPLICATION_FRAMEWORK_PATH);
    } catch (ConfigGenException e) {
      // ConfigGenException is wrapped as unchecked, since only ParamParseException is declared.
      throw new RuntimeException(e);
    }

    // String.split drops trailing empty strings, so a value that ends in "#" gives one component
    // and is rejected, as is one with two or more "#".
    String[] components = frameworkPath.split("#");
    if (components.length != 2) {
      throw new RuntimeException(
          "MR Framework Path must have exactly one #, but is: "
              + frameworkPath);
    }
    DbRole resourceManagerRole =
        MapReduceApplicationFrameworkPathClassPathEvaluator
          .getResourceManagerRole(service, sdp);
    if (resourceManagerRole == null) {
      throw new RuntimeException(
          "Unable to find healthy resource manager role.");
    }
    String version =
        MapReduceApplicationFrameworkPathClassPathEvaluator
            .getVersion(resourceManagerRole);
    if (version == null) {
      throw new RuntimeException("Cannot detect hadoop mapreduce version.");
    }
    // Prepend "/" unless the path is already absolute or has a known scheme
    String path = components[0].replace("{version}", version);
    if (!path.startsWith("/") && !isSchemePresent(path) ) {
      path = "/" + path;
    }
    // A file directly under root, such as "/f.tgz", yields an empty directory string.
    int lastSlashIdx = path.lastIndexOf("/");
    return new String[] { path.substring(0, lastSlashIdx),
        path.substring(lastSlashIdx + 1) };
  }

  /**
   * Matching uses exact, case-sensitive equals, and a null scheme matches no entry.
   */
  public static boolean isSchemePresent(String path) {
    String uriScheme = getScheme(path);
    for (String scheme : Constants.ALLOWED_FS_SCHEMES) {
      if (scheme.equals(uriScheme)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns null for a null or empty path, or for a path with no scheme.
   */
  public static String getScheme(String path) {
    String uriScheme = null;
    if (StringUtils.isNotEmpty(path)) {
      path = path.replaceAll("[${}]", "");
      URI uri = URI.create(path);
      uriScheme = uri.getScheme();
    }
    return uriScheme;
  }

  /**
   * Determine whether the mr framework is in a cloud path: the path has a
   * scheme of its own, or the default file system is neither HDFS nor the
   * raw local file system.
   */
  public static boolean isMrFrameworkInCloudPath(String path, String defaultFS) {

    String pathScheme = getScheme(path);
    String defaultFSScheme = getScheme(defaultFS);

    boolean isCloudPath = false;

    // Any scheme on the path counts, even "hdfs".
    if (StringUtils.isNoneEmpty(pathScheme)) {
      isCloudPath = true;
    } else {
      if (!Enums.Scheme.HDFS_SCHEME.toString().equals(defaultFSScheme) && !Enums.Scheme.RAW_LOCAL_SCHEME.toString().equals(defaultFSScheme)) {
        isCloudPath = true;
      }
    }
    return isCloudPath;
  }

  @Override
  public ProductState.Feature getFeature() {
    // Ties the command to the product feature for uploading framework jars.
    return ProductState.Feature.YARN_UPLOAD_FRAMEWORK_JARS_TO_HDFS;
  }
}
