/*
 * Builds the data for the HDFS and HBase snapshot policies page: one service entry per HDFS or
 * HBase service and one policy entry per snapshot policy those services report. All the work
 * happens in the constructor, which walks every cluster and service read from the API root and
 * applies the optional service name and policy name filters. For each service that passes, it
 * creates a per-service snapshot manager that supplies both the snapshottable HDFS directories and
 * the policy list. The stored database policy supplies the snapshot name prefix. The two getters
 * then return the sets that were filled.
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
 * Hold data transfer objects for use in HDFS and HBase snapshot policies page
 */
public class BDR2SnapshotPoliciesDTO {
  /**
   * A service is kept only if its type string exactly equals one of these two values; the match is
   * case-sensitive.
   */
  private static final List<String> SNAPSHOTABLE_SERVICE_TYPES =
      ImmutableList.of("HDFS", "HBASE");

  /**
   * One policy row for the page. It holds the owning service's database id, so the page can link
   * the policy to its ServiceDTO, along with the snapshot prefix read from the stored policy and
   * the API policy used as its schedule.
   */
  public static class PolicyDTO {
    private final Long sourceServiceId;
    private final String prefix;
    private final ApiSnapshotPolicy schedule;

    public PolicyDTO(Long serviceId, String prefix, ApiSnapshotPolicy policy) {
      this.sourceServiceId = serviceId;
      this.prefix = prefix;
      this.schedule = policy;
    }

    public Long getSourceServiceId() {
      return sourceServiceId;
    }

    public String getPrefix() {
      return prefix;
    }

    public ApiSnapshotPolicy getSchedule() {
      return schedule;
    }
  }

  /**
   * One service row. snapshottableDirs is filled only for HDFS and stays null for HBase;
   * enableS3Stores is true only for an HBase service whose S3 path lookup returns non-null.
   */
  public static class ServiceDTO {
    private final Long id;
    private final String serviceName;
    private final String serviceDisplayName;
    private final String clusterName;
    private final String clusterDisplayName;
    private final List<ApiHdfsSnapshottableDirectoryStatus> snapshottableDirs;
    private final String type;
    private final boolean enableS3Stores;

    public ServiceDTO(final Long id, final String serviceName,
        final String serviceDisplayName, final String clusterName,
        final String clusterDisplayName, final String type,
        final List<ApiHdfsSnapshottableDirectoryStatus> snapshottableDirs,
        final boolean enableS3Stores) {
      this.id = id;
      this.clusterName = clusterName;
      this.clusterDisplayName = clusterDisplayName;
      this.serviceName = serviceName;
      this.serviceDisplayName = serviceDisplayName;
      this.type = type;
      this.snapshottableDirs = snapshottableDirs;
      this.enableS3Stores = enableS3Stores;
    }

    public Long getId() {
      return id;
    }

    public String getServiceName() {
      return serviceName;
    }

    public String getClusterName() {
      return clusterName;
    }

    public String getServiceDisplayName() {
      return serviceDisplayName;
    }

    public String getClusterDisplayName() {
      return clusterDisplayName;
    }

    public String getType() {
      return this.type;
    }

    public List<ApiHdfsSnapshottableDirectoryStatus> getSnapshottableDirs() {
      return snapshottableDirs;
    }

    public boolean getEnableS3Stores() {
      return enableS3Stores;
    }
  }

  /**
   * Both are hash sets, so the page gets no ordering; the DTO classes define no equals, so each
   * added entry is kept as a separate element.
   */
  private final Set<PolicyDTO> policies;
  private final Set<ServiceDTO> services;

  /**
   * Lists every snapshot-capable service and every policy, using the singleton DAO factory.
   */
  public BDR2SnapshotPoliciesDTO(final CmfEntityManager cmfEM,
      FeatureManager fm) {
    this(ScmDAOFactory.getSingleton(), cmfEM, fm, null, null);
  }

  /**
   * A null serviceName or policyName means that filter is off; a non-null value must match the
   * name exactly.
   */
  public BDR2SnapshotPoliciesDTO(final CmfEntityManager cmfEM,
      FeatureManager fm, String serviceName, String policyName) {
    this(ScmDAOFactory.getSingleton(), cmfEM, fm, serviceName, policyName);
  }

