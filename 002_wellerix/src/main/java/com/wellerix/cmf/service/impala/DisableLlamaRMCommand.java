/*
 * Builds the sequential work that turns off Llama resource management for an Impala service.
 * constructWork deletes the first one or two Llama roles that the handler returns and clears the
 * service's YARN_FOR_RM parameter. Running dependents are stopped before these changes and started
 * after them, and the cluster client configuration is deployed last. When the service has no Llama
 * role, constructWork throws a no-op exception and checkAvailabilityImpl returns the same message.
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
import com.wellerix.cmf.command.flow.work.SetConfigCmdWork;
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
import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

public class DisableLlamaRMCommand extends AbstractServiceCmdWorkCommand<SvcCmdArgs> {
  public static final String COMMAND_NAME = "DisableLlamaRM";
  /**
   * Handler that supplies the service's Llama roles; it is set once in the constructor.
   */
  private final ImpalaServiceHandler sh;

  /**
   * REVISION_MESSAGE is the revision note recorded with the config change, while
   * REMOVE_YARN_DEPENDENCY labels the step itself. The int beside each key is its message argument
   * count.
   */
  @VisibleForTesting
  enum I18nKeys implements I18nKey {
    LLAMA_RM_NOT_ENABLED("message.command.service.impala.disableLlamaRM.llamaRMNotEnabled", 0),
    REMOVE_FIRST_LLAMA("message.command.service.impala.disableLlamaRM.removeFirstLlama.name", 0),
    REMOVE_SECOND_LLAMA("message.command.service.impala.disableLlamaRM.removeSecondLlama.name", 0),
    REMOVE_YARN_DEPENDENCY("message.command.service.impala.disableLlamaRM.removeYarnDependency.name", 0),
    DEPLOY_CLIENT_CONFIG("message.command.service.impala.disableLlamaRM.deployClientConfig.name", 1),
    REVISION_MESSAGE("message.command.service.impala.disableLlamaRM.revisionMessage", 0),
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

  protected DisableLlamaRMCommand(ImpalaServiceHandler sh, ServiceDataProvider sdp) {
    super(sdp);
    this.sh = sh;
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_IMPALA_DISABLE_LLAMA_RM;
  }

  @Override
  public CmdWork constructWork(DbService impala, SvcCmdArgs args) throws CmdNoopException {
    Set<DbRole> llamas = sh.getLlamaRoles(impala);

    // A null or empty set means resource management is already off. This check also keeps the
    // first iter.next() below from throwing NoSuchElementException.
    if (CollectionUtils.isEmpty(llamas)) {
      throw new CmdNoopException(MessageWithArgs.of(I18nKeys.LLAMA_RM_NOT_ENABLED));
    }

    String impalaName = impala.getName();
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
    List<CmdStep> steps = Lists.newArrayList();

    // The dependents are computed once, so the start step restarts the same services that the stop
    // step stopped.
    List<DbService> dependents = HaUtils.getRunningDependents(impala, em, shr, false);
    if (!dependents.isEmpty()) {
      steps.add(CmdStep.of(CommandHelpers.createParallelServicesStopWork(impala.getCluster(), dependents),
          MessageWithArgs.of(I18nKeys.STOP_SERVICES, impalaName)));
    }

    // The set holds at least one role here. The second role is deleted only if it exists, and any
    // roles after the second are not touched by this work.
    Iterator<DbRole> iter = llamas.iterator();
    steps.add(CmdStep.of(DeleteRoleCmdWork.of(iter.next()),
        MessageWithArgs.of(I18nKeys.REMOVE_FIRST_LLAMA)));

    if (iter.hasNext()) {
      steps.add(CmdStep.of(DeleteRoleCmdWork.of(iter.next()),
          MessageWithArgs.of(I18nKeys.REMOVE_SECOND_LLAMA)));
    }

    // Clear the YARN dependency used for resource management.
    steps.add(CmdStep.of(SetConfigCmdWork.forService(impala, ImpalaParams.YARN_FOR_RM, null,
        MessageWithArgs.of(I18nKeys.REVISION_MESSAGE)),
        MessageWithArgs.of(I18nKeys.REMOVE_YARN_DEPENDENCY)));

    // The restart comes after both the role deletions and the config change, so dependents start
    // against the reduced service.
    if (!dependents.isEmpty()) {
      steps.add(CmdStep.of(CommandHelpers.createParallelServicesStartWork(impala.getCluster(), dependents),
          MessageWithArgs.of(I18nKeys.START_SERVICES, impalaName)));
    }

    // The deploy step is added last, after every removal and any restart.
    ExecClusterCmdWork deployCc = ExecClusterCmdWork.of(impala.getCluster(),
        "DeployClusterClientConfig", BasicCmdArgs.of());
    steps.add(CmdStep.of(deployCc,
        MessageWithArgs.of(I18nKeys.DEPLOY_CLIENT_CONFIG, impala.getCluster().getDisplayName())));

    return SeqCmdWork.of(steps);
  }

  @Override
  protected String getMsgKeyInfix() {
    return "service.impala.disableLlamaRM";
  }

  @Override
  public boolean isInternal() {
    return true;
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.IMPALA_DISABLE_LLAMA_RM;
  }

  @Override
  protected MessageWithArgs checkAvailabilityImpl(DbService impala) {
    // This uses the same emptiness test as constructWork, so availability and the no-op case
    // agree.
    if (CollectionUtils.isEmpty(sh.getLlamaRoles(impala))) {
      return MessageWithArgs.of(I18nKeys.LLAMA_RM_NOT_ENABLED);
    }

    return null;
  }
}
