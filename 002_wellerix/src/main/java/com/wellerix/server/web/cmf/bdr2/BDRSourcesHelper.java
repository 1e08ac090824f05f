/*
 * Gathers the services that can act as replication sources or destinations, and reports whether a
 * Hive warehouse directory lies under an HDFS snapshottable directory. For sources,
 * forAllPeerClusters reads the stored CM peers and contacts each one over an ApiClient. It picks
 * the cluster-listing endpoint and feature flags from the CM release the peer reports, then hands
 * the result to a visitor that calls addReplicableServices; local clusters are appended afterwards
 * through the in-process API. Destinations come from local clusters only. The snapshot check
 * follows Hive's config to its MapReduce/YARN service, then to that service's DFS service, and
 * matches the warehouse path against that service's snapshottable directory listing.
 */
package com.wellerix.server.web.cmf.bdr2;

import com.wellerix.api.ApiClient;
import com.wellerix.api.ApiFeature;
import com.wellerix.api.ApiRootResourceImpl;
import com.wellerix.api.ApiVersionContext;
import com.wellerix.api.DataView;
import com.wellerix.api.dao.ClusterVersionMapper;
import com.wellerix.api.dao.CmPeerManagerDao;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.dao.impl.ScmDAOFactory;
import com.wellerix.api.internal.ApiHdfsSnapshottableDirectoryStatus;
import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiClusterFilterType;
import com.wellerix.api.model.ApiClusterList;
import com.wellerix.api.model.ApiClusterRef;
import com.wellerix.api.model.ApiCmPeer;
import com.wellerix.api.model.ApiCmPeerType;
import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.model.ApiServiceConfig;
import com.wellerix.api.model.ApiServiceList;
import com.wellerix.api.model.ApiVersionInfo;
import com.wellerix.api.v6.ServicesResourceV6;
import com.wellerix.api.v6.impl.RootResourceV6Impl;
import com.wellerix.api.v6.impl.ServicesResourceV6Impl;
import com.wellerix.api.v6.impl.SnapshotsResourceImpl;
import com.wellerix.cmf.model.CmPeerType;
import com.wellerix.cmf.model.DbCmPeer;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.security.components.SslHelper;
import com.wellerix.cmf.service.ReplicationUtils;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.hdfs.DistCpCommand;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.cmf.service.hive.HiveReplicationCommand;
import com.wellerix.cmf.service.mapreduce.MapReduceParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.web.cmf.WebController;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class with methods for retrieving replication/backup configuration.
 */
public class BDRSourcesHelper {

  protected final static Logger LOG = LoggerFactory.getLogger(WebController.class);

  /**
   * Release thresholds compared against the CM version each peer reports; forAllPeerClusters tests
   * them from newest to oldest, so the first match picks the highest usable API root.
   */
  private final Release CM5_0_0 = Release.of("CM", 5L, 0L, 0L);
  private final Release CM5_7_0 = Release.parse("CM", "5.7.0-SNAPSHOT");
  private final Release CM5_13_0 = Release.parse("CM", "5.13.0");
  private final Release CM5_14_0 = Release.parse("CM", "5.14.0-SNAPSHOT");
  private final Release CM5_15_0 = Release.parse("CM", "5.15.0-SNAPSHOT");
  private final Release CM6_2_0 = Release.parse("CM", "6.2.0-SNAPSHOT");

  /**
   * Set only by the constructor, which rejects null for all three; serviceProvider supplies the
   * feature manager used to derive each cluster's CDH release, and sslHelper is passed to every
   * peer client.
   */
  private ServiceDataProvider serviceProvider;
  private DAOFactory daoFactory;
  private SslHelper sslHelper;

  /**
   * Outcome of the Hive warehouse snapshot check; the int codes are what
   * getHiveWarehouseSnapshotsEnabled returns, so renumbering them changes what its callers see.
   * SUPPORT_NOT_APPLICABLE marks an API version below CDH5 support, and NO_HDFS_SERVICE marks a
   * missing or non-HDFS dependency.
   */
  public static enum SnapshotStatus {
    NOT_SUPPORTED(0),
    SUPPORTED(1),
    SUPPORT_NOT_APPLICABLE(2),
    NO_HDFS_SERVICE(3);

    private int status;

    private SnapshotStatus(int status) {
      this.status = status;
    }

    public int getStatus() {
      return status;
    }
  }

