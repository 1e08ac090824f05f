/*
 * Serves as the base for YARN validators of one device resource, where the isDeviceEnabled
 * predicate decides whether the device is on. validate first checks that an enabled device under
 * the Capacity Scheduler is paired with the dominant resource calculator. When the device is
 * enabled, it then checks two prerequisites (always use the Linux container executor, and cgroups)
 * on the roles that hostFilter accepts, and finally runs the subclass hook. Each error is appended
 * to one list, which is returned.
 */
package com.wellerix.cmf.service.yarn;

import com.wellerix.cmf.model.ConfigValueProvider;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.AbstractValidator;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

public abstract class BasicResourceValidator extends AbstractValidator {
  private final String dominantRequiredError;
  private final Predicate<ConfigValueProvider> isDeviceEnabled;
  private final Predicate<DbRole> hostFilter;
  /**
   * Built from prerequisiteError; it reports a prerequisite that is not met on a matching role.
   */
  protected YarnValidatorHelper validatorHelper;

  protected BasicResourceValidator(
      Predicate<ConfigValueProvider> isDeviceEnabled,
      Predicate<DbRole> hostFilter,
      boolean suppressible,
      String notificationProducerId,
      String prerequisiteError,
      String dominantRequiredError) {
    super(suppressible, notificationProducerId);
    this.validatorHelper = new YarnValidatorHelper(prerequisiteError);
    this.hostFilter = hostFilter;
    this.isDeviceEnabled = isDeviceEnabled;
    this.dominantRequiredError = dominantRequiredError;
  }

  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry shr,
                                         ValidationContext ctx) {
    List<Validation> validations = Lists.newArrayList();
    // Runs for every call; it repeats the device-enabled test itself.
    checkCapacitySchedulerDominantResourceCalculator(ctx, validations);
    if (isDeviceEnabled.test(ctx.getConfigValueProvider())) {
      validatorHelper.validatePrerequisite(hostFilter, ctx, validations,
          YarnParams.YARN_ENABLE_LINUX_CONTAINER_EXECUTOR_ALWAYS);
      validatorHelper.validatePrerequisite(hostFilter, ctx, validations,
          YarnParams.YARN_ENABLE_CGROUPS);
      validateSpecific(ctx, validations);
    }
    return validations;
  }

  /**
   * Subclass hook; it runs only when the device is enabled, and after the prerequisite checks.
   */
  protected void validateSpecific(ValidationContext ctx, List<Validation> validations) {}

  private void checkCapacitySchedulerDominantResourceCalculator(
      ValidationContext ctx, List<Validation> validations) {
    // Example: with the device enabled, the scheduler class set to CapacityScheduler and any other
    // calculator, one error is added. With no ResourceManager, both reads are null, the scheduler
    // test is false, and nothing is added.
    if (isDeviceEnabled.test(ctx.getConfigValueProvider()) &&
        isCapacitySchedulerEnabled(ctx) &&
        !isDominantCalculatorEnabled(ctx)) {
      validations.add(Validation.error(ctx, MessageWithArgs.of(dominantRequiredError)));
    }
  }

  private boolean isCapacitySchedulerEnabled(ValidationContext ctx) {
    String schedulerClass = getResourceManagerConfig(YarnParams.RM_SCHEDULER_CLASS, ctx.getService());
    return "org.apache.hadoop.yarn.server.resourcemanager.scheduler.capacity.CapacityScheduler"
        .equals(schedulerClass);
  }

  private boolean isDominantCalculatorEnabled(ValidationContext ctx) {
    String resourceCalculatorClass = getResourceManagerConfig(YarnParams.RM_RESOURCE_CALCULATOR, ctx.getService());
    return "org.apache.hadoop.yarn.util.resource.DominantResourceCalculator"
        .equals(resourceCalculatorClass);
  }

  /**
   * Reads the param from the first ResourceManager that the set's iterator yields, so with several
   * ResourceManagers the chosen one follows set order. Returns null when there are none or when
   * parsing fails, and callers treat null as "not configured".
   */
  private <T> T getResourceManagerConfig(ParamSpec<T> ps, DbService yarn) {
    Set<DbRole> resmgrs = yarn.getRolesWithType(
        YarnServiceHandler.RoleNames.RESOURCEMANAGER.name());
    try {
      if (resmgrs.isEmpty()) {
        return null;
      } else {
        return ps.extract(resmgrs.iterator().next());
      }
    } catch (ParamParseException e) {
      return null;
    }
  }
}
