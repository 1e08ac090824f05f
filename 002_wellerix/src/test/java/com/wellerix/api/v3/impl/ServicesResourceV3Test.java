package com.wellerix.api.v3.impl;

import com.wellerix.api.ApiBaseTest;
import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiClusterRef;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiDeployment;
import com.wellerix.api.model.ApiRoleConfigGroup;
import com.wellerix.api.model.ApiRoleTypeConfig;
import com.wellerix.api.model.ApiRollingRestartArgs;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.model.ApiServiceConfig;
import com.wellerix.api.model.ApiServiceList;
import com.wellerix.api.model.ApiUser;
import com.wellerix.api.v1.ServicesResource;
import com.wellerix.api.v3.ServicesResourceV3;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.mapreduce.MapReduceServiceHandler;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.BadRequestException;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Tests for the v3 services resource against a deployment that holds one cluster with a single
 * HDFS service, rebuilt before each test and wiped after it.
 */
public class ServicesResourceV3Test extends ApiBaseTest {
  private ApiCluster cluster;
  private ApiService hdfs;

  @Before
  public void setupServices() {
    // Authentication is turned off so that the calls below pass every login and authorization
    // check.
    currentUserMgr.setAuthenticated(false);
    CmfEntityManager em = new CmfEntityManager(emf);
    try {
      em.begin();
      em.createBuiltInAuthRoles();
      em.commit();
    } catch (Exception e) {
      em.rollback();
    } finally {
      em.close();
    }

    ApiDeployment deployment = new ApiDeployment();
    ApiUser user = new ApiUser();
    user.setName("admin");
    user.setPwHash("abcde");
    user.setPwSalt(1234L);
    user.setPwLogin(true);
    user.setRoles(ImmutableSet.of("ROLE_ADMIN"));
    // The admin user goes into the imported deployment alongside the cluster, so the deployment
    // keeps an administrator.
    deployment.setUsers(Arrays.asList(new ApiUser [] { user }));

    cluster = new ApiCluster();
    cluster.setName("cluster1");
    cluster.setVersion(getOldestSupportedVersion());
    hdfs = new ApiService();
    hdfs.setName("hdfs1");
    hdfs.setType("HDFS");
    // The service carries a reference to its cluster by name, so it must be built after the
    // cluster name is set.
    hdfs.setClusterRef(new ApiClusterRef(cluster.getName(),
                                         cluster.getDisplayName()));
    cluster.setServices(Arrays.asList(new ApiService [] { hdfs }));
    deployment.setClusters(Arrays.asList(new ApiCluster [] { cluster }));

    // The second argument lets the import replace whatever deployment is already present, so every
    // test starts from the same single HDFS service.
    getRootProxy().getRootV3().getClouderaManagerResource().updateDeployment(
        deployment, true);
  }

  @After
  public void cleanup() {
    // Tests share one database, so every row created during a test is removed here to keep the
    // next setupServices import from conflicting with it.
    cleanDatabase();
  }

  private ServicesResource getServicesResource(ApiCluster cluster) {
    return getRootProxy().getRootV1().getClustersResource().
        getServicesResource(cluster.getName());
  }

  private ServicesResourceV3 getServicesResourceV3(ApiCluster cluster) {
    return getRootProxy().getRootV3().getClustersResource().
        getServicesResource(cluster.getName());
  }

  /**
   * Returns the first config whose role type matches, or null if there is none; a null is then
   * handed to checkConfig unchanged.
   */
  private ApiRoleTypeConfig findRoleTypeConfigByType(
      List<ApiRoleTypeConfig> cfgs, String roleType) {
    for (ApiRoleTypeConfig cfg : cfgs) {
      if (cfg.getRoleType().equals(roleType)) {
        return cfg;
      }
    }
    return null;
  }

  /**
   * Every rolling restart in this class targets the HDFS service created in setup.
   */
  private ApiCommand runJob(ApiRollingRestartArgs args) {
    return getRootProxy().getRootV3().getClustersResource().
        getServicesResource(cluster.getName()).
        rollingRestart(hdfs.getName(), args);
  }

  /**
   * Only BadRequestException counts as a rejection; any other exception fails the test.
   */
  private void tryRollingRestartInvalidArgs(ApiRollingRestartArgs args) {
    try {
      runJob(args);
      Assert.fail("Should have failed with invalid arguments.");
    } catch (BadRequestException e) {
      // expected
    }
  }

  @Test
  public void testRollingRestart() {
    // Test invalid arguments were rejected.
    ApiRollingRestartArgs args = new ApiRollingRestartArgs();

    // Too few batch size
    args.setSlaveBatchSize(0);
    tryRollingRestartInvalidArgs(args);
    // The args object is reused, so each bad field is reset to a valid value before the next case,
    // so that every rejection comes from one field only.
    args.setSlaveBatchSize(2);  // Set to a good value for further tests.

    //Negative thresholds
    args.setSlaveFailCountThreshold(-1);
    tryRollingRestartInvalidArgs(args);

    // Zero is the lowest accepted threshold; only negative values are rejected.
    args.setSlaveFailCountThreshold(0); // Set to a good value for further tests.
    // Validate that with good values the service role cmd was submitted
    // successfully.
    runJob(args);
  }