  /**
   * @param serviceProvider the ServiceDataProvider to be used by this instance
   * @param daoFactory the DAO factory to be used by this instance
   */
  public BDRSourcesHelper(ServiceDataProvider serviceProvider, DAOFactory daoFactory, SslHelper sslHelper) {
    Preconditions.checkNotNull(serviceProvider);
    Preconditions.checkNotNull(daoFactory);
    Preconditions.checkNotNull(sslHelper);
    this.serviceProvider = serviceProvider;
    this.daoFactory = daoFactory;
    this.sslHelper = sslHelper;
  }

  /**
   * Class which represent a service together with versioning info
   */
  public static class VersionedServiceRef {
        /**
         * Null for services of the local deployment; otherwise the name of the CM peer the service
         * was read from.
         */
        public final String peerName;
        public final String serviceName;
        public final String serviceDisplayName;
        public final String clusterName;
        public final String clusterDisplayName;
        /**
         * The three allow flags come from the cluster's full CDH version and are all false when
         * that version is unknown, while the supports flags come from the peer's CM release
         * together with the feature checks.
         */
        public final boolean allowReplicateImpalaMeta;
        public final boolean allowReplicateXAttrs;
        public final boolean allowInvalidateMetadata;
        // Whether the cluster supports comma-separated source-user.
        public final boolean supportsSourceUser;
        // Whether the cluster supports the "raise snapshot diff failures" flag.
        public final boolean supportsRaiseSnapshotDiffFailures;
        // Whether the cluster supports tunable HiveReplication multithreading.
        public final boolean supportsMultithreadedHiveReplication;

      VersionedServiceRef(String peerName, String serviceName, String serviceDisplayName,
                        String clusterName, String clusterDisplayname,
                        boolean allowReplicateImpalaMeta, boolean allowReplicateXAttrs, boolean allowInvalidateMetadata,
                        boolean supportsSourceUser, boolean supportsRaiseSnapshotDiffFailures,
                        boolean supportsMultithreadedHiveReplication) {
        this.peerName = peerName;
        this.serviceName = serviceName;
        this.serviceDisplayName = serviceDisplayName;
        this.clusterName = clusterName;
        this.clusterDisplayName = clusterDisplayname;
        this.allowReplicateImpalaMeta = allowReplicateImpalaMeta;
        this.allowReplicateXAttrs = allowReplicateXAttrs;
        this.allowInvalidateMetadata = allowInvalidateMetadata;
        this.supportsSourceUser = supportsSourceUser;
        this.supportsRaiseSnapshotDiffFailures = supportsRaiseSnapshotDiffFailures;
        this.supportsMultithreadedHiveReplication = supportsMultithreadedHiveReplication;
      }

  }

    /**
   * @return all sources available for replication
   */
  public List<VersionedServiceRef> getReplicationSources(final List<String> serviceTypes) {
    // Peer services are added first, in peer order, and local services last; a failing peer is
    // logged and contributes nothing, so the list can be partial without any exception reaching
    // the caller.
    final List<VersionedServiceRef> serviceReferences = Lists.newArrayList();

    forAllPeerClusters(new VisitPeerClustersFunction() {
        @Override
        public void apply(DbCmPeer peer,
                          ApiClusterList clusters,
                          FetchDfsServices fetchDfsServices,
                          boolean supportsSourceUser,
                          boolean supportsRaiseSnapshotDiffFailures,
                          boolean supportsMultithreadedHiveReplication) {
          addReplicableServices(peer, clusters, serviceTypes, fetchDfsServices, serviceReferences,
                                supportsSourceUser, supportsRaiseSnapshotDiffFailures,
                                supportsMultithreadedHiveReplication);
        }
      });
    addLocalReplicableServices(serviceTypes, serviceReferences);
    return serviceReferences;
  }

  /**
   * @return all destinations available for replication
   */
  public List<VersionedServiceRef> getReplicationDestinations(final List<String> serviceTypes)
    throws JsonProcessingException {
    final List<VersionedServiceRef> serviceReferences = Lists.newArrayList();
    // Only local services can be destinations.
    addLocalReplicableServices(serviceTypes, serviceReferences);
    return serviceReferences;
  }

