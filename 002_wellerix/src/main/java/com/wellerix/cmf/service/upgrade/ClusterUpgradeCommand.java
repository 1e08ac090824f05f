package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.LicenseData;
import com.wellerix.cmf.cluster.AbstractClusterCmdWorkCommand;
import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.ClusterCommandHandler;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CmdWorkCreationException;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.ServiceCommandHandler;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.ExecClusterCmdWork;
import com.wellerix.cmf.command.flow.work.ExecSvcCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRelease;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ConnectorContext;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationCollection;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ServiceParamSpec;
import com.wellerix.cmf.service.impala.ImpalaVersionValidator;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.parcel.ParcelRelationsException;
import com.wellerix.server.cmf.ClusterUsage;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.config.CommonConfigOperation;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Upgrades the CDH release of a cluster. The work is built as one sequence:
 * an upgrade state session is created, the services that cannot stay up are
 * stopped, the pre-upgrade commands of the upgrade handlers run, the parcel of
 * the target release is activated (when one is given), the agents are waited
 * for until they report the target release, the configs are converted, the
 * upgraded cluster is started ({@link StartUpgradedClusterCommand}), the
 * post-upgrade validation commands run and the upgrade is finalized
 * ({@link FinalizeClusterUpgradeCommand}).
 *
 * <p>With rolling upgrade arguments, only the services that cannot be rolling
 * restarted are stopped; the others are restarted by the start step.
 *
 * <p>Before any work is built, the cluster is validated for the target release;
 * any error stops the command with the list of errors.
 */
public class ClusterUpgradeCommand extends AbstractClusterCmdWorkCommand<ClusterUpgradeCmdArgs> {

  private static final Logger LOG = LoggerFactory.getLogger(ClusterUpgradeCommand.class);

  public static final String NAME = "UpgradeCluster";

  public enum I18nKeys implements I18nKey {
    VALIDATION_ERRORS("validationErrors", 1),
    UNFINISHED_UPGRADE("unfinishedUpgrade", 0),
    ROLLING_UPGRADE_NOT_SUPPORTED("rollingUpgradeNotSupported", 2),
    UNREACHABLE_HOSTS("unreachableHosts", 2),
    SPARK_STANDALONE_KERBEROS("sparkStandaloneKerberos", 0),
    MISSING_SERVICE("missingService", 2),
    MISSING_SOLR_SERVICE("missingSolrService", 2),
    MUST_UNINSTALL_SERVICE("mustUninstallService", 2),
    COMPUTE_CLUSTER_UPGRADE_NOT_ALLOWED("computeClusterUpgradeNotAllowed", 1),
    BASE_CLUSTER_UPGRADE_NOT_ALLOWED("baseClusterUpgradeNotAllowed", 2),
    CLOUDERA_MANAGER_DBS("managerDbs", 0),
    CHECK_BDR_PEER_VERSION("checkReplicationPeerVersion", 0),
    CHECK_BDR_PEER_VERSION_CONFIRMATION("checkReplicationPeerVersionConfirmation", 0),
    UPDATE_TLS_SETTINGS("updateTlsSettings", 1),
    UPDATE_TLS_SETTINGS_CONFIRMATION("updateTlsSettingsConfirmation", 0);

    private final String key;
    private final int numArgs;

    I18nKeys(String key, int numArgs) {
      this.key = "message.command.cluster.upgrade." + key;
      this.numArgs = numArgs;
    }

    @Override
    public String getKey() {
      return key;
    }

    @Override
    public int getNumArgs() {
      return numArgs;
    }
  }

  /**
   * Service types that the upgrade itself creates, from the given release on,
   * when the target release has a handler for them: the old type's settings are
   * carried over by the migration upgrade handler registered for the new type.
   */
  private static final Map<String, TypeMigration> CREATED_BY_UPGRADE = ImmutableMap.of(
      "KEYTRUSTEE", new TypeMigration("RANGER_KMS_KTS", CdhReleases.CDH7_0_0));

  /**
   * Service types that the user must add before upgrading from a release older
   * than CDH 7 to CDH 7, keyed by the installed type that needs them.
   */
  private static final Map<String, String> REQUIRED_IN_CDH7 = ImmutableMap.of(
      "SENTRY", "RANGER",
      "HIVE", "HIVE_ON_TEZ",
      "YARN", "QUEUEMANAGER");

