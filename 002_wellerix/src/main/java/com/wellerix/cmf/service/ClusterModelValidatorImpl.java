/*
 * Checks a cluster model by running each configured validator against a context built from the
 * cluster and merging all results into one collection.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.service.config.ConfigSpec;
import com.google.common.base.Preconditions;

import java.util.List;

public class ClusterModelValidatorImpl extends AbstractModelValidator
  implements ClusterModelValidator {

  public ClusterModelValidatorImpl(ConfigSpec cs, List<Validator> validators) {
    super(cs, validators);
  }

  @Override
  public ValidationCollection validateModel(
      ServiceHandlerRegistry shr,
      DbCluster cluster) {
    // A null cluster throws NullPointerException here, before any validator runs.
    Preconditions.checkNotNull(cluster);
    ValidationCollection vc = new ValidationCollection();
    // Results are added in validator list order, so an empty list returns an empty collection.
    for (Validator mv : getValidators()) {
      vc.add(validate(shr, mv, ValidationContext.of(cluster)));
    }
    return vc;
  }
}
