/*
 * Builds a small multi-service cluster through CLI commands, runs ScmDescriptorArchiver into a
 * temporary directory, and checks the JSON descriptor it writes against one generated directly
 * from the same DescriptorFactory. The cluster must exist before archive() runs. The expected
 * descriptor is produced afterwards inside a rollback transaction, so both sides see the same
 * stored cluster. The temporary directory is removed in a finally block whether or not the
 * assertions pass.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.descriptors.ScmDescriptor;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.CsdRegistry;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.cmf.descriptor.components.DescriptorFactory;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.io.Files;

import java.io.File;

import org.cloudera.log4j.redactor.StringRedactor;
import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

public class ScmDescriptorArchiverTest extends BaseTest {
  /**
   * Configure for default test deployment.
   *
   * @param version CDH5 version to use
   */
  public void setupCluster(Release version) {
    // The commands run in list order, so each host, cluster and service is created before the
    // roles and configs that name it. Each createconfig line passes a config name, a value and the
    // target service, plus a role for dfs_name_dir_list. The *_service entries point dependents
    // such as yarn1, hbase1, impala1 and hue1 at the services they use.
    TestUtils.interpretCli(
        sdp,
        Lists.newArrayList(
            "createhost foo foo 1.1.1.1 /default",
            "createhost bar bar 2.2.2.2 /default",

            "createcluster cdh " + version.major(),

            "createservice hdfs1 HDFS cdh",
            "createrole nn1 hdfs1 foo NAMENODE",
            "createrole hdfs_gateway1 hdfs1 foo GATEWAY",
            "createconfig dfs_name_dir_list /foo hdfs1 nn1",
            "createrole snn1 hdfs1 foo SECONDARYNAMENODE",
            "createrole dn1 hdfs1 foo DATANODE",

            "createservice zk1 ZOOKEEPER cdh",
            "createrole zks1 zk1 foo SERVER",

            "createservice yarn1 YARN cdh",
            "createrole rm1 yarn1 foo RESOURCEMANAGER",

            "createservice hbase1 HBASE cdh",
            "createrole master1 hbase1 foo MASTER",
            "createrole rs1 hbase1 bar REGIONSERVER",
            "createconfig hdfs_service hdfs1 yarn1",
            "createconfig hdfs_service hdfs1 hbase1",
            "createconfig zookeeper_service zk1 hbase1",

            "createservice hive1 HIVE cdh",
            "createrole hms1 hive1 foo HIVEMETASTORE",
            "createrole hms2 hive1 bar HIVEMETASTORE",

            "createservice hue1 HUE cdh",
            "createrole hueserver1 hue1 foo HUE_SERVER",

            "createservice oozie1 OOZIE cdh",
            "createrole os1 oozie1 foo OOZIE_SERVER",

            "createservice impala1 IMPALA cdh",
            "createrole impalad1 impala1 foo IMPALAD",

            "createconfig hive_service hive1 impala1",
            "createconfig hdfs_service hdfs1 impala1",

            // management service
            "createservice mgmt1 MGMT cdh",
            "createrole smon1 mgmt1 foo SERVICEMONITOR",
            "createconfig oozie_service oozie1 hue1",
            "createconfig hive_service hive1 hue1",
            "createrole hiveserver2 hive1 foo HIVESERVER2",
            "createrole catalogserver1 impala1 foo CATALOGSERVER"));
  }

  @Test
  public void testScmDescriptorArchiver() throws Exception {
    setupCluster(CdhReleases.CDH5_11_0);
    File archiveDir = null;

    try {
      CsdRegistry csdRegistry = Mockito.mock(CsdRegistry.class);
      // The mock reports no installed CSDs. This is its only stubbed call, so any other registry
      // method returns Mockito defaults.
      Mockito.when(csdRegistry.getInstalledCsds()).thenReturn(ImmutableList.of());

      final DescriptorFactory factory = new DescriptorFactory(shr, csdRegistry, fm);

      // Setup the archiver for testing.
      archiveDir = Files.createTempDir();
      ScmDescriptorArchiver archiver = new ScmDescriptorArchiver(archiveDir, sdp, emf,
          factory);
      archiver.setRedactor(StringRedactor.createFromJsonString(""));
      archiver.archive();

      // archive() is expected to write the descriptor under this fixed name directly in
      // archiveDir. The file is read into memory before the transaction below.
      final File descriptorFile = new File(archiveDir,
        "scm-cluster-description.json");
      Assert.assertTrue(descriptorFile.exists());
      final byte[] fileContents = Files.toByteArray(descriptorFile);

      runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
        @Override
        public void run(CmfEntityManager cmfEM) {
          // The expected descriptor is built from the same factory and stored cluster the archiver
          // used, then compared with the JSON parsed back from disk.
          ScmDescriptor expected = factory.generateScmDescriptor(cmfEM, true);
          ScmDescriptor actual = JsonUtil.valueFromBytes(ScmDescriptor.class,
            fileContents);

          // Only role defaults, service defaults and features are compared, not the descriptor
          // objects as a whole.
          Assert.assertEquals(expected.getRoleConfigDefaults(), actual.getRoleConfigDefaults());
          Assert.assertEquals(expected.getServiceConfigDefaults(), actual.getServiceConfigDefaults());
          Assert.assertEquals(expected.getFeatures(), actual.getFeatures());
        }
      });

    } finally {
      TestUtils.deleteDirectory(archiveDir);
    }
  }
}
