/*
 * Builds and runs the multi-step work that turns a cluster template into a live cluster: validate
 * hosts and create the cluster, optionally register repositories, deploy parcels, wait for
 * activation, apply host templates, run auto-configuration, overlay the template's own configs,
 * optionally enable Kerberos, then submit First Run and Start. The whole plan is built up front in
 * a sequence; each entry either runs a WorkStep enum constant with a fresh handler or is a wrapper
 * that builds its delegate command only when it runs, after looking the cluster up by name. Every
 * entry carries the same import context as a JSON property, and its merge strategy ties two steps
 * together: auto-config snapshots configs before the rules run and the override step snapshots
 * them after, then merges. The cluster-creation step must succeed before any wrapper runs, because
 * each wrapper fails its state check when the named cluster is missing.
 */
package com.wellerix.cmf.command;

import com.wellerix.api.dao.impl.DaoImplUtils;
import com.wellerix.api.dao.impl.ScmDAOFactory;
import com.wellerix.cmf.cluster.EnableKerberosCmdArgs;
import com.wellerix.cmf.command.flow.AbstractCmdWork;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputType;
import com.wellerix.cmf.command.flow.WorkOutputs;
import com.wellerix.cmf.command.flow.work.ExecClusterCmdWork;
import com.wellerix.cmf.command.flow.work.ExecGlobalCmdWork;
import com.wellerix.cmf.command.flow.work.ScatterCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbNull;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractGlobalCmdWorkCommand;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.RoleConfigGroupUtils;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.upgrade.DeployParcelsCmdArgs;
import com.wellerix.cmf.service.upgrade.UpgradedHeartbeatWaitCmdWork;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.parcel.ProductVersion;
import com.wellerix.server.cmf.OperationsManager;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Internal command that is offered for every target. The plan comes entirely from the import
 * context in the arguments.
 */
