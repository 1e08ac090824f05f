/*
 * Maps each host matched by cmfEM.searchHosts to its name; RoleNameCompletionGenerator uses the
 * same host search to gather roles.
 */
package com.wellerix.server.web.cmf.events.typeahead;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Completions on host names by querying the database.
 */
public class HostNameCompletionGenerator implements CompletionGenerator {
  @Override
  public List<String> getCompletions(ServiceHandlerRegistry registry,
      CmfEntityManager cmfEM, String query) {
    List<DbHost> hosts = cmfEM.searchHosts(query);
    // Names are added as they come, so two hosts with the same name give that name twice.
    List<String> result = Lists.newArrayListWithExpectedSize(hosts.size());
    for (DbHost host : hosts) {
      result.add(host.getName());
    }
    return result;
  }
}
