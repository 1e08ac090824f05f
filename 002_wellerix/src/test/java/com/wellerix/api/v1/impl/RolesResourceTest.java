/*
 * Exercises the v1 roles REST API against the cluster and services that the base test sets up
 * (cluster1, with ZooKeeper, HBase and HDFS services). Each test makes roles through the inherited
 * createRole helper, passing the ID counter so every role in a test gets its own number. It then
 * reaches the role endpoints through the proxy chain of clusters, services and roles, checking
 * both return values and the expected BadRequestException or NotFoundException.
 * getProxyRootResource picks the API version for these calls, and testListRoles also reads through
 * the v3 and v6 roots to compare per-version fields.
 */
package com.wellerix.api.v1.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wellerix.api.DataView;
import com.wellerix.api.RolesResourceBaseTest;
import com.wellerix.api.model.ApiBulkCommandList;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiRoleList;
import com.wellerix.api.model.ApiRoleNameList;
import com.wellerix.api.v1.ClustersResource;
import com.wellerix.api.v1.RoleCommandsResource;
import com.wellerix.api.v1.RootResourceV1;
import com.wellerix.cmf.service.MonitoringParams;

import java.io.IOException;
import java.util.Arrays;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.NotFoundException;

import org.junit.Test;

/**
 * Unit testing for RolesResource
 */
public class RolesResourceTest extends RolesResourceBaseTest {

  // Unique ID for creating roles.
  private int ID = 0;

  /**
   * Every proxy chain in this class starts from this method, so returning the v1 root makes all of
   * them call the v1 API.
   */
  @Override
  protected RootResourceV1 getProxyRootResource() {
    return getRootProxy().getRootV1();
  }

  /**
   * deleteRole returns the role it removed, so checkRole can compare that with the role returned
   * at creation.
   */
  @Test
  public void testCreateDeleteRole() {
    // Test create
    ApiRole role = createRole(service_zookeeper, "SERVER",
        ID++, null);

    // Test delete
    ApiRole deleted = getProxyRootResource()
        .getClustersResource()
        .getServicesResource(cluster1.getClusterName())
        .getRolesResource(service_zookeeper.getName())
        .deleteRole(role.getName());

    // Check that deleted role was correctly returned
    checkRole(role, deleted);
  }

