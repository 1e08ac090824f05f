/*
 * Runs every validator held by the base class against one service and gathers their results into a
 * new collection. A null service fails with a NullPointerException before any validator runs.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.config.ConfigSpec;
import com.google.common.base.Preconditions;

import java.util.List;

public class ServiceModelValidatorImpl extends AbstractModelValidator implements ServiceModelValidator {

  ServiceModelValidatorImpl(ConfigSpec cs, List<Validator> validators) {
    super(cs, validators);
  }

  @Override
  public ValidationCollection validateModel(ServiceHandlerRegistry shr, DbService service) {
    Preconditions.checkNotNull(service);
    ValidationCollection vc = new ValidationCollection();
    for (Validator mv : getValidators()) {
      vc.add(validate(shr, mv, ValidationContext.of(service)));
    }
    return vc;
  }

}
