/*
 * Adds role migration to the version 2 hosts resource. An authorizer bean decides access from the
 * role names to migrate; then the arguments are checked, and the migration command is issued
 * through the command manager.
 */
package com.wellerix.api.v10.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiMigrateRolesArguments;
import com.wellerix.api.v10.HostsResourceV10;
import com.wellerix.api.v2.impl.HostsResourceV2Impl;
import com.google.common.base.Preconditions;

import org.springframework.security.access.prepost.PreAuthorize;

public class HostsResourceV10Impl extends HostsResourceV2Impl implements HostsResourceV10 {

  public HostsResourceV10Impl(DAOFactory daoFactory) {
    super(daoFactory);
  }

  @PreAuthorize("@authorizer.deleteRolesByName(authentication, #args.getRoleNamesToMigrate())")
  @Override
  public ApiCommand migrateRoles(String hostId, ApiMigrateRolesArguments args) {
    // Both checks throw IllegalArgumentException before any command is issued, so a missing host
    // id or body never reaches the command manager.
    Preconditions.checkArgument(hostId != null, "The hostId path parameter is required.");
    Preconditions.checkArgument(args != null, "No arguments provided.");
    return daoFactory.newCommandManager().issueMigrateRolesCommand(hostId, args);
  }
}
