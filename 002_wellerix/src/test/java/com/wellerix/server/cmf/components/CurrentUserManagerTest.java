/*
 * Tests how CurrentUserManagerImpl answers permission questions about the current user: any-of and
 * all-of authority checks, role and privilege lookups, parameter authority checks, the
 * last-full-admin rule, reduction of a role set to its unique roles, the last login time, and
 * filtering objects by scope. Every test works on a Mockito spy whose getCurrentUser and
 * isAuthenticated are stubbed, so the real methods read a CMFUser built here. There are two
 * fixture users: one holding ROLE_ADMIN in the global scope, and one holding it only in cluster_1
 * with empty global sets. Scoped tests run one Runnable against each user, swapping the spy field
 * between runs.
 */
package com.wellerix.server.cmf.components;

import static com.wellerix.server.web.cmf.CMFUserDetailsService.createAuthoritySet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbAuthRole;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.user.UserRole;
import com.wellerix.server.web.cmf.AuthScope;
import com.wellerix.server.web.cmf.AuthScopeContext;
import com.wellerix.server.web.cmf.CMFUserDetailsService.CMFUser;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.joda.time.Instant;
import org.junit.Before;
import org.junit.Test;
import org.springframework.security.core.GrantedAuthority;

public class CurrentUserManagerTest {
  /**
   * CLUSTER_SCOPE is the only scope where the scoped fixture holds admin. No fixture holds
   * CLUSTER_SCOPE_2; the filter tests use it as the scope of an object a cluster_1-only user must
   * not see.
   */
  private static final AuthScope CLUSTER_SCOPE = AuthScope.cluster("cluster_1");
  private static final AuthScope CLUSTER_SCOPE_2 = AuthScope.cluster("cluster_2");

  /**
   * Each fixture helper replaces this field with a fresh spy. The Runnables read the field when
   * they run, so they always see the user installed most recently.
   */
  private CurrentUserManagerImpl currentUserMgr;

  @Before
  public void setup() {
    // Puts the shared scope context back to global before any fixture is built, so each test
    // starts from the same context.
    AuthScopeContext.set(AuthScope.global());
    setupGlobalScopedUser();
  }

  private void setupGlobalScopedUser() {
    // A spy runs real code for every method that is not stubbed. doReturn(...).when(spy) is used
    // because when(spy.getCurrentUser()) would call the real method while the stub is being set
    // up.
    currentUserMgr = spy(new CurrentUserManagerImpl());
    // The user holds ROLE_ADMIN in the global scope, both as an authority set from
    // createAuthoritySet and as a role set. Its single login at epoch 0 is what testLastLoginTime
    // reads back.
    CMFUser user = CMFUser.newBuilder().setUsername("test-user")
        .setPasswordHash("0xdeadbeef").setSalt(-1L)
        .setAuthorities(Collections.singletonMap(AuthScope.global(),
            createAuthoritySet(UserRole.ROLE_ADMIN.auth)))
        .setRoles(Collections.singletonMap(AuthScope.global(),
            ImmutableSet.of(UserRole.ROLE_ADMIN)))
        .setLastNLogins(ImmutableList.of(new Instant(0L))).build();
    doReturn(user).when(currentUserMgr).getCurrentUser();
    doReturn(true).when(currentUserMgr).isAuthenticated();
  }

  @Test
  public void testHasAnyAuthorities() {
    // The user was given only ROLE_ADMIN's authority set. These passes for AUTH_DECOMMISSION_HOST
    // and ROLE_USER therefore rely on that set containing both names.
    assertTrue(currentUserMgr.hasAnyAuthority("ROLE_ADMIN"));
    assertTrue(currentUserMgr.hasAnyAuthority("AUTH_DECOMMISSION_HOST"));
    assertTrue(currentUserMgr.hasAnyAuthority("ROLE_USER"));
    assertTrue(currentUserMgr.hasAnyAuthority("ROLE_ADMIN", "AUTH_DECOMMISSION_HOST"));
    assertTrue(currentUserMgr.hasAnyAuthority("ROLE_ADMIN", "ROLE_USER"));
    // Any-of semantics: one held name is enough, and the unknown "foo" and "bar" are ignored. When
    // every name is unknown, the result is false.
    assertTrue(currentUserMgr.hasAnyAuthority("ROLE_ADMIN", "foo", "bar"));
    assertFalse(currentUserMgr.hasAnyAuthority("foo", "bar", "baz"));
  }

