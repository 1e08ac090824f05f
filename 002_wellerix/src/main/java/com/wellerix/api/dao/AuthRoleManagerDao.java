package com.wellerix.api.dao;

import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiAuthRole;
import com.wellerix.api.model.ApiAuthRoleList;
import com.wellerix.api.model.ApiAuthRoleMetadataList;

/**
 * APIs relevant to auth role management operations.
 */
public interface AuthRoleManagerDao {

  /**
   * Creates the built-in roles.
   */
  void createBuiltInAuthRoles();

  /**
   * Creates a list of authRoles.
   *
   * @param authRoles List of authRoles to add
   * @return The list of created authRoles.
   */
  ApiAuthRoleList createAuthRoles(ApiAuthRoleList authRoles, boolean logEvent);

  /**
   * Deletes an authRole from the system.
   *
   * @return The deleted authRole.
   */
  ApiAuthRole deleteAuthRole(String authRoleName);

  /**
   * Returns detailed information about an authRole
   *
   * @param authRoleName The authRole name
   * @return The authRole
   */
  ApiAuthRole getAuthRole(String authRoleName);

  /**
   * Returns a list of all authRoles in the system.
   *
   * @return A list of all authRoles in the system.
   */
  ApiAuthRoleList listAuthRoles(DataView view);

  /**
   * Updates the information for an authRole.
   *
   * @param authRoleName The name of the authRole to be updated
   * @param authRole     The info for the authRole.
   * @return The updated authRole.
   */
  ApiAuthRole updateAuthRole(String authRoleName, ApiAuthRole authRole);


  /**
   * Returns a list of all auth role metadata.
   *
   * @param dataView how much information to include in the response
   * @return a list of all auth role metadata
   */
  ApiAuthRoleMetadataList listAuthRoleMetadata(DataView dataView);

  /**
   * Checks for admins in the system.
   */

  void checkForAdmins();

    /**
   * Deletes an authRole by name from the system.
   *
   * @return The deleted authRole.
   */
  ApiAuthRole deleteAuthRoleByName(String authRoleName);
}
