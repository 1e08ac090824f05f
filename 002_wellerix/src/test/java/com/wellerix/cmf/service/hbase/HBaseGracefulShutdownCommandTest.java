/*
 * Checks that the HBase graceful shutdown command reports a timeout equal to the configured
 * graceful stop timeout, or that parameter's default when nothing is configured. A one-time class
 * setup uses CLI-style commands to build a cluster with two hosts and HDFS, ZooKeeper and HBase
 * services, with HBase pointed at the other two. Each test calls checkTimeout, which works inside
 * a rollback transaction so that the config writes and status changes of one test are gone before
 * the next test runs.
 */
package com.wellerix.cmf.service.hbase;

import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.Lists;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class HBaseGracefulShutdownCommandTest extends BaseTest {
  private static final NumericParamSpec TIMEOUT_PS =
      HbaseParams.HBASE_GRACEFUL_STOP_TIMEOUT;

  /**
   * Runs once for the class, so every test shares these hosts, services and roles, and each test
   * must roll back what it changes.
   */
  @BeforeClass
  public static void createService() {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
      "createhost foo foo 1.1.1.1 /default",
      "createhost bar bar 2.2.2.2 /default",
      "createcluster cluster1 5",
      "createservice hdfs1 HDFS cluster1",
      "createrole nn1 hdfs1 foo NAMENODE",
      "createconfig dfs_name_dir_list /foo hdfs1 NAMENODE",
      "createrole dn1 hdfs1 bar DATANODE",
      "createservice zk1 ZOOKEEPER cluster1",
      "createrole zks1 zk1 foo SERVER",
      "createservice hbase1 HBASE cluster1",
      "createrole master1 hbase1 foo MASTER",
      "createrole rs1 hbase1 bar REGIONSERVER",
      "createconfig hdfs_service hdfs1 hbase1",
      "createconfig zookeeper_service zk1 hbase1"
    ));
  }

  /**
   * A null configuredTimeout leaves the parameter unset, so the command must fall back to the
   * default; a non-null value is written at service level first.
   */
  private void checkTimeout(final long expectedTimeout, final Long configuredTimeout) {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService hbase = cmfEM.findServiceByName("hbase1");
        DbRole master = cmfEM.findRoleByName("master1");
        // The master's configured status is set to RUNNING before the command runs; the rollback
        // undoes this along with any config change.
        master.setConfiguredStatusEnum(RoleState.RUNNING);
        if (configuredTimeout != null) {
          // Config work is begun before setConfig and under the same entity manager, and the value
          // is set on the hbase service itself.
          om.beginConfigWork(cmfEM, "Test timeout");
          om.setConfig(cmfEM, TIMEOUT_PS, configuredTimeout, hbase,
              null, null, null, null);
        }

        HBaseGracefulShutdownCommand ch = (HBaseGracefulShutdownCommand)
            shr.get(hbase).getServiceCommand("HBaseShutdown");
        // The command is executed with empty arguments, and its timeout is then read back from the
        // persisted command.
        DbCommand command = ch.execute(hbase, SvcCmdArgs.of(), null);
        Assert.assertEquals(expectedTimeout, ch.getTimeoutInSeconds(command));
      }
    });
  }

  @Test
  public void testCommandTimeoutDefault() {
    // The expected default is taken from the parameter spec for CDH3_0_0, not hard-coded.
    checkTimeout(
      TIMEOUT_PS.getDefaultValue(CdhReleases.CDH3_0_0).longValue(), null);
  }

  @Test
  public void testCommandTimeoutWithValue() {
    checkTimeout(100, 100L);
  }

  @Test
  public void testCommandTimeoutWithNoTimeout() {
    // An explicit 0 must come back as 0, unlike null, which yields the default.
    checkTimeout(0, 0L);
  }
}