  @Test
  public void testHasAnyAuthorities_scoped() {
    // Wrapping the assertions in a Runnable lets one block run against both fixture users without
    // copying it.
    Runnable test = new Runnable() {
      @Override
      public void run() {
        // The global fixture has no cluster_1 entry, yet it must pass too. A global grant is
        // therefore expected to satisfy a query for a cluster scope.
        assertTrue(currentUserMgr.hasAnyAuthority(CLUSTER_SCOPE, "ROLE_ADMIN"));
        assertTrue(currentUserMgr.hasAnyAuthority(CLUSTER_SCOPE, "AUTH_DECOMMISSION_HOST"));
        assertTrue(currentUserMgr.hasAnyAuthority(CLUSTER_SCOPE, "ROLE_USER"));
        assertTrue(currentUserMgr.hasAnyAuthority(CLUSTER_SCOPE, "ROLE_ADMIN", "AUTH_DECOMMISSION_HOST"));
        assertTrue(currentUserMgr.hasAnyAuthority(CLUSTER_SCOPE, "ROLE_ADMIN", "ROLE_USER"));
        assertTrue(currentUserMgr.hasAnyAuthority(CLUSTER_SCOPE, "ROLE_ADMIN", "foo", "bar"));
        assertFalse(currentUserMgr.hasAnyAuthority(CLUSTER_SCOPE, "foo", "bar", "baz"));
      }
    };

    // first, run as non-global user, then switch to global user
    newScopedCmfUser();
    test.run();
    // Rebuilding the global user replaces the spy, so the second run checks the same scoped
    // queries for a user with no cluster entry.
    setupGlobalScopedUser();
    test.run();
  }

  @Test
  public void testHasAllAuthorities() {
    // All-of semantics: the three names all come from ROLE_ADMIN's authority set. Adding the
    // single unknown "foo" turns the result false.
    assertTrue(currentUserMgr.hasAllAuthorities(ImmutableSet.of("ROLE_ADMIN", "AUTH_DECOMMISSION_HOST",
        "ROLE_USER")));
    assertFalse(currentUserMgr.hasAllAuthorities(ImmutableSet.of("ROLE_ADMIN", "AUTH_DECOMMISSION_HOST",
        "ROLE_USER", "foo")));
  }

  @Test
  public void testHasAllAuthorities_scoped() {
    Runnable test = new Runnable() {
      @Override
      public void run() {
        assertTrue(currentUserMgr.hasAllAuthorities(CLUSTER_SCOPE,
            ImmutableSet.of("ROLE_ADMIN", "AUTH_DECOMMISSION_HOST", "ROLE_USER")));
        assertFalse(currentUserMgr.hasAllAuthorities(CLUSTER_SCOPE,
            ImmutableSet.of("ROLE_ADMIN", "AUTH_DECOMMISSION_HOST", "ROLE_USER", "foo")));
      }
    };

    // first, run as non-global user, then switch to global user
    newScopedCmfUser();
    test.run();
    setupGlobalScopedUser();
    test.run();
  }

  @Test
  public void testGetRolesAndAuthorities() {
    // The scope-less getRoles returns the global role set. getAuthorities is compared with
    // UserRole.ROLE_ADMIN.auth itself, not with createAuthoritySet's output.
    assertEquals(ImmutableSet.of(UserRole.ROLE_ADMIN), currentUserMgr.getRoles());
    assertEquals(UserRole.ROLE_ADMIN.auth, currentUserMgr.getAuthorities());
  }

  @Test
  public void testGetRolesAndAuthorities_scoped() {
    Runnable test = new Runnable() {
      @Override
      public void run() {
        // The scoped user answers from its cluster_1 entry. The global user must give the same
        // result, so global roles also answer cluster-scoped role and authority queries.
        assertEquals(ImmutableSet.of(UserRole.ROLE_ADMIN), currentUserMgr.getRoles(CLUSTER_SCOPE));
        assertEquals(UserRole.ROLE_ADMIN.auth, currentUserMgr.getAuthorities(CLUSTER_SCOPE));
      }
    };

    // first, run as non-global user, then switch to global user
    newScopedCmfUser();
    test.run();
    setupGlobalScopedUser();
    test.run();
  }

  @Test
  public void testGetUserPrivileges() {
    Runnable test = new Runnable() {
      @Override
      public void run() {
        // The map comparison checks every key and value. The scoped fixture stores an explicit
        // empty global entry, so the expected map must contain the global key as well.
        Map<AuthScope, ImmutableSet<UserRole>> expected = Maps.newHashMap();
        expected.put(CLUSTER_SCOPE, ImmutableSet.of(UserRole.ROLE_ADMIN));

        // the scoped user has no roles in the global scope
        expected.put(AuthScope.global(), ImmutableSet.<UserRole>of());

        // getUserPrivileges is expected to return the user's role map keyed by scope, including
        // empty entries.
        assertEquals(expected, currentUserMgr.getUserPrivileges());
      }
    };

    newScopedCmfUser();
    test.run();
  }

