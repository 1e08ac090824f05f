/*
 * A validator registered under the name lineage_sum_validator. Its validate method ignores the
 * registry and the context and returns an empty list.
 */
package com.wellerix.cmf.service.mgmt;

import com.wellerix.cmf.service.AbstractValidator;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

/**
 * Lineage validator; currently produces no validations.
 */
public class LineageSumValidator extends AbstractValidator {

  private static final String NOT_SUPPORTED_IN_SUM_ERROR_KEY =
      "message.lineage.validator.sum.warning";

  public LineageSumValidator() {
    super(false, "lineage_sum_validator");
  }

  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry shr,
                                         ValidationContext context) {

    // A new ArrayList is created on each call, so a caller that adds to one result does not change
    // what later calls return.
    List<Validation> validations = Lists.newArrayList();
    return validations;
  }
}
