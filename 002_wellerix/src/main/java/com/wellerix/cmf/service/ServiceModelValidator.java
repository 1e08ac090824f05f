package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbService;

/**
 * Extension to model validator for validating other properties
 *
 */
public interface ServiceModelValidator extends BaseModelValidator {

  /**
   * Performs a validation of the state of the model and its state within CM.  This assumes
   * that other functions have been previously called to perform lightweight validation
   * against an object attempting to be added or removed.
   */
  ValidationCollection validateModel(ServiceHandlerRegistry shr, DbService service);

}
