/*
 * Adds one non-suppressible warning to a compute cluster for each of its base clusters whose
 * major.minor release differs from its own.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbDataContext;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Set;

/**
 * Warns for each base cluster whose CDH major/minor version differs from
 * that of the compute cluster.
 */
public class ComputeClusterVersionValidator
  extends ComputeClusterValidator {

  static final String WARNING_MSG_KEY =
    "message.cluster.computeBase.incompatibleCDHVersion";

  public ComputeClusterVersionValidator() {
    super(false, "compute_cluster_version_validator");
  }

  @Override
  public Collection<Validation> validateComputeCluster(
    ServiceHandlerRegistry shr, ValidationContext context) {

    Collection<Validation> validations = Lists.newArrayList();

    DbCluster dbCluster = context.getCluster();
    DbDataContext dbDataContext = dbCluster.getFromDataContext();
    Set<DbCluster> baseClusters = dbDataContext.getBaseClusters();
    for (DbCluster c : baseClusters) {
      // Only the majorMinor() values are compared, so versions that match there pass even if they
      // differ in other parts.
      if (!c.getCdhVersion().majorMinor()
        .equals(dbCluster.getCdhVersion().majorMinor())) {
        // The message arguments are, in order, the compute cluster's name and version and then the
        // base cluster's name and version.
        validations.add(
          Validation.warning(context, MessageWithArgs.of(WARNING_MSG_KEY,
            dbCluster.getDisplayName(),
            dbCluster.getCdhVersion().majorMinor(),
            c.getDisplayName(),
            c.getCdhVersion().majorMinor())));
      }
    }
    // The list is empty when every base cluster matches or there are no base clusters.
    return validations;
  }
}
