package com.wellerix.cmf.service;

import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.enterprise.MessageWithArgs;

import java.util.Collection;
import java.util.List;
import java.util.SortedSet;

/**
 * Defines the role migration abilities that the service implements.
 *
*/
public interface RoleMigrationHandler {

  /**
   * Gets the service type for which this class can perform migration.
   *
   * @return String service type
   */
  String getServiceType();

  /**
   * Gets the role types for which this class can perform migration.
   *
   * @return SortedSet<String> role types
   */
  SortedSet<String> getRoleTypes();

  /**
   * Gets any additional validation errors when trying to migrate.
   *
   * @param cmfEM Entity Manager
   * @param roles List of roles to validate
   * @param sourceHost Current host where the roles are running
   * @param targetHost Desired host for the migrated roles
   * @param force Should force migration
   * @return List<MessageWithArgs> list of validation errors
   */
  List<MessageWithArgs> validateMigration(CmfEntityManager cmfEM,
      Collection<DbRole> roles, DbHost sourceHost, DbHost targetHost,
      boolean force);

  /**
   * Gets any service specific steps that the service might need to perform
   * in order to migrate roles.
   *
   * @param cmfEM Entity Manager
   * @param roles Roles to migrate
   * @param sourceHost Current host where the roles are running
   * @param targetHost Desired host for the migrated roles
   * @param force Should force migration
   * @return List<CmdStep> list of steps that the role might need to perform
   */
  List<CmdStep> getMigrationSteps(CmfEntityManager cmfEM,
      Collection<DbRole> roles, DbHost sourceHost, DbHost targetHost,
      boolean force);
}
