/*
 * Builds a three-host cluster with HDFS, MapReduce and Hive through CLI commands and checks the
 * Hive update-location command against it. createHACluster puts two NameNodes in nameservice ns1,
 * mounted at /ns1data, and can add a metastore role. Each test then sets the warehouse directory
 * or adds roles and calls checkNameservice. That helper looks up the command, checks whether it is
 * available, runs it and inspects the arguments of its single child process, all inside
 * runInRollbackTransaction. The database is cleaned after every test.
 */
package com.wellerix.cmf.service.hive;

import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.RoleCommandServiceWrapper;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

/**
 * Tests the hive update location command.
 */
public class HiveMetastoreServerCommandsTest extends AbstractServiceTest {
  /**
   * The commands run in list order, and each one names hosts, services or roles that earlier
   * commands created.
   */
  public static void createHACluster(boolean skipHMS) {
    ImmutableList.Builder<String> builder = ImmutableList.builder();
    builder
        .addAll(ImmutableList.of(
            "createhost host1 host1 127.0.0.1 /default",
            "createhost host2 host2 127.0.0.2 /default",
            "createhost host3 host3 127.0.0.3 /default",

            // Setup HDFS in the cluster.
            "createcluster cdh4 5",
            "createservice hdfs1 HDFS cdh4",
            "createconfig dfs_name_dir_list /data hdfs1 NAMENODE",
            "createconfig fs_checkpoint_dir_list /data hdfs1 SECONDARYNAMENODE",
            "createrole nn1 hdfs1 host1 NAMENODE",
            "createrole nn2 hdfs1 host2 NAMENODE",
            "createconfig dfs_federation_namenode_nameservice ns1 hdfs1 nn1",
            "createconfig dfs_federation_namenode_nameservice ns1 hdfs1 nn2",
            "createconfig nameservice_mountpoints /ns1data hdfs1 nn1",
            "createconfig nameservice_mountpoints /ns1data hdfs1 nn2",

            // Setup MapReduce in the cluster.
            "createservice mapreduce1 MAPREDUCE cdh4",
            "createrole mapreduce_host1_jobtracker mapreduce1 host1 JOBTRACKER",
            "createrole mapreduce_host1_tasktracker mapreduce1 host1 TASKTRACKER",
            "createconfig nameservice_mountpoints /bar hdfs1 nn1",
            "createconfig hdfs_service hdfs1 mapreduce1",

            // Setup Hive1 in the cluster.
            "createservice hive1 HIVE cdh4",
            "createrole hs2 hive1 host1 HIVESERVER2"));

    if (!skipHMS) {
      builder.add("createrole hms1 hive1 host1 HIVEMETASTORE");
    }

    // Links hive1 to mapreduce1 through the mapreduce_yarn_service config whether or not the
    // metastore role was added.
    builder.add("createconfig mapreduce_yarn_service mapreduce1 hive1");

    TestUtils.interpretCli(sdp, builder.build());
  }

  @Test
  public void testNonFederatedGetNameservice() {
    createHACluster(false);
    TestUtils.interpretCli(sdp, Lists.newArrayList(
            "createconfig hive_warehouse_directory /ns1data/hive/warehouse hive1"
    ));
    checkNameservice("hdfs://ns1");
  }

  @Test
  public void testFederatedGetNameservice() {
    createHACluster(false);
    TestUtils.interpretCli(sdp, Lists.newArrayList(
            "createrole nn3 hdfs1 host3 NAMENODE",
            "createrole snn1 hdfs1 host2 SECONDARYNAMENODE",
            "createconfig dfs_federation_namenode_nameservice ns3 hdfs1 nn3",
            "createconfig nameservice_mountpoints /ns2data hdfs1 nn3",
            "createconfig dfs_secondarynamenode_nameservice ns2 hdfs1 snn1",
            "createconfig hive_warehouse_directory /ns1data/hive/warehouse hive1"
    ));
    checkNameservice("hdfs://ns1");
  }

  @Test
  public void testMissingHMS() {
    // Without a metastore role the update location command is unavailable.
    createHACluster(true);
    checkNameservice(null);
  }

  private void checkNameservice(final String expectedNameservice) {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService hive = cmfEM.findServiceByName("hive1");
        ServiceHandler hiveHandler = shr.get(hive);
        // The command object must exist even without a metastore; only isAvailable differs. The
        // cast throws ClassCastException if another type is registered for this purpose.
        RoleCommandServiceWrapper updateLocationCommand =
                (RoleCommandServiceWrapper)
                hiveHandler.getServiceCommand(CommandPurpose.HIVE_UPDATELOCATION);
        Assert.assertNotNull(updateLocationCommand);

        // A null expectation means the command must be unavailable, as in testMissingHMS.
        boolean shouldBeAvailable = null != expectedNameservice;
        Assert.assertEquals(shouldBeAvailable, updateLocationCommand.isAvailable(hive));
        // Call isAvailable twice to check repeated calls give the same answer.
        Assert.assertEquals(shouldBeAvailable, updateLocationCommand.isAvailable(hive));

        // The command is executed in both cases, so an unavailable command must still return a
        // DbCommand.
        DbCommand parentCmd =
                shr.executeCommand(hive, updateLocationCommand.getName(),
                        SvcCmdArgs.of());
        if (!shouldBeAvailable) {
          // An unavailable command yields a parent that is neither active nor successful and has
          // no child to inspect.
          Assert.assertFalse(parentCmd.isActive());
          Assert.assertFalse(parentCmd.isSuccess());
          return;
        }

        // getOnlyElement throws unless there is exactly one child and one process, so these lines
        // also check the counts.
        DbCommand childCmd = Iterables.getOnlyElement(parentCmd.getChildren());
        DbProcess process = Iterables.getOnlyElement(childCmd.getProcesses());
        List<String> arguments = process.getArgumentsAsList();
        Assert.assertEquals(2, arguments.size());
        Assert.assertEquals("updatelocation", arguments.get(0));
        Assert.assertEquals(expectedNameservice, arguments.get(1));
      }
    });
  }

  @After
  public void cleanup() {
    // Runs after each test so that clusters created through the CLI do not carry over into the
    // next test.
    cleanDatabase();
  }
}
