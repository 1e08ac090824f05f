/*
 * Converts deployment and user models between the version-1 shape, where a user's roles are plain
 * role-name strings, and the version-2 shape, where roles are ApiAuthRoleRef uuid/name pairs.
 * Deployment conversion copies the shared fields and delegates each user to the single-user
 * converters. Those converters resolve roles through the CmfEntityManager passed in, and the list
 * converters apply them element by element.
 */
package com.wellerix.api.dao.impl;

import com.wellerix.api.model.ApiAuthRoleRef;
import com.wellerix.api.model.ApiDeployment;
import com.wellerix.api.model.ApiDeployment2;
import com.wellerix.api.model.ApiUser;
import com.wellerix.api.model.ApiUser2;
import com.wellerix.api.model.ApiUser2List;
import com.wellerix.api.model.ApiUserList;
import com.wellerix.cmf.model.DbAuthRole;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.user.UserRole;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import org.python.google.common.collect.Lists;

public class ApiUserUtils {

  private ApiUserUtils() {}

  /**
   * Convert an ApiDeployment object to ApiDeployment2 object.
   *
   * @param deployment
   */
  public static ApiDeployment2 promoteToV2(ApiDeployment deployment, CmfEntityManager cmfEM) {
    // A null deployment converts to null, and each null field is left unset on the new object
    // rather than copied.
    if (deployment == null) {
      return null;
    }

    ApiDeployment2 deployment2 = new ApiDeployment2();
    if (deployment.getClusters() != null) {
      deployment2.setClusters(deployment.getClusters());
    }

    if (deployment.getAllHostsConfig() != null) {
      deployment2.setAllHostsConfig(deployment.getAllHostsConfig());
    }

    if (deployment.getHosts() != null) {
      deployment2.setHosts(deployment.getHosts());
    }

    if (deployment.getHostTemplates() != null) {
      deployment2.setHostTemplates(deployment.getHostTemplates());
    }

    if (deployment.getManagementService() != null) {
      deployment2.setManagementService(deployment.getManagementService());
    }

    if (deployment.getManagerSettings() != null) {
      deployment2.setManagerSettings(deployment.getManagerSettings());
    }

    if (deployment.getPeers() != null) {
      deployment2.setPeers(deployment.getPeers());
    }

    if (deployment.getTimestamp() != null) {
      deployment2.setTimestamp(deployment.getTimestamp());
    }

    if (deployment.getVersionInfo() != null) {
      deployment2.setVersionInfo(deployment.getVersionInfo());
    }

    // Each user is promoted with the role lookup below, so one unknown role name fails the whole
    // deployment conversion with NoSuchElementException.
    if (deployment.getUsers() != null) {
      List<ApiUser2> list2 = Lists.newArrayList();
      for (ApiUser user : deployment.getUsers()) {
        ApiUser2 user2 = promoteToV2(user, cmfEM);
        list2.add(user2);
      }
      deployment2.setUsers2(list2);
    }
    return deployment2;
  }

  /**
   * Demote an ApiDeployment2 object to ApiDeployment.
   * @param deployment2
   * @param cmfEM
   * @return
   */
  public static ApiDeployment demote(ApiDeployment2 deployment2, CmfEntityManager cmfEM) {
    // Unlike promoteToV2, every field is copied as is, nulls included, and deployment2 itself must
    // be non-null.
    ApiDeployment deployment = new ApiDeployment();
    deployment.setClusters(deployment2.getClusters());
    deployment.setAllHostsConfig(deployment2.getAllHostsConfig());
    deployment.setHosts(deployment2.getHosts());
    deployment.setHostTemplates(deployment2.getHostTemplates());
    deployment.setManagementService(deployment2.getManagementService());
    deployment.setManagerSettings(deployment2.getManagerSettings());
    deployment.setPeers(deployment2.getPeers());
    deployment.setTimestamp(deployment2.getTimestamp());
    deployment.setVersionInfo(deployment2.getVersionInfo());

    // Users are demoted one by one, which turns each role reference back into a role name.
    if (deployment2.getUsers2() != null) {
      List<ApiUser> list = Lists.newArrayList();
      for (ApiUser2 user2 : deployment2.getUsers2()) {
        list.add(demote(user2, cmfEM));
      }
      deployment.setUsers(list);
    }
    return deployment;
  }

  public static ApiUser2 promoteToV2(ApiUser user, CmfEntityManager cmfEM) {
    ApiUser2 user2 = new ApiUser2();
    user2.setName(user.getName());
    user2.setPassword(user.getPassword());
    user2.setPwHash(user.getPwHash());
    user2.setPwLogin(user.getPwLogin());
    user2.setPwSalt(user.getPwSalt());
    Set<ApiAuthRoleRef> aRoles = Sets.newHashSet();
    if (user.getRoles() != null) {
      // Each name must be a UserRole constant and resolve to a stored role. Any exception on the
      // way, including IllegalArgumentException from valueOf or a failed lookup, is replaced by
      // NoSuchElementException, dropping the cause.
      for (String role : user.getRoles()) {
        try {
          DbAuthRole dbRole = cmfEM.findAuthRole(UserRole.valueOf(role));
          aRoles.add(new ApiAuthRoleRef(dbRole.getUuid(), dbRole.getName()));
        } catch (Exception e) {
          throw new NoSuchElementException("Invalid user role information.");
        }
      }
      // Both branches set the same set, so a user without roles gets an empty, non-null role set.
      user2.setAuthRoles(aRoles);
    } else {
      user2.setAuthRoles(aRoles);
    }
    return user2;
  }

  public static ApiUser demote(ApiUser2 user2, CmfEntityManager cmfEM) {
    ApiUser user = new ApiUser();
    user.setName(user2.getName());
    user.setPassword(user2.getPassword());
    user.setPwHash(user2.getPwHash());
    user.setPwLogin(user2.getPwLogin());
    user.setPwSalt(user2.getPwSalt());
    Set<String> roles = Sets.newHashSet();
    // Each reference is resolved by uuid. A role with a base role contributes the base role's
    // name, otherwise its own, so a derived role demotes to its base name; the Set merges
    // duplicates, so two derived roles on one base yield one entry.
    if (user2.getAuthRoles() != null) {
      for (ApiAuthRoleRef aRole : user2.getAuthRoles()) {
        DbAuthRole baseRole = cmfEM.findAuthRole(aRole.getUuid()).getBaseRoleId();
        if (baseRole == null) {
          roles.add(cmfEM.findAuthRole(aRole.getUuid()).getName());
        } else {
          roles.add(baseRole.getName());
        }
      }
    }
    user.setRoles(roles);
    return user;
  }

  /**
   * Each entry is demoted with the single-user rules above, resolving every role reference through
   * cmfEM.
   */
  public static ApiUserList demote(ApiUser2List list2, CmfEntityManager cmfEM) {
    ApiUserList list = new ApiUserList();
    for (ApiUser2 user2 : list2) {
      list.add(demote(user2, cmfEM));
    }
    return list;
  }

  /**
   * Each entry is promoted with the single-user rules, so one invalid role name aborts the whole
   * list.
   */
  public static ApiUser2List promoteToV2(ApiUserList list, CmfEntityManager cmfEM) {
    ApiUser2List list2 = new ApiUser2List();
    for (ApiUser user : list) {
      list2.add(promoteToV2(user, cmfEM));
    }
    return list2;
  }
}
