package com.wellerix.cmf.service.config;

import com.wellerix.cmf.persist.CmfEntityManager;
import com.google.common.collect.Multimap;

/**
 * Listens to configuration updates.
 *
 */
public interface ConfigUpdateListener {

  /**
   * This function gets called after a configuration, either service or role,
   * have changed.
   *
   * @param cmfEM The persistence entity manager.
   * @param changedConfigs The set of config parameters that changed.
   */
  public void onConfigUpdate(CmfEntityManager cmfEM,
      Multimap<ParamSpec<?>, ConfigChange> changedConfigs);
}
