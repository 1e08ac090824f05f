/*
 * Runs one create, read, update, list and delete cycle of a user against whichever users resource
 * a subclass returns from getProxy(). Before each test, init() stores the built-in auth roles
 * through a CmfEntityManager on the shared factory emf. Each step of the test then reads the user
 * back through the same proxy, so the cycle checks that every change is visible to the next call.
 */
package com.wellerix.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wellerix.api.model.ApiUser;
import com.wellerix.api.model.ApiUserList;
import com.wellerix.api.v1.UsersResource;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.google.common.collect.ImmutableSet;

import javax.ws.rs.NotFoundException;

import org.junit.Before;
import org.junit.Test;

/**
 * Shared tests of the users resource; subclasses pick the API version through getProxy().
 */
public abstract class UsersResourceBaseTest extends ApiBaseTest {

  protected abstract UsersResource getProxy();

  @Before
  public void init() {
    CmfEntityManager em = new CmfEntityManager(emf);
    try {
      em.begin();
      em.createBuiltInAuthRoles();
      em.commit();
    } catch (Exception e) {
      // A failure here is rolled back and not rethrown, so the test methods still run after it.
      em.rollback();
    } finally {
      em.close();
    }
  }

  /** Creates a read-only user of the given name through the resource. */
  protected ApiUser createUser(String name) {
    ApiUser user = new ApiUser();
    user.setName(name);
    user.setPassword("pwd");
    user.setRoles(ImmutableSet.of("ROLE_USER"));
    ApiUserList users = new ApiUserList();
    users.add(user);
    // The batch create call answers with a list; index 0 is the one user that was sent.
    return getProxy().createUsers(users).get(0);
  }

  @Test
  public void testUserLifecycle() {
    assertEquals("alice", createUser("alice").getName());
    assertEquals(ImmutableSet.of("ROLE_USER"), getProxy().readUser("alice").getRoles());

    ApiUser update = new ApiUser();
    update.setName("alice");
    update.setRoles(ImmutableSet.of("ROLE_ADMIN"));
    getProxy().updateUser("alice", update);
    assertEquals(ImmutableSet.of("ROLE_ADMIN"), getProxy().readUser("alice").getRoles());

    boolean listed = false;
    for (ApiUser u : getProxy().readUsers(null).getUsers()) {
      // The |= keeps the flag set once any listed name matches, whatever order the users come in.
      listed |= u.getName().equals("alice");
    }
    assertTrue(listed);

    getProxy().deleteUser("alice");
    try {
      getProxy().readUser("alice");
      fail("A deleted user can't be read.");
    } catch (NotFoundException e) {
      // expected
    }
  }
}
