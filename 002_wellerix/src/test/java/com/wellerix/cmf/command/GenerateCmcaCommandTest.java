/*
 * Tests the step layout of the SeqCmdWork that GenerateCmcaCommand.constructWork builds for a
 * cluster with three hosts and one HDFS service, created before each test. The default layout is a
 * cmca step, three host-certificate steps and an auto-TLS configuration step. With Kerberos on
 * HDFS, KDC host and realm set, and configureAllServices enabled, a ScatterCmdWork step is added
 * at the end.
 */
package com.wellerix.cmf.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.ScatterCmdWork;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.Authentication;
import com.wellerix.server.cmf.MockBaseTest;

import org.junit.Before;
import org.junit.Test;

/**
 * Tests for GenerateCmcaCommand.
 */
public class GenerateCmcaCommandTest extends MockBaseTest {

  /**
   * Kept so the Kerberos test can put secure authentication on this service.
   */
  private DbService hdfs1;

  @Before
  public void setupTest() {
    DbCluster cluster = createCluster(142L, "cluster1", CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE);
    // Post-increment gives the three hosts ids 21, 22 and 23.
    long hostId = 21;
    createHost(hostId++,"h1","h1", cluster);
    createHost(hostId++,"h2","h2", cluster);
    createHost(hostId++,"h3","h3", cluster);
    hdfs1 = createService(1L, "hdfs1", "HDFS", cluster);
  }

  private GenerateCmcaCmdArgs getTestArgs() {
    SshCmdArgs sshCmdArgs = new SshCmdArgs();
    sshCmdArgs.setSshPort(22);
    sshCmdArgs.setUserName("username");
    sshCmdArgs.setPassword("password");
    sshCmdArgs.setPassphrase("passphrase");
    sshCmdArgs.setPrivateKey("privatekey");

    return new GenerateCmcaCmdArgs(sshCmdArgs, false, true, null, null, null, null,
        null, null, null, null, false);
  }

  @Test
  public void testConstructWork() {
    GenerateCmcaCommand cmd = new GenerateCmcaCommand(sdp);
    SeqCmdWork work = (SeqCmdWork) cmd.constructWork(null, getTestArgs());

    // Five steps are one cmca step, three host-certificate steps (three hosts exist) and one
    // auto-TLS step.
    assertEquals(5, work.getSteps().size());
    assertTrue(work.getSteps().get(0).getWork() instanceof GenerateCmcaCmdWork);

    for (int i = 1; i < 4; i++) {
      assertTrue(work.getSteps().get(i).getWork() instanceof GenerateHostCertsCmdWork);
    }

    assertTrue(work.getSteps().get(4).getWork() instanceof ConfigureAutoTlsServicesCmdWork);
  }

  @Test
  public void testConstructWorkWithKerberos() {
    createConfig(hdfs1, SecurityParams.SECURE_AUTHENTICATION,
        Authentication.AUTHENTICATION_TYPES.kerberos.name());
    createScmConfig(ScmParams.KDC_HOST, "kdcHost");
    createScmConfig(ScmParams.SECURITY_REALM, "realm1");
    GenerateCmcaCommand cmd = new GenerateCmcaCommand(sdp);
    GenerateCmcaCmdArgs args = getTestArgs();
    // Kerberos settings and configureAllServices are both enabled here, so this test does not show
    // which of them alone adds the sixth step.
    args.setConfigureAllServices(true);
    SeqCmdWork work = (SeqCmdWork) cmd.constructWork(null, args);

    // Same five steps as the default case, plus the ScatterCmdWork at index 5.
    assertEquals(6, work.getSteps().size());
    assertTrue(work.getSteps().get(0).getWork() instanceof GenerateCmcaCmdWork);

    for (int i = 1; i < 4; i++) {
      assertTrue(work.getSteps().get(i).getWork() instanceof GenerateHostCertsCmdWork);
    }

    assertTrue(work.getSteps().get(4).getWork() instanceof ConfigureAutoTlsServicesCmdWork);
    assertTrue(work.getSteps().get(5).getWork() instanceof ScatterCmdWork);
  }
}
