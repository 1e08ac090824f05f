/*
 * Builds, once at construction, an in-memory view of the HDFS and HBase services across all
 * clusters and the snapshot policies each service holds. The constructor reads the clusters
 * through the API root resource and skips services by type and release. For each remaining service
 * it opens a SnapshotManagerDao, wraps the service in a ServiceModel and wraps each of its
 * policies in a PolicyModel that reuses the service's display name. Both sets are filled before
 * being assigned to the final fields and are never refreshed.
 */
package com.wellerix.server.web.cmf.bdr2;

import com.wellerix.api.ApiRootResourceImpl;
import com.wellerix.api.DataView;
import com.wellerix.api.dao.ClusterVersionMapper;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.dao.SnapshotManagerDao;
import com.wellerix.api.dao.impl.ScmDAOFactory;
import com.wellerix.api.dao.impl.snapshots.SnapshotPolicyHandler;
import com.wellerix.api.internal.ApiHdfsSnapshottableDirectoryStatus;
import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiClusterList;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.model.ApiSnapshotPolicy;
import com.wellerix.api.model.ApiSnapshotPolicyList;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbSnapshotPolicy;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DbSnapshotPolicyDao;
import com.wellerix.cmf.service.hbase.HBaseUtils;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.FeatureManager;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

/**
 * A model used to hold snapshot policies.
 */
public class SnapshotPoliciesModel {

  /**
   * Matched exactly against ApiService.getType(). A service of any other type is skipped before a
   * release lookup or DAO is made for it.
   */
  private static final List<String> SNAPSHOTABLE_SERVICE_TYPES =
      ImmutableList.of(
          "HDFS",
          "HBASE");

  /**
   * Pairs one policy with its owning service's display name and the snapshot name prefix derived
   * from the stored policy record. It has no equals or hashCode override, so the HashSet holding
   * it compares entries by identity and keeps every added instance.
   */
  public static class PolicyModel {
    private final String serviceDisplayName;
    private final String prefix;
    private final ApiSnapshotPolicy policy;

    public PolicyModel(String serviceDisplayName, String prefix, ApiSnapshotPolicy policy) {
      this.serviceDisplayName = serviceDisplayName;
      this.prefix = prefix;
      this.policy = policy;
    }

    public String getServiceDisplayName() {
      return serviceDisplayName;
    }

    public String getPrefix() {
      return prefix;
    }

    public ApiSnapshotPolicy getPolicy() {
      return policy;
    }
  }

  /**
   * Describes one snapshot-capable service. snapshottableDirs stays null for HBase because the
   * listing is fetched only for HDFS, and enableS3Stores can be true only for HBase.
   */
  public static class ServiceModel {
    private final String serviceName;
    private final String clusterName;
    private final String displayName;
    private final List<ApiHdfsSnapshottableDirectoryStatus> snapshottableDirs;
    private final String type;
    private final boolean enableS3Stores;

    public ServiceModel(String serviceName,
                        String serviceDisplayName,
                        String clusterName,
                        String clusterDisplayName,
                        String type,
                        List<ApiHdfsSnapshottableDirectoryStatus> snapshottableDirs,
                        boolean enableS3Stores) {
      this.serviceName = serviceName;
      this.clusterName = clusterName;
      // For example, service display name "HDFS-1" in cluster "Cluster 1" gives "HDFS-1 (Cluster
      // 1)". Every PolicyModel for this service carries this same string.
      this.displayName = serviceDisplayName + " (" + clusterDisplayName + ")";
      this.type = type;
      this.snapshottableDirs = snapshottableDirs;
      this.enableS3Stores = enableS3Stores;
    }

    public String getServiceName() {
      return serviceName;
    }

    public String getClusterName() {
      return clusterName;
    }

    public String getDisplayName() {
      return displayName;
    }

    public String getType() {
      return type;
    }

    public List<ApiHdfsSnapshottableDirectoryStatus> getSnapshottableDirs() {
      return snapshottableDirs;
    }

    public boolean getEnableS3Stores() {
      return enableS3Stores;
    }
  }

  private final Set<PolicyModel> policies;
  private final Set<ServiceModel> services;

  /**
   * Uses the process-wide DAO factory singleton. The other constructor takes the factory as a
   * parameter.
   */
  public SnapshotPoliciesModel(CmfEntityManager cmfEM, FeatureManager fm) {
    this(ScmDAOFactory.getSingleton(), cmfEM, fm);
  }

  public SnapshotPoliciesModel(DAOFactory daoFactory, CmfEntityManager cmfEM, FeatureManager fm) {
    Set<PolicyModel> policies = Sets.newHashSet();
    Set<ServiceModel> services = Sets.newHashSet();

    DbSnapshotPolicyDao policyDao = cmfEM.getSnapshotPolicyDao();

    ApiClusterList clusters =
        new ApiRootResourceImpl(daoFactory).getLatestRoot().getClustersResource()
            .readClusters(DataView.EXPORT);

    for (ApiCluster cluster : clusters) {
      for (ApiService service : cluster.getServices()) {
        String type = service.getType();
        if (!SNAPSHOTABLE_SERVICE_TYPES.contains(type)) {
          continue;
        }
        // An HDFS service on a release below 5.0.0 is left out completely: it appears neither in
        // services nor in policies.
        Release release = ClusterVersionMapper.getCDHRelease(cluster, fm);
        if ("HDFS".equals(type) && release.lessThan(CdhReleases.CDH5_0_0)) {
          continue;
        }
        // One DAO per service, used for both the HDFS directory listing and the policy read below.
        SnapshotManagerDao smd = daoFactory.newSnapshotManager(cluster.getName(), service.getName());
        List<ApiHdfsSnapshottableDirectoryStatus> snapshottableDirs = null;

        if ("HDFS".equals(type)) {
          snapshottableDirs = smd.getSnapshottableDirListing();
        }
        // Looked up by service name alone. The same DbService is reused below to find each
        // policy's stored record.
        DbService dbService = cmfEM.findServiceByName(service.getName());
        // True only for an HBase service whose S3 path lookup returns non-null. HDFS services
        // always get false.
        boolean enableS3Stores = "HBASE".equals(service.getType()) &&
            HBaseUtils.getS3PathNoThrow(dbService) != null;
        ServiceModel serviceModel = new ServiceModel(service.getName(),
                                                     service.getDisplayName(),
                                                     cluster.getName(),
                                                     cluster.getDisplayName(),
                                                     service.getType(),
                                                     snapshottableDirs, enableS3Stores);
        // Added before policies are read, so a service with zero policies still appears in
        // services.
        services.add(serviceModel);
        ApiSnapshotPolicyList servicePolicies = smd.readPolicies(DataView.SUMMARY);
        if (servicePolicies.getPolicies().isEmpty()) {
          continue;
        }
        for (ApiSnapshotPolicy policy : servicePolicies.getPolicies()) {
          // Summary policies from the DAO are matched back to their stored records by service and
          // policy name, so the prefix can be derived from the stored record.
          DbSnapshotPolicy dbPolicy = policyDao.findSnapshotPolicyByName(dbService, policy.getName());
          String prefix = SnapshotPolicyHandler.getSnapshotPrefix(dbPolicy);
          policies.add(new PolicyModel(serviceModel.getDisplayName(), prefix, policy));
        }
      }
    }
    this.services = services;
    this.policies = policies;
  }

  public Set<PolicyModel> getPolicies() {
    return policies;
  }

  public Set<ServiceModel> getServices() {
    return services;
  }
}