public class ClusterTemplateImportCommand
    extends AbstractGlobalCmdWorkCommand<ClusterTemplateImportArgs> {

  public static final String COMMAND_NAME = "ClusterTemplateImport";
  private static final String MSG_INFIX = "cluster.importClusterTemplate";
  private static final String MSG_PREFIX = "message.command." + MSG_INFIX;

  /**
   * 300 * 1000 = 300,000 ms, i.e. five minutes; this is the timeout given to each per-product
   * heartbeat wait step in WaitForActivateCmdWorkWrapper.
   */
  private static final int WAIT_FOR_PARCEL_ACTIVATE_TIMEOUT_MS = 300 * 1000;

  /**
   * Message keys are MSG_PREFIX plus the suffix, e.g. ADD_REPOS gives
   * "message.command.cluster.importClusterTemplate.addRepos". numArgs states how many arguments
   * the message takes: ADD_REPOS takes none, the rest take one (the cluster name, or the
   * comma-joined host list for HOSTS_BELONG_TO_ANOTHER_CLUSTER).
   */
  public static enum I18nKeys implements I18nKey {
    CREATING_CLUSTER(".creatingCluster", 1),
    ADD_REPOS(".addRepos", 0),
    APPLY_HOST_TEMPLATES(".applyHostsTemplates", 1),
    EXECUTING_AUTO_CONFIG(".executingAutoConfig", 1),
    OVERRIDING_USER_CONFIG(".overridingUserConfigs", 1),
    DEPLOY_PARCELS(".deployParcels", 1),
    ENABLE_KERBEROS(".enableKerberos", 1),
    FIRST_RUN(".submitFirstRun", 1),
    START_ALL_SERVICES(".startAllServices", 1),
    HOSTS_BELONG_TO_ANOTHER_CLUSTER(".hostsBelongToAnotherCluster", 1),
    WAIT_FOR_ACTIVATE(".waitForActivate", 1);

    private final String suffix;
    private final int numArgs;

    private I18nKeys(String suffix, int numArgs) {
      this.suffix = suffix;
      this.numArgs = numArgs;
    }

    @Override
    public String getKey() {
      return MSG_PREFIX + suffix;
    }

    @Override
    public int getNumArgs() {
      return this.numArgs;
    }
  }

  public ClusterTemplateImportCommand(ServiceDataProvider sdp) {
    super(sdp);
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_CLUSTER_IMPORT_TEMPLATE;
  }

  @Override
  protected String getMsgKeyInfix() {
    return MSG_INFIX;
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public DbCommand prepareForRetry(DbCommand cmd, boolean dryRun) {
    // Retry of the command as a whole goes through advancedRetry; what each individual step turns
    // into on retry is decided by the retry methods of the work classes below.
    return advancedRetry(cmd, dryRun);
  }

  @Override
  public boolean isInternal() {
    return true;
  }

  @Override
  public boolean isAvailable(DbNull target) {
    return true;
  }

  @Override
  public CmdWork constructWork(DbNull target, ClusterTemplateImportArgs args) throws CmdNoopException {
    // The target is ignored; the returned work is the ordered sequence built by
    // WorkStep.getWorkSteps from the import context.
    return WorkStep.getWorkSteps(args.getImportContext());
  }

  /**
   * Runs a single import work step.
   */
  static class CmdWorkStep extends AbstractCmdWork {

    /**
     * Both fields are JSON creator properties, so a persisted step can be rebuilt with the same
     * context and enum constant.
     */
    private final ClusterTemplateImportContext importCtx;
    private final WorkStep workStep;

    @JsonCreator
    CmdWorkStep(
        @JsonProperty("importCtx") ClusterTemplateImportContext ctx,
        @JsonProperty("workStep") WorkStep workStep) {
      this.importCtx = ctx;
      this.workStep = workStep;
    }

    @Override
    public WorkOutput doWork(CmdWorkCtx ctx) {
      // Dispatches to the enum constant, which gets a newly built handler on every execution.
      return workStep.execute(ctx, importCtx);
    }

    @Override
    public MessageWithArgs getDescription(CmdWorkCtx ctx) {
      return workStep.getDescription(ctx, importCtx);
    }

    /**
     * Nothing to do here: each enum step does all its writes inside doWork.
     */
    @Override
    public void onFinish(WorkOutput output, CmdWorkCtx ctx) {

    }

    @Override
    public CmdWork retry(CmdWorkCtx ctx, boolean dryRun) {
      // A retried step is a fresh instance with the same context and constant, so its
      // internalExecute runs again in full.
      return new CmdWorkStep(importCtx, workStep);
    }
  }

  /**
   * Enum of the steps/work that need to be performed in cluster import.
   */
  private enum WorkStep {
    CREATE_CLUSTER {
      @Override
      MessageWithArgs getDescription(CmdWorkCtx ctx, ClusterTemplateImportContext importCtx) {
        return MessageWithArgs.of(I18nKeys.CREATING_CLUSTER, importCtx.template.getInstantiator().getClusterName());
      }

      @Override
      WorkOutput internalExecute(CmdWorkCtx ctx, ClusterTemplateImportContext importCtx, ClusterTemplateImportHandler handler) {
        // Host validation comes first; if any host belongs to another cluster the step fails with
        // the names joined by commas (e.g. "h1,h2") and no cluster is created.
        List<String> invalidHosts = handler.validateHosts(importCtx, ctx.getCmfEM());
        if (!invalidHosts.isEmpty()) {
          return WorkOutputs.failure(ctx.getCommandId(),
              I18nKeys.HOSTS_BELONG_TO_ANOTHER_CLUSTER.getKey(), Joiner.on(',').join(invalidHosts));
        }
        // The cluster is created here, before updating hosts and tags; every later step and
        // wrapper finds the cluster by the instantiator's cluster name.
        handler.createCluster(importCtx, ctx.getCmfEM(), ctx.getServiceDataProvider());
        handler.updateHosts(importCtx, ctx.getCmfEM());
        handler.populateClusterTags(importCtx, ctx.getCmfEM(), ctx.getServiceDataProvider());
        // DelayedSuccess keeps this step in wait for one update and then reports success with the
        // step's description.
        return new DelayedSuccess(getDescription(ctx, importCtx));
      }
    },
    ADD_REPOSITORIES {
      @Override
      MessageWithArgs getDescription(CmdWorkCtx ctx, ClusterTemplateImportContext importCtx) {
        return MessageWithArgs.of(I18nKeys.ADD_REPOS);
      }

      @Override
      WorkOutput internalExecute(CmdWorkCtx ctx, ClusterTemplateImportContext importCtx, ClusterTemplateImportHandler handler) {
        // Repository URLs are registered here, and the step's outcome is the SyncRepos work output
        // returned next.
        handler.registerRepoUrls(importCtx, ctx.getCmfEM());
        return new SyncRepos();
      }
    },
    APPLY_HOST_TEMPLATES {
      @Override
      MessageWithArgs getDescription(CmdWorkCtx ctx, ClusterTemplateImportContext importCtx) {
        return MessageWithArgs.of(I18nKeys.APPLY_HOST_TEMPLATES,
            importCtx.template.getInstantiator().getClusterName());
      }

      @Override
      WorkOutput internalExecute(CmdWorkCtx ctx, ClusterTemplateImportContext importCtx, ClusterTemplateImportHandler handler) {
        ServiceDataProvider sdp = ctx.getServiceDataProvider();
        OperationsManager om = sdp.getOperationsManager();
        CmfEntityManager em = ctx.getCmfEM();
        // Config work is begun with a description naming the cluster before any configuration is
        // changed in this step.
        om.beginConfigWork(em,
            "Importing cluster template for cluster - Creating services and applying host template " +
                importCtx.template.getInstantiator().getClusterName());
        // Order within the step: management service first, then host templates, then service
        // configs from the template with the ALL selection.
        handler.updateManagementService(importCtx, ctx.getCmfEM());
        handler.applyHostTemplates(importCtx, em);
        handler.updateServiceConfigs(importCtx, ClusterTemplateImportHandler.ALL, em);
        return new DelayedSuccess(getDescription(ctx, importCtx));
      }
    },
    PERFORM_AUTO_CONFIG {
      @Override
      MessageWithArgs getDescription(CmdWorkCtx ctx, ClusterTemplateImportContext importCtx) {
        return MessageWithArgs.of(I18nKeys.EXECUTING_AUTO_CONFIG,
            importCtx.template.getInstantiator().getClusterName());
      }

      @Override
      WorkOutput internalExecute(CmdWorkCtx ctx, ClusterTemplateImportContext importCtx, ClusterTemplateImportHandler handler) {
        ServiceDataProvider sdp = ctx.getServiceDataProvider();
        OperationsManager om = sdp.getOperationsManager();
        CmfEntityManager em = ctx.getCmfEM();

        om.beginConfigWork(
            em, "Importing cluster template for cluster - Performing auto config "
                + importCtx.template.getInstantiator().getClusterName(), false);
        // The cluster is looked up by name because only the import context, not the entity, is
        // carried between steps.
        DbCluster cluster = em.findClusterByName(importCtx.template.getInstantiator().getClusterName());

        // The pre-auto-config snapshot must be taken before roles are moved and rules run;
        // OVERRIDE_USER_CONFIGS later saves the post-rule configs into the same mergeStrategy and
        // merges the two.
        importCtx.mergeStrategy.saveCurrentConfigs(em.findServicesInCluster(cluster));

        // Roles are moved into base groups first because the rule run below skips non-base role
        // config groups; roles left in other groups would otherwise get no auto-configured values.
        moveRolesToBaseRcg(em, cluster);

        // Run the autoconfig rules and update the necessary configs, skipping
        // configurations of non-base role config groups.
        new DaoImplUtils(sdp, om, sdp.getServiceHandlerRegistry())
            .runConfigurationRulesSkipNonBase(em, cluster);
        return new DelayedSuccess(getDescription(ctx, importCtx));
      }

      // For each service, builds a map from role type to that type's base group, then moves every
      // role of every non-base group into the matching base group. Collectors.toMap throws if two
      // base groups share a role type, and checkNotNull throws if a non-base group's role type has
      // no base group. Example: roles r1, r2 in non-base "hdfs-DATANODE-1" both end up in the base
      // DATANODE group, leaving the non-base group empty.
      private void moveRolesToBaseRcg(CmfEntityManager em, DbCluster cluster) {
        for (DbService service : em.findServicesInCluster(cluster)) {
          Set<DbRoleConfigGroup> rcgs = service.getRoleConfigGroups();

          Map<String,DbRoleConfigGroup> baseRcgMap = rcgs.stream()
              .filter(rcg -> rcg.isBase())
              .collect(Collectors.toMap(DbRoleConfigGroup::getRoleType, rcg -> rcg));

          for (DbRoleConfigGroup rcg : rcgs) {
            if (rcg.isBase()) {
              continue;
            }
            DbRoleConfigGroup baseRcg = Preconditions.checkNotNull(baseRcgMap.get(rcg.getRoleType()));
            // Iterates over an immutable copy because removeRole changes the group's role set
            // during the loop.
            for (DbRole role : ImmutableSet.copyOf(rcg.getRoles())) {
              role.getRoleConfigGroup().removeRole(role);
              baseRcg.addRole(role);
            }
          }
        }
      }
    },
    OVERRIDE_USER_CONFIGS {
      @Override
      MessageWithArgs getDescription(CmdWorkCtx ctx, ClusterTemplateImportContext importCtx) {
        return MessageWithArgs.of(I18nKeys.OVERRIDING_USER_CONFIG,
            importCtx.template.getInstantiator().getClusterName());
      }

      @Override
      WorkOutput internalExecute(CmdWorkCtx ctx, ClusterTemplateImportContext importCtx, ClusterTemplateImportHandler handler) {
        ServiceDataProvider sdp = ctx.getServiceDataProvider();
        OperationsManager om = sdp.getOperationsManager();
        CmfEntityManager em = ctx.getCmfEM();

        // Config work is begun for the override phase; the cluster is then looked up again by
        // name.
        om.beginConfigWork(
            em, "Importing cluster template for cluster - Overriding configs from the cluster template "
                + importCtx.template.getInstantiator().getClusterName(), false);

        DbCluster cluster = em.findClusterByName(importCtx.template.getInstantiator().getClusterName());
        // Data context connector services are left out of the merge.
        List<DbService> services = em.findServicesInCluster(cluster).stream()
            .filter(s -> !s.getServiceType().equals("DATA_CONTEXT_CONNECTOR"))
            .collect(Collectors.toList());

        // Captures configs as they stand after auto-config; together with the earlier
        // saveCurrentConfigs snapshot this gives the strategy both states of the filtered
        // services.
        importCtx.mergeStrategy.saveNewConfigs(services);

        // Apply the merge strategy, then remove role config groups left without roles.
        FunctionsImpl functions =
            new FunctionsImpl(ctx.getCmfEM(), ctx.getServiceDataProvider(), services);
        // Merge must run before removeEmptyRcgs, since merging moves roles between groups and can
        // leave groups empty.
        importCtx.mergeStrategy.merge(functions);
        importCtx.mergeStrategy.removeEmptyRcgs(functions);

        // After the merge, only the override subset of the template's service configs is applied.
        handler.updateServiceConfigs(importCtx, ClusterTemplateImportHandler.OVERRIDE_ONLY, em);
        return new DelayedSuccess(getDescription(ctx, importCtx));
      }
    };

    /**
     * Returns the localized description for the step, used both for progress display and as the
     * DelayedSuccess message.
     */
    abstract MessageWithArgs getDescription(CmdWorkCtx ctx, ClusterTemplateImportContext importCtx);

    /**
     * Does the step's work with a handler created in execute; returns the step's outcome.
     */
    abstract WorkOutput internalExecute(
        CmdWorkCtx ctx, ClusterTemplateImportContext importCtx, ClusterTemplateImportHandler handler);

    final WorkOutput execute(CmdWorkCtx ctx, ClusterTemplateImportContext importCtx) {
      return internalExecute(ctx, importCtx,
          new ClusterTemplateImportHandler(ScmDAOFactory.getSingleton()));
    }

    /**
     * Assembles the steps in fixed order. Example: a template with no repositories, no products
     * and no Kerberos section gives 7 steps (create, deploy parcels, apply host templates,
     * auto-config, override, First Run, Start); with everything present there are 10. Repositories
     * are only added when the context flag is set and the template lists some.
     */
    static CmdWork getWorkSteps(ClusterTemplateImportContext importCtx) {
      List<CmdStep> result = Lists.newArrayList();
      result.add(CmdStep.of(new CmdWorkStep(importCtx, CREATE_CLUSTER)));
      if (importCtx.addRepositories && !importCtx.template.getRepositories().isEmpty()) {
        result.add(CmdStep.of(new CmdWorkStep(importCtx, ADD_REPOSITORIES)));
      }
      // Deploy parcels is always included, even when the template lists no products, in which case
      // it is given an empty product array.
      result.add(CmdStep.of(new DeployParcelsCmdWorkWrapper(importCtx)));
      if (!importCtx.template.getProducts().isEmpty()) {
        // Waiting for activation is only planned when products are listed, and even then it is
        // skipped at run time unless one of them is "CDH".
        result.add(CmdStep.of(new ClusterTemplateImportCommand.WaitForActivateCmdWorkWrapper(importCtx)));
      }
      result.add(CmdStep.of(new CmdWorkStep(importCtx, APPLY_HOST_TEMPLATES)));
      result.add(CmdStep.of(new CmdWorkStep(importCtx, PERFORM_AUTO_CONFIG)));
      result.add(CmdStep.of(new CmdWorkStep(importCtx, OVERRIDE_USER_CONFIGS)));
      // Kerberos is planned only when the instantiator has an enableKerberos section; the wrapper
      // checks this again when it runs.
      if (importCtx.template.getInstantiator().getEnableKerberos() != null) {
        result.add(CmdStep.of(new EnableKerberosCmdWorkWrapper(importCtx)));
      }
      result.add(CmdStep.of(new SubmitFirstRunCmdWorkWrapper(importCtx)));
      result.add(CmdStep.of(new SubmitStartAllServicesCmdWorkWrapper(importCtx)));

      return SeqCmdWork.of(result);
    }
  }

  /**
   * Pass-through work used for retries of the lazy wrappers: it holds an already-built delegate,
   * so a retry reruns that delegate's own retry instead of calling getDel again. Field-only JSON
   * detection makes the delegate itself the persisted state.
   */
  @JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE,
      fieldVisibility = JsonAutoDetect.Visibility.ANY)
  static class WrapperCmdWork extends AbstractCmdWork {
    private final CmdWork del;

    @JsonCreator
    WrapperCmdWork(@JsonProperty("del") CmdWork del) {
      // A null delegate is rejected at construction, so every later method can call del directly.
      Preconditions.checkArgument(del != null);
      this.del = del;
    }

    @Override
    public WorkOutput doWork(CmdWorkCtx ctx) {
      return del.doWork(ctx);
    }

    @Override
    public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
      Preconditions.checkState(del != null);
      del.onFinish(output, ctx);
    }

    @Override
    public CmdWork retry(CmdWorkCtx ctx, boolean dryRun) {
      return new WrapperCmdWork(del.retry(ctx, dryRun));
    }

    @Override
    public MessageWithArgs getDescription(CmdWorkCtx ctx) {
      return del.getDescription(ctx);
    }
  }

  /**
   * Base for steps whose delegate command can only be built at run time, since it needs the
   * cluster that CREATE_CLUSTER creates after the plan is built. The delegate is stored in a field
   * after doWork so onFinish and retry can use it; field-only JSON detection lets it be persisted
   * with the context.
   */
  @JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE,
      fieldVisibility = JsonAutoDetect.Visibility.ANY)
  static abstract class AbstractCmdWorkWrapper extends AbstractCmdWork {

    AbstractCmdWorkWrapper(ClusterTemplateImportContext importCtx) {
      this.importCtx = importCtx;
    }

    private CmdWork del;
    final ClusterTemplateImportContext importCtx;

    @Override
    public WorkOutput doWork(CmdWorkCtx ctx) {
      // getDel is called on every doWork; a null result means the step has nothing to do and
      // reports success with "Skipped".
      del = getDel(ctx);
      if (del == null) {
        return WorkOutputs.success("Skipped");
      }
      return del.doWork(ctx);
    }

    @Override
    public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
      // After a skipped step del is null, so there is no delegate to notify for that step.
      if (del == null) {
        return;
      }
      del.onFinish(output, ctx);
    }

    @Override
    public CmdWork retry(CmdWorkCtx ctx, boolean dryRun) {
      // If the step was skipped or never ran, it retries as itself so getDel is evaluated again;
      // otherwise the delegate's retry is wrapped so the retried delegate runs without rebuilding.
      if (del == null) {
        return this;
      }
      return new WrapperCmdWork(del.retry(ctx, dryRun));
    }

    /**
     * Builds the delegate work from the current context, or returns null to skip the step.
     */
    protected abstract CmdWork getDel(CmdWorkCtx ctx);
  }

  static class DeployParcelsCmdWorkWrapper extends AbstractCmdWorkWrapper {

    @JsonCreator
    public DeployParcelsCmdWorkWrapper(
        @JsonProperty("importCtx") ClusterTemplateImportContext importCtx) {
      super(importCtx);
    }

    @Override
    public MessageWithArgs getDescription(CmdWorkCtx ctx) {
      return MessageWithArgs.of(I18nKeys.DEPLOY_PARCELS, importCtx.template.getInstantiator().getClusterName());
    }

    @Override
    protected CmdWork getDel(CmdWorkCtx ctx) {
      // Each wrapper resolves the cluster by name and fails its state check if the
      // cluster-creation step has not created it.
      DbCluster cluster =
          ctx.getCmfEM().findClusterByName(importCtx.template.getInstantiator().getClusterName());
      Preconditions.checkState(cluster != null);

      // Runs the cluster command "DeployParcels" with every product version listed in the
      // template.
      return ExecClusterCmdWork.of(cluster,
          "DeployParcels",
          DeployParcelsCmdArgs.of(importCtx.template.getProducts().toArray(new ProductVersion[0])));
    }
  }

  static class WaitForActivateCmdWorkWrapper extends AbstractCmdWorkWrapper {

    @JsonCreator
    public WaitForActivateCmdWorkWrapper(
        @JsonProperty("importCtx") ClusterTemplateImportContext importCtx) {
      super(importCtx);
    }

    @Override
    public MessageWithArgs getDescription(CmdWorkCtx ctx) {
      return MessageWithArgs.of(I18nKeys.WAIT_FOR_ACTIVATE, importCtx.template.getInstantiator().getClusterName());
    }

    @Override
    protected CmdWork getDel(CmdWorkCtx ctx) {
      DbCluster cluster =
          ctx.getCmfEM().findClusterByName(importCtx.template.getInstantiator().getClusterName());
      Preconditions.checkState(cluster != null);
      ctx.getServiceDataProvider();

      List<CmdStep> steps = Lists.newArrayList();
      // Only products whose name equals "CDH" get a wait step. Example: products CDH and one other
      // give one step; products without CDH give none.
      for (ProductVersion p : importCtx.template.getProducts()) {
        if (p.product.equals("CDH")) {
          // Each wait is a first-run heartbeat wait for the release parsed from the product name
          // and version, bounded by the five-minute timeout.
          steps.add(CmdStep.of(UpgradedHeartbeatWaitCmdWork.ofFirstRun(cluster, Release.parse(p.product, p.version), true), null, false, WAIT_FOR_PARCEL_ACTIVATE_TIMEOUT_MS));
        }
      }

      // Returns null when no step was built, which makes the wrapper report "Skipped"; otherwise
      // the wait steps are run as a scatter.
      CmdWork scatter = null;
      if (!steps.isEmpty()) {
        scatter = ScatterCmdWork.ofSteps(steps);
      }

      return scatter;
    }
  }

  static class EnableKerberosCmdWorkWrapper extends AbstractCmdWorkWrapper {

    @JsonCreator
    public EnableKerberosCmdWorkWrapper(
        @JsonProperty("importCtx") ClusterTemplateImportContext importCtx) {
      super(importCtx);
    }

    @Override
    public MessageWithArgs getDescription(CmdWorkCtx ctx) {
      return MessageWithArgs.of(I18nKeys.ENABLE_KERBEROS, importCtx.template.getInstantiator().getClusterName());
    }

    @Override
    protected CmdWork getDel(CmdWorkCtx ctx) {
      DbCluster cluster =
          ctx.getCmfEM().findClusterByName(importCtx.template.getInstantiator().getClusterName());
      Preconditions.checkState(cluster != null);

      // The plan only adds this wrapper when this section is non-null; the check here guards
      // against a context that no longer has it.
      ClusterTemplateInstantiator.EnableKerberos enableKerberos = importCtx.template.getInstantiator().getEnableKerberos();
      Preconditions.checkState(enableKerberos != null);
      EnableKerberosCmdArgs cmdArgs = new EnableKerberosCmdArgs();
      cmdArgs.setDatanodeTranceiverPort(enableKerberos.getDatanodeTranceiverPort());
      cmdArgs.setDatanodeWebPort(enableKerberos.getDatanodeWebPort());
      // Client config deployment and stopping or starting the cluster are all turned off; the
      // cluster is started by the Start step later in the plan.
      cmdArgs.setDeployClusterCC(false);
      cmdArgs.setStartClusterAfter(false);
      cmdArgs.setStopClusterBefore(false);

      return ExecClusterCmdWork.of(cluster, "EnableKerberos", cmdArgs);
    }
  }

  static class SubmitFirstRunCmdWorkWrapper extends AbstractCmdWorkWrapper {

    @JsonCreator
    public SubmitFirstRunCmdWorkWrapper(
        @JsonProperty("importCtx") ClusterTemplateImportContext importCtx) {
      super(importCtx);
    }

    @Override
    public MessageWithArgs getDescription(CmdWorkCtx ctx) {
      return MessageWithArgs.of(I18nKeys.FIRST_RUN, importCtx.template.getInstantiator().getClusterName());
    }

    @Override
    protected CmdWork getDel(CmdWorkCtx ctx) {
      DbCluster cluster =
          ctx.getCmfEM().findClusterByName(importCtx.template.getInstantiator().getClusterName());
      Preconditions.checkState(cluster != null);
      // Submits the global "First Run" command with the names of the services that support
      // initialization.
      return ExecGlobalCmdWork.of("First Run",
          BasicCmdArgs.of(getServices(ctx.getServiceDataProvider(), ctx.getCmfEM(), cluster)));
    }

    /**
     * Returns service names in dependency order as given by DependencyUtils, keeping only services
     * whose handler reports supportsInit; an empty cluster gives an empty list.
     */
    protected List<String> getServices(ServiceDataProvider sdp,
        CmfEntityManager em,
        DbCluster cluster) {
      List<String> serviceNames = Lists.newArrayList();
      List<DbService> orderedServices = DependencyUtils.getDependencyOrderedServices(em.findServicesInCluster(cluster), sdp.getServiceHandlerRegistry(), em);
      for (DbService service : orderedServices) {
        if (sdp.getServiceHandlerRegistry().get(service).supportsInit()) {
          serviceNames.add(service.getName());
        }
      }
      return serviceNames;
    }
  }

  static class SubmitStartAllServicesCmdWorkWrapper extends AbstractCmdWorkWrapper {

    @JsonCreator
    public SubmitStartAllServicesCmdWorkWrapper(
        @JsonProperty("importCtx") ClusterTemplateImportContext importCtx) {
      super(importCtx);
    }

    @Override
    public MessageWithArgs getDescription(CmdWorkCtx ctx) {
      return MessageWithArgs.of(I18nKeys.START_ALL_SERVICES, importCtx.template.getInstantiator().getClusterName());
    }

    @Override
    protected CmdWork getDel(CmdWorkCtx ctx) {
      DbCluster cluster =
          ctx.getCmfEM().findClusterByName(importCtx.template.getInstantiator().getClusterName());
      Preconditions.checkState(cluster != null);
      // Runs the cluster command "Start" with empty basic arguments and the extra flag set to
      // true.
      return ExecClusterCmdWork.of(cluster, "Start", BasicCmdArgs.of(), true);
    }
  }

  /**
   * Work output that stays in wait once and then reports success with the given message.
   */
  static class DelayedSuccess implements WorkOutput {
    final MessageWithArgs successMsg;

    @JsonCreator
    public DelayedSuccess(@JsonProperty("successMsg") MessageWithArgs successMsg) {
      this.successMsg = successMsg;
    }

    @Override
    public WorkOutputType getType() {
      throw new IllegalStateException();
    }

    @Override
    public MessageWithArgs getMessage() {
      return successMsg;
    }

    @Override
    public boolean inWait() {
      return true;
    }

    @Override
    public WorkOutput update(CmdWorkCtx ctx) {
      return WorkOutputs.success(successMsg.messageId, successMsg.args);
    }

    @Override
    public boolean onAbort(CmdWorkCtx ctx) {
      // Returns false on abort; there is no running work to stop.
      return false;
    }
  }

  /**
   * Callbacks the config merge strategy uses to change role config groups, roles and configs
   * through the OperationsManager. Groups are cached by name at construction, and groups created
   * later are added to the cache and the known-name set so later lookups and generated names stay
   * consistent.
   */
  static class FunctionsImpl implements ClusterTemplateConfigMergeStrategy.Functions {
    protected final Map<ClusterTemplateConfigMergeStrategy.RcgName, DbRoleConfigGroup> rcgCache;
    protected final Set<String> knownNames;
    protected final CmfEntityManager em;
    protected final Collection<DbService> services;
    protected final OperationsManager om;
    ServiceHandlerRegistry shr;

    FunctionsImpl(CmfEntityManager em, ServiceDataProvider sdr, Collection<DbService> services) {
      this.shr = sdr.getServiceHandlerRegistry();
      this.om = sdr.getOperationsManager();
      this.em = em;
      this.services = Collections.unmodifiableCollection(services);
      // Map each existing role config group by its name
      Map<ClusterTemplateConfigMergeStrategy.RcgName, DbRoleConfigGroup> temp = Maps.newHashMap();
      for (DbService service : services) {
        for (DbRoleConfigGroup rcg : service.getRoleConfigGroups()) {
          // Groups are keyed by name alone, so a later group with the same name replaces the
          // earlier entry in the cache.
          temp.put(new ClusterTemplateConfigMergeStrategy.RcgName(rcg.getName()), rcg);
        }
      }
      this.rcgCache = temp;

      // Names of the existing role config groups, so that new groups get unique names
      knownNames = Sets.newHashSet(Collections2.transform(rcgCache.values(), new Function<DbRoleConfigGroup, String>() {
        @Override
        public String apply(DbRoleConfigGroup input) {
          return input.getName();
        }
      }));
    }

    @Override
    public void changeRoleRcg(ClusterTemplateConfigMergeStrategy.RoleName roleName,
        ClusterTemplateConfigMergeStrategy.RcgName rcgName) {
      // Moving into a base group is done directly on the group entities; moving into a non-base
      // group goes through changeRoleRcg, which uses the OperationsManager.
      DbRole role = em.findRoleByName(roleName.name);
      DbRoleConfigGroup group = findRcg(rcgName);
      if (group.isBase()) {
        role.getRoleConfigGroup().removeRole(role);
        group.addRole(role);
      } else {
        changeRoleRcg(role, group);
      }
    }

    @Override
    public void addConfig(ClusterTemplateConfigMergeStrategy.RcgName rcgName, ClusterTemplateConfigMergeStrategy.ConfigCopy configCopy) {
      DbRoleConfigGroup group = findRcg(rcgName);
      Preconditions.checkArgument(group != null);
      DbConfig config = group.getConfig(configCopy.attr);
      // An existing config is updated in place only when its scope is ROLE_CONFIG_GROUP; if it is
      // absent or has another scope, a new group-level config is created. Either way the update
      // context is set and the config is written through setConfig.
      if (config != null && config.getConfigScope() == Enums.ConfigScope.ROLE_CONFIG_GROUP) {
        config.setValue(configCopy.value);
        config.setUpdateContext(configCopy.context);
      } else {
        config = new DbConfig(group.getService(), group, configCopy.attr, configCopy.value);
        config.setUpdateContext(configCopy.context);
      }
      setConfig(config);
    }


    @Override
    public ClusterTemplateConfigMergeStrategy.RcgName insertRcgSimillarTo(ClusterTemplateConfigMergeStrategy.RcgName rcgName) {
      DbRoleConfigGroup group = findRcg(rcgName);
      Preconditions.checkArgument(group != null);
      // A copy of a base group is named "<service>-<roleType>", e.g. "hdfs1-DATANODE"; a copy of a
      // non-base group starts from that group's name. figureOutName then makes the name unique.
      String name = figureOutName(group.isBase()
          ? group.getService().getName() + "-" + group.getRoleType()
          : rcgName.name);
      DbRoleConfigGroup newRcg = createRcg(group, name);
      ClusterTemplateConfigMergeStrategy.RcgName result = new ClusterTemplateConfigMergeStrategy.RcgName(newRcg.getName());
      // The new group is cached under its actual name so later calls from the strategy can find
      // it.
      rcgCache.put(result, newRcg);
      knownNames.add(newRcg.getName());
      return result;
    }

    @Override
    public void removeIfNoRoles(ClusterTemplateConfigMergeStrategy.RcgName rcgName) {
      // Unknown names are ignored, and base groups are never deleted even when they have no roles.
      DbRoleConfigGroup group = findRcg(rcgName);
      if (group == null) return;
      if (!group.isBase() && group.getRoles().isEmpty()) {
        om.deleteRoleConfigGroup(em, group);
      }
    }

    DbRoleConfigGroup findRcg(ClusterTemplateConfigMergeStrategy.RcgName rcgName) {
      return rcgCache.get(rcgName);
    }

    /**
     * Reserves and returns a name not yet in knownNames by appending -1, -2, ... to the prefix.
     * Example: with "hdfs1-DATANODE" and "hdfs1-DATANODE-1" taken, it returns and records
     * "hdfs1-DATANODE-2". Calling it always adds the returned name to knownNames.
     */
    String figureOutName(String prefix) {
      String result = prefix;
      int counter = 1;
      // Set.add() will return false if it wasn't inserted because the element is already present i.e. if we
      // still need to come up with a new name
      while (!knownNames.add(result)) result = Joiner.on('-').join(prefix, counter++);
      return result;

    }

    @Override
    public Collection<DbService> getAllServices() {
      return services;
    }

    @Override
    public void moveConfigsAndRoles(DbRoleConfigGroup source, DbRoleConfigGroup destination, boolean deleteSource) {
      moveConfigs(source, destination);
      om.changeRoleConfigGroup(em, Sets.newHashSet(source.getRoles()), destination);
      if (deleteSource) {
        om.deleteRoleConfigGroup(em, source);
      }
    }

    @Override
    public void moveConfigs(DbRoleConfigGroup source, DbRoleConfigGroup destination) {
      // Delete destination configs so that they are replaced rather than merged
      RoleConfigGroupUtils.deleteConfigsFromGroup(em, destination);

      // Copy configs. This is done to avoid mutating source configs
      for (DbConfig config : ClusterTemplateConfigMergeStrategy.onlyRcgConfigs(source.getConfigs())) {
        // Each copy is repointed to the destination group and written through setConfig, leaving
        // the source's configs unchanged.
        DbConfig copy = new DbConfig(config);
        copy.setRoleConfigGroup(destination);
        setConfig(copy);
      }
    }


    @VisibleForTesting
    protected void setConfig(DbConfig config) {
      // Looks up the parameter spec for the config and writes it through the OperationsManager;
      // getParamSpecFatal handles configs that have no spec.
      om.setConfig(em, shr.getParamSpecFatal(config), config);
    }

    @VisibleForTesting
    protected DbRoleConfigGroup createRcg(DbRoleConfigGroup group, String name) {
      // Creates a group of the same service and role type as the given group under the given name.
      return om.createRoleConfigGroup(em, group.getService().getName(), group.getRoleType(), name, null);
    }

    @VisibleForTesting
    protected void changeRoleRcg(DbRole role, DbRoleConfigGroup group) {
      // Changes a single role's group through the OperationsManager.
      om.changeRoleConfigGroup(em, Lists.newArrayList(role), group);
    }
  }

  @Override
  public String getAuthority() {
    // Authority string required to run this command.
    return "AUTH_IMPORT_CLUSTER_TEMPLATE";
  }
}
