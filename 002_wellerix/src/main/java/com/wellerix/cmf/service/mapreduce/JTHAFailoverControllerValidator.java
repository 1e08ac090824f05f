/*
 * Validates that, in a MapReduce service with JobTracker HA enabled, every JobTracker has a
 * failover controller on the same host. The check runs only at service scope and only when the
 * service handler reports HA. Otherwise it returns an empty list. The result holds one error or
 * one success check for each JobTracker, in set iteration order.
 */
package com.wellerix.cmf.service.mapreduce;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractValidator;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class JTHAFailoverControllerValidator extends AbstractValidator {

  private final ServiceDataProvider serviceProvider;

  public JTHAFailoverControllerValidator(ServiceDataProvider serviceProvider) {
    super(false, "auto_failover_validator");
    // The provider is kept so that validate can look up the service's handler from the registry at
    // call time.
    this.serviceProvider = serviceProvider;
  }

  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry shr,
      ValidationContext context) {
    if (context.getLevel() != Enums.ConfigScope.SERVICE) {
      return Collections.emptyList();
    }
    DbService mrService = context.getService();
    // The registry entry for this service is cast directly, so it must be a
    // MapReduceServiceHandler, or a ClassCastException results.
    MapReduceServiceHandler mrSh =
        (MapReduceServiceHandler)serviceProvider.getServiceHandlerRegistry()
        .get(mrService);
    if (!mrSh.isJobTrackerHA(mrService)) {
      return Collections.emptyList();
    }
    // All jt's should have an FC co-located
    List<Validation> validations = Lists.newLinkedList();
    CmfEntityManager.currentCmfEntityManager();
    // Roles are selected by comparing type names with the enum constant names.
    Set<DbRole> jobTrackers = mrService.getRolesWithType(
        MapReduceServiceHandler.RoleNames.JOBTRACKER.name());
    Set<DbRole> failoverControllers = mrService.getRolesWithType(
        MapReduceServiceHandler.RoleNames.FAILOVERCONTROLLER.name());
    for (final DbRole jobTracker : jobTrackers) {
     // The filter is lazy, and isEmpty only needs to find the first match. Objects.equal treats
     // two null hosts as equal, so a JobTracker and a controller that both have no host count as
     // co-located.
     Iterable<DbRole> fc = Iterables.filter(failoverControllers,
         new Predicate<DbRole>() {
           @Override
          public boolean apply(DbRole failoverController) {
             DbHost fcHost = failoverController.getHost();
             return Objects.equal(fcHost, jobTracker.getHost());
          }
       });
       // Each JobTracker adds exactly one entry, so with no JobTrackers the list comes back empty.
       if (Iterables.isEmpty(fc)) {
         // error
         validations.add(Validation.error(context,
             MessageWithArgs.of("message.jtFailoverControllerValidator.validationFailure",
                 jobTracker.getDisplayName())));
       } else {
         // ok
         validations.add(Validation.check(context,
             MessageWithArgs.of("message.jtFailoverControllerValidator.validationSuccess",
                 jobTracker.getDisplayName())));
       }
    }
    // With n JobTrackers, for example 2, the list holds 2 entries: errors for those with no local
    // controller and checks for the rest.
    return validations;
  }

}
