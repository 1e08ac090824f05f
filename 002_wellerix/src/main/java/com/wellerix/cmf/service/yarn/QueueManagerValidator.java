package com.wellerix.cmf.service.yarn;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractValidator;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * If the CapacityScheduler(CS) is used in YARN and QUEUEMANAGER  service is
 * available in same cluster, then YARN service dependencies should include
 * QUEUEMANAGER.
 */
public class QueueManagerValidator extends AbstractValidator {
  /**
   * Neither message takes any arguments.
   */
  enum I18nKeys implements I18nKey {

    NOT_INSTALLED("notInstalled", 0),
    MISSING_DEPENDENCY("missingDependency", 0);

    private final String key;
    private final int argc;

    private I18nKeys(String key, int argc) {
      this.key = key;
      this.argc = argc;
    }

    public String getKey() {
      return "message.yarn_queue_manager_validator." + key;
    }

    public int getNumArgs() {
      return argc;
    }
  }

  public QueueManagerValidator() {
    super(true, "yarn_queue_manager_validator");
  }

  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry shr,
      ValidationContext context) {

    DbService yarn = context.getService();
    // Only YARN services may be passed in; any other type throws IllegalStateException.
    Preconditions.checkState(
        "YARN".equals(yarn.getServiceType()));

    // No validations if RM role itself doesn't exist.
    try {
      // Get RESOURCEMANAGER role.
      DbRole rman = yarn.getRolesWithType(
          YarnServiceHandler.RoleNames.RESOURCEMANAGER.toString())
          .stream().findFirst().orElse(null);

      // With no ResourceManager role there is no scheduler setting to inspect.
      if (rman == null) {
        return ImmutableList.of();
      }

      // Only validate the QM service if the RM is using the CapacityScheduler.
      boolean isCS =
          "org.apache.hadoop.yarn.server.resourcemanager.scheduler.capacity.CapacityScheduler".equals(
              YarnParams.RM_SCHEDULER_CLASS.extract(rman));

      // Looks up QUEUEMANAGER services in the same cluster as the YARN service being validated.
      CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();

      List<DbService> qmServices = em.findServicesInClusterByType(
          context.getCluster(), "QUEUEMANAGER");

      // A null QUEUEMANAGER parameter on YARN means the dependency is not configured.
      boolean missingDependency =
          YarnParams.QUEUEMANAGER.extract(yarn) == null;

      // The CS is used but the QM is not installed.
      if (isCS && qmServices.isEmpty()) {
        return Collections.singleton(Validation.warning(context,
            MessageWithArgs.of(I18nKeys.NOT_INSTALLED)));
      }
      // QM should be a dependency of YARN('s service-wide config)
      else if (isCS && !qmServices.isEmpty() && missingDependency) {
        // The error is attached to the QUEUEMANAGER parameter so it shows against that setting.
        return Collections.singleton(Validation.error(context,
            MessageWithArgs.of(I18nKeys.MISSING_DEPENDENCY),
            YarnParams.QUEUEMANAGER));
      }
    } catch (ParamParseException ex) {
      // A parameter that cannot be parsed skips validation instead of reporting a problem.
      return ImmutableList.of();
    }

    return ImmutableList.of();
  }
}