  /**
   * Takes the DAO factory as a parameter, so the cluster reads and snapshot managers come from
   * whichever factory the caller passes in.
   */
  public BDR2SnapshotPoliciesDTO(final DAOFactory daoFactory,
      final CmfEntityManager cmfEM, FeatureManager fm, String serviceName,
      String policyName) {
    final Set<PolicyDTO> policies = Sets.newHashSet();
    final Set<ServiceDTO> services = Sets.newHashSet();

    final DbSnapshotPolicyDao policyDao = cmfEM.getSnapshotPolicyDao();

    // Clusters and their services come from the API resource tree in the EXPORT view, not from the
    // entity manager.
    final ApiClusterList clusters = new ApiRootResourceImpl(daoFactory)
        .getLatestRoot().getClustersResource()
        .readClusters(DataView.EXPORT);
    for (final ApiCluster cluster : clusters) {
      for (final ApiService service : cluster.getServices()) {
        // The name filter runs before the release lookup and the snapshot manager calls, so
        // services that are filtered out cost no further calls.
        if (serviceName != null && !service.getName().equals(serviceName)) {
          continue;
        }

        final String type = service.getType();
        if (!SNAPSHOTABLE_SERVICE_TYPES.contains(type)) {
          continue;
        }
        // Only HDFS has a release floor: an HDFS service on a release below CDH5_0_0 is skipped,
        // while HBase is listed on any release.
        final Release release = ClusterVersionMapper.getCDHRelease(cluster, fm);
        if ("HDFS".equals(type) && release.lessThan(CdhReleases.CDH5_0_0)) {
          continue;
        }

        final SnapshotManagerDao smd = daoFactory.newSnapshotManager(
            cluster.getName(), service.getName());
        // Stays null for HBase, because only HDFS has snapshottable directories to list.
        List<ApiHdfsSnapshottableDirectoryStatus> snapshottableDirs = null;
        if ("HDFS".equals(type)) {
          snapshottableDirs = smd.getSnapshottableDirListing();
        }

        // The database service supplies the id and names placed in the DTO, and it is the key used
        // below to look up stored policies.
        DbService dbService = cmfEM.findServiceByName(service.getName());
        // For example, an HDFS service always gets false here, and an HBase service gets true only
        // when an S3 path is configured.
        boolean enableS3Stores = "HBASE".equals(service.getType())
            && HBaseUtils.getS3PathNoThrow(dbService) != null;

        ServiceDTO dtoService = new ServiceDTO(dbService.getId(),
            dbService.getName(), dbService.getDisplayName(), cluster.getName(),
            cluster.getDisplayName(), service.getType(),
            snapshottableDirs, enableS3Stores);

        // The service is added before its policies are read, so a service with no policies still
        // appears on the page.
        services.add(dtoService);

        ApiSnapshotPolicyList servicePolicies = smd.readPolicies(DataView.SUMMARY);
        if (servicePolicies.getPolicies().isEmpty()) {
          continue;
        }
        for (ApiSnapshotPolicy policy : servicePolicies.getPolicies()) {
          // When a policy name is given, only policies with exactly that name are added.
          if (policyName != null && !policy.getName().equals(policyName)) {
            continue;
          }
          // The API summary policy carries no prefix, so the stored policy is looked up by service
          // and name to derive it.
          DbSnapshotPolicy dbPolicy = 
              policyDao.findSnapshotPolicyByName(dbService, policy.getName());
          String prefix = SnapshotPolicyHandler.getSnapshotPrefix(dbPolicy);
          policies.add(new PolicyDTO(dtoService.getId(), prefix, policy));
          // Stops scanning this service's policies after the first match, but other services are
          // still scanned; with serviceName null, a policy with the same name on another service
          // is added as well.
          if (policyName != null && policy.getName().equals(policyName)) {
            break;
          }
        }
      }
    }

    this.services = services;
    this.policies = policies;
  }

  /**
   * Returns the constructor's set directly, not a copy.
   */
  public Set<PolicyDTO> getPolicies() {
    return policies;
  }

  public Set<ServiceDTO> getServices() {
    return services;
  }

}
