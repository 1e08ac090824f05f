/*
 * Builds the sequential work that adds a standby Llama role, on a given host, to an Impala service
 * that already has a Llama role. constructWork validates the standby host and auto-failover
 * service ID through validateArgs, then stops running dependents. It next lets the superclass
 * helper append the role-creation steps, restarts the dependents and deploys the cluster client
 * configuration. checkAvailabilityImpl requires a running ZooKeeper service, no Llama HA yet and
 * at least one Llama role.
 */
package com.wellerix.cmf.service.impala;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CommandHelpers;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.EnableLlamaHaCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.ExecClusterCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.common.HaUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Command to enable Llama HA. This command adds an additional Llama role to an
 * Impala service. If dependent services are running, they are stopped before the mutation and
 * restarted afterwards.
 */
public class EnableLlamaHACommand extends AbstractEnableLlamaCommand<EnableLlamaHaCmdArgs> {
  public static final String COMMAND_NAME = "EnableLlamaHA";

  /**
   * Holds only the HA-specific messages; the deploy step takes its label from
   * MessageKeys.DEPLOY_CLIENT_CONFIG instead. The int beside each key is its message argument
   * count.
   */
  @VisibleForTesting
  enum HAMessageKeys implements I18nKey {
    LLAMA_ALREADY_HA("message.command.service.impala.enableLlamaHA.llamaAlreadyHA", 0),
    NO_LLAMA_PRESENT("message.command.service.impala.enableLlamaHA.noLlamaPresent", 0),
    START_SERVICES("message.command.service.startDependentServices.name", 1),
    STOP_SERVICES("message.command.service.stopDependentServices.name", 1);

    private final String key;
    private final int argc;

    HAMessageKeys(String key, int argc) {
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

  protected EnableLlamaHACommand(ImpalaServiceHandler sh, ServiceDataProvider sdp) {
    super(sh, sdp);
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_IMPALA_ENABLE_LLAMA_HA;
  }

  /**
   * As this is HA enable command, the host for the standby Llama role is required.
   */
  @Override
  protected DbService validateArgs(CmfEntityManager em, DbService impala,
      String llama1HostId, String llama2HostId, Long zkId) {
    // This fails early with a standby-specific message, and the remaining validation is delegated
    // to the superclass.
    if (llama2HostId == null) {
      throw new IllegalArgumentException("Missing argument: hostId for standby Llama role");
    }
    return super.validateArgs(em, impala, llama1HostId, llama2HostId, zkId);
  }

  @Override
  public CmdWork constructWork(DbService impala, EnableLlamaHaCmdArgs args)
      throws CmdNoopException {
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    // Null is passed for the first host because the existing Llama role is kept. The returned
    // service is passed on to the create steps as zkDependency.
    DbService zkDependency = validateArgs(em, impala, null, args.getLlama2HostId(),
        args.getZkIdForAutoFailover());
    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
    String serviceName = impala.getName();
    List<CmdStep> steps = Lists.newArrayList();

    // The dependents are computed once, so the same services are stopped before the additions and
    // started after them.
    List<DbService> dependents = HaUtils.getRunningDependents(impala, em, shr, false);
    if (!dependents.isEmpty()) {
      steps.add(CmdStep.of(CommandHelpers.createParallelServicesStopWork(impala.getCluster(), dependents),
          MessageWithArgs.of(HAMessageKeys.STOP_SERVICES, serviceName)));
    }

    // The first Llama host and name are null, leaving only the standby host and role name. The
    // helper appends to the same step list, so its steps fall between the stop and start steps.
    addCreateLlamaSteps(em, impala, null, null, args.getLlama2HostId(), args.getLlama2RoleName(),
        zkDependency, steps);

    if (!dependents.isEmpty()) {
      steps.add(CmdStep.of(CommandHelpers.createParallelServicesStartWork(impala.getCluster(), dependents),
          MessageWithArgs.of(HAMessageKeys.START_SERVICES, serviceName)));
    }

    // The deploy step is added last, after the new role and any restart.
    steps.add(CmdStep.of(ExecClusterCmdWork.of(impala.getCluster(),
        "DeployClusterClientConfig", BasicCmdArgs.of()),
        MessageWithArgs.of(MessageKeys.DEPLOY_CLIENT_CONFIG,
            impala.getCluster().getDisplayName())));

    return SeqCmdWork.of(steps);
  }

  @Override
  protected String getMsgKeyInfix() {
    return "service.impala.enableLlamaHA";
  }

  /**
   * Requires a running ZooKeeper service and an existing, non-HA Llama role.
   */
  @Override
  protected MessageWithArgs checkAvailabilityImpl(DbService impala) {
    // The checks run in order and the first failure is returned, so a missing ZooKeeper is
    // reported before the Llama state.
    MessageWithArgs zkAvailMsg = HaUtils.checkServiceRunningInCluster(impala.getCluster(), sdp,
        "ZOOKEEPER");

    if (zkAvailMsg != null) {
      return zkAvailMsg;
    }

    if (sh.isLlamaHA(impala)) {
      return MessageWithArgs.of(HAMessageKeys.LLAMA_ALREADY_HA);
    }

    // An empty or null set means there is no Llama role to pair a standby with.
    if (CollectionUtils.isEmpty(sh.getLlamaRoles(impala))) {
      return MessageWithArgs.of(HAMessageKeys.NO_LLAMA_PRESENT);
    }

    return null;
  }

  @Override
  public boolean isInternal() {
    return true;
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.IMPALA_ENABLE_LLAMA_HA;
  }
}
