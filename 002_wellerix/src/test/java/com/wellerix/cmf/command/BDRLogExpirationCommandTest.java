package com.wellerix.cmf.command;

import com.wellerix.api.dao.impl.ScmDAOFactory;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbCommandSchedule;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.bdr.BDRLogExpirationCommand;
import com.wellerix.cmf.service.bdr.LogExpireCmdArgs;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.cmf.OperationsManager;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Random;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Tests the BDR Log expiration scheduling.
 */
public class BDRLogExpirationCommandTest extends BaseTest {

  /**
   * Sets up two hosts and an HDFS service: NameNode and SecondaryNameNode on foo, DataNode on bar,
   * each with its required directory config.
   */
  @Before
  public void mysetup() throws Exception {
    // Create the server DB.
    setup(true);
    ScmDAOFactory.getSingleton().initialize(sdp);
    TestUtils.createHost(emf, sdp, "foo", "foo", "1.1.1.1");
    TestUtils.createHost(emf, sdp, "bar", "bar", "2.2.2.2");
    TestUtils.interpretCli(sdp,
        Lists.newArrayList("createcluster cluster1 5.7.0",
            "createservice hdfs1 HDFS cluster1",
            "createrole nn1 hdfs1 foo NAMENODE",
            "createconfig dfs_name_dir_list /foo hdfs1 nn1",
            "createrole snn1 hdfs1 foo SECONDARYNAMENODE",
            "createconfig fs_checkpoint_dir_list /foobar hdfs1 snn1",
            "createrole dn1 hdfs1 bar DATANODE",
            "createconfig dfs_data_dir_list /bar hdfs1 dn1"));
  }

  @Test
  public void testSchedule() {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        TestUtils.startAllHosts(em, CdhReleases.LATEST_CDH5_RELEASE);
        DbCluster cluster = em.findClusterByName("cluster1");
        TestUtils.startService(em, "hdfs1", shr);
        // Starting the service creates exactly one expireLogs schedule for the cluster, with a
        // start time in the future.
        List<DbCommandSchedule> scheduleList =
            em.findCommandSchedulesByName("expireLogs");
        DbCommandSchedule schedule =
            Iterators.getOnlyElement(scheduleList.iterator());
        Assert.assertEquals(cluster, schedule.getCluster());
        Assert.assertTrue(schedule.getStartTime().isAfterNow());
        // Scheduling again must not add a second schedule.
        BDRLogExpirationCommand.scheduleCommand(em, cluster,
            sdp.getScheduleManager());
        scheduleList = em.findCommandSchedulesByName("expireLogs");
        Assert.assertEquals(1, scheduleList.size());
      }
    });
  }

  /**
   * Find the process created for the given command
   */
  private DbProcess findProcess(CmfEntityManager em, DbCommand command) {
    // Scans every process linearly. Returns null when the command created none.
    for (DbProcess process : em.getProcessDao().findAll()) {
      if (command.equals(process.getCommand())) {
        return process;
      }
    }
    return null;
  }

  /*
   * Create the expected set of args for the log expiration commands
   */
  private List<String> createExpectedArgs(Long expiryTimestamp,
      String logPathsToExpire) {
    // Passing the list through JSON gives the expected entries the same form as the process
    // arguments, which are parsed from JSON.
    List<String> expectedArgs = JsonUtil.jsonStringToList(
        JsonUtil.valueAsString(ImmutableList.of(expiryTimestamp,
            logPathsToExpire)));
    return expectedArgs;

  }

  @Test
  public void testSettings() {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        TestUtils.startAllHosts(em, CdhReleases.LATEST_CDH5_RELEASE);
        DbCluster cluster = em.findClusterByName("cluster1");
        TestUtils.startService(em, "hdfs1", shr);
        DbService hdfs = em.findServiceByName("hdfs1");
        Long expectedValue;
        // No custom log paths are expected in any run.
        String expectedCustomLogPathsToExpire = "";
        LogExpireCmdArgs args;
        DbCommand cmd = null;
        DbProcess process = null;

        /** try with settings to disable log expiration in cmd args **/
        // Set the cmd arg to not run it, no process should be created when the
        // command is executed
        args = LogExpireCmdArgs.of(BDRLogExpirationCommand.DISABLED,
            /* setConfig */false);
        // DISABLED means the command must create no process.
        cmd = om.executeClusterCmd(em, cluster,
            "expireLogs", args);
        process = findProcess(em, cmd);
        Assert.assertNull("process should have been created", process);

        /** try with settings to use the configured values in cmd args **/
        // A process with the default expiration value should be created when
        // the command is executed
        args = LogExpireCmdArgs.of(BDRLogExpirationCommand.CM_CONFIGURED,
            /* setConfig */false);
        // CM_CONFIGURED reads LOG_EXPIRATION_DAYS from the service. While it is unset, the default
        // value is used.
        cmd = om.executeClusterCmd(em, cluster,
            "expireLogs", args);
        process = findProcess(em, cmd);
        Assert.assertNotNull("process should have been created", process);
        expectedValue =
            HdfsParams.LOG_EXPIRATION_DAYS.getDefaultValueNoVersion();
        Assert.assertEquals(createExpectedArgs(expectedValue,
            expectedCustomLogPathsToExpire), process.getArgumentsAsList());

        // set the configured value and ensure that it's delivered to the proc
        // arguments
        OperationsManager op = sdp.getOperationsManager();
        Random r = new Random();
        // Java's remainder keeps the sign of nextLong(), so the value lies anywhere from -999 to
        // 999.
        Long value = r.nextLong() % 1000L;
        // The value is set at service level, with no role, config group, user or context.
        op.setConfig(em, HdfsParams.LOG_EXPIRATION_DAYS, value, hdfs,
            /* host role */null, /* config group */null, /* user */null,
            /* context */null);

        // run the command to capture the new value
        args = LogExpireCmdArgs.of(BDRLogExpirationCommand.CM_CONFIGURED,
            /* setConfig */false);
        cmd = om.executeClusterCmd(em, cluster,
            "expireLogs", args);
        process = findProcess(em, cmd);
        Assert.assertNotNull("process should have been created", process);
        Assert.assertEquals(createExpectedArgs(value, expectedCustomLogPathsToExpire),
            process.getArgumentsAsList());

      }
    });
  }
}
