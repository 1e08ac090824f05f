/*
 * Carries out create, rename and delete operations on clusters, hosts, services, roles, role
 * groups, configs, users, auth roles, external accounts, data contexts, tags and control planes,
 * and also runs commands and changes maintenance and commission state. Many mutating methods
 * follow one pattern: validate, change entities through the given CmfEntityManager, persist a
 * DbAudit, then register a post-commit handler that publishes an event through eventClientFactory.
 * Service, role and config changes are also reported to the observer that subject hands out per
 * entity manager. The execute, retry and abort methods switch to the server locale through a
 * per-thread stack.
 */
package com.wellerix.server.cmf.components;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.wellerix.api.dao.impl.ApiModelFactory;
import com.wellerix.api.model.ApiDataContextRef;
import com.wellerix.api.model.ApiEndPoint;
import com.wellerix.api.model.ApiEntityTag;
import com.wellerix.api.model.ApiEntityType;
import com.wellerix.api.model.ApiRemoteDataContext;
import com.wellerix.api.model.ApiServiceRef;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.VersionData;
import com.wellerix.cmf.cdhclient.util.ThrottlingLogger;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.event.EventCode;
import com.wellerix.cmf.event.publish.EventPublishClientFactory;
import com.wellerix.cmf.externalAccounts.ExternalAccountCategoryHandler;
import com.wellerix.cmf.model.CdhVersionChangeDiagnosticsEventDetails;
import com.wellerix.cmf.model.ClusterType;
import com.wellerix.cmf.model.CmPeerType;
import com.wellerix.cmf.model.CommissionState;
import com.wellerix.cmf.model.DbAudit;
import com.wellerix.cmf.model.DbBase;
import com.wellerix.cmf.model.DbAuthRole;
import com.wellerix.cmf.model.DbAuthScope;
import com.wellerix.cmf.model.DbClientConfig;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCmPeer;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbCommandSchedule;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbConfigContainerConfigProvider;
import com.wellerix.cmf.model.DbConfigProvider;
import com.wellerix.cmf.model.DbControlPlane;
import com.wellerix.cmf.model.DbCredential;
import com.wellerix.cmf.model.DbDataContext;
import com.wellerix.cmf.model.DbDiagnosticsEvent;
import com.wellerix.cmf.model.DbExternalAccount;
import com.wellerix.cmf.model.DbExternalAccountCategory;
import com.wellerix.cmf.model.DbExternalAccountType;
import com.wellerix.cmf.model.DbExternalMapping;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostTemplate;
import com.wellerix.cmf.model.DbRevision;
import com.wellerix.cmf.model.DbRevisionListener;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbSnapshotPolicy;
import com.wellerix.cmf.model.DbTag;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.model.Decommissionable;
import com.wellerix.cmf.model.EntityType;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.model.ExternalMappingType;
import com.wellerix.cmf.model.Maintainable;
import com.wellerix.cmf.model.ServiceState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DbAuditDao;
import com.wellerix.cmf.service.AddRemoveAuthorityAdapter;
import com.wellerix.cmf.service.BlacklistCleanupListener;
import com.wellerix.cmf.service.ClientConfigHandler;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.EntityUpdateListener;
import com.wellerix.cmf.service.HostHandler;
import com.wellerix.cmf.service.HostUtils;
import com.wellerix.cmf.service.RefreshableRoleListener;
import com.wellerix.cmf.service.RoleChange;
import com.wellerix.cmf.service.RoleConfigGroupUtils;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.SecureRoleCreateListener;
import com.wellerix.cmf.service.ServiceChange;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ConfigUpdateListener;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.SecurityRealmUpdateListener;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.sdx.SdxImporter;
import com.wellerix.cmf.service.upgrade.UpgradeHandlerRegistry;
import com.wellerix.cmf.user.UserRole;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.enterprise.SupportedLocale;
import com.wellerix.server.cmf.AuditClusterCommitHandler;
import com.wellerix.server.cmf.AuditExternalAccountCommitHandler;
import com.wellerix.server.cmf.AuditHostCommitHandler;
import com.wellerix.server.cmf.AuditHostRackChangeCommitHandler;
import com.wellerix.server.cmf.AuditRevisionCommitHandler;
import com.wellerix.server.cmf.AuditRoleCommitHandler;
import com.wellerix.server.cmf.AuditRoleConfigGroupCommitHandler;
import com.wellerix.server.cmf.AuditServiceCommitHandler;
import com.wellerix.server.cmf.AuditUserCommitHandler;
import com.wellerix.server.cmf.CdhSupportedHelper;
import com.wellerix.server.cmf.ClusterUsage;
import com.wellerix.server.cmf.CommandAuditUtils;
import com.wellerix.server.cmf.CurrentUserManager;
import com.wellerix.server.cmf.DbRoleNameGenerator;
import com.wellerix.server.cmf.FeatureManager;
import com.wellerix.server.cmf.HeartbeatRequester;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.cmf.OperationsManagerSubject;
import com.wellerix.server.cmf.TooNewCdhException;
import com.wellerix.server.cmf.TooOldCdhException;
import com.wellerix.server.cmf.VersionChangeException;
import com.wellerix.server.cmf.session.SessionService;
import com.wellerix.server.web.cmf.AppContext;
import com.wellerix.server.web.cmf.AuthScopeContext;
import com.wellerix.server.web.cmf.CMFUserDetailsService;
import com.wellerix.server.web.cmf.CmfUsernamePasswordAuthenticationToken;
import com.wellerix.server.web.cmf.MessageException;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Util;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.persistence.EntityExistsException;
import javax.persistence.FlushModeType;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.encoding.PasswordEncoder;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.stereotype.Component;

/**
 * Implementation of a component to perform operations.
 */
@Component
public class OperationsManagerImpl implements OperationsManager {
  /**
   * Exact command names accepted by retryCmd and canRetry; a command whose getName() is not listed
   * is refused before the registry is asked. Matching is exact, so "First Run" only matches with
   * its space and capitals.
   */
  private static final Set<String> RETRY_ALLOWED_FOR_COMMANDS = ImmutableSet.of(
      "UpgradeCluster",
      "DeployParcels",
      "First Run",
      "ClusterTemplateImport",
      "RollingRestart",
      "GlobalHostInstall",
      "HostInstall",
      "Restart",
      "EnableKerberos",
      "Start",
      "Stop");
  /**
   * SecureRandom source for the password salts drawn in setUserPassword and addUser; each nextLong
   * call yields a fresh 64-bit salt.
   */
  private static final Random RANDOM = new SecureRandom();
  private static Logger LOG = LoggerFactory.getLogger(OperationsManagerImpl.class);
  /**
   * Wraps LOG with a thirty-minute Duration; only the unexpected-error warning in canRetry goes
   * through it, and the rest of the class logs to LOG directly.
   */
  private static Logger THROTTLING_LOGGER =
      new ThrottlingLogger(LOG, Duration.standardMinutes(30));
  /**
   * A rack ID is one or more segments, each a slash followed by at least one letter, digit,
   * underscore, dot or dash. For example "/default" and "/dc1/rack-2" match, while "rack1", "/"
   * and "/a/" fail, since each slash needs at least one such character after it.
   */
  private static final String VALID_RACK_RE = "^(/[a-zA-Z0-9_.-]+)+$";
  /**
   * Value given to the lookup keys built by getConfig and deleteConfigHelper; such a key is only
   * passed to findConfig, and the stored value comes from whatever config findConfig returns.
   */
  private static final String PLACEHOLDER_CONFIG_VALUE = "__placeholder_for_equivalence__";
  @VisibleForTesting
  static final Pattern VALID_RACK = Pattern.compile(VALID_RACK_RE);

  /**
   * Holds the config, role and service update listeners and hands out the per-entity-manager
   * observer that records service, role and config changes for them.
   */
  private final OperationsManagerSubject subject;
  private final UpgradeHandlerRegistry uhr;
  private final ServiceHandlerRegistry shr;
  private final SessionService sessionService;
  private final EventPublishClientFactory eventClientFactory;
  private final HeartbeatRequester hbRequester;
  private final SupportedLocale serverLocale;
  private final FeatureManager featureMgr;
  private final CurrentUserManager currentUserMgr;
  private final PasswordEncoder pwEnc;
  /**
   * Per-thread stack of locales saved by pushLocale and restored by popLocale. A stack rather than
   * a single slot lets calls nest: if one command method runs inside another, each pop restores
   * the locale that was current at its own push.
   */
  ThreadLocal<Deque<Locale>> previousLocales = new ThreadLocal<Deque<Locale>>() {
    @Override
    protected Deque<Locale> initialValue() {
      return new ArrayDeque<Locale>();
    }
  };
  /**
   * Listeners told about deleted command schedules by the post-commit handler in
   * deleteCommandSchedules. The copy-on-write list lets that loop iterate a snapshot even if
   * listeners are added or cleared meanwhile.
   */
  private final CopyOnWriteArrayList<CmdScheduleDelListener> cmdScheduleDelListeners;

  @Autowired
  public OperationsManagerImpl(
      ServiceHandlerRegistry shr, UpgradeHandlerRegistry uhr,
      EventPublishClientFactory eventClientFactory,
      HeartbeatRequester hbRequester, SupportedLocale locale,
      SessionService sessionService, FeatureManager featureMgr,
      CurrentUserManager currentUserMgr, PasswordEncoder pwEnc) {
    // Only eventClientFactory is null-checked, because every audit post-commit handler calls its
    // getPublishAPI. The constructor then registers three role update listeners and one config
    // update listener, at the PRECOMMIT stage; two of these listeners receive this manager itself.
    checkNotNull(eventClientFactory);

    this.shr = shr;
    this.uhr = uhr;
    this.eventClientFactory = eventClientFactory;
    this.hbRequester = hbRequester;
    this.serverLocale = locale;
    this.subject = new OperationsManagerSubject();
    this.cmdScheduleDelListeners = new CopyOnWriteArrayList<CmdScheduleDelListener>();

    this.sessionService = sessionService;
    this.featureMgr = featureMgr;
    this.currentUserMgr = currentUserMgr;
    this.pwEnc = pwEnc;
    addRoleUpdateListener(new SecureRoleCreateListener(shr));
    addRoleUpdateListener(new BlacklistCleanupListener(shr, this));

    addRoleUpdateListener(new RefreshableRoleListener(shr));

    addConfigUpdateListener(new SecurityRealmUpdateListener(shr, this));
  }

  @Override
  public void addConfigUpdateListener(ConfigUpdateListener listener,
      boolean postCommit) {
    // A postCommit of true registers for the POSTCOMMIT stage and false for PRECOMMIT; the
    // one-argument overload below passes false.
    subject.addConfigUpdateListener(listener, postCommit
        ? OperationsManagerSubject.UpdateStage.POSTCOMMIT
        : OperationsManagerSubject.UpdateStage.PRECOMMIT);
  }

  @Override
  public void addConfigUpdateListener(ConfigUpdateListener listener) {
    addConfigUpdateListener(listener, false);
  }

  @Override
  public boolean removeConfigUpdateListener(ConfigUpdateListener listener) {
    // Tries the POSTCOMMIT stage first and only falls back to PRECOMMIT when that removed nothing,
    // so a listener registered in both stages loses only its POSTCOMMIT registration per call.
    return (subject.removeConfigUpdateListener(listener,
        OperationsManagerSubject.UpdateStage.POSTCOMMIT) || subject.removeConfigUpdateListener(listener,
          OperationsManagerSubject.UpdateStage.PRECOMMIT));
  }

  @VisibleForTesting
  @Override
  public void clearConfigUpdateListeners() {
    subject.clearConfigUpdateListeners();
  }

  @VisibleForTesting
  @Override
  public void clearRoleUpdateListeners() {
    subject.clearRoleUpdateListeners();
  }

  @Override
  public void addRoleUpdateListener(
      EntityUpdateListener<RoleChange> listener) {
    subject.addRoleUpdateListener(listener);
  }

  @VisibleForTesting
  @Override
  public void clearServiceUpdateListeners() {
    subject.clearServiceUpdateListeners();
  }

  @Override
  public void addServiceUpdateListener(
      EntityUpdateListener<ServiceChange> listener) {
    subject.addServiceUpdateListener(listener);
  }

  @Override
  public void populateProxyCluster(final CmfEntityManager cmfEM, final DbCluster cluster, ApiRemoteDataContext remoteDataContext) {
    // Builds the services and data context of a proxy cluster from a remote data context. Each
    // endpoint's service type needs a handler and an SdxImporter; endpoints lacking either are
    // logged and skipped. The importer creates the service in any case, but it is only listed for
    // the data context when includeInDataContext is true. The data context is keyed by the remote
    // endpoint ID.
    final String name = remoteDataContext.getEndPointId();
    ImmutableList.Builder<ApiServiceRef> apiServiceRefs = ImmutableList.builder();
    for (ApiEndPoint endPoint : remoteDataContext.getEndpoints()) {
        ServiceHandler sh = shr.get(endPoint.getServiceType(), cluster);
        if (null == sh) {
          LOG.warn("Unrecognized service type to generate remote dataContext: " + endPoint.getServiceType());
          continue;
        }
        // The handler from shr.get was already checked non-null above; the importer is requested
        // with a null argument.
        SdxImporter importer = shr.get(endPoint.getServiceType(), cluster).getSdxImporter(null);
        if (null == importer) {
          LOG.warn("Unable to create proxy service for service type: " + endPoint.getServiceType());
          continue;
        }
        String serviceName = endPoint.getName();
        if (importer.includeInDataContext()) {
          apiServiceRefs.add(new ApiServiceRef(cluster.getName(), serviceName));
        }
        importer.createService(cmfEM, cluster, endPoint);
    }

    // With no data context under the endpoint ID, one is created using that ID as both name and
    // display name and no nameservice; createDataContext rejects an empty service list, so at
    // least one importer must have included its service. Otherwise the existing base services are
    // replaced wholesale by the services gathered here, found again by name.
    DbDataContext dataContext = cmfEM.findDataContextByName(name);
    if (null == dataContext) {
      createDataContext(cmfEM, name, name, null, cluster, apiServiceRefs.build());
    } else {
      Set<DbService> dbServices = Sets.newHashSet();
      for (ApiServiceRef service : apiServiceRefs.build()) {
        dbServices.add(cmfEM.findServiceByName(service.getServiceName()));
      }
      dataContext.setBaseServices(dbServices);
    }
  }

  @Override
  public void addCmdScheduleDelListener(CmdScheduleDelListener listener) {
    // Null listeners are rejected here because the post-commit loop in deleteCommandSchedules
    // calls each listener without checking.
    Preconditions.checkNotNull(listener);
    cmdScheduleDelListeners.add(listener);
  }

  @VisibleForTesting
  @Override
  public void clearCmdScheduleDelListeners() {
    cmdScheduleDelListeners.clear();
  }

  /**
   * Maps a bare major version to a Release for the long-version overloads of createCluster and
   * createNamedCluster; majors other than that of CDH5_0_0 go straight to CdhReleases.of.
   */
  private Release majorVersionToRelease(long major) {
    final Release release;
    if (major == CdhReleases.CDH5_0_0.major()) {
      // Map CDH5 to the latest CDH 5 release.
      release = CdhReleases.LATEST_CDH5_RELEASE;
    } else {
      release = CdhReleases.of(major);
    }
    return release;
  }

  /**
   * Creates a cluster.
   *
   * @param em the backend database connection
   * @param name the name of the new cluster
   * @param version the major version number of the cluster
   * @return a handle to the new cluster
   * @throws VersionChangeException if the version is not supported by CM
   */
  @Override
  public DbCluster createCluster(CmfEntityManager em, String name, long version)
    throws VersionChangeException {
    return createCluster(em, name, majorVersionToRelease(version));
  }

  /**
   * Creates a cluster.
   *
   * @param em the backend database connection
   * @param name the name of the new cluster
   * @param version the release of the cluster
   * @return a handle to the new cluster
   * @throws VersionChangeException if the version is not supported by CM
   */
  @Override
  public DbCluster createCluster(CmfEntityManager em, String name, Release version)
    throws VersionChangeException {
    // Reject releases older than the oldest supported one unless the feature allows them.
    if (!featureMgr.hasFeature(ProductState.Feature.ENABLE_CDH5_TO_CDH56) &&
        !version.roundOff().atLeast(CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE)) {
      throw new TooOldCdhException(version,
          ImmutableList.<DbService>of(),
          ImmutableList.<DbRole>of());
    }
    // Beyond the feature-gated floor above, CdhSupportedHelper must also accept the release for
    // installation; checkArgument throws IllegalArgumentException with the localized too-old
    // message otherwise.
    checkArgument(
        CdhSupportedHelper.checkCdhInstallSupported(version, featureMgr),
        I18n.t("message.cdh_release.too.old", version.toString()));
    // Only the unique name is checked here; display names are validated by renameCluster when
    // createNamedCluster applies one.
    checkArgument(em.findClusterByName(name) == null,
      String.format("Cluster with name '%s' exists already.", name));
    LOG.info(String.format("Creating cluster %s with version %s and rounded off version %s", name,
        version.toString(), version.roundOff().toString()));
    // The server's own release, rounded off, must not be below the requested release with its
    // minor rounded down; otherwise TooNewCdhException is thrown with empty service and role
    // lists, since nothing exists in the cluster yet.
    Release cmRelease = VersionData.getRelease().roundOff();
    if (cmRelease.getVersion().compareTo(version.roundDownMinor().getVersion()) < 0) {
      throw new TooNewCdhException(version, ImmutableList.<DbService>of(),
          ImmutableList.<DbRole>of());
    }

    if (!Util.isNameValid(name)) {
      throw new MessageException(I18n.t("message.name.invalid"));
    }

    // The cluster stores the rounded-off release, not the exact one passed in.
    DbCluster cluster = new DbCluster(name, version.roundOff());
    em.persistCluster(cluster);

    // The DbAudit row is written in this transaction, while the creation event is published by
    // AuditClusterCommitHandler once the entity manager commits.
    DbUser user = getLoggedInUser(em);
    DbAudit audit = DbAuditDao.auditCreated(user, getLoggedInUserIP(), cluster);
    em.persistAudit(audit);
    em.addPostCommitHandler(new AuditClusterCommitHandler(user, cluster,
        EventCode.EV_CLUSTER_CREATED, this.serverLocale,
        eventClientFactory.getPublishAPI()));

    return cluster;
  }

