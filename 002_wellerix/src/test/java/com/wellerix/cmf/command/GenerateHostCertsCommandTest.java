/*
 * Tests GenerateHostCertsCommand at two levels. It checks which work constructWork builds for full
 * versus empty SSH arguments, and it runs a complete host command through the service handler with
 * a generator setting that exits zero or non-zero. MockHostCertConfiguratorService replaces the
 * static singleton for each test, and cleanDatabase runs afterwards.
 */
package com.wellerix.cmf.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;

import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.HostHandler;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.cmf.node.HostCertConfiguratorService;
import com.wellerix.server.cmf.node.MockHostCertConfiguratorService;
import com.google.common.collect.ImmutableList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class GenerateHostCertsCommandTest extends BaseTest {
  private GenerateHostCertsCommandArgs getTestArgs() {
    SshCmdArgs sshCmdArgs = new SshCmdArgs();
    sshCmdArgs.setSshPort(22);
    sshCmdArgs.setUserName("username");
    sshCmdArgs.setPassword("password");
    sshCmdArgs.setPassphrase("passphrase");
    sshCmdArgs.setPrivateKey("privatekey");

    return new GenerateHostCertsCommandArgs(sshCmdArgs);
  }

  /**
   * Persists host h1, starts generateHostCerts on it through the handler, then asserts the command
   * ended inactive with the expected success flag. The `success` argument lets one body serve both
   * the passing and the failing generator.
   */
  private void runCommand(final boolean success) {
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        HostHandler hostHandler = shr.getHostHandler();
        DbHost host = new DbHost("h1", "hostname", "1.1.1.1", null);
        em.persistEntity(host);
        DbCommand cmd =
            shr.executeHostCommand(hostHandler, host, "generateHostCerts",
                getTestArgs());

        // The command is only checked after this update helper runs on it, which moves it to the
        // state the two asserts below read.
        TestUtils.recursiveUpdateCommand(em, cmd, shr);

        assertEquals(false, cmd.isActive());
        assertEquals(success, cmd.isSuccess());
      }
    });
  }

  @Before
  public void setupTest() {
    HostCertConfiguratorService.setSingleton(new MockHostCertConfiguratorService());
  }

  @After
  public void cleanupTest() {
    HostCertConfiguratorService.setSingleton(new HostCertConfiguratorService());
    // runCommand persists a host through runInTransaction, so the database is cleared here for the
    // next test.
    cleanDatabase();
  }

  @Test
  public void verifyCmdWork() {
    HostHandler mockHandler = mock(HostHandler.class);
    GenerateHostCertsCommand command =
        new GenerateHostCertsCommand(mockHandler, sdp);
    DbHost mockHost = mock(DbHost.class);
    // With user name and credentials present, the work must be a SeqCmdWork of exactly one step,
    // and that step must be the SSH-based GenerateHostCertsCmdWork.
    CmdWork work = command.constructWork(mockHost, getTestArgs());
    assertNotNull(work);
    assertTrue(work instanceof SeqCmdWork);
    SeqCmdWork seq = (SeqCmdWork)work;

    assertEquals(seq.getSteps().size(), 1);
    assertTrue(seq.getSteps().get(0).getWork() instanceof GenerateHostCertsCmdWork);
  }

  @Test
  public void verifyCmdWorkNoSsh() {
    HostHandler mockHandler = mock(HostHandler.class);
    GenerateHostCertsCommand command =
        new GenerateHostCertsCommand(mockHandler, sdp);
    DbHost mockHost = mock(DbHost.class);
    // An empty SshCmdArgs selects the other branch, where the single step is
    // GenerateHostCertsNoSshCmdWork.
    CmdWork work = command.constructWork(mockHost, new GenerateHostCertsCommandArgs(new SshCmdArgs()));
    assertNotNull(work);
    assertTrue(work instanceof SeqCmdWork);
    SeqCmdWork seq = (SeqCmdWork)work;

    assertEquals(seq.getSteps().size(), 1);
    assertTrue(seq.getSteps().get(0).getWork() instanceof GenerateHostCertsNoSshCmdWork);
  }

  @Test
  public void testSuccess() {
    // "/bin/echo -n" prints nothing and exits with status zero, so the command should finish
    // successful.
    TestUtils.interpretCli(sdp, ImmutableList.of(
        "setsettings HOST_CERT_GENERATOR /bin/echo -n"));

    runCommand(true);
  }

  @Test
  public void testFailure() {
    // /bin/false always exits non-zero, which must leave the command finished and unsuccessful.
    TestUtils.interpretCli(sdp, ImmutableList.of(
        "setsettings HOST_CERT_GENERATOR /bin/false"));

    runCommand(false);
  }
}
