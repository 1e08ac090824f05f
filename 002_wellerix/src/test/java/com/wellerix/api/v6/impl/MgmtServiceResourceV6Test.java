/*
 * Exercises the v6 management-service REST resource: setup and deletion, automatic role
 * assignment, automatic configuration, and the errors raised when calls target a service that does
 * not exist. Tests that need a service call setupCMS first, often through prepareService, which
 * also registers one host. Tests that skip setup run against the database emptied by the @After
 * cleanup, so they expect NotFoundException. Role-assignment tests may first change server-wide
 * configuration through the v1 resource, then check how many roles autoAssignRoles produces and of
 * which types.
 */
package com.wellerix.api.v6.impl;

import com.wellerix.api.ApiBaseTest;
import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiHost;
import com.wellerix.api.model.ApiHostList;
import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiRoleList;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.model.ApiServiceConfig;
import com.wellerix.api.v6.MgmtServiceResourceV6;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Set;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.ClientErrorException;
import javax.ws.rs.NotFoundException;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

public class MgmtServiceResourceV6Test extends ApiBaseTest {

  /**
   * Clears the database after every test so no management service or host carries over; the tests
   * that expect NotFoundException rely on starting empty.
   */
  @After
  public void after() {
    cleanDatabase();
  }

  private MgmtServiceResourceV6 getProxy() {
    return getRootProxy().getRootV6().getClouderaManagerResource().getMgmtServiceResource();
  }

  @Test(expected = NotFoundException.class)
  public void testDeleteDoesNotExist() {
    getProxy().deleteCMS();
  }

  /**
   * Creates a service of type MGMT and deletes it again, checking that deleteCMS returns a service
   * equal to the one setupCMS returned; afterwards no management service remains.
   */
  private void doCreateDelete() {
    ApiService mgmt = new ApiService();
    mgmt.setType("MGMT");
    ApiService created = getProxy().setupCMS(mgmt);
    ApiService deleted = getProxy().deleteCMS();
    Assert.assertEquals(created, deleted);
  }

  @Test
  public void testCreateDelete() {
    doCreateDelete();
  }

  @Test(expected = NotFoundException.class)
  public void testDeleteTwice() {
    // doCreateDelete has already removed the only management service, so the second delete has
    // nothing to find and must raise NotFoundException.
    doCreateDelete();
    getProxy().deleteCMS();
  }

  /**
   * Sets up a service named mgmt1 and registers one host; autoAssignRoles needs at least one host,
   * as testAutoAssignRolesNoHosts shows by getting BadRequestException without one.
   */
  private void prepareService() {
    ApiService mgmt = new ApiService();
    mgmt.setType("MGMT");
    mgmt.setName("mgmt1");
    getProxy().setupCMS(mgmt);
    ApiHost host = new ApiHost();
    host.setHostname("host");
    host.setHostId("host");
    host.setIpAddress("1.1.1.1");
    getRootProxy().getRootV6().getHostsResource()
            .createHosts(new ApiHostList(Lists.newArrayList(host)));
  }

  @Test
  public void testAutoAssignRolesTelemetryOn() {
    ApiConfigList cfg = new ApiConfigList();
    // Telemetry is switched on before roles are assigned, so one role more than the default five
    // is expected, 5 + 1 = 6, and it must be a TELEMETRYPUBLISHER.
    cfg.add(new ApiConfig(ScmParams.ENABLE_MASTER_TELEMETRY.getTemplateName(), "true"));
    getRootProxy().getRootV1().getClouderaManagerResource().updateConfig(cfg);

    prepareService();
    // Setup alone creates no roles; they only appear once autoAssignRoles runs.
    Assert.assertEquals(0, getProxy().getRolesResource().readRoles().size());
    getProxy().autoAssignRoles();
    ApiRoleList roles = getProxy().getRolesResource().readRoles();
    Assert.assertEquals(6, roles.size());
    Assert.assertTrue(getRoleTypes(roles).contains(MgmtServiceHandler.RoleNames.TELEMETRYPUBLISHER.name()));
  }

  /**
   * Gathers each role's type into a set, so several roles of one type count once; only used for
   * membership checks.
   */
  private Set<String> getRoleTypes(ApiRoleList roles) {
    Set<String> roleTypes = Sets.newHashSet();
    for (ApiRole role : roles.getRoles()) {
      roleTypes.add(role.getType());
    }
    return roleTypes;
  }

  @Test
  public void testAutoAssignRoles() {
    prepareService();
    Assert.assertEquals(0, getProxy().getRolesResource().readRoles().size());
    getProxy().autoAssignRoles();
    // With default configuration one host yields five roles, the baseline the other
    // autoAssignRoles tests are measured against.
    Assert.assertEquals(5, getProxy().getRolesResource().readRoles().size());
  }