  /**
   * Two regionservers are created so the list holds more than one role. The test then checks
   * per-role fields and how they differ across API versions.
   */
  @Test
  public void testListRoles() {
    ApiRole[] created = new ApiRole[2];
    created[0] = createRole(service_hbase, "REGIONSERVER",
        ID++, null);
    created[1] = createRole(service_hbase, "REGIONSERVER",
        ID++, null);

    // Both this read and the one below call readRoles() with no view argument. The loops further
    // down require both results to carry health and staleness data.
    ApiRoleList list = getProxyRootResource()
        .getClustersResource()
        .getServicesResource(cluster1.getClusterName())
        .getRolesResource(service_hbase.getName())
        .readRoles();

    ApiRoleList summary = getProxyRootResource()
        .getClustersResource()
        .getServicesResource(cluster1.getClusterName())
        .getRolesResource(service_hbase.getName())
        .readRoles();

    for (ApiRole r : created) {
      for (ApiRole listed : list.getRoles()) {
        if (r.getName().equals(listed.getName())) {
          break;
        }
      }
    }

    // Verify that the listed roles have health and staleness information.
    for (ApiRole role : list.getRoles()) {
      // With no view argument, each listed role is still expected to carry a health summary,
      // health check details and the configStale flag.
      assertNotNull("getRoles() w/view=full didn't have health data",
          role.getHealthSummary());
      assertNotNull("getRoles() w/view=full didn't have health detail table",
          role.getHealthChecks());
      assertNotNull("getRoles() w/view=full didn't have stale config info",
          role.getConfigStale());
    }
    for (ApiRole summaryRole : summary.getRoles()) {
      assertNotNull("getRoles() w/view=summary contained health data",
          summaryRole.getHealthSummary());
      assertNotNull("getRoles() w/view=summary didn't have health detail",
          summaryRole.getHealthChecks());
      assertNotNull("getRoles() w/view=full didn't have stale config info",
          summaryRole.getConfigStale());
    }

    // Check that v6 populates configStalenessStatus only, and v1 populates configStale
    // only.
    ApiRole singleRole =
        getRoleFromClusterResource(getProxyRootResource().getClustersResource(),
            created[0].getName());
    // A single v1 read includes health, but v1 has no role config group reference.
    assertNotNull("readRole() didn't return health information",
        singleRole.getHealthSummary());
    assertNull("Role in v1 should not have role config group ref.",
        singleRole.getRoleConfigGroupRef());

    // Reading the same role through v3 adds the role config group reference. The staleness status
    // is still absent, while configStale is still filled in.
    singleRole =
        getRoleFromClusterResource(getRootProxy().getRootV3().getClustersResource(),
            created[0].getName());
    assertNotNull("Role in v3 should have a role config group ref.",
        singleRole.getRoleConfigGroupRef());
    assertNull("Role in v3 should not have a config staleness status.",
        singleRole.getConfigStalenessStatus());

    assertNotNull("Role in v6 should have config stale set.", singleRole.getConfigStale());
    // From v6 on the fields swap: configStalenessStatus is set and configStale is null, so a role
    // carries only one of the two staleness fields in any version.
    singleRole =
        getRoleFromClusterResource(getRootProxy().getRootV6().getClustersResource(),
            created[0].getName());
    assertNotNull("Role in v6 should have a config staleness status.",
        singleRole.getConfigStalenessStatus());
    assertNull("Role in v6 should not have config stale set.", singleRole.getConfigStale());

    // "hdfs_service" has no roles, check that.
    list = getProxyRootResource()
      .getClustersResource()
      .getServicesResource(cluster1.getClusterName())
      .getRolesResource(service_hdfs.getName())
      .readRoles();
    // Roles created in this test are all HBase roles, so the HDFS service is expected to list none
    // here.
    assertEquals(0, list.getRoles().size());

    // Check that a role from one service is not returned to another
    try {
      // The role exists, but it belongs to the HBase service. Lookups are scoped to the service in
      // the path, so asking the HDFS roles resource for it must give NotFoundException.
      getProxyRootResource().getClustersResource()
          .getServicesResource(cluster1.getClusterName())
          .getRolesResource(service_hdfs.getName())
          .readRole(created[0].getName());
      fail("Should have failed to look up role from wrong service.");
    }
    catch (NotFoundException ok) {
    }
  }

  /**
   * Takes the ClustersResource as a parameter, so the same lookup in cluster1's HBase service can
   * run against any API version's root.
   */
  private ApiRole getRoleFromClusterResource(ClustersResource cr, String name) {
    ApiRole singleRole = cr.getServicesResource(cluster1.getClusterName())
        .getRolesResource(service_hbase.getName()).readRole(name);
    return singleRole;
  }

