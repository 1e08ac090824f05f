/*
 * When the Hive service depends on a Ranger service, reports one validation error for each
 * HiveServer2 role that has user impersonation enabled. When there is no Ranger dependency it
 * returns no validations. The impersonation parameter spec can be injected through the second
 * constructor; the no-argument constructor uses HiveParams.HS2_IMPERSONATE_USER.
 */
package com.wellerix.cmf.service.hive;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractValidator;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

public class HiveRangerValidator extends AbstractValidator {
  private static final String MESSAGE_AUTHIMPERSONATE_KEY = "message.hive.ranger.impersonationValidator.validationFailure";
  /**
   * The spec is read for each HiveServer2 role and is also attached to each error so the error
   * points at that parameter.
   */
  private final BooleanParamSpec hs2ImpersonateUser;

  public HiveRangerValidator() {
    this(HiveParams.HS2_IMPERSONATE_USER);
  }

  public HiveRangerValidator(BooleanParamSpec hs2ImpersonateUser) {
    super(true, "hive_ranger_validator");
    this.hs2ImpersonateUser = hs2ImpersonateUser;
  }

  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry shr, ValidationContext context) {
    Collection<Validation> validations = Lists.newArrayList();

    DbService hive = context.getService();
    DbService ranger = DependencyUtils.getDependencyService(hive, shr.get(hive), shr, HiveParams.RANGER, CmfEntityManager.currentCmfEntityManager());
    if (ranger == null) {
      return Collections.emptyList();
    }

    // Each role in this set is checked separately, so two roles with impersonation enabled produce
    // two errors and one enabled role produces one.
    Set<DbRole> hs2roles = hive.getRolesWithType(HiveServiceHandler.RoleNames.HIVESERVER2.name());
    try {
      for (DbRole role : hs2roles) {
        boolean impersonationEnabled = hs2ImpersonateUser.extract(role);
        if (impersonationEnabled) {
          MessageWithArgs msg = MessageWithArgs.of(MESSAGE_AUTHIMPERSONATE_KEY, role.getDisplayName());
          validations.add(Validation.error(context, msg, hs2ImpersonateUser));
        }
      }
    } catch (ParamParseException e) {
      // this shouldn't happen
      Throwables.propagate(e);
    }

    return validations;
  }
}