  /** The service that replaces the Navigator metadata server in CDH 7. */
  private static final String ATLAS = "ATLAS";

  /**
   * Validation messages that the upgrade itself resolves, so they do not block
   * it.
   */
  private static final Set<String> IGNORED_VALIDATION_MSG_IDS = ImmutableSet.of(
      "message.securityValidationFailure",
      ImpalaVersionValidator.makeFailureMessage().messageId);

  private static final class TypeMigration {
    final String newType;
    final Release since;

    TypeMigration(String newType, Release since) {
      this.newType = newType;
      this.since = since;
    }
  }

  public ClusterUpgradeCommand(ServiceDataProvider sdp) {
    super(sdp);
  }

  @Override
  public CmdWork constructWork(DbCluster cluster, ClusterUpgradeCmdArgs args)
      throws CmdNoopException {
    Preconditions.checkNotNull(cluster);
    Preconditions.checkNotNull(args);
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
    UpgradeHandlerRegistry uhr = sdp.getUpgradeHandlerRegistry();

    Release oldRelease = cluster.getCdhVersion();
    Release newRelease = Preconditions.checkNotNull(args.getTargetRelease());
    // Downgrades and unsupported pairs stop here with a CommandException.
    UpgradeUtils.ensureUpgradeAvailableForCluster(sdp, oldRelease, newRelease);
    // An upgrade that brings the cluster's hosts under the C6 node limit must stay within it.
    Release c6 = ClusterUsage.FIRST_ENFORCED_C6_RELEASE;
    if (oldRelease.lessThan(c6) && !newRelease.lessThan(c6) && ClusterUsage.getAllC6Usage(em)
        + cluster.getHosts().size() > LicenseData.getC6NodeLimit()) {
      throw new CmdWorkCreationException(ClusterUsage.getInsufficientLicenseMsg());
    }

    final boolean rolling = args.ruArgs != null;
    if (rolling && isMajorUpgrade(oldRelease, newRelease)) {
      throw new CmdWorkCreationException(MessageWithArgs.of(
          I18nKeys.ROLLING_UPGRADE_NOT_SUPPORTED, oldRelease.toString(), newRelease.toString()));
    }

    List<String> errors = getValidationErrorMessages(em, cluster, newRelease);
    if (!errors.isEmpty()) {
      throw new CmdWorkCreationException(MessageWithArgs.of(
          I18nKeys.VALIDATION_ERRORS, Joiner.on("\n").join(errors)));
    }

    createServicesForMigration(em, cluster, newRelease);

    UpgradeContext upgradeContext = UpgradeContext.ofCluster(sdp, cluster, oldRelease, newRelease);
    List<DbService> orderedServices = DependencyUtils.getDependencyOrderedServices(
        em.findServicesInCluster(cluster), shr, em, true);

    List<CmdStep> steps = Lists.newLinkedList();
    steps.add(CmdStep.of(UpgradeStateFactoryCommands.newCreateSessionCmdWork(cluster.getId())));

    // Stop the running services, dependents first. In a rolling upgrade the
    // services that can be rolling restarted stay up.
    for (DbService service : Lists.reverse(orderedServices)) {
      if (!service.hasRunningRoles()) {
        continue;
      }
      ServiceHandler sh = shr.get(service);
      if (sh == null
          || (rolling && sh.getServiceCommand(CommandPurpose.ROLLING_RESTART) != null)) {
        continue;
      }
      ServiceCommandHandler<?> stop = sh.getServiceCommand(CommandPurpose.STOP);
      if (stop != null) {
        steps.add(CmdStep.of(ExecSvcCmdWork.of(service, stop.getName(), SvcCmdArgs.of())));
      }
    }

    // Pre-upgrade commands of the upgrade handlers.
    for (DbService service : orderedServices) {
      List<String> names = Lists.newArrayList();
      for (UpgradeHandler uh : uhr.getUpgradeHandlers(upgradeContext.ofService(service))) {
        names.addAll(uh.getPreUpgradeCommandNames(service, rolling));
      }
      addServiceCommandSteps(steps, service, names);
    }

    if (args.pv != null) {
      steps.add(CmdStep.of(ExecClusterCmdWork.of(cluster, ActivateParcelCommand.COMMAND_NAME, args)));
    }
    steps.add(CmdStep.of(UpgradedHeartbeatWaitCmdWork.of(cluster, newRelease)));
    steps.add(CmdStep.of(ExecClusterCmdWork.of(cluster, ConvertConfigsCommand.COMMAND_NAME,
        BasicCmdArgs.of(newRelease.getVersion().toString()))));

    for (DbService service : orderedServices) {
      List<String> names = Lists.newArrayList();
      for (UpgradeHandler uh : uhr.getUpgradeHandlers(upgradeContext.ofService(service))) {
        names.addAll(uh.getPostUpgradePreValidationCommandNames(service));
      }
      addServiceCommandSteps(steps, service, names);
    }

    steps.add(CmdStep.of(ExecClusterCmdWork.of(cluster, StartUpgradedClusterCommand.NAME,
        StartUpgradedClusterArgs.of(upgradeContext, args))));

    for (DbService service : orderedServices) {
      List<String> names = Lists.newArrayList();
      for (UpgradeHandler uh : uhr.getUpgradeHandlers(upgradeContext.ofService(service))) {
        names.addAll(uh.getPostUpgradePostValidationCommandNames(service));
      }
      addServiceCommandSteps(steps, service, names);
    }

    steps.add(CmdStep.of(ExecClusterCmdWork.of(cluster, FinalizeClusterUpgradeCommand.NAME,
        BasicCmdArgs.of())));
    return SeqCmdWork.of(steps);
  }

