/*
 * Tests creating, updating, deleting users and expiring their sessions through the v32 users
 * resource, focusing on how auth role references are resolved by name and by uuid. init commits
 * the built-in auth roles in a transaction of its own and swallows any failure. Each test sets the
 * current user role to ROLE_ADMIN before calling the resource. Where a uuid is needed, a test
 * reads every auth role and picks the one matching a display name or name; if several match, the
 * last one wins, and if none match, the uuid stays null.
 */
package com.wellerix.api.v32.impl;

import com.wellerix.api.ApiBaseTest;
import com.wellerix.api.model.ApiAuthRole;
import com.wellerix.api.model.ApiAuthRoleList;
import com.wellerix.api.model.ApiAuthRoleRef;
import com.wellerix.api.model.ApiUser2;
import com.wellerix.api.model.ApiUser2List;
import com.wellerix.api.v30.AuthRolesResourceV30;
import com.wellerix.api.v32.UsersResourceV32;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.user.UserRole;

import java.util.Set;

import junit.framework.Assert;

import org.junit.Before;
import org.junit.Test;
import org.python.google.common.collect.Iterables;
import org.python.google.common.collect.Sets;

public class UsersResourceV32Test extends ApiBaseTest {

  private AuthRolesResourceV30 getAuthRolesProxy() {
    return getRootProxy().getRootV32().getAuthRolesResource();
  }

  private UsersResourceV32 getProxy() {
    return getRootProxy().getRootV32().getUsersResource();
  }

  @Before
  public void init() {
    CmfEntityManager em = new CmfEntityManager(emf);
    try {
      em.begin();
      em.createBuiltInAuthRoles();
      em.commit();
    } catch (Exception ex) {
      em.rollback();
    } finally {
      em.close();
    }
  }

  @Test
  public void testExpireSessions() {
    currentUserMgr.setUserRole(UserRole.ROLE_ADMIN);
    String name = "expireAlice";
    ApiUser2 u = new ApiUser2();
    String uuid = null;
    u.setName(name);
    u.setPassword("alice");
    ApiAuthRoleList list = getAuthRolesProxy().readAuthRoles(null);
    for (ApiAuthRole role : list.getAuthRoles()) {
      // Matches on display name rather than role name; with no match the reference below carries a
      // null uuid.
      if (role.getDisplayName().contains("Cluster Administrator")) {
        uuid = role.getUuid();
      }
    }
    ApiAuthRoleRef aRole = new ApiAuthRoleRef();
    aRole.setUuid(uuid);
    u.addAuthRole(aRole);
    ApiUser2List users = new ApiUser2List();
    users.add(u);
    // The created user is taken from the response, not from the object that was sent.
    u = getProxy().createUsers2(users).getUsers2().get(0);
    // Try to expire as a different admin
    currentUserMgr.setUserRole(UserRole.ROLE_BDR_ADMIN);
    // The empty catch means neither refusal nor success is asserted for the non-admin attempt, or
    // for the unknown user below; only the final expiry and delete must not throw.
    try {
      getProxy().expireSessions(name);
    } catch (Exception e) {
    }
    // Try to expire a user that doesn't exist
    currentUserMgr.setUserRole(UserRole.ROLE_ADMIN);
    try {
      getProxy().expireSessions("invalid");
    } catch (Exception e) {
    }
    // Now expire as an admin
    getProxy().expireSessions(name);
    // Removes the created user after its sessions are expired.
    getProxy().deleteUser2(name);
  }

  @Test
  public void testUserCreationWithAuthRoleName() {
    currentUserMgr.setUserRole(UserRole.ROLE_ADMIN);

    String name = "alice";
    ApiUser2 u = new ApiUser2();
    u.setName(name);
    u.setPassword("alice");
    ApiAuthRoleRef aRole = new ApiAuthRoleRef();
    // The role is given by name alone; the response must report that same name as its only role.
    aRole.setName("ROLE_NAVIGATOR_ADMIN");
    u.addAuthRole(aRole);
    ApiUser2List users = new ApiUser2List();
    users.add(u);
    u = getProxy().createUsers2(users).getUsers2().get(0);
    Assert.assertEquals(u.getName(), "alice");
    Assert.assertEquals(Iterables.getOnlyElement(u.getAuthRoles()).getName(), aRole.getName());
  }

