/*
 * Serves the cluster part of the public API. It creates, renames, updates and deletes clusters,
 * moves hosts in and out of them and toggles maintenance mode. It also reports status, upgrade
 * domains, Kerberos, TLS and utilization, exports cluster templates and fetches Ozone S3 gateway
 * credentials. Most public methods resolve a cluster by name, act on persisted Db entities through
 * the entity manager and operations manager inherited from ManagerDaoBase, and convert the outcome
 * to an Api model object through the model factory. Template export walks a ClusterTemplate built
 * by ClusterTemplateExportHandler and maps each nested piece through newList with the static Guava
 * Functions declared below.
 */
package com.wellerix.api.dao.impl;

import com.wellerix.api.ApiVersionContext;
import com.wellerix.api.DataView;
import com.wellerix.api.DownloadableClientConfig;
import com.wellerix.api.dao.ClusterManagerDao;
import com.wellerix.api.dao.ClusterVersionMapper;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.dao.ServiceManagerDao;
import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiClusterFilterType;
import com.wellerix.api.model.ApiClusterList;
import com.wellerix.api.model.ApiClusterTemplate;
import com.wellerix.api.model.ApiClusterTemplateClusterSpec;
import com.wellerix.api.model.ApiClusterTemplateConfig;
import com.wellerix.api.model.ApiClusterTemplateHostInfo;
import com.wellerix.api.model.ApiClusterTemplateHostTemplate;
import com.wellerix.api.model.ApiClusterTemplateInstantiator;
import com.wellerix.api.model.ApiClusterTemplateRole;
import com.wellerix.api.model.ApiClusterTemplateRoleConfigGroup;
import com.wellerix.api.model.ApiClusterTemplateRoleConfigGroupInfo;
import com.wellerix.api.model.ApiClusterTemplateService;
import com.wellerix.api.model.ApiClusterTemplateVariable;
import com.wellerix.api.model.ApiClusterUtilization;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiDataContextRef;
import com.wellerix.api.model.ApiEntityTag;
import com.wellerix.api.model.ApiHdfsUpgradeDomainList;
import com.wellerix.api.model.ApiHost;
import com.wellerix.api.model.ApiHostNameList;
import com.wellerix.api.model.ApiHostRef;
import com.wellerix.api.model.ApiHostRefList;
import com.wellerix.api.model.ApiKerberosInfo;
import com.wellerix.api.model.ApiMapEntryOfHostNameList;
import com.wellerix.api.model.ApiOzoneS3GatewayInfo;
import com.wellerix.api.model.ApiParcel;
import com.wellerix.api.model.ApiProductVersion;
import com.wellerix.api.model.ApiServiceList;
import com.wellerix.api.model.ApiServiceTypeList;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.command.ClusterTemplate;
import com.wellerix.cmf.command.ClusterTemplateInstantiator;
import com.wellerix.cmf.model.ClusterType;
import com.wellerix.cmf.model.DbClientConfig;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbDataContext;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRelease;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.firehose.status.ServiceStatus;
import com.wellerix.cmf.service.ClusterClientConfigHandler;
import com.wellerix.cmf.service.ClusterHandler;
import com.wellerix.cmf.service.CommandException;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.bdr.BDRLogExpirationCommand;
import com.wellerix.cmf.service.config.ConfigSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.mgmt.HostParams;
import com.wellerix.cmf.service.ozone.OzoneHelper;
import com.wellerix.cmf.version.Release;
import com.wellerix.parcel.ParcelStage;
import com.wellerix.parcel.ProductVersion;
import com.wellerix.server.cmf.FeatureUnavailableException;
import com.wellerix.server.cmf.VersionChangeException;
import com.wellerix.server.cmf.cluster.ClusterUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.SortedMap;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClusterManagerDaoImpl extends ManagerDaoBase
  implements ClusterManagerDao {

  /**
   * Upper bound, in milliseconds, for polling the getOzoneCredentials command in
   * getOzoneS3GatewayInfo. Elapsed time counts from the command's start time, so with the 1000 ms
   * poll interval there are at most about 120 status checks.
   */
  private final static int GET_OZONE_CRED_TIMEOUT = 120000;  // 120 seconds
  /**
   * Maps each API cluster filter to a test on the stored ClusterType, for the filtered
   * listClusters: COMPUTE keeps only COMPUTE_CLUSTER, BASE keeps only BASE_CLUSTER and ANY accepts
   * every cluster. The explicit casts give each lambda Guava's Predicate as its target type.
   */
  private static final Map<ApiClusterFilterType, Predicate<ClusterType>>
      API_FILTER_TO_CLUSTER_TYPE = ImmutableMap.of(
          ApiClusterFilterType.COMPUTE,
          (Predicate<ClusterType>) clusterType -> clusterType == ClusterType.COMPUTE_CLUSTER,
          ApiClusterFilterType.BASE,
          (Predicate<ClusterType>) clusterType -> clusterType == ClusterType.BASE_CLUSTER,
          ApiClusterFilterType.ANY, (Predicate<ClusterType>) clusterType -> true);

  private static final Logger LOG =
      LoggerFactory.getLogger(ClusterManagerDaoImpl.class);

  /**
   * Copies a template role's reference name and role type into its API form; applied to each role
   * inside SERVICE_TO_API_CLUSTER_TEMPLATE_SERVICE.
   */
  private static final Function<ClusterTemplate.Role,
          ApiClusterTemplateRole> ROLE_TO_API_CLUSTER_TEMPLATE_ROLE =
      new Function<ClusterTemplate.Role, ApiClusterTemplateRole>() {
        @Override
        public ApiClusterTemplateRole apply(ClusterTemplate.Role role) {
          ApiClusterTemplateRole result = new ApiClusterTemplateRole();
          result.setRefName(role.getRefName());
          result.setRoleType(role.getRoleType());
          return result;
        }
      };

  /**
   * Turns a parcel ProductVersion's public product and version fields into the API product version
   * listed in an exported template.
   */
  private static final Function<ProductVersion,
          ApiProductVersion> PRODUCT_VERSION_TO_API_CLUSTER_TEMPLATE_PRODUCT_VERSION =
      new Function<ProductVersion, ApiProductVersion>() {
        @Override
        public ApiProductVersion apply(ProductVersion product) {
          ApiProductVersion result = new ApiProductVersion();
          result.setProduct(product.product);
          result.setVersion(product.version);
          return result;
        }
      };

  /**
   * Copies all five config attributes, so an exported config keeps the literal value, the variable
   * reference and the auto-config flag exactly as the template stored them.
   */
  private static final Function<ClusterTemplate.Config,
          ApiClusterTemplateConfig> CONFIG_TO_API_CLUSTER_TEMPLATE_CONFIG =
      new Function<ClusterTemplate.Config, ApiClusterTemplateConfig>() {
        @Override
        public ApiClusterTemplateConfig apply(ClusterTemplate.Config config) {
          ApiClusterTemplateConfig result = new ApiClusterTemplateConfig();
          result.setAutoConfig(config.isAutoConfig());
          result.setName(config.getName());
          result.setRef(config.getRef());
          result.setValue(config.getValue());
          result.setVariable(config.getVariable());
          return result;
        }
      };

  /**
   * Copies a host template's reference name, the reference names of its role config groups and its
   * cardinality.
   */
  private static final Function<ClusterTemplate.HostTemplate,
          ApiClusterTemplateHostTemplate> HOST_TEMPLATE_TO_API_CLUSTER_TEMPLATE_HOST_TEMPLATE =
      new Function<ClusterTemplate.HostTemplate, ApiClusterTemplateHostTemplate>() {
        @Override
        public ApiClusterTemplateHostTemplate apply(ClusterTemplate.HostTemplate hostTemplate) {
          ApiClusterTemplateHostTemplate result = new ApiClusterTemplateHostTemplate();
          result.setRefName(hostTemplate.getRefName());
          result.setRoleConfigGroupsRefNames(hostTemplate.getRoleConfigGroupsRefNames());
          result.setCardinality(hostTemplate.getCardinality());
          return result;
        }
      };

  /**
   * Copies an instantiator variable's name and value for the exported instantiator.
   */
  private static final Function<ClusterTemplateInstantiator.TemplateVariable,
          ApiClusterTemplateVariable> VARIABLE_TO_API_CLUSTER_TEMPLATE_VARIABLE =
      new Function<ClusterTemplateInstantiator.TemplateVariable, ApiClusterTemplateVariable>() {
        @Override
        public ApiClusterTemplateVariable apply(ClusterTemplateInstantiator.TemplateVariable variable) {
          ApiClusterTemplateVariable result = new ApiClusterTemplateVariable();
          result.setName(variable.getName());
          result.setValue(variable.getValue());
          return result;
        }
      };

  /**
   * Copies each host entry of the instantiator: host name or host name range, host template
   * reference, rack id and role reference names, all unchanged.
   */
  private static final Function<ClusterTemplateInstantiator.HostInfo,
          ApiClusterTemplateHostInfo> HOST_INFO_TO_API_CLUSTER_TEMPLATE_HOST_INFO =
      new Function<ClusterTemplateInstantiator.HostInfo, ApiClusterTemplateHostInfo>() {
        @Override
        public ApiClusterTemplateHostInfo apply(ClusterTemplateInstantiator.HostInfo info) {
          ApiClusterTemplateHostInfo result = new ApiClusterTemplateHostInfo();
          result.setHostName(info.getHostName());
          result.setHostNameRange(info.getHostNameRange());
          result.setHostTemplateRefName(info.getHostTemplateRefName());
          result.setRackId(info.getRackId());
          result.setRoleRefNames(info.getRoleRefNames());
          return result;
        }
      };

  /**
   * Copies a role config group entry of the instantiator: its name and the reference name of the
   * group it points to.
   */
  private static final Function<ClusterTemplateInstantiator.RoleConfigGroupInfo,
          ApiClusterTemplateRoleConfigGroupInfo> RCG_INFO_TO_API_CLUSTER_TEMPLATE_RCG_INFO =
      new Function<ClusterTemplateInstantiator.RoleConfigGroupInfo, ApiClusterTemplateRoleConfigGroupInfo>() {
        @Override
        public ApiClusterTemplateRoleConfigGroupInfo apply(ClusterTemplateInstantiator.RoleConfigGroupInfo info) {
          ApiClusterTemplateRoleConfigGroupInfo result = new ApiClusterTemplateRoleConfigGroupInfo();
          result.setName(info.getName());
          result.setRcgRefName(info.getRcgRefName());
          return result;
        }
      };

  /**
   * Converts a role config group and, through CONFIG_TO_API_CLUSTER_TEMPLATE_CONFIG, each of its
   * configs into a new list, so the API group holds its own copies of the converted configs.
   */
  private static final Function<ClusterTemplate.RoleConfigGroup,
          ApiClusterTemplateRoleConfigGroup> RCG_TO_API_CLUSTER_TEMPLATE_RCG =
      new Function<ClusterTemplate.RoleConfigGroup, ApiClusterTemplateRoleConfigGroup>() {
        @Override
        public ApiClusterTemplateRoleConfigGroup apply(ClusterTemplate.RoleConfigGroup rcg) {
          ApiClusterTemplateRoleConfigGroup result = new ApiClusterTemplateRoleConfigGroup();
          result.setBase(rcg.isBase());
          result.setDisplayName(rcg.getDisplayName());
          result.setRefName(rcg.getRefName());
          result.setRoleType(rcg.getRoleType());
          result.setConfigs(newList(rcg.getConfigs(), CONFIG_TO_API_CLUSTER_TEMPLATE_CONFIG));
          return result;
        }
      };

  /**
   * Builds a full API service by nesting the role config group, role, config and tag converters.
   * TAG_TO_API_ENTITY_TAG is declared further down; the reference sits inside apply, which only
   * runs after all static fields are initialised, so it is never seen as null.
   */
  private static final Function<ClusterTemplate.Service,
          ApiClusterTemplateService> SERVICE_TO_API_CLUSTER_TEMPLATE_SERVICE =
      new Function<ClusterTemplate.Service, ApiClusterTemplateService>() {
        @Override
        public ApiClusterTemplateService apply(ClusterTemplate.Service s) {
          ApiClusterTemplateService result = new ApiClusterTemplateService();
          result.setDisplayName(s.getDisplayName());
          result.setRefName(s.getRefName());
          result.setRoleConfigGroups(newList(s.getRoleConfigGroups(),
                  RCG_TO_API_CLUSTER_TEMPLATE_RCG));
          result.setServiceType(s.getServiceType());
          result.setRoles(newList(s.getRoles(),
                  ROLE_TO_API_CLUSTER_TEMPLATE_ROLE));
          result.setServiceConfigs(newList(s.getServiceConfigs(),
                  CONFIG_TO_API_CLUSTER_TEMPLATE_CONFIG));
          result.setTags(newList(s.getTags(), TAG_TO_API_ENTITY_TAG));
          return result;
        }
      };

  /**
   * Copies a template tag's name and value; used both for service tags and for the template's
   * cluster-level tags.
   */
  private static final Function<ClusterTemplate.Tag, ApiEntityTag> TAG_TO_API_ENTITY_TAG =
      tag -> {
        ApiEntityTag result = new ApiEntityTag();
        result.setName(tag.getName());
        result.setValue(tag.getValue());
        return result;
      };

  /**
   * Runs the role-assignment rules for autoAssignRoles and the configuration rules for
   * autoConfigureServices.
   */
  private final DaoImplUtils daoImplUtils;

  /**
   * Hands the DAO factory to the base class; the methods here use it to obtain the service,
   * command and utilization report DAOs.
   */
  @VisibleForTesting
  public ClusterManagerDaoImpl(DAOFactory daoFactory, DaoImplUtils daoImplUtils) {
    super(daoFactory);
    this.daoImplUtils = daoImplUtils;
  }

  /**
   * Checks a compute-cluster request before anything is created. The multicluster feature must be
   * on, the request must name exactly one data context, and that data context must exist. Each
   * base cluster of the data context is checked for the same major.minor version as the requested
   * release. Failures throw FeatureUnavailableException, IllegalArgumentException from
   * Preconditions, NoSuchElementException or IllegalStateException, in that order of checks.
   */
  private void validateCreateComputeClusterRequest(
      CmfEntityManager cmfEM,
      ApiCluster in,
      Release rel,
      ApiDataContextRef apiDtxRef) {
    if (!sdp.getFeatureManager().hasFeature(ProductState.Feature.MULTICLUSTER_SUPPORT)) {
      throw new FeatureUnavailableException(ProductState.Feature.MULTICLUSTER_SUPPORT);
    }

    // createClusters passes only the first data context ref, so this check makes sure that ref is
    // the whole request.
    com.google.common.base.Preconditions.checkArgument(
        in.getDataContextRefs().size() == 1,
        "Only one datacontext is currently supported.");

    // Verify the existence of the Data Context
    DbDataContext dbDataContext = cmfEM.findDataContextByName(apiDtxRef.getName());
    // A data context name that resolves to nothing stops the request before any cluster exists.
    if (dbDataContext == null) {
      throw new NoSuchElementException("Invalid datacontext " + apiDtxRef.getName());
    }

    // Verify the existence of an HDFS service
    boolean hasHdfs = ((in.getServices() != null) &&
        in.getServices().stream()
            .anyMatch(apiService -> apiService.getType().equals("HDFS")));

    // A missing HDFS service is only logged, so a compute cluster can still be created without
    // one.
    if (!hasHdfs) {
      LOG.warn("An HDFS service is required, but was not specified for this cluster");
    }

    // Verify requested version matches datacontext version(s)
    Set<DbCluster> baseClusters = dbDataContext.getBaseClusters();
    // Example: a requested release at 7.1 against a base cluster at 7.2 differs in major.minor.
    // With MULTICLUSTER_STRICT_VERSION_MATCHING on, this throws; otherwise it logs and checks the
    // next base cluster. Matching versions pass silently.
    for (DbCluster cluster : baseClusters) {
      if (!(cluster.getCdhVersion().majorMinor().equals(rel.majorMinor()))) {
        if (sdp.getFeatureManager().hasFeature(ProductState.Feature.MULTICLUSTER_STRICT_VERSION_MATCHING)) {
           throw new IllegalStateException(String.format(
               "Compute cluster %s with CDH version %s is required to run with Base cluster %s running CDH version %s.",
               in.getDisplayName(),
               rel.majorMinor(),
               cluster.getDisplayName(),
               cluster.getCdhVersion().majorMinor()));
        } else {
          LOG.info(String.format(
                  "Compute cluster CDH version %s, Base cluster CDH version %s., strict version check disabled",
                  rel.majorMinor(),
                  cluster.getCdhVersion().majorMinor()));
        }
      }
    }
  }


  /**
   * Creates each requested cluster in order and returns the created clusters sorted by name. An
   * exception on any entry ends the method, so later entries are not processed.
   */
  @Override
  @TxCommit
  public ApiClusterList createClusters(ApiClusterList clusters,
          boolean validateReplicationSchedule) {

    ApiClusterList created = new ApiClusterList();
    // Per entry: resolve the release, create the cluster, schedule log expiry, set the display
    // name, record the API view, then create the services and attach parcels and tags.
    for (ApiCluster in : clusters.getClusters()) {
      // Validation of input parameters must happen before creating any cluster instance.
      DbCluster dbCluster = null;
      try {
        // ClusterVersionMapper derives the release from the API cluster using the feature manager.
        // A VersionChangeException from here or from creation is rethrown as
        // IllegalArgumentException.
        Release rel = ClusterVersionMapper.getCDHRelease(in, sdp.getFeatureManager());
        // A non-empty data context ref list is what makes this a compute cluster. A null or empty
        // list takes the regular path, which also calls promoteClusterCreatorUserIfApplicable.
        if (!CollectionUtils.isEmpty(in.getDataContextRefs())) {
          ApiDataContextRef apiDtxRef = in.getDataContextRefs().iterator().next();
          validateCreateComputeClusterRequest(cmfEM, in, rel, apiDtxRef);
          dbCluster = operationsManager.createComputeCluster(
              cmfEM, in.getName(), rel, apiDtxRef);
        } else {
          dbCluster = operationsManager.createCluster(cmfEM, in.getName(), rel);
          operationsManager.promoteClusterCreatorUserIfApplicable(cmfEM, dbCluster);
        }
        LOG.info(String.format("Created cluster %s successfully.", dbCluster.getDisplayName()));
        // Scheduled for both kinds of cluster, right after creation succeeds.
        BDRLogExpirationCommand.scheduleCommand(cmfEM, dbCluster, sdp.getScheduleManager());
      } catch (VersionChangeException e) {
        throw new IllegalArgumentException(e);
      }

      // The cluster is first created under in.getName(); a display name, when given, is applied
      // afterwards by renaming.
      if (in.getDisplayName() != null) {
        operationsManager.renameCluster(cmfEM, dbCluster, in.getDisplayName());
      }
      // The API view of the cluster is taken here, before the services, parcels and tags below are
      // added.
      created.getClusters().add(modelFactory.newCluster(dbCluster, DataView.FULL));

      // Create the services for the cluster, if available and valid
      if (in.getServices() != null) {
        // Services go through the service DAO keyed by cluster name. DATA_CONTEXT_CONNECTOR
        // entries are dropped from the list before creation.
        daoFactory.newServiceManager().createServices(
            new ServiceManagerDao.CreateServicesSpec().
                setClusterName(in.getName()).
                setValidateReplicationSchedule(validateReplicationSchedule).
                setServices(new ApiServiceList(
                    in.getServices().stream().
                        filter(s -> !s.getType().equals("DATA_CONTEXT_CONNECTOR")).
                        collect(Collectors.toList()))));
      }
      // Populate parcel information if it was specified
      if (in.getParcels() != null) {
        for (ApiParcel parcel : in.getParcels()) {
          // Reuses the release already stored for this product and version, or persists a new one.
          DbRelease release = getOrCreateParcelRelease(parcel);

          // ParcelStage.valueOf throws IllegalArgumentException for a name that is not a
          // ParcelStage constant. A valid stage other than the three handled here reaches the
          // default and throws too. Example: stage "ACTIVATED" adds the release to the cluster's
          // activated releases.
          switch (ParcelStage.valueOf(parcel.getStage())) {
            case DISTRIBUTED: {
              dbCluster.addManagedRelease(release);
              break;
            }
            case ACTIVATED: {
              dbCluster.addActivatedRelease(release);
              break;
            }
            case UNDISTRIBUTING: {
              dbCluster.addUndistributedRelease(release);
              break;
            }
            default:
              throw new IllegalArgumentException(
                  "Unexpected parcel deployment stage: " + parcel.getStage());
          }
        }
      }
      if (in.getTags() != null) {
        operationsManager.populateClusterTags(cmfEM, dbCluster, in.getTags());
      }
    }
    // Orders the result by cluster name; a null entry is compared as the empty string and so sorts
    // first.
    Collections.sort(created.getClusters(), new Comparator<ApiCluster>() {
      @Override
      public int compare(ApiCluster a, ApiCluster b) {
        String aName = (a == null ? "" : a.getName());
        String bName = (b == null ? "" : b.getName());
        return aName.compareTo(bName);
      }
    });

    return created;
  }

  /**
   * Return an existing parcel release or create a new one.
   */
  private DbRelease getOrCreateParcelRelease(ApiParcel parcel) {
    DbRelease release = cmfEM.findReleaseByProductVersion(parcel.getProduct(),
        parcel.getVersion());
    // Lookup is by product plus version; on a miss a new release with that pair is created and
    // persisted.
    if (release == null) {
      release = new DbRelease(parcel.getProduct(), parcel.getVersion());
      cmfEM.persistRelease(release);
    }
    return release;
  }

  /**
   * The API view is built before the delete, so the caller gets the cluster as it was. Deletion
   * itself goes by the cluster's id.
   */
  @Override
  @TxCommit
  public ApiCluster deleteCluster(String clusterName) {
    DbCluster cluster = findCluster(clusterName);
    ApiCluster apiCluster = modelFactory.newCluster(cluster, DataView.FULL);
    operationsManager.deleteCluster(cmfEM, cluster.getId());

    return apiCluster;
  }

  /**
   * Computes status for the cluster's services at the current instant and passes it, with the
   * services, to the model factory for the full view.
   */
  @Override
  @TxReadOnly
  public ApiCluster getCluster(String clusterName) {
    DbCluster cluster = findCluster(clusterName);
    List<DbService> services = cmfEM.findServicesInCluster(cluster);

    Map<DbService, ServiceStatus> serviceStatus = getStatusProvider().
        getServicesStatus(serviceHandlerRegistry, services, new Instant(), true);
    return modelFactory.newCluster(cluster, services, serviceStatus, DataView.FULL);
  }

  /**
   * Status is computed once for every service in the system, and that single map is shared by each
   * cluster's conversion instead of being queried per cluster.
   */
  @Override
  @TxReadOnly
  public ApiClusterList listClusters(DataView dataView) {
    List<DbCluster> dbList = cmfEM.findAllClusters();
    List<DbService> dbServices = cmfEM.findAllServices();

    Map<DbService, ServiceStatus> serviceStatus = getStatusProvider().
        getServicesStatus(serviceHandlerRegistry, dbServices, new Instant(), true);

    ApiClusterList list = new ApiClusterList();
    for (DbCluster dbCluster : dbList) {
      List<DbService> servicesInCluster = cmfEM.findServicesInCluster(dbCluster);
      ApiCluster cluster = modelFactory.newCluster(dbCluster, servicesInCluster,
          serviceStatus, dataView);
      list.getClusters().add(cluster);
    }

    return list;
  }

  /**
   * Each part of the update is optional. A non-null new name renames the cluster, non-empty tags
   * are applied, and a non-null full version is parsed and applied as a new release. Clients at
   * API version 6 or later rename through displayName, older clients through name. For example, a
   * version 5 client sending name "prod" renames the cluster to "prod".
   */
  @Override
  @TxCommit
  public ApiCluster updateCluster(String clusterName, ApiCluster cluster) {
    DbCluster dbCluster = findCluster(clusterName);
    String newName = (ApiVersionContext.getVersion() >= 6) ? cluster.getDisplayName() :
      cluster.getName();
    if (newName != null) {
      operationsManager.renameCluster(cmfEM, dbCluster, newName);
    }
    if (CollectionUtils.isNotEmpty(cluster.getTags())) {
      operationsManager.populateClusterTags(cmfEM, dbCluster, cluster.getTags());
    }
    if (cluster.getFullVersion() != null) {
      try {
        // The version string is parsed as a CDH release; a VersionChangeException from the update
        // becomes IllegalArgumentException.
        Release newVersion = Release.parse("CDH", cluster.getFullVersion());
        operationsManager.updateRelease(cmfEM, dbCluster, newVersion, "Update Cluster");
      } catch (VersionChangeException e) {
        throw new IllegalArgumentException(e);
      }
    }
    return modelFactory.newCluster(dbCluster, DataView.FULL);
  }

  /**
   * The maintenance change is applied at once, and a synchronous command record for the cluster is
   * returned instead of a tracked command.
   */
  @Override
  @TxCommit
  public ApiCommand enterMaintenanceMode(String clusterName) {
    DbCluster cluster = findCluster(clusterName);
    operationsManager.enterMaintenanceMode(cmfEM, cluster);
    return modelFactory.newSynchronousCommand(
        "Enter Maintenance Mode", true, cluster, null, null, null);
  }

  /**
   * Mirrors enterMaintenanceMode and returns a synchronous command record the same way.
   */
  @Override
  @TxCommit
  public ApiCommand exitMaintenanceMode(String clusterName) {
    DbCluster cluster = findCluster(clusterName);
    operationsManager.exitMaintenanceMode(cmfEM, cluster);
    return modelFactory.newSynchronousCommand(
        "Exit Maintenance Mode", true, cluster, null, null, null);
  }

  /**
   * Returns refs for every host currently in the cluster.
   */
  @Override
  @TxReadOnly
  public ApiHostRefList listHosts(String clusterName) {
    DbCluster cluster = findCluster(clusterName);
    Set<DbHost> dbHosts = cluster.getHosts();
    return modelFactory.newHostRefList(dbHosts);
  }

  @Override
  @TxReadOnly
  public ApiHostRefList listHosts(String clusterName, String configName,
      String configValue) {
    List<DbHost> filteredHosts = filterHosts(clusterName, configName, configValue);
    return modelFactory.newHostRefList(filteredHosts);
  }

  /**
   * Requires a non-null configName that is a known host parameter, else throws. It then keeps the
   * cluster's hosts whose value for that parameter equals configValue. Objects.equal makes a null
   * configValue match hosts that return null for the parameter.
   */
  private List<DbHost> filterHosts(String clusterName, String configName,
      String configValue) {
    Preconditions.checkNotNull(configName);

    DbCluster cluster = findCluster(clusterName);
    ConfigSpec cfgSpec = serviceHandlerRegistry.getHostHandler().getConfigSpec();
    if (cfgSpec.getParam(configName) == null) {
      throw new IllegalArgumentException(
          "Unknown host configuration attribute '" + configName + "'");
    }

    List<DbHost> filteredHosts = cluster.getHosts().stream()
        .filter(h -> Objects.equal(configValue, h.getConfigValue(configName)))
        .collect(Collectors.toList());
    return filteredHosts;
  }

  /**
   * Returns the hosts of the cluster as ApiHost objects in the given view.
   */
  @Override
  @TxReadOnly
  public List<ApiHost> listHosts(String clusterName, DataView dataView) {
    // The Set is copied into a list because getHostsHelper takes a list.
    DbCluster cluster = findCluster(clusterName);
    Set<DbHost> dbHosts = cluster.getHosts();

    // The list of hosts is bounded by the number of hosts in this cluster.
    return getHostsHelper(Lists.newArrayList(dbHosts), dataView);
  }

  /**
   * Returns the hosts of the cluster whose host config {@code configName} has
   * the value {@code configValue}, as ApiHost objects in the given view.
   */
  @Override
  @TxReadOnly
  public List<ApiHost> listHosts(String clusterName, String configName,
      String configValue, DataView dataView) {
    List<DbHost> filteredHosts = filterHosts(clusterName, configName, configValue);
    // The list of hosts is bounded by the number of hosts in this cluster.
    return getHostsHelper(filteredHosts, dataView);
  }

  /**
   * Looks up each referenced host by id and tries to add it. Only hosts for which addHostToCluster
   * reports true are returned, and the HashSet collapses repeated refs into one entry.
   */
  @Override
  @TxCommit
  public ApiHostRefList addHosts(String clusterName, ApiHostRefList hostList) {
    DbCluster cluster = findCluster(clusterName);
    Set<DbHost> hostsAdded = Sets.newHashSet();
    for (ApiHostRef ref : hostList) {
      DbHost host = findHost(ref.getHostId());
      if (operationsManager.addHostToCluster(cmfEM, host, cluster)) {
        hostsAdded.add(host);
      }
    }

    return modelFactory.newHostRefList(hostsAdded);
  }

  /**
   * Returns null when removeHostFromCluster reports false, so callers must handle a null result.
   */
  @Override
  @TxCommit
  public ApiHostRef removeHost(String clusterName, String hostId) {
    DbCluster cluster = findCluster(clusterName);
    DbHost host = findHost(hostId);
    if (operationsManager.removeHostFromCluster(cmfEM, host, cluster)) {
      return modelFactory.newHostRef(host);
    }
    return null;
  }

  /**
   * Removes each current host, ignoring the boolean result, and builds the returned refs from the
   * same set it iterated.
   */
  @Override
  @TxCommit
  public ApiHostRefList removeAllHosts(String clusterName) {
    DbCluster cluster = findCluster(clusterName);
    Set<DbHost> hosts = cluster.getHosts();
    for (DbHost host : hosts) {
      operationsManager.removeHostFromCluster(cmfEM, host, cluster);
    }
    return modelFactory.newHostRefList(hosts);
  }

  /**
   * Groups the cluster's hosts by upgrade domain, falling back to the rack id and then to
   * "/default". Example: hosts a and b with no upgrade domain and no rack, and host c with no
   * upgrade domain but rack "/r1". The output is "/default" with [a, b], then "/r1" with [c].
   */
  @Override
  @TxReadOnly
  public ApiHdfsUpgradeDomainList listUpgradeDomains(String clusterName) {
    DbCluster cluster = findCluster(clusterName);
    Set<DbHost> dbHosts = cluster.getHosts();

    // Use a TreeMap to automatically keep the keys sorted,
    // thereby producing sorted output
    SortedMap<String, ApiHostNameList> upgradeDomainMap =
        Maps.newTreeMap();
    // Loop through all the hosts, building up lists for each upgrade domain
    for (DbHost h : dbHosts) {
      String hostName = h.getName();
      // Upgrade domain is specified in the configuration for the host
      String upgradeDomain;
      try {
        // A parse failure here aborts the whole listing as a RuntimeException.
        upgradeDomain = HostParams.UPGRADE_DOMAIN.extract(h);
      } catch (ParamParseException e) {
        // We should always be able to find upgrade domain (or substitute rackid)
        // as this config variable should exist
        throw new RuntimeException(e);
      }
      // If upgrade domain is not set in configuration, use rackid instead
      if (StringUtils.isEmpty(upgradeDomain)) {
        upgradeDomain = (h.getRackId() == null ? "/default" : h.getRackId());
      }
      // Append the hostname to the list of hosts in this upgrade domain
      // creating a new list if this is the first hostname in the upgrade
      // domain
      ApiHostNameList hostNameList =
          (upgradeDomainMap.get(upgradeDomain) == null ?
               new ApiHostNameList() : upgradeDomainMap.get(upgradeDomain));
      hostNameList.add(hostName);

      // Place the updated hostnamelist back into the map
      upgradeDomainMap.put(upgradeDomain, hostNameList);
    }

    // Now we produce the ApiMapEntryOfHostNameList
    List<ApiMapEntryOfHostNameList> upgradeDomainList = Lists.newArrayList();
    // Keys come out in TreeMap order, so upgrade domains are sorted. Each host list is sorted in
    // place before being wrapped.
    for (String upgradeDomain : upgradeDomainMap.keySet()) {
      List<String> hosts = upgradeDomainMap.get(upgradeDomain).getHostNames();
      // Sort the hosts, so that they'll appear in alphabetical order in the
      // output
      Collections.sort(hosts);
      upgradeDomainList.add(new ApiMapEntryOfHostNameList(upgradeDomain,
          new ApiHostNameList(hosts)));
    }

    return new ApiHdfsUpgradeDomainList(upgradeDomainList);
  }

  /**
   * Returns the service handlers registered for the cluster's CDH version, so the available
   * service types follow that version.
   */
  @Override
  @TxReadOnly
  public ApiServiceTypeList getServiceTypes(String clusterName) {
    DbCluster cluster = findCluster(clusterName);
    List<ServiceHandler> handlers = serviceHandlerRegistry.getAllByVersion(
        cluster.getCdhVersion());
    return modelFactory.newServiceTypeList(handlers);
  }

  /**
   * Requires at least one host in the cluster, else IllegalArgumentException. beginConfigWork is
   * called before the role-assignment rules run.
   */
  @Override
  @TxCommit
  public void autoAssignRoles(String clusterName) {
    DbCluster cluster = findCluster(clusterName);
    com.google.common.base.Preconditions.checkNotNull(cluster, "No cluster named " + clusterName);
    com.google.common.base.Preconditions.checkArgument(!cluster.getHosts().isEmpty(),
        "Cluster " + clusterName + " does not contain any hosts.");

    operationsManager.beginConfigWork(cmfEM,
        "API call to automatically create roles.", false);
    daoImplUtils.runRoleAssignmentRules(cmfEM, cluster);
  }

  /**
   * Unlike autoAssignRoles, no host check is made; beginConfigWork is again called before the
   * configuration rules run.
   */
  @Override
  @TxCommit
  public void autoConfigureServices(String clusterName) {
    DbCluster cluster = findCluster(clusterName);

    operationsManager.beginConfigWork(cmfEM,
        "API call to automatically configure roles and services.", false);

    daoImplUtils.runConfigurationRules(cmfEM, cluster);
  }

  /**
   * Throws IllegalArgumentException when the cluster's client config handler reports the config as
   * not downloadable. Any exception while building the config is logged at debug level and
   * rethrown wrapped in a RuntimeException.
   */
  @Override
  @TxReadOnly
  public DownloadableClientConfig getClientConfig(String clusterName) {
    DbCluster cluster = findCluster(clusterName);
    ClusterClientConfigHandler ch = serviceHandlerRegistry.get(cluster).getClientConfigHandler();
    if (!ch.isDownloadable(cmfEM, cluster)) {
      throw new IllegalArgumentException(
              String.format("Client config for cluster %s is not available for download",
                      clusterName));
    }

    try {
      DbClientConfig cc = ch.createClientConfig(cluster);
      return modelFactory.newClientConfig(cc);
    } catch (Exception e) {
      LOG.debug(String.format("Error downloading client config for cluster '%s'",
              clusterName), e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Compute clusters can be exported only by clients at API version 32 or higher; for example, a
   * version 31 client gets UnsupportedOperationException for a compute cluster but can still
   * export a base cluster. The export handler builds a ClusterTemplate, and each of its pieces is
   * copied into the API template with the static converters. A cluster spec is set only when data
   * context names exist, both on the template and on its instantiator.
   */
  @Override
  @TxRollback
  public ApiClusterTemplate exportTemplate(String clusterName,
          boolean exportAutoConfig) {
    final DbCluster cluster = findCluster(clusterName);

    if (cluster.isCompute() && ApiVersionContext.getVersion() < 32) {
      throw new UnsupportedOperationException(String.format("Only clients at API "
              + "version 32 or higher can export cluster %s as it is a compute "
              + "cluster", clusterName));
    }

    // Get the template and translate to an ApiClusterTemplate.
    final ClusterTemplate template = new ClusterTemplateExportHandler(cluster, cmfEM, sdp,
            exportAutoConfig).prepareClusterTemplate(daoFactory);

    final ApiClusterTemplate result = new ApiClusterTemplate();
    result.setCdhVersion(template.getCdhVersion());
    result.setCmVersion(template.getCmVersion());
    result.setDisplayName(template.getDisplayName());
    result.setHostTemplates(newList(template.getHostTemplates(),
        HOST_TEMPLATE_TO_API_CLUSTER_TEMPLATE_HOST_TEMPLATE));
    result.setProducts(newList(template.getProducts(),
        PRODUCT_VERSION_TO_API_CLUSTER_TEMPLATE_PRODUCT_VERSION));
    result.setServices(newList(template.getServices(),
        SERVICE_TO_API_CLUSTER_TEMPLATE_SERVICE));
    result.setTags(newList(template.getTags(), TAG_TO_API_ENTITY_TAG));
    if (!CollectionUtils.isEmpty(template.getDataContextNames())) {
      ApiClusterTemplateClusterSpec cs = new ApiClusterTemplateClusterSpec();
      cs.setDataContextRefs(template.getDataContextNames().stream().
          map(ApiDataContextRef::new).
          collect(Collectors.toList()));
      result.setClusterSpec(cs);
    }

    // ...and its instantiation parameters
    final ClusterTemplateInstantiator sampleConstructor = template.getInstantiator();
    // The instantiator's cluster name, hosts, role config group infos and variables are converted
    // the same way as the template's pieces.
    final ApiClusterTemplateInstantiator apiInstantiator = new ApiClusterTemplateInstantiator();
    apiInstantiator.setClusterName(sampleConstructor.getClusterName());
    apiInstantiator.setHosts(newList(sampleConstructor.getHosts(),
        HOST_INFO_TO_API_CLUSTER_TEMPLATE_HOST_INFO));
    apiInstantiator.setRoleConfigGroups(newList(sampleConstructor.getRoleConfigGroups(),
        RCG_INFO_TO_API_CLUSTER_TEMPLATE_RCG_INFO));
    apiInstantiator.setVariables(newList(sampleConstructor.getVariables(),
        VARIABLE_TO_API_CLUSTER_TEMPLATE_VARIABLE));
    if (!CollectionUtils.isEmpty(sampleConstructor.getDataContextNames())) {
      ApiClusterTemplateClusterSpec cs = new ApiClusterTemplateClusterSpec();
      cs.setDataContextRefs( sampleConstructor.getDataContextNames().stream().
          map(ApiDataContextRef::new).
          collect(Collectors.toList()));
      apiInstantiator.setClusterSpec(cs);
    }
    result.setInstantiator(apiInstantiator);

    // ...and the repositories
    result.setRepositories(template.getRepositories());
    return result;
  }

  /**
   * ClusterUtils selects the DFS services; each one is converted in the requested view, keeping
   * their order.
   */
  @Override
  @TxReadOnly
  public ApiServiceList listDfsServices(String clusterName, DataView dataView) {
    List<DbService> services = ClusterUtils.listDfsServices(cmfEM,
        clusterName, serviceHandlerRegistry);
    ApiServiceList returnedList = new ApiServiceList();

    for (DbService service : services) {
      returnedList.add(modelFactory.newService(service, dataView));
    }
    return returnedList;
  }

  /**
   * Collections2.transform returns a lazy view. Copying it into an ArrayList applies the function
   * once per element right away and yields a mutable list that no longer depends on the view. The
   * input list must not be null.
   */
  private static <F, T> List<T> newList(List<F> list, Function<F,T> function) {
    return Lists.newArrayList(Collections2.transform(list, function));
  }

  /**
   * Fills in the Kerberos details only when the cluster handler says credentials are required;
   * otherwise the result carries just the false flag.
   */
  @Override
  @TxReadOnly
  public ApiKerberosInfo getKerberosInfo(String clusterName) {
    DbCluster cluster = findCluster(clusterName);
    com.google.common.base.Preconditions.checkNotNull(cluster, "No cluster named " + clusterName);
    ClusterHandler ch = serviceHandlerRegistry.get(cluster);
    boolean requiresCredentials = ch.requiresCredentials(serviceHandlerRegistry, cmfEM, cluster);
    ApiKerberosInfo result = new ApiKerberosInfo(requiresCredentials);
    if (requiresCredentials) {
      ClusterUtils.populateKerberosInfo(cmfEM, result);
    }
    return result;
  }

  /**
   * Requires a non-null end time. Whether the cluster has YARN and IMPALA services is passed to
   * the utilization report DAO along with the query window.
   */
  @Override
  @TxReadOnly
  public ApiClusterUtilization getUtilizationReport(String clusterName, String from,
      String to, String tenantType, List<String> daysOfWeek, int startHourOfDay,
      int endHourOfDay) {
    com.google.common.base.Preconditions.checkArgument(to != null);
    return daoFactory.newUtilizationReportDao().getUtilizationReports(clusterName,
        from, to, tenantType, daysOfWeek, startHourOfDay, endHourOfDay,
        hasService(clusterName, "YARN"),
        hasService(clusterName, "IMPALA"));
  }

  /**
   * Status is computed as in the unfiltered listing. A cluster is kept only if the predicate for
   * the filter type accepts its ClusterType; the API view is built for every cluster before that
   * check.
   */
  @Override
  @TxReadOnly
  public ApiClusterList listClusters(DataView dataView, ApiClusterFilterType
      apiClusterFilterType) {
    ApiClusterList list = new ApiClusterList();
    List<DbCluster> dbList = cmfEM.findAllClusters();
    List<DbService> dbServices = cmfEM.findAllServices();
    Map<DbService, ServiceStatus> serviceStatus = getStatusProvider().
        getServicesStatus(serviceHandlerRegistry, dbServices, new Instant(), true);
    for (DbCluster dbCluster : dbList) {
      List<DbService> servicesInCluster = cmfEM.findServicesInCluster(dbCluster);
      ApiCluster cluster = modelFactory.newCluster(dbCluster, servicesInCluster,
          serviceStatus, dataView);
      if (API_FILTER_TO_CLUSTER_TYPE.get(apiClusterFilterType)
          .apply(dbCluster.getClusterType())) {
        list.getClusters().add(cluster);
      }
    }
    return list;
  }

  /**
   * Delegates the TLS decision to the handler registered for the cluster.
   */
  @Override
  @TxReadOnly
  public boolean isTlsEnabled(String clusterName) {
    final DbCluster cluster = findCluster(clusterName);
    com.google.common.base.Preconditions.checkNotNull(cluster, "No cluster named " + clusterName);
    ClusterHandler ch = serviceHandlerRegistry.get(cluster);
    return ch.isTlsEnabled(serviceHandlerRegistry, cmfEM, cluster);
  }

  /**
   * Returns null when OzoneHelper.findOmAndCheckRunning yields no role, before the bucket name is
   * even checked. Otherwise it issues getOzoneCredentials with the bucket on that role and polls
   * the command each second. Polling stops once the command is no longer active or
   * GET_OZONE_CRED_TIMEOUT has passed since its start. The result combines the REST URL, the
   * bucket address and access keys derived from the finished command.
   */
  @Override
  public ApiOzoneS3GatewayInfo getOzoneS3GatewayInfo(String clusterName, String
      bucketName) {
    final DbRole om = OzoneHelper.findOmAndCheckRunning(clusterName, sdp,
        entityManagerFactory);
    if (om == null) {
      return null;
    }
    Preconditions.checkNotNull(bucketName);
    final List<String> args = ImmutableList.of(bucketName);
    ApiCommand apiCommand = daoFactory.newCommandManager()
        .issueRoleCommand(clusterName, om.getService().getName(), om.getName(),
            "getOzoneCredentials", args);
    int waitInterval = 1000;  // 1 sec
    // Elapsed time counts from the command's start time, not from this loop, so any delay before
    // the first poll counts toward the limit.
    while (Instant.now().getMillis() - apiCommand.getStartTime().getTime() <
        GET_OZONE_CRED_TIMEOUT) {
      apiCommand = daoFactory.newCommandManager()
          .getCommand(apiCommand.getId());
      if (!apiCommand.isActive()) {
        break;
      }
      try {
        Thread.sleep(waitInterval);
      } catch (InterruptedException ex) {
        // Thread.interrupted clears the interrupt status, and the loop keeps polling until the
        // command ends or time runs out.
        Thread.interrupted();
      }
    }

    // A command still active after the loop means the time limit was reached.
    if (apiCommand.isActive()) {
      throw new RuntimeException(String.format("Timed out while waiting for " +
          "command %s to complete", apiCommand.getId()));
    }
    // For a failed command, the stderr tail from the process is used in the message when
    // available; otherwise the command's result message is used.
    if (!apiCommand.getSuccess()) {
      final String stdErr = OzoneHelper.getOzoneCredentialsCommandError(
          apiCommand, sdp, entityManagerFactory);
      if (stdErr != null) {
        throw new CommandException(String.format("Command %s failed to " +
            "execute a process on Ozone. Stderr tail: %s", apiCommand.getId(),
            stdErr));
      }
      throw new CommandException(String.format("Command %s failed to " +
          "execute: %s", apiCommand.getId(), apiCommand.getResultMessage()));
    }
    final ApiOzoneS3GatewayInfo result = new ApiOzoneS3GatewayInfo();
    result.setRestUrl(OzoneHelper.getOzoneS3GRestUrl(
        om.getService(), sdp, entityManagerFactory));
    result.setBucket(OzoneHelper.getOzoneBucketAddress(
        bucketName, om, sdp, entityManagerFactory));
    // The returned map is read by the keys "awsAccessKey" and "awsSecret"; a missing key leaves
    // the matching field null.
    final Map<String, String> awsCredentials = OzoneHelper.getAwsCrendentials(
        apiCommand, om, sdp, entityManagerFactory);
    result.setAwsAccessKey(awsCredentials.get("awsAccessKey"));
    result.setAwsSecret(awsCredentials.get("awsSecret"));
    return result;
  }
}
