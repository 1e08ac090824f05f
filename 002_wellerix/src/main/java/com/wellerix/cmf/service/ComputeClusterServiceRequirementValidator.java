/*
 * Adds a non-suppressible warning to a compute cluster that contains neither an HDFS nor a
 * CORE_SETTINGS service.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.Humanize;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

public class ComputeClusterServiceRequirementValidator
  extends ComputeClusterValidator {

  private static final String ERR_SERVICE_REQUIRED =
    "message.cluster.service_required";

  public ComputeClusterServiceRequirementValidator() {
    // The false argument makes this warning non-suppressible.
    super(false, "compute_cluster_service_requirement_validator");
  }

  private static final Set<String> requiredServices =
    ImmutableSet.of("HDFS",
      "CORE_SETTINGS");

  /**
   * The message lists the humanized names, CORE_SETTINGS first, separated by a comma.
   */
  private static final String requiredServicesText = Joiner.on(",")
    .join(Humanize.humanizeServiceType("CORE_SETTINGS"),
      Humanize.humanizeServiceType("HDFS"));

  @Override
  public Collection<Validation> validateComputeCluster(
    ServiceHandlerRegistry shr, ValidationContext context) {

    DbCluster cluster = context.getCluster();
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    // Either service alone is enough; a cluster with only CORE_SETTINGS passes, while a cluster
    // with no services gets the warning.
    boolean found = em.findServicesInCluster(cluster).stream().map(
            DbService::getServiceType)
      .anyMatch(requiredServices::contains);
    if (!found) {
      return ImmutableList.of(
        Validation.warning(context, MessageWithArgs.of(ERR_SERVICE_REQUIRED,
          requiredServicesText)));
    }
    return Collections.emptyList();
  }
}
