/*
 * Checks the step list that ClusterDisableTlsCommand.constructWork builds for two cluster setups.
 * A bare in-memory cluster yields a single ConfigureAutoTlsServicesCmdWork step. A mock cluster
 * with an HDFS service set to Kerberos authentication, plus SCM KDC host and realm settings,
 * yields that same step followed by a ScatterCmdWork step. Both tests cast the result to
 * SeqCmdWork, so they also fail if constructWork returns any other work type.
 */
package com.wellerix.cmf.command;

import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.ScatterCmdWork;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.Authentication;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;

import org.junit.Assert;
import org.junit.Test;

public class ClusterDisableTlsCommandTest extends MockBaseTest {


  @Test
  public void testConstructWork() {
    ClusterDisableTlsCommand cmd = new ClusterDisableTlsCommand(sdp);
    // The cluster is built in memory and never persisted, so its id is set by hand before it is
    // passed to constructWork.
    DbCluster oldCluster = new DbCluster("cluster", CdhReleases.CDH6_2_0);
    oldCluster.setId(1L);

    SeqCmdWork generatedWork = (SeqCmdWork) cmd.constructWork(
            oldCluster, BasicCmdArgs.of());
    Assert.assertEquals(1, generatedWork.getSteps().size());
    Assert.assertTrue(generatedWork.getSteps().get(0).getWork() instanceof ConfigureAutoTlsServicesCmdWork);
  }

  @Test
  public void testConstructWorkWithKerberos() {
    MockTestCluster testCluster = MockTestCluster.builder(this)
            .cdhVersion(CdhReleases.LATEST_CDH5_RELEASE)
            .hostCount(3)
            .services("HDFS")
            .roles("hdfs1", "host1", HdfsServiceHandler.RoleNames.NAMENODE.name(),
                    HdfsServiceHandler.RoleNames.DATANODE.name())
            .build();

    DbCluster kerberizedCluster = testCluster.getCluster();
    DbService service = testCluster.getService("hdfs1");

    // Marks hdfs1 as Kerberos-authenticated, and the next two lines give SCM a KDC host and a
    // realm; this is the setup the test relies on to get a second step.
    createConfig(service, (ParamSpec) SecurityParams.SECURE_AUTHENTICATION,
            Authentication.AUTHENTICATION_TYPES.kerberos.name());
    createScmConfig((ParamSpec) ScmParams.KDC_HOST, "kdcHost");
    createScmConfig(ScmParams.SECURITY_REALM, "realm1");

    ClusterDisableTlsCommand cmd = new ClusterDisableTlsCommand(sdp);
    SeqCmdWork generatedWork = (SeqCmdWork) cmd.constructWork(
            kerberizedCluster, BasicCmdArgs.of());
    // The first test's cluster produces one step, but this one, with an HDFS service and Kerberos
    // settings, must produce two, and the added second step must be a ScatterCmdWork.
    Assert.assertEquals(2, generatedWork.getSteps().size());
    Assert.assertTrue(generatedWork.getSteps().get(0).getWork() instanceof ConfigureAutoTlsServicesCmdWork);
    Assert.assertTrue(generatedWork.getSteps().get(1).getWork() instanceof ScatterCmdWork);
  }
}