  /**
   * Update service config from a v1 API.
   * Verify that config for role-type entities can only be updated through the v1
   * API, not the v3 API.
   */
  @Test
  public void testServiceConfig() {
    ApiService svc = hdfs;
    // The v1 read returns role-type configs, which become the reference for the update.
    ApiServiceConfig cfg = getServicesResource(cluster).
        readServiceConfig(svc.getName(), DataView.FULL);
    // The NameNode service RPC port is expected to come back at its initial value after the update
    // resets the defaults, not at its old value.
    Map<String, String> nnSpecialDefaults = ImmutableMap.of(
        HdfsParams.NAMENODE_HDFS_SERVICE_RPC_PORT.getTemplateName(),
        HdfsParams.NAMENODE_HDFS_SERVICE_RPC_PORT_INITIAL_VALUE.toString());
    Assert.assertNotNull(cfg.getRoleTypeConfigs());

    // V3 API returns no role-type configs.
    ApiServiceConfig cfgV3 = getServicesResourceV3(cluster).
        readServiceConfig(svc.getName(), DataView.FULL);
    Assert.assertNull(cfgV3.getRoleTypeConfigs());

    ApiServiceConfig newCfg = new ApiServiceConfig();
    // Service-level settings are copied as they are, so only role-type configs differ from what
    // was read.
    populateConfig(cfg, newCfg);

    // Tweak NN role-group configs to perform the default reset
    List<ApiRoleTypeConfig> newRoleTypeConfigs = Lists.newArrayList();
    for (ApiRoleTypeConfig rtCfg : cfg.getRoleTypeConfigs()) {
      ApiRoleTypeConfig newRtCfg = new ApiRoleTypeConfig();
      newRtCfg.setRoleType(rtCfg.getRoleType());
      populateConfig(rtCfg, newRtCfg, nnSpecialDefaults);
      newRoleTypeConfigs.add(newRtCfg);
    }
    newCfg.setRoleTypeConfigs(newRoleTypeConfigs);

    // update
    String message = "ServiceConfig update test.";
    ApiServiceConfig updatedCfg = getServicesResource(cluster).
            updateServiceConfig(svc.getName(), message, newCfg);
    // The update's return value is replaced by a fresh read, so the check reflects what was
    // stored.
    updatedCfg = getServicesResource(cluster).
        readServiceConfig(svc.getName(), DataView.FULL);
    Assert.assertNotNull(updatedCfg.getRoleTypeConfigs());
    for (ApiRoleTypeConfig rtCfg : cfg.getRoleTypeConfigs()) {
      ApiRoleTypeConfig updatedRtCfg = findRoleTypeConfigByType(
          updatedCfg.getRoleTypeConfigs(), rtCfg.getRoleType());
      checkConfig(rtCfg, updatedRtCfg, nnSpecialDefaults);
    }

    // The same newCfg that v1 accepted is sent to v3, so the rejection is caused only by its
    // role-type configs.
    try {
      String message2 = "This update will fail.";
      getServicesResourceV3(cluster).updateServiceConfig(
          svc.getName(), message2, newCfg);
      Assert.fail("Should not allow role-type config update from API v3.");
    } catch (BadRequestException e) {
      // expected
    }
  }

  @Test
  public void testUpdateService() {
    hdfs.setDisplayName("my-hdfs-service");
    // The v3 update can change a service's display name.
    ApiService updated = getServicesResourceV3(cluster).updateService(hdfs.getName(), hdfs);
    Assert.assertEquals(hdfs.getDisplayName(), updated.getDisplayName());

    ApiService hive = new ApiService();
    hive.setName("hive1");
    hive.setType("HIVE");
    hive.setDisplayName("my-service");
    getServicesResource(cluster).createServices(
        new ApiServiceList(Arrays.asList(hive)));

    // Display names must be unique across services, so taking Hive's name must be refused.
    hdfs.setDisplayName(hive.getDisplayName());
    try {
      getServicesResourceV3(cluster).updateService(hdfs.getName(), hdfs);
      Assert.fail("Should have failed to update service with conflicting display name.");
    } catch (BadRequestException e) {
      // expected
    }
  }

  @Test
  public void testVersionedServiceProperties() {
    // There is only one service in the cluster, so index 0 is always the HDFS service.
    ApiService hdfsV1 = getServicesResource(cluster).readServices(DataView.EXPORT).
        get(0);
    Assert.assertNull("ApiService v1 should not have role config groups.", hdfsV1.
        getRoleConfigGroups());
    Assert.assertNotNull("ApiService v1 should have role type configs.", hdfsV1.
        getConfig().
        getRoleTypeConfigs());
    ApiService hdfsV3 = getServicesResourceV3(cluster).readServices(DataView.EXPORT).
        get(0);
    Assert.
        assertNull("ApiService v3 should not have role type configs.", hdfsV3.getConfig().
            getRoleTypeConfigs());
    Assert.
        assertNotNull("ApiService v3 should have role config groups.", hdfsV3.
            getRoleConfigGroups());
  }