  /**
   * Adds one step per distinct, non-null command name, in order.
   */
  private void addServiceCommandSteps(List<CmdStep> steps, DbService service, List<String> names) {
    List<String> nonNull = Lists.newArrayList();
    for (String name : names) {
      if (name != null) {
        nonNull.add(name);
      }
    }
    for (String name : dedup(nonNull)) {
      steps.add(CmdStep.of(ExecSvcCmdWork.of(service, name, SvcCmdArgs.of())));
    }
  }

  /**
   * Creates the services that the upgrade migrates an installed service to,
   * when the new type does not exist yet in the cluster.
   */
  private void createServicesForMigration(CmfEntityManager em, DbCluster cluster,
      Release newRelease) {
    List<DbService> services = em.findServicesInCluster(cluster);
    Set<String> types = serviceTypes(services);
    for (Map.Entry<String, TypeMigration> e : CREATED_BY_UPGRADE.entrySet()) {
      TypeMigration m = e.getValue();
      if (types.contains(e.getKey()) && !types.contains(m.newType)
          && !newRelease.lessThan(m.since)
          && sdp.getServiceHandlerRegistry().get(m.newType, newRelease) != null) {
        LOG.info("Creating service of type {} to migrate {} in cluster {}",
            m.newType, e.getKey(), cluster.getName());
        sdp.getOperationsManager().createService(em, cluster,
            m.newType.toLowerCase(), m.newType, newRelease.toString());
      }
    }
  }