  /**
   * Finds the lowest index i whose pair, "cluster" plus i and "Cluster i", clashes with no
   * existing name or display name, testing both candidates against both fields. The first pair
   * omits the number: with no clusters it returns "cluster" and "Cluster 1"; if a cluster named
   * "cluster" exists, i becomes 2 and it returns "cluster2" and "Cluster 2".
   */
  private String[] generateClusterNameAndDisplayName(List<DbCluster> clusters) {
    int i = 1;
    String candidateName = null;
    String candidateDisplayName = null;
    // Loop until we find a slot that doesn't yet use a name or display name.
    while (true) {
      candidateName =
          "cluster" + (i == 1 ? "" : String.valueOf(i));
      candidateDisplayName = String.format("Cluster %d", i);
      boolean collision = false;
      for (DbCluster existing : clusters) {
        if (existing.getName().equals(candidateName)
            || existing.getName().equals(candidateDisplayName)
            || existing.getDisplayName().equals(candidateName)
            || existing.getDisplayName().equals(candidateDisplayName)) {
          collision = true;
          break;
        }
      }
      if (!collision) {
        break;
      }
      i++;
    }
    return new String[]{candidateName, candidateDisplayName};
  }

  @Override
  public DbCluster createNamedCluster(CmfEntityManager em, Release release)
    throws VersionChangeException {
    // Generate the name and display name together so that neither collides
    // with an existing cluster's name or display name.
    String[] clusterNameAndDisplayName =
        generateClusterNameAndDisplayName(em.findAllClusters());
    String candidateName = clusterNameAndDisplayName[0];
    String candidateDisplayName = clusterNameAndDisplayName[1];
    // createCluster stores the generated name; renameCluster then applies the display name.
    // Neither lookup in validateClusterWithNewName finds a cluster, since the generator avoided
    // both fields, so only the name-validity check can still refuse it.
    DbCluster newCluster = createCluster(em, candidateName, release);
    renameCluster(em, newCluster, candidateDisplayName);
    return newCluster;
  }

  @Override
  public DbCluster createNamedCluster(CmfEntityManager em, Long version)
    throws VersionChangeException {
    return createNamedCluster(em, majorVersionToRelease(version));
  }

  /**
   * Shared body of the id and name overloads; key only feeds the not-found message. The order
   * matters: data contexts built on a non-compute cluster go first, then the services (all must be
   * stopped or NA), then host memberships, and only then are active commands, auth roles,
   * schedules, commands, tags and upgrade state handled before the cluster row is deleted. Returns
   * the id read before deletion.
   */
  private long deleteCluster(CmfEntityManager em, DbCluster cluster, Object key) {
    if (cluster == null) {
      throw new IllegalArgumentException("Could not find cluster: " + key.toString());
    }

    List<DbService> services = em.findServicesInCluster(cluster);
    List<DbDataContext> dataContexts =
        em.findAllDataContexts().stream()
            .filter(d -> d.getBaseClusters().contains(cluster))
            .collect(Collectors.toList());
    // With no services, the whole data context and service teardown is skipped, so data contexts
    // listing this cluster are left in place in that case.
    if (!services.isEmpty()) {
      // Only base clusters have their data contexts deleted here; a compute cluster's link to its
      // source data context is cut further down through removeComputeCluster.
      if (!cluster.isCompute()) {
        for (DbDataContext dataContext : dataContexts) {
          // A data context still used by compute clusters blocks the deletion
          if (CollectionUtils.isNotEmpty(dataContext.getComputeClusters())) {
            throw new IllegalArgumentException(
                String.format("Cannot delete cluster, DataContext %s is in use", dataContext.getName(),
                              dataContext.getComputeClusters()));
          }
          deleteDataContext(em, dataContext.getName());
        }
      }

      for (DbService service : services) {
        // All services are checked before any is deleted, so one running service aborts the whole
        // deletion before any service has been removed. A state of NA counts as deletable like
        // STOPPED.
        ServiceState state = shr.get(service).computeServiceState(service);
        if (!state.equals(ServiceState.STOPPED) && !state.equals(ServiceState.NA)) {
          String msg = String.format("Cannot delete cluster with running services: %s", cluster.getName());
          throw new IllegalArgumentException(msg);
        }
      }

      for (DbService service : services) {
        deleteService(em, service, service.getName());
      }
    }

    // Iterates a copy because removeHostFromCluster removes the host from the cluster's own host
    // set. The roles of this cluster's services were removed by deleteService above, which is what
    // lets the checkState pass.
    for (DbHost host : Sets.newHashSet(cluster.getHosts())) {
      checkState(getRolesWithCluster(host).isEmpty(),
          "Host " + host.getDisplayName() + " still has roles assigned to it.");
      removeHostFromCluster(em, host, cluster); // Also invokes HBR...
    }

    List<DbCommand> activeCmds = em.getCommandDao().getActiveClusterCommands(cluster);
    if (!activeCmds.isEmpty()) {
      throw new IllegalStateException(String.format(
              "Cluster %s has %d active commands",
              cluster.getName(), activeCmds.size()));
    }

    // Ensure any auth Roles associated with this cluster are gone.
    Set<DbAuthRole> clusterAuthRoles = Sets.newHashSet();
    // An auth role matches when any of its scopes points at this cluster. Users and external
    // mappings are detached before deleteAuthRole so no membership still references the role.
    // Matches are collected first and deleted in a second loop, keeping deletion out of the
    // findAllAuthRoles iteration.
    for (DbAuthRole authRole : em.findAllAuthRoles()) {
      boolean match = false;
      for (DbAuthScope scope : authRole.getScopes()) {
        if (scope.getCluster().equals(cluster)) {
          match = true;
          break;
        }
      }
      if (match) {
        authRole.removeUsers(authRole.getImmutableUsers());
        authRole.removeExternalMappings(authRole.getImmutableExts());
        clusterAuthRoles.add(authRole);
      }
    }
    for (DbAuthRole a : clusterAuthRoles) {
      LOG.info(String.format(
        "Dropping custom auth role %s", a.toString()));
      deleteAuthRole(em, a);
    }

    // Delete any command schedules
    deleteCommandSchedules(em, em.findCommandSchedulesByCluster(cluster));

    em.getCommandDao().deleteClusterCommands(cluster);

    DbUser user = getLoggedInUser(em);
    DbAudit audit = DbAuditDao.auditDeleted(user, getLoggedInUserIP(), cluster);
    em.persistAudit(audit);

    // A compute cluster is removed from the data context it was created from, which is what later
    // lets deleteDataContext accept that data context, since it requires no compute clusters.
    if (cluster.getClusterType() == ClusterType.COMPUTE_CLUSTER) {
      cluster.getFromDataContext().removeComputeCluster(cluster);
    }
    // Tags and upgrade state are keyed by the cluster id, so both are cleared while the cluster
    // still exists.
    deleteAllTags(em, cluster.getId(), ApiEntityType.CLUSTER);
    uhr.getUpgradeStateFactory().onClusterDeleted(cluster.getId());

    em.addPostCommitHandler(new AuditClusterCommitHandler(user, cluster,
        EventCode.EV_CLUSTER_DELETED, this.serverLocale,
        eventClientFactory.getPublishAPI()));
    // The id is read before em.deleteCluster so it can still be returned afterwards.
    long id = cluster.getId();
    em.deleteCluster(cluster);

    return id;
  }

  @Override
  public long deleteCluster(CmfEntityManager em, long id) {
    return deleteCluster(em, em.findCluster(id), id);
  }

  @Override
  public long deleteCluster(CmfEntityManager em, String name) {
    return deleteCluster(em, em.findClusterByName(name), name);
  }

  @Override
  public boolean renameCluster(CmfEntityManager cmfEM, DbCluster cluster,
    String newDisplayName) {
    // Returns false without auditing when validation finds the display name already in place, and
    // true after recording the rename; a clash throws MessageException instead.
    boolean doChange = validateClusterWithNewName(
          cmfEM, cluster, newDisplayName);
    if (!doChange) {
      return false;
    }
    DbUser loggedInUser = getLoggedInUser(cmfEM);

    // The audit is built before setDisplayName, so it sees the old display name alongside
    // newDisplayName.
    DbAudit audit =
        DbAuditDao.auditRenamed(loggedInUser, getLoggedInUserIP(), cluster,
          newDisplayName);
    cmfEM.persistAudit(audit);

    cmfEM.addPostCommitHandler(new AuditClusterCommitHandler(loggedInUser,
      cluster, EventCode.EV_CLUSTER_RENAMED, this.serverLocale,
      eventClientFactory.getPublishAPI(), newDisplayName));

    cluster.setDisplayName(newDisplayName);
    return true;
  }

  /**
   * Returns false for a no-op rename and true when it should go ahead, throwing on a clash.
   * Display names are checked first, then unique names, so a new display name may not equal
   * another cluster's name either. For example renaming cluster "cluster2" with display "Cluster
   * 2" to "cluster2" finds no display match, finds itself by name, and returns true because
   * "Cluster 2" differs.
   */
  private boolean validateClusterWithNewName(CmfEntityManager cmfEM,
    DbCluster cluster, String newDisplayName) {
    DbCluster clusterWithName =
        cmfEM.findClusterByDisplayName(newDisplayName);
    if (clusterWithName != null) {
      if (clusterWithName.equals(cluster)) {
        return false;
      }
      throw new MessageException(I18n.t("message.clusterAlreadyExists",
        newDisplayName));
    } else {
      clusterWithName = cmfEM.findClusterByName(newDisplayName);
      if (clusterWithName != null) {
        if (clusterWithName.equals(cluster)) {
          return !clusterWithName.getDisplayName().equals(newDisplayName);
        }
        throw new MessageException(I18n.t("message.clusterAlreadyExists",
          newDisplayName));
      }
    }
    // Name validity is only checked once the rename is known to change something.
    if (!Util.isNameValid(newDisplayName)) {
      throw new MessageException(I18n.t("message.displayName.invalid"));
    }
    return true;
  }

  @Override
  public DbHost createHost(CmfEntityManager em, String hostId, String name,
    String ipAddress, String rackID, boolean needsAudit) {
    // The host is added as a scope of the shared hosts config container before it is persisted;
    // deleteHost later removes that scope again.
    DbConfigContainerConfigProvider hostsConfigProvider =
        em.getHostsConfigProvider();
    if (hostsConfigProvider == null) {
      throw new IllegalArgumentException(
        "Could not get a valid hosts config handler");
    }
    DbHost host = new DbHost(hostId, name, ipAddress, rackID);
    hostsConfigProvider.getConfigContainer().addScope(host);
    em.persistHost(host);
    // needsAudit false skips both the DbAudit row and the creation event; the five-argument
    // overload always passes true.
    if (needsAudit) {
      DbUser user = getLoggedInUser(em);
      DbAudit audit = DbAuditDao.auditCreated(user, getLoggedInUserIP(), host);
      em.persistAudit(audit);
      em.addPostCommitHandler(new AuditHostCommitHandler(user, host,
        EventCode.EV_HOST_CREATED, this.serverLocale,
        eventClientFactory.getPublishAPI()));
    }
    return host;
  }

  @Override
  public DbHost createHost(CmfEntityManager em, String hostId, String name,
      String ipAddress, String rackID) {
    return createHost(em, hostId, name, ipAddress, rackID, true);
  }

  @Override
  public DbHost getHost(CmfEntityManager em, String hostId) {
    return em.findHostByHostId(hostId);
  }

  @Override
  public DbHost getHost(CmfEntityManager em, long id) {
    return em.findHost(id);
  }

  @Override
  public DbHost setHostRackId(CmfEntityManager em, String hostId, String rackId) {
    return setHostRackId(em, getHost(em, hostId), rackId);
  }

  @Override
  public DbHost setHostRackId(CmfEntityManager em, DbHost host, String rackId) {
    // Validated before any change, so a rejected rack ID leaves the host and the audit log
    // untouched.
    if (!VALID_RACK.matcher(rackId).matches()) {
      throw new IllegalArgumentException("Invalid rack ID; must match: " + VALID_RACK_RE);
    }

    host.setRackId(rackId);
    DbUser loggedInUser = getLoggedInUser(em);
    DbAudit audit =
        DbAuditDao.auditUpdated(loggedInUser, getLoggedInUserIP(), host);
    em.persistAudit(audit);
    em.addPostCommitHandler(new AuditHostRackChangeCommitHandler(loggedInUser, host,
        rackId, this.serverLocale, eventClientFactory.getPublishAPI()));
    return host;
  }

  /**
   * Used by createRoleHelper when createHost is true: an unknown host ID becomes a new host whose
   * name is also that ID, with no IP address or rack, and the creation is audited.
   */
  private DbHost getOrCreateHost(CmfEntityManager em, String hostId) {
    DbHost host = em.findHostByHostId(hostId);
    if (host == null) {
      host = createHost(em, hostId, hostId, null, null);
    }
    return host;
  }

  @Override
  public DbService createService(CmfEntityManager em, DbService service) {
    // Validation runs in a fixed order before anything is stored: identifier, handler lookup by
    // type and version, authorization, cluster placement and version, the per-type instance limit,
    // then the compute-cluster HDFS rule. Only after all pass is the service given its handler's
    // generation and role config groups, persisted, passed to the handler's onCreate, reported to
    // the observer as a null-to-service change, and audited.
    validateSpecialChar("service", service.getName());

    String serviceType = service.getServiceType();
    Release serviceVersion = service.getServiceVersion();
    ServiceHandler serviceHandler = shr.get(serviceType, serviceVersion);
    if (serviceHandler == null) {
      throw new IllegalArgumentException(String.format(
          "Could not find service type %s with version %s", serviceType,
          serviceVersion.toString()));
    }

    LOG.info(String.format("scope of service %s is %s",
        service.getDisplayName(),
        Authorizer.getServiceAuthScope(service).toString()));

    // Authorization is checked against the auth scope computed for this service, with the required
    // authorities taken from the service handler through AddRemoveAuthorityAdapter.
    currentUserMgr.check(Authorizer.getServiceAuthScope(service),
        new AddRemoveAuthorityAdapter(serviceHandler));

    DbCluster cluster = service.getCluster();
    // Services that are not non-cluster services need a cluster. When getServiceVersionForDb is
    // non-empty the version match is skipped, allowing a required service ahead of a cluster
    // upgrade; otherwise the service release must equal the cluster's, compared null-tolerantly by
    // Objects.equal.
    if (!ServiceHandlerRegistry.isNonClusterService(serviceType)) {
      if (cluster == null) {
        throw new IllegalArgumentException(String.format(
              "Service type %s cannot be created without a cluster",
              serviceType));
      }
      if (StringUtils.isNotEmpty(service.getServiceVersionForDb())) {
        LOG.info("Adding a required service {} with version {} "
                     + "before cluster upgrade.",
                 service.getDisplayName(),
                 service.getServiceVersionForDb());
      } else if (!Objects.equal(cluster.getCdhVersion(),
                                service.getServiceVersion())) {
        throw new IllegalArgumentException(
            String.format("%s service version %s cannot be created in a version " +
                              "%s cluster",
                          serviceType, service.getServiceVersion(), cluster.getCdhVersion()));
      }
    } else {
      // Don't allow a MGMT service to specify a cluster
      checkArgument(cluster == null, "Management Service should not specify a cluster.");
    }

    // Instances are counted across all services of the type when there is no cluster, otherwise
    // only within this cluster. With a limit of 1 and one existing instance, 1 >= 1 rejects the
    // new service.
    int existingServiceCount =
        (cluster == null)
            ? em.findServicesByType(serviceType).size()
            : em.findServicesInClusterByType(cluster, serviceType).size();
    if (existingServiceCount >= serviceHandler.getMaxInstanceCount()) {
      throw new IllegalArgumentException(String.format(
          "Maximum instance count for service type %s (%d) reached%s",
          serviceType, serviceHandler.getMaxInstanceCount(), cluster == null
            ? "" : " in this cluster"));
    }

    // HDFS in a compute cluster requires HDFS HA in the base cluster.
    if (cluster != null && cluster.isCompute() && service.getServiceType().equals("HDFS")) {
      // getOnlyElement with a null default yields null when the base data context has no HDFS
      // service, so the rule is skipped, and throws IllegalArgumentException if it lists more than
      // one. When one exists it must have at least two NAMENODE roles.
      Set<DbService> baseServices = cluster.getFromDataContext().getBaseServices();
      DbService hdfsService = Iterables.getOnlyElement(
          baseServices.stream()
              .filter(baseService -> baseService.getServiceType().equals("HDFS"))
              .collect(Collectors.toList()),
          null);
      if (hdfsService != null) {
        List<DbRole> namenodes = hdfsService.getRoles().stream().filter(
            role -> role.getRoleType().equals(HdfsServiceHandler.RoleNames.NAMENODE.name()))
            .collect(Collectors.toList());
        checkArgument(namenodes.size() > 1, "In order to add HDFS to a Compute Cluster, HDFS HA must be enabled in the base cluster");
      }
    }

    // Role config groups are brought in line with the handler before persist, and onCreate only
    // runs after the service has been persisted.
    service.setGeneration(serviceHandler.getGeneration());
    RoleConfigGroupUtils.updateRoleConfigGroups(em, serviceHandler, service);
    em.persistService(service);
    serviceHandler.onCreate(em, service);
    subject.getObserver(em).addServiceChange(null, service);

    DbUser user = getLoggedInUser(em);
    DbAudit audit = DbAuditDao.auditCreated(user, getLoggedInUserIP(), service);
    em.persistAudit(audit);
    em.addPostCommitHandler(new AuditServiceCommitHandler(user, service,
        EventCode.EV_SERVICE_CREATED, serverLocale,
        eventClientFactory.getPublishAPI()));
    return service;
  }

