package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractValidator;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.collect.ImmutableList;

import java.util.Collection;

/**
 * Checks, for a service, how many services of a given type depend on it directly: at most one
 * may, and when required exactly one must. E.g. Sentry takes its Hive configuration from the one
 * Hive service that depends on it.
 */
public class InverseDependencyChainValidator extends AbstractValidator {

  public static final String INSTANCE_COUNT_ERROR =
      "message.inverseDependencyChainValidator.instanceCountError";

  private final String dependentServiceType;
  private final boolean required;

  /**
   * @param dependentServiceType the type of the services that depend on the validated service
   * @param required whether one such service must exist
   */
  public InverseDependencyChainValidator(String dependentServiceType, boolean required) {
    super(false, "inverse_dependency_chain_validator");
    this.dependentServiceType = dependentServiceType;
    this.required = required;
  }

  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry shr, ValidationContext context) {
    // The count concerns the service as a whole.
    if (context.getLevel() != Enums.ConfigScope.SERVICE) {
      return ImmutableList.of();
    }
    DbService service = context.getService();
    int count = 0;
    for (DbService dependent : DependencyUtils.getDependentServices(
        CmfEntityManager.currentCmfEntityManager(), shr, service, true)) {
      if (dependentServiceType.equals(dependent.getServiceType())) {
        count++;
      }
    }
    if (count > 1 || (required && count == 0)) {
      return ImmutableList.of(Validation.error(context, MessageWithArgs.of(INSTANCE_COUNT_ERROR,
          dependentServiceType, service.getServiceType(), String.valueOf(count))));
    }
    return ImmutableList.of();
  }
}
