/*
 * Exercises the auth-role DAO against a test database through static state shared by every test. A
 * one-time class setup builds the DAO proxy, creates the built-in roles and a cluster named
 * cluster1, then adds two custom roles scoped to that cluster, based on ROLE_USER and
 * ROLE_CLUSTER_ADMIN. Several tests switch the current user on the shared currentUserMgr before
 * calling the DAO, and tests that set no user run as whichever user was set last. Custom roles are
 * located by matching their base role's display name against the translated label of a UserRole.
 */
package com.wellerix.api.dao.impl;

import com.wellerix.api.DataView;
import com.wellerix.api.dao.AuthRoleManagerDao;
import com.wellerix.api.model.ApiAuthRole;
import com.wellerix.api.model.ApiAuthRoleList;
import com.wellerix.api.model.ApiAuthRoleMetadataList;
import com.wellerix.api.model.ApiAuthRoleRef;
import com.wellerix.api.model.ApiClusterRef;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.user.UserRole;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class AuthRoleManagerDaoTest extends BaseTest {

  /**
   * DAO proxy used by all tests; built once in the class setup.
   */
  private static AuthRoleManagerDao dao;

  /**
   * Expected distinct display names; testListAuthRoles compares only the size of this set with the
   * listed roles' name set.
   */
  private static Set<String> allNames = ImmutableSet.of("guest", "cluster admin",
      "ROLE_ADMIN", "ROLE_CLUSTER_ADMIN",
      "ROLE_OPERATOR", "ROLE_KEY_ADMIN",
      "ROLE_LIMITED_OPERATOR", "ROLE_NAVIGATOR_ADMIN",
      "ROLE_BDR_ADMIN", "ROLE_CONFIGURATOR",
      "ROLE_USER_ADMIN", "ROLE_USER",
      "ROLE_AUDITOR", "ROLE_DASHBOARD_USER",
      "ROLE_CLUSTER_CREATOR", "ROLE_LIMITED_CLUSTER_ADMIN");

  /**
   * Holds the result of the latest listAuthRoles call made by getBaseRoleUuid; each call
   * overwrites it.
   */
  private static ApiAuthRoleList createdBuiltIns;

  @BeforeClass
  public static void authRoleManagerDaoSetup() {
    // The factory must be initialized before the DAO implementation is built from it.
    ScmDAOFactory.getSingleton().initialize(sdp);
    dao = (AuthRoleManagerDao) new AuthRoleManagerDaoImpl(ScmDAOFactory.getSingleton(), currentUserMgr).createProxy(sdp);
    // Built-in roles must exist before createCustomRole runs, because it looks up their UUIDs to
    // use as base roles.
    dao.createBuiltInAuthRoles();
    // cluster1 must exist before the custom roles reference it by name.
    TestUtils.createCluster(emf, sdp, "cluster1", 5L);
    ApiAuthRoleList list = new ApiAuthRoleList();
    List<ApiAuthRole> aRoles = Lists.newArrayList();
    createCustomRole(aRoles, UserRole.ROLE_USER);
    createCustomRole(aRoles, UserRole.ROLE_CLUSTER_ADMIN);
    list = new ApiAuthRoleList(aRoles);
    dao.createAuthRoles(list, false);
  }

  /**
   * Collects display names into a set, so roles that share a display name are counted once.
   */
  private Set<String> extractNames(ApiAuthRoleList list) {
    Set<String> names = Sets.newHashSet();
    for(ApiAuthRole a : list.getAuthRoles()) {
      names.add(a.getDisplayName());
    }
    return names;
  }

  /**
   * Sets both the name and the role on the shared user manager, which the DAO consults when it
   * applies permissions.
   */
  private static void setCurrentUser(String userName, UserRole role) {
    currentUserMgr.setUsername(userName);
    currentUserMgr.setUserRole(role);
  }

  /**
   * Re-lists all roles and returns the UUID of the first built-in role whose display name is
   * contained in the translated label of the given role, or null if none matches; it also asserts
   * that this role's name parses back to the same UserRole constant.
   */
  private static String getBaseRoleUuid(UserRole role) {
    createdBuiltIns = dao.listAuthRoles(null);
    for (ApiAuthRole a : createdBuiltIns.getAuthRoles()) {
      if (!a.getIsCustom() && I18n.t(role.getLabel()).contains(a.getDisplayName())) {
        //check name and label
        Assert.assertEquals(role, UserRole.valueOf(a.getName()));
        return a.getUuid();
      }
    }
    return null;
  }

  /**
   * Builds an unsaved custom role on the built-in role for backingRole, scoped to cluster1, and
   * appends it to aRoles; the caller must pass the list to createAuthRoles.
   */
  private static void createCustomRole(List<ApiAuthRole> aRoles, UserRole backingRole) {
    ApiAuthRole role = new ApiAuthRole();
    ApiAuthRoleRef ref = new ApiAuthRoleRef();
    ref.setUuid(getBaseRoleUuid(backingRole));
    role.setBaseRole(ref);
    role.setDisplayName(null); // even if we set a name,  name will always have base role name plus
                               // resource name
    role.setIsCustom(true);
    role.setClusters(Sets.newHashSet(new ApiClusterRef("cluster1")));
    aRoles.add(role);
  }

  /**
   * Picks the UUID of a custom role whose base role display name equals the translated label (the
   * last match wins, since the loop does not stop), then updates it with a body that sets only the
   * base role reference.
   */
  private ApiAuthRole updateAuthRole(UserRole base) {
    ApiAuthRole role = new ApiAuthRole();
    ApiAuthRoleList list = dao.listAuthRoles(null);
    String uuid = null;
    for(ApiAuthRole r : list.getAuthRoles()) {
      // This compares the base role's display name with the translated label by value.
      if(r.getIsCustom() && I18n.t(base.getLabel()).equals(r.getBaseRole().getDisplayName())) {
        uuid = r.getUuid();
      }
    }
    ApiAuthRoleRef ref = new ApiAuthRoleRef();
    ref.setUuid(getBaseRoleUuid(base));
    role.setBaseRole(ref);
    return dao.updateAuthRole(uuid, role);
  }


  @Test
  public void testListAuthRoles() throws IOException {
    ApiAuthRoleList list = dao.listAuthRoles(null);
    Assert.assertEquals(extractNames(list).size(), allNames.size());
    for(ApiAuthRole r: list.getAuthRoles()) {
      // Built-in roles carry no base role, so each listed role must be custom or have a null base
      // role.
      Assert.assertTrue(r.getIsCustom() || r.getBaseRole() == null);
    }
  }

  @Test
  public void testListAuthRoleMetadata() {
    setCurrentUser("admin", UserRole.ROLE_ADMIN);
    ApiAuthRoleMetadataList list = dao.listAuthRoleMetadata(DataView.SUMMARY);
    // An admin sees metadata for every UserRole value, a user admin for one fewer, and read-only
    // and cluster admin users see none.
    Assert.assertEquals(list.size(), UserRole.values().size());

    //User admin
    setCurrentUser("useradmin", UserRole.ROLE_USER_ADMIN);
    list = dao.listAuthRoleMetadata(DataView.SUMMARY);
    Assert.assertEquals(list.size(), UserRole.values().size() - 1);

    //Guest user
    setCurrentUser("guest", UserRole.ROLE_USER);
    list = dao.listAuthRoleMetadata(DataView.SUMMARY);
    Assert.assertEquals(list.size(), 0);

    //Cluster admin
    setCurrentUser("cadmin", UserRole.ROLE_CLUSTER_ADMIN);
    list = dao.listAuthRoleMetadata(DataView.SUMMARY);
    Assert.assertEquals(list.size(), 0);
  }


  @Test
  public void testUpdateAuthRole() {
    setCurrentUser("useradmin", UserRole.ROLE_USER_ADMIN);
    ApiAuthRole a = updateAuthRole(UserRole.ROLE_USER);
    Assert.assertNotNull(a.getDisplayName());

    Assert.assertTrue(a.getDisplayName().contains("Read-Only"));
    Assert.assertEquals(a.getBaseRole().getDisplayName(), "Read-Only");
    // Custom role names join the base role name and the cluster name with a comma, for example
    // ROLE_USER,cluster1.
    Assert.assertEquals(a.getName(), "ROLE_USER,cluster1");
    Assert.assertEquals(a.getBaseRole().getName(), "ROLE_USER");

    setCurrentUser("admin", UserRole.ROLE_ADMIN);
    ApiAuthRole r = updateAuthRole(UserRole.ROLE_CLUSTER_ADMIN);
    Assert.assertNotNull(r.getDisplayName());
    Assert.assertTrue(r.getDisplayName().contains("Cluster Administrator"));
    Assert.assertEquals(r.getBaseRole().getDisplayName(), "Cluster Administrator");
    Assert.assertEquals(r.getName(), "ROLE_CLUSTER_ADMIN,cluster1");
    Assert.assertEquals(r.getBaseRole().getName(), "ROLE_CLUSTER_ADMIN");

  }

  @Test
  public void checkDupTest() {
    List<ApiAuthRole> aRoles = Lists.newArrayList();
    UserRole base = UserRole.ROLE_LIMITED;
    createCustomRole(aRoles, base);
    ApiAuthRoleList list = new ApiAuthRoleList(aRoles);
    // Submitting the same list a second time may throw IllegalArgumentException, which the test
    // accepts.
    dao.createAuthRoles(list, false);
    //create same custom role again
    try {
      dao.createAuthRoles(list, false);
    }catch (IllegalArgumentException e) {
    }
  }

  @Test
  public void testDeleteAuthRole() {
    List<ApiAuthRole> aRoles = Lists.newArrayList();
    UserRole base = UserRole.ROLE_CONFIGURATOR;
    createCustomRole(aRoles, base);
    ApiAuthRoleList deletelist = new ApiAuthRoleList(aRoles);
    dao.createAuthRoles(deletelist, false);
    ApiAuthRoleList list1 = dao.listAuthRoles(null);
    String uuid = null;
    // Takes the first custom role whose base role display name equals the translated
    // ROLE_CONFIGURATOR label.
    for(ApiAuthRole r : list1.getAuthRoles()) {
      if(r.getIsCustom() && I18n.t(base.getLabel()).equals(r.getBaseRole().getDisplayName())) {
        uuid = r.getUuid();
        break;
      }
    }
    dao.deleteAuthRole(uuid);
    // After deletion, getAuthRole must throw IllegalArgumentException; reaching assertTrue(false)
    // fails the test.
    try {
      Assert.assertNull(dao.getAuthRole(uuid));
      Assert.assertTrue(false);
    } catch (IllegalArgumentException e) {
    }
  }

  @Test
  public void testDeleteLastAdmin() {
    ApiAuthRoleList list = dao.listAuthRoles(null);
    String uuid = null;
    for(ApiAuthRole r : list.getAuthRoles()) {
      // Finds the built-in admin role by exact display name match.
      if(!r.getIsCustom() && I18n.t(UserRole.ROLE_ADMIN.getLabel()).equals(r.getDisplayName())) {
        uuid = r.getUuid();
        break;
      }
    }
    ApiAuthRole info = new ApiAuthRole();
    info.setUuid(uuid);
    // An empty user set would leave the admin role with no users, and the update must be rejected
    // with IllegalArgumentException.
    info.setUsers(Sets.newHashSet());
    try {
      dao.updateAuthRole(uuid, info);
      Assert.assertTrue(false);
    } catch (IllegalArgumentException e) {
    }
  }

  @Test
  public void testCheckAdmins() {
    // checkForAdmins passes for ROLE_ADMIN and ROLE_USER_ADMIN and throws SecurityException for
    // ROLE_OPERATOR and ROLE_USER.
    setCurrentUser("adam", UserRole.ROLE_OPERATOR);
    try {
      dao.checkForAdmins();
      Assert.assertTrue(false);
    } catch (SecurityException e) {
    }

    setCurrentUser("moe", UserRole.ROLE_ADMIN);
    dao.checkForAdmins();
    setCurrentUser("larry", UserRole.ROLE_USER_ADMIN);
    dao.checkForAdmins();
    setCurrentUser("harry", UserRole.ROLE_USER);
    try {
      dao.checkForAdmins();
      Assert.assertTrue(false);
    } catch (SecurityException e) {
    }

  }
}
