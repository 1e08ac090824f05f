package com.wellerix.server.common;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.ClusterType;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.service.scm.ScmParams.CdpEnv;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;

import java.util.Set;

/**
 * Registry for black listed services
 */
public class ServiceBlackListRegistry {

  static class BlackListEntry {
    final Range<Release> range;
    final Set<String> serviceTypes;
    // the cluster type the entry applies to. set to null if it applies to all cluster types.
    final ClusterType clusterType;
    // the environment the entry applies to. set to null if it applies to all environments.
    final CdpEnv env;
    // whether the entry also applies when checking for public api exposure.
    final boolean blockApi;

    public BlackListEntry(Builder builder) {
      Preconditions.checkNotNull(builder.range);
      Preconditions.checkNotNull(builder.serviceTypes);
      // blockApi is a primitive boolean, so this check cannot fail; an entry built without it
      // defaults to false.
      Preconditions.checkNotNull(builder.blockApi);
      this.range = builder.range;
      this.serviceTypes = builder.serviceTypes;
      this.clusterType = builder.clusterType;
      this.env = builder.env;
      this.blockApi = builder.blockApi;
    }

    public static Builder builder() {
      return new Builder();
    }

    /**
     * range and serviceTypes must be set before build; clusterType and env may stay null to match
     * every cluster type or environment.
     */
    static class Builder {
      Range<Release> range;
      Set<String> serviceTypes;
      ClusterType clusterType;
      CdpEnv env;
      boolean blockApi;

      public BlackListEntry build() {
        return new BlackListEntry(this);
      }

      Builder range(Range<Release> range) {
        this.range = range;
        return this;
      }

      Builder serviceTypes(String... serviceTypes) {
        this.serviceTypes = ImmutableSet.copyOf(serviceTypes);
        return this;
      }

      Builder clusterType(ClusterType clusterType) {
        this.clusterType = clusterType;
        return this;
      }

      Builder env(CdpEnv env) {
        this.env = env;
        return this;
      }

      Builder blockApi(boolean blockApi) {
        this.blockApi = blockApi;
        return this;
      }

    }
  }

  /**
   * An entry excludes a service only when all its set fields match; a service is excluded if any
   * entry matches.
   */
  private final static Set<BlackListEntry> blackListEntries =
      ImmutableSet.of(
          // Services excluded on compute clusters, including on the public api.
          BlackListEntry.builder()
              .range(Constants.SERVICE_ALL_VERSIONS_RANGE)
              .clusterType(ClusterType.COMPUTE_CLUSTER)
              .blockApi(true)
              .serviceTypes(
                  "RANGER",
                  "ATLAS",
                  "SENTRY",
                  "AWS_S3",
                  "ADLS_CONNECTOR",
                  "KMS",
                  "KEYTRUSTEE",
                  "KEYTRUSTEE_SERVER"
              ).build(),
          // KUDU/KAFKA excluded on 7.0.0
          BlackListEntry.builder()
              .range(Range.singleton(CdhReleases.CDH7_0_0))
              .blockApi(false)
              .serviceTypes(
                  "KUDU",
                  "KAFKA"
                  )
              .build(),
        // Excluded on DC from 7.0.0 to 7.1.0.
        BlackListEntry.builder()
            .range(Constants.SERVICE_VERSIONS_FROM_CDH7_0_0_TO_CDH7_1_0)
            .env(CdpEnv.DATA_CENTER)
            .blockApi(false)
            .serviceTypes(
                "KNOX",
                "LIVY",
                "ZEPPELIN",
                "ADLS_CONNECTOR",
                "AWS_S3")
            .build(),
        // No core settings on DC base clusters.
        BlackListEntry.builder()
            .range(Constants.SERVICE_VERSIONS_FROM_CDH7_0_0_TO_CDH7_1_0)
            .clusterType(ClusterType.BASE_CLUSTER)
            .env(CdpEnv.DATA_CENTER)
            .blockApi(false)
            .serviceTypes(
                "CORE_SETTINGS")
            .build(),
        // No HIVE_LLAP in DC.
        BlackListEntry.builder()
            .range(Constants.SERVICE_VERSIONS_SINCE_CDH7_0_0)
            .env(CdpEnv.DATA_CENTER)
            .blockApi(false)
            .serviceTypes(
                "HIVE_LLAP")
            .build()
      );


  /**
   * Checks if the service is black listed for given cluster type and release version
   * @param forApi true if it needs to be checked against api exposure.
   */
  public static boolean serviceIsExcluded(String serviceType, DbCluster cluster, boolean forApi) {
    // Proxy clusters and null clusters are never excluded. getClusterType must not return null
    // here, or equals throws.
    if (cluster == null || cluster.getClusterType().equals(ClusterType.PROXY_CLUSTER)) {
      return false; // Don't know cluster type or version
    }
    ClusterType clusterType = cluster.getClusterType();
    CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
    // The environment is read from SCM config on each call, so this needs a current
    // CmfEntityManager on the calling thread.
    CdpEnv env = ScmHandler.getScmConfigValue(ScmParams.CDP_ENV, cmfEM.getScmConfigProvider());

    Release ver = cluster.getCdhVersion();
    for (BlackListEntry entry : blackListEntries) {
      if ((entry.clusterType != null && !entry.clusterType.equals(clusterType)) ||
          (entry.env != null && !entry.env.equals(env)) ||
          (! entry.blockApi && forApi)) {
        continue;
      }
      if (entry.range.contains(ver) && entry.serviceTypes.contains(serviceType)) {
        return true;
      }
    }
    return false;
  }
}
