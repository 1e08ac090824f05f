/*
 * Exercises import and export of a whole deployment through the v2 API. newDeployment builds ten
 * hosts, an HDFS and a MAPREDUCE service in one cluster, a management service, users and manager
 * settings, and takes every entity's config from a pluggable generator function. testImportExport
 * imports that model twice with the flag true and compares each result to the expected model under
 * API version 2. It then expects an import with the flag false to throw. Valid generators drive
 * the round-trip, CDP env and redaction tests; invalid ones corrupt config names or role types so
 * that the first import must throw WebApplicationException.
 */
package com.wellerix.api.v2.impl;

import com.wellerix.api.ApiBaseTest;
import com.wellerix.api.ApiDeploymentTestUtils;
import com.wellerix.api.ApiTestUtils;
import com.wellerix.api.ApiVersionContext;
import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiClusterVersion;
import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiDeployment;
import com.wellerix.api.model.ApiHost;
import com.wellerix.api.model.ApiHostRef;
import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiRoleTypeConfig;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.model.ApiServiceConfig;
import com.wellerix.api.model.ApiUser;
import com.wellerix.api.model.ApiUserList;
import com.wellerix.api.v1.UsersResource;
import com.wellerix.api.v2.ClouderaManagerResourceV2;
import com.wellerix.api.v2.RootResourceV2;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.mgmt.MgmtParams;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmon.kaiser.host.HostThresholdConstants;
import com.wellerix.enterprise.JsonUtil2;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.ws.rs.WebApplicationException;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class ImportExportTest extends ApiBaseTest {

  /**
   * Service names by type; newService looks names up here, so a type missing from the map gives a
   * null name. The MAPREDUCE config reads the HDFS entry too, so its hdfs_service reference always
   * matches the HDFS service's name.
   */
  private static final Map<String, String> SERVICE_NAMES = ImmutableMap.of(
      "HDFS", "my_hdfs_service",
      "MAPREDUCE", "my_mapreduce_service",
      "MGMT", "my_mgmt_service");

  @Before
  public void beforeTests() {
    CmfEntityManager em = new CmfEntityManager(emf);
    // Any exception while creating the built-in auth roles is rolled back and swallowed, so this
    // setup never fails a test; close runs in every case.
    try {
      em.begin();
      em.createBuiltInAuthRoles();
      em.commit();
    } catch (Exception e) {
      em.rollback();
    } finally {
      em.close();
    }
  }

  @After
  public void after() {
    // Clears any API version a test left set so it cannot leak into the next test.
    ApiVersionContext.unsetVersion();
  }

  /**
   * The reference uses the hostname, not the host id; newDeployment gives both the same string,
   * e.g. my-host-3.
   */
  private ApiHostRef newHostRef(ApiHost host) {
    ApiHostRef ref = new ApiHostRef();
    ref.setHostId(host.getHostname());
    return ref;
  }

  /**
   * The exported list may carry extra roles per user but no missing ones. The password must come
   * back only as a 64-character hash plus a salt with local login on. Maps.uniqueIndex throws
   * IllegalArgumentException if two exported users share a name.
   */
  private void checkUserSetup(ApiUserList setupList, ApiUserList exportedList) {
    Assert.assertEquals("The setup and exported list are different sizes",
                 setupList.size(), exportedList.size());
    Map<String, ApiUser> exportMap =
        Maps.uniqueIndex(exportedList, new Function<ApiUser, String>() {
          @Override
          public String apply(ApiUser apiUser) {
            return apiUser.getName();
          }
        });

    for (ApiUser user : setupList) {
      ApiUser exportedUser = exportMap.get(user.getName());
      Assert.assertNotNull(String.format("User '%s' is missing from exported list", user.getName()),
                    exportedUser);
      for (String role : user.getRoles()) {
        Assert.assertTrue(exportedUser.getRoles().contains(role));
      }
      Assert.assertNull("Exported user has a plain-text password", exportedUser.getPassword());
      Assert.assertNotNull("Exported user missing password hash", exportedUser.getPwHash());
      Assert.assertEquals("Password hash is the wrong size", 64L, exportedUser.getPwHash().length());
      Assert.assertNotNull("Exported user missing password salt", exportedUser.getPwSalt());
      Assert.assertTrue("Exported user is not set for local login", exportedUser.getPwLogin());
    }
  }

  /**
   * The generator runs only after every field is set, so it can read them from the host it is
   * given.
   */
  private ApiHost newHost(String hostId, String hostname, String ipAddress, String rackId,
      Function<ApiHost, ApiConfigList> configGenerator) {
    ApiHost host = new ApiHost();
    host.setHostId(hostId);
    host.setHostname(hostname);
    host.setIpAddress(ipAddress);
    host.setRackId(rackId);
    host.setConfig(configGenerator.apply(host));
    return host;
  }

  /**
   * Name example: DATANODE on my-host-2 gives my_DATANODE_on_my-host-2. The type is set before the
   * generator runs because the role generators branch on it.
   */
  private ApiRole newRole(String type, ApiHostRef hostRef,
      Function<ApiRole, ApiConfigList> configGenerator) {
    ApiRole role = new ApiRole();
    role.setName(String.format("my_%s_on_%s", type, hostRef.getHostId()));
    role.setType(type);
    role.setHostRef(hostRef);
    role.setConfig(configGenerator.apply(role));
    return role;
  }

  /**
   * The type is set before the generator runs because the service generators branch on it.
   */
  private ApiService newService(String type, List<ApiRole> roles,
      Function<ApiService, ApiServiceConfig> configGenerator) {
    ApiService service = new ApiService();
    service.setName(SERVICE_NAMES.get(type));
    service.setType(type);
    service.setRoles(roles);
    service.setConfig(configGenerator.apply(service));
    return service;
  }

  /**
   * Besides building the model, this has server-side effects on users. It deletes every existing
   * user, creates the setup users, checks their export and deletes them again. Their exported form
   * stays in the deployment, so an import recreates them.
   */
  private ApiDeployment newDeployment(
      Function<ApiHost, ApiConfigList> hostConfigGenerator,
      Function<ApiService, ApiServiceConfig> serviceConfigGenerator,
      Function<ApiRole, ApiConfigList> roleConfigGenerator) {
    RootResourceV2 rootResource = getRootProxy().getRootV2();
    UsersResource usersResource = rootResource.getUsersResource();
    int numHosts = 10;

    // Create the hosts
    List<ApiHost> allHosts = Lists.newArrayList();
    for (int i = 0; i < numHosts; i++) {
      String hostId = String.format("my-host-%d", i);
      allHosts.add(newHost(hostId, hostId, String.format("1.1.1.%d", i),
                           "/default", hostConfigGenerator));
    }

    // Create the roles
    List<ApiRole> datanodes = Lists.newArrayList();
    List<ApiRole> tasktrackers = Lists.newArrayList();
    // Each host gets one DATANODE and one TASKTRACKER, and the shared role generator sees them
    // alternately. Only DATANODE calls advance ValidRoleConfigGenerator's counter.
    for (int i = 0; i < numHosts; i++) {
      datanodes.add(newRole("DATANODE", newHostRef(allHosts.get(i)), roleConfigGenerator));
      tasktrackers.add(newRole("TASKTRACKER", newHostRef(allHosts.get(i)), roleConfigGenerator));
    }
    // Both master roles sit on host 0, so HDFS and MAPREDUCE end up with 11 roles each.
    ApiRole namenode = newRole("NAMENODE",
        newHostRef(allHosts.get(0)), roleConfigGenerator);
    ApiRole jobtracker = newRole("JOBTRACKER",
        newHostRef(allHosts.get(0)), roleConfigGenerator);

    // Create the services
    List<ApiRole> hdfsRoles = Lists.newArrayList(datanodes);
    hdfsRoles.add(namenode);
    ApiService hdfs = newService("HDFS", hdfsRoles, serviceConfigGenerator);
    List<ApiRole> mapredRoles = Lists.newArrayList(tasktrackers);
    mapredRoles.add(jobtracker);
    ApiService mapred = newService("MAPREDUCE", mapredRoles, serviceConfigGenerator);

    // Create the cluster
    ApiCluster cluster = new ApiCluster();
    cluster.setName("my-hadoop-cluster");
    cluster.setVersion(ApiClusterVersion.CDH5);
    cluster.setServices(Lists.newArrayList(Arrays.asList(hdfs, mapred)));

    // Generate the users.  Delete any users that already exist first
    for (ApiUser user : usersResource.readUsers(DataView.EXPORT)) {
      usersResource.deleteUser(user.getName());
    }
    ApiUserList usersSetupList = new ApiUserList(ApiDeploymentTestUtils.createUsers());
    Assert.assertEquals("Users not created", usersSetupList.size(),
                 usersResource.createUsers(usersSetupList).size());
    ApiUserList users = usersResource.readUsers(DataView.EXPORT);
    checkUserSetup(usersSetupList, users);
    // Remove the users again; the exported list is still put into the deployment
    for (ApiUser user : users) {
      usersResource.deleteUser(user.getName());
    }

    // Generate a management service
    List<ApiRole> mgmtRoles = Lists.newArrayList(newRole("ALERTPUBLISHER",
        newHostRef(allHosts.get(0)), roleConfigGenerator));
    ApiService mgmtService = newService("MGMT", mgmtRoles, serviceConfigGenerator);

    // Generate Cloudera Manager settings with a non-null value.
    ApiConfigList cmSettings = new ApiConfigList();
    // Setting keys are upper-cased template names. testExportCensored checks that the value "It
    // works" is absent from the redacted export.
    cmSettings.add(new ApiConfig(ScmParams.LICENSE_KEY.getTemplateName().toUpperCase(),
        "It works"));
    // PUBLIC_CLOUD_STATUS is a hidden config.
    assertHidden();
    cmSettings.add(new ApiConfig(ScmParams.PUBLIC_CLOUD_STATUS.getTemplateName().toUpperCase(),
        ScmParams.PublicCloudStatus.ON_PUBLIC_CLOUD.name()));

    // Put it all together!
    ApiDeployment deployment = new ApiDeployment();
    // Users come from the export read earlier, so they carry hashes and salts rather than plain
    // passwords.
    deployment.setClusters(Lists.newArrayList(cluster));
    deployment.setHosts(allHosts);
    deployment.setUsers(users.getUsers());
    deployment.setManagementService(mgmtService);
    deployment.setManagerSettings(cmSettings);

    return deployment;
  }

  /**
   * Fails the test if PUBLIC_CLOUD_STATUS stops being hidden, so the deployment keeps covering the
   * import of a hidden setting.
   */
  private void assertHidden() {
    Assert.assertTrue(ScmParams.PUBLIC_CLOUD_STATUS.isHidden());
  }

  /*
   * Below are a list of config generators for various things in the deployment, from
   * valid configs to various kinds of invalid configs.
   */

  private class ValidHostConfigGenerator implements Function<ApiHost, ApiConfigList> {

    /**
     * Gives every host the same clock-offset threshold setting with value 1000; the host argument
     * is not read.
     */
    @Override
    public ApiConfigList apply(ApiHost host) {
      List<ApiConfig> hostConfig = Lists.newArrayList();
      hostConfig.add(new ApiConfig(
          HostThresholdConstants.HOST_CLOCK_OFFSET_THRESHOLDS_NAME, "1000"));
      return new ApiConfigList(hostConfig);
    }
  }

  private class InvalidHostConfigGenerator implements Function<ApiHost, ApiConfigList> {

    @Override
    public ApiConfigList apply(ApiHost input) {
      List<ApiConfig> hostConfig = Lists.newArrayList();
      hostConfig.add(new ApiConfig(
          "ThereIsNoWayThisIsAValidHostConfig!#@!", "a"));
      return new ApiConfigList(hostConfig);
    }
  }
  private class ValidServiceConfigGenerator implements Function<ApiService, ApiServiceConfig> {

    /**
     * Branches on service type; any type other than HDFS, MAPREDUCE or MGMT gets null. HDFS and
     * MAPREDUCE carry TestValueToRedact secrets at service level that the redaction test counts.
     * MGMT has only a role-type config.
     */
    @Override
    public ApiServiceConfig apply(ApiService service) {
      if ("HDFS".equals(service.getType())) {

        ApiRoleTypeConfig datanodeTypeConfig = new ApiRoleTypeConfig();
        datanodeTypeConfig.setRoleType("DATANODE");
        datanodeTypeConfig.add(new ApiConfig("dfs_datanode_https_port", "12345"));
        datanodeTypeConfig.add(new ApiConfig("dfs_datanode_failed_volumes_tolerated", "1"));

        ApiRoleTypeConfig namenodeTypeConfig = new ApiRoleTypeConfig();
        namenodeTypeConfig.setRoleType("NAMENODE");
        namenodeTypeConfig.add(new ApiConfig("dfs_namenode_servicerpc_address", "8022"));

        ApiServiceConfig hdfsServiceConfig = new ApiServiceConfig();
        hdfsServiceConfig.add(
            new ApiConfig("dfs_ha_fencing_cloudera_manager_secret_key",
            "TestValueToRedact"));
        hdfsServiceConfig.add(
            new ApiConfig("http_auth_signature_secret", "TestValueToRedact"));
        hdfsServiceConfig.add(
            new ApiConfig("fc_authorization_secret_key", "TestValueToRedact"));
        hdfsServiceConfig.setRoleTypeConfigs(Arrays.asList(datanodeTypeConfig, namenodeTypeConfig));
        return hdfsServiceConfig;
      } else if ("MAPREDUCE".equals(service.getType())) {

        ApiRoleTypeConfig tasktrackerTypeConfig = new ApiRoleTypeConfig();
        tasktrackerTypeConfig.setRoleType("TASKTRACKER");
        tasktrackerTypeConfig.add(new ApiConfig("task_tracker_http_port", "54321"));

        ApiServiceConfig mapredServiceConfig = new ApiServiceConfig();
        // Points MAPREDUCE at the HDFS service by the name newService gives it.
        mapredServiceConfig.add(new ApiConfig("hdfs_service", SERVICE_NAMES.get("HDFS")));
        mapredServiceConfig.add(
            new ApiConfig("fc_authorization_secret_key", "TestValueToRedact"));
        mapredServiceConfig.setRoleTypeConfigs(Arrays.asList(tasktrackerTypeConfig));
        return mapredServiceConfig;
      } else if ("MGMT".equals(service.getType())) {
        ApiServiceConfig mgmtServiceConfig = new ApiServiceConfig();
        ApiRoleTypeConfig alertPublisherRoleTypeConfig = new ApiRoleTypeConfig();
        alertPublisherRoleTypeConfig.setRoleType("ALERTPUBLISHER");
        alertPublisherRoleTypeConfig.add(new ApiConfig("alert_mailserver_port", "123"));
        // The list is set before the add on the next line, which goes through the getter.
        mgmtServiceConfig.setRoleTypeConfigs(Lists.<ApiRoleTypeConfig>newArrayList());
        mgmtServiceConfig.getRoleTypeConfigs().add(alertPublisherRoleTypeConfig);
        return mgmtServiceConfig;
      }
      return null;
    }
  }

  private class InvalidServiceLevelConfigGenerator implements Function<ApiService, ApiServiceConfig> {
    @Override
    public ApiServiceConfig apply(ApiService service) {
      ApiServiceConfig serviceConfig = new ValidServiceConfigGenerator().apply(service);
      if (serviceConfig != null) {
        for (ApiConfig config : serviceConfig) {
          config.setName("ThisIsNotAValidServiceConfigName... kfdflkf");
        }
      }
      return serviceConfig;
    }
  }

  private class InvalidRoleTypeServiceConfigGenerator implements Function<ApiService, ApiServiceConfig> {
    @Override
    public ApiServiceConfig apply(ApiService service) {
      ApiServiceConfig config = new ValidServiceConfigGenerator().apply(service);

      for (ApiRoleTypeConfig roleTypeConfig : config.getRoleTypeConfigs()) {
        roleTypeConfig.setRoleType("THISISANINVALIDROLETYPE*(#*(*");
      }
      return config;
    }
  }

  private class InvalidRoleTypeConfigNameGenerator implements Function<ApiService, ApiServiceConfig> {
    @Override
    public ApiServiceConfig apply(ApiService service) {
      ApiServiceConfig serviceConfig = new ValidServiceConfigGenerator().apply(service);
      for (ApiRoleTypeConfig roleTypeConfig : serviceConfig.getRoleTypeConfigs()) {
        for (ApiConfig config : roleTypeConfig.getConfigs()) {
          config.setName("ThisIsAnInvalidRoleTypeConfigName23289382");
        }
      }
      return serviceConfig;
    }
  }

  private class ValidRoleConfigGenerator implements Function<ApiRole, ApiConfigList> {
    /**
     * Counts DATANODE calls on this instance, so a fresh generator is needed for each deployment
     * to repeat the same values.
     */
    private int numDatanodes = 0;

    @Override
    public ApiConfigList apply(ApiRole role) {
      if ("JOBTRACKER".equals(role.getType())) {
        List<ApiConfig> jtConfig = Lists.newArrayList();
        jtConfig.add(new ApiConfig("mapred_job_tracker_handler_count", "31452"));
        jtConfig.add(new ApiConfig("job_tracker_id", "jt_id"));
        jtConfig.add(new ApiConfig("role_jceks_password", "TestValueToRedact"));
        return new ApiConfigList(jtConfig);
      } else if ("DATANODE".equals(role.getType())) {
        List<ApiConfig> roleLevelConfig = Lists.newArrayList();
        // Post-increment: calls 1, 4, 7 and 10 (counter 0, 3, 6, 9) add a data dir and port. The
        // port is formatted after the increment, giving 1001, 1004, 1007 and 10010.
        if (numDatanodes++ % 3 == 0) {
          roleLevelConfig.add(new ApiConfig("dfs_data_dir_list", "/tmp/fooDir"));
          roleLevelConfig.add(new ApiConfig("dfs_datanode_port", String.format("100%d", numDatanodes)));
        }
        roleLevelConfig.add(new ApiConfig("role_jceks_password", "TestValueToRedact"));
        return new ApiConfigList(roleLevelConfig);
      } else if ("ALERTPUBLISHER".equals(role.getType())) {
        ApiConfigList alertPublisherConfig = new ApiConfigList();
        alertPublisherConfig.add(new ApiConfig("alert_mailserver_hostname", "foo.com"));
        alertPublisherConfig.add(new ApiConfig(
            MgmtParams.AlertPublisherParams.ALERT_MAILSERVER_PASSWORD.getParamSpec()
                .getTemplateName(), "TestValueToRedact"));
        alertPublisherConfig.add(new ApiConfig("role_jceks_password", "TestValueToRedact"));
        return alertPublisherConfig;
      } else if ("NAMENODE".equals(role.getType())) {
        List<ApiConfig> nnConfig = Lists.newArrayList();
        nnConfig.add(new ApiConfig("namenode_id", "nn_id"));
        nnConfig.add(new ApiConfig("role_jceks_password", "TestValueToRedact"));
        return new ApiConfigList(nnConfig);
      } else if ("TASKTRACKER".equals(role.getType())) {
        ApiConfigList ttConfig = new ApiConfigList();
        ttConfig.add(new ApiConfig("role_jceks_password", "TestValueToRedact"));
        return ttConfig;
      } else {
        // Unknown role types get null, which newRole stores as the role's config.
        return null;
      }
    }
  }

  private class InvalidRoleConfigGenerator implements Function<ApiRole, ApiConfigList> {

    /**
     * Every config of a role gets the same invalid name; null for unknown types is passed through
     * unchanged.
     */
    @Override
    public ApiConfigList apply(ApiRole role) {
      ApiConfigList list = new ValidRoleConfigGenerator().apply(role);
      if (list != null) {
        for (ApiConfig config : list) {
          config.setName("ThIsIsAnInvalidName622&^%39220");
        }
      }
      return list;
    }
  }

  private void testImportExport(
      Function<ApiHost, ApiConfigList> hostConfigGenerator,
      Function<ApiService, ApiServiceConfig> serviceConfigGenerator,
      Function<ApiRole, ApiConfigList> roleConfigGenerator) throws Exception {
    RootResourceV2 rootResource = getRootProxy().getRootV2();
    ClouderaManagerResourceV2 clouderaManagerResourceV2 =
        rootResource.getClouderaManagerResource();

    // With an invalid generator, the first import below throws, so nothing after it runs.
    ApiDeployment deployment = newDeployment(hostConfigGenerator, serviceConfigGenerator,
        roleConfigGenerator);

    // The import is expected to add CDP_ENV set to DATA_CENTER.
    // Update the expected deployment to account for this.
    ApiDeployment expectedDeployment = deployment;
    expectedDeployment.getManagerSettings().add(new ApiConfig(
        ScmParams.CDP_ENV.getTemplateName().toUpperCase(),
        ScmParams.CdpEnv.DATA_CENTER.name()));

    // Import the same deployment twice
    for (int i = 0; i < 2; i++) {
      ApiDeployment createdDeployment = clouderaManagerResourceV2
          .updateDeployment(deployment, true);

      // Verify that the deployments match, compared as API version 2.
      ApiVersionContext.setVersion(2);
      try {
        ApiTestUtils.deploymentsEquals(expectedDeployment, createdDeployment);
      } finally {
        // Unset in finally so a failed comparison does not leave version 2 set.
        ApiVersionContext.unsetVersion();
      }
    }
    // Test that updating a deployment when entities already exist causes an error.
    try {
      clouderaManagerResourceV2.updateDeployment(deployment, false);
      // Assert.fail throws AssertionError, not WebApplicationException, so the catch below does
      // not hide it.
      Assert.fail("Updating a deployment with entities that already exist succeeded");
    } catch (WebApplicationException e) {
      // This is expected
    }
  }

  @Test
  public void testValidImportExport() throws Exception {
    currentUserMgr.setAuthenticated(false);
    testImportExport(new ValidHostConfigGenerator(), new ValidServiceConfigGenerator(),
        new ValidRoleConfigGenerator());
  }

  /**
   * Verifies that CDP Env cannot be modified during import.
   */
  @Test
  public void testChangeCdpEnv() throws Exception {
    // The first deployment sets CDP_ENV to PUBLIC_CLOUD; the second has no CDP_ENV. Both results
    // must equal the first deployment, so the stored PUBLIC_CLOUD value survives the second
    // import.
    currentUserMgr.setAuthenticated(false);

    ApiDeployment deployment1 = newDeployment(new ValidHostConfigGenerator(),
        new ValidServiceConfigGenerator(), new ValidRoleConfigGenerator());
    deployment1.getManagerSettings().add(new ApiConfig(
        ScmParams.CDP_ENV.getTemplateName().toUpperCase(),
        ScmParams.CdpEnv.PUBLIC_CLOUD.name()));

    // Fresh generators restart the datanode counter, so both deployments get identical role
    // configs. Each newDeployment call also resets the server's users.
    ApiDeployment deployment2 = newDeployment(new ValidHostConfigGenerator(),
        new ValidServiceConfigGenerator(), new ValidRoleConfigGenerator());

    ApiVersionContext.setVersion(2);
    RootResourceV2 rootResource = getRootProxy().getRootV2();
    ClouderaManagerResourceV2 clouderaManagerResourceV2 =
        rootResource.getClouderaManagerResource();

    try {
      ApiDeployment createdDeployment1 = clouderaManagerResourceV2.updateDeployment(deployment1, true);
      ApiTestUtils.deploymentsEquals(deployment1, createdDeployment1);

      ApiDeployment createdDeployment2 = clouderaManagerResourceV2.updateDeployment(deployment2, true);
      ApiTestUtils.deploymentsEquals(deployment1, createdDeployment2);

    } finally {
      ApiVersionContext.unsetVersion();

      CmfEntityManager em = new CmfEntityManager(emf);
      em.begin();
      // Stores DATA_CENTER back directly, so later tests start from the value testImportExport
      // expects after import.
      om.setConfig(em, ScmParams.CDP_ENV, ScmParams.CdpEnv.DATA_CENTER,
          null, null, null, em.getScmConfigProvider().getConfigContainer(), null);
      em.commit();
      em.close();
    }
  }

  @Test
  public void testExportCensored() throws Exception {
    currentUserMgr.setAuthenticated(false);
    RootResourceV2 rootResource = getRootProxy().getRootV2();
    ClouderaManagerResourceV2 clouderaManagerResourceV2 =
        rootResource.getClouderaManagerResource();

    // Import some stuff with secrets
    ApiDeployment deployment = newDeployment(new ValidHostConfigGenerator(),
        new ValidServiceConfigGenerator(), new ValidRoleConfigGenerator());
    clouderaManagerResourceV2.updateDeployment(deployment, true);

    // Do the actual export and check that the secret is censored
    ApiDeployment censored = clouderaManagerResourceV2.getDeployment(DataView.EXPORT_REDACTED);
    String censoredString = JsonUtil2.valueAsString(censored);

    // Neither the generators' secret values nor the license key value may appear anywhere in the
    // redacted JSON.
    Assert.assertFalse(censoredString.contains("TestValueToRedact"));
    Assert.assertFalse(censoredString.contains("It works"));
    // Expected number of "REDACTED" pieces grows with the number of exported users
    Assert.assertEquals(30 + censored.getUsers().size(), censoredString.split("REDACTED").length);
  }

  @Test(expected=WebApplicationException.class)
  public void testInvalidHostConfig() throws Exception {
    // The first import throws and satisfies the expected exception before any comparison or
    // non-overwrite import runs.
    testImportExport(new InvalidHostConfigGenerator(), new ValidServiceConfigGenerator(),
        new ValidRoleConfigGenerator());
  }

  @Test(expected=WebApplicationException.class)
  public void testInvalidServiceLevelConfig() throws Exception {
    // MGMT has no service-level configs, so only HDFS and MAPREDUCE carry the invalid names.
    testImportExport(new ValidHostConfigGenerator(), new InvalidServiceLevelConfigGenerator(),
        new ValidRoleConfigGenerator());
  }

  @Test(expected=WebApplicationException.class)
  public void testInvalidRoleTypeServiceConfig() throws Exception {
    testImportExport(new ValidHostConfigGenerator(), new InvalidRoleTypeServiceConfigGenerator(),
        new ValidRoleConfigGenerator());
  }

  @Test(expected=WebApplicationException.class)
  public void testInvalidRoleTypeConfigName() throws Exception {
    testImportExport(new ValidHostConfigGenerator(), new InvalidRoleTypeConfigNameGenerator(),
        new ValidRoleConfigGenerator());
  }

  @Test(expected=WebApplicationException.class)
  public void testInvalidRoleConfig() throws Exception {
    // Every role in all three services gets invalid config names.
    testImportExport(new ValidHostConfigGenerator(), new ValidServiceConfigGenerator(),
        new InvalidRoleConfigGenerator());
  }
}
