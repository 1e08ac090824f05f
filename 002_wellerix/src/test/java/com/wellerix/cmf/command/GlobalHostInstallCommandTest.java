/*
 * Tests the host-install command flow by swapping the NodeConfiguratorService singleton for a mock
 * before each test and restoring it afterwards. Each transactional test builds a request through
 * runHostConfigurationCommand and then sets progress on the configurators that the mock holds. It
 * then either lets TestUtils.recursiveUpdateCommand settle the command, or retries it through
 * Request.wizardRetry or shr.retryCmd. Finally it asserts the command's active and success flags,
 * or that each retried host got a new configurator object with the old id. A separate test checks
 * that the secret fields of the arguments stay out of toString.
 */
package com.wellerix.cmf.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.cmf.node.MockNodeConfiguratorService;
import com.wellerix.server.cmf.node.NodeConfigurator;
import com.wellerix.server.cmf.node.NodeConfiguratorProgress;
import com.wellerix.server.cmf.node.NodeConfiguratorService;
import com.wellerix.server.cmf.node.NodeConfiguratorService.Request;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Barebones tests for GlobalHostInstallCommand.
 */
public class GlobalHostInstallCommandTest extends BaseTest {

  private static NodeConfiguratorService origNCS = NodeConfiguratorService.getSingleton();

  @Before
  public void createNodeConfiguratorService() {
    NodeConfiguratorService mockNcs = new MockNodeConfiguratorService();
    // Both createRequest in the helper and the getSingleton lookups in the tests go through this
    // singleton, so from here on they reach the mock.
    NodeConfiguratorService.setSingleton(mockNcs);
  }

  @After
  public void restoreNodeConfiguratorService() {
    // Without this restore, later tests in the same JVM would keep getting the mock service.
    NodeConfiguratorService.setSingleton(origNCS);
  }

