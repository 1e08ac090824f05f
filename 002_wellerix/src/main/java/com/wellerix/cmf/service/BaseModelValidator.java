package com.wellerix.cmf.service;

import com.wellerix.cmf.service.config.ConfigSpec;

import java.util.Collection;

/**
 * Base model validator.  It collects validators from the different models the service
 * has.
 */
public interface BaseModelValidator {
  /**
   * Returns the meta for the service model (service, role, etc.)
   */
  public ConfigSpec getConfigSpec();

  /**
   * Returns the list of validators at the model level.  This is individual validator,
   * eg, one that is specific to the service model.
   */
  public Collection<Validator> getValidators();
}
