package com.wellerix.server.cmf.bootstrap;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.VersionData;
import com.wellerix.cmf.license.License;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DbVersionDaoTest;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmf.version.VersionString;
import com.wellerix.enterprise.dbutil.DbType;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;

import java.util.Set;
import java.util.UUID;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Assert;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/**
 * Test class for {@link EntityManagerFactoryBean#checkMinCDHDoFail}.
 */
public class CDHSupportTest extends BaseTest {

  /**
   * Built with a null options object, so only the checks that take their inputs as arguments can
   * be exercised through this instance.
   */
  private EntityManagerFactoryBean factory = new EntityManagerFactoryBean(null);

  /**
   * Prepare {@link AbstractBaseTest#emf} for this test class with
   * 'CM_VERSION' table and inject a single row with the current CM version into
   * it.
   */
  @Before
  public void populateCmVersion() {
    this.runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbVersionDaoTest.TestDbVersionDao versionDao = new DbVersionDaoTest.TestDbVersionDao(cmfEM.getVersionDao());

        // the database scripts add this table on databases that support
        // schema versions. So, creating the table only for the others.
        if (!DbType.getDatabaseType(emf).getDbHandler().supportsSchemaVersions()) {
          versionDao.createTable();
        }

        // delete all rows from the table (irrespective
        // of where they came from)
        versionDao.deleteAllRows();

        // and insert one row with the latest version
        versionDao.insertOneRowLatestVersion();
      }
    });
  }

  /**
   * Drops 'CM_VERSION' of {@link AbstractBaseTest#emf} and cleans up test
   * database {@link AbstractBaseTest#cleanDatabase()}.
   */
  @After
  public void tearDown() {
    // drop table only/if we created it
    if (!DbType.getDatabaseType(emf).getDbHandler().supportsSchemaVersions()) {
      runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
        @Override
        public void run(CmfEntityManager cmfEM) {
          cmfEM.createNativeQuery("drop table CM_VERSION").executeUpdate();
        }
      });
    }

    cleanDatabase();
  }

  /**
   * Creates a Cluster {@link DbCluster} with CDH version set to given version,
   * and a service of type 'HBASE' and adds both to the database.
   * <p>
   * Then it checks if the CDH version is valid for an upgrade from the
   * previous CM version to the current one
   * {@link EntityManagerFactoryBean#checkMinCDHDoFail}.
   * </p>
   *
   * @param version Cluster CDH version.
   * @throws Exception Fail the tests in case of errors.
   */
  private void checkVersion(Release version) throws Exception {
    checkVersion(version, true);
  }

  /**
   * The previous CM version is derived from the current one: 7.3.0 gives 7.2.0, while 7.0.0 falls
   * back to the previous major release, so the check always sees a real upgrade.
   */
  private void checkVersion(Release version, boolean addCdhService) throws Exception {
    Release currentCmVersion = VersionData.getRelease();
    Release prevCmVersion = null;
    if (currentCmVersion.minor() != 0) {
      prevCmVersion = Release.of("CM", currentCmVersion.major(), currentCmVersion.minor() - 1, 0);
    } else {
      prevCmVersion = currentCmVersion.prevMajorRelease();
    }
    checkVersion(version, prevCmVersion, currentCmVersion, addCdhService);
  }

  /**
   * Passing the current CM release as both previous and new version models a restart without an
   * upgrade, which the tests expect the minimum CDH check to accept.
   */
  private void checkVersionNotUpgrade(Release version) throws Exception {
    Release currentCm = VersionData.getRelease();
    checkVersion(version, currentCm, currentCm, true);
  }

  /**
   * The cluster and service are committed before the check runs, because checkMinCDHDoFail reads
   * them through its own access to the same factory.
   */
  private void checkVersion(Release version, Release prevCmVersion, Release newVersion, boolean addCdhService)
      throws Exception {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      final DbCluster c = new DbCluster("c1", version);

      // KEYTRUSTEE_SERVER stands for a service that does not depend on CDH, so a too-old cluster
      // version alone is not expected to be refused.
      DbService service = new DbService("myservice", addCdhService ? "HBASE" : "KEYTRUSTEE_SERVER");
      service.setCluster(c);
      cmfEM.persistCluster(c);
      cmfEM.persistService(service);
    } finally {
      // Commit runs in finally, so whatever was persisted before a failure is still written and
      // then closed; tearDown cleans the database afterwards.
      cmfEM.commit();
      cmfEM.close();
    }
    factory.checkMinCDHDoFail(emf, prevCmVersion, newVersion);
  }

  /**
   * After an upgrade to the current CM release, we make sure that a
   * cluster running CDH4.0.0 is no longer allowed to start.
   */
  @Test(expected = RuntimeException.class)
  public void testThrowsExceptionOnCdh4() throws Exception {
    checkVersion(CdhReleases.CDH4_0_0);
  }

  /**
   * After an upgrade to the current CM release, we make sure that a
   * cluster running CDH5.7.0 is still allowed to start.
   */
  @Test
  public void testNoExceptionOnNoCdh5() throws Exception {
    checkVersion(CdhReleases.CDH5_7_0);
  }

  /**
   * After an upgrade from the previous CM release, a cluster running
   * CDH5.4.4 is refused and an exception is expected.
   */
  @Test(expected = RuntimeException.class)
  public void testThrowsExceptionOnCdh54() throws Exception {
    checkVersion(CdhReleases.CDH5_4_4);
  }

  /**
   * After an upgrade from the previous CM release, a cluster running
   * CDH5.6.0 is refused and an exception is expected.
   */
  @Test(expected = RuntimeException.class)
  public void testThrowsExceptionOnCdh56() throws Exception {
    checkVersion(CdhReleases.CDH5_6_0);
  }

  /**
   * same as {@link #testThrowsExceptionOnCdh4} but there is no upgrade.
   * No exception expected.
   */
  public void testNotThrowsExceptionOnCdh4() throws Exception {
    checkVersionNotUpgrade(CdhReleases.CDH4_0_0);
  }

  /**
   * same as {@link #testThrowsExceptionOnCdh54} but there is no upgrade.
   * No exception expected.
   */
  public void testNotThrowsExceptionOnCdh54() throws Exception {
    checkVersionNotUpgrade(CdhReleases.CDH5_4_4);
  }

  /**
   * same as {@link #testThrowsExceptionOnCdh56} but there is no upgrade.
   * No exception expected.
   */
  public void testNotThrowsExceptionOnCdh56() throws Exception {
    checkVersionNotUpgrade(CdhReleases.CDH5_6_0);
  }

  /**
   * Same as {@link #testThrowsExceptionOnCdh56} but NO exception expected
   * because there is no dependent service.
   */
  @Test()
  public void testNoCdhServiceOnCdh56() throws Exception {
    checkVersion(CdhReleases.CDH5_6_0, false);
  }

  /**
   * After an upgrade from the previous CM release, a cluster running
   * CDH5.8.0 is still allowed and NO exception expected.
   */
  @Test()
  public void testNoExceptionOnCdh58() throws Exception {
    checkVersion(CdhReleases.CDH5_8_0);
  }

  /**
   * Builds a {@link AbstractBaseTest.RunnableWithCmfEM} that stores the given
   * previous CM version and persists a cluster with the given CDH release.
   */
  private RunnableWithCmfEM createRunnable(final VersionString prevCmVersion, final Release cdhRelease) {
    return new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        final DbCluster c = new DbCluster("c1", cdhRelease);
        cmfEM.getVersionDao().updateVersion(prevCmVersion.toString());
        cmfEM.persistCluster(c);
      }
    };
  }

  /**
   * A failure is recognised only by the message prefix; a RuntimeException with any other message
   * fails the assertion even when fail is true.
   */
  private void checkLicense(Release prevCmRelease, License license, boolean fail) throws Exception {
    try {
      factory.checkUpgradeLicenseDoFail(prevCmRelease, VersionData.getRelease(), license);
    } catch (RuntimeException re) {
      // Reaching the catch when no failure was expected fails here with "Should not have failed".
      Assert.assertTrue("Should not have failed", fail);
      Assert.assertTrue(re.getMessage().startsWith("Upgrade not allowed in Express or Trial mode"));
      return;
    }
    Assert.assertTrue("Should have failed", !fail);
  }

  /**
   * The database state is committed in its own transaction before the check runs; only the CM 7
   * upgrade message counts as the expected refusal.
   */
  private void checkCm7Version(VersionString prevCmVersion, Release cdhRelease, boolean fail) throws Exception {
    this.runInTransaction(createRunnable(prevCmVersion, cdhRelease));
    try {
      Release prevCmRelease = Release.parse("CM", prevCmVersion.toString());
      factory.checkUpgradeToCM7DoFail(prevCmRelease, VersionData.getRelease());
    } catch (RuntimeException re) {
      Assert.assertTrue("Should not have failed", fail);
      Assert.assertTrue(re.getMessage().startsWith("Upgrade not allowed from CM earlier than 7.0.0"));
      return;
    }
    Assert.assertTrue("Should have failed", !fail);
  }

  /**
   * Same pattern as checkCm7Version, but for the check that refuses upgrades from CM 5.15.0 and
   * later.
   */
  private void checkCmVersion6(VersionString prevCmVersion, Release cdhRelease, boolean fail) throws Exception {
    this.runInTransaction(createRunnable(prevCmVersion, cdhRelease));
    try {
      Release prevCmRelease = Release.parse("CM", prevCmVersion.toString());
      factory.checkUpgradeFromCM515DoFail(prevCmRelease, VersionData.getRelease());
    } catch (RuntimeException re) {
      Assert.assertTrue("Should not have failed", fail);
      Assert.assertTrue(re.getMessage().startsWith("Upgrade not allowed from CM 5.15.0 and later"));
      return;
    }
    Assert.assertTrue("Should have failed", !fail);
  }

  /**
   * Current CM release is 7.0.0, make sure upgrade from 6.3.0 is refused
   * with the latest CDH6 version.
   */
  @Test
  public void testCmVersion630To700() throws Exception {
    // Skipped unless the current CM release is in the 7.0 line, so the expected refusal only
    // applies to that release.
    Assume.assumeTrue(VersionData.getRelease().sameMinor(Release.of("CM", 7l, 0l, 0l)));
    checkCm7Version(VersionString.of("6.3.0"), CdhReleases.LATEST_CDH6_RELEASE, true);
  }

  /**
   * Current CM release is 6.0.0, make sure upgrade from 5.15.0 is refused.
   */
  @Test
  public void testCmVersion515To600() throws Exception {
    // These 6.0 tests are skipped on other releases; the matching "6x0" tests use assumeFalse to
    // cover the opposite case.
    Assume.assumeTrue(VersionData.getRelease().sameMinor(Release.of("CM", 6l, 0l, 0l)));
    checkCmVersion6(VersionString.of("5.15.0"), CdhReleases.CDH5_8_0, true);
  }

  /**
   * Current CM release is 6.0.0, make sure upgrade from 5.15.0-SNAPSHOT is
   * refused.
   */
  @Test
  public void testCmVersion515SnapshotTo600() throws Exception {
    Assume.assumeTrue(VersionData.getRelease().sameMinor(Release.of("CM", 6l, 0l, 0l)));
    // Snapshot suffixes are expected to count as the same release, so 5.15.0-SNAPSHOT is refused
    // just like 5.15.0.
    checkCmVersion6(VersionString.of("5.15.0-SNAPSHOT"), CdhReleases.CDH5_8_0, true);
  }

  /**
   * Current CM release is 6.0.0, make sure upgrade from 5.16.0 is refused.
   */
  @Test
  public void testCmVersion516To600() throws Exception {
    Assume.assumeTrue(VersionData.getRelease().sameMinor(Release.of("CM", 6l, 0l, 0l)));
    checkCmVersion6(VersionString.of("5.16.0"), CdhReleases.CDH5_8_0, true);
  }

  /**
   * Current CM release is 6.0.0, make sure upgrade from 5.16.0-SNAPSHOT is
   * refused.
   */
  @Test
  public void testCmVersion516SnapshotTo600() throws Exception {
    Assume.assumeTrue(VersionData.getRelease().sameMinor(Release.of("CM", 6l, 0l, 0l)));
    checkCmVersion6(VersionString.of("5.16.0-SNAPSHOT"), CdhReleases.CDH5_8_0, true);
  }

  /**
   * Current CM release is not 6.0.x, make sure upgrade from 5.15.0 is
   * allowed.
   */
  @Test
  public void testCmVersion515To6x0() throws Exception {
    Assume.assumeFalse(VersionData.getRelease().sameMinor(Release.of("CM", 6l, 0l, 0l)));
    checkCmVersion6(VersionString.of("5.15.0"), CdhReleases.CDH5_8_0, false);
  }

  /**
   * Current CM release is not 6.0.x, make sure upgrade from 5.15.0-SNAPSHOT
   * is allowed.
   */
  @Test
  public void testCmVersion515SnapshotTo6x0() throws Exception {
    Assume.assumeFalse(VersionData.getRelease().sameMinor(Release.of("CM", 6l, 0l, 0l)));
    checkCmVersion6(VersionString.of("5.15.0-SNAPSHOT"), CdhReleases.CDH5_8_0, false);
  }

  /**
   * Current CM release is not 6.0.x, make sure upgrade from 5.16.0 is
   * allowed.
   */
  @Test
  public void testCmVersion516To6x0() throws Exception {
    Assume.assumeFalse(VersionData.getRelease().sameMinor(Release.of("CM", 6l, 0l, 0l)));
    checkCmVersion6(VersionString.of("5.16.0"), CdhReleases.CDH5_8_0, false);
  }

  /**
   * Current CM release is not 6.0.x, make sure upgrade from 5.16.0-SNAPSHOT
   * is allowed.
   */
  @Test
  public void testCmVersion516Snapshot6x0() throws Exception {
    Assume.assumeFalse(VersionData.getRelease().sameMinor(Release.of("CM", 6l, 0l, 0l)));
    checkCmVersion6(VersionString.of("5.16.0-SNAPSHOT"), CdhReleases.CDH5_8_0, false);
  }

  /**
   * No matter what the current CM release is, make sure upgrade from 5.14.0
   * is allowed.
   */
  @Test
  public void testCmVersion514() throws Exception {
    // 5.14.0 is below the 5.15.0 cut-off, so it is expected to pass on any current release.
    checkCmVersion6(VersionString.of("5.14.0"), CdhReleases.CDH5_8_0, false);
  }

  /**
   * No matter what the current CM release is, make sure upgrade from
   * 5.14.0-SNAPSHOT is allowed.
   */
  @Test
  public void testCmVersion514Snapshot() throws Exception {
    checkCmVersion6(VersionString.of("5.14.0-SNAPSHOT"), CdhReleases.CDH5_8_0, false);
  }

  /**
   * Current CM release is 6.0.0, make sure CM upgrade from 5.14.0 with CDH
   * 5.15.0 is not accepted by checkMinCDHDoFail.
   */
  @Test(expected = RuntimeException.class)
  public void testThrowsExceptionOnCdh515AndCm600() throws Exception {
    Assume.assumeTrue(VersionData.getRelease().sameMinor(Release.of("CM", 6l, 0l, 0l)));
    checkVersion(CdhReleases.CDH5_15_0, Release.of("CM", 5l, 14l, 0l), VersionData.getRelease(), true);
  }

  /**
   * Current CM release is 6.0.0 and there is no upgrade with CDH 5.15.0.
   * No exception expected.
   */
  @Test
  public void testNotThrowsExceptionOnCdh515AndCm600() throws Exception {
    Assume.assumeTrue(VersionData.getRelease().sameMinor(Release.of("CM", 6l, 0l, 0l)));
    checkVersionNotUpgrade(CdhReleases.CDH5_15_0);
  }

  /**
   * Current CM release is not 6.0.x, make sure CM upgrade from 5.14.0 with
   * CDH 5.15.0 is accepted by checkMinCDHDoFail.
   */
  @Test
  public void testThrowsExceptionOnCdh515AndCm6x0() throws Exception {
    // Despite the name, no exception is expected here: outside 6.0.x the upgrade from 5.14.0 with
    // CDH 5.15.0 is accepted.
    Assume.assumeFalse(VersionData.getRelease().sameMinor(Release.of("CM", 6l, 0l, 0l)));
    checkVersion(CdhReleases.CDH5_15_0, Release.of("CM", 5l, 14l, 0l), VersionData.getRelease(), true);
  }

  /**
   * Current CM release is not 6.0.x and there is no upgrade with CDH 5.15.0.
   * No exception expected.
   */
  @Test
  public void testNotThrowsExceptionOnCdh515AndCm6x0() throws Exception {
    Assume.assumeFalse(VersionData.getRelease().sameMinor(Release.of("CM", 6l, 0l, 0l)));
    checkVersionNotUpgrade(CdhReleases.CDH5_15_0);
  }

  @Test
  public void testUnlicensedUpgradeFails() throws Exception {
    // A license that reports no features at all; the other getters return null or 0, which the
    // upgrade license check is expected to tolerate.
    License invalidLicense = new License() {

      @Override
      public boolean hasFeature(ProductState.Feature f) {
        return false;
      }

      @Override
      public Set<String> getFeatures() {
        return null;
      }

      @Override
      public DateTime getDeactivationDate() {
        return null;
      }

      @Override
      public DateTime getExpirationDate() {
        return null;
      }

      @Override
      public DateTime getStartDate() {
        return null;
      }

      @Override
      public UUID getUUID() {
        return null;
      }

      @Override
      public String getName() {
        return null;
      }

      @Override
      public int getVersion() {
        return 0;
      }

    };
    // Upgrading from CM 6.3.0 with this featureless license must be refused as Express or Trial
    // mode.
    checkLicense(Release.of("CM", 6l, 3l, 0l), invalidLicense, true);
  }
}
