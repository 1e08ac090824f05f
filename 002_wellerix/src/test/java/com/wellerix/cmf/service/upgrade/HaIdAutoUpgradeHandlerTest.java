/*
 * Checks that the HA-ID upgrade handler updates only the NAMENODE, JOBTRACKER and RESOURCEMANAGER
 * roles, out of six mocked roles spread over three services. Each of those roles gets one ID
 * config whose value is the role's database ID as a string. Setup installs a mocked entity manager
 * as the current one so that the handler can list roles through it, and it routes every
 * roles-resource lookup to one shared mock. Teardown clears the static manager afterwards. Each
 * verification matches the exact role name, message and config list, and any other call on the
 * roles mock fails the test.
 */
package com.wellerix.cmf.service.upgrade;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoMoreInteractions;
import static org.mockito.Mockito.when;

import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.v6.impl.RolesResourceV6Impl;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.google.common.collect.ImmutableList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

public class HaIdAutoUpgradeHandlerTest extends BaseAutoUpgradeHandlerTest {
  /**
   * JUnit 4 creates a new test instance for each test method, so each test gets its own handler.
   */
  private HaIdAutoUpgradeHandler upgrader =
      new HaIdAutoUpgradeHandler();
  private DbCluster dbCluster;
  private RolesResourceV6Impl rolesResource;

  /**
   * Builds a mocked role whose name is its type in lower case, for example "NAMENODE" becomes
   * "namenode", which is the name the verifications expect. The service stub captures the current
   * dbCluster, so the cluster mock must be assigned before this is called.
   */
  private DbRole createRoleWithService(String roleType, Long roleId, String serviceName) {
    DbService svc = mock(DbService.class);
    when(svc.getName()).thenReturn(serviceName);
    when(svc.getCluster()).thenReturn(dbCluster);

    DbRole r = mock(DbRole.class);
    when(r.getId()).thenReturn(roleId);
    when(r.getRoleType()).thenReturn(roleType);
    when(r.getName()).thenReturn(roleType.toLowerCase());
    when(r.getService()).thenReturn(svc);

    return r;
  }

  @Before
  public void setupCluster() {
    CmfEntityManager em = mock(CmfEntityManager.class);
    // The handler sees only the roles stubbed on this manager below, so it must be the current
    // manager before upgrade runs.
    CmfEntityManager.setCurrentCmfEntityManager(em);

    dbCluster = mock(DbCluster.class);
    when(dbCluster.getName()).thenReturn("cluster1");

    rolesResource = Mockito.mock(RolesResourceV6Impl.class);
    // Any service name returns the same mock, so updates for hdfs, mr and yarn roles all land on
    // one object that can be checked together.
    when(servicesResource.getRolesResource(Mockito.anyString()))
        .thenReturn(rolesResource);

    DbRole nn = createRoleWithService("NAMENODE", 1L, "hdfs");
    DbRole dn = createRoleWithService("DATANODE", 2L, "hdfs");
    DbRole jt = createRoleWithService("JOBTRACKER", 3L, "mr");
    DbRole tt = createRoleWithService("TASKTRACKER", 4L, "mr");
    DbRole rm = createRoleWithService("RESOURCEMANAGER", 5L, "yarn");
    DbRole nm = createRoleWithService("NODEMANAGER", 6L, "yarn");

    // Three of these six roles have an HA type; the other three serve as negative cases.
    when(em.findAllRoles())
        .thenReturn(ImmutableList.of(nn, dn, jt, tt, rm, nm));
  }

  @After
  public void clearEM() {
    // The entity manager is held statically, so it is reset here to keep this mock from leaking
    // into later tests.
    CmfEntityManager.setCurrentCmfEntityManager(null);
  }

  /**
   * Mockito compares each argument with equals against the recorded call, so the expected list
   * must hold exactly this one config and the message must match character for character.
   */
  private void verifyUpdateConfig(String rolename, String attr, String value) {
    ApiConfigList configs = new ApiConfigList();
    configs.add(new ApiConfig(attr, value));
    verify(rolesResource).updateRoleConfigRaw(rolename,
        "Set role ID configs for HA roles",
        configs);
  }

  @Test
  public void testUpgrader() {
    upgrader.upgrade(api);

    // The values come from the stubbed IDs: the role with ID 1L gives "1", 3L gives "3" and 5L
    // gives "5". Each role type uses its own config key.
    verifyUpdateConfig("namenode", "namenode_id", "1");
    verifyUpdateConfig("jobtracker", "job_tracker_id", "3");
    verifyUpdateConfig("resourcemanager", "rm_id", "5");

    // Confirms that the DATANODE, TASKTRACKER and NODEMANAGER roles, with IDs 2, 4 and 6, received
    // no update.
    verifyNoMoreInteractions(rolesResource);
  }
}