  /**
   * Turns the IllegalArgumentException from DbService.validateIdentifier into a MessageException,
   * the type the callers here use for user-facing validation errors.
   */
  private void validateSpecialChar(String what, String name) {
    try {
      DbService.validateIdentifier(what, name);
    } catch (IllegalArgumentException e) {
      throw new MessageException(e);
    }
  }

  private void validateDataContextName(String propName, String propValue) {
    DbDataContext.validateDataContextName(propName, propValue);
  }

  @Override
  public DbService createService(CmfEntityManager em, DbCluster cluster,
    String name, String serviceType, String serviceVersionForDb) {
    DbService service;
    // A null serviceVersionForDb uses the constructor without a release; otherwise the string is
    // parsed with Release.parse and passed to the four-argument constructor.
    if (serviceVersionForDb == null) {
      service = new DbService(cluster, name, serviceType);
    } else {
      service = new DbService(cluster, name, serviceType,
        Release.parse(serviceVersionForDb));
    }
    return createService(em, service);
  }

  @Override
  public DbService createService(CmfEntityManager em, DbCluster cluster,
      String name, String serviceType) {
    return createService(em, cluster, name, serviceType, null);
  }

  /**
   * Shared body of the name and id overloads. Refuses a service consumed by a data context unless
   * its cluster is a proxy cluster, and one with active commands. Teardown runs with flush mode
   * COMMIT: snapshot policies, schedules, audit, configs and commands first, an explicit flush,
   * then roles through deleteRole, host template links, tags, the observer change and the service
   * row, and a final flush. The finally block resets flush mode to AUTO.
   */
  private long deleteService(CmfEntityManager em, DbService service, Object key) {
    if (service == null) {
      throw new IllegalArgumentException("Could not find service: " + key.toString());
    }
    // Make sure no data context is referencing this service, unless it is in a proxy cluster
    if (CollectionUtils.isNotEmpty(service.getDataContexts())
        && !service.getCluster().isProxy()) {
      throw new IllegalArgumentException(
          "Cannot delete service: " + service.getName() +
              " because it is consumed by data context : " +
              Joiner.on(',').join(service.getDataContexts().stream()
                  .map(d -> d.getDisplayName())
                  .collect(Collectors.toList())));
    }

    List<DbCommand> activeCmds = em.getCommandDao()
      .getActiveServiceCommands(service);
    if (!activeCmds.isEmpty()) {
      throw new IllegalStateException(String.format(
        "Service %s has %d active commands", service.getName(),
          activeCmds.size()));
    }

    try {
      // defer flushing until commit while the service is being torn down
      em.setFlushMode(FlushModeType.COMMIT);
      // Delete any snapshot policies associated with the service
      for (DbSnapshotPolicy policy :
          em.getSnapshotPolicyDao().findSnapshotPoliciesByService(service)) {
        em.deleteEntity(policy);
      }

      // Delete any command schedules
      deleteCommandSchedules(em, em.findCommandSchedulesByService(service));

      DbUser user = getLoggedInUser(em);
      DbAudit audit =
          DbAuditDao.auditDeleted(user, getLoggedInUserIP(), service);
      em.persistAudit(audit);

      em.addPostCommitHandler(new AuditServiceCommitHandler(user, service,
          EventCode.EV_SERVICE_DELETED, serverLocale,
          eventClientFactory.getPublishAPI()));
      // Id captured while the service still exists, for the return value.
      long id = service.getId();

      // remove all configs on the service
      for (DbConfig c : service.getImmutableConfigs()) {
        service.removeConfig(c);
        em.deleteConfig(c);
      }

      em.getCommandDao().deleteServiceCommands(service);

      String clusterName = (service.getCluster() == null)
        ? "None" : service.getCluster().getName();
      LOG.info(String.format("Deleting service %s from cluster %s",
        service.getName(), clusterName));

      // Pushes the config and command deletions out before roles are deleted. Because flush mode
      // is COMMIT here, deleteRole skips its own flush, which it only performs in AUTO mode.
      em.flush();

      // Iterates a copy because deleteRole removes each role from service.getRoles().
      for (DbRole role : ImmutableList.copyOf(service.getRoles())) {
        deleteRole(em, role, service);
      }
      // Remove associations between host templates and the service's role groups.
      for (DbRoleConfigGroup rcg : service.getRoleConfigGroups()) {
        for (DbHostTemplate ht : em.findAllHostTemplatesWithGroup(rcg)) {
          ht.removeRoleConfigGroup(rcg);
        }
      }
      deleteAllTags(em, service.getId(), ApiEntityType.SERVICE);

      subject.getObserver(em).addServiceChange(service, null);
      em.deleteService(service);
      em.flush();
      return id;
    } finally {
      em.setFlushMode(FlushModeType.AUTO);
    }
  }

  @Override
  public long deleteService(CmfEntityManager em, String name) {
    return deleteService(em, em.findServiceByName(name), name);
  }

  @Override
  public void deleteService(CmfEntityManager em, long id) {
    deleteService(em, em.findService(id), id);
  }

  @Override
  public DbService getService(CmfEntityManager em, String name) {
    return em.findServiceByName(name);
  }

  @Override
  public DbService getService(CmfEntityManager em, long id) {
    return em.findService(id);
  }

  @Override
  public boolean renameService(CmfEntityManager cmfEM, DbService service,
    String newDisplayName) {
    // Same contract as renameCluster: false for a no-op, true after auditing, MessageException on
    // a clash. The audit is built before setDisplayName so it still sees the old name.
    boolean doChange = validateServiceWithNewName(
          cmfEM, service, newDisplayName);
    if (!doChange) {
      return false;
    }
    DbUser loggedInUser = getLoggedInUser(cmfEM);
    DbAudit audit =
        DbAuditDao.auditRenamed(loggedInUser, getLoggedInUserIP(), service,
          newDisplayName);
    cmfEM.persistAudit(audit);
    cmfEM
        .addPostCommitHandler(new AuditServiceCommitHandler(loggedInUser,
          service, EventCode.EV_SERVICE_RENAMED, this.serverLocale,
          eventClientFactory.getPublishAPI(), newDisplayName));

    service.setDisplayName(newDisplayName);
    return true;
  }

  /**
   * Display names only need to be unique within the service's own cluster, since the lookup is
   * scoped by service.getCluster(); unlike cluster renames, unique names are not compared.
   */
  private boolean validateServiceWithNewName(CmfEntityManager cmfEM,
    DbService service, String newDisplayName) {
    DbService serviceWithName =
        cmfEM.findServiceByDisplayName(service.getCluster(),
          newDisplayName);
    if (serviceWithName != null) {
      if (serviceWithName.equals(service)) {
        return false;
      }
      throw new MessageException(I18n.t("message.serviceAlreadyExists",
        newDisplayName));
    }
    if (!Util.isNameValid(newDisplayName)) {
      throw new MessageException(I18n.t("message.displayName.invalid"));
    }
    return true;
  }

  @Override
  public void beginConfigWork(final CmfEntityManager em, String message,
      boolean failIfMessageAlreadySet) {

    // The runnable is handed to prepareRevision and, when run with the DbRevision, registers an
    // AuditRevisionCommitHandler using the user and message held by DbRevisionListener. The close
    // handler that clears DbRevisionListener is only added when prepareRevision reports it
    // prepared a revision, so only that call arranges the cleanup.
    DbRevisionListener.RunnableWithDbRevision runnable = new DbRevisionListener.RunnableWithDbRevision() {
      @Override
      public void run(DbRevision revision) {
        em.addPostCommitHandler(new AuditRevisionCommitHandler(
            DbRevisionListener.getUser(),
            DbRevisionListener.getMessage(), revision,
            serverLocale, eventClientFactory.getPublishAPI(), shr));
      }
    };
    boolean prepared =
        subject.getObserver(em).prepareRevision(message, getLoggedInUser(em),
            runnable, failIfMessageAlreadySet);
    if (prepared) {
      em.addCloseHandler(new CmfEntityManager.CmfEMEventHandler() {
        @Override
        public void handleCmfEmEvent(CmfEntityManager cmfEM) {
          DbRevisionListener.clear();
        }
      });
    }
  }

  @Override
  public void beginConfigWork(final CmfEntityManager em, String message) {
    beginConfigWork(em, message, true);
  }

  @Override
  public DbRole createRole(CmfEntityManager em, DbRole role) {
    // Checks run in order: name validation, non-null service, group and type, handler support and
    // feature, authorization, the per-service instance limit, host eligibility, and the host's
    // cluster membership. The role is stored only if both its group and its host report it as
    // newly added; otherwise EntityExistsException reports a duplicate name.
    DbRoleNameGenerator.validate(role);
    DbService service = checkNotNull(role.getService());
    DbRoleConfigGroup group = checkNotNull(role.getRoleConfigGroup());
    String roleType = checkNotNull(role.getRoleType());
    ServiceHandler sh = checkNotNull(shr.get(service));
    if (!sh.isSupported(roleType)) {
      throw new IllegalArgumentException("Role type not supported: " + roleType);
    }

    RoleHandler roleHandler = sh.getRoleHandler(roleType);
    featureMgr.check(roleHandler);

    currentUserMgr.check(Authorizer.ROLE_TO_AUTHSCOPE.apply(role),
        new AddRemoveAuthorityAdapter(roleHandler));

    // The limit is per service: with getMaxInstanceCount 1 and one role of this type already in
    // the service, 1 >= 1 refuses a second.
    int count = service.getRoleInstanceCountOfRoleType(roleType);
    int limit = roleHandler.getMaxInstanceCount();

    if (count >= limit) {
      throw new IllegalArgumentException(
          String.format("The maximum number of instances (%d) of role type %s " +
            "has been reached.", limit, roleType));
    }

    DbHost host = role.getHost();
    HostUtils.HostEligibility eligibility =
        HostUtils.checkHostEligibility(host, service);

    // A CDH version mismatch is tolerated while an upgrade is unfinished.
    boolean skip = false;
    // CDH_MISMATCH is the only failing eligibility that can be waived, and only while some upgrade
    // session is unfinished; any other non-OK result throws.
    if (eligibility == HostUtils.HostEligibility.CDH_MISMATCH) {
      skip = uhr.getUpgradeStateFactory().hasAnyUnfinishedUpgradeSession();
    }
    if (eligibility != HostUtils.HostEligibility.OK && !skip) {
      throw new IllegalArgumentException(String.format(
          "Host %s may not join service '%s': %s",
          host.getHostId(), service.getName(), eligibility));
    }

    // ensureHostInCluster joins a cluster-less host to the service's cluster, so this only fails
    // when the host is in a different cluster or the join returns false.
    checkState(
        ensureHostInCluster(em, host, role.getService().getCluster()));

    // The && short-circuits: the host is only asked to add the role after the group accepted it.
    if (group.addRole(role) && host.addRole(role)) {
      role.setConfiguredStatusEnum(roleHandler.getDefaultState());
      em.persistService(service);
      roleHandler.onCreate(em, role);

      subject.getObserver(em).addRoleChange(null, role);

      DbUser user = getLoggedInUser(em);
      DbAudit audit = DbAuditDao.auditCreated(user, getLoggedInUserIP(), role);
      em.persistAudit(audit);
      em.addPostCommitHandler(new AuditRoleCommitHandler(user, role,
          role.getService(), role.getHost(), EventCode.EV_ROLE_CREATED,
          serverLocale, eventClientFactory.getPublishAPI()));
      return role;
    } else {
      throw new EntityExistsException(String.format(
          "Duplicate role name '%s'.", role.getName()));
    }
  }

  /**
   * Resolves names into entities and delegates to createRole. A null name is generated from
   * service name, role type and host ID. A null groupName picks the service's base group for the
   * type; a given name must match one of this service's groups. The host is fetched, or created
   * when createHost is true, and the node-limit check runs only when it is already in a cluster at
   * or beyond FIRST_ENFORCED_C6_RELEASE.
   */
  private DbRole createRoleHelper(CmfEntityManager em, String name,
    String serviceName, String hostId, String roleType,
    String groupName, boolean createHost) {
    DbService service = em.findServiceByName(serviceName);
    if (service == null) {
      throw new IllegalArgumentException(
        "Could not find service: " + serviceName);
    }

    if (name == null) {
      name = DbRoleNameGenerator.generate(serviceName, roleType, hostId);
    }

    DbRoleConfigGroup group = null;

    if (groupName != null) {
      for (DbRoleConfigGroup g : service.getRoleConfigGroups()) {
        if (g.getName().equals(groupName)) {
          group = g;
          break;
        }
      }
      if (group == null) {
        throw new IllegalArgumentException(
          "Could not find role group: " + groupName);
      }
    } else {
      group = service.getBaseRoleConfigGroup(roleType);
    }

    DbHost host =
        (createHost ? getOrCreateHost(em, hostId) :
          getHost(em, hostId));
    if (host == null) {
      throw new IllegalArgumentException("Could not find host: " + hostId);
    }

    // Enforce the node limit for clusters subject to it
    if (host.getCluster() != null
        && host.getCluster().getCdhVersion()
            .atLeast(ClusterUsage.FIRST_ENFORCED_C6_RELEASE)) {
      ClusterUsage.checkC6NodeLimit(em, 0);
    }

    DbRole role = new DbRole(name, roleType);
    role.setHost(host);
    role.setService(service);
    role.setRoleConfigGroup(group);


    return createRole(em, role);
  }

  /**
   * Services are checked directly and roles through their service; clusters and hosts pass with no
   * check. Only enterMaintenanceMode uses this.
   */
  private void verifyVersion(Maintainable entity) {
    if (entity instanceof DbService) {
      verifyVersion((DbService) entity);
    } else if (entity instanceof DbRole) {
      verifyVersion(((DbRole) entity).getService());
    }
  }

  private void verifyVersion(DbService service) {
    if (!CommandUtils.isServiceAndClusterVersionSame(service)) {
      throw new IllegalStateException(
          "The service version does not match the cluster version.");
    }
  }

  @Override
  public DbRole createNamedRole(CmfEntityManager em, String name,
      String serviceName, String hostId, String hostname, String roleType,
      String roleConfigGroup, boolean createHost) {
    // The explicit name is validated against service name, role type, host ID and hostname before
    // any lookup; the overload below passes a null group, which selects the base group.
    DbRoleNameGenerator.validate(name, serviceName, roleType, hostId, hostname);
    return createRoleHelper(em, name, serviceName, hostId, roleType,
        roleConfigGroup, createHost);
  }

  @Override
  public DbRole createNamedRole(CmfEntityManager em, String name,
      String serviceName, String hostId, String hostname, String roleType,
      boolean createHost) {
    return createNamedRole(em, name, serviceName, hostId, hostname, roleType,
        null, createHost);
  }

  @Override
  public DbRole createRole(CmfEntityManager em, DbRoleConfigGroup rcg,
      String hostId) {

    // Uses the group's own service, role type and name with a generated role name, and never
    // creates the host, so hostId must already be known.
    return createRoleHelper(em, null, rcg.getService().getName(), hostId, rcg
        .getRoleType(), rcg.getName(), false);
  }

  @Override
  public DbRole createRole(CmfEntityManager em, String serviceName,
      String hostId, String roleType, boolean createHost) {
    return createRole(em, serviceName, hostId, roleType, null, createHost);
  }

