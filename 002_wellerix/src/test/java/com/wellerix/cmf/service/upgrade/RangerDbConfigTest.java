/*
 * Sets up a cluster on the older release that holds one Ranger service, whose single RANGER_ADMIN
 * role sits in a base role config group. It then checks that the RangerDbConfig upgrade handler
 * carries the role-level database settings over to service-level parameters of the newer release.
 * The @Before method persists the fixture in its own transaction, and the test finds it again by
 * name. The test writes the database type, host and password to the config group. It records the
 * effective host, name, user and password, runs the conversion and moves the cluster to the new
 * release. Finally it compares the new parameters, read from the service, with the recorded
 * values.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.config.DatabaseParamSpecs;
import com.wellerix.cmf.service.config.EnumParamSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.PasswordParamSpec;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.service.config.StringEnumParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.csd.components.FirstPartyCsdServiceTypes;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.parcel.ParcelHelpers;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.VersionChangeException;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class RangerDbConfigTest extends AbstractBaseTest {

  /**
   * The two releases pick the service handlers used later: the old one reads the legacy parameters
   * and the new one reads the converted ones.
   */
  Release oldRelease = CdhReleases.CDH7_0_3;
  Release newRelease = CdhReleases.CDH7_1_1;

  @BeforeClass
  public static void setup() throws Exception {
    // Parcel caching is turned off before the base setup runs, which loads the three Ranger
    // bundles listed.
    ParcelHelpers.setCaching(false);
    AbstractBaseTest.setup(true, false, false, false,
        ImmutableList.of(CsdTestUtils.getRangerC70Bundle(),
            CsdTestUtils.getRangerC710Bundle(),
            CsdTestUtils.getRangerC711Bundle()));
  }

  @Before
  public void setupClusterWithRanger() {
    // The fixture is built in its own transaction, so the test's transaction can look up cluster1,
    // ranger-1 and role1 by name.
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        System.out.println(sdp);

        DbCluster cluster = new DbCluster("cluster1", oldRelease);
        em.persistCluster(cluster);

        DbService hdfs = new DbService(cluster, "hdfs-1", "HDFS");
        DbService solr = new DbService(cluster, "solr-1", "SOLR");
        DbService zookeeper = new DbService(cluster, "zookeeper-1", "ZOOKEEPER");

        em.persistService(hdfs);
        em.persistService(solr);
        em.persistService(zookeeper);

        DbService ranger = new DbService(cluster, "ranger-1", "RANGER");
        em.persistService(ranger);

        // The group is marked as base, so values set on it are the ones role1 inherits.
        DbRoleConfigGroup cfgGrp = new DbRoleConfigGroup("RANGER_ADMIN", "cfgGrp1");
        cfgGrp.setService(ranger);
        cfgGrp.setBase(true);
        em.persistRoleConfigGroup(cfgGrp);
        ranger.addRoleConfigGroup(cfgGrp);

        DbHost host1 = new DbHost("1", "host1", "1.1.1.1", "/rack1");
        em.persistHost(host1);

        DbRole role1 = new DbRole("role1", "RANGER_ADMIN");
        role1.setHost(host1);
        role1.setService(ranger);
        role1.setRoleConfigGroup(cfgGrp);
        em.persistRole(role1);

        // Both sides of each association are also linked in memory, so the group, host and service
        // each reach role1 within this transaction.
        cfgGrp.addRole(role1);
        role1.setRoleConfigGroup(cfgGrp);
        host1.addRole(role1);
        ranger.addRole(role1);
      }
    });
  }

  @After
  public void after() {
    // Wiping the database after each test lets the next @Before persist the same names again.
    cleanDatabase();
  }

  @Test
  public void testConvert() {
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        UpgradeHandlerRegistry uhr = sdp.getUpgradeHandlerRegistry();
        ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
        // Same service type looked up under each release: the old handler's role spec reads the
        // legacy values, the new handler's spec reads the converted ones.
        ServiceHandler ranger1Handler = shr.get("RANGER", oldRelease);
        ServiceHandler ranger2Handler = shr.get("RANGER", newRelease);

        DbCluster cluster = em.findClusterByName("cluster1");
        DbService ranger = em.findServiceByName("ranger-1");
        DbRole role1 = em.findRoleByName("role1");
        DbRoleConfigGroup cfgGrp = role1.getRoleConfigGroup();

        // The context spans from the cluster's current version to newRelease for RANGER, and
        // exactly three handlers must apply.
        List<UpgradeHandler> handlers = uhr.getUpgradeHandlers(
            TestUtils.getUpgradeContextForTest(sdp, cluster.getCdhVersion(), newRelease, "RANGER"));
        Assert.assertEquals(3, handlers.size());

        // The loop stops at the first RangerDbConfig, which is the only handler exercised here.
        UpgradeHandler handler = null;
        for (UpgradeHandler h: handlers) {
          if (h instanceof RangerDbConfig) {
            handler = h;
            break;
          }
        }

        // Exactly one Ranger service exists before conversion; the same check after the release
        // change shows the conversion neither adds nor removes services.
        Assert.assertEquals(1, em.findServicesByType("RANGER").size());
        RoleHandler rangerAdmin1Handler = ranger1Handler.getRoleHandler(role1.getRoleType());
        // Legacy values are written on the role config group rather than on the service, as the
        // old release keeps them per role.
        StringEnumParamSpec dbType = rangerAdmin1Handler.getConfigSpec()
            .getParam(FirstPartyCsdServiceTypes.RoleTypes.RANGER_DATABASE_TYPE);
        //Do Setup of the legacy config values
        om.setConfig(em, dbType, "MySQL", ranger, null, cfgGrp, null,
            null);
        StringParamSpec dbHost = rangerAdmin1Handler.getConfigSpec()
            .getParam(FirstPartyCsdServiceTypes.RoleTypes.RANGER_DATABASE_HOST);
        om.setConfig(em, dbHost, "host1", ranger, null, cfgGrp, null,
            null);
        PasswordParamSpec dbPassword = rangerAdmin1Handler.getConfigSpec()
            .getParam(FirstPartyCsdServiceTypes.RoleTypes.RANGER_DATABASE_PASSWORD);
        om.setConfig(em, dbPassword, "changeit", ranger, null, cfgGrp, null,
            null);
        //ranger_database_name and ranger_database_user are not set here

        String effectiveValueDbHost = "";
        String effectiveValueDbName = "";
        String effectiveValueDbUser = "";
        String effectiveValueDbPassword = "";
        // No legacy port is set, so the converted port is expected to be 3306, the standard MySQL
        // port.
        Long effectiveValueDbPort = 3306L;

        try {
          // extract returns the effective value, including the default for the unset name and
          // user. The later comparisons therefore hold whether a value came from explicit config
          // or from a default.
          effectiveValueDbHost = (String) rangerAdmin1Handler.getConfigSpec()
              .getParam(FirstPartyCsdServiceTypes.RoleTypes.RANGER_DATABASE_HOST
                  .getTemplateName()).extract(cfgGrp);
          effectiveValueDbName = (String) rangerAdmin1Handler.getConfigSpec()
              .getParam(FirstPartyCsdServiceTypes.RoleTypes.RANGER_DATABASE_NAME
                  .getTemplateName()).extract(cfgGrp);
          effectiveValueDbUser = (String) rangerAdmin1Handler.getConfigSpec()
              .getParam(FirstPartyCsdServiceTypes.RoleTypes.RANGER_DATABASE_USER
                  .getTemplateName()).extract(cfgGrp);
          effectiveValueDbPassword = (String) rangerAdmin1Handler.getConfigSpec()
              .getParam(FirstPartyCsdServiceTypes.RoleTypes.RANGER_DATABASE_PASSWORD
                  .getTemplateName()).extract(cfgGrp);
          //Invoke the conversion config, so that the new parameters are set
          handler.convertConfigs(em, ranger);
          //Move the cluster over to the new release version, to make the parameter look
          //at the new service handler
          om.updateRelease(em, cluster, newRelease, "test");
        } catch (ParamParseException | VersionChangeException e) {
          // Rethrown unchecked so that a parse or version-change failure fails the test.
          throw new RuntimeException(e);
        }

        Assert.assertEquals(1, em.findServicesByType("RANGER").size());
        try {
          // Now read from the service, not the group, because the converted parameters live at
          // service level; the legacy string "MySQL" must come out as the enum MYSQL.
          Assert.assertEquals(DatabaseParamSpecs.DBType.MYSQL,
              ((EnumParamSpec) ranger2Handler.getConfigSpec()
                  .getParam(FirstPartyCsdServiceTypes.RoleTypes.RANGER_DATABASE_DB_TYPE))
                  .extract(ranger));
          Assert.assertEquals(effectiveValueDbHost,
              ranger2Handler.getConfigSpec()
                  .getParam(FirstPartyCsdServiceTypes.RoleTypes.RANGER_DATABASE_HOST)
                  .extract(ranger));
          Assert.assertEquals(effectiveValueDbName,
              ranger2Handler.getConfigSpec()
                  .getParam(FirstPartyCsdServiceTypes.RoleTypes.RANGER_DATABASE_NAME)
                  .extract(ranger));
          Assert.assertEquals(effectiveValueDbUser,
              ranger2Handler.getConfigSpec()
                  .getParam(FirstPartyCsdServiceTypes.RoleTypes.RANGER_DATABASE_USER)
                  .extract(ranger));
          Assert.assertEquals(effectiveValueDbPassword,
              ranger2Handler.getConfigSpec()
                  .getParam(FirstPartyCsdServiceTypes.RoleTypes.RANGER_DATABASE_PASSWORD)
                  .extract(ranger));
          // The port is compared as a Long, which is what the new port parameter extracts.
          Assert.assertEquals(effectiveValueDbPort,
              ranger2Handler.getConfigSpec()
                  .getParam(FirstPartyCsdServiceTypes.RoleTypes.RANGER_DATABASE_PORT)
                  .extract(ranger));
        } catch (ParamParseException e) {
          throw new RuntimeException(e);
        }
      }
    });
  }
}
