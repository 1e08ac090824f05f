package com.wellerix.cmf.service.hbase;

import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.ServiceCommandHandler;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ConfigFile;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.enterprise.I18nKeyTestHelper;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.AbstractMockBaseTest;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.wellerix.server.cmf.MockTestClusterUtil;
import com.google.common.collect.ImmutableList;

import java.util.Map;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * HBase wal directory tests.
 */
public class HbaseWalDirectoryTest extends MockBaseTest {
  @BeforeClass
  public static void setup() throws Exception {
    AbstractMockBaseTest.setup(CsdTestUtils.getInternalBundles("target/classes/csd"));
  }

  /**
   * Builds a cluster with every service for the given release; hbase.wal.dir is set on HBASE1 only
   * when withWalDirDefined is true, so the false case checks behaviour with no WAL directory
   * configured.
   */
  private MockTestCluster createCluster(Release release, boolean withWalDirDefined) {
    // Create the cluster
    MockTestCluster cluster = MockTestClusterUtil.createAllServicesCluster(this, release, true);

    // Config top-level directory so we don't use default namenode directory
    DbService hdfs = cluster.getService("HDFS1");
    // An explicit NameNode directory keeps the generated config independent of the default name
    // directory.
    createConfig(hdfs, (ParamSpec) HdfsParams.DFS_NAME_DIR_LIST,
        ImmutableList.of("/data1"));

    // Only set hbase.wal.dir when requested
    if (withWalDirDefined) {
      DbService hbase = cluster.getService("HBASE1");
      createConfig(hbase, (ParamSpec) HbaseParams.HDFS_WAL_DIR, "/hbase-wal");
    }

    return cluster;
  }

  /**
   * Test configuration for the given release and (un)defined hbase.wal.dir
   */
  private void testWalDir(Release release, boolean withWalDirDefined) {
    MockTestCluster cluster = createCluster(release, withWalDirDefined);
    DbService hbase = cluster.getService("HBASE1");

    // -- Bind the HBase service so we have the ServiceHandler for logic checks
    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
    ServiceHandler sh = shr.get(hbase);

    // -- Test the create wal command availability
    ServiceCommandHandler<? extends SvcCmdArgs> cmd
        = sh.getServiceCommand(CommandPurpose.HBASE_CREATE_WAL_DIR);
    // Stays null when the release offers no create-WAL-dir command, so the checks below must allow
    // for a missing command.
    MessageWithArgs msg = null;
    if (cmd != null) {
      msg = cmd.checkAvailability(hbase);
    }

    // With a WAL dir the command must exist and be available (a null message means available);
    // without one it may be absent, or present and unavailable.
    if (withWalDirDefined) {
      // Check that the command exists and is available
      Assert.assertNotNull(cmd);
      Assert.assertNull(msg);
    } else if (cmd != null) {
      // Check that the command is not available
      Assert.assertEquals(MessageWithArgs.of(HbaseCreateWalDirCommand.I18nKeys.UNAVAILABLE), msg);
    }

    // -- Check the generated configuration files

    // Use an HBase Master for this test
    DbRole master = cluster.getRole("HBASE1", "host1", MockTestCluster.HBMASTER_RT);

    // hbase-site.xml
    ConfigFile cfg = getConfigFiles(master).get("hbase-site.xml");
    Assert.assertNotNull(cfg);

    // Check hbase.wal.dir value either exists or does not
    Map<String, EvaluatedConfig> cfgMapped = mapConfigFile(cfg);
    // The value is checked on a Master's hbase-site.xml; it must be absent when no WAL dir is
    // configured.
    EvaluatedConfig val = cfgMapped.get("hbase.wal.dir");
    if (withWalDirDefined) {
      Assert.assertNotNull(val);
      String expected = String.format("hdfs://%s:8020/hbase-wal",
          cluster.getHost("host1").getName());
      Assert.assertEquals(expected, val.getValue());
    } else {
      Assert.assertNull(val);
    }
  }

  @Test
  public void testWithWalDirDefined() {
    testWalDir(CdhReleases.CDH6_3_0, true);
  }

  @Test
  public void testWithWalDirNotDefined() {
    // A CDH6 release without the WAL dir set checks that the key is left out of hbase-site.xml.
    testWalDir(CdhReleases.CDH6_0_0, false);
  }

  @Test
  public void testCdh5() {
    // A CDH5 release, where the command may not exist at all, which the null check in testWalDir
    // allows.
    testWalDir(CdhReleases.CDH5_15_0, false);
  }

  @Test
  public void testI18nKeys() {
    I18nKeyTestHelper.test(HbaseCreateWalDirCommand.I18nKeys.values());
  }
}