  /**
   * Returns the errors that keep the cluster from being upgraded to the
   * target release, translated and without duplicates.
   */
  public List<String> getValidationErrorMessages(CmfEntityManager em, DbCluster cluster,
      Release targetRelease) {
    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
    Release oldRelease = cluster.getCdhVersion();
    LinkedHashSet<String> errors = Sets.newLinkedHashSet();
    List<DbService> services = em.findServicesInCluster(cluster);
    Set<String> types = serviceTypes(services);

    if (crossesIntoCdh7(oldRelease, targetRelease)) {
      if (cluster.isCompute()) {
        errors.add(I18n.t(I18nKeys.COMPUTE_CLUSTER_UPGRADE_NOT_ALLOWED, targetRelease.toString()));
      } else if (hasDataContexts(services)) {
        errors.add(I18n.t(I18nKeys.BASE_CLUSTER_UPGRADE_NOT_ALLOWED,
            cluster.getDisplayName(), targetRelease.toString()));
      }
      for (UpgradeInfo.ServiceInstallInfo info : getRequiredServices(em, cluster, targetRelease)) {
        if (info.getInstalled()) {
          continue;
        }
        if ("SOLR".equals(info.getServiceType())) {
          errors.add(I18n.t(I18nKeys.MISSING_SOLR_SERVICE,
              targetRelease.majorRelease().toString(), targetRelease.toString()));
        } else {
          errors.add(I18n.t(I18nKeys.MISSING_SERVICE, info.getServiceType(),
              targetRelease.toString()));
        }
      }
    }

    // Types with no handler in the target release must be removed first, unless
    // the upgrade migrates them to another type.
    for (String type : types) {
      if (shr.get(type, targetRelease) == null && !isMigratedType(type, targetRelease)) {
        errors.add(I18n.t(I18nKeys.MUST_UNINSTALL_SERVICE, type, targetRelease.toString()));
      }
    }

    if (types.contains("SPARK") && shr.get(cluster).requiresCredentials(shr, em, cluster)) {
      errors.add(I18n.t(I18nKeys.SPARK_STANDALONE_KERBEROS));
    }

    // The hosts of the cluster and of its roles; decommissioned hosts do not
    // take part in the upgrade.
    Set<DbHost> hosts = Sets.newLinkedHashSet(cluster.getHosts());
    for (DbService service : services) {
      for (DbRole role : service.getRoles()) {
        if (role.getHost() != null) {
          hosts.add(role.getHost());
        }
      }
    }
    int unreachable = 0;
    for (DbHost host : hosts) {
      if (host.isCommissioned() && !isHostHealthy(host)) {
        unreachable++;
      }
    }
    if (unreachable > 0) {
      errors.add(I18n.t(I18nKeys.UNREACHABLE_HOSTS,
          CmfPath.Hosts.buildGetUrl("hosts", ImmutableMap.of("filterHeartbeatHealth", "bad")),
          unreachable));
    }

    // The model of every service and role.
    for (DbService service : services) {
      ServiceHandler sh = shr.get(service);
      if (sh == null) {
        continue;
      }
      addErrors(errors, sh.validateModel(shr, service));
      for (DbRole role : service.getRoles()) {
        RoleHandler rh = sh.getRoleHandler(role.getRoleType());
        if (rh != null) {
          addErrors(errors, rh.validateModel(shr, role));
        }
      }
    }

    // The pre-upgrade validations of the upgrade handlers.
    if (handlersApply(oldRelease, targetRelease)) {
      UpgradeHandlerRegistry uhr = sdp.getUpgradeHandlerRegistry();
      UpgradeContext ctx = UpgradeContext.ofCluster(sdp, cluster, oldRelease, targetRelease);
      for (DbService service : services) {
        for (UpgradeHandler uh : uhr.getUpgradeHandlers(ctx.ofService(service))) {
          addErrors(errors, uh.getPreUpgradeValidations(service, em));
        }
      }
    }
    return Lists.newArrayList(errors);
  }

  /**
   * Adds the configuration errors of the collection; the roles' layout (casting) is what the
   * upgrade keeps, so its errors do not block it.
   */
  private void addErrors(Set<String> errors, ValidationCollection vc) {
    if (vc == null) {
      return;
    }
    for (Validation v : vc.getValidations(Validation.ValidationState.ERROR)) {
      MessageWithArgs msg = v.getMessageWithArgs();
      if ((msg != null && IGNORED_VALIDATION_MSG_IDS.contains(msg.messageId))
          || v.getContext().getCategory() == ValidationContext.Category.CASTING) {
        continue;
      }
      String text = v.getMessage();
      if (text != null) {
        errors.add(text);
      }
    }
  }

