/*
 * Tests the step sequence that ConfigureAutoTlsServicesCommand builds for a cluster, using mock
 * fixtures. With no Kerberos setup, the sequence has a single ConfigureAutoTlsServicesCmdWork
 * step. Once an HDFS service uses Kerberos authentication and SCM has a KDC host and a realm, a
 * ScatterCmdWork step follows as the second step.
 */
package com.wellerix.cmf.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.ScatterCmdWork;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.Authentication;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;

import org.junit.Test;

public class ConfigureAutoTlsServicesCommandTest extends MockBaseTest {

  @Test
  public void testConstructWork() {
    ConfigureAutoTlsServicesCommand cmd = new ConfigureAutoTlsServicesCommand(sdp);
    DbCluster cluster = new DbCluster("cluster", CdhReleases.CDH6_2_0);
    // The cluster is constructed directly instead of through the mock builder, so its id is
    // assigned by hand.
    cluster.setId(1L);
    // The cast assumes constructWork returns a SeqCmdWork; any other type fails the test with a
    // ClassCastException.
    SeqCmdWork work = (SeqCmdWork) cmd.constructWork(
            cluster, BasicCmdArgs.of());
    assertEquals(1, work.getSteps().size());
    assertTrue(work.getSteps().get(0).getWork() instanceof
            ConfigureAutoTlsServicesCmdWork);
  }

  @Test
  public void testConstructWorkWithKerberos() {
    MockTestCluster testCluster = MockTestCluster.builder(this)
            .cdhVersion(CdhReleases.LATEST_CDH5_RELEASE)
            .hostCount(3)
            .services("HDFS")
            .roles("hdfs1", "host1",
                    HdfsServiceHandler.RoleNames.NAMENODE.name(),
                    HdfsServiceHandler.RoleNames.DATANODE.name())
            .build();

    DbCluster kerberizedCluster = testCluster.getCluster();
    DbService service = testCluster.getService("hdfs1");
    // Marks hdfs1 as Kerberos-secured; together with the KDC host and realm set below, this is the
    // setup under which a second step is expected.
    createConfig(service,
            SecurityParams.SECURE_AUTHENTICATION, Authentication.AUTHENTICATION_TYPES.kerberos.name());

    createScmConfig(ScmParams.KDC_HOST, "kdcHost");
    createScmConfig(ScmParams.SECURITY_REALM, "realm1");
    ConfigureAutoTlsServicesCommand cmd = new ConfigureAutoTlsServicesCommand(sdp);
    SeqCmdWork work = (SeqCmdWork) cmd.constructWork(
            kerberizedCluster, BasicCmdArgs.of());
    assertEquals(2, work.getSteps().size());
    assertTrue(work.getSteps().get(0).getWork() instanceof
            ConfigureAutoTlsServicesCmdWork);
    // The index checks order: the scatter step runs after the TLS configuration step.
    assertTrue(work.getSteps().get(1).getWork() instanceof ScatterCmdWork);
  }
}
