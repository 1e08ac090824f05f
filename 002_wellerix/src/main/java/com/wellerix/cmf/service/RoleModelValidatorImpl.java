/*
 * Runs every configured validator against either a single role or a service plus role config
 * group. Each validator's results are merged into one ValidationCollection. The config spec and
 * validator list come from the constructor and are kept by the base class, which also supplies
 * getValidators and the validate helper.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.config.ConfigSpec;
import com.wellerix.enterprise.ThrottlingLogger;

import java.util.List;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RoleModelValidatorImpl extends AbstractModelValidator implements RoleModelValidator {

  private static final Logger LOG = LoggerFactory.getLogger(RoleModelValidatorImpl.class);
  public static final Logger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  /**
   * Package-private, so only code in this package can create instances.
   */
  RoleModelValidatorImpl(ConfigSpec cs, List<Validator> validators) {
    super(cs, validators);
  }

  @Override
  public ValidationCollection validateModel(ServiceHandlerRegistry shr, DbRole role) {
    ValidationCollection vc = new ValidationCollection();
    for (Validator mv : getValidators()) {
      // Each validator gets a fresh ValidationContext built from the role, and its output is
      // appended to the shared collection.
      vc.add(validate(shr, mv, ValidationContext.of(role)));
    }

    return vc;
  }

  @Override
  public ValidationCollection validateModel(ServiceHandlerRegistry shr, DbService service,
      DbRoleConfigGroup group) {
    ValidationCollection vc = new ValidationCollection();
    for (Validator mv : getValidators()) {
      // Same loop as the per-role method, but the context carries the service and the group
      // instead of a single role.
      vc.add(validate(shr, mv, ValidationContext.of(service, group)));
    }

    return vc;
  }

}