  /**
   * Computes what the user needs to know and do before upgrading the cluster to
   * the target release.
   */
  public UpgradeInfo getUpgradeInfo(CmfEntityManager em, DbCluster cluster, Release targetRelease) {
    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
    Release oldRelease = cluster.getCdhVersion();
    boolean major = isMajorUpgrade(oldRelease, targetRelease);
    boolean maintenance = !major && oldRelease.major() == targetRelease.major()
        && oldRelease.minor() == targetRelease.minor() && oldRelease.lessThan(targetRelease);

    LinkedHashSet<String> dbs = Sets.newLinkedHashSet();
    dbs.add(I18n.t(I18nKeys.CLOUDERA_MANAGER_DBS));
    LinkedHashSet<String> backupMessages = Sets.newLinkedHashSet();
    LinkedHashSet<ConfirmInfo> confirmations = Sets.newLinkedHashSet();
    LinkedHashSet<String> postUpgradeMessages = Sets.newLinkedHashSet();

    if (major) {
      confirmations.add(new ConfirmInfo(I18n.t(I18nKeys.CHECK_BDR_PEER_VERSION),
          I18n.t(I18nKeys.CHECK_BDR_PEER_VERSION_CONFIRMATION)));
    }
    if (shr.get(cluster).isTlsEnabled(shr, em, cluster)) {
      confirmations.add(new ConfirmInfo(
          I18n.t(I18nKeys.UPDATE_TLS_SETTINGS, CmfPath.GenericConfig.buildUrlForOperation(
              cluster, CommonConfigOperation.ALL_TLS_SETTINGS)),
          I18n.t(I18nKeys.UPDATE_TLS_SETTINGS_CONFIRMATION)));
    }

    List<DbService> services = em.findServicesInCluster(cluster);
    if (handlersApply(oldRelease, targetRelease)) {
      UpgradeHandlerRegistry uhr = sdp.getUpgradeHandlerRegistry();
      UpgradeContext ctx = UpgradeContext.ofCluster(sdp, cluster, oldRelease, targetRelease);
      for (DbService service : services) {
        for (UpgradeHandler uh : uhr.getUpgradeHandlers(ctx.ofService(service))) {
          addTranslated(dbs, uh.getDbsToBackup());
          addTranslated(backupMessages, uh.getBackupMessages());
          List<ConfirmInfo> c = uh.getConfirmations(service);
          if (c != null) {
            confirmations.addAll(c);
          }
          addTranslated(postUpgradeMessages, uh.getPostUpgradeMessages());
        }
      }
    }

    List<String> errors = getValidationErrorMessages(em, cluster, targetRelease);
    Set<UpgradeInfo.ServiceInstallInfo> required = ImmutableSet.of();
    Set<UpgradeInfo.ServiceInstallInfo> requiredForAtlas = ImmutableSet.of();
    boolean navigatorInstalled = isNavigatorInstalled(em);
    if (crossesIntoCdh7(oldRelease, targetRelease)) {
      required = getRequiredServices(em, cluster, targetRelease);
      if (navigatorInstalled) {
        requiredForAtlas = getRequiredServicesForAtlas(em, cluster, targetRelease, required);
      }
    }

    // Parcel relations that activating the target parcel would violate, with
    // the activations and deactivations that resolve them.
    boolean hasViolations = false;
    boolean violationsResolvable = false;
    List<String> violationsMessages = Lists.newArrayList();
    Set<DbRelease> toDeactivate = ImmutableSet.of();
    Set<DbRelease> toActivate = ImmutableSet.of();
    DbRelease targetParcel = em.findReleaseByProductVersion(
        targetRelease.getProduct(), targetRelease.getVersion().toString());
    if (targetParcel != null) {
      try {
        sdp.getParcelManager().validateDependenciesForActivation(cluster, targetParcel);
      } catch (ParcelRelationsException e) {
        hasViolations = true;
        violationsResolvable = e.isResolvable();
        for (ParcelRelationsException.Violation v : e.getViolations()) {
          violationsMessages.add(I18n.t(v.getMessage()));
        }
        toDeactivate = e.getToDeactivate();
        toActivate = e.getToActivate();
      }
    }

    return new UpgradeInfo(major, maintenance,
        supportsRollingUpgrade(em, cluster, oldRelease, targetRelease),
        Joiner.on(", ").join(dbs),
        ImmutableList.copyOf(backupMessages),
        ImmutableList.copyOf(confirmations),
        ImmutableList.copyOf(postUpgradeMessages),
        hasViolations, violationsMessages, violationsResolvable,
        toDeactivate, toActivate,
        required, requiredForAtlas, navigatorInstalled, errors);
  }

  private static void addTranslated(Set<String> out, Collection<MessageWithArgs> msgs) {
    if (msgs == null) {
      return;
    }
    for (MessageWithArgs m : msgs) {
      out.add(I18n.t(m));
    }
  }

