/*
 * Tests the DAO for external user mappings, each a named LDAP or SAML_SCRIPT entry tied to a set
 * of auth role references. Both DAOs are proxies built over BaseTest's shared data provider and
 * current user manager. Setup must create the built-in auth roles before the two seed mappings,
 * because createMappingList looks up their UUIDs through authRoleManagerDao. Tests set the acting
 * user first through setCurrentUser, and checkForAdmins passes or throws by that user's role. Seed
 * data is created once per class, so changes one test makes stay visible to tests run later.
 */
package com.wellerix.api.dao.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.api.dao.AuthRoleManagerDao;
import com.wellerix.api.dao.ExternalUserMappingManagerDao;
import com.wellerix.api.model.ApiAuthRole;
import com.wellerix.api.model.ApiAuthRoleList;
import com.wellerix.api.model.ApiAuthRoleRef;
import com.wellerix.api.model.ApiExternalUserMapping;
import com.wellerix.api.model.ApiExternalUserMappingList;
import com.wellerix.api.model.ApiExternalUserMappingType;
import com.wellerix.cmf.user.UserRole;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.junit.BeforeClass;
import org.junit.Test;

public class ExternalUserMappingDaoTest extends BaseTest {
  private static ExternalUserMappingManagerDao eUserManagerDao;
  private static AuthRoleManagerDao authRoleManagerDao;
  /**
   * Names of the two seed mappings, compared by testList against what the DAO lists.
   */
  private static Set<String> NAMES = ImmutableSet.of(
      "ldap_group_admins", "saml_1");

  @BeforeClass
  public static void externalUserMappingManagerDaoSetup() {
    // Both DAOs must be assigned before createMappingList runs, since getBaseRoleUuid reads the
    // static authRoleManagerDao.
    ScmDAOFactory.getSingleton().initialize(sdp);
    eUserManagerDao = (ExternalUserMappingManagerDao) new ExternalUserMappingManagerDaoImpl(
        ScmDAOFactory.getSingleton(), currentUserMgr).createProxy(sdp);
    authRoleManagerDao = (AuthRoleManagerDao) new AuthRoleManagerDaoImpl(
        ScmDAOFactory.getSingleton(), currentUserMgr).createProxy(sdp);
    // Without the built-in roles, getBaseRoleUuid finds no match and the seed mappings get role
    // references with a null UUID.
    authRoleManagerDao.createBuiltInAuthRoles();
    eUserManagerDao.createExternalUserMappings(createMappingList());
  }

  public static ApiExternalUserMappingList createMappingList() {
    ApiExternalUserMappingList list = new ApiExternalUserMappingList();

    ApiAuthRoleRef adminRole = new ApiAuthRoleRef();
    // ldap_group_admins gets the admin role and saml_1 the configurator role; testList checks
    // these pairings by role name.
    adminRole.setUuid(getBaseRoleUuid(UserRole.ROLE_ADMIN));

    ApiAuthRoleRef confRole = new ApiAuthRoleRef();
    confRole.setUuid(getBaseRoleUuid(UserRole.ROLE_CONFIGURATOR));

    ApiExternalUserMapping ext1 = new ApiExternalUserMapping();
    ext1.setName("ldap_group_admins");
    ext1.setType(ApiExternalUserMappingType.LDAP);
    Set<ApiAuthRoleRef> adminRefs = Sets.newHashSet();
    adminRefs.add(adminRole);
    ext1.setAuthRoles(adminRefs);
    list.add(ext1);

    ApiExternalUserMapping ext2 = new ApiExternalUserMapping();
    ext2.setName("saml_1");
    ext2.setType(ApiExternalUserMappingType.SAML_SCRIPT);
    Set<ApiAuthRoleRef> confRefs = Sets.newHashSet();
    confRefs.add(confRole);
    ext2.setAuthRoles(confRefs);
    list.add(ext2);

    return list;
  }

  private Set<String> extractNames(ApiExternalUserMappingList list) {
    Set<String> names = Sets.newHashSet();
    for (ApiExternalUserMapping ext : list.getExternalUserMappings()) {
      names.add(ext.getName());
    }
    return names;
  }

  private static String getBaseRoleUuid(UserRole role) {
    // Passing null lists every auth role. The first non-custom role whose display name appears
    // inside the translated label of the requested role is returned; null when none matches.
    ApiAuthRoleList createdBuiltIns = authRoleManagerDao.listAuthRoles(null);
    for (ApiAuthRole a : createdBuiltIns.getAuthRoles()) {
      if (!a.getIsCustom() && I18n.t(role.getLabel()).contains(a.getDisplayName())) {
        return a.getUuid();
      }
    }
    return null;
  }

  private void setCurrentUser(String userName, UserRole role) {
    // currentUserMgr is the instance the proxied DAOs were built with, so later DAO calls run as
    // this user and role.
    currentUserMgr.setUsername(userName);
    currentUserMgr.setUserRole(role);
  }