  @Test
  public void testGetUserPrivilegesGlobal() {
    Runnable test = new Runnable() {
      @Override
      public void run() {
        Map<AuthScope, ImmutableSet<UserRole>> expected = Maps.newHashMap();
        // The global fixture's role map has a single entry, so the expected map has only the
        // global key.
        expected.put(AuthScope.global(), ImmutableSet.of(UserRole.ROLE_ADMIN));

        assertEquals(expected, currentUserMgr.getUserPrivileges());
      }
    };

    setupGlobalScopedUser();
    test.run();
  }

  @Test
  public void testAuthorityCheck() {
    // The mock supplies only an authority name. check has no return value, so the test passes
    // simply by not throwing, which requires AUTH_NAVIGATOR to be in ROLE_ADMIN's authority set.
    ParamSpec<?> ps = mock(ParamSpec.class);
    when(ps.getAuthority()).thenReturn("AUTH_NAVIGATOR");
    currentUserMgr.check(ps);
  }

  @Test
  public void testAuthorityCheck_scoped() {
    Runnable test = new Runnable() {
      @Override
      public void run() {
        ParamSpec<?> ps = mock(ParamSpec.class);
        when(ps.getAuthority()).thenReturn("AUTH_NAVIGATOR");
        // The scoped check must succeed both for the cluster_1 admin and for the global admin, who
        // has no cluster_1 entry.
        currentUserMgr.check(CLUSTER_SCOPE, ps);
      }
    };

    // first, run as non-global user, then switch to global user
    newScopedCmfUser();
    test.run();
    setupGlobalScopedUser();
    test.run();
  }

  /**
   * An authority name the user does not hold must make check throw SecurityException. JUnit counts
   * that exception as a pass.
   */
  @Test(expected=SecurityException.class)
  public void testFailedAuthorityCheck() {
    ParamSpec<?> ps = mock(ParamSpec.class);
    when(ps.getAuthority()).thenReturn("deadbeef");
    currentUserMgr.check(ps);
  }

  @Test(expected=SecurityException.class)
  public void testFailedAuthorityCheck_scoped() {
    Runnable test = new Runnable() {
      @Override
      public void run() {
        ParamSpec<?> ps = mock(ParamSpec.class);
        when(ps.getAuthority()).thenReturn("deadbeef");
        // For the scoped user, a name outside its cluster_1 authorities must also make the scoped
        // check throw SecurityException.
        currentUserMgr.check(CLUSTER_SCOPE, ps);
      }
    };

    // first, run as non-global user, then switch to global user
    newScopedCmfUser();
    test.run();
    setupGlobalScopedUser();
    test.run();
  }