  /**
   * Creates a role with one config already set, then reads the full config and passes only if some
   * entry has both the expected name and the value "1000". The loop stops at the first match.
   */
  @Test
  public void testSpecifiedRoleConfig() {
    // Test normal get config
    ApiConfigList configList = new ApiConfigList();
    ApiConfig config = new ApiConfig("hbase_regionserver_java_heapsize", "1000");
    configList.add(config);

    // Test create
    ApiRole role = createRole(service_hbase, "REGIONSERVER",
        ID++, configList);

    ApiConfigList cfg = getProxyRootResource()
        .getClustersResource()
        .getServicesResource(cluster1.getClusterName())
        .getRolesResource(service_hbase.getName())
        .readRoleConfig(role.getName(), DataView.FULL);

    boolean userConfigFound = false;
    for (ApiConfig cfgEntry : cfg) {
      if (cfgEntry.getName().equals("hbase_regionserver_java_heapsize") &&
          cfgEntry.getValue().equals("1000")) {
        userConfigFound = true;
        break;
      }
    }

    assertTrue(userConfigFound);

  }
  @Test
  public void testRoleConfig() {
    // Test create
    ApiRole role = createRole(service_hbase, "REGIONSERVER",
        ID++, null);

    // Test get config
    ApiConfigList cfg = getProxyRootResource()
        .getClustersResource()
        .getServicesResource(cluster1.getClusterName())
        .getRolesResource(service_hbase.getName())
        .readRoleConfig(role.getName(), DataView.FULL);

    // Check that the hidden parameter is not present in the config list.
    String hiddenConfigName = MonitoringParams.REGIONSERVER_STORE_FILES_ENABLED
        .getTemplateName();
    // The next loop only proves something if the parameter really is hidden, so that is asserted
    // first.
    assertTrue(MonitoringParams.REGIONSERVER_STORE_FILES_ENABLED.isHidden());
    for (ApiConfig cfgEntry : cfg) {
      assertNotSame(hiddenConfigName, cfgEntry.getName());
    }

    // Test update config
    ApiConfigList newCfg = new ApiConfigList();
    // Fill in the configs to prevent the config update from unsetting them.
    populateConfig(cfg, newCfg);
    // The update returns the role's resulting config. checkConfig compares it with the config read
    // before the update.
    newCfg = getProxyRootResource()
        .getClustersResource()
        .getServicesResource(cluster1.getClusterName())
        .getRolesResource(service_hbase.getName())
        .updateRoleConfig(role.getName(), "Config update test", newCfg);
    checkConfig(cfg, newCfg);

    // Test attempting to set an invalid role config value
    String toUnset = newCfg.getConfigs().get(0).getName();
    // A new list holding only the "hdfs_service" name; updating the regionserver with it must be
    // rejected. toUnset, just above, keeps the name of the first entry from the successful update
    // for the unset check at the end.
    newCfg = new ApiConfigList();
    newCfg.getConfigs().add(new ApiConfig("hdfs_service", "abcde"));
    try {
      getProxyRootResource()
        .getClustersResource()
        .getServicesResource(cluster1.getClusterName())
        .getRolesResource(service_hbase.getName())
        .updateRoleConfig(role.getName(), null, newCfg);
      fail("Should have failed to set 'hdfs_service' config value.");
    } catch (BadRequestException ok) {
      // ok
    }

    // Test unsetting role config parameters. This method of unsetting parameters
    // uses the returned configuration from the "readRoleConfig()" call, and assumes
    // nulls (by default) values.
    newCfg = new ApiConfigList();
    // Every entry from the first read is expected to have no value set. For each entry that has a
    // default, null is sent, which asks the server to unset that parameter; entries without a
    // default are left out of the request.
    for (ApiConfig entry : cfg.getConfigs()) {
      assertNull(entry.getValue());
      // We don't want to include parameters w/o default values in the "update" request.
      if (entry.getDefaultValue() != null) {
        newCfg.getConfigs().add(new ApiConfig(entry.getName(), null));
      }
    }
    newCfg = getProxyRootResource()
      .getClustersResource()
      .getServicesResource(cluster1.getClusterName())
      .getRolesResource(service_hbase.getName())
      .updateRoleConfig(role.getName(), null, newCfg);
    // After the unset update, the returned list must not contain the parameter remembered in
    // toUnset.
    for (ApiConfig entry : newCfg.getConfigs()) {
      if (entry.getName().equals(toUnset)) {
        fail("Should not have an entry for unset parameter.");
      }
    }
  }

  /**
   * A bulk command result passes only if it has no errors at all and each command in it passes
   * CommandsResourceTest.checkCommand with the given success flag.
   */
  private void checkCommandList(ApiBulkCommandList cmds, boolean isSuccess) {
    assertTrue(cmds.getErrors().isEmpty());
    for (ApiCommand cmd : cmds) {
      CommandsResourceTest.checkCommand(cmd, isSuccess);
    }
  }