  @Test
  public void testUserUpdate() {
    currentUserMgr.setUserRole(UserRole.ROLE_ADMIN);

    String name = "bob";
    ApiUser2 u = new ApiUser2();
    u.setName(name);
    u.setPassword("alice");
    ApiAuthRoleRef aRole = new ApiAuthRoleRef();
    aRole.setName("ROLE_NAVIGATOR_ADMIN");
    u.addAuthRole(aRole);
    ApiUser2List users = new ApiUser2List();
    users.add(u);
    u = getProxy().createUsers2(users).getUsers2().get(0);
    Assert.assertEquals(u.getName(), "bob");
    Assert.assertEquals(Iterables.getOnlyElement(u.getAuthRoles()).getName(), aRole.getName());

    // The same reference object is renamed and added to the returned user, whose role set holds
    // the refs the server sent back.
    aRole.setName("ROLE_ADMIN");
    u.addAuthRole(aRole);

    // After the update every ref must carry a uuid and both role names must be present, showing
    // name-only refs are resolved and existing roles kept.
    u = getProxy().updateUser2(name, u);

    Assert.assertEquals(u.getName(), "bob");
    Set<ApiAuthRoleRef> roles = u.getAuthRoles();
    Set<String> n = Sets.newHashSet();
    for (ApiAuthRoleRef r : roles) {
      Assert.assertNotNull(r.getUuid());
      n.add(r.getName());
    }
    Assert.assertTrue(n.contains("ROLE_NAVIGATOR_ADMIN"));
    Assert.assertTrue(n.contains("ROLE_ADMIN"));
  }

  @Test
  public void testNamePrecedence() {
    currentUserMgr.setUserRole(UserRole.ROLE_ADMIN);

    // The uuid found here belongs to ROLE_CLUSTER_ADMIN but is paired below with the name
    // ROLE_NAVIGATOR_ADMIN; the created user ending up with the navigator role shows the name
    // wins.
    String uuid = null;
    ApiAuthRoleList list = getAuthRolesProxy().readAuthRoles(null);
    for (ApiAuthRole role : list.getAuthRoles()) {
      if (role.getName().equals("ROLE_CLUSTER_ADMIN")) {
        uuid = role.getUuid();
      }
    }
    String name = "alice-cluster-admin";
    ApiUser2 u = new ApiUser2();
    u.setName(name);
    u.setPassword("alice");
    ApiAuthRoleRef aRole = new ApiAuthRoleRef();
    aRole.setName("ROLE_NAVIGATOR_ADMIN");
    aRole.setUuid(uuid);
    u.addAuthRole(aRole);
    ApiUser2List users = new ApiUser2List();
    users.add(u);
    u = getProxy().createUsers2(users).getUsers2().get(0);
    Assert.assertEquals(u.getName(), name);
    Assert.assertEquals(Iterables.getOnlyElement(u.getAuthRoles()).getName(), "ROLE_NAVIGATOR_ADMIN");
  }

  @Test
  public void testBadUuid() {
    currentUserMgr.setUserRole(UserRole.ROLE_ADMIN);

    // An unknown uuid beside a valid name still resolves the role by its name.
    String uuid = "badUuid";
    String name = "john";
    ApiUser2 u = new ApiUser2();
    u.setName(name);
    u.setPassword("alice");
    ApiAuthRoleRef aRole = new ApiAuthRoleRef();
    aRole.setName("ROLE_NAVIGATOR_ADMIN");
    aRole.setUuid(uuid);
    u.addAuthRole(aRole);
    ApiUser2List users = new ApiUser2List();
    users.add(u);
    u = getProxy().createUsers2(users).getUsers2().get(0);
    Assert.assertEquals(u.getName(), name);
    Assert.assertEquals(Iterables.getOnlyElement(u.getAuthRoles()).getName(), "ROLE_NAVIGATOR_ADMIN");
  }

  @Test
  public void testBadName() {
    currentUserMgr.setUserRole(UserRole.ROLE_ADMIN);

    String uuid = null;
    ApiAuthRoleList list = getAuthRolesProxy().readAuthRoles(null);
    for (ApiAuthRole role : list.getAuthRoles()) {
      if (role.getName().equals("ROLE_CLUSTER_ADMIN")) {
        uuid = role.getUuid();
      }
    }
    String name = "john";
    ApiUser2 u = new ApiUser2();
    u.setName(name);
    u.setPassword("alice");
    ApiAuthRoleRef aRole = new ApiAuthRoleRef();
    // An unknown name paired with a valid uuid; any exception is swallowed and no outcome is
    // asserted.
    aRole.setName("ROLE_NAVIGATOR_ADMIN_XXX_YYY");
    aRole.setUuid(uuid);
    u.addAuthRole(aRole);
    ApiUser2List users = new ApiUser2List();
    users.add(u);
    try {
      u = getProxy().createUsers2(users).getUsers2().get(0);
    } catch (Exception e) {}
  }
}
