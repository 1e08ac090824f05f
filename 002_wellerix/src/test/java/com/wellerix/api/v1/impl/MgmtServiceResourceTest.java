package com.wellerix.api.v1.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wellerix.api.ApiBaseTest;
import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiHostRef;
import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiRoleList;
import com.wellerix.api.model.ApiRoleTypeConfig;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.model.ApiServiceConfig;
import com.wellerix.api.v1.MgmtRolesResource;
import com.wellerix.api.v2.MgmtServiceResourceV2;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.mgmt.HeadlampParams;
import com.wellerix.cmf.service.mgmt.MgmtParams;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler.RoleNames;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.ws.rs.BadRequestException;

import org.junit.Test;

/**
 * Tests for the Management service resource.
 */
public class MgmtServiceResourceTest extends ApiBaseTest {

  // The host ID used for the management roles.
  private static final String HOST_ID = "api-test-mgmt-host";

  // Helper method to get a proxy pointing at the test subject
  private MgmtServiceResourceV2 getProxy() {
    // All calls go through the v2 root, so the management resource is exercised with the v2 API
    // surface even though this test lives in the v1 package.
    return getRootProxy().getRootV2().getClouderaManagerResource().getMgmtServiceResource();
  }

  @Test
  public void testMgmtService() {
    MgmtRolesResource roles = getProxy().getRolesResource();

    // Create a host for the management roles.
    TestUtils.createHost(sdp.getEntityManagerFactory(),
        sdp,
        HOST_ID, HOST_ID, "1.2.3.4");

    // Try to create service with wrong type. This should fail.
    ApiService service = new ApiService();
    // Only the "MGMT" type is accepted by setupCMS, so any other service type must be rejected
    // with a bad request.
    service.setType("HBASE");
    try {
      getProxy().setupCMS(service);
      fail("Should have failed to create service with wrong type.");
    } catch (BadRequestException ok) {
      // Correct error.
    }
    // The next attempt reuses the same rejected service object; the role list must exist before
    // roles can be appended to it.
    service.setRoles(Lists.<ApiRole>newArrayList());

    // Create a service with just roles enabled.
    ApiRole role = new ApiRole();
    role.setType("NAMENODE");
    service.getRoles().add(role);
    try {
      getProxy().setupCMS(service);
      fail("Should have failed to create role of invalid type.");
    } catch (BadRequestException ok) {
    }
    // The role type is now valid, so the only thing left to reject is the HDFS block size config,
    // which does not belong to a management role.
    role.setType(RoleNames.SERVICEMONITOR.toString());
    ApiConfigList cfgList = new ApiConfigList();
    cfgList.add(new ApiConfig(HdfsParams.HDFS_BLOCK_SIZE.getTemplateName(), "abcde"));
    role.setConfig(cfgList);
    try {
      getProxy().setupCMS(service);
      fail("Should have failed to create role with invalid config.");
    } catch (BadRequestException ok) {
    }

    // Now create the real service.
    service = new ApiService();
    ApiServiceConfig svcConfig = new ApiServiceConfig();
    ApiRoleTypeConfig roleType = new ApiRoleTypeConfig();
    roleType.setRoleType(RoleNames.HOSTMONITOR.toString());
    roleType.add(new ApiConfig(MgmtParams.FIREHOSE_HOST_MONITOR_STORAGE_DIR.getTemplateName(),
        "/foo/bar"));
    // Role type configs apply to every role of that type, here all host monitors, rather than to a
    // single role.
    svcConfig.setRoleTypeConfigs(Arrays.asList(roleType));
    service.setConfig(svcConfig);
    service.setType("MGMT");
    service.setRoles(Lists.<ApiRole>newArrayList());
    // One role is created per licensed role handler, so the set of roles depends on what the
    // registry reports as licensed.
    for (RoleHandler rh : getMgmtRoles()) {
      ApiRole newRole = new ApiRole();
      newRole.setType(rh.getRoleName());
      // Activity monitor and reports manager roles need database connection settings, while the
      // other management roles are created without config.
      if (newRole.getType().equals(RoleNames.ACTIVITYMONITOR.name())) {
        ApiConfigList list = new ApiConfigList();
        list.add(new ApiConfig(MgmtParams.FIREHOSE_ACTIVITY_MONITOR_DATABASE_HOST.getTemplateName(),
            "localhost"));
        list.add(new ApiConfig(MgmtParams.FIREHOSE_ACTIVITY_MONITOR_DATABASE_TYPE.getTemplateName(),
              "mysql"));
        list.add(new ApiConfig(MgmtParams.FIREHOSE_ACTIVITY_MONITOR_DATABASE_USER.getTemplateName(),
              "testuser"));
        list.add(new ApiConfig(MgmtParams.FIREHOSE_ACTIVITY_MONITOR_DATABASE_PASSWORD.getTemplateName(),
              "testpwd"));
        list.add(new ApiConfig(MgmtParams.FIREHOSE_ACTIVITY_MONITOR_DATABASE_NAME.getTemplateName(),
              "test"));
        newRole.setConfig(list);
      } else if (newRole.getType().equals(RoleNames.REPORTSMANAGER.name())) {
        ApiConfigList list = new ApiConfigList();
        // Reports manager params are reached through getParamSpec(), unlike the MgmtParams
        // constants used for the activity monitor.
        list.add(new ApiConfig(HeadlampParams.HEADLAMP_DATABASE_HOST.getParamSpec().getTemplateName(),
            "localhost"));
        list.add(new ApiConfig(HeadlampParams.HEADLAMP_DATABASE_TYPE.getParamSpec().getTemplateName(),
              "mysql"));
        list.add(new ApiConfig(HeadlampParams.HEADLAMP_DATABASE_USER.getParamSpec().getTemplateName(),
              "testuser"));
        list.add(new ApiConfig(HeadlampParams.HEADLAMP_DATABASE_PASSWORD.getParamSpec().getTemplateName(),
              "testpwd"));
        list.add(new ApiConfig(HeadlampParams.HEADLAMP_DATABASE_NAME.getParamSpec().getTemplateName(),
              "test"));
        newRole.setConfig(list);
      }
      service.getRoles().add(newRole);
    }
    getProxy().setupCMS(service);

    // Test creating a duplicate service.
    try {
      // Even an empty service must be rejected once a management service exists, so the duplicate
      // check comes before any validation of the request body.
      getProxy().setupCMS(new ApiService());
      fail("Should have failed to create duplicate management service.");
    } catch (BadRequestException e) {
      // Ok.
    }

    // Test service manipulation APIs.
    ApiService svc = getProxy().readService(DataView.FULL);
    // The management service belongs to no cluster, so it has no cluster reference.
    assertNull(svc.getClusterRef());

    // Update the config parameters with "default" values. Rather than trying to read
    // the configuration definition to check which configs are valid and which aren't,
    // just pass the ones that have a default value save - that will ensure only valid
    // configs are passed.
    ApiConfigList cfgs = getProxy().readServiceConfig(DataView.FULL);
    ApiServiceConfig newCfgs = new ApiServiceConfig();
    for (ApiConfig cfg : cfgs) {
      if (cfg.getDefaultValue() != null) {
        newCfgs.add(new ApiConfig(cfg.getName(), cfg.getDefaultValue()));
      }
    }
    // A null message is passed with the update, and only configs that have a default are sent
    // back.
    getProxy().updateServiceConfig(null, newCfgs);

    // Check commands.
    ApiCommand restartCmd = getProxy().restartCommand();
    // Re-read the command to make sure "active" state is correct.
    restartCmd = getRootProxy().getRootV1().getCommandsResource()
        .readCommand(restartCmd.getId());
    // The restart is expected to still be running when it is re-read, and it is aborted further
    // down.
    assertTrue(restartCmd.isActive());
    ApiCommand cmd = getProxy().startCommand();
    // Re-read the command to make sure "active" state is correct.
    cmd = getRootProxy().getRootV1().getCommandsResource().readCommand(cmd.getId());
    CommandsResourceTest.checkCommand(cmd, false);
    cmd = getProxy().stopCommand();
    // Re-read the command to make sure "active" state is correct.
    cmd = getRootProxy().getRootV1().getCommandsResource().readCommand(cmd.getId());
    CommandsResourceTest.checkCommand(cmd, false);

    // Abort the restart command.
    getRootProxy().getRootV1().getCommandsResource().abortCommand(restartCmd.getId());

    // Test role manipulation APIs.
    List<String> roleTypes = Lists.<String>newArrayList();
    for (RoleHandler rh : getMgmtRoles()) {
      roleTypes.add(rh.getRoleName());
    }
    ApiRoleList roleList = roles.readRoles();
    // Each role type found is removed from the expected list, so a missing or repeated type makes
    // the checks below fail. Deleting the service monitor here does not affect roleList, which was
    // already read.
    for (ApiRole apiRole : roleList) {
      if (apiRole.getType().equals(RoleNames.SERVICEMONITOR.toString())) {
        // Delete the service monitor role so it can be re-created below.
        roles.deleteRole(apiRole.getName());
      }
      assertTrue(roleTypes.remove(apiRole.getType()));
    }
    assertTrue(roleTypes.isEmpty());

    // Re-create the service monitor role, then check that a duplicate is rejected.
    ApiRole newRole = new ApiRole();
    // The name is built from the enum's toString(), which gives "api_test_" followed by the role
    // name.
    newRole.setName("api_test_" +
        RoleNames.SERVICEMONITOR);
    newRole.setType(RoleNames.SERVICEMONITOR.toString());
    newRole.setHostRef(new ApiHostRef(HOST_ID));
    ApiRoleList list = new ApiRoleList();
    list.add(newRole);
    list = roles.createRoles(list);
    assertEquals(1, list.getRoles().size());
    assertEquals(newRole.getName(), list.getRoles().get(0).getName());
    assertEquals(newRole.getType(), list.getRoles().get(0).getType());

    // The returned list holds the role that was just created, so sending it again must be refused
    // as a duplicate name.
    try {
      roles.createRoles(list);
      fail("Should not be able to create a duplicate role.");
    } catch (BadRequestException ok) {
    }

    roles.deleteRole(newRole.getName());
  }

  /**
   * The registry lookup uses "MGMT" with a version of -1L. The cast assumes that lookup returns a
   * MgmtServiceHandler.
   */
  private Collection<RoleHandler> getMgmtRoles() {
    MgmtServiceHandler mgmtHandler =
        (MgmtServiceHandler)sdp.getServiceHandlerRegistry().get("MGMT", -1L);
    return mgmtHandler.getLicensedRoleHandlers();
  }

}
