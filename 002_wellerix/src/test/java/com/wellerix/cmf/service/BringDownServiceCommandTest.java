/*
 * Tests the Stop command of the hdfs1 service against a shared fixture of two hosts and one
 * cluster, where mr1 and yarn1 both set their hdfs_service config to hdfs1. The class setup
 * creates, initializes and starts everything once and commits it. Each test then runs its body
 * through runInRollbackTransaction, and any test that stops a service starts it again in a finally
 * block. The tests cover two things: which running dependent services Stop's confirmation info
 * lists, and what Stop returns for a DataNode role that is running or already stopped.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.ConfirmCommandInfo;
import com.wellerix.cmf.command.ServiceCommandHandler;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests bring down service logic.
 */
public class BringDownServiceCommandTest extends AbstractServiceTest {

  @BeforeClass
  public static void setupTest() {
    // Create 2 hosts and a cluster containing 3 services: HDFS, Mapreduce and Yarn
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost host1 host1 1.1.1.1 /default",
        "createhost host2 host2 2.2.2.2 /default",
        "createcluster cluster1 5",
        "createservice hdfs1 HDFS cluster1",
        "createrole nn1 hdfs1 host1 NAMENODE",
        "createrole snn1 hdfs1 host1 SECONDARYNAMENODE",
        "createrole dn1 hdfs1 host2 DATANODE",
        "createservice mr1 MAPREDUCE cluster1",
        "createrole jt1 mr1 host1 JOBTRACKER",
        "createrole tt1 mr1 host2 TASKTRACKER",
        "createconfig hdfs_service hdfs1 mr1",
        "createservice yarn1 YARN cluster1",
        "createrole rm1 yarn1 host1 RESOURCEMANAGER",
        "createrole nm1 yarn1 host2 NODEMANAGER",
        "createrole jh1 yarn1 host1 JOBHISTORY",
        "createconfig hdfs_service hdfs1 yarn1"));

    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    // The host init and service starts must happen in one transaction and be committed, or the
    // tests would find no running services.
    cmfEM.begin();
    try {
      // Initialize hosts and start services
      TestUtils.initHost(cmfEM, "host1", Enums.HostCDHVersion.CDH4);
      TestUtils.initHost(cmfEM, "host2", Enums.HostCDHVersion.CDH4);

      TestUtils.startService(cmfEM, "hdfs1", shr);
      TestUtils.startService(cmfEM, "mr1", shr);
      TestUtils.startService(cmfEM, "yarn1", shr);
      cmfEM.commit();
    } finally {
      // The manager is closed in finally, so it is released even if init or start throws before
      // the commit.
      cmfEM.close();
    }
  }

  @Test
  public void testBringDownServiceWarnsDependentService() throws CommandException {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {

        DbService hdfs = cmfEM.findServiceByName("hdfs1");
        DbService mr = cmfEM.findServiceByName("mr1");
        DbService yarn = cmfEM.findServiceByName("yarn1");

        // Check whether the Stop command's confirmation info warns about
        // dependent services
        ServiceCommandHandler<SvcCmdArgs> sch = shr.get(hdfs).getServiceCommandUnsafe(
            "Stop");
        // With no roles in the arguments, this asks about stopping the whole service; mr1 and
        // yarn1 both depend on hdfs1 and are running, so both are expected.
        ConfirmCommandInfo info = sch.getConfirmCommandInfo(hdfs, SvcCmdArgs.of());
        Assert.assertTrue(info.hasDependentServices());
        Assert.assertTrue(info.dependentServices.contains(mr));
        Assert.assertTrue(info.dependentServices.contains(yarn));
      }
    });
  }

  @Test
  public void testBringDownServiceWarnsOnlyRunningDependentService() throws CommandException {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        try {
          // Stopping yarn1 first leaves it as a dependent that is not running, so the confirmation
          // info should list mr1 but not yarn1.
          TestUtils.stopService(cmfEM, "yarn1", shr);

          DbService hdfs = cmfEM.findServiceByName("hdfs1");
          DbService mr = cmfEM.findServiceByName("mr1");
          DbService yarn = cmfEM.findServiceByName("yarn1");

          // Check whether the Stop command's confirmation info warns about
          // dependent services
          ServiceCommandHandler<SvcCmdArgs> sch = shr.get(hdfs).getServiceCommandUnsafe(
              "Stop");
          ConfirmCommandInfo info = sch.getConfirmCommandInfo(hdfs, SvcCmdArgs.of());
          Assert.assertTrue(info.hasDependentServices());
          Assert.assertTrue(info.dependentServices.contains(mr));
          Assert.assertFalse(info.dependentServices.contains(yarn));
        } finally {
          // yarn1 is started again even if an assertion above fails, so the other tests still see
          // three running services.
          TestUtils.startService(cmfEM, "yarn1", shr);
        }
      }
    });
  }

  @Test
  public void testBringDownWithStoppedRoles() {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        try {
          DbService hdfs = cmfEM.findServiceByName("hdfs1");
          ServiceCommandHandler<SvcCmdArgs> sch = shr.get(hdfs).getServiceCommandUnsafe(
              "Stop");

          // Role running
          DbRole dn = cmfEM.findRoleByName("dn1");
          Assert.assertEquals(RoleState.RUNNING, dn.getConfiguredStatusEnum());
          // The first run targets the running dn1 role; the second and third runs below are
          // checked with the opposite flags.
          DbCommand cmd = sch.execute(hdfs, SvcCmdArgs.of(ImmutableList.of(dn)), null);
          check(cmd, true, false);

          // Role stopped
          TestUtils.stopRole(dn);
          // Stop is still available because hdfs1 stays running even when its only DataNode is
          // stopped.
          Assert.assertTrue(sch.isAvailable(hdfs));
          DbCommand cmd1 = sch.execute(hdfs, SvcCmdArgs.of(ImmutableList.of(dn)), null);
          check(cmd1, false, true);

          TestUtils.stopService(cmfEM, "hdfs1", shr);
          // Once the whole service is stopped, Stop reports itself unavailable, yet execute is
          // still called and expected to give the same result as the stopped-role case.
          Assert.assertFalse(sch.isAvailable(hdfs));
          DbCommand cmd2 = sch.execute(hdfs, SvcCmdArgs.of(ImmutableList.of(dn)), null);
          check(cmd2, false, true);
        } finally {
          // hdfs1 is started again whatever happens above, matching the state that setupTest
          // committed.
          TestUtils.startService(cmfEM, "hdfs1", shr);
        }
      }
    });
  }
}
