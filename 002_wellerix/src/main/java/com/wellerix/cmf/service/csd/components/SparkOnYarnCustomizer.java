/*
 * Applies only to services whose descriptor name is exactly "SPARK_ON_YARN". It adds two
 * validators: the lineage-sum check and the Spark-to-Hive gateway coverage check.
 */
package com.wellerix.cmf.service.csd.components;

import com.wellerix.cmf.service.Validator;
import com.wellerix.cmf.service.mgmt.LineageSumValidator;
import com.wellerix.csd.descriptors.ServiceDescriptor;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nonnull;

public class SparkOnYarnCustomizer extends ServiceCustomizer {

  @Override
  public boolean supports(ServiceDescriptor descriptor) {
    return "SPARK_ON_YARN".equals(descriptor.getName());
  }

  @Nonnull
  @Override
  public List<Validator> getValidators(ServiceDescriptor descriptor) {
    // Both validators are newly built on each call. The Hive gateway check is what sets this apart
    // from the Spark 2 customizer.
    return ImmutableList.<Validator>of(new LineageSumValidator(), new SparkHiveGatewayValidator());
  }
}
