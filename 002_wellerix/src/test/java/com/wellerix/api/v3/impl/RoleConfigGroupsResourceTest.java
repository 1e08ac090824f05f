/*
 * Integration tests for the v3 REST role config group endpoints: creating, reading, updating and
 * deleting groups, moving roles between groups, and editing group configs, for two regular
 * clusters and the management service. A one-time setup persists two clusters, three services and
 * two hosts, and every test then reaches the server only through client proxies built from the
 * root proxy. All test methods share that static fixture and one database and run in no fixed
 * order. So each test uses group names no other test uses, and deletes the roles it creates, so
 * that role counts seen by other tests stay predictable.
 */
package com.wellerix.api.v3.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wellerix.api.ApiBaseTest;
import com.wellerix.api.ApiTestUtils;
import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiHostRef;
import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiRoleConfigGroup;
import com.wellerix.api.model.ApiRoleConfigGroupList;
import com.wellerix.api.model.ApiRoleList;
import com.wellerix.api.model.ApiRoleNameList;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.model.ApiServiceRef;
import com.wellerix.api.v3.MgmtRoleConfigGroupsResource;
import com.wellerix.api.v3.MgmtServiceResourceV3;
import com.wellerix.api.v3.RoleConfigGroupsResource;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRevision;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.RoleConfigGroupUtils;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Set;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.NotFoundException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Extends ApiBaseTest, which supplies the root proxy, runInTransaction, the shr and sdp fixtures,
 * and the populateConfig and checkConfig helpers used below.
 */
public class RoleConfigGroupsResourceTest extends ApiBaseTest {

  /**
   * Cluster c1 holds every group and role the tests act on; c2 exists only so roles from another
   * cluster can be offered to c1's groups.
   */
  private static DbCluster cluster1;
  private static DbCluster cluster2;
  private static DbService serviceHDFS;
  /**
   * Same service type as serviceHDFS but in cluster c2, so a DATANODE role created here passes the
   * role-type check and can only be rejected for belonging to another cluster.
   */
  private static DbService serviceHDFScluster2;
  /**
   * HBASE service in c1, used for REGIONSERVER groups and as the "different service" case when
   * moving roles.
   */
  private static DbService serviceHBASE;
  /**
   * host1 carries every role created in c1; host2 carries the cluster-c2 role.
   */
  private static DbHost host1;
  private static DbHost host2;


  /**
   * Shared counter that makes role names unique across all tests, e.g. the first DATANODE role
   * becomes "DATANODE0" and the next role of any type gets suffix 1; it is never reset, so names
   * stay distinct whatever order the tests run in.
   */
  private static int ROLE_ID = 0;
  /**
   * Host id and hostname for the host that testMGMT creates before setting up the management
   * service.
   */
  private static final String HOST_ID = "api-test-mgmt-host";