  @Test
  public void testRoleCommands() {
    final String TYPE = "DATANODE";
    ApiRole dn1 = createRole(service_hdfs, "DATANODE",
        ID++, null);
    ApiRole dn2 = createRole(service_hdfs, "DATANODE",
        ID++, null);
    // Both datanodes go in one name list, so each command below is issued as a single bulk request
    // covering two roles.
    ApiRoleNameList roleList = new ApiRoleNameList(Arrays.asList(
        new String[] { dn1.getName(), dn2.getName() } ));

    // The cluster name comes from the HDFS service's own cluster reference rather than from
    // cluster1 directly.
    RoleCommandsResource roleCommandsResource = getProxyRootResource()
        .getClustersResource().getServicesResource(service_hdfs.getClusterRef().getClusterName())
        .getRoleCommandsResource(service_hdfs.getName());

    // Start, restart and stop are each accepted for the datanodes. Each resulting command is
    // checked with isSuccess false.
    checkCommandList(roleCommandsResource.startCommand(roleList), false);
    checkCommandList(roleCommandsResource.restartCommand(roleList), false);
    checkCommandList(roleCommandsResource.stopCommand(roleList), false);
    // Format is not a valid command for datanodes, so the bulk request must fail with
    // BadRequestException.
    try {
      roleCommandsResource.formatCommand(roleList);
      fail("Should have failed to issue 'format' command on data nodes.");
    } catch (BadRequestException ok) {
      // ok
    }

    // Format is accepted once the list names only a namenode.
    ApiRole nn = createRole(service_hdfs, "NAMENODE",
        ID++, null);
    roleList = new ApiRoleNameList(Arrays.asList(new String[] { nn.getName() }));
    checkCommandList(roleCommandsResource.formatCommand(roleList), false);
  }

  /**
   * Log endpoints report NotFoundException in two cases: the role does not exist, or the role
   * exists but has no process whose output could be read.
   */
  @Test
  public void testLogs() throws IOException {
    // Test role doesn't exist
    try {
      getProxyRootResource()
          .getClustersResource()
          .getServicesResource(cluster1.getClusterName())
          .getRolesResource(service_hdfs.getName())
          .getFullLog("anyRole");
      fail("Should have failed - role doesn't exist.");
    } catch (NotFoundException ok) {
      // ok
    }

    // Test a role that has no processes.
    ApiRole dn1 = createRole(service_hdfs, "DATANODE",
        ID++, null);
    try {
      getProxyRootResource()
        .getClustersResource()
        .getServicesResource(cluster1.getClusterName())
        .getRolesResource(service_hdfs.getName())
        .getStandardOutput(dn1.getName());
      fail("Should have failed - role has no processes.");
    } catch (NotFoundException ok) {
      // ok
    }
  }

  /**
   * Error paths: reading and deleting an unknown role name give NotFoundException, and creating a
   * role whose name is already taken gives BadRequestException.
   */
  @Test
  public void testErrors() {
    // Try to get non-existing role
    try {
      getProxyRootResource()
        .getClustersResource()
        .getServicesResource(cluster1.getClusterName())
        .getRolesResource(service_hbase.getName())
        .readRole("invalid-role-name");
      fail ("Should not have retrieved invalid role.");
    } catch (NotFoundException ok) {
      // good
    }

    // Try to delete non-existing role
    try {
      getProxyRootResource()
        .getClustersResource()
        .getServicesResource(cluster1.getClusterName())
        .getRolesResource(service_hbase.getName())
        .deleteRole("invalid-role-name");
      fail("Should not have deleted invalid role.");
    } catch (NotFoundException ok) {
      // good
    }

    // Try to create role with duplicate name
    ApiRole role = createRole(service_hdfs, "DATANODE",
        ID++, null);
    // The role returned by createRole is sent back unchanged, so its name is already in use in the
    // HDFS service. The role is deleted afterwards either way.
    try {
      ApiRoleList list = new ApiRoleList();
      list.add(role);
      getProxyRootResource()
        .getClustersResource()
        .getServicesResource(cluster1.getClusterName())
        .getRolesResource(service_hdfs.getName())
        .createRoles(list);
      fail("Should have failed to create role with duplicate name.");
    } catch (BadRequestException ok) {
      // ok
    }

    // Cleanup
    getProxyRootResource()
        .getClustersResource()
        .getServicesResource(cluster1.getClusterName())
        .getRolesResource(service_hdfs.getName())
        .deleteRole(role.getName());
  }
}
