package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbCluster;

/**
 * Interface for CM model validation
 */
public interface ClusterModelValidator extends BaseModelValidator {

  /**
   * Validates the model.
   */
  public ValidationCollection validateModel(
      ServiceHandlerRegistry shr,
      DbCluster cluster);

}
