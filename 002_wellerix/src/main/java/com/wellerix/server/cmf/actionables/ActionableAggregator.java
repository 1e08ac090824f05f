package com.wellerix.server.cmf.actionables;

import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandlerRegistry;

import java.util.List;
import java.util.Map;

/**
 * A class that aggregates actionables based on some filtering/matching criteria.
 *
 * This is similar to an ActionablesProvider, except that:
 * * The data source is keyed off specific criteria (e.g. criteria-matching Validations).
 * * The types of Actionable aggregations returned and updated are predictable.
 */
public interface ActionableAggregator {
  /**
   * Get count of the actionables for this aggregator, grouped by
   * actionable level.
   */
  public Map<MessageLevel, Integer> getAggregateActionableCounts(
      CmfEntityManager cmfEM, ServiceHandlerRegistry handlerRegistry);

  /**
   * Get the list of actionables for this aggregator.
   */
  public List<Actionable> getActionables(CmfEntityManager cmfEM, ServiceHandlerRegistry handlerRegistry);
}