  private void forAllPeerClusters(VisitPeerClustersFunction visitFunc) {
    // The entity manager is used only to read the peer list in a read-only transaction, and it is
    // closed before any remote call, so no database session stays open during network requests.
    final CmfEntityManager cmfEM = new CmfEntityManager(daoFactory.getEntityManagerFactory());
    List<DbCmPeer> peers;
    try {
      cmfEM.beginForRollbackAndReadonly();
      // Starting with API v11 all CM peers are used, before that only replication peers.
      if (ApiVersionContext.getVersion() >= 11) {
        peers = cmfEM.findAllCmPeers();
      } else {
        peers = cmfEM.findCmPeersByType(CmPeerType.REPLICATION);
      }
    } finally {
      cmfEM.close();
    }

    for (final DbCmPeer peer : peers) {
      // One client per peer, built from the stored URL and credentials with the shared SSL helper;
      // the finally block closes it whether the visit succeeds or fails.
      final ApiClient client = ApiClient.forBdr(peer.getUrl(), peer.getUsername(),
                                         peer.getPassword(), sslHelper);
      try {
        // The version is read through the v1 root because the peer's CM release is not known yet,
        // and every branch below depends on it.
        ApiVersionInfo cmVersion = client.getRootV1().getClouderaManagerResource().getVersion();
        Release cmRel = Release.parse("CM", cmVersion.getVersion());
        ApiClusterList clusters;
        // The checks run from newest to oldest. For example, a peer reporting 5.16.0 fails the
        // 6.2.0 test, passes atLeast 5.15.0 and is read through the v19 root, while a release
        // below 5.0.0 falls through to v2. Only the newest branch passes the BASE cluster filter.
        if (!cmRel.lessThan(CM6_2_0)) {
          clusters = client.getRootV32().getClustersResource().readClusters(DataView.EXPORT,
              ApiClusterFilterType.BASE);
        } else if (cmRel.atLeast(CM5_15_0)) {
          clusters = client.getRootV19().getClustersResource().readClusters(DataView.EXPORT);
        } else if (cmRel.atLeast(CM5_0_0)) {
          clusters = client.getRootV6().getClustersResource().readClusters(DataView.EXPORT);
        } else {
          clusters = client.getRootV2().getClustersResource().readClusters(DataView.EXPORT);
        }
        // Left null for older peers; addReplicableServices then filters each cluster's own service
        // list by type, HDFS included.
        FetchDfsServices fetchDfsServices = null;
        // The HDFS service listing functionality was only introduced in CM5.7.x. So, if the remote is
        // older than that, we just use the default implementation for getting the list of DFS services
        // from a cluster, which doesn't have a constraint on the version.
        if (cmRel.atLeast(CM5_7_0)) {
          fetchDfsServices = new FetchDfsServices() {
              public ApiServiceList call(String clusterName) {
                return client.getRootV12().getClustersResource()
                  .listDfsServices(clusterName, DataView.EXPORT);
              }
            };
        }
        // Decide if the cluster supports source-users, i.e. comma-separated lists of users.  This
        // involves looking both at the version and information provided by ApiFeature.
        boolean supportsSourceUser = false;
        // Both the peer's release and the feature's own availability check must hold; a 5.12 peer
        // gets false whatever the feature reports.
        if (cmRel.atLeast(CM5_13_0) && ApiFeature.RUN_COPYLIST_SOURCE.isAvailable()) {
          supportsSourceUser = true;
        }

        // Decide if the cluster supports "raise snapshot diff failures"
        boolean supportsRaiseSnapshotDiffFailures = false;
        if (cmRel.atLeast(CM5_14_0) &&
            ApiFeature.RAISE_SNAPSHOT_DIFF_FAILURES.isAvailable()) {
          supportsRaiseSnapshotDiffFailures = true;
        }

        // Decide if the cluster supports tunable HiveReplication multithreading.
        boolean supportsMultithreadedHiveReplication = false;
        // Here the peer's version string goes through the feature's version-aware overload, and
        // the no-argument check must also pass.
        if (ReplicationUtils.ReplicationFeatures.HIVE_REPLICATION_USE_MULTITHREADING.isAvailable(cmVersion.getVersion()) &&
            ReplicationUtils.ReplicationFeatures.HIVE_REPLICATION_USE_MULTITHREADING.isAvailable()) {
          supportsMultithreadedHiveReplication = true;
        }
        // Continue processing.  We have encountered no failure.
        visitFunc.apply(peer, clusters, fetchDfsServices, supportsSourceUser,
                        supportsRaiseSnapshotDiffFailures, supportsMultithreadedHiveReplication);
      } catch (Exception ex) {
        // Any failure for this peer, including version parsing or cluster listing, is logged and
        // the loop moves on to the next peer; nothing is rethrown.
        LOG.error("Failed to retrieve peer services.", ex);
        // skip the peer
      } finally {
        client.close();
      }
    }
  }