  @Override
  public DbRole createRole(CmfEntityManager em, String serviceName,
    String hostId, String roleType, String roleConfigGroupName,
    boolean createHost) {
    return createRoleHelper(em, null, serviceName, hostId, roleType,
      roleConfigGroupName, createHost);
  }

  /**
   * Shared body of the name and id overloads, also called per role by deleteService. Refuses a
   * role with active commands, then removes its schedules and commands, audits, reports the
   * role-to-null change and clears its processes before configs and links are removed. Returns the
   * id read before em.deleteRole.
   */
  private long deleteRole(CmfEntityManager em, DbRole role, Object key) {
    if (role == null) {
      throw new IllegalArgumentException("Could not find role: " + key.toString());
    }

    List<DbCommand> activeCmds = em.getCommandDao().getActiveRoleCommands(role);
    if (!activeCmds.isEmpty()) {
      throw new IllegalStateException(String.format(
              "Role %s has %d active commands", role.getName(),
              activeCmds.size()));
    }

    // Delete any command schedules
    deleteCommandSchedules(em, em.findCommandSchedulesByRole(role));

    em.getCommandDao().deleteRoleCommands(role);

    DbUser user = getLoggedInUser(em);
    DbAudit audit = DbAuditDao.auditDeleted(user, getLoggedInUserIP(), role);
    em.persistAudit(audit);
    em.addPostCommitHandler(new AuditRoleCommitHandler(user, role,
        role.getService(), role.getHost(), EventCode.EV_ROLE_DELETED,
        serverLocale, eventClientFactory.getPublishAPI()));

    subject.getObserver(em).addRoleChange(role, null);
    role.clearProcesses();

    // Flushes only in AUTO mode; deleteService switches to COMMIT and flushes on its own, so this
    // step is skipped there.
    if (em.getFlushMode() == FlushModeType.AUTO) {
      em.flush(); // flush pending updates that reference this role
    }

    // remove the roles configs
    DbService service = role.getService();
    // Only ROLE-scope configs that belong to this role are removed; configs of the service's other
    // roles and groups stay.
    for (DbConfig c : service.getImmutableConfigs()) {
      if (c.getConfigScope() == Enums.ConfigScope.ROLE &&
          role.equals(c.getRole())) {
        service.removeConfig(c);
        em.deleteConfig(c);
      }
    }

    // delete links to the role we are about to delete; a role of a type without a base group
    // has no group
    if (role.getRoleConfigGroup() != null) {
      role.getRoleConfigGroup().removeRole(role);
    }
    role.getHost().removeRole(role);
    service.getRoles().remove(role);

    // delete tags associated with role
    deleteAllTags(em, role.getId(), ApiEntityType.ROLE);

    long id = role.getId();
    em.deleteRole(role);
    return id;
  }

  @Override
  public long deleteRole(CmfEntityManager em, String name) {
    return deleteRole(em, em.findRoleByName(name), name);
  }

  @Override
  public long deleteRole(CmfEntityManager em, long id) {
    return deleteRole(em, em.findRole(id), id);
  }

  /**
   * True when the role needs no cluster, when the host joins the cluster now, or when it is
   * already in that cluster; a host in another cluster gives false, which createRole turns into
   * IllegalStateException.
   */
  private boolean ensureHostInCluster(CmfEntityManager em, DbHost host, DbCluster cluster) {
    // roles without a cluster need no cluster membership
    if (cluster == null) {
      return true;
    }
    if (host.getCluster() == null) {
      return addHostToCluster(em, host, cluster);
    }
    return host.getCluster().equals(cluster);
  }

  @Override
  public boolean addHostToCluster(CmfEntityManager em, DbHost host, DbCluster cluster) {
    // Requires a host without a cluster. The heartbeat requester, when present, is given the host
    // before membership changes. If the cluster's host set already holds the host, true is
    // returned without adding it again; otherwise the result of cluster.addHost is returned.
    Preconditions.checkArgument(host != null);
    Preconditions.checkArgument(host.getCluster() == null,
        host.getDisplayName() + " already belongs to " + host.getCluster());
    Preconditions.checkArgument(cluster != null);

    if (cluster.getCdhVersion().atLeast(ClusterUsage.FIRST_ENFORCED_C6_RELEASE)) {
      ClusterUsage.checkC6NodeLimit(em, 1);
    }

    if (this.hbRequester != null) {
      this.hbRequester.addHost(em, host);
    }
    return cluster.getHosts().contains(host) ? true : cluster.addHost(host);
  }

  @Override
  public boolean removeHostFromCluster(CmfEntityManager em, DbHost host,
      DbCluster cluster) {
    // Only roles of services that belong to a cluster block removal. A null cluster returns true
    // at once without contacting the heartbeat requester; otherwise the result is true only when
    // cluster.removeHost returns this very host.
    Preconditions.checkArgument(host != null);
    Preconditions.checkArgument(getRolesWithCluster(host).isEmpty(),
        host.getDisplayName() + " still has roles assigned to it.");

    // hosts may have no cluster
    if (cluster == null) {
      return true;
    }
    if (hbRequester != null) {
      this.hbRequester.addHost(em, host);
    }

    return host.equals(cluster.removeHost(host));
  }

  /**
   * Collects the host's roles whose service belongs to some cluster. A host carrying only roles of
   * cluster-less services yields an empty set, which lets removeHostFromCluster and deleteCluster
   * proceed.
   */
  private Set<DbRole> getRolesWithCluster(DbHost host) {
    Set<DbRole> roles = Sets.newHashSet();
    for (DbRole r : host.getRoles()) {
      if (r.getService() != null && r.getService().getCluster() != null) {
        roles.add(r);
      }
    }
    return roles;
  }

  @Override
  public DbRole getRole(CmfEntityManager em, String name) {
    return em.findRoleByName(name);
  }

  @Override
  public DbRole getRole(CmfEntityManager em, long id) {
    return em.findRole(id);
  }

  /**
   * Creates a role config group.
   */
  @Override
  public DbRoleConfigGroup createRoleConfigGroup(CmfEntityManager em,
      DbRoleConfigGroup group, String cloneName) {
    // Unsupported role types throw, and a group the service already holds gives a localized
    // MessageException. With cloneName, each ROLE_CONFIG_GROUP-scope config of the named group is
    // copied onto the new group; without it, the current user must hold every authority in the
    // role handler's config spec.
    DbService service = group.getService();
    checkNotNull(service);

    String roleType = group.getRoleType();
    if (!shr.get(service).isSupported(roleType)) {
      throw new IllegalArgumentException("Role type not supported: " + roleType);
    }
    if (!service.addRoleConfigGroup(group)) {
      throw new MessageException(I18n.t("error.roleGroups.existingGroup",
        roleType, group.getDisplayName()));
    }

    if (cloneName != null) {
      if (!Util.isNameValid(cloneName)) {
        throw new MessageException(I18n.t("message.name.invalid"));
      }

      // The clone group is found by name, but only configs listed by this group's own service are
      // examined for copying.
      DbRoleConfigGroup clone = em.findRoleConfigGroupByName(cloneName);
      if (clone == null) {
        throw new IllegalArgumentException("Could not find clone group: " + cloneName);
      }
      for (DbConfig config : service.getImmutableConfigs()) {
        if (config.getConfigScope() == Enums.ConfigScope.ROLE_CONFIG_GROUP &&
            config.getRoleConfigGroup().equals(clone)) {
          DbConfig newConfig = new DbConfig(config);
          newConfig.setRoleConfigGroup(group);
          service.addConfig(newConfig);
        }
      }
    } else {
      // If not cloning, verify user is allowed to set all values in the empty config
      RoleHandler rh = shr.getRoleHandler(service, roleType);
      checkNotNull(rh);
      if (!currentUserMgr.hasAllAuthorities(rh
        .getConfigSpec().getAuthorities())) {
        throw new SecurityException(
            "Not authorized to create a group without cloning");
      }
    }
    em.persistService(service);
    DbUser user = getLoggedInUser(em);
    // Unlike cluster and service creation, only the post-commit event is recorded here, with no
    // DbAudit row.
    em.addPostCommitHandler(new AuditRoleConfigGroupCommitHandler(user, group,
      EventCode.EV_ROLE_CONFIG_GROUP_CREATED, this.serverLocale,
      eventClientFactory.getPublishAPI()));
    return group;
  }

  /**
   * Creates a role config group.
   */
  @Override
  public DbRoleConfigGroup createRoleConfigGroup(CmfEntityManager em,
    String serviceName, String roleType, String name, String cloneName) {
    // Group names are unique across all services: an existing group of that name anywhere rejects
    // the request before the group is built.
    DbService service = em.findServiceByName(serviceName);
    if (service == null) {
      throw new IllegalArgumentException(
        "Could not find service: " + serviceName);
    }
    if (em.findRoleConfigGroupByName(name) != null) {
      throw new IllegalArgumentException(String.format(
        "A role config group named %s already exists.", name));
    }
    DbRoleConfigGroup group = new DbRoleConfigGroup(roleType, name);
    group.setService(service);
    return createRoleConfigGroup(em, group, cloneName);
  }

  @Override
  public DbRoleConfigGroup createRoleConfigGroup(CmfEntityManager em,
      String serviceName, String roleType, String cloneName) {
    return createRoleConfigGroup(em, serviceName, roleType,
        generateGroupName(em, serviceName, roleType), cloneName);
  }

  /**
   * Generates a new, unused role group name.
   */
  @VisibleForTesting
  String generateGroupName(CmfEntityManager em, String serviceName,
      String roleType) {
    // Joins service name, role type and a counter with dashes and returns the first unused name.
    // For service "svc" and type "R" it tries "svc-R-1", then "svc-R-2", and so on until
    // findRoleConfigGroupByName finds nothing.
    int i = 1;
    while (true) {
      String candidate = Joiner.on('-').join(serviceName, roleType, i);
      if (em.findRoleConfigGroupByName(candidate) == null) {
        return candidate;
      }
      i++;
    }
  }

  /**
   * Deletes an empty, non-base role group. Deleting a whole service does not
   * go through this method.
   */
  @Override
  public long deleteRoleConfigGroup(CmfEntityManager em, DbRoleConfigGroup group) {
    if (!group.getRoles().isEmpty()) {
      throw new IllegalArgumentException(
          "Cannot delete non-empty role group: " + group);
    }

    if (group.isBase()) {
      throw new MessageException(I18n.t("error.roleGroups.isBase",
        group.getDisplayName()));
    }

    long id = group.getId();

    // The group is unlinked from host templates and its configs are deleted before it is removed
    // from its service; as with creation, only the post-commit event is recorded, with no DbAudit
    // row.
    for (DbHostTemplate ht : em.findAllHostTemplatesWithGroup(group)) {
      ht.removeRoleConfigGroup(group);
    }

    RoleConfigGroupUtils.deleteConfigsFromGroup(em, group);
    group.getService().removeRoleConfigGroup(group);

    DbUser user = getLoggedInUser(em);
    em.addPostCommitHandler(new AuditRoleConfigGroupCommitHandler(user, group,
      EventCode.EV_ROLE_CONFIG_GROUP_DELETED, this.serverLocale,
      eventClientFactory.getPublishAPI()));
    
    return id;
  }

  @Override
  public long deleteRoleConfigGroup(CmfEntityManager em, String name) {
    DbRoleConfigGroup group = em.findRoleConfigGroupByName(name);
    if (group == null) {
      throw new IllegalArgumentException(
          "Could not find role group: " + name);
    }
    return deleteRoleConfigGroup(em, group);
  }

  @Override
  public Iterable<DbRole> changeRoleConfigGroup(CmfEntityManager em,
    Iterable<DbRole> roles, String groupName) {
    Preconditions.checkNotNull(roles);

    DbRoleConfigGroup newGroup = em.findRoleConfigGroupByName(groupName);
    if (newGroup == null) {
      throw new IllegalArgumentException(
        "Could not find role group: " + groupName);
    }
    return changeRoleConfigGroup(em, roles, newGroup);
  }

  @Override
  public Iterable<DbRole> changeRoleConfigGroup(CmfEntityManager em,
      Iterable<DbRole> roles, DbRoleConfigGroup newGroup) {
    Preconditions.checkNotNull(roles);

    // Each role is checked and moved in turn: its type must equal the group's, and
    // checkUnauthorizedParamValues must accept moving it from its old group to the new one given
    // the current user's authorities. The input iterable is returned as is.
    String groupRoleType = newGroup.getRoleType();
    for (DbRole role : roles) {
      String roleType = role.getRoleType();
      // Role group must have same role type as all roles.
      if (!roleType.equals(groupRoleType)) {
        throw new MessageException(I18n.t("error.roleGroups.sameType",
          Humanize.humanizeRoleType(roleType)));
      }
      DbRoleConfigGroup oldGroup = role.getRoleConfigGroup();
      if (!RoleConfigGroupUtils.checkUnauthorizedParamValues(shr.getRoleHandler(role),
          oldGroup, newGroup, currentUserMgr.getAuthorities())) {
        throw new SecurityException(
            "Not authorized to move roles between these groups");
      }

      oldGroup.removeRole(role);
      newGroup.addRole(role);
    }
    return roles;
  }

  @Override
  public boolean renameRoleConfigGroup(CmfEntityManager em,
    DbRoleConfigGroup group, String newGroupName) {
    boolean doChange = validateRoleConfigGroupWithNewName(
          em, group, newGroupName);
    if (!doChange) {
      return false;
    }
    // As with the other group operations, no DbAudit row is written, only the post-commit event
    // carrying newGroupName.
    DbUser user = getLoggedInUser(em);
    em.addPostCommitHandler(new AuditRoleConfigGroupCommitHandler(user,
      group, EventCode.EV_ROLE_CONFIG_GROUP_RENAMED, this.serverLocale,
      eventClientFactory.getPublishAPI(), newGroupName));

    group.setDisplayName(newGroupName);
    return true;
  }

  /**
   * Display names are compared only among this service's groups. Matching the group's own current
   * name returns false so the rename does nothing; matching another group throws MessageException.
   */
  private boolean validateRoleConfigGroupWithNewName(CmfEntityManager em,
    DbRoleConfigGroup group, String newGroupName) {
    for (DbRoleConfigGroup existing : group.getService()
      .getRoleConfigGroups()) {
      if (existing.getDisplayName().equals(newGroupName)) {
        if (existing.equals(group)) {
          return false;
        }
        throw new MessageException(I18n.t("error.roleGroups.existingGroup",
          newGroupName));
      }
    }
    if (!Util.isNameValid(newGroupName)) {
      throw new MessageException(I18n.t("message.displayName.invalid"));
    }
    return true;
  }

  private DbConfig createConfig(CmfEntityManager em, ParamSpec<?> ps, String value,
      DbService service, DbRole role, DbRoleConfigGroup group,
      DbConfigContainer container, DbHost host,
      DbExternalAccount externalAccount) {
    // With an external account the config belongs to that account alone and the other owner
    // arguments are ignored; without one, the eight-argument overload picks the owner.
    if (externalAccount == null) {
      return createConfig(em, ps, value, service, role, group, container, host);
    }
    return new DbConfig(externalAccount, ps.getTemplateName(), value);
  }

  private DbConfig createConfig(CmfEntityManager em, ParamSpec<?> ps, String value,
    DbService service, DbRole role, DbRoleConfigGroup group,
    DbConfigContainer container, DbHost host) {
    // A container wins over everything: with a host the config is a host config, otherwise a
    // container config. Without a container a service is required, and then group gives a group
    // config, role a role config, neither a service-level config, and both together throw.
    checkNotNull(ps);
    String attr = ps.getTemplateName();
    if (container != null) {
      DbConfig config = null;
      if (host != null) {
        config = new DbConfig(host, attr, value);
      } else {
        config = new DbConfig(container, attr, value);
      }
      return config;
    }
    if (service == null) {
      throw new IllegalArgumentException("Host, Container and Service are all null");
    }
    if (role == null && group != null) {
      return new DbConfig(service, group, attr, value);
    } else if (role != null && group == null) {
      return new DbConfig(role, attr, value);
    } else if (role == null && group == null) {
      return new DbConfig(service, attr, value);
    } else {
      throw new IllegalArgumentException("Both role and group are set");
    }
  }

