/*
 * Checks the command work that deletes a remote HBase snapshot: the remoteSnapshotTool arguments
 * it builds and the configuration files packed with its process. The cases cover two services,
 * both S3 schemes, and a default and an explicit storage location, plus the I18n key check.
 */
package com.wellerix.cmf.service.hbase;

import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.I18nKeyTestHelper;
import com.wellerix.enterprise.config.ZipUtil;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.google.common.base.Throwables;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

public class HBaseDeleteRemoteSnapshotCmdWorkTest extends AbstractHBaseRemoteSnapshotCmdWorkTest {

  @Test
  public void testDeleteFromS3() {
    // hbase1 with serialize false expects s3n, hbase2 with serialize true expects s3a, and the
    // last case adds an explicit storage location.
    testDeleteFromS3(false, "hbase1", "s3n", null);
    testDeleteFromS3(true, "hbase2", "s3a", null);
    testDeleteFromS3(true, "hbase2", "s3a", "/foo/bar");
  }

  private void testDeleteFromS3(final boolean serialize, final String svcName,
      final String expectedS3Scheme, final String storageLocation) {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService service = cmfEM.findServiceByName(svcName);
        Date creationTime = new Date();
        HBaseDeleteRemoteSnapshotCmdWork work = new HBaseDeleteRemoteSnapshotCmdWork(
            service, "s1", creationTime, storageLocation);

        String expStorageLocation = storageLocation == null ? "/test-s3-bucket" :
            storageLocation;
        // The creation time is expected as epoch milliseconds from Date.getTime().
        String expArgs = String.format("remoteSnapshotTool delete -snapshots s1 " +
            "-remote-dir %s:/%s -creation-time %s",
            expectedS3Scheme, expStorageLocation, creationTime.getTime());

        DbProcess proc = TestUtils.testCmdWork(sdp, cmfEM, work, serialize, expArgs);
        verifyProcessConfig(service, proc, cmfEM);
      }
    });
  }

  private void verifyProcessConfig(DbService hbase, DbProcess proc, CmfEntityManager cmfEM) {
    Map<String, String> configData;
    try {
      // Unzips the process configuration into a map from file name to contents; an IOException is
      // rethrown unchecked through Throwables.propagate.
      configData = ZipUtil.unzip(proc.getConfigurationData());
    } catch (IOException e) {
      throw Throwables.propagate(e);
    }
    Assert.assertTrue("hbase-site.xml not in config", configData.containsKey("hbase-site.xml"));
    Assert.assertTrue("core-site.xml not in config", configData.containsKey("core-site.xml"));

    // check if core-site.xml got right configs
    // remote-fs depedency in HBase should set the config
    TestUtils.checkConfigs(configData.get("core-site.xml"),
        HBaseUtils.getRemoteFsConfig(cmfEM, hbase));
  }

  @Test
  public void testI18nKeys() {
    for (I18nKey k : HBaseDeleteRemoteSnapshotCmdWork.I18nKeys.values()) {
      I18nKeyTestHelper.t(k);
    }
  }
}
