/*
 * Checks the work tree built by the global "HostsRecommissionAndExitMaintenanceMode" command
 * against stored JSON fixtures. The cluster is a mock with all services at the CDH5_14_0 release.
 * Each test builds the cluster, constructs work for host3 and host4 with one recommission type,
 * and passes the result to testCmdWorkConstruction. Construction exceptions are matched against
 * the expected message ids.
 */
package com.wellerix.cmf.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.wellerix.api.model.ApiHostRecommissionType;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CmdWorkConstructionBaseTest;
import com.wellerix.cmf.command.CmdWorkCreationException;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.server.cmf.AbstractMockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.wellerix.server.cmf.MockTestClusterUtil;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Quick test around work construction for the recommission with exit maintenance mode command.
 */
public class HostsRecommissionAndExitMaintenanceModeCommandTest extends CmdWorkConstructionBaseTest {
  /**
   * An empty expected set means any construction exception is rethrown and fails the test.
   */
  private static final Set<I18nKey> NO_ERRORS = ImmutableSet.of();
  private MockTestCluster cluster;
  private HostsRecommissionAndExitMaintenanceModeCommand hostsRecommissionAndExitMaintenanceModeCommand;

  @BeforeClass
  public static void setup() throws Exception {
    // CSD bundles under target/classes/csd are loaded once for the whole class before any cluster
    // is built.
    AbstractMockBaseTest.setup(CsdTestUtils.getInternalBundles("target/classes/csd"));
  }

  private void setupCluster() {
    Release release = CdhReleases.CDH5_14_0;
    // The final argument true is passed straight to the mock cluster builder.
    cluster = MockTestClusterUtil.createAllServicesCluster(this, release, true);
  }

  /**
   * The command is fetched from shr and its work is built with a null first argument. The cast
   * assumes the top-level work is a SeqCmdWork. Exceptions are checked only when errors are
   * expected.
   */
  private void checkConstructedWork(HostsRecommissionAndExitMaintenanceModeCmdArgs args,
      Collection<I18nKey> expectedErrors, String fixtureName) throws IOException {
    try {
      hostsRecommissionAndExitMaintenanceModeCommand = (HostsRecommissionAndExitMaintenanceModeCommand)
          shr.getGlobalCommand("HostsRecommissionAndExitMaintenanceMode");
      SeqCmdWork work = (SeqCmdWork) hostsRecommissionAndExitMaintenanceModeCommand.constructWork(null, args);
      assertNotNull(fixtureName);
      testCmdWorkConstruction(work, fixtureName);
    } catch (CmdWorkCreationException e) {
      if (expectedErrors.isEmpty()) {
        throw e;
      }
      // Message ids are compared as collections produced by the two TestUtils conversions.
      assertEquals(TestUtils.keysToMsgIds(expectedErrors), TestUtils.msgsToMsgIds(e.getMsgs()));
    } catch (CmdNoopException e) {
      if (expectedErrors.isEmpty()) {
        throw e;
      }
      // A CmdNoopException carries a single message, so exactly one expected error is allowed.
      assertEquals("Expected CmdNoopException should have 1 expected message",
          1, expectedErrors.size());
      // The single expected key's id must equal the exception's message id.
      assertEquals(TestUtils.keysToMsgIds(expectedErrors).iterator().next(), e.getMsg().messageId);
    }
  }

  @Test
  public void testBasic() throws IOException {
    setupCluster();

    checkConstructedWork(HostsRecommissionAndExitMaintenanceModeCmdArgs.of(
            ImmutableList.of("host3", "host4"), ApiHostRecommissionType.RECOMMISSION),
        NO_ERRORS, "online-hosts-command-basic" + ".json");
  }

  @Test
  public void testWithStart() throws IOException {
    setupCluster();

    checkConstructedWork(HostsRecommissionAndExitMaintenanceModeCmdArgs.of(
            ImmutableList.of("host3", "host4"), ApiHostRecommissionType.RECOMMISSION_WITH_START),
        NO_ERRORS, "online-hosts-command-with-start" + ".json");
  }
}