  @Override
  public DbConfig setConfig(CmfEntityManager em, ParamSpec<?> param,
      DbConfig newConfig) {
    // Feature and authorization checks come first, against the scope of the new config. A stored
    // match with an unchanged value returns the passed-in config with no write; a changed value is
    // copied onto the stored config, which is returned, and the provider's optimistic lock version
    // rises by one. A new config is added to its provider and the provider persisted. The observer
    // records the change before either write.
    featureMgr.check(param);
    this.currentUserMgr.check(Authorizer.CONFIG_TO_AUTHSCOPE.apply(newConfig),
        param);

    DbConfigProvider provider = newConfig.getConfigProvider();

    DbConfig oldConfig = provider.findConfig(newConfig);
    if (oldConfig != null) {
      // If config existed and value is the same, don't persist.
      checkState(oldConfig.equals(newConfig));
      // StringUtils.equals is null-tolerant, so two null values compare equal and return early.
      if (StringUtils.equals(oldConfig.getValueCoercingNull(),
          newConfig.getValueCoercingNull())) {
        return newConfig;
      }
      subject.getObserver(em)
          .addConfigChange(param, oldConfig, newConfig);
      oldConfig.setValue(newConfig.getValueCoercingNull());
      oldConfig.setUpdateContext(newConfig.getUpdateContext());
      // Return the existing, updated config.
      newConfig = oldConfig;
      // Bump the provider's version since one of its configs changed
      provider.setOptimisticLockVersion(provider.getOptimisticLockVersion() + 1);
    } else {
      subject.getObserver(em).addConfigChange(param, null, newConfig);
      provider.addConfig(newConfig);
      em.persistEntity((DbBase) provider);
    }

    // Increment config generation in case it has changed.
    if (param.isChangesIncreaseConfigGeneration()) {
      incrementConfigGenerationForConfigContainer(newConfig);
    }

    return newConfig;
  }

  @Override
  public DbConfig setConfigUnsafe(CmfEntityManager em, ParamSpec<?> param, String value,
      DbService service, DbRole role, DbRoleConfigGroup group, DbConfigContainer container,
      DbHost host) {
    // Takes a raw string value rather than a typed one, but still ends in setConfig with its
    // feature and authorization checks; this overload uses ConfigUpdateContext NONE.
    return setConfigUnsafe(em, param, value, service, role, group, container, host,
        Enums.ConfigUpdateContext.NONE);
  }

  @Override
  public DbConfig setConfigUnsafe(CmfEntityManager em, ConfigDetails configDetails,
      Enums.ConfigUpdateContext configUpdateContext) {
    // When configDetails.externalAccount is set, createConfig builds an external-account config
    // and ignores the other owners.
    final DbConfig config = createConfig(em, configDetails.param, configDetails.value,
        configDetails.service, configDetails.role, configDetails.group, configDetails.container,
        configDetails.host, configDetails.externalAccount);
    config.setUpdateContext(configUpdateContext);
    return setConfig(em, configDetails.param, config);
  }

  @Override
  public DbConfig setConfigUnsafe(CmfEntityManager em, ParamSpec<?> param, String value,
      DbService service, DbRole role, DbRoleConfigGroup group, DbConfigContainer container,
      DbHost host, Enums.ConfigUpdateContext configUpdateContext) {
    return setConfigUnsafe(em, new ConfigDetails().setParam(param).setValue(value)
        .setService(service).setRole(role).setGroup(group).setContainer(container).setHost(host),
        configUpdateContext);
  }

  @Override
  public <T> DbConfig setConfig(final CmfEntityManager em,
      final ParamSpec<T> param, final T value, DbService service, DbRole role,
      DbRoleConfigGroup group, DbConfigContainer container, DbHost host) {
    return setConfig(em, param, value, service, role, group, container,
        host, Enums.ConfigUpdateContext.NONE);
  }

  @Override
  public <T> DbConfig setConfig(final CmfEntityManager em,
      final ParamSpec<T> param, final T value, DbService service, DbRole role,
      DbRoleConfigGroup group, DbConfigContainer container, DbHost host,
      Enums.ConfigUpdateContext configUpdateContext) {
    // The typed value is rendered with param.toConfigFileString; a null value stays null instead
    // of being rendered.
    String str = value == null ? null : param.toConfigFileString(value);
    DbConfig config =
        createConfig(em, param, str, service, role, group, container, host);
    config.setUpdateContext(configUpdateContext);
    return setConfig(em, param, config);
  }

  @Override
  public DbConfig getConfig(CmfEntityManager em, ParamSpec<?> param,
    DbService service, DbRole role, DbRoleConfigGroup group,
    DbConfigContainer container, DbHost host) {
    // Builds a key carrying the placeholder value and returns whatever the key's provider finds,
    // so the result is null when nothing is stored, as setConfig also assumes. Unlike setConfig
    // and the delete paths, no feature or authorization check is made.
    DbConfig config =
        createConfig(em, param, PLACEHOLDER_CONFIG_VALUE, service, role,
            group, container, host);
    return config.getConfigProvider().findConfig(config);
  }

  @Override
  public long deleteConfig(CmfEntityManager em, final ConfigDetails configDetails) {
    // deleteConfigHelper returns null when nothing matched; this method turns that into
    // IllegalArgumentException, while deleteConfigIfFound ignores it.
    Long id = deleteConfigHelper(em, configDetails.param, configDetails.service, configDetails.role,
        configDetails.group, configDetails.container, configDetails.host,
        configDetails.externalAccount);
    if (id == null) {
      throw new IllegalArgumentException("Could not find config to delete with template name: "
          + configDetails.param.getTemplateName());
    }
    return id.longValue();
  }


  @Override
  public long deleteConfig(CmfEntityManager em, ParamSpec<?> param,
    DbService service, DbRole role, DbRoleConfigGroup group,
    DbConfigContainer container, DbHost host) {
    return deleteConfig(em, new ConfigDetails().setParam(param).setService(service).setRole(role)
        .setGroup(group).setContainer(container).setHost(host));
  }

  @Override
  public void deleteConfigIfFound(CmfEntityManager em, ParamSpec<?> param,
    DbService service, DbRole role, DbRoleConfigGroup group,
    DbConfigContainer container, DbHost host) {
    deleteConfigHelper(em, param, service, role, group, container, host, null);
  }

  @Override
  public void deleteConfigIfFound(CmfEntityManager em, DbService service,
    ParamSpec<?> ps, Enum<?> roleType) {
    deleteConfigIfFound(em, service, ps, roleType.name());
  }

  @Override
  public void deleteConfigIfFound(CmfEntityManager em, DbService service,
      ParamSpec<?> ps, String roleType) {
    // For every group of the role type, the role-level config of each member role is deleted
    // first, then the group-level one; service-level configs are untouched.
    for (DbRoleConfigGroup group : service.getRoleConfigGroups(roleType)) {
      for (DbRole role : group.getRoles()) {
        deleteConfigIfFound(em, ps, service, role, null, null, null);
      }
      deleteConfigIfFound(em, ps, service, null, group, null, null);
    }
  }


  private Long deleteConfigHelper(CmfEntityManager em, ParamSpec<?> param,
      DbService service, DbRole role, DbRoleConfigGroup group,
      DbConfigContainer container, DbHost host, DbExternalAccount externalAccount) {
    // Returns the deleted config's id, or null when none was found. The observer change and the
    // generation bump happen while the config is still attached, since
    // incrementConfigGenerationForConfigContainer reaches the container through the config. The
    // checkState fails if the provider that found the config refuses to remove it.
    featureMgr.check(param);

    // Find the DbConfig in the database
    DbConfig key =
        createConfig(em, param, PLACEHOLDER_CONFIG_VALUE, service,
            role, group, container, host, externalAccount);

    this.currentUserMgr.check(Authorizer.CONFIG_TO_AUTHSCOPE.apply(key), param);

    DbConfig found = key.getConfigProvider().findConfig(key);
    if (found == null) {
      return null;
    }

    subject.getObserver(em).addConfigChange(param, found, null);

    // Increment config generation before the config is removed
    if (param.isChangesIncreaseConfigGeneration()) {
      incrementConfigGenerationForConfigContainer(found);
    }

    long id = found.getId();

    // Remove the config from its provider
    DbConfigProvider configProvider = found.getConfigProvider();
    DbConfig removed = configProvider.removeConfig(found);
    checkState(removed != null, "Failed to remove " + found + " from " + configProvider);

    // Delete it from the entity manager
    em.deleteConfig(found);
    return Long.valueOf(id);
  }

  /**
   * Only CONFIG_CONTAINER-scope configs bump a generation; other scopes leave it unchanged here.
   */
  private void incrementConfigGenerationForConfigContainer(DbConfig config) {
    if (config.getConfigScope() == Enums.ConfigScope.CONFIG_CONTAINER) {
      config.getConfigContainer().incrementConfigGeneration();
    }
  }

  private void addAuditOnCmdStart(CmfEntityManager em, DbCommand cmd, CmdArgs cmdArgs) {
    // Records the command start; a command that is no longer active when it is returned gets its
    // finish audit immediately as well.
    DbUser user = getLoggedInUser(em);
    CommandAuditUtils.addCmdStartAuditInfo(em, cmd, cmdArgs, user, getLoggedInUserIP(),
        this.serverLocale, eventClientFactory.getPublishAPI(), this.shr);
    if (!cmd.isActive()) {
      CommandAuditUtils.addCmdFinishAuditInfo(em, cmd, user, getLoggedInUserIP(),
          this.serverLocale, eventClientFactory.getPublishAPI(), this.shr, false);
    }
  }

  /**
   * Executes a global command.
   * @param em an {@link CmfEntityManager}
   * @param command the symbolic name of the command to execute
   * @param args command arguments
   * @return a handle to the created command
   */
  @Override
  public DbCommand executeGlobalCmd(final CmfEntityManager em,
      final String command, final CmdArgs args) {
    // The command methods share this shape: pushLocale switches I18n to the server locale, the
    // work runs in AuthScopeContext.privilegedMode through executeCmd, and popLocale in finally
    // restores the caller's locale even when the command throws. Global and cluster commands are
    // persisted explicitly before auditing.
    try {
      pushLocale();
      return executeCmd(new Supplier<DbCommand>() {
        @Override
        public DbCommand get() {
          DbCommand dbc = shr.executeGlobalCommand(command, args);
          em.persistCommand(dbc);
          addAuditOnCmdStart(em, dbc, args);
          return dbc;
        }
      });
    } finally {
      popLocale();
    }
  }

  @Override
  public DbCommand executeClusterCmd(final CmfEntityManager em, final DbCluster cluster, final String command,
      final CmdArgs args) {
    checkArgument(cluster != null);
    checkArgument(command != null);
    try {
      pushLocale();
      return executeCmd(new Supplier<DbCommand>() {
        @Override
        public DbCommand get() {
          DbCommand dbc = shr.executeClusterCommand(command, cluster, args);
          em.persistCommand(dbc);
          addAuditOnCmdStart(em, dbc, args);
          return dbc;
        }
      });
    } finally {
      popLocale();
    }
  }

  @Override
  public DbCommand executeServiceCmd(final CmfEntityManager em, final DbService service,
      final String command, final SvcCmdArgs args) {
    checkArgument(service != null);
    checkArgument(command != null);
    try {
      pushLocale();
      return executeCmd(new Supplier<DbCommand>() {
        @Override
        public DbCommand get() {
          // Service commands are flushed rather than persisted here, and checkState rejects a
          // result that names a role.
          DbCommand dbc = shr.executeCommand(service, command, args);
          checkState(null == dbc.getRole());
          em.flush();
          addAuditOnCmdStart(em, dbc, args);
          return dbc;
        }
      });
    } finally {
      popLocale();
    }
  }

  /**
   * Execute a specific role command.
   */
  @Override
  public DbCommand executeRoleCommand(final CmfEntityManager em, final DbRole role,
      final String command, final CmdArgs args) {
    checkArgument(role != null);
    checkArgument(command != null);
    try {
      pushLocale();
      return executeCmd(new Supplier<DbCommand>() {
        @Override
        public DbCommand get() {
          // After the flush the command must carry an id; a null id fails checkState before any
          // audit is recorded.
          DbCommand dbc = shr.executeRoleCommand(role, command, args);
          em.flush();
          checkState(dbc.getId() != null, "Command must not have registered itself with service.");
          addAuditOnCmdStart(em, dbc, args);
          return dbc;
        }
      });
    } finally {
      popLocale();
    }
  }

  @Override
  public DbCommand executeHostCommand(final CmfEntityManager em,
      final DbHost host, final String command,
      final CmdArgs args) {
    try {
      pushLocale();
      return executeCmd(new Supplier<DbCommand>() {
        @Override
        public DbCommand get() {
          // Host commands go through the registry's host handler and are neither persisted nor
          // flushed here before auditing.
          HostHandler hostHandler = shr.getHostHandler();
          DbCommand dbc = shr.executeHostCommand(hostHandler, host, command, args);
          addAuditOnCmdStart(em, dbc, args);
          return dbc;
        }
      });
    } finally {
      popLocale();
    }
  }

  @Override
  public DbCommand retryCmd(CmfEntityManager em, DbCommand cmd) {
    // Names outside RETRY_ALLOWED_FOR_COMMANDS fail with UnsupportedOperationException; otherwise
    // the registry builds the retried command, which is persisted and returned. Unlike the execute
    // methods, no audit is written and executeCmd is not used.
    if (!RETRY_ALLOWED_FOR_COMMANDS.contains(cmd.getName())) {
      throw new UnsupportedOperationException(
          String.format("Command %s(%s) does not support retry operation.",
              cmd.getName(), cmd.getId()));
    }

    try {
      pushLocale();
      DbCommand retriedCmd = shr.retryCmd(cmd);
      em.persistCommand(retriedCmd);
      return retriedCmd;
    } finally {
      popLocale();
    }
  }

  @Override
  public boolean canRetry(DbCommand cmd) {
    // After the name filter, prepareForRetry is called with true and any exception means false.
    // UnsupportedOperationException and IllegalArgumentException are expected and silent; anything
    // else is logged through THROTTLING_LOGGER.
    if (!RETRY_ALLOWED_FOR_COMMANDS.contains(cmd.getName())) {
      return false;
    }

    try {
      shr.prepareForRetry(cmd, true);
      return true;
    } catch (UnsupportedOperationException | IllegalArgumentException e) {
      // Turns out this command is not supported.
      return false;
    } catch (Exception e) {
      THROTTLING_LOGGER.warn(
          String.format("Unexpected error occured during canRetry check" +
              " for command %s(%s).", cmd.getName(), cmd.getId()), e);
      return false;
    }
  }

  @Override
  public DbCommand abortCmd(CmfEntityManager em, long id) {
    try {
      pushLocale();
      // The command is looked up by id, aborted through the registry, and an abort audit is
      // recorded with true as its last flag, all under the server locale.
      DbCommand dbc = em.findCommand(id);
      shr.abortCommand(dbc);
      CommandAuditUtils.addCmdAbortAuditInfo(em, dbc, getLoggedInUser(em), getLoggedInUserIP(),
          this.serverLocale,eventClientFactory.getPublishAPI(), this.shr, true);
      return dbc;
    } finally {
      popLocale();
    }
  }

  @Override
  public void setUserPassword(CmfEntityManager em, DbUser user, String password) {
    checkArgument(user != null);
    checkArgument(password != null);
    // Only users with password login may have a password set. A fresh salt is drawn per call and
    // the password hashed with it through the PasswordEncoder, so setting the same password twice
    // stores different hashes. Hash and salt are stored together because isPasswordValid needs
    // both.
    checkArgument(user.getPasswordLogin());

    long pwSalt = RANDOM.nextLong();
    String pwHash = encodePassword(password, pwSalt);
    user.setPasswordHash(pwHash);
    user.setPasswordSalt(pwSalt);
    user.setRawPassword(password);

    DbAudit audit = DbAuditDao.auditUpdated(getLoggedInUser(em), getLoggedInUserIP(), user);
    em.persistAudit(audit);
  }

  private String encodePassword(String password, long pwSalt) {
    return this.pwEnc.encodePassword(password, pwSalt);
  }

  @Override
  public boolean isPasswordValid(CmfEntityManager em, DbUser user, String password) {
    checkArgument(user != null);
    checkArgument(password != null);

    // Re-hashes the candidate with the stored salt and compares it with the stored hash; a
    // different password yields a different hash and false.
    long pwSalt = user.getPasswordSalt();
    String pwCurrHash = user.getPasswordHash();

    String pwNewHash = encodePassword(password, pwSalt);
    return pwNewHash.equals(pwCurrHash);
  }

  @Override
  public void deleteHost(CmfEntityManager cmfEM, DbHost host) {
    // Requires the host to have no roles at all, a stricter test than removeHostFromCluster, which
    // only counts roles of cluster services. Schedules and commands go first, then the host's
    // HOST-scope configs are removed from the shared host container and the host is dropped as a
    // scope of it, undoing createHost. The heartbeat is cleared and tags deleted before the host
    // row.
    Preconditions.checkState(host.getRoles().isEmpty(),
        "Cannot delete host with associated roles.");
    DbUser user = getLoggedInUser(cmfEM);
    DbAudit audit = DbAuditDao.auditDeleted(user, getLoggedInUserIP(), host);
    cmfEM.persistAudit(audit);

    List<DbCommand> activeCmds = cmfEM.getCommandDao().getActiveHostCommands(host);
    if (!activeCmds.isEmpty()) {
      throw new IllegalStateException(String.format(
              "Host %s has %d active commands", host.getName(),
              activeCmds.size()));
    }

    // Delete any command schedules
    deleteCommandSchedules(cmfEM, cmfEM.findCommandSchedulesByHost(host));

    cmfEM.getCommandDao().deleteHostCommands(host);

    DbConfigContainer container = host.getConfigContainer();
    for (DbConfig c : container.getImmutableConfigs()) {
      if (c.getConfigScope() == Enums.ConfigScope.HOST &&
          host.equals(c.getHost())) {
        container.removeConfig(c);
        cmfEM.deleteConfig(c);
      }
    }
    container.removeScope(host);

    host.setHeartbeat(null);
    deleteAllTags(cmfEM, host.getId(), ApiEntityType.HOST);
    cmfEM.deleteHost(host);
    cmfEM.addPostCommitHandler(new AuditHostCommitHandler(user, host,
        EventCode.EV_HOST_DELETED, this.serverLocale,
        eventClientFactory.getPublishAPI()));
  }

