/*
 * Tests the Spark2OnYarnMigration60 upgrade handler, which turns a SPARK2_ON_YARN service into a
 * SPARK_ON_YARN service, and its pre-upgrade check for clashing gateway client config priorities.
 * Every test runs inside runInTransaction on a cluster that setupCluster creates at release 5.10
 * with HDFS and YARN services. Each test then adds Spark services through
 * addSparkServiceToCluster, and cleanDatabase clears everything afterwards. The conversion tests
 * fetch the upgrade handlers for the new release, call convertConfigs on the first one, then call
 * updateRelease to bump the cluster version, and check role types, config groups and copied
 * values. The validation tests set gateway priorities and count the validations that
 * getPreUpgradeValidations returns.
 */
package com.wellerix.cmf.service.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wellerix.cmf.VersionData;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationCollection;
import com.wellerix.cmf.service.config.ConfigSpec;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.service.config.ServiceParamSpec;
import com.wellerix.cmf.service.csd.components.FirstPartyCsdServiceTypes;
import com.wellerix.cmf.service.csd.components.ThirdPartyCsdServiceTypes;
import com.wellerix.cmf.service.yarn.YarnParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.parcel.ParcelHelpers;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.VersionChangeException;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class Spark2OnYarnMigration60Test extends AbstractBaseTest {

  /**
   * The release the cluster is created at, and the one the SPARK2_ON_YARN handler is looked up
   * against. Asking for upgrade handlers at this release is expected to throw.
   */
  Release oldRelease = CdhReleases.of(5L, 10L);
  /**
   * Upgrade target: the current major release taken from VersionData, used both for handler lookup
   * and for updateRelease.
   */
  Release newRelease = CdhReleases.of(VersionData.getRelease().major());

  ServiceHandler spark2Handler = sdp.getServiceHandlerRegistry().get(
      "SPARK2_ON_YARN", oldRelease);
  /**
   * Event log path spec of the SPARK2 service type. Its default is the value expected to carry
   * over when nothing was set.
   */
  PathParamSpec path2 = spark2Handler.getConfigSpec()
      .getParam(ThirdPartyCsdServiceTypes.SPARK2_ON_YARN_EVENT_LOG);

  ServiceHandler sparkHandler = sdp.getServiceHandlerRegistry().get(
      "SPARK_ON_YARN", newRelease);
  /**
   * Event log path spec of the converted service type at the new release, used to read the value
   * after conversion.
   */
  PathParamSpec path = sparkHandler.getConfigSpec()
      .getParam(FirstPartyCsdServiceTypes.SPARK_ON_YARN_EVENT_LOG);

  @BeforeClass
  public static void setup() throws Exception {
    // Parcel caching is turned off before the base setup runs.
    ParcelHelpers.setCaching(false);
    // Registers the Spark2 CSD, the Spark on YARN 5.10 CSD and the Spark CSD, so that handlers
    // exist for both the source and the target service types.
    AbstractBaseTest.setup(true, false, false, false,
        ImmutableList.of(
            CsdTestUtils.getSpark2Bundle(),
            CsdTestUtils.getSparkOnYarn510Bundle(),
            CsdTestUtils.getSparkBundle()));
  }

  /**
   * Shared by the helpers and the tests. It is replaced for each test by setupCluster.
   */
  DbCluster cluster;

  @Before
  public void setupCluster() {
    // Runs in its own transaction so that the cluster and its services are already persisted when
    // each test opens its own transaction.
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        cluster = new DbCluster("cluster1", oldRelease);
        em.persistCluster(cluster);

        // These exact names matter: addDependencies finds the services by "hdfs-1" and "yarn-1".
        DbService hdfs = new DbService(cluster, "hdfs-1", "HDFS");
        DbService yarn = new DbService(cluster, "yarn-1", "YARN");
        em.persistService(hdfs);
        em.persistService(yarn);
      }
    });
  }

  /**
   * Builds a Spark service with one base history server group, one base gateway group and one role
   * in each, both on the same host. The history server role type depends on serviceType:
   * "SPARK2_ON_YARN" gives SPARK2_YARN_HISTORY_SERVER, and any other value gives
   * SPARK_YARN_HISTORY_SERVER. Returns the persisted service.
   */
  private DbService addSparkServiceToCluster(CmfEntityManager em, String serviceType, String serviceName,
      String historyServerGroupName, String historyServerRoleName, String gatewayGroupName, String gatewayRoleName,
      int hostId) {
    DbService spark2_on_yarn = new DbService(cluster, serviceName, serviceType);
    em.persistService(spark2_on_yarn);

    // Dependencies are set before any role or group is added. The service is already persisted at
    // this point, as setConfig needs.
    addDependencies(em, spark2_on_yarn);

    String strHostId = Integer.toString(hostId);
    DbHost host;
    // Reuses an existing host so that several services built with the same hostId share it. For
    // example, hostId 2 gives host id "2", name "host2" and rack "/rack2".
    if (em.findHostByHostId(strHostId) != null) {
      host = em.findHostByHostId(strHostId);
    } else {
      host = new DbHost(strHostId, "host" + strHostId, "1.1.1." + strHostId, "/rack" + strHostId);
      em.persistHost(host);
    }

    // A base group, so its values act as the defaults for the roles in it. The conversion tests
    // read ports through this group.
    DbRoleConfigGroup cfgHistoryServerGroup = new DbRoleConfigGroup(serviceType.equals("SPARK2_ON_YARN") ?
        "SPARK2_YARN_HISTORY_SERVER" : "SPARK_YARN_HISTORY_SERVER",
        historyServerGroupName);
    cfgHistoryServerGroup.setService(spark2_on_yarn);
    cfgHistoryServerGroup.setBase(true);
    em.persistRoleConfigGroup(cfgHistoryServerGroup);
    spark2_on_yarn.addRoleConfigGroup(cfgHistoryServerGroup);

    DbRoleConfigGroup cfgGatewayGroup = new DbRoleConfigGroup("GATEWAY", gatewayGroupName);
    cfgGatewayGroup.setService(spark2_on_yarn);
    cfgGatewayGroup.setBase(true);
    em.persistRoleConfigGroup(cfgGatewayGroup);
    spark2_on_yarn.addRoleConfigGroup(cfgGatewayGroup);

    // The role type uses the same rule as the group above. A role whose type did not match its
    // group's type would be inconsistent.
    DbRole roleHistoryServer = new DbRole(historyServerRoleName, serviceType.equals("SPARK2_ON_YARN") ?
        "SPARK2_YARN_HISTORY_SERVER" : "SPARK_YARN_HISTORY_SERVER");
    roleHistoryServer.setHost(host);
    roleHistoryServer.setService(spark2_on_yarn);
    roleHistoryServer.setRoleConfigGroup(cfgHistoryServerGroup);
    em.persistRole(roleHistoryServer);

    DbRole roleGatewayRole = new DbRole(gatewayRoleName, "GATEWAY");
    roleGatewayRole.setHost(host);
    roleGatewayRole.setService(spark2_on_yarn);
    roleGatewayRole.setRoleConfigGroup(cfgGatewayGroup);
    em.persistRole(roleGatewayRole);

    // Both sides of each association are wired in memory. Later calls in the same transaction,
    // such as spark.getRolesWithType, read these in-memory collections.
    cfgHistoryServerGroup.addRole(roleHistoryServer);
    roleHistoryServer.setRoleConfigGroup(cfgHistoryServerGroup);
    host.addRole(roleHistoryServer);
    spark2_on_yarn.addRole(roleHistoryServer);

    cfgGatewayGroup.addRole(roleGatewayRole);
    roleGatewayRole.setRoleConfigGroup(cfgGatewayGroup);
    host.addRole(roleGatewayRole);
    spark2_on_yarn.addRole(roleGatewayRole);
    return spark2_on_yarn;
  }

  /**
   * Sets the gateway client config priority on the service's only gateway group. The param
   * constant differs by service type: SPARK2_ON_YARN uses the third-party constant, and any other
   * type uses the first-party role constant. iterator().next() throws if the service has no
   * gateway group, so the service must come from addSparkServiceToCluster.
   */
  private void setClientConfigPriority(CmfEntityManager em, DbService service, long priority) {
    NumericParamSpec paramSpec = shr.get(service)
        .getRoleHandler("GATEWAY").
            getConfigSpec().getParam(service.getServiceType().equals("SPARK2_ON_YARN") ?
                ThirdPartyCsdServiceTypes.SPARK2_CLIENT_CONFIG_PRIORITY :
                FirstPartyCsdServiceTypes.RoleTypes.SPARK_CLIENT_CONFIG_PRIORITY);
    om.setConfig(em, (ParamSpec) paramSpec, Long.valueOf(priority), service, null,
        service.getRoleConfigGroups("GATEWAY").iterator().next(),
        null, null);
  }

  /**
   * Points the Spark service at yarn-1 and sets yarn-1's DFS connector to hdfs-1. Both services
   * must already exist from setupCluster.
   */
  private void addDependencies(CmfEntityManager em, DbService spark) {
    DbService hdfs = em.findServiceByName("hdfs-1");
    DbService yarn = em.findServiceByName("yarn-1");
    ServiceParamSpec sps = getServiceParam(spark, "YARN");
    om.setConfig(em, (ParamSpec) sps, yarn, spark, null, null, null, null);
    om.setConfig(em, (ParamSpec) YarnParams.DFS_CONNECTOR, hdfs, yarn, null, null, null, null);
  }


  /**
   * The dependency param name is built from the type. For example, "YARN" becomes "yarn_service".
   */
  private ServiceParamSpec getServiceParam(DbService service, String dependencyServiceType) {
    ConfigSpec configSpec = shr.get(service).getConfigSpec();
    return (ServiceParamSpec) configSpec.getParam(dependencyServiceType.toLowerCase() + "_service");
  }

  @After
  public void after() {
    // Clears services, roles and hosts so that host reuse in addSparkServiceToCluster and the
    // service counts by type don't carry over between tests.
    cleanDatabase();
  }

  @Test
  public void testConvert() {
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run (CmfEntityManager em) {
        // No configs are set here, so this test checks that defaults and derived values survive
        // the conversion.
        DbService service = addSparkServiceToCluster(em, "SPARK2_ON_YARN",
            "spark2_on_yarn-1", "grp1", "role1", "grp2",
            "role2", 1);

        UpgradeHandlerRegistry uhr = sdp.getUpgradeHandlerRegistry();
        ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
        DbService spark = em.findServiceByName("spark2_on_yarn-1");

        DbRole role1 = em.findRoleByName("role1");
        DbRoleConfigGroup cfgGrp = role1.getRoleConfigGroup();

        // Only the new version should match.
        try {
          // A context at the old release must make getUpgradeHandlers throw
          // IllegalArgumentException. Reaching fail() means the handler matched a release it
          // should not.
          UpgradeContext uc = UpgradeContext.ofCluster(sdp, cluster, oldRelease);
          uhr.getUpgradeHandlers(uc.ofService(service));
          fail(); // should fail because it doesn't match.
        } catch (IllegalArgumentException e) {
          // pass
        }
        UpgradeContext uc = UpgradeContext.ofCluster(sdp, cluster, newRelease);
        List<UpgradeHandler> handlers = uhr.getUpgradeHandlers(uc.ofService(service));
        // Exactly two handlers match at the new release, and the migration must be first so that
        // it runs before the other one.
        assertEquals(2, handlers.size());
        UpgradeHandler handler = handlers.get(0);
        // Should be the first one to run.
        assertTrue(handler instanceof Spark2OnYarnMigration60);

        // Before conversion, the service is still of the SPARK2 type and no SPARK_ON_YARN service
        // exists.
        assertEquals(1, em.findServicesByType("SPARK2_ON_YARN").size());
        assertEquals(0, em.findServicesByType("SPARK_ON_YARN").size());

        RoleHandler rh = shr.getRoleHandler(role1);
        // The log directory and both ports are captured under the SPARK2 role handler so they can
        // be compared with the values read through the SPARK role handler afterwards.
        String logDir = rh.getLogDirectory(role1);
        long webPort = 0;
        long sslPort = 0;
        try {
          webPort = rh.getConfigSpec().getParam(
              ThirdPartyCsdServiceTypes.SPARK2_ON_YARN_HISTORY_PORT).extract(role1);
          sslPort = rh.getConfigSpec().getParam(
              ThirdPartyCsdServiceTypes.SPARK2_ON_YARN_SSL_PORT).extract(role1);
        } catch (ParamParseException e) {
          throw new RuntimeException(e);
        }

        // Convert the configs of the role to the new type, then "fake" a version bump to the
        // new release.
        handler.convertConfigs(em, spark);

        try {
          // The counts by type, role types and group types are asserted only after both
          // convertConfigs and updateRelease have run. A VersionChangeException is rethrown
          // unchecked so that the test fails.
          sdp.getOperationsManager().updateRelease(em, cluster, newRelease, "test");
        } catch (VersionChangeException e) {
          throw new RuntimeException(e);
        }

        assertEquals(0, em.findServicesByType("SPARK2_ON_YARN").size());
        assertEquals(1, em.findServicesByType("SPARK_ON_YARN").size());

        assertEquals("SPARK_YARN_HISTORY_SERVER", role1.getRoleType());
        assertEquals(0, spark.getRolesWithType("SPARK2_YARN_HISTORY_SERVER").size());
        assertEquals(1, spark.getRolesWithType("SPARK_YARN_HISTORY_SERVER").size());

        assertEquals("SPARK_YARN_HISTORY_SERVER", cfgGrp.getRoleType());
        assertEquals(0, spark.getRoleConfigGroups("SPARK2_YARN_HISTORY_SERVER").size());
        assertEquals(1, spark.getRoleConfigGroups("SPARK_YARN_HISTORY_SERVER").size());

        // confirm the path parameter value was copied correctly
        try {
          // No config was set, confirm that the old default was carried over
          assertEquals(path2.getDefaultValueNoVersion(), path.extract(spark));
          // The two defaults differ. Combined with the line above, this proves the old default was
          // written as an explicit value rather than the new default being picked up.
          assertNotEquals(path.getDefaultValueNoVersion(), path.extract(spark));
        } catch (ParamParseException e) {
          throw new RuntimeException(e);
        }

        // The role handler is fetched again under the new role type, because the role type of
        // role1 has changed.
        rh = shr.getRoleHandler(spark, "SPARK_YARN_HISTORY_SERVER");

        try {
          // Each port is read both from the role and from its base group, so a value lost at
          // either level would be detected.
          assertEquals(webPort, (long) rh.getConfigSpec().getParam(
              FirstPartyCsdServiceTypes.RoleTypes.SPARK_ON_YARN_HISTORY_PORT).extract(role1));
          assertEquals(sslPort, (long) rh.getConfigSpec().getParam(
              FirstPartyCsdServiceTypes.RoleTypes.SPARK_ON_YARN_SSL_PORT).extract(role1));
          assertEquals(webPort, (long) rh.getConfigSpec().getParam(
              FirstPartyCsdServiceTypes.RoleTypes.SPARK_ON_YARN_HISTORY_PORT).extract(cfgGrp));
          assertEquals(sslPort, (long) rh.getConfigSpec().getParam(
              FirstPartyCsdServiceTypes.RoleTypes.SPARK_ON_YARN_SSL_PORT).extract(cfgGrp));
        } catch (ParamParseException e) {
          throw new RuntimeException(e);
        }

        // The log directory computed by the new handler must match the one the old handler gave
        // before conversion.
        assertEquals(logDir, rh.getLogDirectory(role1));
      }
    });
  }

  /**
   * Sets non-default values at three levels: the event log path on the service, the SSL port on
   * the history server group, and the web port on role1 only.
   */
  @Test
  public void testNonDefault() {
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run (CmfEntityManager em) {
        DbService service = addSparkServiceToCluster(em, "SPARK2_ON_YARN",
            "spark2_on_yarn-1", "grp1", "role1", "grp2",
            "role2", 1);

        UpgradeHandlerRegistry uhr = sdp.getUpgradeHandlerRegistry();
        DbService spark = em.findServiceByName("spark2_on_yarn-1");

        DbRole role1 = em.findRoleByName("role1");
        DbRoleConfigGroup cfgGrp = role1.getRoleConfigGroup();

        // change the default path and port for spark.
        sdp.getOperationsManager().setConfig(em, (ParamSpec) path2, "/tmp/tmp", spark,
            null, null, null, null);

        // Port specs are taken from the SPARK2 history server handler, because the values must be
        // stored under the old type before conversion.
        RoleHandler role2Handler =
            sdp.getServiceHandlerRegistry().getRoleHandler(spark, "SPARK2_YARN_HISTORY_SERVER");
        PortNumberParamSpec sslPortSpec = role2Handler.getConfigSpec().getParam(
            ThirdPartyCsdServiceTypes.SPARK2_ON_YARN_SSL_PORT);
        PortNumberParamSpec webPort2Spec = role2Handler.getConfigSpec().getParam(
            ThirdPartyCsdServiceTypes.SPARK2_ON_YARN_HISTORY_PORT);

        // 666 is stored on the group cfgGrp and 667 only on role1. The asserts below depend on
        // this split.
        sdp.getOperationsManager().setConfig(em, (ParamSpec) sslPortSpec, Long.valueOf(666L), spark, null, cfgGrp, null, null);
        sdp.getOperationsManager().setConfig(em, (ParamSpec) webPort2Spec, Long.valueOf(667L), spark, role1, null, null, null);

        // This local copy hides the field of the same name but fetches the same spec.
        ServiceHandler sparkHandler = sdp.getServiceHandlerRegistry().get(
            "SPARK_ON_YARN", newRelease);
        PathParamSpec path = sparkHandler.getConfigSpec()
            .getParam(FirstPartyCsdServiceTypes.SPARK_ON_YARN_EVENT_LOG);

        // Only the new version should match.
        try {
          UpgradeContext uc = UpgradeContext.ofCluster(sdp, cluster, oldRelease);
          uhr.getUpgradeHandlers(uc.ofService(service));
          fail(); // should fail because it doesn't match.
        } catch (IllegalArgumentException e) {
          // pass
        }
        UpgradeContext uc = UpgradeContext.ofCluster(sdp, cluster, newRelease);
        List<UpgradeHandler> handlers = uhr.getUpgradeHandlers(uc.ofService(service));
        assertEquals(2, handlers.size());
        UpgradeHandler handler = handlers.get(0);
        // Should be the first one to run.
        assertTrue(handler instanceof Spark2OnYarnMigration60);

        assertEquals(1, em.findServicesByType("SPARK2_ON_YARN").size());
        assertEquals(0, em.findServicesByType("SPARK_ON_YARN").size());

        handler.convertConfigs(em, spark);

        try {
          sdp.getOperationsManager().updateRelease(em, cluster, newRelease, "test");
        } catch (VersionChangeException e) {
          throw new RuntimeException(e);
        }

        RoleHandler roleHandler =
            sdp.getServiceHandlerRegistry().getRoleHandler(spark, "SPARK_YARN_HISTORY_SERVER");

        assertEquals(0, em.findServicesByType("SPARK2_ON_YARN").size());
        assertEquals(1, em.findServicesByType("SPARK_ON_YARN").size());

        assertEquals("SPARK_YARN_HISTORY_SERVER", role1.getRoleType());
        assertEquals(0, spark.getRolesWithType("SPARK2_YARN_HISTORY_SERVER").size());
        assertEquals(1, spark.getRolesWithType("SPARK_YARN_HISTORY_SERVER").size());

        assertEquals("SPARK_YARN_HISTORY_SERVER", cfgGrp.getRoleType());
        assertEquals(0, spark.getRoleConfigGroups("SPARK2_YARN_HISTORY_SERVER").size());
        assertEquals(1, spark.getRoleConfigGroups("SPARK_YARN_HISTORY_SERVER").size());

        // confirm the path parameter value was copied correctly

        try {
          // The explicitly set path is copied, and it differs from the new default.
          assertEquals("/tmp/tmp", path.extract(spark));
          assertNotEquals(path.getDefaultValueNoVersion(), path.extract(spark));

          sslPortSpec = roleHandler.getConfigSpec().getParam(
              FirstPartyCsdServiceTypes.RoleTypes.SPARK_ON_YARN_SSL_PORT);
          // The SSL port was set on the group, so role1 inherits it and both reads give 666.
          assertEquals(666L, (long) sslPortSpec.extract(role1));
          assertEquals(666L, (long) sslPortSpec.extract(cfgGrp));

          PortNumberParamSpec webPortSpec = roleHandler.getConfigSpec().getParam(
              FirstPartyCsdServiceTypes.RoleTypes.SPARK_ON_YARN_HISTORY_PORT);
          assertEquals(667L, (long) webPortSpec.extract(role1));
          // The web port was set only on the role, so the group still reads a default. That
          // default is expected to equal the old SPARK2 web port default.
          assertEquals(webPort2Spec.getDefaultValueNoVersion(), webPortSpec.extract(cfgGrp));
        } catch (ParamParseException e) {
          throw new RuntimeException(e);
        }
      }
    });
  }


  /**
   * Builds one SPARK2 and one SPARK service on the same host. Only the SPARK2 gateway gets
   * priority 52, so the two priorities differ and no validation is expected.
   */
  @Test
  public void testNoErrorOnDistinctPriority() {
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        addSparkServiceToCluster(em, "SPARK2_ON_YARN",
            "spark2_on_yarn-1", "grp1", "role1", "grp2",
            "role2", 1);
        addSparkServiceToCluster(em, "SPARK_ON_YARN",
            "spark_on_yarn-1", "grp3", "role3", "grp4",
            "role4", 1);

        DbService spark = em.findServiceByName("spark2_on_yarn-1");
        setClientConfigPriority(em, spark, 52L);

        // The migration is built directly rather than fetched from the registry, because only its
        // validation method is exercised.
        Spark2OnYarnMigration60 upgradeMigraton = new Spark2OnYarnMigration60(sdp);
        ValidationCollection validations = upgradeMigraton.getPreUpgradeValidations(spark, em);
        assertEquals(0, validations.getAllValidations().size());
      }
    });
  }

  /**
   * Three services on host 1 with no priority set on any of them, so both SPARK services clash
   * with the SPARK2 service.
   */
  @Test
  public void testErrorOnPriorityConflictAllServices() {
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        addSparkServiceToCluster(em, "SPARK2_ON_YARN",
            "spark2_on_yarn-1", "grp1", "role1", "grp2",
            "role2", 1);
        addSparkServiceToCluster(em, "SPARK_ON_YARN",
            "spark_on_yarn-1", "grp3", "role3", "grp4",
            "role4", 1);
        addSparkServiceToCluster(em, "SPARK_ON_YARN",
            "spark_on_yarn-2", "grp5", "role5", "grp6",
            "role6", 1);

        Spark2OnYarnMigration60 upgradeMigraton = new Spark2OnYarnMigration60(sdp);
        DbService spark = em.findServiceByName("spark2_on_yarn-1");
        ValidationCollection validations = upgradeMigraton.getPreUpgradeValidations(spark, em);
        // Both clashes are reported in one validation, not one validation per service.
        assertEquals(1, validations.getAllValidations().size());
        Validation validation = Iterables.getOnlyElement(validations.getAllValidations());
        assertEquals("message.upgrade.disallowedUpgradeWithSparkAlternativePriorityConflict.error",
            validation.getMessageWithArgs().messageId);

        // The message must name every clashing SPARK service.
        assertTrue(validation.getMessage().contains("spark_on_yarn-1"));
        assertTrue(validation.getMessage().contains("spark_on_yarn-2"));
      }
    });
  }

  /**
   * Same as the test above, except that spark_on_yarn-2 is on host 2, which has no SPARK2 gateway.
   */
  @Test
  public void testErrorOnPriorityConflictSomeServicesDifferentHosts() {
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        addSparkServiceToCluster(em, "SPARK2_ON_YARN",
            "spark2_on_yarn-1", "grp1", "role1", "grp2",
            "role2", 1);
        addSparkServiceToCluster(em, "SPARK_ON_YARN",
            "spark_on_yarn-1", "grp3", "role3", "grp4",
            "role4", 1);
        addSparkServiceToCluster(em, "SPARK_ON_YARN",
            "spark_on_yarn-2", "grp5", "role5", "grp6",
            "role6", 2);

        Spark2OnYarnMigration60 upgradeMigraton = new Spark2OnYarnMigration60(sdp);
        DbService spark = em.findServiceByName("spark2_on_yarn-1");
        ValidationCollection validations = upgradeMigraton.getPreUpgradeValidations(spark, em);
        assertEquals(1, validations.getAllValidations().size());
        Validation validation = Iterables.getOnlyElement(validations.getAllValidations());
        assertEquals("message.upgrade.disallowedUpgradeWithSparkAlternativePriorityConflict.error",
            validation.getMessageWithArgs().messageId);

        assertTrue(validation.getMessage().contains("spark_on_yarn-1"));
        // Only the service that shares a host with the SPARK2 gateway is reported. The one on host
        // 2 is left out even though its priority is equal.
        assertFalse(validation.getMessage().contains("spark_on_yarn-2"));
      }
    });
  }

  /**
   * All three services are on host 1, but spark_on_yarn-2 gets priority 52 while the others stay
   * unset. Its priority is therefore distinct, and only spark_on_yarn-1 clashes.
   */
  @Test
  public void testErrorOnPriorityConflictSomeServices() {
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        addSparkServiceToCluster(em, "SPARK2_ON_YARN",
            "spark2_on_yarn-1", "grp1", "role1", "grp2",
            "role2", 1);
        addSparkServiceToCluster(em, "SPARK_ON_YARN",
            "spark_on_yarn-1", "grp3", "role3", "grp4",
            "role4", 1);
        addSparkServiceToCluster(em, "SPARK_ON_YARN",
            "spark_on_yarn-2", "grp5", "role5", "grp6",
            "role6", 1);

        DbService spark2 = em.findServiceByName("spark2_on_yarn-1");
        DbService spark1 = em.findServiceByName("spark_on_yarn-2");
        setClientConfigPriority(em, spark1, 52L);
        Spark2OnYarnMigration60 upgradeMigraton = new Spark2OnYarnMigration60(sdp);
        ValidationCollection validations = upgradeMigraton.getPreUpgradeValidations(spark2, em);
        assertEquals(1, validations.getAllValidations().size());
        Validation validation = Iterables.getOnlyElement(validations.getAllValidations());
        assertEquals("message.upgrade.disallowedUpgradeWithSparkAlternativePriorityConflict.error",
            validation.getMessageWithArgs().messageId);

        assertTrue(validation.getMessage().contains("spark_on_yarn-1"));
        // A service on the same host with a distinct priority is not named in the message.
        assertFalse(validation.getMessage().contains("spark_on_yarn-2"));
      }
    });
  }
}
