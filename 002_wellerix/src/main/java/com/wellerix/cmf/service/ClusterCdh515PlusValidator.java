/*
 * Warns when the cluster's CDH version is reported as unsupported by CdhSupportedHelper; it
 * requires a cluster-level context.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.Enums.ConfigScope;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.CdhSupportedHelper;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.Collections;

/**
 * Check if the CDH version of the cluster is supported by this CM version.
 */
public class ClusterCdh515PlusValidator extends AbstractValidator {

  public ClusterCdh515PlusValidator() {
    super(true, "cluster_cdh_515_validator");
  }

  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry shr,
      ValidationContext context) {
    // Any non-cluster context makes checkState throw IllegalStateException.
    Preconditions.checkState(context.getLevel() == ConfigScope.CLUSTER);
    DbCluster cluster = context.getCluster();
    MessageWithArgs msg = CdhSupportedHelper.checkIfSupported(
        cluster.getCdhVersion());
    // A non-null message becomes a single warning; null means the version passed and the result is
    // empty.
    if (msg != null) {
      return ImmutableList.of(Validation.warning(context, msg));
    }
    return Collections.emptyList();
  }
}
