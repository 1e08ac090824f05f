/*
 * Builds the ordered command work that puts a YARN service into ResourceManager HA by adding a
 * standby ResourceManager. constructWork takes the ZooKeeper dependency from the service config,
 * or from the arguments when the config has none, and validates it together with the new host. It
 * then stops running dependents, sets the ZooKeeper dependency if it was missing, creates the new
 * ResourceManager role, and waits for credential generation when the handler requires it. Finally
 * it starts the dependents again and deploys client configuration. checkAvailabilityImpl requires
 * a running ZooKeeper in the cluster, a service not already HA, and at least one ResourceManager.
 */
package com.wellerix.cmf.service.yarn;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CommandHelpers;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.EnableRmHaCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.CreateRoleCmdWork;
import com.wellerix.cmf.command.flow.work.ExecClusterCmdWork;
import com.wellerix.cmf.command.flow.work.ExecGlobalCmdWork;
import com.wellerix.cmf.command.flow.work.SetConfigCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceCmdWorkCommand;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.common.HaUtils;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class EnableRMHACommand
    extends AbstractServiceCmdWorkCommand<EnableRmHaCmdArgs>
{
  /**
   * Revision message attached to the configuration change that records the ZooKeeper dependency.
   */
  private static final MessageWithArgs REV_MSG =
      MessageWithArgs.of(I18nKeys.REVISION_MESSAGE);

  /**
   * Message keys for the step labels and availability reasons; argc is how many arguments each
   * message takes, e.g. START_SERVICES and STOP_SERVICES take the service name.
   */
  public static enum I18nKeys implements I18nKey {
    ADD_STANDBY_RM("message.command.service.yarn.resourceManager.enableHA.addStandbyRm.name", 0),
    SET_ZOOKEEPER_DEPENDENCY(
        "message.command.service.yarn.resourceManager.enableHA.setZkDependency.name", 0),
    WAIT_FOR_GENERATE_CREDENTIALS(
        "message.command.service.yarn.resourceManager.enableHA.waitForGenerateCredentials.name", 0),
    DEPLOY_CLIENT_CONFIG(
        "message.command.service.yarn.resourceManager.enableHA.deployClientConfig.name", 1),
    BAD_ZOOKEEPER_DEPENDENCY(
        "message.command.service.yarn.resourceManager.enableHA.badZkDependency.name", 0),
    RM_ALREADY_HA(
        "message.command.service.yarn.resourceManager.enableHA.rmAlreadyHA.name", 0),
    NO_RM_PRESENT(
        "message.command.service.yarn.resourceManager.enableHA.noRmPresent.name", 0),
    START_SERVICES("message.command.service.startDependentServices.name", 1),
    STOP_SERVICES("message.command.service.stopDependentServices.name", 1),
    REVISION_MESSAGE("message.configureForEnableRmHa.warning", 0);

    private final String key;
    private final int argc;

    private I18nKeys(String key, int argc) {
      this.key = key;
      this.argc = argc;
    }

    @Override
    public String getKey() {
      return key;
    }

    @Override
    public int getNumArgs() {
      return argc;
    }
  }

  public static final String COMMAND_NAME = "EnableRMHA";

  private final YarnServiceHandler sh;

  protected EnableRMHACommand(YarnServiceHandler sh, ServiceDataProvider sdp) {
    super(sdp);
    this.sh = sh;
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_YARN_ENABLE_RM_HA;
  }

  /**
   * Runs before any step is built, so the ZooKeeper service and the new ResourceManager host are
   * both checked before work is returned.
   */
  private void validateArgs(DbService yarn, DbService zkService,
      EnableRmHaCmdArgs args) {
    HaUtils.validateZk(sdp, zkService, yarn);
    HaUtils.validateHost(args.getNewRmHostId(), yarn,
        YarnServiceHandler.RoleNames.RESOURCEMANAGER.name());
  }

  @Override
  public CmdWork constructWork(DbService yarn, EnableRmHaCmdArgs args) throws CmdNoopException {
    String serviceName = yarn.getName();
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();

    DbService zkService = null;
    boolean zkMissing;
    try {
      // The dependency is read from the service's config map using its service version; a null
      // result means no ZooKeeper is configured yet.
      zkService =
          YarnParams.ZOOKEEPER.extractFromStringMap(yarn.getServiceConfigsMap(),
              yarn.getServiceVersion());
      zkMissing = zkService == null;
    } catch (ParamParseException e) {
      // An unparseable dependency aborts the command with BAD_ZOOKEEPER_DEPENDENCY instead of
      // falling back to the argument.
      throw new CmdNoopException(MessageWithArgs.of(I18nKeys.BAD_ZOOKEEPER_DEPENDENCY));
    }

    boolean needZkStep = zkMissing;

    // The ZooKeeper id from the arguments is used only when the config has none; an already
    // configured dependency takes precedence.
    if (needZkStep) {
      Long zkServiceId = args.getZkIdForAutoFailover();
      zkService = em.findService(zkServiceId);
    }

    validateArgs(yarn, zkService, args);

    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
    List<DbService> services = HaUtils.getRunningDependents(yarn, em, shr, false);
    List<CmdStep> steps = Lists.newLinkedList();

    if (!services.isEmpty()) {
      steps.add(CmdStep.of(CommandHelpers
            .createParallelServicesStopWork(yarn.getCluster(), services),
          MessageWithArgs.of(I18nKeys.STOP_SERVICES, serviceName)));
    }

    // The dependency is written after dependents stop and before the new role is created, so the
    // config is in place when the standby ResourceManager is added.
    if (needZkStep) {
      steps.add(CmdStep.of(
          SetConfigCmdWork.forService(yarn, YarnParams.ZOOKEEPER, zkService,
              REV_MSG),
          MessageWithArgs.of(I18nKeys.SET_ZOOKEEPER_DEPENDENCY)));
    }

    // The new role is placed on the host found by the argument's host id, with the role name taken
    // from the arguments.
    steps.add(CmdStep.of(CreateRoleCmdWork.of(yarn, em.findHostByHostId(args.getNewRmHostId()),
        YarnServiceHandler.RoleNames.RESOURCEMANAGER.name(), args.getNewRmRoleName()),
        MessageWithArgs.of(I18nKeys.ADD_STANDBY_RM)));

    // When credentials are required, a global GlobalWait command with the GenerateCredentials
    // argument runs after role creation and before the dependents restart.
    if (sh.requiresCredentials(em, yarn)) {
      ExecGlobalCmdWork waitForCredentials =
          ExecGlobalCmdWork.of("GlobalWait", BasicCmdArgs.of("GenerateCredentials"));
      steps.add(CmdStep.of(waitForCredentials,
        MessageWithArgs.of(I18nKeys.WAIT_FOR_GENERATE_CREDENTIALS)));
    }

    // Starts exactly the services stopped earlier, since both steps use the same dependents list.
    if (!services.isEmpty()) {
      steps.add(CmdStep.of(CommandHelpers
            .createParallelServicesStartWork(yarn.getCluster(), services),
          MessageWithArgs.of(I18nKeys.START_SERVICES, serviceName)));
    }

    // Client configuration is deployed last, after the new role exists and the dependents are
    // running again.
    steps.add(CmdStep.of(ExecClusterCmdWork.of(yarn.getCluster(),
        "DeployClusterClientConfig", BasicCmdArgs.of()),
        MessageWithArgs.of(I18nKeys.DEPLOY_CLIENT_CONFIG, yarn.getCluster().getDisplayName())));

    return SeqCmdWork.of(steps);
  }

  @Override
  protected String getMsgKeyInfix() {
    return "service.yarn.enableRMHA";
  }

  @Override
  protected MessageWithArgs checkAvailabilityImpl(DbService service) {
    // Checks run in order and the first failure is returned, so a missing ZooKeeper is reported
    // even if the service is already HA.
    MessageWithArgs zkAvailMsg =
        HaUtils.checkServiceRunningInCluster(service.getCluster(), sdp, "ZOOKEEPER");
    if (zkAvailMsg != null) {
      return zkAvailMsg;
    }

    if (sh.isResourceManagerHA(service)) {
      return MessageWithArgs.of(I18nKeys.RM_ALREADY_HA);
    }

    // CollectionUtils.isEmpty treats a null list like an empty one, so both give NO_RM_PRESENT.
    if (CollectionUtils.isEmpty(sh.getResourceManagers(service))) {
      return MessageWithArgs.of(I18nKeys.NO_RM_PRESENT);
    }

    // A null result means the command is available.
    return null;
  }

  @Override
  public boolean isInternal() {
    return true;
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.YARN_ENABLE_RM_HA;
  }
}
