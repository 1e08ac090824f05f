/*
 * Defines a YARN service command, for service versions from CDH 7.0.0 on, that creates the service
 * framework directory and then uploads the service framework jars from a resource manager role.
 * Both steps run in sequence through SeqFlowCmd, which also handles update and abort. The
 * availability check follows the same chain as execution. getDirectoryName resolves the configured
 * services framework path and returns its parent directory, reusing the scheme test of the
 * MapReduce jars command.
 */
package com.wellerix.cmf.service.yarn;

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
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.CDHVersionParamSpecEvaluator;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.service.config.MapReduceApplicationFrameworkPathClassPathEvaluator;
import com.wellerix.cmf.service.config.ParamSpecEvaluator;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Set;

public class YarnInstallServiceDependenciesCommand extends
    AbstractServiceCommand<SvcCmdArgs> {

  public static final String COMMAND_NAME = "YarnInstallServiceDependencies";

  private final YarnServiceHandler sh;

  protected YarnInstallServiceDependenciesCommand(YarnServiceHandler sh,
                                                  ServiceDataProvider sdp) {
    super(sdp);
    this.sh = sh;
  }

  @Override
  protected MessageWithArgs checkAvailabilityImpl(DbService target) {
    if (!target.getServiceVersion().atLeast(CdhReleases.CDH7_0_0)) {
      return MessageWithArgs
          .of("message.command.service.yarn.installServiceDependencies.notSupported");
    }
    MessageWithArgs msg = sh
        .getServiceCommand(
            "YarnCreateServiceFrameworkDir")
        .checkAvailability(target);
    // The directory command runs first, so its own unavailability blocks this command.
    if (msg != null) {
      return msg;
    }

    Set<DbRole> roles =
        target.getRolesWithType(YarnServiceHandler.RoleNames.RESOURCEMANAGER
            .name());
    if (roles.isEmpty()) {
      return MessageWithArgs
          .of("message.command.service.yarn.installServiceDependencies.noRMRoles");
    }
    // Only the first role the set yields is checked.
    DbRole nodeManagerServer = Iterables.getFirst(roles, null);
    msg = sh
        .getRoleHandler(YarnServiceHandler.RoleNames.RESOURCEMANAGER.name())
        .getRoleCommand("YarnUploadServiceFrameworkJars")
        .checkAvailability(nodeManagerServer);
    // A null result means the command is available.
    return msg;
  }

  @Override
  public void update(CmfEntityManager cmfEM, DbCommand command)
      throws CommandException {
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
    return I18n.t("message.command.service.yarn.installServiceDependencies.name");
  }

  @Override
  public String getHelp() {
    // The help text has the display name of the services framework path parameter filled in.
    return I18n.t("message.command.service.yarn.installServiceDependencies.help",
        YarnParams.YARN_SERVICES_FRAMEWORK_PATH.getDisplayName());
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_YARN_INSTALL_SERVICE_DEPENDENCIES_TAR;
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.YARN_INSTALL_SERVICE_DEPENDENCIES_TAR;
  }

  @Override
  protected void executeImpl(DbCommand cmd, DbService service,
                             Set<DbRole> roles, SvcCmdArgs arg) {
    List<CmdStep> steps = Lists.newArrayList();
    // The directory step gets empty SvcCmdArgs, not the roles passed to this command.
    steps.add(CmdStep.of(ExecSvcCmdWork.of(service,
        "YarnCreateServiceFrameworkDir",
        SvcCmdArgs.of())));
    DbRole resourceManagerServer =
        MapReduceApplicationFrameworkPathClassPathEvaluator
            .getResourceManagerRole(service, sdp);
    // Throws NullPointerException when no resource manager role is found, before the flow runs.
    Preconditions.checkNotNull(resourceManagerServer);

    steps.add(CmdStep.of(ExecRoleCmdWork.of(resourceManagerServer,
        "YarnUploadServiceFrameworkJars", BasicCmdArgs.of())));

    // Steps run in list order, so the directory exists before the upload.
    SeqFlowCmd flowCmd = SeqFlowCmd.of(cmd, SeqCmdWork.of(steps));
    flowCmd.setSuccessMsg(MessageWithArgs
        .of("message.command.service.yarn.installServiceDependencies.success"));
    flowCmd.setFailureMsg(MessageWithArgs
        .of("message.command.service.yarn.installServiceDependencies.failure"));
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

  public static String getDirectoryName(DbService service,
                                        ServiceDataProvider sdp) {
    String path;
    URI pathUri;
    try {
      // The CDHVersionParamSpecEvaluator wrapper evaluates the parameter for the service; only the
      // first evaluated value is used, and an empty result list throws IndexOutOfBoundsException.
      CDHVersionParamSpecEvaluator ev = new CDHVersionParamSpecEvaluator(
          new ParamSpecEvaluator<>(YarnParams
          .YARN_SERVICES_FRAMEWORK_PATH));
      List<EvaluatedConfig> config = ev.evaluateConfig(ConfigEvaluationContext.of(
          sdp, service, null));
      // Parsed as a URI so that its path part can be taken later; a malformed value surfaces as an
      // unchecked exception.
      pathUri = new URI(config.get(0).getValue());
      path = config.get(0).getValue();
    } catch (ConfigGenException | URISyntaxException e) {
      throw new RuntimeException(e);
    }

    // Without a known scheme, only the path part of the URI is used
    if (!YarnInstallMrFrameworkJarsCommand.isSchemePresent(path)) {
      path = pathUri.getPath();
    }
    int lastSlashIdx = path.lastIndexOf("/");
    return path.substring(0, lastSlashIdx);
  }
}
