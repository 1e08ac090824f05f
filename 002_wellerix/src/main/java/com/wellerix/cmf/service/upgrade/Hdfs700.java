package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.wellerix.server.cmf.OperationsManager;
import com.google.common.collect.ImmutableList;

import java.util.List;

@RegisteredVersion("7.0.0")
class Hdfs700 extends AbstractUpgradeHandler {
  private final ServiceDataProvider sdp;
  private final OperationsManager om;

  public Hdfs700(ServiceDataProvider sdp) {
    super("HDFS");
    this.sdp = sdp;
    // Fetched once here and reused by every conversion step below.
    this.om = sdp.getOperationsManager();
  }

  /**
   * If Sentry is present, delete the unused HDFS-Sentry plugin configurations.
   *
   * @param em The entity manager.
   * @param service The HDFS service.
   */
  @Override
  public void convertConfigs(CmfEntityManager em, DbService service) {
    // Sentry configs are removed only when a Sentry service exists in the same cluster; otherwise
    // nothing is deleted.
    List<DbService> sentryServices = em.findServicesInClusterByType(
        service.getCluster(), "SENTRY");
    if (!sentryServices.isEmpty()) {
      om.deleteConfigIfFound(em, HdfsParams.HDFS_SENTRY_SYNC_ENABLE, service,
          null, null, null, null);
      om.deleteConfigIfFound(em, HdfsParams.HDFS_SENTRY_SYNC_PATH_PREFIXES,
          service, null, null, null, null);
      om.deleteConfigIfFound(em,
          HdfsParams.SENTRY_AUTHORIZATION_PROVIDER_HDFS_GROUP, service, null,
          null, null, null);
    }
  }

  /**
   * If Ranger is present in the cluster in this post version upgrade step, turn
   * on the Ranger authorization flag.
   *
   * @param em The entity manager.
   * @param service The HDFS service.
   */
  @Override
  public void convertPostVersionChange(CmfEntityManager em, DbService service) {
    List<DbService> rangerService = em.findServicesInClusterByType(
        service.getCluster(), "RANGER");
    // The flag is set only if at least one Ranger service is in the cluster; otherwise the setting
    // stays untouched.
    if (!rangerService.isEmpty()) {
      om.setConfig(em, HdfsParams.RANGER_AUTHORIZATION_ENABLE, true,
          service, null, null, null, null);
    }
  }

  @Override
  public List<String> getPostUpgradePostStartCommandNames(
      CmfEntityManager em, DbService service) {
    UpgradeStateManager usm = sdp.getUpgradeHandlerRegistry()
        .getUpgradeStateManager();

    // The session value is read as text; a missing or non-"true" value parses to false, so no
    // policy import is scheduled.
    if (Boolean.valueOf(usm.getSession()
        .getValue("SENTRY_PRESENT"))) {

      List<DbService> hiveServices = em
          .findServicesInClusterByType(service.getCluster(),
              "HIVE");
      List<DbService> kafkaServices = em
          .findServicesInClusterByType(service.getCluster(),
              "KAFKA");
      if (!hiveServices.isEmpty() || !kafkaServices.isEmpty()) {
        // Sentry was present and Hive or Kafka services exist, so import
        // the Sentry policies.
        return ImmutableList
            .of("ImportSentryPolicies");
      }
    }

    // No Sentry, or neither Hive nor Kafka present, gives an empty command list.
    return ImmutableList.of();
  }


}