  @Test
  public void testLastFullAdmin() {
    // Role memberships are built in memory through addUser. The cases below differ only in which
    // of these users appear in the list passed in.
    DbAuthRole adminRole = new DbAuthRole(UserRole.ROLE_ADMIN);
    DbAuthRole roRole = new DbAuthRole(UserRole.ROLE_USER);
    DbAuthRole userAdminRole = new DbAuthRole(UserRole.ROLE_USER_ADMIN);

    // current has the same username as the global fixture user that getCurrentUser returns.
    DbUser current = new DbUser("test-user", "", Long.valueOf(0));
    adminRole.addUser(current);
    DbUser otherAdmin = new DbUser("other-admin", "", Long.valueOf(0));
    adminRole.addUser(otherAdmin);
    // A member of the admin role. In every assertion where it appears, adding it to current plus
    // userAdmin leaves the result true.
    DbUser internal = new DbUser("__cloudera_internal_user__admin", "", Long.valueOf(0));
    adminRole.addUser(internal);
    DbUser external = new DbUser("external-admin", "", Long.valueOf(0));
    adminRole.addUser(external);
    // Password login is turned off for this admin. Like internal, its presence next to userAdmin
    // leaves the result true.
    external.setPasswordLogin(false); // set 'external' to be LDAP or SAML.
    DbUser userAdmin = new DbUser("user-admin", "", Long.valueOf(0));
    userAdminRole.addUser(userAdmin);
    // A separate object that reuses userAdmin's username and belongs to both the admin and
    // user-admin roles.
    DbUser overlapped = new DbUser("user-admin", "", Long.valueOf(0));
    adminRole.addUser(overlapped);
    userAdminRole.addUser(overlapped);
    DbUser otherUser = new DbUser("other-user", "", Long.valueOf(0));
    roRole.addUser(otherUser);

    // Invalid queries
    assertFalse(currentUserMgr.isDeletableLastFullAdmin(ImmutableList.<DbUser>of()));
    assertFalse(currentUserMgr.isDeletableLastFullAdmin(ImmutableList.of(current)));

    // Safe queries, there's an extra valid admin so deletion is allowed.
    assertFalse(currentUserMgr.isDeletableLastFullAdmin(
        ImmutableList.of(current, otherAdmin, userAdmin, otherUser)));
    assertFalse(currentUserMgr.isDeletableLastFullAdmin(
        ImmutableList.of(current, otherAdmin, userAdmin)));
    assertFalse(currentUserMgr.isDeletableLastFullAdmin(
        ImmutableList.of(current, otherAdmin, otherUser)));
    assertFalse(currentUserMgr.isDeletableLastFullAdmin(
        ImmutableList.of(current, otherAdmin)));
    assertFalse(currentUserMgr.isDeletableLastFullAdmin(
        ImmutableList.of(current, otherUser)));

    // Safe queries, there's an extra user admin, but it's only recovery
    assertTrue(currentUserMgr.isDeletableLastFullAdmin(
        ImmutableList.of(current, userAdmin, otherUser)));
    assertTrue(currentUserMgr.isDeletableLastFullAdmin(ImmutableList.of(current, userAdmin)));
    assertTrue(currentUserMgr.isDeletableLastFullAdmin(
        ImmutableList.of(current, userAdmin, internal)));
    // external admin is treated the same as user admin
    assertTrue(currentUserMgr.isDeletableLastFullAdmin(
        ImmutableList.of(current, userAdmin, external)));
    assertTrue(currentUserMgr.isDeletableLastFullAdmin(
        ImmutableList.of(current, userAdmin, internal, external)));

    // Unsafe queries, there's an extra user admin and admin, but all admin
    // privs would be erased, so deletion is not allowed.
    assertFalse(currentUserMgr.isDeletableLastFullAdmin(ImmutableList.of(current, overlapped)));
    assertFalse(currentUserMgr.isDeletableLastFullAdmin(ImmutableList.of(overlapped)));
  }

