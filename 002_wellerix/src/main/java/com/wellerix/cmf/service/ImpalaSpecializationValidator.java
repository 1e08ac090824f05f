/*
 * Checks that the specialization settings of the Impala daemon roles leave at least one executor
 * and at least one coordinator. It runs only at service scope. It returns nothing when the service
 * has no IMPALAD roles. Each role counts as an executor for EXECUTOR_ONLY, as a coordinator for
 * COORDINATOR_ONLY, and as both for any other value, including a missing or unparsable one. The
 * result holds up to two errors, or is empty when both kinds are present.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.impala.ImpalaParams;
import com.wellerix.cmf.service.impala.ImpalaServiceHandler;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Checks whether Impala service, distribution of specialization options for
 * its roles allows to persist the service in functional state. For example:
 * no executor may be running.
 */
public class ImpalaSpecializationValidator extends AbstractValidator {

  @VisibleForTesting
  enum I18nKeys implements I18nKey {
    ERROR_NO_EXECUTORS("no_executors"),
    /**
     * Produces the key "message.impala.specialization.validation.no_coordinators".
     */
    ERROR_NO_COORDINATORS("no_coordinators");

    private final String keySuffix;

    I18nKeys(String keySuffix) {
      this.keySuffix = keySuffix;
    }

    @Override
    public String getKey() {
      return "message.impala.specialization.validation." + keySuffix;
    }

    @Override
    public int getNumArgs() {
      return 0;
    }
  }

  public ImpalaSpecializationValidator() {
    super(true, "impala_specialization_validator");
  }

  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry shr, ValidationContext context) {
    DbService service = context.getService();

    // At role or host scope the per-role counts are not meaningful here, so those calls report
    // nothing.
    if (context.getLevel() != com.wellerix.cmf.model.Enums.ConfigScope.SERVICE) {
      return ImmutableList.of();

    }

    Set<DbRole> roles = service.getRolesWithType(ImpalaServiceHandler.RoleNames.IMPALAD.name());
    // A service with no daemons is not flagged, even though it has zero executors and zero
    // coordinators.
    if (roles.isEmpty()) {
      return ImmutableList.of();
    }

    int executors = 0;
    int coordinators = 0;

    for (DbRole role : roles) {
      String specialization = null;
      try {
        // A parse failure leaves specialization null, which then falls into the same branch as the
        // default value.
        specialization = ImpalaParams.IMPALAD_SPECIALIZATION.extract(role);
      } catch (ParamParseException ignore) {
        // Leave specialization as NULL
      }

      if ("EXECUTOR_ONLY".equals(specialization)) {
        executors++;
      } else if ("COORDINATOR_ONLY".equals(specialization)) {
        coordinators++;
      } else {
        // DEFAULT OR PARSE FAILURE
        executors++;
        // A role that is neither executor-only nor coordinator-only fills both duties, so a single
        // default role satisfies both checks.
        coordinators++;
      }
    }

    List<Validation> validations = Lists.newArrayList();
    // Example: two roles, both EXECUTOR_ONLY, give executors 2 and coordinators 0, so only the
    // no-coordinators error is added.
    if (executors == 0) {
      validations.add(
          Validation.error(context,
          MessageWithArgs.of(I18nKeys.ERROR_NO_EXECUTORS)));
    }
    if (coordinators == 0) {
      validations.add(
          Validation.error(context,
          MessageWithArgs.of(I18nKeys.ERROR_NO_COORDINATORS)));
    }

    return validations;
  }
}
