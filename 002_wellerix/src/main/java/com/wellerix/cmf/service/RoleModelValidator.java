package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;

/**
 * Service interface to validate the model of a role.
 */
public interface RoleModelValidator extends BaseModelValidator {

  /**
   * Validates the all the roles in a group.
   */
  ValidationCollection validateModel(ServiceHandlerRegistry shr, DbService service, DbRoleConfigGroup group);

  /**
   * Validate an individual role.
   */
  ValidationCollection validateModel(ServiceHandlerRegistry shr, DbRole role);
}
