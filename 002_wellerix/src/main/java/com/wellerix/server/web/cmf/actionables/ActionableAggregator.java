package com.wellerix.server.web.cmf.actionables;

import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandlerRegistry;

import java.util.List;
import java.util.Map;

/**
 * Interface for implementing classes that can project individual objects
 * into {@link Actionable} display objects.
 */
public interface ActionableAggregator {

  /**
   * Get counts of actionable issues aggregated by {@link MessageLevel}.
   */
  Map<MessageLevel, Integer> getAggregateActionableCounts(CmfEntityManager cmfEM,
      ServiceHandlerRegistry shr);

  /**
   * Get a list of actionables.
   */
  List<Actionable> getActionables(CmfEntityManager cmfEM, ServiceHandlerRegistry shr);
}