  @Test
  public void testGetUniqueRoles() {
    // default bootstrap user has all roles
    Set<UserRole> roles = Sets.newHashSet(UserRole.values());
    // The mutable set itself is returned from the stub. Each later remove or removeAll therefore
    // changes what getUniqueRoles sees without stubbing again. eq matches the global scope by
    // equals.
    doReturn(roles).when(currentUserMgr).getRoles(eq(AuthScope.global()));

    Set<UserRole> uniqueRoles = currentUserMgr.getUniqueRoles();
    // With every role present, only ROLE_ADMIN survives, so every other role is expected to be
    // covered by it.
    assertEquals(ImmutableSet.of(UserRole.ROLE_ADMIN), uniqueRoles);

    // remove administrator
    roles.remove(UserRole.ROLE_ADMIN);
    uniqueRoles = currentUserMgr.getUniqueRoles();
    // Once admin is gone, six roles remain. Roles such as auditor, configurator, operator, limited
    // and user are missing from this list, so they are expected to be covered by one of these six.
    assertEquals(ImmutableSet.of(
        UserRole.ROLE_BDR_ADMIN,
        UserRole.ROLE_CLUSTER_ADMIN,
        UserRole.ROLE_NAVIGATOR_ADMIN,
        UserRole.ROLE_USER_ADMIN,
        UserRole.ROLE_KEY_ADMIN,
        UserRole.ROLE_DASHBOARD_USER),
        uniqueRoles);

    // remove limited administrators
    roles.removeAll(ImmutableSet.of(
        UserRole.ROLE_BDR_ADMIN,
        UserRole.ROLE_NAVIGATOR_ADMIN,
        UserRole.ROLE_USER_ADMIN,
        UserRole.ROLE_KEY_ADMIN
        ));
    uniqueRoles = currentUserMgr.getUniqueRoles();
    // ROLE_AUDITOR reappears after the four limited admin roles are removed. One of them must have
    // been covering it.
    assertEquals(ImmutableSet.of(
        UserRole.ROLE_AUDITOR,
        UserRole.ROLE_CLUSTER_ADMIN,
        UserRole.ROLE_DASHBOARD_USER),
        uniqueRoles);

    // remove Cluster Admin
    roles.removeAll(ImmutableSet.of(UserRole.ROLE_CLUSTER_ADMIN));
    uniqueRoles = currentUserMgr.getUniqueRoles();
    // Removing cluster admin brings out ROLE_LIMITED_CLUSTER_ADMIN and ROLE_CLUSTER_CREATOR, which
    // it had been covering.
    assertEquals(ImmutableSet.of(
        UserRole.ROLE_AUDITOR,
        UserRole.ROLE_LIMITED_CLUSTER_ADMIN,
        UserRole.ROLE_DASHBOARD_USER,
        UserRole.ROLE_CLUSTER_CREATOR),
        uniqueRoles);

    // remove cluster configurator
    roles.removeAll(ImmutableSet.of(UserRole.ROLE_CONFIGURATOR));
    uniqueRoles = currentUserMgr.getUniqueRoles();
    // Removing ROLE_CONFIGURATOR leaves the result unchanged, because it was already covered by
    // roles still present.
    assertEquals(ImmutableSet.of(
        UserRole.ROLE_AUDITOR,
        UserRole.ROLE_LIMITED_CLUSTER_ADMIN,
        UserRole.ROLE_DASHBOARD_USER,
        UserRole.ROLE_CLUSTER_CREATOR),
        uniqueRoles);

    // remove cluster operator
    roles.removeAll(ImmutableSet.of(UserRole.ROLE_OPERATOR));
    uniqueRoles = currentUserMgr.getUniqueRoles();
    // Removing ROLE_OPERATOR also leaves the result unchanged, for the same reason.
    assertEquals(ImmutableSet.of(
        UserRole.ROLE_AUDITOR,
        UserRole.ROLE_LIMITED_CLUSTER_ADMIN,
        UserRole.ROLE_DASHBOARD_USER,
        UserRole.ROLE_CLUSTER_CREATOR),
        uniqueRoles);

    // remove limited user - nothing unique about limited user
    roles.removeAll(ImmutableSet.of(UserRole.ROLE_LIMITED));
    uniqueRoles = currentUserMgr.getUniqueRoles();
    // The same four roles as before remain after ROLE_LIMITED is removed. The order inside
    // ImmutableSet.of does not affect equality.
    assertEquals(ImmutableSet.of(
        UserRole.ROLE_AUDITOR,
        UserRole.ROLE_DASHBOARD_USER,
        UserRole.ROLE_CLUSTER_CREATOR,
        UserRole.ROLE_LIMITED_CLUSTER_ADMIN),
        uniqueRoles);

    // remove auditor - nothing unique about auditor
    roles.removeAll(ImmutableSet.of(UserRole.ROLE_AUDITOR));
    uniqueRoles = currentUserMgr.getUniqueRoles();
    assertEquals(ImmutableSet.of(
        UserRole.ROLE_DASHBOARD_USER,
        UserRole.ROLE_CLUSTER_CREATOR,
        UserRole.ROLE_LIMITED_CLUSTER_ADMIN),
        uniqueRoles);

    // remove dashboard user - nothing unique about dashboard user
    roles.removeAll(ImmutableSet.of(UserRole.ROLE_DASHBOARD_USER));
    uniqueRoles = currentUserMgr.getUniqueRoles();
    assertEquals(ImmutableSet.of(
        UserRole.ROLE_CLUSTER_CREATOR,
        UserRole.ROLE_LIMITED_CLUSTER_ADMIN),
        uniqueRoles);

    // remove cluster creator - nothing unique about cluster creator
    roles.removeAll(ImmutableSet.of(UserRole.ROLE_CLUSTER_CREATOR));
    uniqueRoles = currentUserMgr.getUniqueRoles();
    // Only ROLE_LIMITED_CLUSTER_ADMIN remains, covering ROLE_USER, which is still in the input.
    assertEquals(ImmutableSet.of(
        UserRole.ROLE_LIMITED_CLUSTER_ADMIN), // this is unique
        uniqueRoles);

    // remove limited cluster admin - now unique
    roles.removeAll(ImmutableSet.of(UserRole.ROLE_LIMITED_CLUSTER_ADMIN));
    uniqueRoles = currentUserMgr.getUniqueRoles();
    // With limited cluster admin gone, ROLE_USER is the only role left and is reported as unique.
    assertEquals(ImmutableSet.of(UserRole.ROLE_USER), uniqueRoles);

    // remove user - now no roles left
    roles.removeAll(ImmutableSet.of(UserRole.ROLE_USER));
    uniqueRoles = currentUserMgr.getUniqueRoles();
    // An empty role set yields an empty result, and ImmutableSet.of() equals any empty set.
    assertEquals(ImmutableSet.of(), uniqueRoles);
  }


