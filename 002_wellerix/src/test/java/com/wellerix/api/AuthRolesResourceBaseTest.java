/*
 * Tests an auth-role REST resource through a proxy that each subclass supplies. Setup creates the
 * built-in roles and a cluster named "testCluster" in one transaction, then reads every role back
 * to capture the UUIDs of the cluster-admin and read-only roles. createAuthRole builds
 * cluster-scoped roles on those base UUIDs, and the tests read, update and delete them. The tests
 * expect BadRequestException for unknown UUIDs and base roles.
 */
package com.wellerix.api;

import com.wellerix.api.model.ApiAuthRole;
import com.wellerix.api.model.ApiAuthRoleList;
import com.wellerix.api.model.ApiAuthRoleRef;
import com.wellerix.api.model.ApiClusterRef;
import com.wellerix.api.v1.ClustersResource;
import com.wellerix.api.v30.AuthRolesResourceV30;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.user.UserRole;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.Sets;

import java.util.Set;

import javax.ws.rs.BadRequestException;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public abstract class AuthRolesResourceBaseTest extends ApiBaseTest {
  /**
   * Counter behind each created role's name suffix and its choice of base role; under JUnit 4 each
   * test instance starts it at 0.
   */
  private long authRoleId = 0;
  private String adminUuid;
  private String userUuid;

  protected ClustersResource clustersResource;

  protected abstract AuthRolesResourceV30 getProxy();

  @Before
  public void init() {
    CmfEntityManager em = new CmfEntityManager(emf);
    try {
      em.begin();
      em.createBuiltInAuthRoles();

      DbCluster cluster = new DbCluster("testCluster", 5L);
      em.persistCluster(cluster);
      em.commit();
    } catch (Exception ex) {
      // On any exception the transaction is rolled back and the exception is not rethrown; close
      // runs in every case.
      em.rollback();
    } finally {
      em.close();
    }

    ApiAuthRoleList list = getProxy().readAuthRoles(null);
    for (ApiAuthRole role : list.getAuthRoles()) {
      // Roles are matched by translated display label; if no label matches, the matching UUID
      // field stays null.
      if (role.getDisplayName().equals(I18n.t(UserRole.valueOf("ROLE_CLUSTER_ADMIN").getLabel())))
        adminUuid = role.getUuid();
      else if (role.getDisplayName().equals(I18n.t(UserRole.valueOf("ROLE_USER").getLabel())))
        userUuid = role.getUuid();
    }
  }

  private ApiAuthRole createAuthRole() {

    ApiAuthRole info = new ApiAuthRole();
    // Post-increment, so the first call uses id 0 ("authRole-0", admin base) and the next uses id
    // 1 ("authRole-1", read-only base).
    long id = authRoleId++;
    info.setDisplayName("authRole-" + id);    
    //Create clusters scoped auth role
    ApiAuthRoleRef ref = new ApiAuthRoleRef();
    if (id % 2 == 0) {
      ref.setUuid(adminUuid);
      ref.setDisplayName("Cluster Administrator");
    } else {
      ref.setUuid(userUuid);
      ref.setDisplayName("Read-Only User");
    }
    info.setBaseRole(ref);
    // Refers to the cluster persisted in init, so the create depends on that commit having
    // succeeded.
    info.setClusters(Sets.newHashSet(new ApiClusterRef("testCluster")));

    ApiAuthRoleList list = new ApiAuthRoleList();
    list.getAuthRoles().add(info);
    list = getProxy().createAuthRoles(list);
    // The server returns the created role with its assigned UUID, which later reads use.
    Assert.assertEquals(1, list.getAuthRoles().size());
    return list.getAuthRoles().get(0);
  }

  private ApiAuthRole flipAdminRole(ApiAuthRole aRole) {
    // Only an admin base is switched to read-only; any other base is sent unchanged, and the
    // update still runs.
    if (aRole.getBaseRole().getDisplayName().contains(I18n.t(UserRole.ROLE_CLUSTER_ADMIN.getLabel())))
      aRole.setBaseRole(new ApiAuthRoleRef(userUuid, UserRole.ROLE_USER.name()));
    return getProxy().updateAuthRole(aRole.getUuid(), aRole);
  }

  /**
   * Base role and cluster set are compared with equals, not field by field.
   */
  private void match(ApiAuthRole expected, ApiAuthRole actual) {
    Assert.assertEquals(expected.getDisplayName(), actual.getDisplayName());
    Assert.assertEquals(expected.getUuid(), actual.getUuid());
    Assert.assertEquals(expected.getBaseRole(), actual.getBaseRole());
    Assert.assertEquals(expected.getClusters(), actual.getClusters());
    Assert.assertEquals(expected.getIsCustom(), actual.getIsCustom());
    Assert.assertEquals(expected.getExternalUserMappings(),
        actual.getExternalUserMappings());
    Assert.assertEquals(expected.getUsers(), actual.getUsers());
  }

  @Test
  public void testAuthRoleOps() {
    ApiAuthRole newRole = createAuthRole();
    boolean isAdmin = newRole.getBaseRole().getDisplayName().contains(
        I18n.t(UserRole.ROLE_CLUSTER_ADMIN.getLabel()));
    // Check read
    ApiAuthRole retrieved = getProxy().readAuthRole(newRole.getUuid());
    match(newRole, retrieved);

    // update base role
    retrieved = flipAdminRole(retrieved);
    // The first role a test instance creates has id 0 and an admin base, so isAdmin is true and
    // the admin label must be gone after the flip.
    Assert.assertEquals(isAdmin, !retrieved.getBaseRole().getDisplayName().contains(
        I18n.t(UserRole.ROLE_CLUSTER_ADMIN.getLabel())));

    // try an illegal base role
    ApiAuthRoleRef oldBase = retrieved.getBaseRole();
    // A base-role reference with an unknown UUID must be rejected; the catch restores the old base
    // locally so later updates send a valid one.
    retrieved.setBaseRole(new ApiAuthRoleRef("random", "random"));
    try {
      retrieved = getProxy().updateAuthRole(retrieved.getUuid(), retrieved);
      Assert.fail("AuthRole should not be accepted");
    } catch (BadRequestException e) {
      // reset base role
      retrieved.setBaseRole(oldBase);
    }

    // update cluster scope
    Set<ApiClusterRef> newClus = Sets.newHashSet();
    // An empty set clears the cluster scope.
    retrieved.setClusters(newClus);
    retrieved = getProxy().updateAuthRole(retrieved.getUuid(), retrieved);
    Assert.assertTrue(retrieved.getClusters().isEmpty());

    // delete auth role
    ApiAuthRole deleted = getProxy().deleteAuthRole(retrieved.getUuid());
    // Delete returns the removed role, which must match the last updated state.
    match(retrieved, deleted);
    try {
      getProxy().readAuthRole(deleted.getUuid());
      Assert.fail("Auth role should not exist.");
    } catch (BadRequestException e) {
    }
  }

  @Test
  public void testListAuthRoles() {
    ApiAuthRoleList list = getProxy().readAuthRoles(DataView.SUMMARY);
    // Expects exactly one entry per UserRole value, so no custom role may exist when this runs.
    Assert.assertEquals(UserRole.values().size(), list.getAuthRoles().size());
  }

  @Test(expected = BadRequestException.class)
  public void testGetInvalidAuthRole() {
    getProxy().readAuthRole("invalidUuid");
  }

  @Test(expected = BadRequestException.class)
  public void testUpdateInvalidAuthRole() {
    getProxy().updateAuthRole("invalid", new ApiAuthRole());
  }

  @Test(expected = BadRequestException.class)
  public void testDeleteInvalidAuthRole() {
    getProxy().deleteAuthRole("invalid");
  }
  
  @Test
  public void createByName() {
    // Makes the mocked current user a full admin before creating.
    currentUserMgr.setUserRole(UserRole.ROLE_ADMIN);

    // create Role by name
    ApiAuthRole a = new ApiAuthRole();
    ApiAuthRoleRef base = new ApiAuthRoleRef();
    // set baseRole with name instead of uuid
    base.setName("ROLE_CLUSTER_ADMIN");
    a.setBaseRole(base);
    a.setClusters(Sets.newHashSet(new ApiClusterRef("testCluster")));
    ApiAuthRoleList list = new ApiAuthRoleList();
    list.getAuthRoles().add(a);
    list = getProxy().createAuthRoles(list);
    Assert.assertEquals(1, list.getAuthRoles().size());
    ApiAuthRole b = list.getAuthRoles().get(0);
    Assert.assertEquals(b.getBaseRole().getName(), a.getBaseRole().getName());

    String uuid = b.getUuid();

    // delete
    getProxy().deleteAuthRole(uuid);
    try {
      // The read after deletion is expected to throw; any Exception it raises is caught and
      // ignored.
      Assert.assertEquals(0, getProxy().readAuthRole(uuid));
    } catch (Exception e) {
    }
  }
}
