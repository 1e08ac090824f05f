/*
 * Applies only to services whose descriptor name is exactly "SPARK2_ON_YARN", adding a lineage-sum
 * validator. Every other customization hook keeps its empty default.
 */
package com.wellerix.cmf.service.csd.components;

import com.wellerix.cmf.service.Validator;
import com.wellerix.cmf.service.mgmt.LineageSumValidator;
import com.wellerix.csd.descriptors.ServiceDescriptor;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nonnull;

public class Spark2OnYarnCustomizer extends ServiceCustomizer {

  @Override
  public boolean supports(ServiceDescriptor descriptor) {
    // Calling equals on the constant means a null descriptor name returns false rather than
    // throwing.
    return "SPARK2_ON_YARN".equals(descriptor.getName());
  }

  @Nonnull
  @Override
  public List<Validator> getValidators(ServiceDescriptor descriptor) {
    // A new validator instance is built on each call.
    return ImmutableList.<Validator>of(new LineageSumValidator());
  }
}
