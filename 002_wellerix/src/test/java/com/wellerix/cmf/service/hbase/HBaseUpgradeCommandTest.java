/*
 * Tests the availability check of the HBase upgrade command. Setup builds one host carrying HDFS,
 * ZooKeeper and HBase roles, links HBase to both dependencies, then starts the hosts and the two
 * dependency services while leaving HBase stopped. Each test changes one condition from that
 * baseline and calls checkAvailabilityImpl on hbase1. A null result means the command is
 * available; otherwise the returned messageId names the reason. The database is wiped after each
 * test so committed changes do not leak into the next one.
 */
package com.wellerix.cmf.service.hbase;

import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.Lists;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Availability tests for the HBase upgrade command.
 */
public class HBaseUpgradeCommandTest extends BaseTest {
  /**
   * Command instance shared by every test, looked up for service type HBASE at version 5 to match
   * the cluster created as "cdh5 5".
   */
  private HBaseUpgradeCommand            CMD;

  @Before
  public void setupCluster() {
    TestUtils
        .interpretCli(
            sdp,
            Lists
                .newArrayList(
                    "createhost h1 h1 1.1.1.1 /default",
                    "createcluster cdh5 5",
                    "createservice hdfs1 HDFS cdh5",
                    "createservice zk1 ZOOKEEPER cdh5",
                    "createservice hbase1 HBASE cdh5",
                    "createrole nn1 hdfs1 h1 NAMENODE",
                    "createrole dn1 hdfs1 h1 DATANODE",
                    "createrole zks1 zk1 h1 SERVER",
                    "createrole m1 hbase1 h1 MASTER",
                    "createrole rs1 hbase1 h1 REGIONSERVER",
                    "createconfig hdfs_service hdfs1 hbase1",
                    "createconfig zookeeper_service zk1 hbase1"
                ));
    // The registry hands back a generic service command, so the cast only succeeds if
    // "HBaseUpgrade" maps to HBaseUpgradeCommand for this service version.
    CMD = (HBaseUpgradeCommand) sdp.getServiceHandlerRegistry().get("HBASE", 5L).getServiceCommand("HBaseUpgrade");
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override public void run(CmfEntityManager cmfEM) {
        // Hosts, HDFS and ZooKeeper are started but HBase is not, so the baseline satisfies every
        // availability rule tested below.
        TestUtils.startAllHosts(cmfEM, Enums.HostCDHVersion.CDH5);
        TestUtils.startService(cmfEM, "hdfs1", shr);
        TestUtils.startService(cmfEM, "zk1", shr);
      }
    });
  }

  @After
  public void cleanup() {
    cleanDatabase();
  }

  @Test
  public void testAvailable() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override public void run(CmfEntityManager cmfEM) {
        // With the untouched baseline, every availability rule passes and the check returns null.
        Assert.assertNull(CMD.checkAvailabilityImpl(cmfEM.findServiceByName("hbase1")));
      }
    });
  }

  @Test
  public void testUnavailableIfHBaseRunning() {
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override public void run(CmfEntityManager cmfEM) {
        // Starting hbase1 is the only difference from the baseline, so the stopped-service rule is
        // the one expected to fire.
        TestUtils.startService(cmfEM, "hbase1", shr);
        Assert.assertEquals("message.command.service.hbase.upgrade.unavailable.serviceMustBeStopped",
            CMD.checkAvailabilityImpl(cmfEM.findServiceByName("hbase1")).messageId);
      }
    });
  }

  @Test
  public void testUnavailableIfNoMaster() {
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override public void run(CmfEntityManager cmfEM) {
        // Deleting m1, the only MASTER role, leaves hbase1 without a master while HDFS and
        // ZooKeeper stay running.
        om.deleteRole(cmfEM, "m1");
        Assert.assertEquals("message.command.service.hbase.upgrade.unavailable.noMaster",
            CMD.checkAvailabilityImpl(cmfEM.findServiceByName("hbase1")).messageId);
      }
    });
  }

  @Test
  public void testUnavailableIfHdfsNotRunning() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override public void run(CmfEntityManager cmfEM) {
        // Only HDFS is stopped, so the expected reason is the missing running HDFS rather than any
        // other rule.
        TestUtils.stopService(cmfEM, "hdfs1", shr);
        Assert.assertEquals("message.command.service.hbase.upgrade.unavailable.runningHdfs",
            CMD.checkAvailabilityImpl(cmfEM.findServiceByName("hbase1")).messageId);
      }
    });
  }

  @Test
  public void testUnavailableIfZkNotRunning() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override public void run(CmfEntityManager cmfEM) {
        // Only ZooKeeper is stopped; HDFS stays running, isolating the ZooKeeper rule.
        TestUtils.stopService(cmfEM, "zk1", shr);
        Assert.assertEquals("message.command.service.hbase.upgrade.unavailable.runningZk",
            CMD.checkAvailabilityImpl(cmfEM.findServiceByName("hbase1")).messageId);
      }
    });
  }
}