  // CM should create base role config groups for MR service.
  @Test
  public void testCreateServiceWithAnonymousBaseGroups() {
    final String displayName = "mrTestDisplayName";
    final String baseSuffix = "Base";

    // Manually create a MapReduce service object.
    final String mrName = "mapreduce1";
    ApiService mr = new ApiService();
    mr.setName(mrName);
    mr.setDisplayName(displayName);
    mr.setType("MAPREDUCE");
    mr.setClusterRef(new ApiClusterRef(cluster.getName(),
                                       cluster.getDisplayName()));

    // Add all role-type ApiRoleConfigGroups and set their respective RoleType
    // and displayName fields.
    //
    // Populate anonymous base groups as well.
    List<ApiRoleConfigGroup> groups = Lists.newArrayList();
    // Each role type gets two groups: a base group with no name and a regular group whose name
    // equals its display name, e.g. "mrTestDisplayNameJOBTRACKER".
    for (MapReduceServiceHandler.RoleNames e : MapReduceServiceHandler.RoleNames.values()) {
      final ApiRoleConfigGroup baseGrp = new ApiRoleConfigGroup();
      baseGrp.setRoleType(e.name());
      baseGrp.setBase(true);
      baseGrp.setDisplayName(displayName + e.name() + baseSuffix);

      groups.add(baseGrp);

      final ApiRoleConfigGroup grp = new ApiRoleConfigGroup();
      grp.setRoleType(e.name());
      grp.setBase(false);
      grp.setDisplayName(displayName + e.name());
      // set group names to allow us to fetch them later.
      grp.setName(grp.getDisplayName());
      groups.add(grp);
    }
    mr.setRoleConfigGroups(groups);

    // Create a service with role config groups populated.
    ServicesResourceV3 servicesResourceV3 = getServicesResourceV3(cluster);
    servicesResourceV3.createServices(new ApiServiceList(ImmutableList.of(mr)));
    // Cleared so the assertNotNull below shows that the service was found by reading it back, not
    // left over from the local object.
    mr = null;
    // Get the service we just created
    for (ApiService service : servicesResourceV3.readServices(DataView.SUMMARY)) {
      if ("MAPREDUCE".equals(service.getType())) {
        mr = service;
        break;
      }
    }

    // Verify that the service we just created is OK
    Assert.assertNotNull("Could not find new MR service", mr);
    Assert.assertEquals(mrName, mr.getName());
    Assert.assertEquals(displayName, mr.getDisplayName());
    Assert.assertFalse(Strings.isNullOrEmpty(mr.getName()));

    // Get a list of all the expected role config group types that MR service can
    // create.
    // For each role config group, make sure they get their associated ApiRoleType
    // and ApiRoleConfigGroup.
    // Make sure each of the role types have a role each.
    final Set<String> remainingBaseGroupTypes = Sets.newHashSet();
    final Set<String> remainingRegularGroupTypes = Sets.newHashSet();
    for (MapReduceServiceHandler.RoleNames e : MapReduceServiceHandler.RoleNames.values()) {
      remainingBaseGroupTypes.add(e.name());
      remainingRegularGroupTypes.add(e.name());
    }

    for (ApiRoleConfigGroup grp : servicesResourceV3.getRoleConfigGroupsResource(
        mrName).readRoleConfigGroups()) {
      Assert.assertFalse(Strings.isNullOrEmpty(grp.getName()));

      String roleType = grp.getRoleType();
      // We need to fetch the roleType as well as the display names of the two
      // types of groups.
      String expectedName;
      if (grp.isBase()) {
        // remove returns false if this type's base group was already seen, so a duplicate group
        // fails here.
        Assert.assertTrue(remainingBaseGroupTypes.remove(roleType));
        expectedName = displayName + roleType + baseSuffix;
      } else {
        Assert.assertTrue(remainingRegularGroupTypes.remove(roleType));
        // Base groups are given no name on creation, so only the regular group's name is compared
        // with what was set.
        expectedName = displayName + roleType;

        // Verify that the fetched name has the one whose group name we set explicitly above
        Assert.assertEquals(expectedName, grp.getName());
      }

      Assert.assertEquals(expectedName, grp.getDisplayName());
    }

    // Anything left means a role type got no group of that kind.
    Assert.assertTrue(remainingBaseGroupTypes.toString(), remainingBaseGroupTypes.isEmpty());
    Assert.assertTrue(remainingRegularGroupTypes.toString(), remainingRegularGroupTypes.isEmpty());
  }
}
