/*
 * Builds the ordered command work that takes a YARN service out of ResourceManager HA by removing
 * one ResourceManager role. constructWork reads the active ResourceManager role id from the first
 * command argument and checks that the role belongs to this service. It then stops the running
 * dependent services, deletes one ResourceManager other than the active one, and starts the same
 * dependents again. It ends by deploying cluster client configuration. checkAvailabilityImpl
 * offers the command only while the handler reports the service as ResourceManager HA.
 */
package com.wellerix.cmf.service.yarn;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CommandHelpers;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.DeleteRoleCmdWork;
import com.wellerix.cmf.command.flow.work.ExecClusterCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceCmdWorkCommand;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.common.HaUtils;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

public class DisableRMHACommand
    extends AbstractServiceCmdWorkCommand<SvcCmdArgs>
{

  /**
   * Message keys for the step labels and the availability message; argc is how many arguments each
   * message takes, e.g. STOP_SERVICES and START_SERVICES take the service name, and
   * DEPLOY_CLIENT_CONFIG takes the cluster display name.
   */
  public static enum I18nKeys implements I18nKey {
    ALREADY_NON_HA("message.command.service.yarn.resourceManager.disableHA.alreadyNonHa.name", 0),
    REMOVE_STANDBY_RM("message.command.service.yarn.resourceManager.disableHA.removeStandbyRM.name", 0),
    DEPLOY_CLIENT_CONFIG(
        "message.command.service.yarn.resourceManager.enableHA.deployClientConfig.name", 1),
    START_SERVICES("message.command.service.startDependentServices.name", 1),
    STOP_SERVICES("message.command.service.stopDependentServices.name", 1);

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

  public static final String COMMAND_NAME = "DisableRMHA";

  private final YarnServiceHandler sh;

  protected DisableRMHACommand(YarnServiceHandler sh, ServiceDataProvider sdp) {
    super(sdp);
    this.sh = sh;
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_YARN_DISABLE_RM_HA;
  }

  @Override
  public CmdWork constructWork(DbService yarn, SvcCmdArgs args) throws CmdNoopException {
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    // The first argument is the id of the ResourceManager to keep, given as a decimal string and
    // parsed with Long.parseLong.
    String activeRMId = args.getArgs().get(0);
    DbRole activeRM = em.findRole(Long.parseLong(activeRMId));

    // Rejects an id with no role and a role owned by another service, so no role is deleted from
    // the wrong service; the CmdNoopException carries the badActiveRM message instead of returning
    // work.
    if (activeRM == null || !yarn.equals(activeRM.getService())) {
      throw new CmdNoopException(MessageWithArgs.of("message.command.service.yarn.resourceManager.disableHA.badActiveRM"));
    }

    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
    List<DbService> services = HaUtils.getRunningDependents(yarn, em, shr, false);

    List<CmdStep> steps = Lists.newLinkedList();

    // The same dependents list drives both this stop step and the start step below, so exactly the
    // services stopped here are started again.
    if (!services.isEmpty()) {
      steps.add(CmdStep.of(CommandHelpers
            .createParallelServicesStopWork(yarn.getCluster(), services),
            MessageWithArgs.of(I18nKeys.STOP_SERVICES, yarn.getName())));
    }

    Set<DbRole> rms =  yarn.getRolesWithType(YarnServiceHandler.RoleNames.RESOURCEMANAGER.name());
    DbRole deletedRM = null;

    // Takes the first ResourceManager whose id differs from the active one; with more than two,
    // the Set's iteration order decides which one is deleted. Objects.equal also compares null ids
    // without throwing. If the active role is the only one, deletedRM stays null.
    for (DbRole rm: rms) {
      if (!Objects.equal(rm.getId(), activeRM.getId())) {
        deletedRM = rm;
        break;
      }
    }

    // The delete step sits between the stop and start steps, so the dependents are down while the
    // standby role is removed.
    steps.add(CmdStep.of(DeleteRoleCmdWork.of(deletedRM),
              MessageWithArgs.of(I18nKeys.REMOVE_STANDBY_RM)));

    if (!services.isEmpty()) {
      steps.add(CmdStep.of(CommandHelpers
          .createParallelServicesStartWork(yarn.getCluster(), services),
          MessageWithArgs.of(I18nKeys.START_SERVICES, yarn.getName())));
    }

    // Client configuration is redeployed after the role set has changed, so the deployed files
    // reflect the remaining ResourceManager.
    ExecClusterCmdWork deployClientConfigs =
        ExecClusterCmdWork.of(yarn.getCluster(),
            "DeployClusterClientConfig", new BasicCmdArgs());

    steps.add(CmdStep.of(deployClientConfigs,
        MessageWithArgs.of(I18nKeys.DEPLOY_CLIENT_CONFIG, yarn.getCluster().getDisplayName())));

    // Steps are handed over in the order they were added: stop dependents, delete standby, start
    // dependents, deploy client config.
    return SeqCmdWork.of(steps);
  }

  @Override
  protected String getMsgKeyInfix() {
    return "service.yarn.disableRMHA";
  }

  @Override
  public boolean isInternal() {
    return true;
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.YARN_DISABLE_RM_HA;
  }

  @Override
  protected MessageWithArgs checkAvailabilityImpl(DbService service) {
     // A null result means the command is available; otherwise the ALREADY_NON_HA key string is
     // returned as the reason.
     return sh.isResourceManagerHA(service) ? null :
       MessageWithArgs.of(I18nKeys.ALREADY_NON_HA.key);
  }

}
