/*
 * Runs the Spark history directory creation command against mock clusters and checks which
 * NameNode roles get a process for it. Before each test, an HDFS HA base cluster is built, then a
 * data context on it, then a one-host compute cluster with its own HDFS NameNode tied to that
 * context. Each test adds a SPARK_ON_YARN service and runs the command through operationsManager.
 * On the compute cluster two processes with equal arguments are expected, one per cluster; on the
 * base cluster only one is expected.
 */
package com.wellerix.cmf.service.csd.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbDataContext;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.parcel.ParcelHelpers;
import com.wellerix.server.cmf.AbstractMockBaseTest;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.wellerix.server.cmf.MockTestClusterUtil;
import com.google.common.collect.ImmutableList;

import java.util.Set;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class CreateHdfsDirCommandMock extends MockBaseTest {

  MockTestCluster baseCluster;
  MockTestCluster computeCluster;
  DbDataContext dataContext;

  /**
   * Both clusters are built with this one release.
   */
  Release RELEASE = CdhReleases.CDH6_0_0;

  @BeforeClass
  public static void setup() throws Exception {
    ParcelHelpers.setCaching(false);
    // Class-level setup passes the Spark bundle from CsdTestUtils to the shared mock base, after
    // parcel caching has been turned off.
    AbstractMockBaseTest.setup(ImmutableList.of(
        CsdTestUtils.getSparkBundle()
    ));
  }

  @Before
  public void setupBefore() {
    baseCluster = MockTestClusterUtil.createHdfsHaCluster(this, RELEASE, true);

    // Now create the additional datacontext so that we have a base services for
    // the compute to be linked to.
    dataContext = createDataContext(1L, "dc1", baseCluster.getCluster());
    // The compute cluster has one host, runs HDFS and YARN, and places the NameNode role hdfs1 on
    // host1; it is linked to the base cluster through dataContext.
    computeCluster = MockTestCluster.builder(this)
        .cdhVersion(RELEASE)
        .hostCount(1)
        .dataContext(dataContext)
        .services("HDFS", "YARN")
        .roles("hdfs1", "host1", MockTestCluster.NN_RT)
        .build();
  }

  @Test
  public void testComputeCluster() {
    DbService spark = computeCluster.addService("SPARK_ON_YARN");
    final DbCommand cmd =
        operationsManager.executeServiceCmd(em, spark, "CreateSparkHistoryDirCommand", new SvcCmdArgs());

    final Set<DbProcess> processList = cmd.getProcesses();
    // Two processes are expected: one for the compute cluster's NameNode and one for a NameNode of
    // the linked base cluster.
    assertEquals(2, processList.size());
    // findFirst().get() throws NoSuchElementException if no process matches, so a missing side
    // also fails the test.
    final DbProcess local = processList.stream()
        .filter(p -> p.getRole().getService().getCluster().isCompute())
        .findFirst().get();
    final DbProcess remote = processList.stream()
        .filter(p -> !p.getRole().getService().getCluster().isCompute())
        .findFirst().get();
    assertEquals(MockTestCluster.NN_RT, remote.getRole().getRoleType());
    assertEquals(MockTestCluster.NN_RT, local.getRole().getRoleType());
    // Both NameNodes must receive identical arguments.
    assertEquals(local.getArguments(), remote.getArguments());
  }

  @Test
  public void testBaseCluster() {
    // YARN is added here before Spark, while the compute cluster already had YARN from its
    // builder.
    baseCluster.addService("YARN");
    DbService spark = baseCluster.addService("SPARK_ON_YARN");

    final DbCommand cmd =
        operationsManager.executeServiceCmd(em, spark, "CreateSparkHistoryDirCommand", new SvcCmdArgs());

    final Set<DbProcess> processList = cmd.getProcesses();
    // With no linked cluster, a single process on the base cluster is expected.
    assertEquals(1, processList.size());
    final DbProcess local = processList.stream().findFirst().get();
    assertFalse(local.getRole().getService().getCluster().isCompute());
  }

}