  @Test
  public void testSuccess() {
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        List<String> hosts = ImmutableList.of("foohost", "barhost");
        DbCommand cmd = runHostConfigurationCommand(hosts);

        NodeConfiguratorService mockNcs = NodeConfiguratorService.getSingleton();
        // Each test creates exactly one request, so the first value of the request map is the one
        // just made. Every configurator in it is marked done and COMPLETE, which the assertions
        // below treat as success.
        for (NodeConfigurator nodeCfg :
                mockNcs.getRequests().values().iterator().next().getConfigurators().values()) {
          nodeCfg.getProgress().setIsDone();
          nodeCfg.getProgress().setConfiguratorState(
              NodeConfiguratorProgress.ProgressState.COMPLETE);
        }

        // The progress must be set before this call, because this is the step that turns
        // configurator progress into the command's active and success flags.
        TestUtils.recursiveUpdateCommand(em, cmd, shr);

        assertEquals(false, cmd.isActive());
        assertEquals(true, cmd.isSuccess());
      }
    });
  }

  @Test
  public void testFailure() {
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        List<String> hosts = ImmutableList.of("foohost");
        DbCommand cmd = runHostConfigurationCommand(hosts);

        NodeConfiguratorService mockNcs = NodeConfiguratorService.getSingleton();
        Request req = mockNcs.getRequests().values().iterator().next();
        NodeConfigurator configurator = req.getConfigurators().values().iterator().next();
        configurator.getProgress().setIsDone();
        // The configurator is done but left in DETECT_SCM rather than COMPLETE, and the assertions
        // expect that to count as a failed, finished command.
        configurator.getProgress().setConfiguratorState(
            NodeConfiguratorProgress.ProgressState.DETECT_SCM);

        TestUtils.recursiveUpdateCommand(em, cmd, shr);

        assertEquals(false, cmd.isActive());
        assertEquals(false, cmd.isSuccess());
      }
    });
  }

  @Test
  public void testAbort() {
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override public void run(final CmfEntityManager em) {
        List<String> hosts = ImmutableList.of("foohost");
        DbCommand cmd = runHostConfigurationCommand(hosts);

        // Abort the command before it gets recursively updated.
        shr.abortCommand(cmd);

        // The command was aborted before any progress was reported, so this update has to end it
        // inactive and unsuccessful.
        TestUtils.recursiveUpdateCommand(em, cmd, shr);

        assertEquals(false, cmd.isActive());
        assertEquals(false, cmd.isSuccess());
      }
    });
  }

  @Test
  public void testWizardRetry() {
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        List<String> hosts = ImmutableList.of("goodhost", "badhost");
        runHostConfigurationCommand(hosts);

        NodeConfiguratorService mockNcs = NodeConfiguratorService.getSingleton();
        Request req = mockNcs.getRequests().values().iterator().next();
        // Both stay null unless a configurator with the matching hostname exists, and the progress
        // calls below would then throw NullPointerException.
        NodeConfigurator goodHost = null;
        NodeConfigurator badHost = null;
        for (NodeConfigurator configurator : req.getConfigurators().values()) {
          if (configurator.getHostname().equals("badhost")) {
            badHost = configurator;
          } else if (configurator.getHostname().equals("goodhost")) {
            goodHost = configurator;
          }
        }

        // Mock-ly update the command
        goodHost.getProgress().setIsDone();
        // goodhost finishes normally while badhost is marked failed and done, giving the mixed
        // outcome that the retry acts on.
        badHost.getProgress().failedAndDone();

        DbCommand cmd = em.findCommand(req.getCmdId());
        // The command row is made inactive directly here rather than through
        // recursiveUpdateCommand.
        cmd.setActive(false);

        // Retry with the bad host only
        req.wizardRetry(em, sdp, ImmutableList.of(badHost.getId()));
        // Only the ids passed to wizardRetry stay in the request, so of two hosts just one
        // configurator remains.
        assertEquals(1, req.getConfigurators().size());

        // Verify bad host has been replaced
        for (NodeConfigurator configurator : req.getConfigurators().values()) {
          assertEquals(configurator.getHostname(), "badhost");
          // The retried host is a new configurator object that reuses the old id, so identity
          // differs but getId matches.
          assertNotEquals(badHost, configurator);
          assertEquals(badHost.getId(), configurator.getId());
        }
      }
    });
  }

  @Test
  public void testWizardRetry2() {
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        List<String> hosts = ImmutableList.of("badhost", "badhost2");
        runHostConfigurationCommand(hosts);

        NodeConfiguratorService mockNcs = NodeConfiguratorService.getSingleton();
        Request req = mockNcs.getRequests().values().iterator().next();
        NodeConfigurator badHost = null;
        NodeConfigurator badHost2 = null;
        for (NodeConfigurator configurator : req.getConfigurators().values()) {
          if (configurator.getHostname().equals("badhost")) {
            badHost = configurator;
          } else if (configurator.getHostname().equals("badhost2")) {
            // Unlike testWizardRetry, both hosts fail here, yet only badhost's id is passed below.
            // This checks that a retry keeps only the listed hosts and not every failed one.
            badHost2 = configurator;
          }
        }

        // Mock-ly update the command
        badHost2.getProgress().failedAndDone();
        badHost.getProgress().failedAndDone();

        DbCommand cmd = em.findCommand(req.getCmdId());
        cmd.setActive(false);

        // Retry with the bad host only
        req.wizardRetry(em, sdp, ImmutableList.of(badHost.getId()));
        // badhost2 failed too but was not listed, so it is dropped and the count is 1.
        assertEquals(1, req.getConfigurators().size());

        // Verify bad host has been replaced
        for (NodeConfigurator configurator : req.getConfigurators().values()) {
          assertEquals(configurator.getHostname(), "badhost");
          assertNotEquals(badHost, configurator);
          assertEquals(badHost.getId(), configurator.getId());
        }
      }
    });
  }

  @Test
  public void testRetry() {
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        List<String> hosts = ImmutableList.of("goodhost", "badhost");
        runHostConfigurationCommand(hosts);

        NodeConfiguratorService mockNcs = NodeConfiguratorService.getSingleton();
        Request req = mockNcs.getRequests().values().iterator().next();
        NodeConfigurator goodHost = null;
        NodeConfigurator badHost = null;
        for (NodeConfigurator configurator : req.getConfigurators().values()) {
          if (configurator.getHostname().equals("badhost")) {
            badHost = configurator;
          } else if (configurator.getHostname().equals("goodhost")) {
            goodHost = configurator;
          }
        }

        // Mock-ly update the command
        goodHost.getProgress().setIsDone();
        badHost.getProgress().failedAndDone();

        DbCommand cmd = em.findCommand(req.getCmdId());
        // The command is put into the FINISHED state and made inactive before shr.retryCmd is
        // called.
        cmd.setState(Enums.CommandState.FINISHED.toString());
        cmd.setActive(false);

        // Retry; only the failed host should be retried
        shr.retryCmd(cmd);
        // retryCmd gets no host list, yet the request ends with one configurator, so it picked out
        // the failed host by itself and dropped goodhost.
        assertEquals(1, req.getConfigurators().size());

        // Verify bad host has been replaced
        for (NodeConfigurator configurator : req.getConfigurators().values()) {
          assertEquals(configurator.getHostname(), "badhost");
          assertNotEquals(badHost, configurator);
          assertEquals(badHost.getId(), configurator.getId());
        }
      }
    });
  }

  @Test
  public void testRedactedArgs() {
    GlobalHostInstallCommandArgs args = new GlobalHostInstallCommandArgs();
    args.setPassword("FAIL");
    args.setPassphrase("FAIL");
    args.setPrivateKey("FAIL");
    args.setProxyPassword("FAIL");
    args.setCmca("FAIL".getBytes());
    // Five secret-bearing setters, including the byte-array cmca, all get the same marker, so any
    // one of them leaking into toString fails the test.
    assertFalse(args.toString().contains("FAIL"));
  }

  /**
   * Must run inside runInTransaction, because it reads the command back through the thread's
   * current CmfEntityManager using the id the request recorded.
   */
  private DbCommand runHostConfigurationCommand(List<String> hosts) {
    GlobalHostInstallCommandArgs args = new GlobalHostInstallCommandArgs();
    args.setUserName("userfoo");
    args.setPassword("passwordfoo");
    args.setHosts(hosts);
    args.setCdhRelease("NONE");

    NodeConfiguratorService ncs = NodeConfiguratorService.getSingleton();
    // Registers the request with the current service singleton, which is the mock during tests, so
    // the test bodies can fetch it from getRequests.
    Request req = ncs.createRequest(args, shr);
    return CmfEntityManager.currentCmfEntityManager().findCommand(req.getCmdId());
  }
}
