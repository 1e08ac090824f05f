/*
 * Builds a kerberized CDH 6.3.0 mock cluster, creates a SentryCloudExportCmdWork for its Sentry
 * server from HiveCloudReplicationCmdArgs, and runs only beforeProcessCreation on a fresh
 * DbProcess. The helper testMakeProcess checks the program, the JSON argument list, and the user
 * and group. It then unzips the process configuration data and reads
 * authorization-migration-site.xml as a Hadoop Configuration to compare four export properties.
 * The two tests differ only in the table map and export path they pass, which changes the expected
 * migration_objects and output_file values.
 */
package com.wellerix.cmf.service.sentry;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hive.HiveCloudReplicationCmdArgs;
import com.wellerix.cmf.service.zookeeper.ZooKeeperParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableList;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

public class SentryCloudExportCmdWorkTest extends MockBaseTest {

  /**
   * Builds four hosts with a three-server ZooKeeper quorum, HDFS, YARN, Hive and Sentry, with
   * Kerberos on, then sets the role configs before any work runs.
   */
  private MockTestCluster setupSentryCluster(Release release) {
    MockTestCluster cluster =
        MockTestCluster.builder(this)
            .hostCount(4)
            .cdhVersion(release)
            .services(
                "ZOOKEEPER",
                "HDFS",
                "YARN",
                "HIVE",
                "SENTRY")
            .roles("zookeeper1", "host1", MockTestCluster.ZKSERVER_RT)
            .roles("zookeeper1", "host2", MockTestCluster.ZKSERVER_RT)
            .roles("zookeeper1", "host3", MockTestCluster.ZKSERVER_RT)
            .roles("hdfs1", "host1", MockTestCluster.NN_RT)
            .roles(
                "hdfs1",
                "host2",
                MockTestCluster.SNN_RT,
                MockTestCluster.DN_RT)
            .roles("yarn1", "host1", MockTestCluster.RM_RT, MockTestCluster.JHS_RT)
            .roles("hive1", "host1", MockTestCluster.HMS_RT,
                   MockTestCluster.HS2_RT)
            .roles("sentry1", "host1", MockTestCluster.SENTRYSERVER_RT)
            .enableKerberos(true)
            .build();

    // Gives the NameNode group a name directory list and each ZooKeeper server its own id: 1, 2 or
    // 3.
    createConfig(
        cluster.getRole("hdfs1", "host1", MockTestCluster.NN_RT).getRoleConfigGroup(),
        HdfsParams.DFS_NAME_DIR_LIST,
        ImmutableList.of("/data/foo"));

    createConfig(
        cluster.getRole("zookeeper1", "host1", MockTestCluster.ZKSERVER_RT),
        ZooKeeperParams.SERVER_ID,
        1L);
    createConfig(
            cluster.getRole("zookeeper1", "host2", MockTestCluster.ZKSERVER_RT),
            ZooKeeperParams.SERVER_ID,
            2L);
    createConfig(
            cluster.getRole("zookeeper1", "host3", MockTestCluster.ZKSERVER_RT),
            ZooKeeperParams.SERVER_ID,
            3L);
    // Mockito stubs the metastore role from the mock cluster so that getMergedKeytab returns these
    // fixed bytes.
    DbRole hms = cluster.getRole("hive1", "host1",
            MockTestCluster.HMS_RT);
    byte[] keytab = "Random-Key-Tab".getBytes();
    Mockito.when(hms.getMergedKeytab()).thenReturn(keytab);
    return cluster;
  }

  /**
   * Each call builds a new cluster, so the two tests share no state; args.sentryExportFile is
   * passed both on its own and inside args.
   */
  private void testMakeProcess(
      HiveCloudReplicationCmdArgs args, String expectedMigrationObjects, String expectedExportFileName)
      throws IOException {
    MockTestCluster cluster = setupSentryCluster(CdhReleases.CDH6_3_0);
    DbRole sentryServer =
        cluster.getRole("sentry1", "host1", MockTestCluster.SENTRYSERVER_RT);
    SentryCloudExportCmdWork work =
        SentryCloudExportCmdWork.of(sentryServer, args.sentryExportFile, args);
    DbProcess proc = new DbProcess("dummy");
    // Only beforeProcessCreation is called, not doWork, so no command exists and a null DbCommand
    // is passed; sdp and em come from MockBaseTest.
    CmdWorkCtx ctx = CmdWorkCtx.of((DbCommand) null, sdp, em);
    work.beforeProcessCreation(ctx, proc, sentryServer);
    Assert.assertEquals("Wrong program executed", "sentry/sentry.sh", proc.getProgram());
    // The whole argument list is compared as one JSON string, so order matters: cloudExport first,
    // then hive.keytab.
    Assert.assertEquals(
        JsonUtil.listToJsonString(
            ImmutableList.of("cloudExport",
                             "hive.keytab")),
        proc.getArguments());

    Assert.assertEquals(
        "Wrong process owner", "hive", proc.getUser());
    Assert.assertEquals(
        "Wrong process group", "hive", proc.getGroup());

    // Verify the process contains a correct configuration data
    byte[] bytes = proc.getConfigurationData();
    // found stays false unless an entry named exactly authorization-migration-site.xml appears,
    // and then the assertion after the loop fails.
    boolean found = false;
    try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(bytes))) {
      ZipEntry entry;
      while ((entry = zis.getNextEntry()) != null) {
        if (StringUtils.equals(entry.getName(), "authorization-migration-site.xml")) {
          found = true;
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          // The zip stream sits at the current entry's data, so the copy reads only this entry's
          // bytes, which are then parsed as a Configuration resource.
          ByteStreams.copy(zis, baos);
          ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
          Configuration conf = new Configuration();
          conf.clear();
          conf.addResource(bais);
          Assert.assertEquals(
              "Wrong service type",
              "HIVE",
              conf.get("authorization.migration.export.target_services"));
          Assert.assertEquals(
              "Wrong objects exported",
          expectedMigrationObjects,
              conf.get("authorization.migration.export.migration_objects"));
          Assert.assertEquals(
              "Wrong cluster name",
              cluster.getCluster().getDisplayName(),
              conf.get("authorization.migration.export.cluster_name"));
          Assert.assertEquals(
              "Wrong output filename",
              expectedExportFileName,
              conf.get("authorization.migration.export.output_file"));
          break;
        }
      }
    }
    Assert.assertTrue("authorization-migration-site.xml was not found", found);
  }

  @Test
  /*
   * Verify that the process can be run to completion
   */
  public void testMakeProcess() throws IOException {
    HiveCloudReplicationCmdArgs args = new HiveCloudReplicationCmdArgs();
    args.sentryExportFile = "dummy";
    testMakeProcess(args, "db=.*/tbl=.*", "hdfs://dummy");
  }

  @Test
  /*
   * Verify that the process can be run to completion with non-trivial Objects
   * to export.
   */
  public void testMakeProcessMultipleObjects() throws IOException {
    HiveCloudReplicationCmdArgs args = new HiveCloudReplicationCmdArgs();
    args.tables.put("dbA", ImmutableList.of("tA*", "tB*"));
    args.tables.put("dbB", ImmutableList.of("tAB*", "tBB*"));
    args.tables.put("dbZ", ImmutableList.of("tzz"));
    args.sentryExportFile = "/multiple/objects";
    testMakeProcess(args, "db=dbA/tbl=tA*,db=dbA/tbl=tB*,db=dbB/tbl=tAB*,db=dbB/tbl=tBB*,db=dbZ/tbl=tzz", "hdfs:///multiple/objects");
  }
}
