/*
 * Adds a suppressible warning to a compute cluster when any HDFS service in any of its base
 * clusters is not fully HA. Base clusters with no HDFS service add no warning here, and at most
 * one warning is returned.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbDataContext;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Validates that a base cluster of a compute cluster has High Availability HDFS
 */
public class ComputeClusterBaseHDFSHAValidator
  extends ComputeClusterValidator {

  @VisibleForTesting
  static final String WARNING_MSG_KEY =
    "message.cluster.computeClusterBaseHDFSHAValidator.warning";

  public ComputeClusterBaseHDFSHAValidator() {
    // The true argument makes this warning suppressible.
    super(true, "compute_cluster_base_hdfs_ha_validator");
  }

  @Override
  public Collection<Validation> validateComputeCluster(
      ServiceHandlerRegistry shr, ValidationContext context) {
    DbDataContext dbDataContext = context.getCluster().getFromDataContext();
    Set<DbCluster> baseClusters = dbDataContext.getBaseClusters();

    //By default this is true since HDFS might not be present (handled by another validator)
    boolean hasHdfsHAEnabledOrCoreSettings = true;
    // The flag is ANDed over every HDFS service in every base cluster; for example, one fully HA
    // service and one that is not gives false and a single warning.
    for (DbCluster c : baseClusters) {
      CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
      List<DbService> services = em.findServicesInClusterByType(c, "HDFS");
      for (DbService s : services) {
        // The cast requires the registry to return an HdfsServiceHandler for every service of type
        // HDFS.
        HdfsServiceHandler hdfsHandler = (HdfsServiceHandler) shr.get(s);
        hasHdfsHAEnabledOrCoreSettings =
          hasHdfsHAEnabledOrCoreSettings && hdfsHandler.isFullyHA(s);
      }
    }
    if (!hasHdfsHAEnabledOrCoreSettings) {
      return ImmutableList.of(Validation.warning(context, MessageWithArgs.of
        (WARNING_MSG_KEY)));
    }
    return Collections.emptyList();
  }
}