  @Test
  public void testGetUniqueRoles_scoped() {
    // default bootstrap user has all roles
    Set<UserRole> roles = Sets.newHashSet(UserRole.values());
    // Only getRoles for CLUSTER_SCOPE is stubbed here, so getUniqueRoles(CLUSTER_SCOPE) is
    // expected to read its roles from that call.
    doReturn(roles).when(currentUserMgr).getRoles(eq(CLUSTER_SCOPE));

    Set<UserRole> uniqueRoles = currentUserMgr.getUniqueRoles(CLUSTER_SCOPE);
    // The scoped sequence expects the same reductions as the global test, step by step.
    assertEquals(ImmutableSet.of(UserRole.ROLE_ADMIN), uniqueRoles);

    // remove administrator
    roles.remove(UserRole.ROLE_ADMIN);
    uniqueRoles = currentUserMgr.getUniqueRoles(CLUSTER_SCOPE);
    assertEquals(ImmutableSet.of(
        UserRole.ROLE_BDR_ADMIN,
        UserRole.ROLE_CLUSTER_ADMIN,
        UserRole.ROLE_NAVIGATOR_ADMIN,
        UserRole.ROLE_USER_ADMIN,
        UserRole.ROLE_KEY_ADMIN,
        UserRole.ROLE_DASHBOARD_USER),
        uniqueRoles);

    // remove limited administrators
    roles.removeAll(ImmutableSet.of(
        UserRole.ROLE_BDR_ADMIN,
        UserRole.ROLE_NAVIGATOR_ADMIN,
        UserRole.ROLE_USER_ADMIN,
        UserRole.ROLE_KEY_ADMIN
        ));
    uniqueRoles = currentUserMgr.getUniqueRoles(CLUSTER_SCOPE);
    assertEquals(ImmutableSet.of(
        UserRole.ROLE_AUDITOR,
        UserRole.ROLE_CLUSTER_ADMIN,
        UserRole.ROLE_DASHBOARD_USER),
        uniqueRoles);

    // remove Cluster Admin
    roles.removeAll(ImmutableSet.of(UserRole.ROLE_CLUSTER_ADMIN));
    uniqueRoles = currentUserMgr.getUniqueRoles(CLUSTER_SCOPE);
    assertEquals(ImmutableSet.of(
        UserRole.ROLE_AUDITOR,
        UserRole.ROLE_LIMITED_CLUSTER_ADMIN,
        UserRole.ROLE_DASHBOARD_USER,
        UserRole.ROLE_CLUSTER_CREATOR),
        uniqueRoles);

    // remove cluster configurator
    roles.removeAll(ImmutableSet.of(UserRole.ROLE_CONFIGURATOR));
    uniqueRoles = currentUserMgr.getUniqueRoles(CLUSTER_SCOPE);
    assertEquals(ImmutableSet.of(
        UserRole.ROLE_AUDITOR,
        UserRole.ROLE_LIMITED_CLUSTER_ADMIN,
        UserRole.ROLE_DASHBOARD_USER,
        UserRole.ROLE_CLUSTER_CREATOR),
        uniqueRoles);

    // remove cluster operator
    roles.removeAll(ImmutableSet.of(UserRole.ROLE_OPERATOR));
    uniqueRoles = currentUserMgr.getUniqueRoles(CLUSTER_SCOPE);
    assertEquals(ImmutableSet.of(
        UserRole.ROLE_AUDITOR,
        UserRole.ROLE_LIMITED_CLUSTER_ADMIN,
        UserRole.ROLE_DASHBOARD_USER,
        UserRole.ROLE_CLUSTER_CREATOR),
        uniqueRoles);

    // remove limited user - nothing unique about limited user
    roles.removeAll(ImmutableSet.of(UserRole.ROLE_LIMITED));
    uniqueRoles = currentUserMgr.getUniqueRoles(CLUSTER_SCOPE);
    assertEquals(ImmutableSet.of(
        UserRole.ROLE_AUDITOR,
        UserRole.ROLE_DASHBOARD_USER,
        UserRole.ROLE_CLUSTER_CREATOR,
        UserRole.ROLE_LIMITED_CLUSTER_ADMIN),
        uniqueRoles);

    // remove auditor - nothing unique about auditor
    roles.removeAll(ImmutableSet.of(UserRole.ROLE_AUDITOR));
    uniqueRoles = currentUserMgr.getUniqueRoles(CLUSTER_SCOPE);
    assertEquals(ImmutableSet.of(
        UserRole.ROLE_DASHBOARD_USER,
        UserRole.ROLE_LIMITED_CLUSTER_ADMIN,
        UserRole.ROLE_CLUSTER_CREATOR),
        uniqueRoles);

    // remove dashboard user - now nothing unique about dashboard user
    roles.removeAll(ImmutableSet.of(UserRole.ROLE_DASHBOARD_USER));
    uniqueRoles = currentUserMgr.getUniqueRoles(CLUSTER_SCOPE);
    assertEquals(ImmutableSet.of(
        UserRole.ROLE_LIMITED_CLUSTER_ADMIN,
        UserRole.ROLE_CLUSTER_CREATOR),
        uniqueRoles);

    // remove cluster creator - nothing unique about cluster creator
    roles.removeAll(ImmutableSet.of(UserRole.ROLE_CLUSTER_CREATOR));
    uniqueRoles = currentUserMgr.getUniqueRoles(CLUSTER_SCOPE);
    assertEquals(ImmutableSet.of(
        UserRole.ROLE_LIMITED_CLUSTER_ADMIN),
        uniqueRoles);

    // remove user - limited cluster admin is still unique
    roles.removeAll(ImmutableSet.of(UserRole.ROLE_USER));
    // Unlike the global test, ROLE_USER is removed while ROLE_LIMITED_CLUSTER_ADMIN is still
    // present. The result stays the same, because ROLE_USER was covered.
    uniqueRoles = currentUserMgr.getUniqueRoles(CLUSTER_SCOPE);
    assertEquals(ImmutableSet.of(
        UserRole.ROLE_LIMITED_CLUSTER_ADMIN),
        uniqueRoles);
  }

