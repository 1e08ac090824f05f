package com.wellerix.cmf.service;

import com.wellerix.cmf.persist.CmfEntityManager;

import java.util.List;

/**
 * For a given type of entity, the listener gets notified when a change is made
 * to that entity.
 */
public interface EntityUpdateListener<T> {
  /**
   * Called with a list of changes of one entity type together with the entity manager.
   */
  void onEntityUpdate(CmfEntityManager cmfEM, List<T> updates);
}
