/*
 * Builds the sequential work that takes an Impala service with two Llama roles down to one,
 * keeping the role whose ID is the first command argument. constructWork checks that this role
 * exists and belongs to the service, then picks another Llama role to delete, and throws a no-op
 * exception when there is none. Running dependent services are stopped before the deletion and
 * started again after it, and the cluster client configuration is deployed last.
 * checkAvailabilityImpl allows the command only while the handler reports Llama HA.
 */
package com.wellerix.cmf.service.impala;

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
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Command to disable Llama HA. This command removes a Llama role from a
 * HA-enabled Impala service.
 */
public class DisableLlamaHACommand extends AbstractServiceCmdWorkCommand<SvcCmdArgs> {
  public static final String COMMAND_NAME = "DisableLlamaHA";
  /**
   * Handler that supplies the service's Llama roles and HA state; it is set once in the
   * constructor.
   */
  private final ImpalaServiceHandler sh;

  /**
   * The int beside each key is its message argument count: the stop and start keys take the
   * service name, and DEPLOY_CLIENT_CONFIG takes the cluster display name.
   */
  @VisibleForTesting
  enum I18nKeys implements I18nKey {
    REMOVE_STANDBY_LLAMA("message.command.service.impala.disableLlamaHA.removeStandbyLlama.name", 0),
    DEPLOY_CLIENT_CONFIG("message.command.service.impala.disableLlamaHA.deployClientConfig.name", 1),
    LLAMA_ALREADY_NON_HA("message.command.service.impala.disableLlamaHA.llamaAlreadyNonHA", 0),
    START_SERVICES("message.command.service.startDependentServices.name", 1),
    STOP_SERVICES("message.command.service.stopDependentServices.name", 1);

    private final String key;
    private final int argc;

    I18nKeys(String key, int argc) {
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

  protected DisableLlamaHACommand(ImpalaServiceHandler sh, ServiceDataProvider sdp) {
    super(sdp);
    this.sh = sh;
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_IMPALA_DISABLE_LLAMA_HA;
  }

  @Override
  public CmdWork constructWork(DbService impala, SvcCmdArgs args) throws CmdNoopException {
    // A null or empty argument list fails here, and only the first argument is read after this
    // point.
    if (CollectionUtils.isEmpty(args.getArgs())) {
      throw new IllegalArgumentException("Missing argument: role ID for Llama role to keep");
    }

    String impalaName = impala.getName();
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    String activeLlamaId = args.getArgs().get(0);
    // Long.parseLong throws NumberFormatException for a non-numeric ID before any lookup is made.
    DbRole activeLlama = em.findRole(Long.parseLong(activeLlamaId));

    // A role that belongs to another service is rejected with the same message as a missing role.
    if (activeLlama == null || !impala.equals(activeLlama.getService())) {
      String msg = String.format("Impala service %s does not contain a Llama role with role ID %s",
          impalaName, activeLlamaId);
      throw new IllegalArgumentException(msg);
    }

    Set<DbRole> llamas = sh.getLlamaRoles(impala);
    DbRole llamaToDelete = null;

    // Takes the first role whose ID differs from the kept one, and Objects.equal tolerates null
    // IDs; for example, roles 7 and 9 with kept ID 7 select role 9 for deletion.
    for (DbRole llama : llamas) {
      if (!Objects.equal(llama.getId(), activeLlama.getId())) {
        llamaToDelete = llama;
        break;
      }
    }

    // Reached when every Llama role has the kept ID, such as a lone remaining role, so the command
    // reports a no-op instead of building empty work.
    if (llamaToDelete == null) {
      throw new CmdNoopException(MessageWithArgs.of(I18nKeys.LLAMA_ALREADY_NON_HA));
    }

    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
    List<CmdStep> steps = Lists.newArrayList();

    // The dependents are computed once and reused, so the start step restarts exactly the services
    // that the stop step stopped.
    List<DbService> dependents = HaUtils.getRunningDependents(impala, em, shr, false);
    if (!dependents.isEmpty()) {
      steps.add(CmdStep.of(CommandHelpers.createParallelServicesStopWork(impala.getCluster(), dependents),
          MessageWithArgs.of(I18nKeys.STOP_SERVICES, impalaName)));
    }

    // The deletion sits between the stop and start steps, so the dependents are down while the
    // role is removed.
    steps.add(CmdStep.of(DeleteRoleCmdWork.of(llamaToDelete),
        MessageWithArgs.of(I18nKeys.REMOVE_STANDBY_LLAMA)));

    if (!dependents.isEmpty()) {
      steps.add(CmdStep.of(CommandHelpers.createParallelServicesStartWork(impala.getCluster(), dependents),
          MessageWithArgs.of(I18nKeys.START_SERVICES, impalaName)));
    }

    // The deploy step is added last, so it follows the deletion and any restart.
    ExecClusterCmdWork deployCc = ExecClusterCmdWork.of(impala.getCluster(),
        "DeployClusterClientConfig", BasicCmdArgs.of());
    steps.add(CmdStep.of(deployCc,
        MessageWithArgs.of(I18nKeys.DEPLOY_CLIENT_CONFIG, impala.getCluster().getDisplayName())));

    return SeqCmdWork.of(steps);
  }

  @Override
  protected String getMsgKeyInfix() {
    return "service.impala.disableLlamaHA";
  }

  @Override
  public boolean isInternal() {
    return true;
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.IMPALA_DISABLE_LLAMA_HA;
  }

  @Override
  protected MessageWithArgs checkAvailabilityImpl(DbService impala) {
    // Null is returned when HA is on, which lets the command proceed; otherwise the message
    // explains that Llama is already non-HA.
    return sh.isLlamaHA(impala) ? null : MessageWithArgs.of(I18nKeys.LLAMA_ALREADY_NON_HA);
  }
}
