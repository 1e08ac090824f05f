/*
 * Checks the command work that copies HBase snapshots between the /hbase root and S3 with
 * remoteSnapshotTool. Export and import each run against hbase1 with serialize false and the s3n
 * scheme, and against hbase2 with serialize true and s3a. Each run compares the built argument
 * string and then the zipped process configuration: hbase-site.xml plus mr-conf core-site and
 * mapred-site, which carry S3 credentials, the scheduler pool and any safety-valve entries.
 * Separate tests cover a safety-valve property set on hbase2, an export using a named AWS account
 * with a storage location, mapper count and pool, and the I18n keys.
 */
package com.wellerix.cmf.service.hbase;

import com.wellerix.cmf.model.DbExternalAccountType;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.ReplicationUtilsTest;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.I18nKeyTestHelper;
import com.wellerix.enterprise.config.ZipUtil;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

public class HBaseExpImpSnapshotCmdWorkTest extends AbstractHBaseRemoteSnapshotCmdWorkTest {

  @Test
  public void testExportToS3() {
    // An empty map means no safety-valve entries are expected in mapred-site.xml for these runs.
    testExportToS3(false, "hbase1", "s3n", ImmutableMap.<String, String>of());
    testExportToS3(true, "hbase2", "s3a", ImmutableMap.<String, String>of());
  }

  @Test
  public void testImportToS3() {
    testImportToS3(false, "hbase1", "s3n", ImmutableMap.<String, String>of());
    testImportToS3(true, "hbase2", "s3a", ImmutableMap.<String, String>of());
  }

