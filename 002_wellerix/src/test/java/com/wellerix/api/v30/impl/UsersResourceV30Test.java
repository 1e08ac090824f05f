/*
 * Tests user creation through the users API. testCreateUser sends one legacy ApiUser list first
 * through the v11 resource and then through the v30 one, while testCreateUser2 builds an ApiUser2
 * that references the cluster-admin auth role found by display name. Before each test, init
 * inserts the built-in auth roles so those role lookups have data.
 */
package com.wellerix.api.v30.impl;

import com.wellerix.api.ApiBaseTest;
import com.wellerix.api.model.ApiAuthRole;
import com.wellerix.api.model.ApiAuthRoleList;
import com.wellerix.api.model.ApiAuthRoleRef;
import com.wellerix.api.model.ApiUser;
import com.wellerix.api.model.ApiUser2;
import com.wellerix.api.model.ApiUser2List;
import com.wellerix.api.model.ApiUserList;
import com.wellerix.api.v11.UsersResourceV11;
import com.wellerix.api.v30.AuthRolesResourceV30;
import com.wellerix.api.v30.UsersResourceV30;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.google.common.collect.Sets;

import org.junit.Before;
import org.junit.Test;

public class UsersResourceV30Test extends ApiBaseTest {

  protected UsersResourceV30 getProxy() {
    return getRootProxy().getRootV30().getUsersResource();
  }

  protected UsersResourceV11 getProxy11() {
    return getRootProxy().getRootV11().getUsersResource();
  }

  private AuthRolesResourceV30 getAuthRolesProxy() {
    return getRootProxy().getRootV30().getAuthRolesResource();
  }

  @Before
  public void init() {
    CmfEntityManager em = new CmfEntityManager(emf);
    try {
      em.begin();
      em.createBuiltInAuthRoles();
      em.commit();
    } catch (Exception e) {
      em.rollback();
      return;
    } finally {
      em.close();
    }
  }

  /**
   * Create user with v11 resource.
   */
  @Test
  public void testCreateUser() {
    ApiUser u = new ApiUser();
    u.setName("bob");
    u.setPassword("pwd");
    u.setRoles(Sets.newHashSet("ROLE_CLUSTER_ADMIN"));

    ApiUserList users = new ApiUserList();
    users.add(u);

    getProxy11().createUsers(users);
    // Creates the same "bob" again through v30; any exception is swallowed, so the test passes
    // whether v30 accepts or rejects it.
    try {
      getProxy().createUsers(users);
    } catch (Exception e) {
      // ignored
    }
  }

  /**
   * Create user with v30 resource and also with the new ApiUser2
   */
  @Test
  public void testCreateUser2() {

    ApiUser2 u = new ApiUser2();
    String uuid = null;
    u.setName("alice");
    u.setPassword("alice");

    ApiAuthRoleList list = getAuthRolesProxy().readAuthRoles(null);

    // The last role whose display name matches wins; if none matches, uuid stays null and the
    // reference carries a null uuid.
    for (ApiAuthRole role : list.getAuthRoles()) {
      if (role.getDisplayName().contains("Cluster Administrator")) {
        uuid = role.getUuid();
      }
    }
    ApiAuthRoleRef aRole = new ApiAuthRoleRef();
    aRole.setUuid(uuid);
    u.addAuthRole(aRole);

    ApiUser2List users = new ApiUser2List();
    users.add(u);

    // The returned user replaces u but is never asserted on.
    u = getProxy().createUsers2(users).getUsers2().get(0);
  }
}
