package com.wellerix.server.web.cmf.events.typeahead;

import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandlerRegistry;

import java.util.List;

/**
 * Completion generator for rack ids, using the database to look for them.
 */
public class RackIDCompletionGenerator implements CompletionGenerator {

  /**
   * The search result is returned as is, with no copy and no filtering.
   */
  @Override
  public List<String> getCompletions(ServiceHandlerRegistry registry,
      CmfEntityManager cmfEM, String query) {
    return cmfEM.searchRackIDs(query);
  }
}
