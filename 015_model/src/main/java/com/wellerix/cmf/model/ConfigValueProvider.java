package com.wellerix.cmf.model;

import com.wellerix.cmf.version.Release;

import java.util.Collection;

/**
 * An entity whose parameters can be read: a service, role config group, role, host, config
 * container or external account. Parameter specs extract their values through it.
 */
public interface ConfigValueProvider {

  /**
   * The value that applies to this entity for the parameter, inherited ones included, or null when
   * none is set.
   */
  String getConfigValue(String templateName);

  /**
   * The release whose defaults apply to this entity's parameters.
   */
  Release getConfigRelease();

  /**
   * The configs set at this entity's own level.
   */
  Collection<DbConfig> getEffectiveConfigs();
}