  @Test
  public void testLastLoginTime() {
    // Uses the setup user's single login at epoch 0, so the expected value is new Instant(0).
    Instant lastLogin = currentUserMgr.getLastLoginTime();
    assertEquals(new Instant(0), lastLogin);
  }

  @Test
  public void testFilter_global() {
    // Overriding toString only makes failure messages readable. The scope function below matches
    // objects by identity, not by equality.
    final Object obj1 = new Object() {
      @Override
      public String toString() {
        return "OBJ_1";
      }
    };
    final Object obj2 = new Object() {
      @Override
      public String toString() {
        return "OBJ_2";
      }
    };

    ArrayList<Object> unFilteredList = Lists.<Object>newArrayList(obj1, obj2);
    // A function that maps obj1 to CLUSTER_SCOPE and obj2 to CLUSTER_SCOPE_2
    Function<Object, AuthScope> fun = new Function<Object, AuthScope>() {
      @Override
      public AuthScope apply(Object input) {
        if (input == obj1) {
          return CLUSTER_SCOPE;
        }

        if (input == obj2) {
          return CLUSTER_SCOPE_2;
        }

        // Any object other than the two known ones throws, so the test fails if filter applies the
        // function to an unexpected value.
        throw new IllegalArgumentException();
      }
    };

    // Global user should see all objects
    ImmutableList<Object> filter = invokeFilter(AuthScope.global(), unFilteredList, fun);
    // Equal size plus containsAll shows that nothing was dropped, for this list of two distinct
    // objects. Order is not checked.
    assertEquals(unFilteredList.size(), filter.size());
    assertTrue(unFilteredList.containsAll(filter));
  }

