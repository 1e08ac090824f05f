/*
 * Integration tests of the service-level "deployClientConfig" command against a fixture built once
 * from CLI lines: hosts foo and bar, service hdfs1 with NAMENODE, SECONDARYNAMENODE and DATANODE
 * roles, and service hdfs2 in cluster c2. One test expects the command on hdfs2 to fail at once
 * with an invalid-configuration message. The other starts the hosts and deploys on hdfs1. It then
 * reports client-config heartbeats from both hosts and drives the command to success. Finally it
 * redeploys and checks that the client config id and generation stay the same.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.model.DbClientConfig;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums.HostCDHVersion;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class DeployClientConfigCommandTest extends BaseTest {

  @BeforeClass
  public static void createService() {
    // JUnit runs this once before all tests; hdfs2 is given no roles or configs, and only nn1 of
    // hdfs1 gets a config value.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost foo foo 1.1.1.1 /default",
        "createhost bar bar 2.2.2.2 /default",
        "createservice hdfs1 HDFS",
        "createrole nn1 hdfs1 foo NAMENODE",
        "createconfig dfs_name_dir_list testdir hdfs1 nn1",
        "createrole snn1 hdfs1 foo SECONDARYNAMENODE",
        "createrole dn1 hdfs1 bar DATANODE",
        "createcluster c2 5",
        "createservice hdfs2 HDFS c2"));
  }

  @Test
  public void testWhileUnavailable() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbService service = em.findServiceByName("hdfs2");
        DbCommand cmd = shr.executeCommand(service, "deployClientConfig",
            SvcCmdArgs.of(service.getRoles()),
            null);
        // The command ends immediately: no children, not active and not successful, with the
        // reason carried in the result message.
        Assert.assertEquals(0, cmd.getChildren().size());
        Assert.assertEquals(false, cmd.isActive());
        Assert.assertEquals(false, cmd.isSuccess());
        Assert.assertTrue("Unexpected message: " + cmd.getResultMessage(), cmd
            .getResultMessage().startsWith(
                "Command failed to run because service hdfs2 has an "
                    + "invalid configuration"));
      }
    });
  }

  @Test
  public void testWithClientConfig() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        // Unlike the unavailable case, the hosts are started first, so the command is expected to
        // stay active with no children and no success yet.
        TestUtils.startAllHosts(em, HostCDHVersion.CDH3);
        DbService service = em.findServiceByName("hdfs1");
        DbCommand cmd = shr.executeCommand(service, "deployClientConfig",
            SvcCmdArgs.of(service.getRoles()),
            null);
        Assert.assertEquals(0, cmd.getChildren().size());
        Assert.assertEquals(true, cmd.isActive());
        Assert.assertEquals(false, cmd.isSuccess());

        // The first host's values are kept here so each later host must share the same client
        // config id and generation; getOnlyElement throws if a host has zero or several effective
        // client configs.
        Long ccId = null;
        Long generation = null;
        for (DbHost host : em.findHostsByHostNames(ImmutableList
            .of("foo", "bar"))) {
          DbClientConfig cc = Iterables.getOnlyElement(host
              .getEffectiveClientConfigs());
          if (ccId != null) {
            Assert.assertEquals(ccId, cc.getId());
          } else {
            ccId = cc.getId();
          }
          if (generation != null) {
            Assert.assertEquals(generation.longValue(), cc.getGeneration());
          } else {
            generation = cc.getGeneration();
          }
          // Each host reports a heartbeat built from its client config, which the following
          // command update is expected to observe.
          cc.setClientConfigHeartbeat(
              host, TestUtils.makeClientConfigHeartbeat(cc, host, 0));
        }
        // After the update the command and every child must be finished and successful.
        TestUtils.recursiveUpdateCommand(em, cmd, shr);
        Assert.assertEquals(false, cmd.isActive());
        Assert.assertEquals(true, cmd.isSuccess());
        for (DbCommand child : cmd.getChildren()) {
          Assert.assertEquals(false, child.isActive());
          Assert.assertEquals(true, child.isSuccess());
        }

        // Second deploy after success; its result is ignored, and the loop below checks that both
        // hosts still point at the same client config id and generation.
        shr.executeCommand(service, "deployClientConfig",
            SvcCmdArgs.of(service.getRoles()),
            null);
        for (DbHost host : em.findHostsByHostNames(ImmutableList
            .of("foo", "bar"))) {
          DbClientConfig cc = Iterables.getOnlyElement(host
              .getEffectiveClientConfigs());
          Assert.assertEquals(ccId, cc.getId());
          Assert.assertEquals(generation.longValue(), cc.getGeneration());
        }
      }
    });
  }
}
