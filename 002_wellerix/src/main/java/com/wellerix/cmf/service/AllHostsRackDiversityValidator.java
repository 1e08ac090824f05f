/*
 * Runs rack-diversity checks across every cluster, but only when validation targets the all-hosts
 * config container; any other context yields an empty list. validate filters the context,
 * validateAllClusters walks the clusters from the current entity manager, and validateCluster
 * hands each cluster's hosts to a new ClusterRackDiversityValidator, concatenating the results.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.Enums.ConfigContainerType;
import com.wellerix.cmf.model.Enums.ConfigScope;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;

/**
 * Validator to check if all the hosts managed by CM have rack diversity,
 * i.e., they are spread across several racks. Valid at the cmf level.
 */
public class AllHostsRackDiversityValidator extends AbstractValidator {
  public AllHostsRackDiversityValidator() {
    super(true, "rack_diversity_validator");
  }

  @Override
  public Collection<Validation> validate(
      ServiceHandlerRegistry shr, ValidationContext context) {
    // The null check must come before getConfigTypeEnum so a missing container returns early
    // instead of throwing.
    if (context.getLevel() != ConfigScope.CONFIG_CONTAINER ||
        context.getConfigContainer() == null ||
        context.getConfigContainer().getConfigTypeEnum() !=
        ConfigContainerType.ALL_HOSTS) {
      // Nothing to validate
      return Collections.emptyList();
    }

    return validateAllClusters(context);
  }

  private Collection<Validation> validateAllClusters(ValidationContext context) {
    final CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
    Collection<Validation> ret = Lists.newArrayList();

    // Results keep the order of findAllClusters; with no clusters the list stays empty.
    for (DbCluster cluster : cmfEM.findAllClusters()) {
      ret.addAll(validateCluster(context, cluster));
    }

    return ret;
  }

  private Collection<Validation> validateCluster(ValidationContext context,
                                                 DbCluster cluster) {
    Collection<DbHost> hosts = cluster.getHosts();
    // Clusters without hosts produce no validations and never reach the per-cluster validator.
    if (hosts.isEmpty()) {
      return Collections.emptyList();
    }

    return new ClusterRackDiversityValidator()
        .validateHosts(context, cluster, hosts, true);
  }
}