  @Test
  public void testAutoAssignRolesWithNav() {
    ApiConfigList cfg = new ApiConfigList();
    // Enabling navigator assignment adds NAVIGATOR and NAVIGATORMETASERVER, so 5 + 2 = 7 roles are
    // expected.
    cfg.add(new ApiConfig(ScmParams.AUTOASSIGN_NAV.getTemplateName(), "true"));
    getRootProxy().getRootV1().getClouderaManagerResource().updateConfig(cfg);

    prepareService();
    Assert.assertEquals(0, getProxy().getRolesResource().readRoles().size());
    getProxy().autoAssignRoles();
    ApiRoleList roles = getProxy().getRolesResource().readRoles();
    Assert.assertEquals(7, roles.size());
    Assert.assertTrue(getRoleTypes(roles).contains(MgmtServiceHandler.RoleNames.NAVIGATOR.name()));
    Assert.assertTrue(getRoleTypes(roles).contains(MgmtServiceHandler.RoleNames.NAVIGATORMETASERVER.name()));
  }

  @Test
  public void testAutoAssignRolesNoRman() {
    ApiConfigList cfg = new ApiConfigList();
    // Disabling REPORTSMANAGER assignment drops one role from the baseline, so 5 - 1 = 4 roles are
    // expected.
    cfg.add(new ApiConfig(ScmParams.AUTOASSIGN_RMAN.getTemplateName(), "false"));
    getRootProxy().getRootV1().getClouderaManagerResource().updateConfig(cfg);

    prepareService();
    Assert.assertEquals(0, getProxy().getRolesResource().readRoles().size());
    getProxy().autoAssignRoles();
    ApiRoleList roles = getProxy().getRolesResource().readRoles();
    Assert.assertEquals(4, roles.size());
    Assert.assertFalse(getRoleTypes(roles).contains(MgmtServiceHandler.RoleNames.REPORTSMANAGER.name()));
  }

  @Test(expected = BadRequestException.class)
  public void testAutoAssignRolesNoHosts() {
    // Sets up the service but registers no host, so autoAssignRoles has nowhere to place roles and
    // the request is rejected.
    ApiService mgmt = new ApiService();
    mgmt.setType("MGMT");
    mgmt.setName("mgmt1");
    getProxy().setupCMS(mgmt);
    getProxy().autoAssignRoles();
  }

  @Test
  public void testAutoConfigure() {
    prepareService();
    // Edits the persisted host record inside a transaction to give it a physical-memory total
    // before roles are assigned; autoConfigure runs only after autoAssignRoles, so that roles
    // exist to configure.
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbHost host = cmfEM.findHostByHostId("host");
        host.setTotalPhysMemBytes(1073741824L);
      }
    });
    getProxy().autoAssignRoles();
    getProxy().autoConfigure();

    // verify that there is a heap config with a non-default value
    boolean found = false;
    for (ApiRole role : getProxy().getRolesResource().readRoles().getRoles()) {
      for (ApiConfig config : getProxy().getRolesResource().readRoleConfig(role.getName(), DataView.FULL).getConfigs()) {
        if (config.getName().contains("heapsize")) {
          Assert.assertNotEquals(config.getDefaultValue(), config.getValue());
          found = true;
        }
      }
    }
    // Without this check the test would pass when no heapsize config exists at all, because the
    // inner assertion would never run.
    if (!found) {
      Assert.fail("No heapsize configs found");
    }
  }

  /**
   * No service is set up in this or the following tests, so each call finds nothing and raises
   * NotFoundException.
   */
  @Test(expected = NotFoundException.class)
  public void testMgmtServiceReadService() {
    getProxy().readService(DataView.FULL);
  }

  @Test(expected = NotFoundException.class)
  public void testMgmtServiceReadServiceConfig() {
    getProxy().readServiceConfig(DataView.FULL);
  }

  /**
   * ClientErrorException is the common parent of NotFoundException and BadRequestException, so
   * either error from updating a missing service with an empty name satisfies the test.
   */
  @Test(expected = ClientErrorException.class)
  public void testMgmtServiceUpdateServiceConfig() {
    ApiServiceConfig newCfgs = new ApiServiceConfig();
    getProxy().updateServiceConfig("", newCfgs);
  }

  @Test(expected = NotFoundException.class)
  public void testMgmtServiceListRoleTypes() {
    getProxy().listRoleTypes();
  }

  @Test(expected = NotFoundException.class)
  public void testMgmtServiceListActiveCommands() {
    getProxy().listActiveCommands(DataView.FULL);
  }

  @Test(expected = NotFoundException.class)
  public void testMgmtServiceStartCommand() {
    getProxy().startCommand();
  }

  @Test(expected = NotFoundException.class)
  public void testMgmtServiceStopCommand() {
    getProxy().stopCommand();
  }

  @Test(expected = NotFoundException.class)
  public void testMgmtServiceRestartCommand() {
    getProxy().restartCommand();
  }
}
