/*
 * Builds a sequential command that turns on Llama resource management for an Impala service by
 * reconfiguring YARN and Impala and adding Llama roles. constructWork finds the single YARN
 * service in the cluster, requires cgroups on every NodeManager host and validates the Llama host
 * arguments before building any step. Unless restart is skipped, it stops the running dependents
 * of YARN and Impala first, then appends the YARN config step, the Impala config step and the
 * Llama role creation, then starts the same dependents again and deploys cluster client
 * configuration. Each config change is emitted only when the current value differs from the
 * target. checkAvailabilityImpl rejects the command when Llama roles already exist or the cluster
 * has no YARN service.
 */
package com.wellerix.cmf.service.impala;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CommandHelpers;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.EnableLlamaRmCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.ExecClusterCmdWork;
import com.wellerix.cmf.command.flow.work.SetConfigCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ResourceManagementParams;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.yarn.YarnParams;
import com.wellerix.cmf.service.yarn.YarnServiceHandler;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.common.HaUtils;
import com.wellerix.server.common.Util;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Adds the Llama RM roles to an Impala instance, while enabling the RM
 * service-wide setting.
 */
public class EnableLlamaRMCommand
    extends AbstractEnableLlamaCommand<EnableLlamaRmCmdArgs> {

  /**
   * Role type names: the ResourceManager type whose minimum scheduler memory and vCores are
   * zeroed, the NodeManager base group read for container memory, and the impalad base group whose
   * memory limit is set.
   */
  private static final String RM_RT =
      YarnServiceHandler.RoleNames.RESOURCEMANAGER.name();
  private static final String NM_RT =
      YarnServiceHandler.RoleNames.NODEMANAGER.name();
  private static final String IMPALAD_RT =
      ImpalaServiceHandler.RoleNames.IMPALAD.name();

  /** The name of the command. */
  public static final String COMMAND_NAME = "EnableLlamaRM";

  /** Enum for externalized message keys used by this class. */
  @VisibleForTesting
  static enum RMMessageKeys implements I18nKey {
    /**
     * Each key carries the number of arguments its message expects; only LLAMA_RM_ALREADY_ENABLED
     * takes none, while the others take one service name or a comma-joined list of names.
     */
    LLAMA_RM_ALREADY_ENABLED("message.command.service.impala.enableLlamaRM.llamaRMAlreadyEnabled", 0),
    CONFIGURE_SERVICE_RM("message.command.service.impala.enableLlamaRM.configureServiceRM.name", 1),
    START_RM_DEPENDENTS("message.command.service.impala.enableLlamaRM.startDependentServices.name", 1),
    STOP_RM_DEPENDENTS("message.command.service.impala.enableLlamaRM.stopDependentServices.name", 1);

    private final String key;
    private final int argc;

    private RMMessageKeys(String key, int argc) {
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

  protected EnableLlamaRMCommand(ImpalaServiceHandler sh,
      ServiceDataProvider dataProvider) {
    super(sh, dataProvider);
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_IMPALA_ENABLE_LLAMA_RM;
  }

  @Override
  protected DbService validateArgs(CmfEntityManager em, DbService impala,
      String llama1HostId, String llama2HostId, Long zkId) {
    // The primary Llama host is required here before the parent's checks run; the second host id
    // is not checked in this override.
    if (llama1HostId == null) {
      throw new IllegalArgumentException("Missing argument: hostId for primary Llama role");
    }
    return super.validateArgs(em, impala, llama1HostId, llama2HostId, zkId);
  }

  @Override
  public CmdWork constructWork(DbService impala, EnableLlamaRmCmdArgs args)
      throws CmdNoopException {
    // The YARN lookup and cgroup check run before argument validation, so a cluster whose
    // NodeManager hosts lack cgroups fails before any Llama argument is examined.
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    DbService yarn = HaUtils.findSingletonServiceInCluster(em, impala.getCluster(), "YARN");
    checkHostCgroupsEnabled(yarn);
    // The returned service is later passed to addCreateLlamaSteps as the ZooKeeper dependency for
    // the Llama roles.
    DbService zkDependency =
        validateArgs(em, impala, args.getLlama1HostId(), args.getLlama2HostId(),
            args.getZkIdForAutoFailover());
    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();

    // Both stay null when restart is skipped; the later block reads them only under the same
    // getSkipRestart() guard, so they are never dereferenced while null.
    String dependencyNames = null;
    Set<DbService> dependents = null;

    List<CmdStep> steps = Lists.newArrayList();
    // The stop step is added before every config and role step, so dependents are down while
    // changes are made; with YARN named yarn1 and Impala named impala1 the message argument is
    // "yarn1, impala1".
    if (!args.getSkipRestart()) {
      dependencyNames = Joiner.on(", ").join(yarn.getName(), impala.getName());
      // Running dependents of both services are merged into one set, so a service depending on
      // YARN and Impala is stopped and started once.
      dependents = getRunningDependents(em, shr, yarn, impala);
      if (!dependents.isEmpty()) {
        steps.add(CmdStep.of(
            CommandHelpers.createParallelServicesStopWork(impala.getCluster(), dependents),
            MessageWithArgs.of(RMMessageKeys.STOP_RM_DEPENDENTS, dependencyNames)));
      }
    }

    // addConfigureYarnSteps and addConfigureImpalaSteps each append at most one grouped step, and
    // none when every config already has its target value.
    addConfigureYarnSteps(yarn, steps);
    addConfigureImpalaSteps(impala, yarn, steps);
    addCreateLlamaSteps(em, impala, args.getLlama1HostId(),
        args.getLlama1RoleName(), args.getLlama2HostId(),
        args.getLlama2RoleName(), zkDependency, steps);

    if (!args.getSkipRestart()) {
      // Only the services stopped earlier are started, so services that were not running before
      // stay stopped.
      if (!dependents.isEmpty()) {
        steps.add(CmdStep.of(
            CommandHelpers.createParallelServicesStartWork(impala.getCluster(), dependents),
            MessageWithArgs.of(RMMessageKeys.START_RM_DEPENDENTS, dependencyNames)));
      }

      // Client configuration for the whole cluster is deployed last, after dependents restart, and
      // only when restart is not skipped.
      steps.add(CmdStep.of(ExecClusterCmdWork.of(impala.getCluster(),
          "DeployClusterClientConfig",
          BasicCmdArgs.of()),
          MessageWithArgs.of(MessageKeys.DEPLOY_CLIENT_CONFIG,
              impala.getCluster().getDisplayName())));
    }
    // The steps run one after another in the order they were added.
    return SeqCmdWork.of(steps);
  }

  /**
   * Adds configuration steps that apply to the YARN service: enabling cgroups
   * and always using the Linux container executor, as well as zeroing out the
   * minimum memory and vCores RM configs.
   */
  private void addConfigureYarnSteps(DbService yarn, List<CmdStep> steps) {
    // Steps with no change are dropped: addIgnoreNull skips the null that getServiceConfigStep
    // returns when a service config already matches.
    List<CmdStep> configSteps = Lists.newArrayList();

    Map<String, String> configsMap = yarn.getServiceConfigsMap();

    CollectionUtils.addIgnoreNull(configSteps, getServiceConfigStep(yarn,
        configsMap, YarnParams.YARN_ENABLE_CGROUPS, true));
    CollectionUtils.addIgnoreNull(configSteps, getServiceConfigStep(yarn, configsMap,
        YarnParams.YARN_ENABLE_LINUX_CONTAINER_EXECUTOR_ALWAYS, true));

    // Each work from the blanket helper becomes its own step; an empty list adds nothing.
    configSteps.addAll(getRoleConfigSteps(yarn, RM_RT,
        YarnParams.RM_SCHEDULER_MEMORY_MIN, 0L));
    configSteps.addAll(getRoleConfigSteps(yarn, RM_RT,
        YarnParams.RM_SCHEDULER_VCORES_MIN, 0L));

    // All YARN changes are grouped under one step labeled with YARN's name; an already-configured
    // YARN adds no step at all.
    if (!configSteps.isEmpty()) {
      SeqCmdWork configWork = SeqCmdWork.of(configSteps);
      MessageWithArgs msg = MessageWithArgs.of(RMMessageKeys.CONFIGURE_SERVICE_RM, yarn.getName());
      steps.add(CmdStep.of(configWork, msg));
    }
  }

  /**
   * Adds configuration steps that apply to the Impala service: linking to YARN
   * with YARN_FOR_RM, updating the Impala memory limit to be equal to the
   * YARN Node Manager's container memory limit (if they don't match) and
   * enabling the dynamic_resource_pools_enabled flag.
   */
  private void addConfigureImpalaSteps(DbService impala, DbService yarn,
      List<CmdStep> steps) {
    List<CmdStep> configSteps = Lists.newArrayList();

    // Set YARN_FOR_RM to point to the YARN service.
    CollectionUtils.addIgnoreNull(configSteps, getServiceConfigStep(impala,
        impala.getServiceConfigsMap(), ImpalaParams.YARN_FOR_RM, yarn));

    // Set IMPALAD_MEMORY_LIMIT to be equal to NM_CONTAINER_MEMORY (in bytes).
    DbRoleConfigGroup nmRcg = yarn.getBaseRoleConfigGroup(NM_RT);
    // Only the NodeManager base group is read; its container memory is multiplied by 1048576
    // (2^20) to get bytes, so 8192 becomes 8589934592 before comparison with the impalad limit.
    Long nmCtrMem = extractParamValue(yarn, nmRcg.getConfigsMap(),
        YarnParams.NM_CONTAINER_MEMORY) * 1048576L;

    DbRoleConfigGroup impaladRcg = impala.getBaseRoleConfigGroup(IMPALAD_RT);
    Long impaladMemLimit = extractParamValue(impala, impaladRcg.getConfigsMap(),
        ImpalaParams.IMPALAD_MEMORY_LIMIT);
    // Objects.equal compares the Long values rather than references and treats two nulls as equal;
    // the new limit is written only to the impalad base group.
    if (!Objects.equal(nmCtrMem, impaladMemLimit)) {
      SetConfigCmdWork work = SetConfigCmdWork.forRCG(impaladRcg,
          ImpalaParams.IMPALAD_MEMORY_LIMIT, nmCtrMem, RM_REV_MSG);
      configSteps.add(CmdStep.of(work));
    }

    // Set DYNAMIC_RESOURCE_POOLS_ENABLED to be true.
    CollectionUtils.addIgnoreNull(configSteps, getServiceConfigStep(impala,
        impala.getServiceConfigsMap(), ImpalaParams.DYNAMIC_RESOURCE_POOLS_ENABLED, true));

    // Impala changes are grouped the same way as YARN's, labeled with Impala's name, and skipped
    // when nothing differs.
    if (!configSteps.isEmpty()) {
      SeqCmdWork configWork = SeqCmdWork.of(configSteps);
      MessageWithArgs msg = MessageWithArgs.of(RMMessageKeys.CONFIGURE_SERVICE_RM,
          impala.getName());
      steps.add(CmdStep.of(configWork, msg));
    }
  }

  /**
   * Returns the service configuration step necessary to change the config
   * from its existing value to the provided value, or null if the config
   * already has that value.
   */
  private <T> CmdStep getServiceConfigStep(DbService service,
      Map<String, String> configsMap, ParamSpec<T> ps, T value) {
    // A null current value never counts as a match, so an unset config always gets a set step;
    // with current true and requested true the method returns null.
    T currentValue = extractParamValue(service, configsMap, ps);
    if (currentValue != null && value.equals(currentValue)) {
      return null;
    } else {
      // The change carries the inherited RM_REV_MSG as its message.
      CmdWork work = SetConfigCmdWork.forService(service, ps, value, RM_REV_MSG);
      return CmdStep.of(work);
    }
  }

  /**
   * Returns the role configuration steps necessary to change the config
   * from its existing values to the new value, or an empty list if none.
   */
  private <T> List<CmdStep> getRoleConfigSteps(DbService service, String roleType,
      ParamSpec<T> ps, T value) {
    // The helper decides how many works the role type needs; each is wrapped as an unlabeled step
    // in the same order.
    List<CmdWork> works =
        Util.createBlanketSetConfigCmdWork(service, roleType, ps, value, RM_REV_MSG, true);
    List<CmdStep> steps = Lists.newArrayListWithCapacity(works.size());
    for (CmdWork work : works) {
      steps.add(CmdStep.of(work));
    }
    return steps;
  }

  /**
   * Extracts the paramspec value or throws an IllegalStateException.
   */
  private <T> T extractParamValue(DbService service, Map<String, String> configsMap,
      ParamSpec<T> ps) {
    try {
      // Parsing uses the service's version; a ParamParseException becomes an unchecked
      // IllegalStateException, and no shown caller catches it, so constructWork aborts.
      return ps.extractFromStringMap(configsMap, service.getServiceVersion());
    } catch (ParamParseException e) {
      throw new IllegalStateException("Unable to obtain value of " + ps.getDisplayName(), e);
    }
  }

  @VisibleForTesting
  Set<DbService> getRunningDependents(CmfEntityManager em, ServiceHandlerRegistry shr,
      DbService yarn, DbService impala) {
    // Dependents of each service are fetched separately and unioned into a HashSet, which drops
    // duplicates and keeps no order.
    List<DbService> yarnDeps = HaUtils.getRunningDependents(yarn, em, shr, false);
    List<DbService> impalaDeps = HaUtils.getRunningDependents(impala, em, shr, false);
    Set<DbService> bothDeps = Sets.newHashSet(yarnDeps);
    bothDeps.addAll(impalaDeps);
    return bothDeps;
  }

  /**
   * Throws IllegalStateException if Cgroups is not enabled on all hosts with
   * YARN NodeManager roles.
   */
  private void checkHostCgroupsEnabled(DbService yarn) {
    // The check reads each NodeManager's host configs, not role configs; a service with no
    // NodeManager roles passes, and the first failing host aborts the loop.
    Set<DbRole> nodeManagers =
        yarn.getRolesWithType(YarnServiceHandler.RoleNames.NODEMANAGER.name());
    BooleanParamSpec cgEnabled = ResourceManagementParams.ENABLED;
    for (DbRole nm : nodeManagers) {
      Map<String, String> hostConfigsMap = nm.getHost().getConfigsMap();
      // The IllegalStateException thrown inside the try is not a ParamParseException, so it passes
      // through the catch unchanged; only parse failures get the second message.
      try {
        // Host configs are parsed without a service version, unlike the service and role configs
        // elsewhere in this class.
        if (!cgEnabled.extractFromStringMapNoVersion(hostConfigsMap)) {
          throw new IllegalStateException("Cgroups must be enabled on hosts " +
              "with YARN NodeManager roles before Llama Resource Management " +
              "can be enabled");
        }
      } catch (ParamParseException e) {
        throw new IllegalStateException("Unable to determine if Cgroups is " +
            "enabled on cluster hosts", e);
      }
    }
  }

  @Override
  protected String getMsgKeyInfix() {
    // The infix matches the segment embedded in every RMMessageKeys key.
    return "service.impala.enableLlamaRM";
  }

  @Override
  protected MessageWithArgs checkAvailabilityImpl(DbService impala) {
    // A non-null message means the command is unavailable and gives the reason; any existing Llama
    // role blocks it before YARN presence is checked.
    if (!CollectionUtils.isEmpty(sh.getLlamaRoles(impala))) {
      return MessageWithArgs.of(RMMessageKeys.LLAMA_RM_ALREADY_ENABLED);
    }

    // Make sure there is a YARN service
    MessageWithArgs yarnAvailMsg = HaUtils.checkServicePresentInCluster(impala.getCluster(), "YARN");
    if (yarnAvailMsg != null) {
      return yarnAvailMsg;
    }

    return null;
  }

  @Override
  public boolean isInternal() {
    return true;
  }

  @Override
  public CommandPurpose getPurpose() { return CommandPurpose.IMPALA_ENABLE_LLAMA_RM; }
}
