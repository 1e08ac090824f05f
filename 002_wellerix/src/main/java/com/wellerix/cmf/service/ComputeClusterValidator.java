/*
 * Restricts cluster validators to compute clusters: validate requires a cluster-scope context,
 * returns no validations for other cluster types and passes compute clusters on to the subclass's
 * validateComputeCluster.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.model.ClusterType;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.Enums.ConfigScope;
import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.Collections;

/**
 * Base class for cluster validators that only apply to compute clusters.
 */
public abstract class ComputeClusterValidator extends AbstractValidator {

  public ComputeClusterValidator(boolean isSuppressible, String notificationProducerId) {
    super(isSuppressible, notificationProducerId);
  }

  public Collection<Validation> validate(
    ServiceHandlerRegistry shr, ValidationContext context) {
    // A context at any other config scope throws IllegalArgumentException instead of being
    // skipped.
    Preconditions.checkArgument(
      context.getLevel() == ConfigScope.CLUSTER);
    DbCluster cluster = context.getCluster();
    // Non-compute clusters get an empty result, so subclasses never see them.
    if (cluster.getClusterType() != ClusterType.COMPUTE_CLUSTER){
      return Collections.emptyList();
    }

    return validateComputeCluster(shr, context);
  }

  /**
   * Validates compute clusters.
   */
  protected abstract Collection<Validation> validateComputeCluster(
    ServiceHandlerRegistry shr, ValidationContext context);

}