  private void addLocalReplicableServices(List<String> serviceTypes,
                                          List<VersionedServiceRef> serviceReferences) {

    // Local services are read in process through the latest API root, so no version branching is
    // needed, and the feature flags come straight from the local feature checks.
    final ApiRootResourceImpl localClient = new ApiRootResourceImpl(daoFactory);

    ApiClusterList localClusters = localClient.getLatestRoot().getClustersResource().
      readClusters(DataView.EXPORT, ApiClusterFilterType.BASE);
    FetchDfsServices fetchDfsServices = new FetchDfsServices() {
        public ApiServiceList call(String clusterName) {
          return localClient.getLatestRoot().getClustersResource()
            .listDfsServices(clusterName, DataView.EXPORT);
        }
      };
    // A null peer marks these references as local, so their peerName stays null.
    addReplicableServices(null, localClusters, serviceTypes, fetchDfsServices, serviceReferences,
                          ApiFeature.RUN_COPYLIST_SOURCE.isAvailable(),
                          ApiFeature.RAISE_SNAPSHOT_DIFF_FAILURES.isAvailable(),
                          ReplicationUtils.ReplicationFeatures.HIVE_REPLICATION_USE_MULTITHREADING.isAvailable());
  }

  /**
   * Callback invoked once for each peer that answered without error, with that peer's clusters,
   * its optional DFS fetcher and its derived capability flags.
   */
  interface VisitPeerClustersFunction {
    public void apply(DbCmPeer peer,
                      ApiClusterList clusters,
                      FetchDfsServices fetchDfsServices,
                      boolean supportsSourceUser,
                      boolean supportsRaiseSnapshotDiffFailures,
                      boolean supportsMultithreadedHiveReplication);
  }

  @VisibleForTesting
  public static interface FetchDfsServices {
    public ApiServiceList call(String clusterName);
  }

  /**
   * Appends one VersionedServiceRef per matching service to servicesRefs, ordered by cluster and
   * then by desiredServiceTypes; a type listed twice produces duplicate references.
   */
  void addReplicableServices(DbCmPeer peer,
                             ApiClusterList clusters,
                             List<String> desiredServiceTypes,
                             FetchDfsServices fetchDfsServices,
                             List<VersionedServiceRef> servicesRefs,
                             boolean supportsSourceUser,
                             boolean supportsRaiseSnapshotDiffFailures,
                             boolean supportsMultithreadedHiveReplication) {
    desiredServiceTypes = Lists.newArrayList(desiredServiceTypes); // mutable copy
    // An empty type list returns at once, before any cluster is examined.
    if (desiredServiceTypes.isEmpty()) {
      return;
    }

    // Each cluster's CDH release is derived through ClusterVersionMapper with the provider's
    // feature manager; a cluster below CDH4 is passed over for every requested type.
    for (ApiCluster cluster : clusters) {
      // We need to find out the CDH version of the cluster.
      Release release = ClusterVersionMapper.getCDHRelease(cluster,
        serviceProvider.getFeatureManager());

      // if CDH version below 4, we don't want to even consider this cluster at all
      if (release.lessThan(CdhReleases.CDH4_0_0)) {
        continue;
      }

      for (String serviceType : desiredServiceTypes) {
        List<ApiService> matchingServices = Lists.newLinkedList();
        // For "HDFS" with a fetcher, the fetcher's listing is taken as is, with no type filter;
        // otherwise only services whose type string equals serviceType exactly are kept.
        if (serviceType.equals("HDFS") && fetchDfsServices != null) {
          Iterables.addAll(matchingServices, fetchDfsServices.call(cluster.getName()));
        } else {
          for (ApiService service : cluster.getServices()) {
            if (serviceType.equals(service.getType())) {
              matchingServices.add(service);
            }
          }
        }
        // Each matched service object is changed in place: its cluster reference is set before the
        // reference entry is recorded.
        for (ApiService service : matchingServices) {
          // add service with version annotation
          service.setClusterRef(new ApiClusterRef(cluster.getName(), cluster.getDisplayName()));
          String peerName = null;
          if (peer != null) {
            peerName = peer.getName();
          }

          // A cluster with no full version leaves all three allow flags false. Otherwise each flag
          // compares the parsed CDH release with a minimum taken from ReplicationUtils,
          // HiveReplicationCommand or DistCpCommand.
          String cdhFullVersion = cluster.getFullVersion();
          boolean allowReplicateImpalaMeta = false;
          boolean allowInvalidateMetadata = false;
          boolean allowReplicateXAttrs = false;

          if (cdhFullVersion != null) {
            Release cdhVersion = Release.parse("CDH", cdhFullVersion);
            allowReplicateImpalaMeta = ReplicationUtils.isImpalaUDFReplicationAvailable(cdhVersion);
            allowInvalidateMetadata = cdhVersion.atLeast(HiveReplicationCommand.MIN_IMPALA_VERSION);
            allowReplicateXAttrs = cdhVersion.atLeast(DistCpCommand.MIN_ACLXATTRS_VERSION);
          }

          servicesRefs.add(new VersionedServiceRef(peerName, service.getName(),
                                                   service.getDisplayName(),
                                                   cluster.getName(),
                                                   cluster.getDisplayName(),
                                                   allowReplicateImpalaMeta,
                                                   allowReplicateXAttrs,
                                                   allowInvalidateMetadata,
                                                   supportsSourceUser,
                                                   supportsRaiseSnapshotDiffFailures,
                                                   supportsMultithreadedHiveReplication));
        }
      }
    }
  }