  @Test
  public void testFilter_scoped() {
    final Object obj1 = new Object() {
      @Override
      public String toString() {
        return "OBJ_1";
      }
    };
    final Object obj2 = new Object() {
      @Override
      public String toString() {
        return "OBJ_2";
      }
    };

    ArrayList<Object> unFilteredList = Lists.<Object>newArrayList(obj1, obj2);
    // A function that maps obj1 to CLUSTER_SCOPE and obj2 to CLUSTER_SCOPE_2
    Function<Object, AuthScope> fun = new Function<Object, AuthScope>() {
      @Override
      public AuthScope apply(Object input) {
        if (input == obj1) {
          return CLUSTER_SCOPE;
        }

        if (input == obj2) {
          return CLUSTER_SCOPE_2;
        }

        throw new IllegalArgumentException();
      }
    };

    // A user holding ROLE_ADMIN only in cluster_1 must keep obj1, which maps to CLUSTER_SCOPE, and
    // drop obj2, which maps to CLUSTER_SCOPE_2.
    ImmutableList<Object> filter = invokeFilter(CLUSTER_SCOPE, unFilteredList, fun);
    assertEquals(1, filter.size());
    // getOnlyElement throws unless exactly one element is present, so this also rechecks the size.
    assertEquals(obj1, Iterables.getOnlyElement(filter));
  }
  private ImmutableList<Object> invokeFilter(AuthScope scope,
      ArrayList<Object> unFilteredList, Function<Object, AuthScope> fun) {
    // Restubs the existing spy rather than creating a new one. The user holds ROLE_ADMIN only in
    // the given scope, and the later doReturn replaces the stubs from setup.
    CMFUser user = CMFUser.newBuilder().setUsername("test-user")
        .setPasswordHash("0xdeadbeef").setSalt(-1L)
        .setAuthorities(Collections.singletonMap(scope,
            createAuthoritySet(UserRole.ROLE_ADMIN.auth)))
        .setRoles(Collections.singletonMap(scope,
            ImmutableSet.of(UserRole.ROLE_ADMIN)))
        .setLastNLogins(ImmutableList.of(new Instant(0L))).build();
    doReturn(user).when(currentUserMgr).getCurrentUser();
    doReturn(true).when(currentUserMgr).isAuthenticated();
    // filter is asked to keep objects whose scope, given by fun, grants the user ROLE_ADMIN.
    ImmutableList<Object> filter = currentUserMgr.filter(unFilteredList, fun, "ROLE_ADMIN");
    return filter;
  }

  private void newScopedCmfUser() {
    // A fresh spy, so stubs from an earlier fixture do not carry over.
    currentUserMgr = spy(new CurrentUserManagerImpl());
    // Only cluster_1 carries the admin authorities. The global scope is present with an empty set
    // rather than being left out.
    Map<AuthScope, ? extends Set<GrantedAuthority>> authorities =
        ImmutableMap.of(
            CLUSTER_SCOPE,
            createAuthoritySet(UserRole.ROLE_ADMIN.auth),
            AuthScope.global(),
            ImmutableSet.of());

    // Role entries mirror the authority map: ROLE_ADMIN in cluster_1 and an empty set in the
    // global scope.
    Map<AuthScope, ? extends Set<UserRole>> roles =
        ImmutableMap.of(
            CLUSTER_SCOPE,
            ImmutableSet.of(UserRole.ROLE_ADMIN),
            AuthScope.global(),
            ImmutableSet.of());

    CMFUser user = CMFUser.newBuilder()
        .setUsername("test-user-scoped")
        .setPasswordHash("0xdeadbeef")
        .setSalt(-1L)
        .setAuthorities(authorities)
        .setRoles(roles)
        .setLastNLogins(ImmutableList.of(new Instant(0L)))
        .build();

    doReturn(user).when(currentUserMgr).getCurrentUser();
    doReturn(true).when(currentUserMgr).isAuthenticated();
  }

  @Test
  public void testHasAuthoritiesAnyScope() {
    Runnable test = new Runnable() {
      @Override
      public void run() {
        // Every name in the set must be held, so the check is all-of. For the scoped user,
        // authorities held only in cluster_1 count.
        assertTrue(currentUserMgr.hasAuthoritiesAnyScope(ImmutableSet.of("ROLE_ADMIN")));
        assertTrue(currentUserMgr.hasAuthoritiesAnyScope(ImmutableSet.of("AUTH_DECOMMISSION_HOST")));
        assertTrue(currentUserMgr.hasAuthoritiesAnyScope(ImmutableSet.of("ROLE_USER")));
        assertTrue(currentUserMgr.hasAuthoritiesAnyScope(ImmutableSet.of("ROLE_ADMIN", "AUTH_DECOMMISSION_HOST")));
        assertTrue(currentUserMgr.hasAuthoritiesAnyScope(ImmutableSet.of("ROLE_ADMIN", "ROLE_USER")));

        // Unlike hasAnyAuthority, adding "foo" and "bar" next to ROLE_ADMIN makes the result
        // false, because every name must be held.
        assertFalse(currentUserMgr.hasAuthoritiesAnyScope(ImmutableSet.of("ROLE_ADMIN", "foo", "bar")));
        assertFalse(currentUserMgr.hasAuthoritiesAnyScope(ImmutableSet.of("foo", "bar", "baz")));
      }
    };

    // first, run as non-global user, then switch to global user
    newScopedCmfUser();
    test.run();
    setupGlobalScopedUser();
    test.run();
  }
}