  @Override
  public Set<DbRole> deleteCredentials(CmfEntityManager cmfEM,
      List<DbCredential> credentials) {
    // Deletes each credential while collecting its principal, then scans all roles: a role whose
    // handler lists any of those principals among its required principals has its merged keytab
    // cleared and is returned. The break keeps each role from being handled twice.
    Set<String> principals = Sets.newHashSet();
    for (DbCredential credential : credentials) {
      String principal = credential.getPrincipal();
      LOG.info("Removing credential for principal:" + principal);
      cmfEM.deleteCredential(credential);
      principals.add(principal);
    }

    Set<DbRole> affectedRoles = Sets.newHashSet();
    for (DbRole role : cmfEM.findAllRoles()) {
      RoleHandler rh = shr.getRoleHandler(role);

      for (String principal:
          rh.getRequiredPrincipals(role, null).values()) {
        if (principals.contains(principal)) {
          affectedRoles.add(role);
          role.setMergedKeytab(null);
          break;
        }
      }
    }
    return affectedRoles;
  }

  @Override
  public DbUser addUser(CmfEntityManager em, String username, String password) {
    return addUser(em, username, password, true);
  }

  @Override
  public DbUser addUser(CmfEntityManager em, String username, String password,
      boolean passwordLogin) {
    // The password is hashed with a fresh salt, and the hash, not the password, goes to the
    // five-argument overload; the three-argument form always enables password login.
    long pwSalt = RANDOM.nextLong();
    String pwHash = this.encodePassword(password, pwSalt);
    DbUser user = addUser(em, username, pwHash, Long.valueOf(pwSalt), passwordLogin);
    user.setRawPassword(password);
    return user;
  }

  @Override
  public DbUser addUser(CmfEntityManager em, String username,
      String passwordHash, Long passwordSalt, boolean passwordLogin) {
    DbUser newUser =
        new DbUser(username, passwordHash, passwordSalt, passwordLogin);
    em.persistUser(newUser);
    // When flushing is deferred to commit, the new user is flushed here before the audit row that
    // refers to it is built.
    if (em.getFlushMode() == FlushModeType.COMMIT) {
      em.flush();
    }
    DbUser loggedInUser = getLoggedInUser(em);
    DbAudit audit =
        DbAuditDao.auditCreated(loggedInUser, getLoggedInUserIP(), newUser);
    em.persistAudit(audit);
    em.addPostCommitHandler(new AuditUserCommitHandler(loggedInUser, newUser,
        null, EventCode.EV_USER_CREATED, this.serverLocale,
        eventClientFactory.getPublishAPI()));
    return newUser;
  }

  @Override
  public DbAuthRole addAuthRole(CmfEntityManager em, UserRole uRole) {
    // Neither addAuthRole overload writes an audit row or event; they only persist the role.
    DbAuthRole newAuthRole = new DbAuthRole(uRole);
    em.persistAuthRole(newAuthRole);
    return newAuthRole;
  }

  @Override
  public DbAuthRole addAuthRole(CmfEntityManager em, DbAuthRole newAuthRole) {
    em.persistAuthRole(newAuthRole);
    return newAuthRole;
  }

  @Override
  public DbUser getLoggedInUser(CmfEntityManager cmfEM) {
    return currentUserMgr.getLoggedInUser(cmfEM);
  }

  @Override
  public String getLoggedInUserIP() {
    return currentUserMgr.getLoggedInUserIP();
  }

  @Override
  public void assignUserRoles(CmfEntityManager em, DbUser user, Set<UserRole> roles) {
    // UserRole values with no stored DbAuthRole are dropped by toDbAuthRole and so are not
    // assigned.
    assignUserAuthRoles(em, user, toDbAuthRole(em, roles));
  }

  @Override
  public List<UserRole> getAllowedUserRoles() {
    // Keeps the UserRole values whose feature FeatureManager reports enabled, in enum order.
    List<UserRole> roles =  Lists.newArrayList();
    for (UserRole u: UserRole.values()) {
      if (featureMgr.hasFeature(u.getFeature())) {
        roles.add(u);
      }
    }
    return roles;
  }

  @Override
  public List<DbAuthRole> getAllowedAuthRoles(CmfEntityManager em) {
    List<DbAuthRole> aRoles = Lists.newArrayList();
    for (DbAuthRole a: em.findAllAuthRoles()) {
      // Auth roles are filtered by the feature of the UserRole named by their effective role name;
      // UserRole.valueOf throws IllegalArgumentException if that name is not a UserRole constant.
      if (featureMgr.hasFeature(UserRole.valueOf(a.getEffectiveUserRoleName()).getFeature())) {
        aRoles.add(a);
      }
    }
    return aRoles;
  }

  @Override
  public void assignUserAuthRoles(CmfEntityManager em, DbUser user,
      Set<DbAuthRole> uaRoles) {
    // An unchanged role set returns at once, with no audit or session expiry. Otherwise roles
    // dropped from the set lose the user, each newly added role must pass the feature check and
    // gets its own post-commit assignment event, one DbAudit row covers the whole update, and the
    // user's sessions are expired.
    DbUser loggedInUser = getLoggedInUser(em);

    // If the auth roles are unchanged, do nothing.
    if (uaRoles.equals(user.getImmutableAuthRole())) {
      return;
    }

    // Remove the user from roles no longer assigned
    Set<DbAuthRole> removed = Sets.difference(user.getImmutableAuthRole(), uaRoles);
    Iterator removedIterator = removed.iterator();
    while(removedIterator.hasNext()) {
      DbAuthRole existing = (DbAuthRole)removedIterator.next();
      existing.removeUser(user);
    }

    for (DbAuthRole role: Sets.difference(uaRoles, user.getImmutableAuthRole())) {
      // check that the role being added is available in the FeatureManager
      featureMgr.check(UserRole.valueOf(role.getEffectiveUserRoleName()));
      role.addUser(user);
      em.addPostCommitHandler(new AuditUserCommitHandler(loggedInUser, user,
          role, EventCode.EV_USER_ROLE_ASSIGNED, this.serverLocale,
          eventClientFactory.getPublishAPI()));
    }
    DbAudit audit =
        DbAuditDao.auditUpdated(loggedInUser, getLoggedInUserIP(), user);
    em.persistAudit(audit);
    sessionService.expireUserSessions(user.getName());
  }

  @Override
  public void expireSessions(CmfEntityManager em, String userName) {
    DbUser user = em.findUserByName(userName);
    if (user != null) {
      sessionService.expireUserSessions(userName);
      LOG.info(String.format("User sessions of user: %s killed.", userName));
      return;
    }
    throw new IllegalArgumentException(
        String.format("%s is not a valid user.", userName));
  }

  @Override
  public void assignExternalMappingAuthRoles(CmfEntityManager em,
      DbExternalMapping ext, Set<DbAuthRole> eRoles) {

    // If the auth roles are unchanged, do nothing.
    if (eRoles.equals(ext.getImmutableAuthRole())) {
      return;
    }
    // Remove the mapping from roles no longer assigned
    Set<DbAuthRole> removed = Sets.difference(ext.getImmutableAuthRole(), eRoles);
    Iterator iterator = removed.iterator();
    while(iterator.hasNext()) {
      DbAuthRole existing = (DbAuthRole)iterator.next();
      existing.removeExternalMapping(ext);
    }

    for (DbAuthRole role: eRoles) {
      featureMgr.check(UserRole.valueOf(role.getEffectiveUserRoleName()));
      role.addExternalMapping(ext);
    }
  }

  @Override
  public void deleteUserAuthRoles(CmfEntityManager em, DbUser user) {
    for(DbAuthRole existing : user.getImmutableAuthRole()) {
      existing.removeUser(user);
    }
    // Removes the user from every auth role it holds and expires its sessions; the DbAuthRole
    // overload below detaches all users of one role without touching sessions.
    sessionService.expireUserSessions(user.getName());
  }

  @Override
  public void deleteUserAuthRoles(CmfEntityManager em, DbAuthRole aRole) {
    aRole.removeUsers(aRole.getImmutableUsers());
  }

  @Override
  public DbExternalMapping addExternalMapping(final CmfEntityManager em,
      String name, String type) {

    // The name is trimmed before storing, and the type string must name an ExternalMappingType
    // constant or valueOf throws. The new mapping is then given an empty role set.
    DbExternalMapping ext = new DbExternalMapping(name.trim(),
        ExternalMappingType.valueOf(type));
    em.persistExternalMapping(ext);
    // assign default roles - none.
    Set<DbAuthRole> extAuthRoles = Sets.newHashSet();
    assignExternalMappingAuthRoles(em, ext, extAuthRoles);
    return ext;
  }

  @Override
  public void addExternalMapping(CmfEntityManager em, DbExternalMapping ext) {
    em.persistExternalMapping(ext);
  }

  @Override
  public void removeExternalMappingAuthRole(CmfEntityManager em,
      DbAuthRole aRole, DbExternalMapping ext) {
    if (aRole.getExternalMappings().contains(ext))
      aRole.getExternalMappings().remove(ext);
  }

  @Override
  public void deleteExternalMappingAuthRole(CmfEntityManager em, DbExternalMapping ext) {
    for(DbAuthRole existing : ext.getImmutableAuthRole()) {
      existing.removeExternalMapping(ext);
    }
  }

  @Override
  public void renameExternalMapping(CmfEntityManager em, DbExternalMapping ext, String newName) {
    // Only the code changes; no validation or audit is done.
    ext.setCode(newName);
  }

  @Override
  public void assignUsers(CmfEntityManager em, DbAuthRole aRole, Set<DbUser> users) {
    // An identical user set returns before the feature check. Each Sets.difference is a live view
    // over the role's users, so it is copied into a HashSet before the loop changes those users.
    // Internal users are never removed, even when missing from the requested set.
    if (users.equals(aRole.getImmutableUsers())) {
      // No need to do anything, we already have these users
      return;
    }

    // check that the role being assigned is available in the FeatureManager
    featureMgr.check(UserRole.valueOf(aRole.getEffectiveUserRoleName()));
    // remove old users except for the cmf-internal user
    for(DbUser existing : Sets.newHashSet(Sets.difference(aRole.getImmutableUsers(), users))) {
      // don't need to do anything to internal-user
      if (existing.isInternal()) {
        continue;
      }
      aRole.removeUser(existing);
    }
    // add any new users
    for (DbUser newUser : Sets.newHashSet(Sets.difference(users, aRole.getImmutableUsers()))) {
      aRole.addUser(newUser);
    }
  }

  @Override
  public void assignExternalMappings(CmfEntityManager em, DbAuthRole aRole, Set<DbExternalMapping> exts) {
    // Same pattern as assignUsers, without the feature check or the internal-user exception; both
    // differences are copied before the role is changed.
    if (exts.equals(aRole.getImmutableExts())) {
      // No need to do anything, we already have these External Mappings
      return;
    }
    // remove old External Mappings
    for(DbExternalMapping existing : Sets.newHashSet(Sets.difference(aRole.getImmutableExts(), exts))) {
      aRole.removeExternalMapping(existing);
    }
    // add any new External Mappings
    for (DbExternalMapping newExt : Sets.newHashSet(Sets.difference(exts, aRole.getImmutableExts()))) {
      aRole.addExternalMapping(newExt);
    }
  }

  @Override
  public void assignAuthScopes(CmfEntityManager em, DbAuthRole aRole, Set<DbAuthScope> scopes) {
    // check that the role being assigned is available in the FeatureManager
    featureMgr.check(UserRole.valueOf(aRole.getEffectiveUserRoleName()));
    if (scopes.equals(aRole.getScopes())) {
      // No need to do anything, we already have these Scopes
      return;
    }
    // remove old Scopes
    for(DbAuthScope existing : Sets.newHashSet(Sets.difference(aRole.getScopes(), scopes))) {
      aRole.getScopes().remove(existing);
    }
    // add any new Scopes
    for (DbAuthScope newScope : Sets.newHashSet(Sets.difference(scopes, aRole.getScopes()))) {
      aRole.getScopes().add(newScope);
    }
  }

  @Override
  public void updateBaseAuthRole(CmfEntityManager em, DbAuthRole aRole, DbAuthRole baseRole) {
    aRole.setBaseRoleId(baseRole);
  }

  @Override
  public void deleteUser(CmfEntityManager em, DbUser user, boolean expireUserSession) {
    // The audit and deletion event are recorded before the user row is deleted; expireUserSession
    // false leaves sessions alone, and the two-argument overload passes true.
    DbUser loggedInUser = getLoggedInUser(em);
    DbAudit audit = DbAuditDao.auditDeleted(loggedInUser, getLoggedInUserIP(), user);
    em.persistAudit(audit);
    em.addPostCommitHandler(new AuditUserCommitHandler(loggedInUser, user, null,
        EventCode.EV_USER_DELETED, this.serverLocale,
        eventClientFactory.getPublishAPI()));
    if (expireUserSession) {
      sessionService.expireUserSessions(user.getName());
    }
    em.deleteUser(user);
  }

  @Override
  public void deleteExternalMapping(CmfEntityManager em, DbExternalMapping ext) {
    em.deleteExternalMapping(ext);
  }

  @Override
  public void deleteUser(CmfEntityManager em, DbUser user) {
    deleteUser(em, user, true);
  }

  @Override
  public void deleteAuthRole(CmfEntityManager em, DbAuthRole aRole) {
    em.deleteAuthRole(aRole);
  }

  @Override
  public DbClientConfig buildServiceClientConfig(CmfEntityManager em,
      DbService service) throws IllegalAccessException {
    // Fails in steps with localized messages: a placeholder service handler gives
    // IllegalStateException, a missing client config handler UnsupportedOperationException, and a
    // handler reporting creation unavailable the checked IllegalAccessException. Any exception
    // from createClientConfig is logged and rethrown as IllegalStateException with the cause kept.
    ServiceHandler sh = shr.get(service);
    if (sh.isPlaceholder()) {
      String msg = I18n.t("message.clientConfig.serviceHandlerNotFound",
          service.getName(), service.getServiceType());
      throw new IllegalStateException(msg);
    }
    ClientConfigHandler ch = sh.getClientConfigHandler();
    if (ch == null) {
      String msg = I18n.t("message.clientConfig.clientConfigHandlerNotFound",
          service.getName());
      throw new UnsupportedOperationException(msg);
    }
    // Check that client config creation is available
    if (!ch.isCreateClientConfigAvailable(em, service)) {
      String msg = I18n.t("message.clientConfig.clientConfigNotAvailable",
          service.getName());
      throw new IllegalAccessException(msg);
    }
    DbClientConfig cc = null;
    try {
      cc = ch.createClientConfig(service);
    } catch (Exception e) {
      LOG.warn("Exception while building client config: ", e);
      String msg = I18n.t("message.clientConfig.createClientConfigFailed",
          service.getName());
      throw new IllegalStateException(msg, e);
    }
    return cc;
  }

  private void pushLocale() {
    // Saves the current I18n locale on this thread's stack and switches to the server locale; each
    // push is matched by a popLocale in the finally block of its caller.
    previousLocales.get().push(I18n.getLocale());
    I18n.setLocale(serverLocale.getLocale());
  }

  private void popLocale() {
    // Restores the most recently saved locale; ArrayDeque.pop throws on an empty stack, so this is
    // only called after pushLocale.
    I18n.setLocale(previousLocales.get().pop());
  }

  private CmfEntityManager.CmfEMEventHandler
    createAuditEntityStateChangeHandler(
      final DbUser user, EntityType<?> et, Object entity, EventCode eventCode) {
    // Builds the post-commit event handler for a cluster, service, role or host; a role's handler
    // also gets its service and host. Any other type throws IllegalArgumentException.
    CmfEntityManager.CmfEMEventHandler handler = null;
    if (et == EntityType.CLUSTER) {
      handler =
          new AuditClusterCommitHandler(user, EntityType.CLUSTER.cast(entity),
            eventCode, this.serverLocale,
            eventClientFactory.getPublishAPI());
    } else if (et == EntityType.SERVICE) {
      handler =
          new AuditServiceCommitHandler(user, EntityType.SERVICE.cast(entity),
            eventCode, this.serverLocale,
            eventClientFactory.getPublishAPI());
    } else if (et == EntityType.ROLE) {
      DbRole role = EntityType.ROLE.cast(entity);
      handler =
          new AuditRoleCommitHandler(user, role, role.getService(),
            role.getHost(), eventCode, this.serverLocale,
            eventClientFactory.getPublishAPI());
    } else if (et == EntityType.HOST) {
      handler =
          new AuditHostCommitHandler(user, EntityType.HOST.cast(entity),
            eventCode, this.serverLocale,
            eventClientFactory.getPublishAPI());
    } else {
      throw new IllegalArgumentException("Unexpected entity type " + et);
    }
    return handler;
  }

