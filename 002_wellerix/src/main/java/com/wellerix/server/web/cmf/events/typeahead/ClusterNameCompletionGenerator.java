/*
 * Turns the clusters that cmfEM.searchClusters matches for the query into their display names,
 * keeping the order the search returns.
 */
package com.wellerix.server.web.cmf.events.typeahead;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Generates completions for cluster names by looking them up in the database.
 */
public class ClusterNameCompletionGenerator implements CompletionGenerator {
  @Override
  public List<String> getCompletions(ServiceHandlerRegistry registry,
      CmfEntityManager cmfEM, String query) {
    List<DbCluster> clusters = cmfEM.searchClusters(query);
    // Sized to the cluster count, as one name is added per cluster; an empty search gives an empty
    // list.
    List<String> results = Lists.newArrayListWithCapacity(clusters.size());
    for (DbCluster cluster : clusters) {
      results.add(cluster.getDisplayName());
    }
    return results;
  }
}