  /**
   * Returns the SnapshotStatus code for the given Hive service's warehouse. An empty peerName
   * means the local deployment; otherwise the named replication peer is read from the database and
   * contacted through an ApiClient.
   */
  public int getHiveWarehouseSnapshotsEnabled(String peerName, String clusterName, String hiveServiceName) {
    // The API version context is set to the peers feature's minimum version for the whole call;
    // the finally block unsets it and closes the client if one was created.
    ApiVersionContext.setVersion(ApiFeature.PEERS.getMinVersion());
    ApiClient client = null;
    SnapshotStatus ret;

    try {

      RootResourceV6Impl rootResourceV6;
      String versionStr;
      if (StringUtils.isEmpty(peerName)) {
        // The local branch builds its root from the ScmDAOFactory singleton rather than from the
        // injected factory.
        DAOFactory daoFactory = ScmDAOFactory.getSingleton();
        ApiRootResourceImpl apiRootResource =  new ApiRootResourceImpl(daoFactory);
        versionStr = apiRootResource.getCurrentVersion();
        rootResourceV6 = apiRootResource.getRootV6();
      } else {
        CmPeerManagerDao cmPeerManagerDao = daoFactory.newCmPeerManager();
        ApiCmPeer peer = cmPeerManagerDao.readPeer(peerName, ApiCmPeerType.REPLICATION, DataView.EXPORT);
        client = new ApiClient(peer, null);
        rootResourceV6 = client.getRootV6();
        versionStr = client.getCurrentVersion();
      }

      ret = getPeerHiveWarehouseSnapshotStatus(rootResourceV6, versionStr, clusterName, hiveServiceName);

    } finally {
      ApiVersionContext.unsetVersion();
      if (client != null) {
        client.close();
      }
    }
    // Exceptions from either branch propagate after cleanup, so ret is assigned whenever this line
    // is reached.
    return ret.getStatus();
  }

