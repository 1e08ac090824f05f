/*
 * Tests that the DisallowedSpark2Downgrade60 upgrade handler reports a pre-upgrade error only when
 * an activated SPARK2 parcel would be downgraded. Before each test a cluster at CDH 5.10 is
 * persisted. Each test then adds a SPARK2_ON_YARN service, with a history server role and a
 * gateway role on one host. It then distributes a SPARK2 parcel and may activate it. Finally it
 * looks the handler up in the registry for a CDH 6.0.0 upgrade context and counts its pre-upgrade
 * validations. The database is cleaned after every test.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.CDHResources;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbParcel;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbTestUtils;
import com.wellerix.cmf.model.ParcelStatus;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationCollection;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.parcel.ParcelException;
import com.wellerix.parcel.ParcelHelpers;
import com.wellerix.parcel.ParcelTestUtils;
import com.wellerix.parcel.ProductVersion;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;

import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class DisallowedSpark2Downgrade60Test extends AbstractBaseTest {
  /**
   * Starting release of every test cluster; each upgrade context built below targets
   * CdhReleases.CDH6_0_0 from this release.
   */
  Release oldRelease = CdhReleases.of(5L, 10L);
  /**
   * Written into each new host's heartbeat by addSparkServiceToCluster, together with os_version.
   */
  String os = "redhat";
  String os_version = "6.x";
  /**
   * Distro every test parcel is created for; it sits alongside the redhat 6.x heartbeat values
   * above.
   */
  CDHResources.Distro distro = CDHResources.Distro.RHEL6;
  /**
   * Recreated before each test by setupCluster and shared by both helpers, which attach hosts,
   * services and parcels to it.
   */
  DbCluster cluster;

  @BeforeClass
  public static void setup() throws Exception {
    // Parcel caching is switched off before the shared base setup, which loads the Spark2,
    // Spark-on-YARN 5.10 and Spark CSD bundles once for the whole class.
    ParcelHelpers.setCaching(false);
    AbstractBaseTest.setup(true, false, false, false, ImmutableList.of(
        CsdTestUtils.getSpark2Bundle(), CsdTestUtils.getSparkOnYarn510Bundle(),
        CsdTestUtils.getSparkBundle()));
  }

  @Before
  public void setupCluster() {
    // The field is assigned inside the transaction so that later transactions in the test methods
    // use this persisted cluster object.
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        cluster = new DbCluster("cluster1", oldRelease);
        em.persistCluster(cluster);
      }
    });
  }

  private DbService addSparkServiceToCluster(CmfEntityManager em, String serviceType, String serviceName,
      String historyServerGroupName, String historyServerRoleName, String gatewayGroupName, String gatewayRoleName,
      int hostId) {
    DbService spark2_on_yarn = new DbService(cluster, serviceName, serviceType);
    em.persistService(spark2_on_yarn);

    // Add hosts and spark history server role
    String strHostId = Integer.toString(hostId);

    DbHost host = null;
    // An existing host is reused, so a second call with the same hostId adds roles to it rather
    // than persisting a duplicate. Only a newly created host gets a config scope and a heartbeat
    // distro and is added to the cluster.
    if (em.findHostByHostId(strHostId) != null) {
      host = em.findHostByHostId(strHostId);
    } else {
      host = new DbHost(strHostId, "host" + strHostId, "1.1.1." + strHostId, "/rack" + strHostId);
      em.persistHost(host);
      em.getHostsConfigProvider().getConfigContainer().addScope(host);
      DbTestUtils.setDistroInHeartbeat(host, os, os_version);
      cluster.addHost(host);
    }

    // The group's role type must match the history server role's type chosen below, and both come
    // from the same serviceType check.
    DbRoleConfigGroup cfgHistoryServerGroup = new DbRoleConfigGroup(
        serviceType.equals("SPARK2_ON_YARN") ? "SPARK2_YARN_HISTORY_SERVER" : "SPARK_YARN_HISTORY_SERVER",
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

    DbRole roleHistoryServer = new DbRole(historyServerRoleName, serviceType.equals("SPARK2_ON_YARN")
        ? "SPARK2_YARN_HISTORY_SERVER" : "SPARK_YARN_HISTORY_SERVER");
    roleHistoryServer.setHost(host);
    roleHistoryServer.setService(spark2_on_yarn);
    roleHistoryServer.setRoleConfigGroup(cfgHistoryServerGroup);
    em.persistRole(roleHistoryServer);

    DbRole roleGatewayRole = new DbRole(gatewayRoleName, "GATEWAY");
    roleGatewayRole.setHost(host);
    roleGatewayRole.setService(spark2_on_yarn);
    roleGatewayRole.setRoleConfigGroup(cfgGatewayGroup);
    em.persistRole(roleGatewayRole);

    // Connect it all together
    cfgHistoryServerGroup.addRole(roleHistoryServer);
    // Links are set on both sides: group, host and service each record the role, in addition to
    // the role's own references set above.
    roleHistoryServer.setRoleConfigGroup(cfgHistoryServerGroup);
    host.addRole(roleHistoryServer);
    spark2_on_yarn.addRole(roleHistoryServer);

    cfgGatewayGroup.addRole(roleGatewayRole);
    roleGatewayRole.setRoleConfigGroup(cfgGatewayGroup);
    host.addRole(roleGatewayRole);
    spark2_on_yarn.addRole(roleGatewayRole);

    return spark2_on_yarn;
  }

  @After
  public void after() {
    // Runs after every test so the next @Before can persist a fresh "cluster1".
    cleanDatabase();
  }

  /**
   * Creates an AVAILABLE parcel for the distro, persists it and distributes it to the cluster. It
   * then reports the parcel as available on every host currently in the cluster, and activates it
   * only when asked. Hosts are read at call time, so services must be added first. ParcelException
   * is wrapped because the transactional run method cannot throw it.
   */
  private void addParcelToCluster(CmfEntityManager em, String product, String version, boolean activateParcel) {
    ProductVersion pv = new ProductVersion(product, version);

    DbParcel parcel = ParcelTestUtils.createParcel(pv.product, pv.version, distro, ParcelStatus.AVAILABLE, "", "",
        null);
    em.persistParcel(parcel);
    try {
      sdp.getParcelManager().distribute(em, cluster, parcel.getProduct(), parcel.getVersion());
    } catch (ParcelException e) {
      throw new RuntimeException(e);
    }

    Multimap<DbHost, DbParcel> host2Parcels = HashMultimap.create();
    // Maps each cluster host to the parcel; a cluster with no hosts yields an empty map.
    for (DbHost host : em.findHostsInCluster(cluster)) {
      host2Parcels.put(host, parcel);
    }

    // Configure available parcels managed by host monitor
    ParcelTestUtils.setAvailableParcels(host2Parcels);

    try {
      if (activateParcel) {
        // Activation is the only difference between the first two tests: with it one error is
        // expected, without it none.
        pm.activateParcel(em, cluster, parcel.getProduct(), parcel.getVersion(), true);
      }
    } catch (ParcelException e) {
      throw new RuntimeException(e);
    }
  }

  @Test
  public void testBlockSpark2Downgrades() {
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        // Add a spark2 service
        DbService service = addSparkServiceToCluster(em, "SPARK2_ON_YARN", "spark2_on_yarn-1", "grp1", "role1", "grp2",
            "role2", 1);

        // Add a spark2 2.3 parcel, spark2 2.3 cannot be free-downgraded to Spark 2.2 which already exists by default
        addParcelToCluster(em, "SPARK2", "2.3.0.cloudera2-1.cdh5.13.3.p0.318156", true);

        // Find the DisallowedSpark2Downgrade60 upgrade handler
        UpgradeHandlerRegistry uhr = sdp.getUpgradeHandlerRegistry();
        // Create an upgrade-to-6.0.0 context
        UpgradeContext uc = UpgradeContext.ofCluster(sdp, cluster, CdhReleases.CDH6_0_0);
        // Only handlers that apply to this service in this upgrade context are returned.
        List<UpgradeHandler> handlers = uhr.getUpgradeHandlers(uc.ofService(service));

        UpgradeHandler spark2Downgrade60 = null;
        // The loop keeps the last matching handler; if none matches the variable stays null and
        // the assertion below fails.
        for (UpgradeHandler handler : handlers) {
          if (handler instanceof DisallowedSpark2Downgrade60) {
            spark2Downgrade60 = handler;
          }
        }
        Assert.assertNotNull(spark2Downgrade60);

        DbService spark2 = em.findServiceByName("spark2_on_yarn-1");

        // Run validation and ensure that there is an error
        ValidationCollection validations = spark2Downgrade60.getPreUpgradeValidations(spark2, em);
        // Exactly one validation is expected, and its message id identifies it as the
        // disallowed-downgrade error.
        Assert.assertEquals(1, validations.getAllValidations().size());
        Validation validation = Iterables.getOnlyElement(validations.getAllValidations());
        Assert.assertEquals("message.upgrade.disallowedC6Spark2Downgrade.error",
            validation.getMessageWithArgs().messageId);
      }
    });
  }

  /**
   * Same setup as the blocking test except that the 2.3 parcel is distributed but not activated,
   * so no validation is expected.
   */
  @Test
  public void testDoNotBlockOnSpark2DowngradesParcelNotActivated() {
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        // Add a spark2 service
        DbService service = addSparkServiceToCluster(em, "SPARK2_ON_YARN", "spark2_on_yarn-1", "grp1", "role1", "grp2",
            "role2", 1);

        // Add a spark2 2.3 parcel, spark2 2.3 cannot be free-downgraded to Spark 2.2 which already exists by default
        // But, since we are not activating the parcel - this should be allowed
        addParcelToCluster(em, "SPARK2", "2.3.0.cloudera2-1.cdh5.13.3.p0.318156", false);

        // Find the DisallowedSpark2Downgrade60 upgrade handler
        UpgradeHandlerRegistry uhr = sdp.getUpgradeHandlerRegistry();
        // Create an upgrade-to-6.0.0 context
        UpgradeContext uc = UpgradeContext.ofCluster(sdp, cluster, CdhReleases.CDH6_0_0);
        List<UpgradeHandler> handlers = uhr.getUpgradeHandlers(uc.ofService(service));

        UpgradeHandler spark2Downgrade60 = null;
        for (UpgradeHandler handler : handlers) {
          if (handler instanceof DisallowedSpark2Downgrade60) {
            spark2Downgrade60 = handler;
          }
        }
        Assert.assertNotNull(spark2Downgrade60);

        DbService spark2 = em.findServiceByName("spark2_on_yarn-1");
        ValidationCollection validations = spark2Downgrade60.getPreUpgradeValidations(spark2, em);
        Assert.assertEquals(0, validations.getAllValidations().size());
      }
    });
  }

  /**
   * An activated 2.2 parcel instead of 2.3 is expected to produce no validation.
   */
  @Test
  public void testDoNotBlockSpark2Upgrade() {
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        // Add a spark2 service
        DbService service = addSparkServiceToCluster(em, "SPARK2_ON_YARN", "spark2_on_yarn-1", "grp1", "role1", "grp2",
            "role2", 1);

        // Add a spark2 2.2 parcel, spark2 2.2 can be free-upgraded from Spark 2.2 which already exists by default
        addParcelToCluster(em, "SPARK2", "2.2.0.cloudera2-1.cdh5.13.3.p0.318156", true);

        // Find the DisallowedSpark2Downgrade60 upgrade handler
        UpgradeHandlerRegistry uhr = sdp.getUpgradeHandlerRegistry();
        // Create an upgrade-to-6.0.0 context
        UpgradeContext uc = UpgradeContext.ofCluster(sdp, cluster, CdhReleases.CDH6_0_0);
        List<UpgradeHandler> handlers = uhr.getUpgradeHandlers(uc.ofService(service));

        UpgradeHandler spark2Downgrade60 = null;
        for (UpgradeHandler handler : handlers) {
          if (handler instanceof DisallowedSpark2Downgrade60) {
            spark2Downgrade60 = handler;
          }
        }
        Assert.assertNotNull(spark2Downgrade60);

        DbService spark2 = em.findServiceByName("spark2_on_yarn-1");
        ValidationCollection validations = spark2Downgrade60.getPreUpgradeValidations(spark2, em);
        Assert.assertEquals(0, validations.getAllValidations().size());
      }
    });
  }
}
