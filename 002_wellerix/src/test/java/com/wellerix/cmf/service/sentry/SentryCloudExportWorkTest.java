/*
 * Builds a CDH 6.3.0 mock cluster where Sentry depends on HDFS and Hive depends on Sentry, then
 * runs SentryCloudExportCmdWork.doWork under a real command. The test takes the single process
 * that the work attaches to that command and checks that its zipped configuration data holds
 * core-site.xml and hdfs-site.xml under hadoop-conf/.
 */
package com.wellerix.cmf.service.sentry;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.enterprise.config.ZipUtil;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import org.junit.Assert;
import org.junit.Test;

public class SentryCloudExportWorkTest extends MockBaseTest {

  /**
   * Puts one NameNode and four DataNode and NodeManager hosts in the cluster, with the Hive
   * metastore and Sentry server on host1; unlike the other export test, it has no ZooKeeper
   * service and no Kerberos.
   */
  public MockTestCluster setupCluster() throws Exception {

    MockTestCluster.Builder builder =
        MockTestCluster.builder(this)
            .cdhVersion(CdhReleases.CDH6_3_0)
            .hostCount(4)
            .services(
                "HDFS",
                "YARN",
                "HIVE",
                "SENTRY")
            .roles(
                "hdfs1",
                "host1",
                MockTestCluster.NN_RT,
                MockTestCluster.DN_RT)
            .roles("yarn1", "host1", MockTestCluster.RM_RT, MockTestCluster.JHS_RT, MockTestCluster.NM_RT)
            .roles("hive1", "host1", MockTestCluster.HMS_RT)
            .roles("sentry1", "host1", MockTestCluster.SENTRYSERVER_RT)
            .roles("hdfs1", "host2", MockTestCluster.DN_RT)
            .roles("yarn1", "host2", MockTestCluster.NM_RT)
            .roles("hdfs1", "host3", MockTestCluster.DN_RT)
            .roles("yarn1", "host3", MockTestCluster.NM_RT)
            .roles("hdfs1", "host4", MockTestCluster.DN_RT)
            .roles("yarn1", "host4", MockTestCluster.NM_RT);
    MockTestCluster cluster = builder.build();
    // Only the NameNode gets an explicit name directory list; the other roles keep their defaults.
    createConfig(
        cluster.getRole("hdfs1-host1-NAMENODE"),
        HdfsParams.DFS_NAME_DIR_LIST,
        ImmutableList.of("/data"));

    // Link the services
    DbService hdfs = cluster.getService("hdfs1");
    DbService hive = cluster.getService("hive1");
    DbService sentry = cluster.getService("sentry1");
    // Sentry points at hdfs1 and Hive at sentry1, so both service dependencies are set before the
    // work runs.
    createConfig(sentry, SentryParams.DFS_CONNECTOR, hdfs);

    createConfig(hive, HiveParams.SENTRY, sentry);
    return cluster;
  }


  @Test
  public void testHadoopConf() throws Exception {
    MockTestCluster cluster = setupCluster();
    DbService sentry = cluster.getService("sentry1");
    // getOnlyElement throws unless the Sentry service has exactly one server role.
    DbRole sentryServer = Iterables.getOnlyElement(sentry.getRolesWithType(MockTestCluster.SENTRYSERVER_RT));
    // Create a new work.
    SentryCloudExportCmdWork work = new SentryCloudExportCmdWork(sentryServer.getId(),
                                                                 "/a/b/c/output",
                                                                          "db=db1", false, "dummy");

    // doWork adds its processes to this command; the work itself was built from the server role
    // id, the output path /a/b/c/output and the object filter db=db1.
    DbCommand cmd = CommandUtils.createCommand("dummy");

    CmdWorkCtx ctx = CmdWorkCtx.of(cmd, sdp, em);
    // Should work
    work.doWork(ctx);

    // Fails unless doWork added exactly one process to the command.
    DbProcess proc = Iterables.getOnlyElement(cmd.getProcesses());
    // Get the zipped file back
    byte[] cfgData = proc.getConfigurationData();
    // Verify that the hadoop config files are there as well
    Assert.assertNotNull(
        "hadoop/core-site.xml should exist",
        ZipUtil.unzipFileByName(cfgData, "hadoop-conf/core-site.xml"));
    Assert.assertNotNull(
        "hadoop/hdfs-site.xml should exist",
        ZipUtil.unzipFileByName(cfgData, "hadoop-conf/hdfs-site.xml"));
  }
}
