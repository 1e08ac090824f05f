/*
 * Exercises construction of the Hue Python version validation command against mock clusters. The
 * clusters are a Hue service with a server and a load balancer, the same plus a second server, and
 * a Hive-only cluster where the command must report itself unavailable. Successful builds go
 * through checkConstructedWork, which compares the work with a named fixture. Every I18n key the
 * command declares is also checked.
 */
package com.wellerix.cmf.service.hue;

import com.wellerix.cmf.command.CmdWorkConstructionBaseTest;
import com.wellerix.cmf.command.CmdWorkConstructionTester;
import com.wellerix.cmf.command.CmdWorkCreationException;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.I18nKeyTestHelper;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.AbstractMockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.util.Collection;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Unit tests for {@link HuePythonVersionValidateCommand}
 */
public class HuePythonVersionCommandMockTest extends CmdWorkConstructionBaseTest {

  private MockTestCluster cluster;
  private HuePythonVersionValidateCommand command;
  private DbService hue;
  private DbService hive;

  /**
   * Initialises the shared mock base once for the class with NO_CSD_BUNDLES, before any test
   * builds its own cluster.
   */
  @BeforeClass
  public static void setup() throws Exception {
    AbstractMockBaseTest.setup(NO_CSD_BUNDLES);
  }

  /**
   * Builds a four-host cluster with one Hue service, a Hue server on host1 and a load balancer on
   * host2. The service is kept in hue, which checkConstructedWork builds work for.
   */
  private void setupCluster() {
    cluster = MockTestCluster.builder(this)
        .services("HUE")
        .hostCount(4)
        .roles("hue1", "host1", MockTestCluster.HUESERVER_RT)
        .roles("hue1", "host2", MockTestCluster.HUELB_RT)
        .build();
    hue = cluster.getService("hue1");
  }

  @Test
  public void testConstructionOk() throws IOException {
    setupCluster();
    command = new HuePythonVersionValidateCommand(sdp);
    checkConstructedWork(SvcCmdArgs.of(new String[0]), ImmutableSet.of(), "constructionOk");
  }

  @Test
  public void testConstructionWithoutHueServers() throws IOException {
    // Create a cluster wih no Hue Servers
    cluster = MockTestCluster.builder(this)
        .services("HIVE")
        .hostCount(2)
        .roles("hive1", "host1", MockTestCluster.HS2_RT)
        .build();
    hive = cluster.getService("hive1");
    command = new HuePythonVersionValidateCommand(sdp);
    // With no Hue server roles in the cluster, the command must answer with the
    // unavailable-if-no-servers message carrying the single argument "hue".
    MessageWithArgs msg = command.checkAvailabilityImpl(hue);
    Assert.assertEquals(MessageWithArgs.of(HuePythonVersionValidateCommand.I18nKeys.UNAVAILABLE_IF_NO_SERVERS,
        new String[]{"hue"}), msg);
  }

  @Test
  public void testConstructionMultipleHueServers() throws IOException {
    setupCluster();
    // Adding a second Hue server on host3 after the base cluster is built makes the expected work
    // differ enough to need its own fixture rather than constructionOk.
    cluster.addRole("hue1", "host3", MockTestCluster.HUESERVER_RT);
    command = new HuePythonVersionValidateCommand(sdp);
    checkConstructedWork(SvcCmdArgs.of(new String[0]), ImmutableSet.of(), "constructionOkWithMultipleHueServers");
  }

  /**
   * Builds the work for hue, compares it with the named fixture, then runs the checks embedded in
   * the work. A CmdWorkCreationException is rethrown when expectedErrors is empty. Otherwise the
   * exception's message ids must equal those of expectedErrors.
   */
  public void checkConstructedWork(SvcCmdArgs args, Collection<I18nKey> expectedErrors, String fixtureName)
    throws IOException {
    try {
      CmdWork cmdWork = command.constructWork(hue, args);
      testCmdWorkConstruction(cmdWork, fixtureName);
      CmdWorkConstructionTester.testChecksInCmdWork(cmdWork);
    } catch (CmdWorkCreationException e) {
      if (expectedErrors.isEmpty()) {
        throw e;
      }
      Assert.assertEquals(TestUtils.keysToMsgIds(expectedErrors), TestUtils.msgsToMsgIds(e.getMsgs()));
    }
  }

  @Test
  public void testI18nKeys() {
    // Runs the key helper over every constant of the command's I18nKeys enum.
    for (HuePythonVersionValidateCommand.I18nKeys key : HuePythonVersionValidateCommand.I18nKeys.values()) {
      I18nKeyTestHelper.t(key);
    }
  }
}
