/*
 * Tests the Kafka70 upgrade handler's two steps against clusters built from CLI commands:
 * convertConfigs on a CDH 5.13.3 cluster, and convertPostVersionChange on a CDH 7 cluster. Each
 * test builds its cluster, writes a Sentry-presence flag into the upgrade state session, runs one
 * handler step on the kafka1 service inside a transaction, and checks the result through
 * Kafka70.ParamsHelper. The before-test hook creates upgrade state session 0 and the after-test
 * hook destroys it, so setSentryDependency only works between those hooks.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ServiceConnectorParamSpec;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.parcel.ParcelHelpers;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class Kafka70Test extends BaseTest {

  /**
   * Rebuilt before every test, after session 0 exists, so no handler state carries over between
   * tests.
   */
  private Kafka70 upgradeHandler;

  @Before
  public void init() {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        UpgradeHandlerRegistry uhr = sdp.getUpgradeHandlerRegistry();
        // setSentryDependency fetches this session through getSession, so it must be opened before
        // any test body runs.
        uhr.getUpgradeStateFactory().createSession(0L);
        upgradeHandler = new Kafka70(sdp);
      }
    });
  }

  @After
  public void destroy() {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        UpgradeHandlerRegistry uhr = sdp.getUpgradeHandlerRegistry();
        // Session 0 is dropped first, then cleanDatabase wipes the cluster so the next test's CLI
        // setup can reuse the same host and service names.
        uhr.getUpgradeStateFactory().destroySession(0L);
      }
    });
    cleanDatabase();
  }

  @BeforeClass
  public static void setup() throws Exception {
    // Runs once for the whole class: parcel caching is turned off and the internal CSD bundles are
    // loaded from target/classes/csd.
    ParcelHelpers.setCaching(false);
    AbstractBaseTest.setup(true, true, true, true,
        CsdTestUtils.getInternalBundles("target/classes/csd"));
  }

  /**
   * Builds a CDH 5.13.3 cluster on host1 with HDFS, ZooKeeper and Kafka, with Kafka pointed at
   * ZooKeeper. When secured, it adds a Sentry service, links Kafka to it, and sets the three
   * Sentry caching params to explicit values (false, 29999, 4) that verifyConfigRemoval later
   * compares against defaults.
   */
  private void setupPreUpgradeCluster(boolean secured) {
    TestUtils.interpretCli(sdp,
        Lists.newArrayList(
            "createhost host1 host1 1.1.1.1 /default",
            "createcluster cdh5 5.13.3",

            "createservice hdfs1 HDFS cdh5",
            "createrole nn1 hdfs1 host1 NAMENODE",
            "createrole dn1 hdfs1 host1 DATANODE",

            "createservice zookeeper1 ZOOKEEPER cdh5",
            "createrole zks1 zookeeper1 host1 SERVER",

            "createservice kafka1 KAFKA cdh5",
            "createrole kb1 kafka1 host1 KAFKA_BROKER",

            "createconfig zookeeper_service zookeeper1 kafka1"
            ));

    if (secured) {
      TestUtils.interpretCli(sdp,
          Lists.newArrayList(
              "createservice sentry1 SENTRY cdh5",
              "createrole ss1 sentry1 host1 SENTRY_SERVER",

              "createconfig sentry_service sentry1 kafka1",
              "createconfig sentry.kafka.caching.enable false kafka1",
              "createconfig sentry.kafka.caching.ttl.ms 29999 kafka1",
              "createconfig sentry.kafka.caching.update.failures.count 4 kafka1"));
    }
  }


  /**
   * Same layout on a CDH 7 cluster; the secured variant adds a Ranger service with one admin role
   * but never links Kafka to it, so any ranger_service value must come from
   * convertPostVersionChange.
   */
  private void setupPostUpgradeCluster(boolean secured) {
    Release cdhVersion = CdhReleases.CDH7_0_0;
    // A service handler from the Ranger bundle is registered for CDH 7.0.0 before the CLI commands
    // run, so that the secured branch can create a RANGER service.
    com.wellerix.csd.CsdTestUtils.createServiceHandlerFromBundle(
        com.wellerix.csd.CsdTestUtils.getRangerC70Bundle(), sdp, cdhVersion);

    TestUtils.interpretCli(sdp,
        Lists.newArrayList(
            "createhost host1 host1 1.1.1.1 /default",
            "createcluster cdh7 7",

            "createservice hdfs1 HDFS cdh7",
            "createrole nn1 hdfs1 host1 NAMENODE",
            "createrole dn1 hdfs1 host1 DATANODE",

            "createservice zookeeper1 ZOOKEEPER cdh7",
            "createrole zks1 zookeeper1 host1 SERVER",

            "createservice kafka1 KAFKA cdh7",
            "createrole kb1 kafka1 host1 KAFKA_BROKER",

            "createconfig zookeeper_service zookeeper1 kafka1"
        ));

    if (secured) {
      TestUtils.interpretCli(sdp,
          Lists.newArrayList(
              "createservice ranger1 RANGER cdh7",
              "createrole rng1 ranger1 host1 RANGER_ADMIN"));
    }
  }

  /**
   * Passes when each Sentry caching param reads back as its default for the service's config
   * release, both when it was never set (unsecured) and when it was set explicitly before the
   * handler ran (secured).
   */
  private void verifyConfigRemoval(DbService service) throws
      ParamParseException {

    List<String> sentryParams = Stream
        .of("sentry.kafka.caching.enable",
            "sentry.kafka.caching.ttl.ms",
            "sentry.kafka.caching.update.failures.count")
        .collect(Collectors.toList());

    Kafka70.ParamsHelper helper = new Kafka70.ParamsHelper(sdp, service);
    for (ParamSpec<?> paramSpec : helper.getStringParamSpecsFor(sentryParams)) {
      Object defaultValue = paramSpec.getDefaultValue(
          service.getConfigRelease());
      // Prints each default before the assert, so a failing run shows the expected value in its
      // output.
      System.out.println(String.format("%s's default value is: %s", paramSpec,
          defaultValue.toString()));
      Assert.assertEquals(paramSpec.getDefaultValue(
          service.getConfigRelease()), paramSpec.extract(service));
    }
  }

  /**
   * Looks up kafka1's ranger_service value for host1 and requires it to be non-null when
   * setExpected is true and null otherwise.
   */
  private void verifySetConfig(CmfEntityManager em, DbService service,
                               boolean setExpected) {
    Kafka70.ParamsHelper helper = new Kafka70.ParamsHelper(sdp, service);
    ServiceConnectorParamSpec RANGER = helper.getServiceConnectorParamSpecFor(
        "ranger_service");
    if (setExpected) {
      Assert.assertNotNull(
          om.getConfig(em, RANGER,
              service, null, null, null, em.findHostByHostId("host1")));
    } else {
      Assert.assertNull(
          om.getConfig(em, RANGER, service, null, null, null,
              em.findHostByHostId("host1")));
    }
  }

  /**
   * Secured pre-upgrade cluster with Sentry flagged present: after convertConfigs, the three
   * Sentry caching params must read as their defaults.
   */
  @Test
  public void testConvertConfigs1() {
    setupPreUpgradeCluster(true);
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        try {
          setSentryDependency(true);
          DbService kafkaService = em.findServiceByName("kafka1");
          upgradeHandler.convertConfigs(em, kafkaService);
          verifyConfigRemoval(kafkaService);

        } catch (Exception t) {
          t.printStackTrace();
          // Any exception from the handler or the checks becomes a test failure carrying its
          // message.
          Assert.fail(t.getMessage());
        }
      }
    });
  }

  /**
   * Unsecured cluster with Sentry flagged absent: the caching params were never set and must still
   * read as defaults after convertConfigs.
   */
  @Test
  public void testConvertConfigs2() {
    setupPreUpgradeCluster(false);
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        try {
          setSentryDependency(false);
          DbService kafkaService = em.findServiceByName("kafka1");
          upgradeHandler.convertConfigs(em, kafkaService);
          verifyConfigRemoval(kafkaService);
        } catch (Exception t) {
          t.printStackTrace();
          Assert.fail(t.getMessage());
        }
      }
    });
  }

  /**
   * Stores the flag as the string "true" or "false" under two session keys.
   * testConvertPostVersionChange3 shows that this flag, and not the Ranger service in the cluster,
   * decides the outcome.
   */
  private void setSentryDependency(Boolean present) {
    UpgradeHandlerRegistry uhr = sdp.getUpgradeHandlerRegistry();
    UpgradeStateSession session = uhr.getUpgradeStateFactory().getSession();
    session.putValue("kafka70.sentry_present", present.toString());
    session.putValue("SENTRY_PRESENT", present.toString());
  }

  /**
   * Ranger is present and Sentry is flagged present, so Kafka must end up with ranger_service set.
   */
  @Test
  public void testConvertPostVersionChange1() {
    setupPostUpgradeCluster(true);
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        try {
          setSentryDependency(true);
          DbService kafkaService = em.findServiceByName("kafka1");
          upgradeHandler.convertPostVersionChange(em, kafkaService);
          verifySetConfig(em, kafkaService, true);
        } catch (Exception t) {
          t.printStackTrace();
          Assert.fail(t.getMessage());
        }
      }
    });
  }

  /**
   * No Ranger service and Sentry flagged absent, so ranger_service must stay unset.
   */
  @Test
  public void testConvertPostVersionChange2() {
    setupPostUpgradeCluster(false);
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        try {
          setSentryDependency(false);
          DbService kafkaService = em.findServiceByName("kafka1");
          upgradeHandler.convertPostVersionChange(em, kafkaService);
          verifySetConfig(em, kafkaService, false);
        } catch (Exception t) {
          Assert.fail(t.getMessage());
        }
      }
    });
  }

  /**
   * Ranger exists but Sentry is flagged absent, and ranger_service must still stay unset.
   */
  @Test
  public void testConvertPostVersionChange3() {
    setupPostUpgradeCluster(true);
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        try {
          setSentryDependency(false);
          DbService kafkaService = em.findServiceByName("kafka1");
          upgradeHandler.convertPostVersionChange(em, kafkaService);
          verifySetConfig(em, kafkaService, false);
        } catch (Exception t) {
          t.printStackTrace();
          Assert.fail(t.getMessage());
        }
      }
    });
  }
}