  @VisibleForTesting
  SnapshotStatus getPeerHiveWarehouseSnapshotStatus(RootResourceV6Impl rootResourceV6, String versionString,
                                                    String clusterName, String hiveServiceName
  ) {
    // The version string is expected to carry one leading character before the number; for example
    // "v12" parses to 12, and a string with no digits after that character throws
    // NumberFormatException.
    int version = Integer.parseInt(versionString.substring(1));
    SnapshotStatus ret;
    if (isSnapshotAPISupported(version)) {
      ServicesResourceV6Impl servicesResource = rootResourceV6.
          getClustersResource().getServicesResource(clusterName);

      ApiServiceConfig hiveConfig = servicesResource.readServiceConfig(hiveServiceName, DataView.FULL);
      // The warehouse path is the configured value or, if that is unset, the default; a missing
      // parameter is thrown as an error rather than reported as a status.
      String warehousePath = getPSEffectiveValue(hiveConfig, HiveParams.HIVE_WAREHOUSE_DIRECTORY);

      if (warehousePath == null) {
        throw new RuntimeException("Expected paramspec was not found: " +
            HiveParams.HIVE_WAREHOUSE_DIRECTORY.getTemplateName()
        );
      }

      // NOT_SUPPORTED remains for clusters older than CDH5. From CDH5 on, the result becomes
      // NO_HDFS_SERVICE unless an HDFS dependency is found, and then SUPPORTED or NOT_SUPPORTED
      // according to the path check.
      ret = SnapshotStatus.NOT_SUPPORTED;
      String  cdhVersion = rootResourceV6.getClustersResource().readCluster(clusterName).getFullVersion();
      if (Release.parse("CDH", cdhVersion).atLeast(CdhReleases.CDH5_0_0)) {
        String hdfsServiceName = resolveHdfsDependencyOfHive(servicesResource, hiveConfig);
        ret = SnapshotStatus.NO_HDFS_SERVICE;
        if (!StringUtils.isEmpty(hdfsServiceName)) {
          ApiService hdfsService = servicesResource.readService(hdfsServiceName);
          // A dependency whose type is not "HDFS" leaves the result at NO_HDFS_SERVICE.
          if (hdfsService.getType().equals("HDFS")) {
            SnapshotsResourceImpl snapshotsImpl =
                servicesResource.getSnapshotsResource(hdfsServiceName);
            ret = isPathSnapshottable(snapshotsImpl.getHdfsSnapshottableDirListing(), warehousePath);
          }
        }
      }
    } else {
      ret = SnapshotStatus.SUPPORT_NOT_APPLICABLE;
    }
    return ret;
  }

  @VisibleForTesting
  String getPSEffectiveValue(ApiServiceConfig config, ParamSpec<?> ps) {
    // Returns the value of the first config entry whose name equals the spec's template name,
    // falling back to its default; null means the entry is absent or both value and default are
    // null.
    for (ApiConfig cfg : config.getConfigs()) {
      if (cfg.getName().equals(ps.getTemplateName())) {
        String value = cfg.getValue();
        if (value == null) {
          value = cfg.getDefaultValue();
        }
        return value;
      }
    }
    return null;
  }

  @VisibleForTesting
  String resolveHdfsDependencyOfHive(ServicesResourceV6 services, ApiServiceConfig hiveConfig) {
    // Follows Hive's MapReduce/YARN dependency to that service's DFS connector setting. The result
    // may be null or empty, which the caller reports as NO_HDFS_SERVICE, while a Hive config
    // lacking the dependency parameter throws.
    String mrServiceName = getPSEffectiveValue(hiveConfig, HiveParams.MAPREDUCE_YARN);
    if (mrServiceName != null) {
      ApiServiceConfig mrConfig = services.readServiceConfig(mrServiceName, DataView.FULL);
      String dfsServiceName = getPSEffectiveValue(mrConfig, MapReduceParams.DFS_CONNECTOR);
      return dfsServiceName;
    } else {
      throw new RuntimeException("Expected paramspec was not found: " +
                                     HiveParams.MAPREDUCE_YARN.getTemplateName()
      );
    }
  }

  @VisibleForTesting
  SnapshotStatus isPathSnapshottable(List<ApiHdfsSnapshottableDirectoryStatus> dirs, String warehousePath) {
    // Both paths are normalized and given a trailing separator so that prefix matching respects
    // directory boundaries. With "/" as separator, warehouse "/user/hive/warehouse" becomes
    // "/user/hive/warehouse/", which starts with "/user/hive/" (SUPPORTED) but not with
    // "/user/hi/". The root "/" is left as is and matches every path.
    warehousePath = FilenameUtils.normalizeNoEndSeparator(warehousePath)+File.separator;
    for (ApiHdfsSnapshottableDirectoryStatus dir : dirs) {
      String dirPath = FilenameUtils.normalizeNoEndSeparator(dir.getAbsolutePath());
      // Empty or null normalized paths are skipped, and the first directory that matches decides
      // the result.
      if (!StringUtils.isEmpty(dirPath)) {
        if (!dirPath.equals("/")) {
          dirPath += File.separator;
        }
        if (warehousePath.startsWith(dirPath)) {
          return SnapshotStatus.SUPPORTED;
        }
      }
    }
    return SnapshotStatus.NOT_SUPPORTED;
  }

  /**
   * Compares the numeric API version with the CDH5 support feature's minimum version; the caller
   * returns SUPPORT_NOT_APPLICABLE when it is lower.
   */
  private boolean isSnapshotAPISupported(int version) {
    // Peers on API versions below CDH5 support don't support the with-snapshot feature.
    return version >= ApiFeature.CDH5_SUPPORT.getMinVersion();
  }

}
