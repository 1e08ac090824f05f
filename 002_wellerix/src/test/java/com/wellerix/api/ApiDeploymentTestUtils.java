package com.wellerix.api;

import com.wellerix.api.model.ApiAuthRoleRef;
import com.wellerix.api.model.ApiExternalUserMapping;
import com.wellerix.api.model.ApiExternalUserMappingType;
import com.wellerix.api.model.ApiUser;
import com.wellerix.cmf.user.UserRole;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

/**
 * Utilities to be used as part of the various deployment tests.
 */
public class ApiDeploymentTestUtils {

  /**
   * Every user password starts with this value, so deployment tests can search output for it to
   * confirm passwords are redacted.
   */
  public static final String REDACT_VALUE = "TestValueToRedact";

  private static ApiUser newUser(String name, Set<String> roles, String password) {
    ApiUser user = new ApiUser();
    user.setName(name);
    user.setPassword(password);
    user.setRoles(roles);
    return user;
  }

  private static ApiExternalUserMapping newEUser(String name, String role,
      ApiExternalUserMappingType type) {
    ApiExternalUserMapping user = new ApiExternalUserMapping();
    user.setName(name);
    user.setType(type);
    ApiAuthRoleRef r = new ApiAuthRoleRef();
    r.setName(role);
    // Each mapping gets exactly one role reference, named by the given string.
    user.setAuthRoles(Sets.newHashSet(r));
    return user;
  }

  /**
   * Return users alternating between admin / user roles.
   */
  public static List<ApiUser> createUsers() {
    final int numUsers = 10;
    List<ApiUser> allUsers = Lists.newArrayList();
    Set<String> adminRoles = Sets.newHashSet(UserRole.ROLE_ADMIN.name());
    Set<String> nonAdminRoles = Sets.newHashSet(UserRole.ROLE_USER.name());

    // Create 10 users, 5 of which are admins.
    for (int i = 0; i < numUsers; i++) {
      // Even indices get the admin role, so user0, user2 ... user8 are admins and user1 ... user9
      // are plain users; passwords run TestValueToRedact0 through TestValueToRedact9.
      allUsers.add(newUser(String.format("user%d", i),
          (i % 2 == 0 ? adminRoles : nonAdminRoles),
          String.format("%s%d", REDACT_VALUE, i)));
    }

    return allUsers;
  }

  /**
   * Return LDAP external user mappings alternating between admin / cluster admin roles.
   */
  public static List<ApiExternalUserMapping> createExternalUsers() {
    final int numUsers = 10;
    List<ApiExternalUserMapping> eUsers = Lists.newArrayList();

    // Create 10 LDAP users, 5 of which are admins.
    for (int i = 0; i < numUsers; i++) {
      // Role names are passed as raw strings here; even indices map to ROLE_ADMIN and odd ones to
      // ROLE_CLUSTER_ADMIN.
      eUsers.add(newEUser(String.format("Externaluser%d", i),
          (i % 2 == 0 ? "ROLE_ADMIN" : "ROLE_CLUSTER_ADMIN"),
          ApiExternalUserMappingType.LDAP));
    }
    return eUsers;
  }
}
