/*
 * Returns the host ID of each host that cmfEM.searchHostIDs matches for the query, in search
 * order.
 */
package com.wellerix.server.web.cmf.events.typeahead;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.google.common.collect.Lists;

import java.util.List;

public class HostIDCompletionGenerator implements CompletionGenerator {
  @Override
  public List<String> getCompletions(ServiceHandlerRegistry registry,
      CmfEntityManager cmfEM, String query) {
    List<DbHost> hosts = cmfEM.searchHostIDs(query);
    // One ID per host, so the expected size equals the host count; no matches give an empty list.
    List<String> result = Lists.newArrayListWithExpectedSize(hosts.size());
    for (DbHost host : hosts) {
      result.add(host.getHostId());
    }
    return result;
  }
}
