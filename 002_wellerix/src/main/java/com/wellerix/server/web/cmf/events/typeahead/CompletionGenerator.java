package com.wellerix.server.web.cmf.events.typeahead;

import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandlerRegistry;

import java.util.List;

/**
 * Interface for a generator of assisted completions for a particular field.
 */
public interface CompletionGenerator {

  /**
   * Returns a list of completions for the given query.
   *
   * @param registry  The service handler registry.
   * @param cmfEM  Database access.
   * @param query  The query to complete.
   * @return Completions for the query.
   */
  List<String> getCompletions(ServiceHandlerRegistry registry,
      CmfEntityManager cmfEM, String query);
}