  @Override
  public void enterMaintenanceMode(CmfEntityManager em, Maintainable entity) {
    // Version agreement is checked first, even when maintenance mode is already on. An entity
    // already in maintenance mode returns without audit; otherwise the mode is entered, audited,
    // and the event code is chosen by entity type for the post-commit handler.
    verifyVersion(entity);
    DbUser user = getLoggedInUser(em);
    if (entity.checkMaintenanceMode().isOn()) {
      return;
    } else {
      entity.enterMaintenanceMode();
      DbAudit audit =
          DbAuditDao.auditEnteredMaintenanceMode(user, getLoggedInUserIP(),
              entity);
      em.persistAudit(audit);

      EventCode code;
      final EntityType<?> entityType = entity.getEntityType();
      if (entityType == EntityType.CLUSTER) {
        code = EventCode.EV_CLUSTER_MAINTENANCE_MODE_ENTERED;
      } else if (entityType == EntityType.HOST) {
        code = EventCode.EV_HOST_MAINTENANCE_MODE_ENTERED;
      } else if (entityType == EntityType.SERVICE) {
        code = EventCode.EV_SERVICE_MAINTENANCE_MODE_ENTERED;
      } else if (entityType == EntityType.ROLE) {
        code = EventCode.EV_ROLE_MAINTENANCE_MODE_ENTERED;
      } else {
        throw new IllegalArgumentException(
            "Unexpected entity type: " + entityType);
      }
      em.addPostCommitHandler(createAuditEntityStateChangeHandler(user,
          entityType, entity, code));
    }
  }

  @Override
  public void exitMaintenanceMode(CmfEntityManager em, Maintainable entity) {
    // Mirror of enterMaintenanceMode without the version check; leaving is a no-op when the mode
    // is already off.
    DbUser user = getLoggedInUser(em);
    if (!entity.checkMaintenanceMode().isOn()) {
      return;
    } else {
      entity.leaveMaintenanceMode();
      DbAudit audit =
          DbAuditDao.auditExitedMaintenanceMode(user, getLoggedInUserIP(),
              entity);
      em.persistAudit(audit);

      final EntityType<?> entityType = entity.getEntityType();
      EventCode code;
      if (entityType == EntityType.CLUSTER) {
        code = EventCode.EV_CLUSTER_MAINTENANCE_MODE_EXITED;
      } else if (entityType == EntityType.HOST) {
        code = EventCode.EV_HOST_MAINTENANCE_MODE_EXITED;
      } else if (entityType == EntityType.SERVICE) {
        code = EventCode.EV_SERVICE_MAINTENANCE_MODE_EXITED;
      } else if (entityType == EntityType.ROLE) {
        code = EventCode.EV_ROLE_MAINTENANCE_MODE_EXITED;
      } else {
        throw new IllegalArgumentException(
            "Unexpected entity type: " + entityType);
      }
      em.addPostCommitHandler(createAuditEntityStateChangeHandler(user,
          entityType, entity, code));
    }
  }

  @Override
  public void startDecommissioning(CmfEntityManager em, Decommissionable entity) {
    DbUser user = getLoggedInUser(em);

    // Starts only from COMMISSIONED or OFFLINED; any other state returns silently with no audit,
    // so a role already DECOMMISSIONING is left as is.
    if (entity.getCommissionState() == CommissionState.COMMISSIONED
        || entity.getCommissionState() == CommissionState.OFFLINED) {
      entity.startDecommissioning();
      DbAudit audit =
          DbAuditDao.auditStartDecommission(user, getLoggedInUserIP(), entity);
      em.persistAudit(audit);

      EventCode code;
      final EntityType<?> entityType = entity.getEntityType();
      if (entityType == EntityType.CLUSTER) {
        code = EventCode.EV_CLUSTER_START_DECOMMISSION;
      } else if (entityType == EntityType.HOST) {
        code = EventCode.EV_HOST_START_DECOMMISSION;
      } else if (entityType == EntityType.SERVICE) {
        code = EventCode.EV_SERVICE_START_DECOMMISSION;
      } else if (entityType == EntityType.ROLE) {
        code = EventCode.EV_ROLE_START_DECOMMISSION;
      } else {
        throw new IllegalArgumentException(
            "Unexpected entity type: " + entityType);
      }
      em.addPostCommitHandler(createAuditEntityStateChangeHandler(user,
          entityType, entity, code));
    }
  }

  @Override
  public void finishDecommissioning(CmfEntityManager em, Decommissionable entity) {
    DbUser user = getLoggedInUser(em);

    // Only an entity in DECOMMISSIONING is finished; other states are a silent no-op.
    if (entity.getCommissionState() == CommissionState.DECOMMISSIONING) {
      entity.finishDecommissioning();
      DbAudit audit =
          DbAuditDao
              .auditFinishDecommission(user, getLoggedInUserIP(), entity);
      em.persistAudit(audit);

      EventCode code;
      final EntityType<?> entityType = entity.getEntityType();
      if (entityType == EntityType.CLUSTER) {
        code = EventCode.EV_CLUSTER_FINISH_DECOMMISSION;
      } else if (entityType == EntityType.HOST) {
        code = EventCode.EV_HOST_FINISH_DECOMMISSION;
      } else if (entityType == EntityType.SERVICE) {
        code = EventCode.EV_SERVICE_FINISH_DECOMMISSION;
      } else if (entityType == EntityType.ROLE) {
        code = EventCode.EV_ROLE_FINISH_DECOMMISSION;
      } else {
        throw new IllegalArgumentException(
            "Unexpected entity type: " + entityType);
      }
      em.addPostCommitHandler(createAuditEntityStateChangeHandler(user,
          entityType, entity, code));
    }
  }

  @Override
  public void recommission(CmfEntityManager em, Decommissionable entity) {
    DbUser user = getLoggedInUser(em);

    // Any state other than COMMISSIONED is recommissioned, including DECOMMISSIONING, OFFLINING
    // and OFFLINED; a COMMISSIONED entity is left as is.
    if (entity.getCommissionState() != CommissionState.COMMISSIONED) {
      entity.recommission();
      DbAudit audit =
          DbAuditDao.auditRecommission(user, getLoggedInUserIP(), entity);

      em.persistAudit(audit);

      EventCode code;
      final EntityType<?> entityType = entity.getEntityType();
      if (entityType == EntityType.CLUSTER) {
        code = EventCode.EV_CLUSTER_RECOMMISSION;
      } else if (entityType == EntityType.HOST) {
        code = EventCode.EV_HOST_RECOMMISSION;
      } else if (entityType == EntityType.SERVICE) {
        code = EventCode.EV_SERVICE_RECOMMISSION;
      } else if (entityType == EntityType.ROLE) {
        code = EventCode.EV_ROLE_RECOMMISSION;
      } else {
        throw new IllegalArgumentException(
            "Unexpected entity type: " + entityType);
      }
      em.addPostCommitHandler(createAuditEntityStateChangeHandler(user,
          entityType, entity, code));
    }
  }

  @Override
  public void startOfflining(CmfEntityManager em, Decommissionable entity) {
    // Offlining applies to roles only; other entity types throw before the state is looked at. A
    // role that is not COMMISSIONED returns silently.
    final EntityType<?> entityType = entity.getEntityType();
    if (entityType != EntityType.ROLE) {
      throw new IllegalArgumentException(
          "Unexpected entity type: " + entityType);
    }
    EventCode code = EventCode.EV_ROLE_START_OFFLINE;
    if (entity.getCommissionState() != CommissionState.COMMISSIONED) {
      return;
    }
    entity.startOfflining();
    DbUser user = getLoggedInUser(em);
    DbAudit audit =
        DbAuditDao.auditStartOffline(user, getLoggedInUserIP(), entity);
    em.persistAudit(audit);
    em.addPostCommitHandler(createAuditEntityStateChangeHandler(user,
        entityType, entity, code));
  }

  @Override
  public void finishOfflining(CmfEntityManager em, Decommissionable entity) {
    // Finishes only a role in OFFLINING; a role in any other state is left unchanged with no
    // audit.
    final EntityType<?> entityType = entity.getEntityType();
    if (entityType != EntityType.ROLE) {
      throw new IllegalArgumentException(
          "Unexpected entity type: " + entityType);
    }
    EventCode code = EventCode.EV_ROLE_FINISH_OFFLINE;
    if (entity.getCommissionState() != CommissionState.OFFLINING) {
      return;
    }
    entity.finishOfflining();
    DbUser user = getLoggedInUser(em);
    DbAudit audit =
        DbAuditDao.auditFinishOffline(user, getLoggedInUserIP(), entity);
    em.persistAudit(audit);
    em.addPostCommitHandler(createAuditEntityStateChangeHandler(user,
        entityType, entity, code));
  }

  @Override
  public DbCmPeer createCmPeer(CmfEntityManager em, DbCmPeer peer) {
    // Each field the peer needs is required non-null up front; checkNotNull throws
    // NullPointerException on the first missing one.
    checkNotNull(peer);
    checkNotNull(peer.getName());
    checkNotNull(peer.getType());
    checkNotNull(peer.getUrl());
    checkNotNull(peer.getUsername());
    checkNotNull(peer.getPassword());

    em.persistCmPeer(peer);

    DbAudit audit =
        DbAuditDao.auditCreated(getLoggedInUser(em), getLoggedInUserIP(),
          peer);
    em.persistAudit(audit);
    return peer;
  }

  @Override
  public void deleteCmPeer(CmfEntityManager em, DbCmPeer peer) {
    checkNotNull(peer);

    // The audit row is built after deleteCmPeer from the peer object still in hand.
    em.deleteCmPeer(peer);

    DbAudit audit =
        DbAuditDao.auditDeleted(getLoggedInUser(em), getLoggedInUserIP(),
          peer);
    em.persistAudit(audit);
  }

  @Override
  public DbCmPeer updateCmPeer(CmfEntityManager em, DbCmPeer peer, String name,
    String url, String username, String password, CmPeerType type) {
    // Name and type may be passed but must equal the current ones; null means keep. A new URL
    // replaces the old one. A new username requires a new password as well and both are set
    // together; a password given without a username is ignored.
    if (name != null) {
      Preconditions
          .checkArgument(name.equals(peer.getName()),
            "Peer name cannot be modified.");
    }
    if (type != null) {
      Preconditions
          .checkArgument(type.equals(peer.getType()),
            "Peer type cannot be modified.");
    }
    if (url != null) {
      peer.setUrl(url);
    }
    if (username != null) {
      checkArgument(password != null, "Missing new password.");
      peer.setUsername(username);
      peer.setPassword(password);
    }

    DbAudit audit =
        DbAuditDao.auditUpdated(getLoggedInUser(em), getLoggedInUserIP(),
          peer);
    em.persistAudit(audit);
    return peer;
  }

  @Override
  public DbUser getCmUser() {
    return currentUserMgr.getCmUser();
  }

  @Override
  public List<ExternalAccountCategoryHandler> getExternalAccountCategories() {
    List<ExternalAccountCategoryHandler> available =
        Lists.newArrayList();
    // Goes through each DbExternalAccountCategory and keeps the handlers whose feature is enabled.
    for (DbExternalAccountCategory cat : DbExternalAccountCategory.values()) {
      ExternalAccountCategoryHandler handler =
          shr.getExternalAccountCategoryHandler(cat);
      if (featureMgr.hasFeature(handler.getFeature())) {
        available.add(handler);
      }
    }
    return available;
  }

  @Override
  public DbExternalAccount createExternalAccount(CmfEntityManager em,
    String name, String displayName, DbExternalAccountType type,
    Map<ParamSpec<?>, String> configs) {
    // The name is validated and must be unused, and the display name must be unused too. The
    // account is persisted before its configs, and each config goes through setConfig, so feature
    // and authorization checks apply to every value. A null or empty map creates an account
    // without configs.
    validateSpecialChar("external account", name);

    DbExternalAccount externalAccount = new DbExternalAccount();

    DbExternalAccount externalAccountOriginal =
        em.findExternalAccountByName(name);
    if (externalAccountOriginal != null) {
      throw new IllegalArgumentException("Account already exists: " + name);
    }
    if (em.findExternalAccountByDisplayName(displayName) != null) {
      throw new IllegalArgumentException("Account already exists with display name: " + displayName);
    }
    externalAccount.setType(type);
    externalAccount.setName(name);
    externalAccount.setDisplayName(displayName);
    externalAccount.setCreatedInstant(Instant.now());
    externalAccount.setLastModifiedInstant(Instant.now());
    em.persistEntity(externalAccount);

    if (configs != null && !configs.isEmpty()) {
      for (Map.Entry<ParamSpec<?>, String> configEntry : configs.entrySet()) {
        DbConfig newConfig =
            new DbConfig(externalAccount, configEntry.getKey()
                .getTemplateName(), configEntry.getValue());
        this.setConfig(em, configEntry.getKey(), newConfig);
      }
    }

    DbUser user = getLoggedInUser(em);
    DbAudit audit =
        DbAuditDao.auditCreated(user, getLoggedInUserIP(), externalAccount);
    em.persistAudit(audit);
    em.addPostCommitHandler(new AuditExternalAccountCommitHandler(user, externalAccount,
        EventCode.EV_EXTERNAL_ACCOUNT_CREATED, this.serverLocale,
        eventClientFactory.getPublishAPI()));

    LOG.info("Created new external account {}/{} of type {} ",
            externalAccount.getName(), externalAccount.getDisplayName(),
            externalAccount.getType());
    return externalAccount;
  }

  @Override
  public DbExternalAccount updateExternalAccount(CmfEntityManager em,
    String name, String displayName, Map<ParamSpec<?>, String> configs) {
    // A null displayName keeps the current one; a different one must not belong to another
    // account. The modification time is always refreshed, and each given config goes through
    // setConfig, which skips unchanged values.
    if (displayName != null) {
      validateSpecialChar("external account display", displayName);
    }
    DbExternalAccount account = em.findExternalAccountByName(name);
    if (account == null) {
      throw new IllegalArgumentException("Account not found to update: " + name);
    }

      if (displayName != null && !account.getDisplayName().equals(displayName)) {
          if (em.findExternalAccountByDisplayName(displayName) != null) {
              throw new IllegalArgumentException(
                      "Account already exists with display name: " + displayName);
          } else {
              account.setDisplayName(displayName);
          }
      }
      account.setLastModifiedInstant(Instant.now());
    em.persistEntity(account);

    if (configs != null && !configs.isEmpty()) {
      for (Map.Entry<ParamSpec<?>, String> configEntry : configs.entrySet()) {
        DbConfig newConfig =
            new DbConfig(account, configEntry.getKey()
                .getTemplateName(), configEntry.getValue());
        this.setConfig(em, configEntry.getKey(), newConfig);
      }
    }

    DbUser user = getLoggedInUser(em);
    DbAudit audit =
        DbAuditDao.auditUpdated(user, getLoggedInUserIP(), account);
    em.persistAudit(audit);
    em.addPostCommitHandler(new AuditExternalAccountCommitHandler(user, account,
        EventCode.EV_EXTERNAL_ACCOUNT_MODIFIED, this.serverLocale,
        eventClientFactory.getPublishAPI()));

    LOG.info("Updated external account {}/{} of type {} ",
        account.getName(), account.getDisplayName(),
        account.getType());
    return account;
  }

  @Override
  public DbExternalAccount deleteExternalAccount(CmfEntityManager em,
    String name) {
    checkArgument(name != null, "account name not specified");

    DbExternalAccount account = em.findExternalAccountByName(name);
    if (account == null) {
      throw new IllegalArgumentException("Account with name: " + name + " not found");
    }

    // de-reference configs from the account
    Set<DbConfig> configs = account.getImmutableConfigs();
    for (DbConfig config : configs) {
      account.removeConfig(config);
      em.deleteConfig(config);
    }

    em.deleteEntity(account);

    DbUser user = getLoggedInUser(em);
    DbAudit audit =
        DbAuditDao.auditDeleted(user, getLoggedInUserIP(), account);
    em.persistAudit(audit);
    em.addPostCommitHandler(new AuditExternalAccountCommitHandler(user, account,
        EventCode.EV_EXTERNAL_ACCOUNT_DELETED, this.serverLocale,
        eventClientFactory.getPublishAPI()));

    LOG.info("Deleted external account {}/{} of type {} ",
        account.getName(), account.getDisplayName(),
        account.getType());
    return account;
  }

