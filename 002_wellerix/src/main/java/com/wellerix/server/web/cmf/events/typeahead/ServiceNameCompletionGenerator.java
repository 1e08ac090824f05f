/*
 * Offers service display names as completions, one per service returned by cmfEM.searchServices
 * for the query, in that order.
 */
package com.wellerix.server.web.cmf.events.typeahead;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.google.common.collect.Lists;

import java.util.List;

public class ServiceNameCompletionGenerator implements CompletionGenerator {

  @Override
  public List<String> getCompletions(ServiceHandlerRegistry registry,
      CmfEntityManager cmfEM, String query) {
    List<DbService> services = cmfEM.searchServices(query);
    // Sized to the service count; equal display names are not merged.
    List<String> result = Lists.newArrayListWithCapacity(services.size());
    for (DbService service : services) {
      result.add(service.getDisplayName());
    }
    return result;
  }
}