  @BeforeClass
  public static void setupTest() {
    // Runs once before any test in one transaction; objects stored in the static fields here are
    // read again later for their names and base groups.
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        cluster1 = new DbCluster("c1", CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE);
        cmfEM.persistCluster(cluster1);
        cluster2 = new DbCluster("c2", CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE);
        cmfEM.persistCluster(cluster2);

        serviceHDFS = new DbService(cluster1, "hdfs1", "HDFS");
        // Role config groups are built on each service before it is persisted, so the base group
        // of every role type already exists when tests ask for it, e.g. through
        // getBaseRoleConfigGroup("DATANODE").
        RoleConfigGroupUtils.updateRoleConfigGroups(cmfEM, shr.get(serviceHDFS), serviceHDFS);
        cmfEM.persistService(serviceHDFS);
        serviceHDFScluster2 = new DbService(cluster2, "hdfs2", "HDFS");
        RoleConfigGroupUtils.updateRoleConfigGroups(cmfEM, shr.get(serviceHDFScluster2),
            serviceHDFScluster2);
        cmfEM.persistService(serviceHDFScluster2);
        serviceHBASE = new DbService(cluster1, "hbase1", "HBASE");
        RoleConfigGroupUtils.updateRoleConfigGroups(cmfEM, shr.get(serviceHBASE), serviceHBASE);
        cmfEM.persistService(serviceHBASE);

        DbConfigContainer container;
        // Both hosts are given the same hosts config container, persisted once before either host
        // refers to it.
        container = cmfEM.getHostsConfigProvider().getConfigContainer();
        cmfEM.persistConfigContainer(container);
        host1 = new DbHost("host1", "host1", "127.0.0.1", "/1");
        host1.setConfigContainer(container);
        cmfEM.persistHost(host1);
        host2 = new DbHost("host2", "host2", "127.0.0.2", "/1");
        host2.setConfigContainer(container);
        cmfEM.persistHost(host2);
      }
    });
  }

  /**
   * Builds a new client proxy for the groups of hdfs1 in c1 on each call; most tests act on this
   * service.
   */
  private static RoleConfigGroupsResource getProxy() {
    return getRootProxy().getRootV3().getClustersResource().getServicesResource(cluster1.getName())
        .getRoleConfigGroupsResource(serviceHDFS.getName());
  }

  /**
   * Same as getProxy but for hbase1, used by testRemovingRoles so the REGIONSERVER groups are not
   * mixed with the HDFS ones.
   */
  private static RoleConfigGroupsResource getProxyHBASE() {
    return getRootProxy().getRootV3().getClustersResource().getServicesResource(cluster1.getName())
        .getRoleConfigGroupsResource(serviceHBASE.getName());
  }

  /**
   * The management service is reached through the manager resource, not a cluster, so it has no
   * cluster name.
   */
  private static MgmtServiceResourceV3 getProxyMGMT() {
    return getRootProxy().getRootV3().getClouderaManagerResource().getMgmtServiceResource();
  }

  /**
   * Creates a role configuration group with the given name and role type, and checks that it was
   * created successfully. This method is only for single group creation.
   */
  private static ApiRoleConfigGroup createSingleGroup(ApiRoleConfigGroup group) {
    // Always posts to hdfs1 in c1, so groups for other services must be created through their own
    // proxies, as testRemovingRoles does.
    ApiRoleConfigGroupList list = new ApiRoleConfigGroupList();
    list.add(group);
    list = getProxy().createRoleConfigGroups(list);
    // A create call that succeeds but returns more or fewer groups than were posted fails here,
    // before any caller uses the result.
    assertEquals(1, list.size());

    // TODO: We should do more tests on the returned structure.
    return list.get(0);
  }

  /**
   * Uses the name as the display name too, so the default display name is what checkGroupEqual
   * compares unless a test overrides it.
   */
  private static ApiRoleConfigGroup buildGroup(String name, String roleType) {
    ApiRoleConfigGroup group = new ApiRoleConfigGroup();
    group.setName(name);
    group.setDisplayName(name);
    group.setRoleType(roleType);
    return group;
  }

  /**
   * Creates one role through the roles endpoint of the named service, with a name built from the
   * type and ROLE_ID, and returns the server's version, which includes the group ref the server
   * assigned.
   */
  private static ApiRole createRole(String clusterName, String serviceName, String roleType,
      DbHost host) {
    ApiRole role = new ApiRole();
    role.setName(String.format("%s%d", roleType, ROLE_ID++));
    role.setType(roleType);
    role.setHostRef(new ApiHostRef(host.getHostId()));
    ApiRoleList list = new ApiRoleList();
    list.getRoles().add(role);
    // Cluster and service names are taken as parameters, so roles can be made in hbase1 or in c2
    // while the groups under test belong to hdfs1.
    list =
        getRootProxy().getRootV3().getClustersResource().getServicesResource(clusterName)
            .getRolesResource(serviceName).createRoles(list);
    assertEquals(1, list.getRoles().size());
    return list.getRoles().get(0);
  }

  /**
   * Changes postedGroup in place: base is forced to false and the service ref is set to the
   * expected one, so the posted copy matches the fields the server fills in. Callers that post the
   * same object again send these values with it.
   */
  private static void checkGroupEqual(ApiRoleConfigGroup postedGroup,
      ApiRoleConfigGroup receivedGroup, ApiServiceRef expectedServiceRef, boolean ignoreConfigs) {
    // If the group is not base, the ref must not be set in the posted group. If the group is base,
    // all post requests on it are rejected.
    postedGroup.setBase(false);
    postedGroup.setServiceRef(expectedServiceRef);

    assertEquals(postedGroup, receivedGroup);

    // The display name is asserted on its own, on top of the object equality check above.
    assertEquals(postedGroup.getDisplayName(), receivedGroup.getDisplayName());

    // Tests that posted no config pass true here, because the returned group still carries a
    // config list that the posted one lacks.
    if (!ignoreConfigs) {
      assertEquals(postedGroup.getConfig(), receivedGroup.getConfig());
    }
  }

  private static void checkGroupEqual(ApiRoleConfigGroup postedGroup,
      ApiRoleConfigGroup receivedGroup, boolean ignoreConfigs) {
    // Short form for groups of hdfs1 in c1, the service that createSingleGroup posts to.
    checkGroupEqual(postedGroup, receivedGroup,
        new ApiServiceRef(cluster1.getName(), serviceHDFS.getName()), ignoreConfigs);
  }

  @Test
  public void testCreateGroup() {
    ApiRoleConfigGroup group = buildGroup("group1", "NAMENODE");

    ApiRoleConfigGroup newGroup = createSingleGroup(group);
    checkGroupEqual(group, newGroup, true);
    // A group posted with no config still comes back with a non-null config list.
    assertNotNull(newGroup.getConfig());

    // Test creating group with configuration
    ApiRoleConfigGroup groupCfg = buildGroup("groupWithConfigs", "NAMENODE");
    groupCfg.setConfig(new ApiConfigList());
    // group1's FULL config view is the source populateConfig uses to fill the new group's config,
    // so group1 has to exist first.
    ApiConfigList cfg = getProxy().readConfig("group1", DataView.FULL);
    populateConfig(cfg, groupCfg.getConfig());
    ApiRoleConfigGroup newGroupCfg = createSingleGroup(groupCfg);
    checkGroupEqual(groupCfg, newGroupCfg, false);

    // Test conflict on create.
    try {
      // Posting group1 again must fail with BadRequestException, not overwrite the group.
      createSingleGroup(group);
      fail("Create should fail when the group already exists.");
    } catch (BadRequestException e) {
      // Expected
    }

    // Test creating base group
    try {
      group = buildGroup("groupBaseTrue", "NAMENODE");
      // Clients can't create base groups; each service gets exactly the base groups made for it
      // during setup.
      group.setBase(true);
      createSingleGroup(group);
      fail("Should not allow creating base groups.");
    } catch (BadRequestException e) {
      // Expected
    }

    // Creating non-base group even when custom display name is set.
    group = buildGroup("groupWithCustomDisplayName", "NAMENODE");
    group.setDisplayName("Custom Display Name");
    newGroup = createSingleGroup(group);
    checkGroupEqual(group, newGroup, true);
    assertNotNull(newGroup.getConfig());
  }

  @Test
  public void testReadGroup() {
    RoleConfigGroupsResource proxy = getProxy();

    ApiRoleConfigGroup group = buildGroup("group2", "NAMENODE");
    createSingleGroup(group);

    ApiRoleConfigGroup readGroup = proxy.readRoleConfigGroup("group2");
    checkGroupEqual(group, readGroup, true);

    try {
      proxy.readRoleConfigGroup("wrongGroup");
      fail("Read should fail when the group does not exist.");
    } catch (NotFoundException e) {
      // Expected
    }
  }

  // TODO: Test this in combination with config validator.
  @Test
  public void testUpdateGroup() {
    ApiRoleConfigGroup groupOriginal = buildGroup("rcg1", "DATANODE");
    // Builds the same hdfs1 proxy that getProxy returns.
    RoleConfigGroupsResource proxy =
        getRootProxy().getRootV3().getClustersResource().getServicesResource(cluster1.getName())
            .getRoleConfigGroupsResource(serviceHDFS.getName());

    createSingleGroup(groupOriginal);

    // Read the group back
    ApiRoleConfigGroup group1 = proxy.readRoleConfigGroup("rcg1");

    // Update group -- add configs and display name
    ApiConfigList oldCfg = proxy.readConfig("rcg1", DataView.FULL);
    // The update sends a fresh list filled from the group's FULL config, and checkConfig compares
    // the result against that FULL view.
    ApiConfigList newConfig = new ApiConfigList();
    populateConfig(oldCfg, newConfig);

    // Call update
    String message = "Updating group from API test";
    String newDisplayName = "display-names-are-supported!";
    ApiRoleConfigGroup newGroup = new ApiRoleConfigGroup();
    newGroup.setName(group1.getName());
    newGroup.setConfig(newConfig);
    newGroup.setDisplayName(newDisplayName);
    // The message passed to the update becomes the service's current revision message, which the
    // transaction below checks.
    ApiRoleConfigGroup updatedGroup = proxy.updateRoleConfigGroup("rcg1", newGroup, message);
    checkConfig(oldCfg, updatedGroup.getConfig());

    assertNotNull(updatedGroup.getDisplayName());
    assertEquals(newDisplayName, updatedGroup.getDisplayName());

    // Check that revision is updated on service
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        DbService service = cmfEM.findServiceByName(serviceHDFS.getName());
        DbRevision rev = cmfEM.getRevisionDao().getCurrentRevision(service).getRev();
        assertEquals("Updating group from API test", rev.getMessage());
      }
    });

    // Test updating display name of base group
    String baseGroupName = serviceHDFS.getBaseRoleConfigGroup("DATANODE").getName();
    ApiRoleConfigGroup update = new ApiRoleConfigGroup();
    ApiConfigList newCfg = new ApiConfigList();
    populateConfig(oldCfg, newCfg);
    update.setConfig(newCfg);
    update.setDisplayName("You Can Rename Base Groups");
    updatedGroup = proxy.updateRoleConfigGroup(baseGroupName, update, "updating base group");
    checkConfig(oldCfg, updatedGroup.getConfig());
    assertEquals(update.getDisplayName(), updatedGroup.getDisplayName());

  }

  @Test
  public void testUpdateDisplayName() {
    // Updating only the display name should leave the config untouched.
    ApiRoleConfigGroup groupOriginal = buildGroup("rcg5", "DATANODE");
    groupOriginal.setDisplayName("BETA rcg5");
    ApiConfigList newConfig = new ApiConfigList();

    RoleConfigGroupsResource proxy =
        getRootProxy().getRootV3().getClustersResource().getServicesResource(cluster1.getName())
            .getRoleConfigGroupsResource(serviceHDFS.getName());

    createSingleGroup(groupOriginal);

    // Read the group back
    ApiRoleConfigGroup group1 = proxy.readRoleConfigGroup("rcg5");
    assertEquals("BETA rcg5", group1.getDisplayName());

    // Update label: simulate the update label upgrade dialog
    assertNotNull(group1.getConfig());
    // The FULL config is read before the update so it can be compared with the config after the
    // update.
    ApiConfigList oldCfg = proxy.readConfig("rcg5", DataView.FULL);
    group1.setDisplayName("rcg5");
    // A null config in the update body means "leave the config alone"; an empty list is not sent
    // here.
    group1.setConfig(null);

    proxy.updateRoleConfigGroup(group1.getName(), group1, "Updated RCG to remove 'beta' from display name.");
    ApiRoleConfigGroup newGroup = proxy.readRoleConfigGroup("rcg5");
    assertNotEquals(null, newGroup.getConfig());
    checkConfig(oldCfg, newGroup.getConfig()); // Untouched
    assertEquals("rcg5", newGroup.getDisplayName()); // Updated
  }

  @Test
  public void testDeleteGroup() {
    RoleConfigGroupsResource proxy = getProxy();
    ApiRoleConfigGroup group = buildGroup("group4", "NAMENODE");
    createSingleGroup(group);
    ApiRoleConfigGroup deletedGroup = proxy.deleteRoleConfigGroup("group4");
    // The group returned by delete must match what was posted, so delete hands back the removed
    // group's state.
    checkGroupEqual(group, deletedGroup, true);

    // Reading a nonexistent group should fail.
    try {
      proxy.readRoleConfigGroup("wrongGroup");
      fail("Delete should fail when the group does not exist.");
    } catch (NotFoundException e) {
      // Expected
    }

    // Can't delete base groups
    try {
      // The base DATANODE group's name is taken from the fixture's in-memory service and not
      // hard-coded.
      String baseGroupName = serviceHDFS.getBaseRoleConfigGroup("DATANODE").getName();
      proxy.deleteRoleConfigGroup(baseGroupName);
      fail("Delete should fail when the group is base.");
    } catch (BadRequestException e) {
      // Expected
    }
  }

  @Test
  public void testAddingRoles() {
    ApiRoleConfigGroup group = buildGroup("group5", "DATANODE");
    createSingleGroup(group);
    ApiRoleConfigGroup readGroup = getProxy().readRoleConfigGroup("group5");
    checkGroupEqual(group, readGroup, true);

    // Create a role and check that it is in the base group
    ApiRole role1 = createRole(cluster1.getName(), serviceHDFS.getName(), "DATANODE", host1);
    // The server assigns every new role to a group even though createRole sets none.
    assertNotNull(role1.getRoleConfigGroupRef());
    // role1 is used inside the anonymous class, so it must stay effectively final.
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        DbService service = cmfEM.findServiceByName(serviceHDFS.getName());
        String baseGroupName = service.getBaseRoleConfigGroup("DATANODE").getName();
        assertEquals(role1.getRoleConfigGroupRef().getRoleConfigGroupName(), baseGroupName);
      }
    });

    // Test moving.
    ApiRoleNameList roles = new ApiRoleNameList();
    roles.add(role1.getName());
    RoleConfigGroupsResource proxy = getProxy();
    // moveRoles returns the moved roles with their new group ref. The local role1 still names the
    // base group, so its ref is changed by hand before the equality checks.
    ApiRoleList movedRoles = proxy.moveRoles("group5", roles);
    // Manually set the ref's new config group
    role1.getRoleConfigGroupRef().setRoleConfigGroupName("group5");
    assertTrue(movedRoles.size() == 1);
    assertEquals(role1, movedRoles.get(0));
    ApiRoleList actualRoles = proxy.readRoles("group5");
    assertTrue(actualRoles.size() == 1);
    assertEquals(role1, actualRoles.get(0));

    // Trying to add a role of a different type should fail.
    ApiRole role2 = createRole(cluster1.getName(), serviceHDFS.getName(), "NAMENODE", host1);
    roles = new ApiRoleNameList();
    roles.add(role2.getName());
    try {
      movedRoles = proxy.moveRoles("group5", roles);
      fail("Should fail when adding roles of different role type.");
    } catch (BadRequestException e) {
      // Expected
    }

    // Trying to add a role of a different service should fail
    ApiRole role3 = createRole(cluster1.getName(), serviceHBASE.getName(), "REGIONSERVER", host1);
    roles = new ApiRoleNameList();
    roles.add(role3.getName());
    try {
      movedRoles = proxy.moveRoles("group5", roles);
      fail("Should fail when adding roles of a different service.");
    } catch (NotFoundException e) {
      // Expected
    }

    // Trying to add a role of a different cluster
    ApiRole role4 = createRole(cluster2.getName(), serviceHDFScluster2.getName(), "DATANODE", host2);
    roles = new ApiRoleNameList();
    roles.add(role4.getName());
    try {
      movedRoles = proxy.moveRoles("group5", roles);
      fail("Should fail when adding roles of a different cluster.");
    } catch (NotFoundException e) {
      // Expected
    }

    // Deleting the four roles keeps base groups of hdfs1 and hbase1 free of leftover roles, which
    // testRemovingRoles relies on when it counts the roles in a base group.
    ApiTestUtils.deleteRole(getRootProxy().getRootV1(), role1);
    ApiTestUtils.deleteRole(getRootProxy().getRootV1(), role2);
    ApiTestUtils.deleteRole(getRootProxy().getRootV1(), role3);
    ApiTestUtils.deleteRole(getRootProxy().getRootV1(), role4);
  }

  @Test
  public void testMovingRoles() {
    // Create 2 groups of the same role type
    ApiRoleConfigGroup groupOriginal = buildGroup("group-original", "DATANODE");
    createSingleGroup(groupOriginal);

    ApiRoleConfigGroup groupNew = buildGroup("group-new", "DATANODE");
    createSingleGroup(groupNew);

    // Create a role and move it back and forth
    ApiRole role1 = createRole(cluster1.getName(), serviceHDFS.getName(), "DATANODE", host1);
    // The same name list is reused for every move below, so each call acts on role1 only.
    ApiRoleNameList roles = new ApiRoleNameList();
    roles.add(role1.getName());

    // Move the role into the first group.
    RoleConfigGroupsResource proxy = getProxy();
    ApiRoleList movedRoles = proxy.moveRoles("group-original", roles);
    // Manually set the ref's new config group
    role1.getRoleConfigGroupRef().setRoleConfigGroupName("group-original");
    assertTrue(movedRoles.size() == 1);
    assertEquals(role1, movedRoles.get(0));

    // Move the role into the second group.
    movedRoles = getProxy().moveRoles("group-new", roles);
    role1.getRoleConfigGroupRef().setRoleConfigGroupName("group-new");
    assertTrue(movedRoles.size() == 1);
    assertEquals(role1, movedRoles.get(0));

    movedRoles = getProxy().readRoles("group-new");
    assertTrue(movedRoles.size() == 1);
    assertEquals(role1, movedRoles.get(0));

    // After the second move the first group is empty, so a move takes a role out of its old group
    // as well as putting it in the new one.
    movedRoles = getProxy().readRoles("group-original");
    assertTrue(movedRoles.size() == 0);

    // Now test moving between groups of different types
    ApiRoleConfigGroup groupWrongType = buildGroup("group-wrong-type", "NAMENODE");
    createSingleGroup(groupWrongType);

    try {
      movedRoles = getProxy().moveRoles("group-wrong-type", roles);
      fail("Should not move roles to a group of a different role type.");
    } catch (BadRequestException e) {
      // Expected
    }

    ApiTestUtils.deleteRole(getRootProxy().getRootV1(), role1);
  }

  @Test
  public void testRemovingRoles() {
    String baseGroupName = serviceHBASE.getBaseRoleConfigGroup("REGIONSERVER").getName();

    ApiRoleConfigGroup groupOriginal = buildGroup("non-default-group", "REGIONSERVER");
    ApiRoleConfigGroupList list = new ApiRoleConfigGroupList();
    list.add(groupOriginal);
    // Created through the HBASE proxy directly, because createSingleGroup only posts to hdfs1.
    getProxyHBASE().createRoleConfigGroups(list);

    // No roles in the new group yet
    ApiRoleList r = getProxyHBASE().readRoles(groupOriginal.getName());
    assertEquals(0, r.size());

    // Create a role; it should not land in the new group
    ApiRole role1 = createRole(cluster1.getName(), serviceHBASE.getName(), "REGIONSERVER", host1);
    r = getProxyHBASE().readRoles(groupOriginal.getName());
    assertEquals(0, r.size());

    // Move role into the non-default group
    ApiRoleNameList roleNames = new ApiRoleNameList();
    roleNames.add(role1.getName());
    RoleConfigGroupsResource proxy = getProxyHBASE();
    ApiRoleList movedRoles = proxy.moveRoles("non-default-group", roleNames);
    // Manually set the ref's new config group
    role1.getRoleConfigGroupRef().setRoleConfigGroupName("non-default-group");
    assertTrue(movedRoles.size() == 1);
    assertEquals(role1, movedRoles.get(0));
    ApiRoleList roles = getProxyHBASE().readRoles("non-default-group");
    assertTrue(roles.size() == 1);
    assertEquals(role1, roles.get(0));

    // Now move the role back into the base group
    r = getProxyHBASE().readRoles(baseGroupName);
    assertTrue(r.size() == 0);
    // Moving back into the base group uses the same moveRoles call as any other target; the old
    // group is emptied and the base group holds the one role.
    ApiRoleList removedRoles = getProxyHBASE().moveRoles(baseGroupName, roleNames);
    role1.getRoleConfigGroupRef().setRoleConfigGroupName(baseGroupName);
    assertTrue(removedRoles.size() == 1);
    assertEquals(role1, removedRoles.get(0));
    roles = getProxyHBASE().readRoles("non-default-group");
    assertTrue(roles.size() == 0);
    r = getProxyHBASE().readRoles(baseGroupName);
    assertTrue(r.size() == 1);
    assertEquals(role1, r.get(0));

    ApiTestUtils.deleteRole(getRootProxy().getRootV1(), role1);
  }

  @Test
  public void testConfig() {
    ApiRoleConfigGroup groupOriginal = buildGroup("configGroup", "SECONDARYNAMENODE");
    RoleConfigGroupsResource proxy =
        getRootProxy().getRootV3().getClustersResource().getServicesResource(cluster1.getName())
            .getRoleConfigGroupsResource(serviceHDFS.getName());

    createSingleGroup(groupOriginal);

    // Read the group config
    ApiConfigList cfg = proxy.readConfig("configGroup", DataView.FULL);

    // Update group -- add config
    ApiConfigList newCfg = new ApiConfigList();
    populateConfig(cfg, newCfg);

    // Call update
    String message = "Updating config from API test";
    // Unlike updateRoleConfigGroup, updateConfig takes the message before the config list and
    // returns only the config.
    ApiConfigList updatedCfg = proxy.updateConfig("configGroup", message, newCfg);
    checkConfig(cfg, updatedCfg);

    // Check that revision is updated on service
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        DbService service = cmfEM.findServiceByName(serviceHDFS.getName());
        DbRevision rev = cmfEM.getRevisionDao().getCurrentRevision(service).getRev();
        assertEquals("Updating config from API test", rev.getMessage());
      }
    });

    // Check that config hasn't changed
    ApiRoleConfigGroup rcg = proxy.readRoleConfigGroup("configGroup");
    ApiConfigList apiCfg = proxy.readConfig(rcg.getName(), DataView.SUMMARY);
    // The config carried inside a read group must equal the SUMMARY view of that group's config,
    // not the FULL view.
    assertEquals(rcg.getConfig(), apiCfg);
  }

  /**
   * Takes the role handlers that the registry's "MGMT" handler reports as licensed; the key -1L is
   * passed as given, and the result is cast to MgmtServiceHandler.
   */
  private Collection<RoleHandler> getMgmtRoles() {
    MgmtServiceHandler mgmtHandler = (MgmtServiceHandler) sdp.getServiceHandlerRegistry().get(
        "MGMT", Long.valueOf(-1L));
    return mgmtHandler.getLicensedRoleHandlers();
  }

  @Test
  public void testCorrectConfigsForEachGroup() {

    ApiRoleConfigGroup g1 = buildGroup("g1", "DATANODE");
    // Set a custom config
    ApiConfigList c1 = new ApiConfigList();
    // The 1024L makes the product long: 1024 * 1024 * 1024 = 1073741824. The 2048 case below gives
    // 2147483648, which would overflow int to -2147483648 without the L.
    c1.add(new ApiConfig(HdfsParams.DATANODE_JAVA_HEAPSIZE.getTemplateName(), String.valueOf(1024L * 1024 * 1024)));
    g1.setConfig(c1);
    // Actually create the group
    g1 = createSingleGroup(g1);

    ApiRoleConfigGroup g2 = buildGroup("g2", "DATANODE");
    // Set a custom config
    ApiConfigList c2 = new ApiConfigList();
    c2.add(new ApiConfig(HdfsParams.DATANODE_JAVA_HEAPSIZE.getTemplateName(), String.valueOf(2048L * 1024 * 1024)));
    g2.setConfig(c2);
    // Actually create the group
    g2 = createSingleGroup(g2);

    // Config values should be different in the groups
    assertFalse(Iterables.getOnlyElement(g1.getConfig()).getValue()
        .equals(Iterables.getOnlyElement(g2.getConfig()).getValue()));
  }

  @Test
  public void testMGMT() {
    // Create a host - needed to do the setup
    TestUtils.createHost(sdp.getEntityManagerFactory(), sdp, HOST_ID, HOST_ID, "1.2.3.4");

    ApiService service = new ApiService();
    service.setRoles(Lists.<ApiRole> newArrayList());
    Set<String> roleTypes = Sets.newHashSet();
    // Each licensed handler adds one role of its type to the posted service and adds its type to
    // roleTypes, so that every type can be matched to a group later.
    for (RoleHandler rh : getMgmtRoles()) {
      ApiRole newRole = new ApiRole();
      newRole.setType(rh.getRoleName());
      service.getRoles().add(newRole);
      roleTypes.add(rh.getRoleName());
    }
    MgmtRoleConfigGroupsResource rcgResource = getProxyMGMT().getRoleConfigGroupsResource();
    getProxyMGMT().setupCMS(service);

    // Test listing groups
    ApiRoleConfigGroupList rcgs = rcgResource.readRoleConfigGroups();

    assertNotNull(rcgs);
    for (ApiRoleConfigGroup r : rcgs) {
      // Each group removes its role type from roleTypes; the isEmpty check after the loop then
      // shows every licensed type was given a group.
      assertNotNull(roleTypes.remove(r.getRoleType()));
      assertNotNull(r.getServiceRef());
      // Management groups have a service ref with no cluster name and the service name "mgmt".
      assertNull(r.getServiceRef().getClusterName());
      assertEquals("mgmt", r.getServiceRef().getServiceName());

      // Check that role config group reads work for all groups
      ApiRoleConfigGroup r2 = rcgResource.readRoleConfigGroup(r.getName());
      assertEquals(r, r2);

      ApiRoleList roles = rcgResource.readRoles(r.getName());
      assertNotNull(roles);
      // setupCMS posted one role per type, so every group holds exactly one role; the display name
      // is the failure message to show which group is wrong.
      assertEquals(r.getDisplayName(), 1, roles.size());
    }
    assertTrue(roleTypes.isEmpty());

    // Takes the first listed group; the loop above has already checked that there is a group for
    // every licensed type.
    ApiRoleConfigGroup r = rcgs.get(0);
    // Read the group config
    ApiConfigList cfg = rcgResource.readConfig(r.getName(), DataView.FULL);

    // Update group -- add configs
    ApiConfigList newCfg = new ApiConfigList();
    populateConfig(cfg, newCfg);

    // Call update
    String message = "Updating mgmt service config from API test";
    ApiConfigList updatedCfg = rcgResource.updateConfig(r.getName(), message, newCfg);
    checkConfig(cfg, updatedCfg);

    // Check that revision is updated on service
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        // The management service is looked up by its fixed name "mgmt", the same name the service
        // refs above carry.
        DbService service = cmfEM.findServiceByName("mgmt");
        DbRevision rev = cmfEM.getRevisionDao().getCurrentRevision(service).getRev();
        assertEquals("Updating mgmt service config from API test", rev.getMessage());
      }
    });
  }
}
