/*
 * Implements the service-level data access operations behind the API. These create, read, update
 * and delete services, and read their configs, nameservices, client configs and credentials; they
 * also cover HBase tables, HDFS files, utilization reports and the setup of the management and
 * authentication services. Each public method is annotated @TxCommit or @TxReadOnly, resolves
 * entities through inherited finders such as findService and findCluster, and turns results into
 * API models through the inherited modelFactory. Reads that show live state build one status
 * Request for all entities involved, query the status provider once, and then pass each entity's
 * status and health report to the model factory. All service creation goes through the private
 * createService(DbCluster, ...), which validates the request and then creates configs, role config
 * groups, roles, display name, schedules and tags in that order.
 */
package com.wellerix.api.dao.impl;

import com.wellerix.api.ApiFeature;
import com.wellerix.api.DataView;
import com.wellerix.api.DownloadableClientConfig;
import com.wellerix.api.RoleConfigGroupDetails;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.dao.ReplicationManagerDao;
import com.wellerix.api.dao.RoleConfigGroupManagerDao;
import com.wellerix.api.dao.ServiceManagerDao;
import com.wellerix.api.internal.ApiHBaseTable;
import com.wellerix.api.internal.ApiHdfsFile;
import com.wellerix.api.internal.KerberosCredentials;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiDataContext;
import com.wellerix.api.model.ApiHBaseReplicationSetupCommandArgs;
import com.wellerix.api.model.ApiHealthSummary;
import com.wellerix.api.model.ApiImpalaUtilization;
import com.wellerix.api.model.ApiNameservice;
import com.wellerix.api.model.ApiNameserviceList;
import com.wellerix.api.model.ApiReplicationScheduleList;
import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiRoleConfigGroup;
import com.wellerix.api.model.ApiRoleConfigGroupList;
import com.wellerix.api.model.ApiRoleTypeConfig;
import com.wellerix.api.model.ApiRoleTypeList;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.model.ApiServiceConfig;
import com.wellerix.api.model.ApiServiceList;
import com.wellerix.api.model.ApiServiceRef;
import com.wellerix.api.model.ApiSnapshotPolicyList;
import com.wellerix.api.model.ApiYarnUtilization;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.cdhclient.common.hbase.HBaseSnapshotDescriptor;
import com.wellerix.cmf.cdhclient.common.hbase.HTableDescriptor;
import com.wellerix.cmf.cdhclient.common.hdfs.FileStatus;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.model.ClusterType;
import com.wellerix.cmf.model.DbClientConfig;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbDataContext;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.firehose.status.NameServiceStatus;
import com.wellerix.cmf.protocol.firehose.status.ServiceStatus;
import com.wellerix.cmf.security.components.SecurityUtils;
import com.wellerix.cmf.service.ClientConfigHandler;
import com.wellerix.cmf.service.ConnectorContext;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.HostUtils;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ConfigSpec;
import com.wellerix.cmf.service.hbase.HBaseClient;
import com.wellerix.cmf.service.hbase.HBaseReplicationSetupCommand;
import com.wellerix.cmf.service.hbase.HBaseUtils;
import com.wellerix.cmf.service.hdfs.DfsConnector;
import com.wellerix.cmf.service.hdfs.HdfsClient;
import com.wellerix.cmf.service.hdfs.HdfsConnector;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.hdfs.NameserviceInfo;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmon.firehose.nozzle.AvroHealthReport;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.server.cmf.FeatureManager;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.common.ServiceBlackListRegistry;
import com.wellerix.server.web.cmf.AppContext;
import com.wellerix.server.web.cmf.AuthScopeContext;
import com.wellerix.server.web.cmf.MessageException;
import com.wellerix.server.web.cmf.StatusProvider.NameService;
import com.wellerix.server.web.cmf.StatusProvider.Request;
import com.wellerix.server.web.cmf.StatusProvider.Response;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import org.apache.commons.collections.CollectionUtils;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceManagerDaoImpl extends ManagerDaoBase implements ServiceManagerDao {

  /**
   * The total number of attempts to auto generate a name before failing
   */
  private static final int TOTAL_ATTEMPTS_TO_AUTO_GENERATE = 20;

  private static final Logger LOG = LoggerFactory.getLogger(ServiceManagerDaoImpl.class);
  /**
   * Shares LOG's name but goes through a ThrottlingLogger built with a 15-minute duration. It is
   * used for warnings and errors that can repeat on every request, such as duplicate management
   * services or unreadable S3 snapshots.
   */
  private static final Logger THROTTLING_LOGGER =
      new ThrottlingLogger(LOG, Duration.standardMinutes(15));

  /**
   * Runs the rule sets used by the auto-assign and auto-configure methods. It is supplied by the
   * constructor and never reassigned.
   */
  private final DaoImplUtils daoImplUtils;

  /**
   * The factory goes to ManagerDaoBase, which exposes it as daoFactory for creating sibling DAOs
   * such as the role config group, replication and snapshot managers.
   */
  protected ServiceManagerDaoImpl(DAOFactory daoFactory, DaoImplUtils daoImplUtils) {
    super(daoFactory);
    this.daoImplUtils = daoImplUtils;
  }

  /**
   * Static so other DAOs can resolve a nameservice with only a registry. The service must support
   * both the DFS and the HDFS connector, otherwise IllegalArgumentException. The nameservice name
   * must appear in the DFS connector's nameservice set, otherwise NoSuchElementException. Only
   * then is the info read from the HDFS connector's nameservice handler.
   */
  protected static NameserviceInfo findNameservice(ServiceHandlerRegistry shr,
      DbService service, String nameservice) {
    if (!(shr.supportsServiceConnector(DfsConnector.TYPE, service) &&
          shr.supportsServiceConnector(HdfsConnector.TYPE, service))) {
      throw new IllegalArgumentException(
        String.format("'%s' is not an HDFS service.", service.getName()));
    }

    DfsConnector dfsConnector = shr.createServiceConnector(DfsConnector.TYPE, service);
    HdfsConnector hdfsConnector = shr.createServiceConnector(HdfsConnector.TYPE, service);
    Set<String> nameservices = dfsConnector.getNameservices();

    if (!nameservices.contains(nameservice)) {
      throw new NoSuchElementException(
          String.format("No nameservice '%s' in service '%s'.", nameservice, service.getName()));
    }

    return hdfsConnector.getNameserviceHandler().getNameserviceInfo(service, nameservice);
  }

  private DbHost findDefaultHost(DbCluster cluster, Long serviceVersion) {
    // Picks the first host, in the collection's iteration order, among the hosts eligible for the
    // handler's service version. An empty result throws IllegalArgumentException, and a null
    // cluster is reported as 'null' in the message.
    Collection<DbHost> hosts = HostUtils.findEligibleHostsByVersion(cmfEM, cluster, serviceVersion);
    if (hosts.isEmpty()) {
      String clusterName = cluster != null ? cluster.getName() : null;
      String fmt = "Cannot find a suitable default host for cluster '%s'.";
      throw new IllegalArgumentException(String.format(fmt, clusterName));
    }
    return hosts.iterator().next();
  }

  /**
   * Resolves the config spec to validate against. A null roleType selects the service-level spec.
   * A non-null roleType must name a role handler of the service, otherwise NoSuchElementException.
   */
  static ConfigSpec getConfigSpec(ServiceHandlerRegistry shr, DbService svc, String roleType) {
    ConfigSpec cspec;
    ServiceHandler sh = shr.get(svc);
    if (roleType != null) {
      RoleHandler rh = sh.getRoleHandler(roleType);
      if (rh == null) {
        throw new NoSuchElementException(
            String.format("No role type '%s' for service '%s'.", roleType, svc.getName()));
      }
      cspec = rh.getConfigSpec();
    } else {
      cspec = sh.getConfigSpec();
    }
    return cspec;
  }

  /**
   * Builds one service and everything nested in its ApiService. Non-cluster service types may have
   * a null cluster, and all others require one. The request object is modified in place: a missing
   * name or display name is generated and written back, so callers later see the generated values.
   */
  private DbService createService(DbCluster cluster, ApiService service,
      boolean createReplicationSchedule, boolean lenient, boolean allowCustomService) {
    String clusterName = null;
    // For non-cluster service types clusterName stays null, and that null is passed on to the role
    // config group and replication calls below.
    if (!ServiceHandlerRegistry.isNonClusterService(service.getType())) {
      if (cluster == null) {
        throw new IllegalArgumentException("Cluster must not be null.");
      } else {
        clusterName = cluster.getName();
      }
    }

    // Names are only generated when the caller gave none. The name is the lowercased type, and if
    // a service already has that name, the last four characters of a random UUID string are
    // appended. For example, type HDFS with an existing 'hdfs' yields 'hdfs-' followed by four hex
    // digits. Uniqueness of that suffixed name is not checked again.
    if (service.getName() == null) {
      String serviceName = service.getType().toLowerCase();
      if (cmfEM.findServiceByName(serviceName) != null) {
        // If the service exists, append a UUID to generate a unique name.
        serviceName += "-" + UUID.randomUUID().toString().substring(32);
      }
      service.setName(serviceName);

      // The display name is only generated together with a generated name. Its predicate treats a
      // display name as free when no service in this cluster already uses it.
      if (service.getDisplayName() == null) {
        service.setDisplayName(
          autoGenerate(cluster, service, Humanize.humanizeServiceType(service.getType()) + "%s",
          0, n -> cmfEM.findServiceByDisplayName(cluster, n) == null));
      }
    }
    ServiceHandler handler;
    // A custom version only applies when the caller allows it and supplies serviceVersion. The
    // handler is then chosen by type and parsed release instead of by the cluster's version. A
    // parse failure is rethrown as IllegalArgumentException with a format hint, and an unknown
    // type or version combination fails the checkArgument.
    if (allowCustomService && service.getServiceVersion() != null) {
      Release serviceVersion;
      try {
        serviceVersion = Release.parse(service.getServiceVersion());
      } catch (IllegalArgumentException e) {
        throw new IllegalArgumentException(
            String.format("Invalid service version '%s'. Please provide a valid CDH version in the format 'CDH x.y.z'",
            service.getServiceVersion()));
      }
      handler = serviceHandlerRegistry.get(service.getType(), serviceVersion);
      Preconditions.checkArgument(handler != null, String.format("No service type '%s' of version '%s' available.",
              service.getType(), service.getServiceVersion()));
    } else {
      handler = serviceHandlerRegistry.get(service.getType(), cluster);
      // Handler availability and the exclusion list are only checked when there is a cluster. For
      // a non-cluster service a null handler passes through here.
      if (cluster != null){
        Preconditions.checkArgument(handler != null,
                String.format("No service type '%s' available for cluster with version '%s'." +
                        " If you are attempting to add a service required for Cluster Upgrade, please specify the target version of your upgrade in the serviceVersion field.",
                service.getType(), cluster.getCdhVersion()));
        if (ServiceBlackListRegistry.serviceIsExcluded(service.getType(), cluster, true)){
          throw new IllegalArgumentException(String.format("Service type '%s' is not available for cluster '%s'",
                  service.getType(), cluster.getDisplayName()));
        }
      }
    }

    if ("DATA_CONTEXT_CONNECTOR".equals(service.getType())) {
      throw new IllegalArgumentException(String.format("Service type '%s' is not available for cluster '%s'",
              service.getType(), cluster.getDisplayName()));
    }

    // A compute cluster must have a data context with at least one base cluster before any service
    // is created on it, so a broken compute cluster fails before anything is written.
    if (null != cluster && cluster.getClusterType() == ClusterType.COMPUTE_CLUSTER) { // compute cluster
      DbDataContext context = cluster.getFromDataContext();
      if (null == context) {
        throw new IllegalArgumentException("Invalid cluster. Cluster is compute but has no data context");
      } else {
        DbCluster baseCluster = context.getBaseClusters().stream().findFirst().orElse(null);
        if (null == baseCluster) {
          throw new IllegalArgumentException("Invalid cluster. Cluster is compute but has no base clusters");
        }
      }
    }

    // Create the service in CMF
    DbService dbSvc;
    // When custom versions are allowed the requested version string goes to createService, even
    // when it is null.
    if (allowCustomService) {
      dbSvc = operationsManager.createService(cmfEM, cluster, service.getName(), service.getType(),
              service.getServiceVersion());
    } else {
      dbSvc = operationsManager.createService(cmfEM, cluster, service.getName(), service.getType());
    }

    ApiServiceConfig svcConfig = service.getConfig();
    // Service-level config is applied before groups and roles exist, with full spec validation
    // (rawUpdate false) and the caller's lenient flag.
    if (svcConfig != null) {
      updateServiceConfigsHelper(dbSvc, svcConfig, false, lenient);
    }

    // Base groups already exist on the new service, one per role type, so they are updated in
    // place under their existing names. Non-base groups are collected and created in a single
    // batch afterwards. A base group whose role type has no base group on the service leaves
    // existingBaseGrp null.
    if (service.getRoleConfigGroups() != null) {
      Preconditions.checkArgument(ApiFeature.ROLE_CONFIG_GROUPS.isAvailable(),
        "Role config groups are only available since API v3.");
      RoleConfigGroupManagerDao rcgManager = daoFactory.newRoleConfigGroupManager();

      ApiRoleConfigGroupList nonBaseGroups = new ApiRoleConfigGroupList();
      for (ApiRoleConfigGroup group : service.getRoleConfigGroups()) {
        if (group.isBase()) {
          DbRoleConfigGroup existingBaseGrp = dbSvc.getBaseRoleConfigGroup(group.getRoleType());
          rcgManager.updateRoleConfigGroup(new RoleConfigGroupDetails()
                  .setClusterName(clusterName)
                  .setServiceName(service.getName())
                  .setRoleConfigGroupName(existingBaseGrp.getName())
                  .setRoleConfigGroup(group)
                  .setMessage(null)
                  .setRawUpdate(false)
                  .setLenient(lenient));
        } else {
          nonBaseGroups.add(group);
        }
      }
      rcgManager.createRoleConfigGroups(clusterName, service.getName(), nonBaseGroups);
    }

    // Resolved lazily and at most once per call, so the eligible-host lookup only runs if some
    // role has no host reference, and every such role lands on the same host.
    DbHost defaultHost = null;
    if (service.getRoles() != null) {
      // Caches groups already confirmed to exist, so each referenced group name is looked up once
      // per service even when many roles share it.
      Map<String, DbRoleConfigGroup> alreadySeenRcgsByName = Maps.newHashMap();
      for (ApiRole role : service.getRoles()) {
        DbHost roleHost;

        Preconditions.checkArgument(role.getType() != null, "Missing role type.");

        // A host ID that cannot be found is rethrown as NoSuchElementException naming the role,
        // and the original message is dropped.
        if (role.getHostRef() != null) {
          try {
            roleHost = findHost(role.getHostRef().getHostId());
          } catch (NoSuchElementException e) {
            String fmt = "Missing host ID for role '%s'.";
            throw new NoSuchElementException(String.format(fmt, role.getName()));
          }
        } else {
          if (defaultHost == null) {
            defaultHost = findDefaultHost(cluster, handler.getServiceVersion());
          }
          roleHost = defaultHost;
        }

        String fmt = "Cannot find role type '%s' for service type '%s'.";
        Preconditions.checkArgument(handler.isSupported(role.getType()),
            String.format(fmt, service.getType(), role.getType()));

        // A role with no group reference is put in its role type's base group. A referenced group
        // must exist by name, otherwise IllegalArgumentException. The lookup is by name only, not
        // scoped to this service.
        String roleConfigGroupName;
        if (role.getRoleConfigGroupRef() == null) {
          // use the base group
          roleConfigGroupName = dbSvc.getBaseRoleConfigGroup(role.getType()).getName();
        } else {
          roleConfigGroupName = role.getRoleConfigGroupRef().getRoleConfigGroupName();
          if (!alreadySeenRcgsByName.containsKey(roleConfigGroupName)) {
            DbRoleConfigGroup group = cmfEM.findRoleConfigGroupByName(
                role.getRoleConfigGroupRef().getRoleConfigGroupName());
            if (group == null) {
              throw new IllegalArgumentException(
                  "Could not find role group: " + role.getRoleConfigGroupRef());
            }
            alreadySeenRcgsByName.put(roleConfigGroupName, group);
          }
        }

        // Create the role in CMF
        String roleName = role.getName();
        String serviceName = service.getName();
        String hostId = roleHost.getHostId();
        String hostname = roleHost.getName();
        String roleType = role.getType();
        DbRole dbRole;
        // Without a role name the operations manager names the role itself. With one, the given
        // name is used together with the host's ID and hostname.
        if (roleName == null) {
          dbRole = operationsManager.createRole(cmfEM, serviceName, hostId, roleType,
              roleConfigGroupName, false);
        } else {
          dbRole = operationsManager.createNamedRole(cmfEM, roleName, serviceName, hostId, hostname,
              roleType, roleConfigGroupName, false);
        }

        // Role-level config is validated against the spec of the role's own type handler.
        if (role.getConfig() != null) {
          updateConfigs(
              new OperationsManager.ConfigDetails()
                  .setHost(null)
                  .setService(dbSvc)
                  .setRole(dbRole)
                  .setGroup(null)
                  .setContainer(null)
                  .setLenient(lenient),
              handler.getRoleHandler(roleType).getConfigSpec(),
              role.getConfig());
        }
      }
    }

    // The display name, whether given or generated above, is applied through renameService after
    // the roles are created.
    if (service.getDisplayName() != null) {
      operationsManager.renameService(cmfEM, dbSvc, service.getDisplayName());
    }

    // Only the single-service path creates schedules and snapshots here. createServices passes
    // false and creates them after every service exists.
    if (createReplicationSchedule) {
      createReplicationScheduleAndSnapshots(service, clusterName, false);
    }

    if (service.getTags() != null) {
      operationsManager.populateServiceTags(cmfEM, dbSvc, service.getTags());
    }

    return dbSvc;
  }

  /**
   * Helper to automatically generate a unique name given a name format and a predicate that
   * tells whether a name is still free. The number of attempts is capped.
   *
   * @param cluster The cluster that the name will be generated for
   * @param service The service to generate the name for
   * @param nameFormat The format for how the name should appear
   * @param index The index to use to append to the name
   * @param canAdd If the generated name is unique
   * @return The generated name
   */
  private String autoGenerate(DbCluster cluster, ApiService service, String nameFormat, int index,
      Function<String, Boolean> canAdd) {

    // Generates candidates from nameFormat and returns the first one canAdd accepts, trying at
    // most TOTAL_ATTEMPTS_TO_AUTO_GENERATE times. With index 0 the first candidate gets an empty
    // suffix. Later candidates get '-' plus index+1 after random jumps of 50 to 99. For example,
    // format 'X%s' tries 'X' first, and if the first jump is 73 it then tries 'X-74'. The cluster
    // and service parameters are not used in the body.
    String name = null;
    int i = 0;
    Random random = new Random();
    for (; i < TOTAL_ATTEMPTS_TO_AUTO_GENERATE; i++) {
      name = String.format(nameFormat, index == 0 ? "" : "-" + String.valueOf(index + 1));
      if (canAdd.apply(name)) {
        break;
      }
      // skip ahead by a random amount between 50 and 99 before the next attempt
      index += random.nextInt(50) + 50;
    }
    // The loop variable only reaches the cap when no attempt broke out early, so this tells
    // exhaustion apart from success on the last attempt.
    if (i == TOTAL_ATTEMPTS_TO_AUTO_GENERATE) {
      throw new IllegalStateException("Could not auto generate service name. Exausted all attempts");
    }
    return name;
  }

  /**
   * Both parts are optional and each requires its API feature. Schedules are handed to the
   * replication manager as one list, with the validate flag passed through. Snapshot policies go
   * to a snapshot manager created for this cluster and service.
   */
  private void createReplicationScheduleAndSnapshots(ApiService service, String clusterName,
      boolean validateReplicationSchedule) {
    if (service.getReplicationSchedules() != null) {
      Preconditions.checkArgument(
          ApiFeature.REPLICATION_SCHEDULE_EXPORT.isAvailable(),
          "Replication policies are only available since API v6.");
      ApiReplicationScheduleList schedules =
          new ApiReplicationScheduleList(service.getReplicationSchedules());
      daoFactory.newReplicationManager().createSchedules(
          new ReplicationManagerDao.CreateReplicationSchedulesSpec()
            .setClusterName(clusterName)
            .setServiceName(service.getName())
            .setSchedules(schedules)
            .setValidateReplicationSchedule(validateReplicationSchedule));
    }

    if (service.getSnapshotPolicies() != null) {
      Preconditions.checkArgument(
          ApiFeature.SNAPSHOT_POLICY_EXPORT.isAvailable(),
          "Snapshot policies are only available since API v6.");
      ApiSnapshotPolicyList policies = new ApiSnapshotPolicyList(service.getSnapshotPolicies());
      daoFactory.newSnapshotManager(clusterName, service.getName()).createPolicies(policies);
    }
  }

  /**
   * Raw updates skip validation by passing a null spec. Otherwise the service's own spec is used.
   */
  private void updateServiceConfigsHelper(DbService dbSvc,
      ApiServiceConfig svcConfig, boolean rawUpdate, boolean lenient) {
      ConfigSpec cspec = rawUpdate ? null : getConfigSpec(serviceHandlerRegistry, dbSvc, null);
      updateConfigs(
          new OperationsManager.ConfigDetails()
              .setHost(null)
              .setService(dbSvc)
              .setRole(null)
              .setGroup(null)
              .setContainer(null)
              .setLenient(lenient),
          cspec,
          svcConfig);

      // Per-role-type configs are only accepted while role config groups are not available. When
      // they are, checkArgument rejects the request. Each entry with a non-empty config map is
      // written to the base group of its role type, and an entry with a null role type is
      // rejected.
      if (svcConfig.getRoleTypeConfigs() != null) {
        Preconditions.checkArgument(!ApiFeature.ROLE_CONFIG_GROUPS.isAvailable(),
          "Role type configuration is supported only up to API v2.");
        for (ApiRoleTypeConfig roleType : svcConfig.getRoleTypeConfigs()) {
          String rt = roleType.getRoleType();
          Preconditions.checkArgument(rt != null, "Missing role type.");

          if (!roleType.getConfigs().isEmpty()) {
            ConfigSpec roleTypeSpec =
                rawUpdate ? null : getConfigSpec(serviceHandlerRegistry, dbSvc, rt);

            DbRoleConfigGroup group = dbSvc.getBaseRoleConfigGroup(rt);
            updateConfigs(null, dbSvc, null, group, null, roleTypeSpec, roleType);
          }
        }
      }
  }

  @Override
  @TxCommit
  public ApiService createService(String clusterName, String serviceType, ApiService service) {
    // Delegates with lenient set to false.
    return createService(clusterName, serviceType, service, false);
  }

  @Override
  @TxCommit
  public ApiService createService(String clusterName, String serviceType,
      ApiService service, boolean lenient) {
    DbCluster cluster = null;
    if (clusterName != null) {
      cluster = findCluster(clusterName);
    }

    // A type inside the body must match the type from the path. If the body has none, the path's
    // type is copied into it so createService sees it.
    if (service.getType() != null) {
      Preconditions.checkArgument(Objects.equal(service.getType(), serviceType),
        "Mismatched service type.");
    } else {
      service.setType(serviceType);
    }

    String msg = String.format("API call to setup service '%s', type '%s'.",
      service.getName(), service.getType());
    // Opens config work with a message before any entity is created. A null name shows as 'null'
    // here because the name is generated later.
    operationsManager.beginConfigWork(cmfEM, msg, false);

    // Passes allowCustomService false, so the handler is always chosen by the cluster's version on
    // this path.
    DbService dbService =
        createService(cluster, service, true /* createReplicationSchedule */, lenient, false);
    return modelFactory.newService(dbService, DataView.FULL);
  }

  @Override
  @TxCommit
  public ApiServiceList createServicesCustomVersion(String clusterName,
      ApiServiceList services) {
    // Same as createServices but lets each service choose its handler by its own serviceVersion.
    return createServices(new ServiceManagerDao.CreateServicesSpec()
        .setClusterName(clusterName)
        .setServices(services)
        .setAllowCustomServiceVersion(true));
  }

  @Override
  @TxCommit
  public ApiServiceList createServices(String clusterName, ApiServiceList services) {
    // Creates services with handlers chosen by cluster version. The lenient and
    // validateReplicationSchedule fields keep whatever defaults CreateServicesSpec gives them.
    return createServices(
        new ServiceManagerDao.CreateServicesSpec()
          .setClusterName(clusterName)
          .setServices(services)
          .setAllowCustomServiceVersion(false));
  }

  @Override
  @TxCommit
  public ApiServiceList createServices(CreateServicesSpec spec) {
    // Setup the services. This creates all services, roles and base level role configurations if
    // specified.
    ApiServiceList created = new ApiServiceList();
    operationsManager.beginConfigWork(cmfEM, "API call to setup multiple services.", false);
    // Unlike the single-service path, the cluster is always looked up here, even when clusterName
    // is null.
    DbCluster cluster = findCluster(spec.clusterName);
    // Keeps creation order so the returned list matches the order of spec.services.
    List<DbService> dbServices = Lists.newLinkedList();
    for (ApiService service : spec.services) {
      dbServices.add(createService(cluster, service, false /* createReplicationSchedule */,
          spec.lenient, spec.allowCustomServiceVersion));
    }

    // Iterate all the services sequentially and add all snapshots/replication policies to ensure
    // that we don't create any snapshot/replication policy before all of them are valid (i.e.
    // before all services are available on the cluster).
    for (ApiService service : spec.services) {
      createReplicationScheduleAndSnapshots(service, spec.clusterName,
          spec.validateReplicationSchedule);
    }

    // Build the API view of every created service.
    for (DbService dbService : dbServices) {
      created.add(modelFactory.newService(dbService, DataView.FULL));
    }
    return created;
  }

  @Override
  @TxCommit
  public ApiService deleteService(String clusterName, String name) {
    // The full view is read before deletion so it can still be returned. It also makes an unknown
    // service fail before deleteService is called.
    ApiService svc = getService(clusterName, name, DataView.FULL);
    operationsManager.deleteService(cmfEM, name);
    return svc;
  }

  @Override
  @TxReadOnly
  public ApiServiceList getAllServices(String clusterName, DataView dataView) {
    checkDataView(dataView);
    DbCluster cluster = findCluster(clusterName);
    // One status request covers every service in the cluster, and the loop then reads each
    // service's entry from the shared response.
    List<DbService> dbServices = cmfEM.findServicesInCluster(cluster);
    Request request = new Request.Builder()
        .addServices(dbServices)
        .setIncludeHealthReports(includeHealthReports(dataView))
        .build();
    Response response =
        getStatusProvider().getStatus(serviceHandlerRegistry, request, new Instant(), true);



    ApiServiceList services = new ApiServiceList();
    for (DbService dbService : dbServices) {

      ApiService service;
      // HDFS-capable services may be shown through their single nameservice, and data context
      // connector services take their health from the data context. All other services use the
      // plain model.
      if (serviceHandlerRegistry.supportsServiceConnector(HdfsConnector.TYPE, dbService)) {
        service = getServiceForHdfsConnector(dbService, response.getServices().get(dbService),
            dataView, response.getServiceReports().get(dbService));
      } else if ("DATA_CONTEXT_CONNECTOR".equalsIgnoreCase(dbService.getServiceType())) {
        service = getServiceForDCCS(dbService, dataView, response);
      } else {
        service = modelFactory.newService(dbService, response.getServices().get(dbService),
            response.getServiceReports().get(dbService), dataView);
      }
      services.getServices().add(service);
    }
    return services;
  }

  @Override
  @TxReadOnly
  public ApiRoleTypeList getRoleTypes(String clusterName, String name) {
    // Lists the role type names that the service's handler supports, in the order the handler
    // returns them.
    DbService dbService = findService(clusterName, name);
    ServiceHandler shandler = serviceHandlerRegistry.get(dbService);
    ApiRoleTypeList list = new ApiRoleTypeList();
    for (RoleHandler rh : shandler.getRoleHandlers()) {
      list.getTypeNames().add(rh.getRoleName());
    }
    return list;
  }

  @Override
  @TxReadOnly
  public ApiService getService(String clusterName, String name, DataView dataView) {
    checkDataView(dataView);
    DbService dbService = findService(clusterName, name);
    Request request = new Request.Builder()
        .addService(dbService)
        .setIncludeHealthReports(includeHealthReports(dataView))
        .build();
    Response response =
        getStatusProvider().getStatus(serviceHandlerRegistry, request, new Instant(), true);

    ServiceStatus status = response.getServices().get(dbService);
    AvroHealthReport report = response.getServiceReports().get(dbService);
    // Matches the branches in getAllServices, but here only this one service is in the status
    // request.
    if (serviceHandlerRegistry.supportsServiceConnector(HdfsConnector.TYPE, dbService)) {
      // HDFS with a single nameservice is reported through that nameservice
      return getServiceForHdfsConnector(dbService, status, dataView, report);
    } else if ("DATA_CONTEXT_CONNECTOR".equalsIgnoreCase(dbService.getServiceType())) {
      return getServiceForDCCS(dbService, dataView, response);
    }
    return modelFactory.newService(dbService, status, report, dataView);
  }

  private ApiService getServiceForHdfsConnector(DbService service,
      ServiceStatus serviceStatus, DataView dataView,
      AvroHealthReport healthReport) {
    // Called again with a status already fetched for the service. If the service has exactly one
    // nameservice, a second status request is made for that nameservice and its view replaces the
    // service view. With zero or several nameservices, the service-level status passed in is used.
    checkDataView(dataView);

    HdfsConnector connector = serviceHandlerRegistry.createServiceConnector(
        HdfsConnector.TYPE, service);
    List<NameserviceInfo> nameservices = connector.getNameserviceInfos();
    if (nameservices.size() != 1) {
      return modelFactory.newService(service, serviceStatus, healthReport, dataView);
    }

    // Grab the stats for the sole nameservice
    String nameserviceName = nameservices.get(0).getName();
    NameService nameservice = new NameService(service, nameserviceName);
    Request request = new Request.Builder()
        .addNameService(nameservice)
        .setIncludeHealthReports(includeHealthReports(dataView))
        .build();
    Response response =
        getStatusProvider().getStatus(serviceHandlerRegistry, request, new Instant(), true);

    return modelFactory.newNameService(service, response.getNameservices().get(nameservice),
                        response.getNameserviceReports().get(nameservice), dataView);
  }

  /**
   * Starts from the plain service model with health NOT_AVAILABLE. If the service's cluster has a
   * from-data-context, health and both staleness statuses are copied from the data context model,
   * which reads its services' status from the same response. This runs in privileged mode via
   * AuthScopeContext.
   */
  private ApiService getServiceForDCCS(final DbService dbService, DataView dataView, Response response) {
    checkDataView(dataView);
    final ApiService service = modelFactory.newService(dbService, response.getServices().get(dbService),
        response.getServiceReports().get(dbService), dataView);
    service.setHealthSummary(ApiHealthSummary.NOT_AVAILABLE);

    AuthScopeContext.privilegedMode(() -> {
      DbDataContext fromDataContext = dbService.getCluster().getFromDataContext();
      if (fromDataContext == null) {
        return;
      }

      ApiDataContext apiDataContext = modelFactory.newApiDataContext(fromDataContext,
          s -> response.getServices().get(s),
          s -> response.getServiceReports().get(s));
      service.setClientConfigStalenessStatus(apiDataContext.getClientConfigStalenessStatus());
      service.setConfigStalenessStatus(apiDataContext.getConfigStalenessStatus());
      service.setHealthSummary(apiDataContext.getHealthSummary());
    });
    return service;
  }

  @Override
  @TxReadOnly
  public ApiServiceList getServicesByType(String clusterName, String serviceType, DataView dataView) {
    // Services of the type are loaded across all clusters and filtered by cluster name afterwards.
    // A null clusterName matches only services with no cluster, which is how getMgmtService and
    // getAuthService find their services.
    checkDataView(dataView);
    List<DbService> dbServices = cmfEM.findServicesByType(serviceType);
    ApiServiceList apiServices = new ApiServiceList();

    Map<DbService, ServiceStatus> serviceStatus = Maps.newHashMap();
    Map<DbService, AvroHealthReport> serviceReports = Maps.newHashMap();

    // Export views skip the status query entirely, so the empty maps give null status and report
    // for every service.
    if (dataView == DataView.EXPORT || dataView == DataView.EXPORT_REDACTED) {
      // No extra attributes are fetched from the status side.
    } else {
      Request request = new Request.Builder()
          .addServices(dbServices)
          .setIncludeHealthReports(includeHealthReports(dataView))
          .build();
      Response response =
          getStatusProvider().getStatus(serviceHandlerRegistry, request, new Instant(), true);
      serviceStatus = response.getServices();
      serviceReports = response.getServiceReports();
    }
    for (DbService dbService : dbServices) {
      String dbClusterName = (dbService.getCluster() != null) ? dbService.getCluster().getName() : null;
      if (Objects.equal(dbClusterName, clusterName)) {
        apiServices.add(
            modelFactory.newService(dbService, serviceStatus.get(dbService),
                serviceReports.get(dbService), dataView));
      }
    }
    return apiServices;
  }

  @Override
  @TxReadOnly
  public ApiService getMgmtService(DataView dataView) {
    // Zero instances throw NoSuchElementException. More than one only logs a throttled warning,
    // and the first in the list is returned.
    checkDataView(dataView);
    ApiServiceList svcs = getServicesByType(null, "MGMT", dataView);
    int count = svcs.size();
    if (count == 0) {
      throw new NoSuchElementException("Cannot find management service.");
    } else if (count > 1) {
      String fmt = "Found %d instances of the management service!";
      THROTTLING_LOGGER.warn(String.format(fmt, count));
    }
    return svcs.get(0);
  }

  @Override
  @TxReadOnly
  public ApiService getAuthService(DataView dataView) {
    // Requires the single sign-on feature. Unlike the management service, more than one instance
    // is an error and throws IllegalStateException.
    checkDataView(dataView);
    FeatureManager fm = sdp.getFeatureManager();
    if (!fm.hasFeature(ProductState.Feature.SINGLE_SIGN_ON)) {
      throw new NoSuchElementException("This feature is not enabled.");
    }
    ApiServiceList svcs = getServicesByType(null, "AUTH", dataView);
    int count = svcs.size();
    if (count == 0) {
      throw new NoSuchElementException("The Authentication Service has not yet been created.");
    } else if (count > 1) {
      throw new IllegalStateException("Found more than one instances of the authentication service!");
    }
    return svcs.get(0);
  }

  @Override
  @TxReadOnly
  public ApiServiceConfig getServiceConfig(String clusterName,
      String serviceName, DataView dataView, boolean rawView) {
    checkDataView(dataView);
    DbService svc = findService(clusterName, serviceName);
    // rawView is passed straight to the model factory together with the view.
    return modelFactory.newServiceConfig(svc, dataView, rawView);
  }

  @Deprecated
  @Override
  @TxCommit
  public ApiServiceConfig updateServiceConfig(String clusterName, String serviceName,
      ApiServiceConfig config, String message, boolean rawUpdate) {
    // Kept for older callers and always applies the update with lenient set to false.
    return updateServiceConfig(new UpdateConfigSpec()
        .setClusterName(clusterName)
        .setServiceName(serviceName)
        .setConfig(config)
        .setMessage(message)
        .setRawUpdate(rawUpdate)
        .setLenient(false));
  }

  @Override
  @TxCommit
  public ApiServiceConfig updateServiceConfig(UpdateConfigSpec updateConfigSpec) {
    // The service lookup runs first, so an unknown service fails before config work opens. A
    // missing message is replaced by a default naming the service. Note this writes into the
    // caller's spec object.
    DbService service = findService(updateConfigSpec.clusterName, updateConfigSpec.serviceName);
    if (updateConfigSpec.message == null) {
      updateConfigSpec.message =
          String.format("Service '%s' config update from API.", updateConfigSpec.serviceName);
    }
    operationsManager.beginConfigWork(cmfEM, updateConfigSpec.message, false);
    updateServiceConfigsHelper(service, updateConfigSpec.config, updateConfigSpec.rawUpdate,
        updateConfigSpec.lenient);
    // A raw update is answered with the raw EXPORT view of the config. Otherwise the SUMMARY view
    // is returned.
    return modelFactory.newServiceConfig(service,
        updateConfigSpec.rawUpdate ? DataView.EXPORT : DataView.SUMMARY, updateConfigSpec.rawUpdate);
  }

  @Override
  @TxReadOnly
  public ApiNameservice getNameservice(String clusterName, String serviceName,
      String nameservice, DataView dataView) {
    checkDataView(dataView);
    DbService service = findService(clusterName, serviceName);
    // Validation through findNameservice comes first, so a non-HDFS service or unknown nameservice
    // fails before any status query.
    NameserviceInfo nsInfo = findNameservice(serviceHandlerRegistry, service, nameservice);
    NameService nsWrapper = new NameService(service, nameservice);
    Request request = new Request.Builder()
        .addNameService(nsWrapper)
        .setIncludeHealthReports(includeHealthReports(dataView))
        .build();
    Response response =
        getStatusProvider().getStatus(serviceHandlerRegistry, request, new Instant(), true);
    // The same NameService wrapper is used to build the request and to read the response maps, so
    // the lookups match the request.
    return modelFactory.newNameservice(
        service, nsInfo, response.getNameservices().get(nsWrapper), response.getNameserviceReports().get(nsWrapper));
  }

  @Override
  @TxReadOnly
  public ApiNameserviceList getNameservices(String clusterName,
      String serviceName, DataView dataView) {
    checkDataView(dataView);
    DbService service = findService(clusterName, serviceName);

    // Unlike findNameservice, only the HDFS connector is checked here. A service with no
    // nameservices throws NoSuchElementException instead of returning an empty list.
    if (!serviceHandlerRegistry.supportsServiceConnector(HdfsConnector.TYPE, service)) {
      throw new IllegalArgumentException(
          String.format("'%s' is not an HDFS service.", serviceName));
    }

    HdfsConnector connector = serviceHandlerRegistry.createServiceConnector(HdfsConnector.TYPE,
        service);
    List<NameserviceInfo> nsList = connector.getNameserviceInfos();
    if (nsList.isEmpty()) {
      throw new NoSuchElementException(
          String.format("'%s' does not have any configured nameservices.", serviceName));
    }

    Map<NameService, NameServiceStatus> nameServicesStatus = Maps.newHashMap();
    Map<NameService, AvroHealthReport> nameServicesReports = Maps.newHashMap();
    // Status is only fetched for the two FULL views. Other views get null status and report for
    // every nameservice.
    if (dataView == DataView.FULL || dataView == DataView.FULL_WITH_HEALTH_CHECK_EXPLANATION) {
      List<NameService> nameservices = Lists.newArrayList();
      for (NameserviceInfo nsInfo : nsList) {
        nameservices.add(new NameService(service, nsInfo.getName()));
      }
      Request request = new Request.Builder()
          .addNameServices(nameservices)
          .setIncludeHealthReports(includeHealthReports(dataView))
          .build();
      Response response =
          getStatusProvider().getStatus(serviceHandlerRegistry, request, new Instant(), true);
      nameServicesStatus = response.getNameservices();
      nameServicesReports = response.getNameserviceReports();
    }

    ApiNameserviceList apiNs = new ApiNameserviceList();
    for (NameserviceInfo ns : nsList) {
      // A fresh wrapper is built to look up each entry, so these lookups rely on NameService
      // equality over service and name.
      NameService nsWrapper = new NameService(service, ns.getName());
      apiNs.add(modelFactory.newNameservice(
          service, ns, nameServicesStatus.get(nsWrapper), nameServicesReports.get(nsWrapper)));
    }
    return apiNs;
  }

  @Override
  @TxCommit
  public ApiCommand enterMaintenanceMode(String clusterName, String serviceName) {
    DbService service = findService(clusterName, serviceName);
    // Maintenance mode is changed at once, and the returned command is built as already finished
    // and successful.
    operationsManager.enterMaintenanceMode(cmfEM, service);
    return modelFactory.newSynchronousCommand("Enter Maintenance Mode", true, null, service, null, null);
  }

  @Override
  @TxCommit
  public ApiCommand exitMaintenanceMode(String clusterName, String serviceName) {
    DbService service = findService(clusterName, serviceName);
    operationsManager.exitMaintenanceMode(cmfEM, service);
    return  modelFactory.newSynchronousCommand("Exit Maintenance Mode", true, null, service, null, null);
  }

  @Override
  @TxReadOnly
  public DownloadableClientConfig getClientConfig(String clusterName, String serviceName) {
    DbService service = findService(clusterName, serviceName);
    // Services with no client config handler are rejected with a localized message. Any failure
    // while building the config is logged at debug and rethrown wrapped in RuntimeException.
    ClientConfigHandler ch = serviceHandlerRegistry.get(service).getClientConfigHandler();
    if (ch == null) {
      String msg = I18n.t("message.clientConfig.clientConfigHandlerNotFound",
          service.getName(), service.getServiceType());
      throw new IllegalArgumentException(msg);
    }

    try {
      DbClientConfig cc = operationsManager.buildServiceClientConfig(cmfEM, service);
      return modelFactory.newClientConfig(cc);
    } catch (Exception e) {
      LOG.debug(String.format(
          "Error downloading client config for cluster '%s' service '%s'", clusterName, serviceName), e);
      throw new RuntimeException(e);
    }
  }

  @Override
  @TxCommit
  public ApiService updateService(String clusterName, String serviceName, ApiService service) {
    DbService dbService = findService(clusterName, serviceName);
    try {
      // The display name is always passed to renameService, and a MessageException from it becomes
      // IllegalArgumentException. Tags are only applied when the list is non-empty, so an empty or
      // missing list leaves existing tags as they are.
      operationsManager.renameService(cmfEM, dbService, service.getDisplayName());
    } catch (MessageException me) {
      throw new IllegalArgumentException(me.getMessage());
    }
    if (CollectionUtils.isNotEmpty(service.getTags())) {
      operationsManager.populateServiceTags(cmfEM, dbService,
        service.getTags());
    }
    return modelFactory.newService(dbService, DataView.SUMMARY);
  }

  /**
   * Returns the first role, in the set's iteration order, whose configured status is RUNNING,
   * STARTING or BUSY. It returns null when none is.
   */
  private DbRole findActiveRole(Set<DbRole> roles) {
    for (DbRole role : roles) {
      RoleState state = role.getConfiguredStatusEnum();
      if (state == RoleState.RUNNING || state == RoleState.STARTING || state == RoleState.BUSY) {
        return role;
      }
    }

    return null;
  }

  @Override
  @TxReadOnly
  public KerberosCredentials getKerberosCredentials(String clusterName, String serviceName) {
    DbService service = findService(clusterName, serviceName);
    if (service == null) {
      throw new IllegalArgumentException(
          "Service " + serviceName + " not found on cluster " + clusterName);
    }

    // The registry here comes from the service data provider, and the entity manager from the
    // current thread's CmfEntityManager rather than the inherited cmfEM.
    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();

    // Only services whose handler reports that they need credentials are accepted. The handler
    // must exist, or checkNotNull throws.
    if (!Preconditions.checkNotNull(shr.get(service)).requiresCredentials(em, service)) {
      LOG.info("Service: " + service + " is not secure, but getKerberosCredentials was invoked on it.");
      throw new IllegalArgumentException("Service " + service + " is not a secure service");
    }

    // See if custom credentials were set in the replication config
    KerberosCredentials credentials =
        AppContext.getBeanByClass(SecurityUtils.class).getCredentialsFromReplicationConfig(sdp);
    if (credentials != null) {
      LOG.info("Returning custom configured credentials for principal: " + credentials.getPrincipal());
      return credentials;
    }

    if (!service.getServiceType().equals("HDFS")) {
      // Without custom credentials, credentials can only be derived automatically for HDFS.
      LOG.info("getKerberosCredentials: HDFS service only supported for this method.");
      throw new IllegalArgumentException(
          "Service " + service + " is not a HDFS service and no custom credentials are configured");
    }

    HdfsConnector connector =
        shr.createServiceConnector(HdfsConnector.TYPE, service);

    // Derived credentials come from a NameNode that is configured as running, starting or busy. No
    // NameNodes, or none in those states, throws IllegalArgumentException.
    Set<DbRole> namenodes = connector.getNameNodes();
    if (namenodes.size() == 0) {
      throw new IllegalArgumentException(
          String.format("No namenodes found for hdfs service %s. Cannot determine service credentials.",
            service.getName()));
    }

    DbRole activeNN = findActiveRole(namenodes);
    if (activeNN == null) {
      throw new IllegalArgumentException(
          String.format("No active namenodes found for hdfs service %s. Cannot determine valid service credentials.",
            service.getName()));
    }

    credentials = AppContext.getBeanByClass(SecurityUtils.class).getCredentialsForRole(sdp, cmfEM, activeNN);

    return credentials;
  }

  @Override
  @TxReadOnly
  public List<ApiHBaseTable> getHBaseTables(String clusterName, String serviceName) {
    DbService service = findHBaseService(clusterName, serviceName);
    // Lists live tables first, marked false. Tables that appear only in snapshots, local or from
    // the configured S3 path, are then added once each, marked true.
    checkCdh4OrHigherVersion(service);
    HBaseClient client = new HBaseClient(sdp, service);
    List<ApiHBaseTable> allTables = Lists.newArrayList();
    for (HTableDescriptor table : client.getTables()) {
      allTables.add(new ApiHBaseTable(table.getNameAsString(), false));
    }

    Iterable<HBaseSnapshotDescriptor> snapshots = client.getSnapshots();
    // Add the snapshots stored in the S3 path, if one is configured and readable. Tables that
    // only exist in snapshots are added to the result below.
    String s3Path = HBaseUtils.getS3PathNoThrow(service);
    // A failure reading S3 snapshots is logged through the throttling logger and leaves the local
    // snapshots as the only source, so the listing still succeeds.
    if (s3Path != null) {
      List<HBaseSnapshotDescriptor> s3Snapshots = null;
      try {
        s3Snapshots = client.getRemoteSnapshots(s3Path,
            HBaseUtils.getRemoteFsConfig(cmfEM, service));
      } catch (Exception e) {
        THROTTLING_LOGGER.error(
           String.format("Could not read snapshots for service '%s' from S3 path '%s'",
           service.getDisplayName(), s3Path), e);
      }
      if (s3Snapshots != null) {
        snapshots = Iterables.concat(snapshots, s3Snapshots);
      }
    }

    // Name de-duplication is only needed when there is at least one snapshot. checkState throws
    // IllegalStateException if the live table list itself repeats a name.
    if (snapshots.iterator().hasNext()) {
      Set<String> tableNames = Sets.newHashSet();
      // Collect the existing table names, verifying that there are no duplicates.
      for (ApiHBaseTable t: allTables) {
        Preconditions.checkState(tableNames.add(t.getTableName()));
      }

      for (HBaseSnapshotDescriptor s: snapshots) {
        if (!tableNames.contains(s.getTableName())) {
          tableNames.add(s.getTableName());
          allTables.add(new ApiHBaseTable(s.getTableName(), true));
        }
      }
    }
    return allTables;
  }

  @Override
  @TxCommit
  public ApiCommand enableHBaseTable(String clusterName, String serviceName, String tableName) {
    Preconditions.checkNotNull(tableName);
    DbService service = findHBaseService(clusterName, serviceName);
    // The table name is the only command argument, and the command's name decides what the service
    // does with it.
    SvcCmdArgs cmdArgs = new SvcCmdArgs();
    cmdArgs.args = ImmutableList.of(tableName);
    return execSvcCmd(service, "Enable table", cmdArgs);
  }

  @Override
  @TxCommit
  public ApiCommand disableHBaseTable(String clusterName, String serviceName, String tableName) {
    Preconditions.checkNotNull(tableName);
    DbService service = findHBaseService(clusterName, serviceName);
    SvcCmdArgs cmdArgs = new SvcCmdArgs();
    cmdArgs.args = ImmutableList.of(tableName);
    return execSvcCmd(service, "Disable table", cmdArgs);
  }

  @Override
  @TxCommit
  public ApiCommand hbaseShellCommand(String clusterName, String serviceName, String payload) {
    // The payload is passed to the service command as its single argument.
    Preconditions.checkNotNull(payload);
    DbService service = findHBaseService(clusterName, serviceName);
    Preconditions.checkNotNull(service);
    SvcCmdArgs cmdArgs = new SvcCmdArgs();
    cmdArgs.args = ImmutableList.of(payload);
    return execSvcCmd(service, "hbase shell command", cmdArgs);
  }

  @Override
  @TxCommit
  public ApiCommand copyHdfsFile(String clusterName, String serviceName, String sourcePath,
      String destinationPath, ApiServiceRef destinationServiceRef) {
    Preconditions.checkNotNull(serviceName, "Service name should not be null");
    Preconditions.checkNotNull(sourcePath, "Source path should not be null");
    Preconditions.checkNotNull(destinationPath, "Destination path should not be null");
    Preconditions.checkNotNull(destinationServiceRef,
        "Destination ServiceRef should not be null");
    DbService service = findService(clusterName, serviceName);
    Preconditions.checkNotNull(service, "Service should not be null");
    // Only HBase services may run this command. The five arguments go in a fixed order: source
    // path, destination path, then the destination peer, cluster and service names taken from the
    // ref.
    Preconditions.checkState(service.getServiceType().equals("HBASE"),
        "copyHdfsFile API is only supported on HBASE service type");
    SvcCmdArgs cmdArgs = new SvcCmdArgs();
    cmdArgs.args = ImmutableList.of(sourcePath, destinationPath,
        destinationServiceRef.getPeerName(), destinationServiceRef.getClusterName(),
        destinationServiceRef.getServiceName());
    return execSvcCmd(service, "remote hdfs copy command", cmdArgs);
  }

  @Override
  @TxCommit
  public String createHdfsFile(String clusterName, String serviceName, String path, byte[] payload) {
    DbService service = findService(clusterName, serviceName);
    Preconditions.checkNotNull(service);
    Preconditions.checkArgument(service.getServiceType().equals("HBASE"));
    // The file is written through the DFS service that the HBase service depends on. That service
    // must itself support the DFS connector, otherwise checkState fails.
    DfsConnector dfs = DependencyUtils.getDfsConnectorForService(service,
        serviceHandlerRegistry, cmfEM);
    DbService hdfs = dfs.getService();
    boolean isDfsService = serviceHandlerRegistry.get(hdfs)
        .supportsConnectorType(DfsConnector.TYPE, ConnectorContext.of(hdfs));
    Preconditions.checkState(isDfsService);
    HdfsClient client = newHdfsClient(sdp, hdfs);
    if (hdfs.getCluster().isCompute()) {
      path = "hdfs://" + getLocalNameService(hdfs) + path;
    }
    return client.createFile(path, payload);
  }

  private String getLocalNameService(DbService hdfs) {
    // Assumes the service's handler is an HdfsServiceHandler, since the cast throws otherwise.
    // Callers only pass HDFS services.
    HdfsServiceHandler sh = (HdfsServiceHandler) serviceHandlerRegistry.get(hdfs);
    return sh.getLocalNameService(hdfs);
  }

  /**
   * Package-private and non-final so tests can override client creation. All HDFS file methods
   * here create their client through it.
   */
  @VisibleForTesting
  HdfsClient newHdfsClient(ServiceDataProvider sdp, DbService service) {
    return new HdfsClient(sdp, service);
  }

  @Override
  @TxReadOnly
  public List<ApiHdfsFile> listHdfsFiles(String clusterName, String serviceName, String path,
      long offset, int limit) {
    // offset and limit are passed unchanged to the client's listing. Compute-cluster paths get the
    // same nameservice prefix as in createHdfsFile.
    DbService service = findHdfsService(clusterName, serviceName);
    checkCdh4OrHigherVersion(service);
    HdfsClient client = newHdfsClient(sdp, service);
    if (service.getCluster().isCompute()) {
      path = "hdfs://" + getLocalNameService(service) + path;
    }
    List<ApiHdfsFile> allFiles = Lists.newArrayList();
    for (FileStatus file : client.listPaths(path, offset, limit)) {
      allFiles.add(modelFactory.newHdfsFile(file));
    }
    return allFiles;
  }

  @Override
  @TxReadOnly
  public ApiHdfsFile getHdfsFileInfo(String clusterName, String serviceName, String path) {
    // Same path handling as listHdfsFiles, for a single path.
    DbService service = findHdfsService(clusterName, serviceName);
    checkCdh4OrHigherVersion(service);
    HdfsClient client = newHdfsClient(sdp, service);
    if (service.getCluster().isCompute()) {
      path = "hdfs://" + getLocalNameService(service) + path;
    }
    return modelFactory.newHdfsFile(client.getFileInfo(path));
  }

  @Override
  @TxCommit
  public void autoAssignMgmtRoles() {
    // Check that there are no clusters.
    Preconditions.checkArgument(cmfEM.findAllClusters().isEmpty(),
      "Deployment should not contain clusters.");
    // Check that there is at least one host.
    Preconditions.checkArgument(!cmfEM.findAllHosts().isEmpty(),
      "Deployment should contain hosts.");

    operationsManager.beginConfigWork(cmfEM,
        "API call to automatically create roles for the Cloudera Management service.", false);
    // Runs the same role assignment rules as autoAssignAuthRoles; only the checks and the config
    // work message differ.
    daoImplUtils.runRoleAssignmentRules(cmfEM);
  }

  @Override
  @TxCommit
  public void autoConfigureMgmtService() {
    operationsManager.beginConfigWork(cmfEM,
        "API call to automatically configure roles of the Cloudera Management service.", false);
    // Runs the same configuration rules as autoConfigureAuthService; only the config work message
    // differs.
    daoImplUtils.runConfigurationRules(cmfEM);
  }

  @Override
  @TxCommit
  public void autoAssignAuthRoles() {
    // Check that there is at least one host.
    Preconditions.checkArgument(!cmfEM.findAllHosts().isEmpty(),
      "Deployment should contain hosts.");

    operationsManager.beginConfigWork(cmfEM,
        "API call to automatically create roles for the Authentication Service.", false);
    daoImplUtils.runRoleAssignmentRules(cmfEM);
  }

  @Override
  @TxCommit
  public void autoConfigureAuthService() {
    operationsManager.beginConfigWork(cmfEM,
        "API call to automatically configure roles of the Authentication Service.", false);
    daoImplUtils.runConfigurationRules(cmfEM);
  }

  @Override
  @TxReadOnly
  public ApiYarnUtilization getYarnUtilization(String clusterName, String from, String to, String tenantType, List<String> daysOfWeek, int startHourOfDay, int endHourOfDay) {
    // Only the end of the range is required, and from may be null. The YARN report is requested
    // with its boolean flag set to false.
    Preconditions.checkArgument(to != null);
    return daoFactory.newUtilizationReportDao().getYarnUtilizationReports(clusterName, from, to, tenantType, daysOfWeek, false, startHourOfDay, endHourOfDay);
  }

  @Override
  @TxReadOnly
  public ApiImpalaUtilization getImpalaUtilization(String clusterName, String serviceName, String from, String to, String tenantType, List<String> daysOfWeek, int startHourOfDay, int endHourOfDay) {
    // Same contract as the YARN report, scoped to one service.
    Preconditions.checkArgument(to != null);
    return daoFactory.newUtilizationReportDao().getImpalaUtilizationReports(clusterName, serviceName, from, to, tenantType, daysOfWeek, startHourOfDay, endHourOfDay);
  }

  @Override
  @TxCommit
  public ApiCommand hbaseReplicationSetupAdmin(String clusterName, String serviceName, String op,
      String user, String path, String cmPeerDefinitionName) {
    Preconditions.checkNotNull(clusterName, "clusterName cannot be null");
    Preconditions.checkNotNull(serviceName, "serviceName cannot be null");
    Preconditions.checkNotNull(op, "Operation cannot be null");

    operationsManager.beginConfigWork(cmfEM, "API call to setup HBase replication.", false);

    // Arguments start with op, and each optional value is appended only when non-null. Later
    // values therefore shift position: with user null and path '/p', the list is [op, '/p'].
    SvcCmdArgs cmdArgs = new SvcCmdArgs();
    cmdArgs.args = Lists.newArrayList(op);

    if (user != null) {
      cmdArgs.args.add(user);
    }
    if (path != null) {
      cmdArgs.args.add(path);
    }
    if (cmPeerDefinitionName != null) {
      cmdArgs.args.add(cmPeerDefinitionName);
    }
    DbService service = findService(clusterName, serviceName);
    return execSvcCmd(service, "HBaseReplicationSetupAdminCommand", cmdArgs);
  }

  @Override
  @TxCommit
  public ApiCommand hbaseReplicationSetup(String clusterName, String serviceName,
      ApiHBaseReplicationSetupCommandArgs args) {
    Preconditions.checkNotNull(clusterName, "clusterName cannot be null");
    Preconditions.checkNotNull(serviceName, "serviceName cannot be null");
    Preconditions.checkNotNull(args);

    operationsManager.beginConfigWork(cmfEM, "API call to setup HBase replication.", false);

    DbService service = findService(clusterName, serviceName);

    // The API argument object is converted into the command's own argument type, and the command
    // is then run on the service.
    HBaseReplicationSetupCommand.HBaseReplicationSetupCommandArgs cmdArgs =
        HBaseReplicationSetupCommand.HBaseReplicationSetupCommandArgs.of(args);
    return execSvcCmd(service, "HBaseReplicationSetupCommand", cmdArgs);
  }
}