  /**
   * A rolling upgrade needs a minor or maintenance upgrade, an available
   * rolling restart, and more instances of every required daemon role than the
   * service needs running, so one instance can be restarted at a time.
   */
  private boolean supportsRollingUpgrade(CmfEntityManager em, DbCluster cluster,
      Release oldRelease, Release newRelease) {
    if (!isUpgrade(oldRelease, newRelease) || isMajorUpgrade(oldRelease, newRelease)) {
      return false;
    }
    ClusterCommandHandler<? extends CmdArgs> rr = getCommand(cluster, CommandPurpose.ROLLING_RESTART);
    if (rr == null || rr.checkAvailability(cluster) != null) {
      return false;
    }
    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
    for (DbService service : em.findServicesInCluster(cluster)) {
      ServiceHandler sh = shr.get(service);
      if (sh == null) {
        continue;
      }
      for (RoleHandler rh : sh.getRoleHandlers()) {
        if (!(rh instanceof DaemonRoleHandler) || !rh.isDaemon()) {
          continue;
        }
        int min = ((DaemonRoleHandler) rh).getMinRunningInstanceCount();
        if (min > 0 && service.getRolesWithType(rh.getRoleName()).size() <= min) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Returns the cluster command with the given purpose, or null if the
   * cluster's handler has none.
   */
  @VisibleForTesting
  ClusterCommandHandler<? extends CmdArgs> getCommand(DbCluster cluster, CommandPurpose purpose) {
    return sdp.getServiceHandlerRegistry().get(cluster).getClusterCommand(purpose);
  }

  /**
   * The services the cluster needs in the target release: the replacements of
   * installed services that the user must add, and their required
   * dependencies.
   */
  private Set<UpgradeInfo.ServiceInstallInfo> getRequiredServices(CmfEntityManager em,
      DbCluster cluster, Release targetRelease) {
    Set<String> installedTypes = installedTypes(em, cluster, targetRelease);
    List<String> seeds = Lists.newArrayList();
    for (Map.Entry<String, String> e : REQUIRED_IN_CDH7.entrySet()) {
      if (installedTypes.contains(e.getKey())) {
        seeds.add(e.getValue());
      }
    }
    return requiredClosure(cluster, seeds, installedTypes, targetRelease, ImmutableSet.of());
  }

  private Set<UpgradeInfo.ServiceInstallInfo> getRequiredServicesForAtlas(CmfEntityManager em,
      DbCluster cluster, Release targetRelease, Set<UpgradeInfo.ServiceInstallInfo> required) {
    Set<String> already = Sets.newHashSet();
    for (UpgradeInfo.ServiceInstallInfo i : required) {
      already.add(i.getServiceType());
    }
    return requiredClosure(cluster, ImmutableList.of(ATLAS), installedTypes(em, cluster, targetRelease),
        targetRelease, already);
  }

  /**
   * Walks the required dependencies of the seed types in the target release.
   * Types in {@code skip} are neither listed nor walked.
   */
  private Set<UpgradeInfo.ServiceInstallInfo> requiredClosure(DbCluster cluster, List<String> seeds,
      Set<String> installedTypes, Release targetRelease, Set<String> skip) {
    Set<UpgradeInfo.ServiceInstallInfo> result = Sets.newLinkedHashSet();
    Set<String> seen = Sets.newHashSet(skip);
    List<String> queue = Lists.newLinkedList(seeds);
    while (!queue.isEmpty()) {
      String type = queue.remove(0);
      if (!seen.add(type)) {
        continue;
      }
      Set<String> deps = requiredDependencyTypes(cluster, type, targetRelease, installedTypes);
      Set<String> missing = Sets.newTreeSet();
      for (String dep : deps) {
        if (!installedTypes.contains(dep)) {
          missing.add(dep);
        }
        queue.add(dep);
      }
      result.add(new UpgradeInfo.ServiceInstallInfo(type, missing, installedTypes.contains(type)));
    }
    return result;
  }

  /**
   * The service types that a service of the given type needs in the given
   * release: for every required service dependency, an installed valid type,
   * or else the first valid type by name.
   */
  private Set<String> requiredDependencyTypes(DbCluster cluster, String type, Release release,
      Set<String> installedTypes) {
    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
    ServiceHandler sh = shr.get(type, release);
    Set<String> deps = Sets.newLinkedHashSet();
    if (sh == null || sh.getConfigSpec() == null) {
      return deps;
    }
    for (ServiceParamSpec ps : sh.getConfigSpec().getServiceParams(release)) {
      if (!ps.isRequired(release)) {
        continue;
      }
      Set<String> valid = Sets.newTreeSet(
          ps.getValidServiceTypes(shr, release, ConnectorContext.of(cluster)));
      if (valid.isEmpty()) {
        continue;
      }
      String dep = valid.iterator().next();
      for (String t : valid) {
        if (installedTypes.contains(t)) {
          dep = t;
          break;
        }
      }
      deps.add(dep);
    }
    return deps;
  }

  /**
   * Installed service types for the target release. SOLR counts only when a
   * Solr service of the target release was added, since the services of that
   * release need their own one.
   */
  private Set<String> installedTypes(CmfEntityManager em, DbCluster cluster, Release targetRelease) {
    Set<String> types = Sets.newHashSet();
    for (DbService s : em.findServicesInCluster(cluster)) {
      if ("SOLR".equals(s.getServiceType())
          && (s.getServiceVersion() == null
              || s.getServiceVersion().major() != targetRelease.major())) {
        continue;
      }
      types.add(s.getServiceType());
    }
    return types;
  }

  private boolean isNavigatorInstalled(CmfEntityManager em) {
    for (DbService mgmt : em.findServicesByType("MGMT")) {
      if (!mgmt.getRolesWithType("NAVIGATORMETASERVER").isEmpty()) {
        return true;
      }
    }
    return false;
  }

  private static Set<String> serviceTypes(Collection<DbService> services) {
    Set<String> types = Sets.newLinkedHashSet();
    for (DbService s : services) {
      types.add(s.getServiceType());
    }
    return types;
  }

  private static boolean hasDataContexts(Collection<DbService> services) {
    for (DbService s : services) {
      if (s.getDataContexts() != null && !s.getDataContexts().isEmpty()) {
        return true;
      }
    }
    return false;
  }

  private static boolean isMigratedType(String type, Release targetRelease) {
    TypeMigration m = CREATED_BY_UPGRADE.get(type);
    if (m != null && !targetRelease.lessThan(m.since)) {
      return true;
    }
    // Sentry is replaced by Ranger, and Spark 2 on YARN by Spark on YARN, by
    // their migration upgrade handlers.
    return ("SENTRY".equals(type) && targetRelease.major() >= 7)
        || ("SPARK2_ON_YARN".equals(type) && targetRelease.major() >= 6);
  }

  private static boolean crossesIntoCdh7(Release oldRelease, Release newRelease) {
    return oldRelease.major() < 7 && newRelease.major() >= 7;
  }

  private static boolean isMajorUpgrade(Release oldRelease, Release newRelease) {
    return oldRelease.major() < newRelease.major();
  }

  private static boolean isUpgrade(Release oldRelease, Release newRelease) {
    return oldRelease.lessThan(newRelease);
  }

  /**
   * Upgrade handlers apply only to an upgrade that the registry supports.
   */
  private boolean handlersApply(Release oldRelease, Release newRelease) {
    if (!isUpgrade(oldRelease, newRelease)) {
      return false;
    }
    UpgradeHandlerRegistry.UpgradeType type =
        sdp.getUpgradeHandlerRegistry().checkAvailability(oldRelease, newRelease).getType();
    return type == UpgradeHandlerRegistry.UpgradeType.UPGRADE
        || type == UpgradeHandlerRegistry.UpgradeType.MAINTENANCE;
  }

  /**
   * Removes duplicates, keeping the first occurrence of each element.
   */
  @VisibleForTesting
  <T> List<T> dedup(List<T> list) {
    return ImmutableList.copyOf(new LinkedHashSet<>(list));
  }

  @Override
  protected MessageWithArgs checkAvailabilityImpl(DbCluster target) {
    UpgradeStateFactory usf = sdp.getUpgradeHandlerRegistry().getUpgradeStateFactory();
    // An unfinished upgrade, of this cluster or another, must be finished or
    // retried first.
    if (usf.hasUpgradeSession(target.getId()) || usf.hasAnyUnfinishedUpgradeSession()) {
      return MessageWithArgs.of(I18nKeys.UNFINISHED_UPGRADE);
    }
    return null;
  }

  @Override
  public DbCommand prepareForRetry(DbCommand cmd, boolean dryRun) {
    // The retry resumes the upgrade session stored for the cluster; without one
    // this throws IllegalStateException.
    UpgradeStateFactory usf = sdp.getUpgradeHandlerRegistry().getUpgradeStateFactory();
    usf.reopenSession(cmd.getCluster().getId());
    return advancedRetry(cmd, dryRun);
  }

  @Override
  protected boolean isExclusive() {
    return true;
  }

  @Override
  protected String getMsgKeyInfix() {
    return "cluster.upgradeCluster";
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_CLUSTER_UPGRADE_CDH;
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.UPGRADE_CDH;
  }

  @Override
  public String getAuthority() {
    return "AUTH_UPGRADE_CLUSTER";
  }
}
