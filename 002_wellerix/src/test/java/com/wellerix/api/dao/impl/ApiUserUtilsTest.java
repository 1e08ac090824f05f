package com.wellerix.api.dao.impl;

import com.wellerix.api.ApiBaseTest;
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
import com.wellerix.server.cmf.AbstractBaseTest;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import junit.framework.Assert;

import org.junit.Before;
import org.junit.Test;
import org.python.google.common.collect.Sets;

/**
 * Checks conversion between the old ApiUser format, which holds role-name strings, and ApiUser2,
 * which holds auth role references.
 */
public class ApiUserUtilsTest extends ApiBaseTest {
  private ApiUser2 user2;
  private ApiUser user;
  private ApiUserList userList = new ApiUserList();
  private ApiUser2List user2List = new ApiUser2List();
  private ApiDeployment deploy = new ApiDeployment();
  private ApiDeployment2 deploy2 = new ApiDeployment2();
  /**
   * Each test uses a different built-in role name, so a role left over from another test cannot
   * satisfy an assertion by accident.
   */
  private String role = "ROLE_CLUSTER_ADMIN";
  private String role1 = "ROLE_OPERATOR";
  private String role2 = "ROLE_USER";

  @Before
  public void initialize() {
    // build up the old api user
    user = new ApiUser();
    user.setName("user1");
    user.setPassword("password1");
    user.setPwSalt(34574856746L);
    user.setPwHash("hash");
    user.setPwLogin(true);
    user.setRoles(Sets.newHashSet(role));

    // build up the new api user2
    user2 = new ApiUser2();
    user2.setName("user2");
    user2.setPassword("password2");
    user2.setPwHash("hash2");
    user2.setPwLogin(true);
    // This sets the salt on user, not user2, so user2's salt stays unset and the demotion tests
    // compare unset salts.
    user.setPwSalt(345748566L);

    // put the users into the new and old format user list
    userList.add(user);
    user2List.add(user2);

    // build the old API deployment with old format user
    deploy.setUsers(Lists.newArrayList(user));
    // build the new API deployment with new format user
    deploy2.setUsers2(Lists.newArrayList(user2));
  }

  /**
   * Verify the promotion of an old format user to the new format
   */
  @Test
  public void testPromoteToV2User() {
    // Runs inside a transaction so the persisted auth role gets a UUID and promoteToV2 can look it
    // up through the same entity manager.
    this.runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      public void run(CmfEntityManager em) {

        // create a dbauthrole to pass into the promotion
        DbAuthRole bRole = new DbAuthRole(UserRole.valueOf(role));
        // The role must be persisted before promotion, since the promoted user's auth role is
        // expected to carry this row's UUID.
        em.persistAuthRole(bRole);

        // perform conversion
        ApiUser2 user2actual = ApiUserUtils.promoteToV2(user, em);

        // Verify promoted properly
        Assert.assertEquals(user2actual.getPassword(), user.getPassword());
        Assert.assertEquals(user2actual.getName(), user.getName());
        Assert.assertEquals(user2actual.getPwHash(), user.getPwHash());
        Assert.assertEquals(user2actual.getPwLogin(), user.getPwLogin());
        Assert.assertEquals(user2actual.getPwSalt(), user.getPwSalt());
        // The old user holds exactly one role string, so promotion must yield exactly one auth
        // role reference.
        Assert.assertEquals(user2actual.getAuthRoles().size(), 1);
        Assert.assertEquals(Iterables.getFirst(user2actual.getAuthRoles(),
            null).getDisplayName(), role);
        Assert.assertEquals(Iterables.getFirst(user2actual.getAuthRoles(),
            null).getUuid(), bRole.getUuid());
      }
    });
  }

  /**
   * Verify demotion of a user with a custom role
   */
  @Test
  public void testDemoteUserWithCustomRole() {
    this.runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      public void run(CmfEntityManager em) {
        // create a built-in dbauthrole to base the custom role on
        DbAuthRole bRole = new DbAuthRole(UserRole.valueOf(role1));
        em.persistAuthRole(bRole);

        // create a custom dbauthrole copied from the built-in one
        DbAuthRole cRole = new DbAuthRole(bRole);
        em.persistAuthRole(cRole);

        // add the custom role to the user
        user2.setAuthRoles(Sets.newHashSet(new ApiAuthRoleRef(cRole.getUuid(),
            cRole.getName())));

        // perform demotion
        ApiUser useractual = ApiUserUtils.demote(user2, em);

        // Verify demoted properly

        Assert.assertEquals(useractual.getPassword(), user2.getPassword());
        Assert.assertEquals(useractual.getName(), user2.getName());
        Assert.assertEquals(useractual.getPwHash(), user2.getPwHash());
        Assert.assertEquals(useractual.getPwLogin(), user2.getPwLogin());
        Assert.assertEquals(useractual.getPwSalt(), user2.getPwSalt());
        // A custom role demotes to its base built-in role, so one role is expected, not zero.
        Assert.assertEquals(useractual.getRoles().size(), 1);
        Assert.assertEquals(useractual.getRoles(),
            Sets.newHashSet(role1));
      }
    });
  }

  /**
   * Verify demotion of a user with a built in role
   */
  @Test
  public void testDemoteUserWithBuiltInRole() {
    this.runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      public void run(CmfEntityManager em) {
        // create a dbauthrole to assign to the user
        DbAuthRole bRole = new DbAuthRole(UserRole.valueOf(role2));
        em.persistAuthRole(bRole);
        user2.setAuthRoles(Sets.newHashSet(new ApiAuthRoleRef(bRole.getUuid(),
            bRole.getName())));

        // perform demotion
        ApiUser useractual = ApiUserUtils.demote(user2, em);

        // Verify demoted properly
        Assert.assertEquals(useractual.getPassword(), user2.getPassword());
        Assert.assertEquals(useractual.getName(), user2.getName());
        Assert.assertEquals(useractual.getPwHash(), user2.getPwHash());
        Assert.assertEquals(useractual.getPwLogin(), user2.getPwLogin());
        Assert.assertEquals(useractual.getPwSalt(), user2.getPwSalt());
        Assert.assertEquals(useractual.getRoles().size(), 1);
        Assert.assertEquals(useractual.getRoles(),
            Sets.newHashSet(role2));
      }
    });
  }

  /**
   * A v2 deployment without a users list demotes to a deployment without users, as promotion
   * does the other way.
   */
  @Test
  public void testDemoteDeploymentWithoutUsers() {
    ApiDeployment demoted = ApiUserUtils.demote(new ApiDeployment2(), null);
    Assert.assertNull(demoted.getUsers());
  }
}