  @Test
  public void testSafetyValve() {
    // Adds the property AAA=BBB to hbase2's snapshot MapReduce safety valve through the CLI,
    // outside any transaction callback, before both copies are expected to carry it.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createconfig hbase_snapshot_mapreduce_config_safety_valve " +
            "<property><name>AAA</name><value>BBB</value></property> hbase2"
    ));
    Map<String, String> expected = ImmutableMap.of("AAA", "BBB");
    testImportToS3(true, "hbase2", "s3a", expected);
    testExportToS3(true, "hbase2", "s3a", expected);
  }

  @Test
  public void testBdrExportToS3() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // Creates an AWS access-key account whose key pair the export must place into the
        // MapReduce core-site.
        ReplicationUtilsTest.createAccount(cmfEM, "accountName13", "accountName13",
            DbExternalAccountType.AWS_ACCESS_KEY_AUTH,
            "accesskey13", "secretkey13");

        DbService hbase2 = cmfEM.findServiceByName("hbase2");
        DbService mapred2 = cmfEM.findServiceByName("mapred2");

        // This overload also takes the storage location, 13 mappers, the account name and a
        // scheduler pool, which show up below as -copy-to, -mappers and the pool setting.
        HBaseExpImpSnapshotCmdWork work = HBaseExpImpSnapshotCmdWork.exportSnapshotToS3(
            hbase2, "t1", "s1", "s2", "s3a://storagelocation13",
            13, "accountName13", "schedulerPool13");

        String expArgs = String.format("remoteSnapshotTool export -copy-from /hbase " +
            "-snapshot s1 -copy-to %s -target %s -mappers %d",
            "s3a://storagelocation13", "s2", 13);

        DbProcess proc = TestUtils.testCmdWork(sdp, cmfEM, work, true, expArgs);
        Map<String, String> configData;
        try {
          configData = ZipUtil.unzip(proc.getConfigurationData());
        } catch (IOException e) {
          throw Throwables.propagate(e);
        }
        // Only mr-conf files are checked here. Unlike verifyProcessConfig, the credentials use the
        // fs.s3a.access.key and fs.s3a.secret.key names with the account's values, and the pool
        // property name comes from the mapred2 service.
        Assert.assertTrue("mr config not found", configData.containsKey("mr-conf/core-site.xml"));
        // credential config should present
        TestUtils.checkConfigs(configData.get("mr-conf/core-site.xml"),
            ImmutableMap.of("fs.s3a.access.key","accesskey13",
            "fs.s3a.secret.key","secretkey13"));

        // The mr config should also include the pool name.
        TestUtils.checkConfigs(configData.get("mr-conf/mapred-site.xml"),
            ImmutableMap.of(CommandUtils.getMRSchedulerPoolProperty(mapred2), "schedulerPool13"));

      }
    });
  }

  private void testExportToS3(final boolean serialize, final String svcName,
      final String expectedS3Scheme, final Map<String, String> expectedSafetyValve ) {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService service = cmfEM.findServiceByName(svcName);
        HBaseExpImpSnapshotCmdWork work = HBaseExpImpSnapshotCmdWork.exportSnapshotToS3(
            service, "t1", "s1", "s2");

        String expArgs = String.format("remoteSnapshotTool export -copy-from /hbase " +
            "-snapshot s1 -copy-to %s://test-s3-bucket -target s2", expectedS3Scheme);
        DbProcess proc = TestUtils.testCmdWork(sdp, cmfEM, work, serialize, expArgs);
        verifyProcessConfig(service, proc, expectedS3Scheme, expectedSafetyValve);
      }
    });
  }

  private void  testImportToS3(final boolean serialize, final String svcName,
      final String expectedS3Scheme, final Map<String, String> expectedSafetyValve) {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService service = cmfEM.findServiceByName(svcName);
        Date creationTime = new Date();
        // Import reverses the direction, copying from the S3 bucket into /hbase, and adds the
        // creation time in epoch milliseconds.
        HBaseExpImpSnapshotCmdWork work = HBaseExpImpSnapshotCmdWork.importSnapshotFromS3(
            service, "t1", "s1", creationTime, "s2");

        String expArgs = String.format("remoteSnapshotTool import -copy-from %s://test-s3-bucket " +
                "-snapshot s1 -copy-to /hbase -target s2 -creation-time %s",
            expectedS3Scheme, creationTime.getTime());
        DbProcess proc = TestUtils.testCmdWork(sdp, cmfEM, work, serialize, expArgs);
        verifyProcessConfig(service, proc, expectedS3Scheme, expectedSafetyValve);
      }
    });
  }

  /**
   * Checks the config zip of a plain export or import. The expected contents are the file set,
   * credentials under fs.<scheme>.awsAccessKeyId and awsSecretAccessKey with test_id and
   * test_secret, test_pool under mapred.fairscheduler.pool, and the given safety-valve entries.
   */
  private void verifyProcessConfig(DbService hbase, DbProcess proc, String expS3Scheme,
      Map<String, String> expectedSafetyValve) {
    Map<String, String> configData;
    try {
      // A failed unzip is turned into an unchecked exception, so the helper needs no throws
      // clause.
      configData = ZipUtil.unzip(proc.getConfigurationData());
    } catch (IOException e) {
      throw Throwables.propagate(e);
    }
    Assert.assertTrue("hbase-site.xml not in config", configData.containsKey("hbase-site.xml"));
    Assert.assertTrue("mr config not found", configData.containsKey("mr-conf/core-site.xml"));
    Assert.assertTrue("mr config not found", configData.containsKey("mr-conf/mapred-site.xml"));

    // credential config should present
    TestUtils.checkConfigs(configData.get("mr-conf/core-site.xml"),
        ImmutableMap.of(
            "fs."+expS3Scheme+".awsAccessKeyId", "test_id",
            "fs."+expS3Scheme+".awsSecretAccessKey", "test_secret"));

    // The mr config should also include the pool name.
    TestUtils.checkConfigs(configData.get("mr-conf/mapred-site.xml"),
        ImmutableMap.of("mapred.fairscheduler.pool", "test_pool"));

    // mr-conf should have the expected safety valve configs
    TestUtils.checkConfigs(configData.get("mr-conf/mapred-site.xml"), expectedSafetyValve);
  }

  @Test
  public void testI18nKeys() {
    // Each key of the work's I18nKeys enum is passed to the shared helper.
    for (I18nKey k : HBaseExpImpSnapshotCmdWork.I18nKeys.values()) {
      I18nKeyTestHelper.t(k);
    }
  }
}