  /* User tests */
  @Test
  public void testList() throws IOException {
    setCurrentUser("admin", UserRole.ROLE_ADMIN);
    ApiExternalUserMappingList eList = eUserManagerDao.listExternalUserMappings(null);

    // Compared as sets, so order is ignored but any extra or missing name fails.
    assertEquals("Read unexpected users", NAMES, extractNames(eList));
    for (ApiExternalUserMapping e : eList.getExternalUserMappings()) {
      assertNotNull(e.getName());
      assertNotNull(e.getType());
      assertNotNull(e.getUuid());

      assertNotNull(e.getAuthRoles());
      assertFalse(e.getAuthRoles().isEmpty());
      assertEquals("Unexpected number of roles", 1, e.getAuthRoles().size());
      // Each seed mapping has exactly one role, so the first set element is that role, whose name
      // must equal the UserRole enum name.
      ApiAuthRoleRef role = e.getAuthRoles().stream().findFirst().orElse(null);
      assertNotNull("Got empty roles", role);
      if (StringUtils.equals(e.getName(), "ldap_group_admins")) {
        assertEquals("Unexpected role", UserRole.ROLE_ADMIN.name(), role.getName());
      } else if (StringUtils.equals(e.getName(), "saml_1")) {
        assertEquals("Unexpected role", UserRole.ROLE_CONFIGURATOR.name(), role.getName());
      } else {
        throw new AssertionError("Invalid external user mapping name: " + e.getName());
      }
    }
  }

  private ApiExternalUserMapping updateExternalUserMapping(String uuid, String newName,
      ApiExternalUserMappingType type) {
    // Only name, UUID and type are set; no auth roles are sent, and the UUID goes both as argument
    // and in the body.
    ApiExternalUserMapping ext = new ApiExternalUserMapping();
    ext.setName(newName);
    ext.setUuid(uuid);
    ext.setType(type);
    return eUserManagerDao.updateExternalUserMapping(uuid, ext);
  }

  @Test
  public void testUpdate() {
    setCurrentUser("moe", UserRole.ROLE_ADMIN);
    ApiExternalUserMappingList list = eUserManagerDao.listExternalUserMappings(null);
    // Takes whichever mapping is listed first; only the new name and the kept type and UUID are
    // checked.
    ApiExternalUserMapping ext = list.getExternalUserMappings().get(0);
    ApiExternalUserMapping updated = updateExternalUserMapping(ext.getUuid(),
        "newname", ext.getType());
    assertNotNull(updated);
    assertEquals(updated.getName(), "newname");
    assertEquals(updated.getType(), ext.getType());
    assertEquals(updated.getUuid(), ext.getUuid());
  }

  @Test
  public void testDelete() {
    setCurrentUser("moe", UserRole.ROLE_ADMIN);
    // Deleting a mapping made here leaves the two seed mappings untouched.
    String name = "ldap_group_admins_to_delete";
    ApiExternalUserMappingType type = ApiExternalUserMappingType.LDAP;
    ApiExternalUserMappingList list = new ApiExternalUserMappingList();
    ApiExternalUserMapping ext1 = new ApiExternalUserMapping();
    ext1.setName(name);
    ext1.setType(type);
    list.add(ext1);
    eUserManagerDao.createExternalUserMappings(list);
    ApiExternalUserMappingList retrieved = eUserManagerDao.listExternalUserMappings(null);
    // The DAO assigns the UUID, so it is found by name in a fresh listing; with no match toDelete
    // stays null.
    String toDelete = null;
    for (ApiExternalUserMapping ret : retrieved.getExternalUserMappings()) {
      if (ret.getName().equals(name)) {
        toDelete = ret.getUuid();
      }
    }

    ApiExternalUserMapping deleted = eUserManagerDao.deleteExternalUserMapping(toDelete);
    assertNotNull(deleted);
    assertEquals(deleted.getUuid(), toDelete);
    assertEquals(deleted.getName(), name);
    assertEquals(deleted.getType(), type);
    // Created with no roles, so the deleted copy must report an empty role set.
    assertTrue(deleted.getAuthRoles().isEmpty());
  }

  @Test
  public void testCheckAdmins() {
    setCurrentUser("adam", UserRole.ROLE_OPERATOR);
    // assertTrue(false) fails the test if checkForAdmins returns normally; an operator must get
    // SecurityException.
    try {
      eUserManagerDao.checkForAdmins();
      assertTrue(false);
    } catch (SecurityException e) {
      // Expected
    }

    // ROLE_ADMIN and ROLE_USER_ADMIN pass the check, while plain ROLE_USER is refused like the
    // operator.
    setCurrentUser("moe", UserRole.ROLE_ADMIN);
    eUserManagerDao.checkForAdmins();
    setCurrentUser("larry", UserRole.ROLE_USER_ADMIN);
    eUserManagerDao.checkForAdmins();
    setCurrentUser("harry", UserRole.ROLE_USER);
    try {
      eUserManagerDao.checkForAdmins();
      assertTrue(false);
    } catch (SecurityException e) {
      // Expected
    }
  }
}