  private void deleteCommandSchedules(CmfEntityManager em, List<DbCommandSchedule> schedules) {
    // Each schedule's commands are unlinked from it and deleted before the schedule row. A
    // post-commit handler then tells every registered listener about every deleted schedule; it is
    // registered even for an empty list, in which case it notifies nothing.
    for (DbCommandSchedule sch : schedules) {
      // Detach and delete the commands of the schedule
      List<DbCommand> cmds = em.findCommandsBySchedule(sch);
      for (DbCommand cmd : cmds) {
        cmd.setSchedule(null);
        em.getCommandDao().delete(cmd);
      }
      em.deleteCommandSchedule(sch);
    }
    em.addPostCommitHandler(new CmfEntityManager.CmfEMEventHandler() {
      @Override
      public void handleCmfEmEvent(CmfEntityManager cmfEM) {
        for (DbCommandSchedule sch : schedules) {
          for (CmdScheduleDelListener listener : cmdScheduleDelListeners) {
            listener.onCmdScheduleDeletion(sch);
          }
        }
      }
    });
  }

  @Override
  public void updateRelease(CmfEntityManager em, DbCluster cluster, Release release,
      String reason) throws VersionChangeException {
    // The server must not be older than the release with its minor rounded down; then the
    // rounded-off release is stored and every service and role must still have a handler. Any
    // VersionChangeException or RuntimeException adds a localized message, sets the phase to
    // FAILURE and is rethrown. Only after success are role config groups refreshed and the change
    // audited.
    checkNotNull(cluster);
    checkNotNull(release);

    Release cmRelease = VersionData.getRelease().roundOff();
    Release prevRelease = cluster.getCdhVersion();

    List<MessageWithArgs> diagnosticMessages = Lists.newArrayList();
    Enums.DiagnosticsEventPhase phase = Enums.DiagnosticsEventPhase.SUCCESS;
    try {
      if (cmRelease.getVersion().compareTo(release.roundDownMinor().getVersion()) < 0) {
        throw new TooNewCdhException(release,
            ImmutableList.<DbService>of(),
            ImmutableList.<DbRole>of());
      }

      cluster.setCdhVersion(release.roundOff());
      // Make sure all services / roles have handlers.
      ensureServiceRoleHandlers(em, cluster);
    } catch (VersionChangeException e) {
      diagnosticMessages.add(MessageWithArgs.of(
          "message.operation.cdhversion.change.error", e.getMessage()));
      phase = Enums.DiagnosticsEventPhase.FAILURE;
      throw e;
    } catch (RuntimeException e) {
      diagnosticMessages.add(MessageWithArgs.of(
          "message.operation.cdhversion.change.error", e.getMessage()));
      phase = Enums.DiagnosticsEventPhase.FAILURE;
      throw e;
    } finally {
      // Compares with release.roundOff(), the value stored above, so a diagnostics event is
      // written on success or failure whenever the release really changes, and re-applying the
      // current release writes none.
      if (!prevRelease.equals(release.roundOff())) {
        em.persistEntity(DbDiagnosticsEvent.builder()
            .eventName(Enums.DiagnosticsEventType.CDH_VERSION_CHANGE, phase)
            .detailsEvent(CdhVersionChangeDiagnosticsEventDetails.of(
                phase,
                prevRelease.toString(),
                release.toString(),
                reason,
                cluster.getUuid(),
                diagnosticMessages))
            .build());
      }
    }

    // Now all the services have service handlers. Update the role config groups
    // of every service.
    for (DbService s : em.findServicesInCluster(cluster)) {
      RoleConfigGroupUtils.updateRoleConfigGroups(em, shr.get(s), s);
    }

    DbUser user = getLoggedInUser(em);
    DbAudit audit = DbAuditDao.auditCdhVersionUpgrade(user, getLoggedInUserIP(), cluster);
    em.persistAudit(audit);
    em.addPostCommitHandler(
        new AuditClusterCommitHandler(user, cluster,
            EventCode.EV_CLUSTER_CDH_VERSION_UPDATED, this.serverLocale,
            eventClientFactory.getPublishAPI()));
  }

  /** Verifies that all services and roles have a handler in the new version. */
  private void ensureServiceRoleHandlers(CmfEntityManager em, DbCluster cluster)
      throws VersionChangeException {
    // Collects unsupported services, and for supported services their unsupported roles; roles of
    // an unsupported service are not listed separately. The exception carries the cluster's
    // release, which updateRelease has already set to the new one.
    List<DbService> unsupportedServices = Lists.newArrayList();
    List<DbRole> unsupportedRoles = Lists.newArrayList();
    for (DbService service : em.findServicesInCluster(cluster)) {
      if (!shr.isSupported(service)) {
        unsupportedServices.add(service);
      } else {
        for (DbRole role : service.getRoles()) {
          if (!shr.get(service).isSupported(role.getRoleType())) {
            unsupportedRoles.add(role);
          }
        }
      }
    }
    if (unsupportedServices.isEmpty() && unsupportedRoles.isEmpty()) {
      return;
    }
    throw new VersionChangeException(
        cluster.getCdhVersion(), unsupportedServices, unsupportedRoles);
  }

  private Set<DbAuthRole> toDbAuthRole(CmfEntityManager em, Set<UserRole> roles) {
    // Maps each UserRole to its stored DbAuthRole and skips any with none, so the result can be
    // smaller than the input.
    Set<DbAuthRole> newRoles = Sets.newHashSet();
    for (UserRole role : roles) {
      DbAuthRole findAuthRole = em.findAuthRole(role);
      if (findAuthRole != null) {
        newRoles.add(findAuthRole);
      }
    }
    return newRoles;
  }

  private DbCommand executeCmd(Supplier<DbCommand> s) {
    // Every execute method runs its supplier through here, so command creation happens in
    // AuthScopeContext.privilegedMode.
    return AuthScopeContext.privilegedMode(s);
  }

  @Override
  public DbDataContext createDataContext(CmfEntityManager em, String name, String displayName,
                                         String nameservice, DbCluster baseCluster,
                                         List<ApiServiceRef> services) {
    // Validates the name, requires at least one service, and requires both name and display name
    // to be unused before the services are looked up by name. The audit records the base cluster,
    // but the data context itself is built only from the services.
    LOG.info(String.format("Creating Data Context %s using base cluster %s", name, baseCluster.getDisplayName()));

    validateDataContextName("Data Context", name);
    if (CollectionUtils.isEmpty(services)) {
      throw new IllegalArgumentException("Data Context must have services associated");
    }

    if (em.findDataContextByName(name) != null) {
      throw new IllegalArgumentException("Data Context already exists with name: " + name);
    }
    if (em.findDataContextByDisplayName(displayName) != null) {
      throw new IllegalArgumentException("Data Context already exists with display name: " + displayName);
    }
    Set<DbService> dbServices = Sets.newHashSet();
    for (ApiServiceRef service : services) {
      dbServices.add(em.findServiceByName(service.getServiceName()));
    }
    DbDataContext dataContext = DbDataContext.createDbDataContextFrom(name, displayName, nameservice, dbServices);
    em.persistEntity(dataContext);
    DbUser user = getLoggedInUser(em);
    DbAudit audit = DbAuditDao.auditCreated(user, getLoggedInUserIP(), dataContext, baseCluster);
    em.persistAudit(audit);
    LOG.info("Created new Data Context {}/{} using base cluster {}/{} ",
            dataContext.getName(), dataContext.getDisplayName(),
            baseCluster.getName(), baseCluster.getDisplayName());
    return dataContext;
  }

  @Override
  public DbDataContext deleteDataContext(CmfEntityManager em, String name) {
    // A data context still used by any compute cluster cannot be deleted; deleteCluster detaches a
    // compute cluster through removeComputeCluster, after which its data context can go.
    DbDataContext dataContext = em.findDataContextByName(name);
    Preconditions.checkArgument(dataContext != null, "Data Context not found");
    Preconditions.checkArgument(CollectionUtils.isEmpty(dataContext.getComputeClusters()),
                                "Data Context is still being used and cannot be deleted.");

    DbUser user = getLoggedInUser(em);
    DbAudit audit = DbAuditDao.auditDeleted(user, getLoggedInUserIP(), dataContext);
    em.persistAudit(audit);
    em.deleteEntity(dataContext);

    LOG.info("Deleted Data Context {}/{} ", dataContext.getName(), dataContext.getDisplayName());
    return dataContext;
  }

  // Creates a cluster admin auth role scoped to the given cluster.
  private DbAuthRole createGranularClusterAdminRole(CmfEntityManager em, DbCluster cluster) {
    // The new role is built from the global cluster admin role and given exactly one scope, the
    // given cluster, before it is persisted.
    DbAuthRole clusterAdmin = em.findAuthRole(UserRole.ROLE_CLUSTER_ADMIN);
    DbAuthRole role = new DbAuthRole(clusterAdmin);
    Set<DbAuthScope> clusters = new HashSet<>();
    clusters.add(new DbAuthScope(role, cluster));
    role.setScopes(clusters);
    em.persistAuthRole(role);
    return role;
  }

  @Override
  public void promoteClusterCreatorUserIfApplicable(CmfEntityManager cmfEM, DbCluster c) {
    // Only a current user holding ROLE_CLUSTER_CREATOR is promoted. A cluster-scoped admin role is
    // created, the user details service adds it to the current user, and the SecurityContext
    // receives a new token built from the updated details. If the bean lookup yields null, the
    // role is still created but the context is left unchanged.
    if (CurrentUser.getRoles().contains(UserRole.ROLE_CLUSTER_CREATOR)) {
      DbAuthRole role = createGranularClusterAdminRole(cmfEM, c);
      SecurityContext context = SecurityContextHolder.getContext();
      CMFUserDetailsService userDetailsService =
          (CMFUserDetailsService)AppContext.getApplicationContext().getBean("cmfUserDetailsService");
      if (userDetailsService != null) {
        LOG.info("Promoting cluster creator to granular cluster admin, updating Spring.");
        // Update the existing authentication to pick up the new collection of roles.
        UserDetails newUser = userDetailsService.addRoleToCurrentUser(cmfEM, role);
        LOG.debug(String.format("Got user details %s", Arrays.toString(newUser.getAuthorities().toArray())));
        CmfUsernamePasswordAuthenticationToken newAuthentication =
            new CmfUsernamePasswordAuthenticationToken((CMFUserDetailsService.CMFUser)newUser);
        context.setAuthentication(newAuthentication);
        SecurityContextHolder.setContext(context);
        LOG.debug("Promoted cluster creator to granular cluster admin, updated Spring to "
            + Arrays.toString(newAuthentication.getAuthorities().toArray()));
      }
    }
  }

  @Override
  public DbCluster createComputeCluster(CmfEntityManager cmfEM, String name, Release version,
                                        ApiDataContextRef apiDtxRef) throws VersionChangeException {
    // The cluster goes through the full createCluster checks, the creator may be promoted, the
    // cluster and data context are linked both ways, and the connector service is created through
    // createService, so it faces the same validation as any other service.
    DbDataContext dbDataContext = cmfEM.findDataContextByName(apiDtxRef.getName());
    Preconditions.checkArgument(dbDataContext != null, "datacontext not found.");
    DbCluster dbCluster = createCluster(cmfEM, name, version);
    promoteClusterCreatorUserIfApplicable(cmfEM, dbCluster);
    dbCluster.setFromDataContext(dbDataContext);
    // updates to persist
    cmfEM.persistCluster(dbCluster);
    dbDataContext.addComputeCluster(dbCluster);

    // create service to connect to base cluster
    String serviceName = StringUtils.lowerCase("DATA_CONTEXT_CONNECTOR")
        + "-" + dbCluster.getUuid().substring(32);
    DbService service = new DbService(dbCluster, serviceName, "DATA_CONTEXT_CONNECTOR");
    service.setDisplayName(dbDataContext.getName());
    service = createService(cmfEM, service);
    LOG.info("Created DataContext service {} for {}", service.getName(), dbCluster.getName());
    return dbCluster;
  }

  @Override
  public void populateClusterTags(CmfEntityManager cmfEM,
                                 DbCluster dbCluster, List<ApiEntityTag> tags) {
    // The populate methods all forward to addTags with the entity's id and its ApiEntityType,
    // which selects the entity type stored on each tag.
    addTags(cmfEM, dbCluster.getId(), ApiEntityType.CLUSTER, tags);
  }

  @Override
  public void populateServiceTags(CmfEntityManager cmfEM,
                                  DbService dbService, List<ApiEntityTag> tags) {
    addTags(cmfEM, dbService.getId(), ApiEntityType.SERVICE, tags);
  }
  @Override
  public void populateRoleTags(CmfEntityManager cmfEM,
                                  DbRole dbRole, List<ApiEntityTag> tags) {
    addTags(cmfEM, dbRole.getId(), ApiEntityType.ROLE, tags);
  }
  @Override
  public void populateHostTags(CmfEntityManager cmfEM,
                               DbHost dbHost, List<ApiEntityTag> tags) {
    addTags(cmfEM, dbHost.getId(), ApiEntityType.HOST, tags);
  }

  @Override
  public List<ApiEntityTag> deleteTags(CmfEntityManager cmfEM,
                                      long entityId, ApiEntityType entityType,
                                      List<ApiEntityTag> tags) {
    // Requires a non-zero entity id and a non-empty list. Each tag is looked up by name for this
    // entity and type, and a missing one throws IllegalArgumentException naming it. The list
    // passed in is returned.
    Preconditions.checkArgument(entityId != 0);
    Preconditions.checkArgument(CollectionUtils.isNotEmpty(tags));
    // delete tags from entity
    for(ApiEntityTag tag : tags) {
      DbTag tagToDelete = cmfEM.findEntityByTagNameType(
                                    tag.getName(),
                                    entityId,
                                    ApiModelFactory.API_TYPE_TO_ENTITY_MAP.get(entityType));
      Preconditions.checkArgument(tagToDelete != null,
              "Invalid tag provided " + tag.getName());
      cmfEM.deleteTag(tagToDelete);
    }
    return tags;
  }

  @Override
  public List<ApiEntityTag> deleteAllTags(CmfEntityManager cmfEM,
                                      long entityId, ApiEntityType entityType) {
    // Finds the entity's tags, converts them to name-value ApiEntityTag pairs, then deletes them;
    // an entity with no tags yields an empty list. The cluster, service, role and host deletions
    // call this before removing the entity.
    Preconditions.checkArgument(entityId != 0);
    List<DbTag> tags = cmfEM.findAllTagsEntityIdType(entityId,
            ApiModelFactory.API_TYPE_TO_ENTITY_MAP.get(entityType));
    List<ApiEntityTag> result = Lists.newArrayList();
    if (CollectionUtils.isNotEmpty(tags)) {
      // map to List of ApiEntityTag 
      result = tags.stream()
          .map(s -> new ApiEntityTag(s.getName(), s.getValue()))
          .collect(Collectors.toList());
      // delete all tags from entity
      tags.stream().forEach(t -> cmfEM.deleteTag(t));
    }
    return result;
  }

  @Override
  public List<ApiEntityTag> addTags(CmfEntityManager cmfEM,
                                    long entityId, ApiEntityType entityType,
                                    List<ApiEntityTag> tags) {
    // Each tag is checked by isValidTag just before it is persisted; entity id 0 is rejected up
    // front.
    Preconditions.checkNotNull(tags);
    Preconditions.checkArgument(entityId != 0);
    // persist valid tags only
    for (ApiEntityTag tag : tags) {
      Preconditions.checkArgument(isValidTag(tag),
              String.format("Invalid tag size. The tag name field should be less " +
                      "than (%d) and the tag value field should be less " +
                      "than (%d)",
                      128, 255));

      DbTag dbTag = DbTag.createDbTagFrom(tag.getName(), tag.getValue(),
                                    entityId,
                                    ApiModelFactory.API_TYPE_TO_ENTITY_MAP.get(entityType));
      //Persist new tag
      cmfEM.persistTag(dbTag);
    }
    return tags;
  }

  /**
   * Names may have up to 128 characters and values up to 255, both inclusive: a 128-character name
   * passes and a 129-character one fails.
   */
  private boolean isValidTag(ApiEntityTag tag) {
    return (tag.getName().length() <= 128 &&
            tag.getValue().length() <= 255);
  }

  @Override
  public DbControlPlane createControlPlane(CmfEntityManager cmfEM, String namespace,
      String dnsSuffix, String remoteRepoUrl, String k8Type, String version, String manifest,
      String valuesYaml) {
    // Only one control plane may exist per namespace and DNS suffix; a second with the same pair
    // is rejected before anything is built.
    DbControlPlane existing = cmfEM.findControlPlaneByNamespaceDomain(namespace, dnsSuffix);
    Preconditions.checkArgument(null == existing, "Control plane with namespace " + namespace + " and domain " + dnsSuffix + " already exists");
    DbControlPlane controlPlane = DbControlPlane.createDbControlPlaneFrom(namespace, dnsSuffix, remoteRepoUrl, k8Type, version, manifest, valuesYaml);
    cmfEM.persistControlPlane(controlPlane);
    return controlPlane;
  }

  @Override
  public long deleteControlPlane(CmfEntityManager cmfEM, long id) {
    // A missing control plane fails checkArgument with IllegalArgumentException; otherwise the id
    // read from the found entity is returned.
    DbControlPlane controlPlane = cmfEM.findControlPlane(id);
    Preconditions.checkArgument(controlPlane != null, "Could not find control plane with id ", id);
    id = controlPlane.getId();
    cmfEM.deleteControlPlane(controlPlane);
    return id;
  }
}
