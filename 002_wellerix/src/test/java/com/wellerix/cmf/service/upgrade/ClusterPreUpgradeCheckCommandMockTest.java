/*
 * Checks which pre-upgrade check steps ClusterPreUpgradeCheckCommand builds for a cluster holding
 * all services, across several source and target release pairs. Each test describes its case with
 * a small builder: source and target release, fixture name, tuning feature flag and exclude list.
 * Building the case immediately creates the mock cluster, stubs the tuning flag and stores the
 * exclude list as an SCM config. run() then asks a spy of the command to construct work toward the
 * target version and compares the result with a named JSON fixture. It also checks that every step
 * runs a pre-upgrade check service command, while the downgrade case expects a CommandException.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.command.CmdWorkConstructionBaseTest;
import com.wellerix.cmf.command.CmdWorkCreationException;
import com.wellerix.cmf.command.ServiceCommandHandler;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CompositeCmdWork;
import com.wellerix.cmf.command.flow.work.ExecSvcCmdWork;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.CommandException;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.parcel.ProductVersion;
import com.wellerix.server.cmf.AbstractMockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.wellerix.server.cmf.MockTestClusterUtil;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * Test pre upgrade checks command generation.
 */
public class ClusterPreUpgradeCheckCommandMockTest
    extends CmdWorkConstructionBaseTest {

  /**
   * Loads the internal bundles found under target/classes/csd once, before any test in the class
   * runs.
   */
  @BeforeClass
  public static void setup() throws Exception {
    AbstractMockBaseTest.setup(CsdTestUtils.getInternalBundles("target/classes/csd"));
  }

  @Test
  public void testUpgradeAllServices5_12_0to6_0_0()
      throws IOException {
    TestCase testCase = testCaseBuilder()
        .fromVersion(CdhReleases.CDH5_12_0)
        .toVersion(CdhReleases.CDH6_0_0)
        .fixtureName("pre-upgrade-check-5120-to-6000")
        .build();
    testCase.run();
  }

  @Test
  public void testUpgradeAllServicesExcluded5_12_0to6_0_0()
      throws IOException {
    // excludedCmds replaces the stored list instead of appending to it, so only
    // HuePythonVersionCheck ends up excluded here and the SolrValidateMetadata list is discarded.
    TestCase testCase = testCaseBuilder()
        .fromVersion(CdhReleases.CDH5_12_0)
        .toVersion(CdhReleases.CDH6_0_0)
        .fixtureName("pre-upgrade-check-excluded-5120-to-6000")
        .enableTuning()
        .excludedCmds(Lists.newArrayList("SolrValidateMetadata"))
        .excludedCmds(Lists.newArrayList("HuePythonVersionCheck"))
        .build();
    testCase.run();
  }

  @Test
  public void testUpgradeHueServicesExcluded5_14_2to6_0_0()
      throws IOException {
    TestCase testCase = testCaseBuilder()
        .fromVersion(CdhReleases.CDH5_14_2)
        .toVersion(CdhReleases.CDH6_0_0)
        .fixtureName("pre-upgrade-hue-check-excluded-5142-to-6000")
        .enableTuning()
        .excludedCmds(Lists.newArrayList("HuePythonVersionCheck"))
        .build();
    testCase.run();
  }

  @Test
  public void testUpgradeAllServicesExcludedEmpty5_12_0to6_0_0()
      throws IOException {
    // Tuning is on but the exclude list is explicitly empty, so the empty list is still written to
    // the SCM config.
    TestCase testCase = testCaseBuilder()
        .fromVersion(CdhReleases.CDH5_12_0)
        .toVersion(CdhReleases.CDH6_0_0)
        .fixtureName("pre-upgrade-check-excluded-empty-5120-to-6000")
        .enableTuning()
        .excludedCmds(Lists.newArrayList())
        .build();
    testCase.run();
  }


  @Test
  public void testUpgradeAllServicesExcludedFfOff5_12_0to6_0_0()
      throws IOException {
    // Same two excludedCmds calls as the tuned case but without enableTuning, so the feature stub
    // returns false; again only the second list survives.
    TestCase testCase = testCaseBuilder()
        .fromVersion(CdhReleases.CDH5_12_0)
        .toVersion(CdhReleases.CDH6_0_0)
        .fixtureName("pre-upgrade-check-excluded-ff-off-5120-to-6000")
        .excludedCmds(Lists.newArrayList("SolrValidateMetadata"))
        .excludedCmds(Lists.newArrayList("HuePythonVersionCheck"))
        .build();
    testCase.run();
  }

  @Test
  public void testUpgradeAllServices5_12_0to5_14_0()
      throws IOException {
    TestCase testCase = testCaseBuilder()
        .fromVersion(CdhReleases.CDH5_12_0)
        .toVersion(CdhReleases.CDH5_14_0)
        .fixtureName("pre-upgrade-check-5120-to-5140")
        .build();
    testCase.run();
  }

  @Test
  public void testUpgradeAllServices6_0_0to6_0_1()
      throws IOException {
    TestCase testCase = testCaseBuilder()
        .fromVersion(CdhReleases.CDH6_0_0)
        .toVersion(CdhReleases.CDH6_0_1)
        .fixtureName("pre-upgrade-check-600-to-601")
        .build();
    testCase.run();
  }

  /**
   * Passes only if building or running the case throws CommandException when the target release is
   * older than the source.
   */
  @Test(expected = CommandException.class)
  public void testIllegalDowngrade()
      throws IOException {
    TestCase testCase = testCaseBuilder()
        .fromVersion(CdhReleases.CDH6_0_0)
        .toVersion(CdhReleases.CDH5_12_0)
        .fixtureName("pre-upgrade-check-600-to-5140")
        .build();
    testCase.run();
  }

  private TestCaseBuilder testCaseBuilder() {
    return new TestCaseBuilder(this);
  }

  /**
   * Collects one case's settings, with tuning off and an empty exclude list by default. build()
   * hands the builder to an inner TestCase of the owning test instance, whose sdp and em that case
   * uses.
   */
  private static class TestCaseBuilder {
    private final ClusterPreUpgradeCheckCommandMockTest test;
    private Release fromVersion;
    private Release toVersion;
    private String fixtureName;
    private boolean enableTuning = false;
    private List<String> excludedCmds = Lists.newArrayList();

    private TestCaseBuilder(
        ClusterPreUpgradeCheckCommandMockTest test) {
      this.test = test;
    }

    public TestCaseBuilder fromVersion(Release fromVersion) {
      this.fromVersion = fromVersion;
      return this;
    }

    public TestCaseBuilder toVersion(Release toVersion) {
      this.toVersion = toVersion;
      return this;
    }

    public TestCaseBuilder fixtureName(String fixtureName) {
      this.fixtureName = fixtureName;
      return this;
    }

    private TestCase build() {
      // The qualified test.new is required because TestCase is a non-static inner class and needs
      // an enclosing test instance.
      return test.new TestCase(this);
    }

    public TestCaseBuilder excludedCmds(List<String> excludedCmds) {
      this.excludedCmds = excludedCmds;
      return this;
    }

    public TestCaseBuilder enableTuning() {
      this.enableTuning = true;
      return this;
    }
  }

  private class TestCase {
    private DbCluster cluster;
    private final Release fromVersion;
    private final Release toVersion;
    private final String fixtureName;
    private final List<String> excludedCmds;
    private final boolean enableTuning;
    private final ClusterPreUpgradeCheckCommandMockTest test;
    private ClusterPreUpgradeCheckCommand command;

    {
      // The instance initializer runs before the constructor body, so the spy exists before
      // setupCluster; as a spy it keeps the command's real construction logic.
      command = Mockito.spy(new ClusterPreUpgradeCheckCommand(sdp));
    }

    /**
     * Fails at build time if the test, either release or a non-blank fixture name is missing; the
     * exclude list is not checked and may be empty.
     */
    private TestCase(TestCaseBuilder builder) {
      Assert.assertNotNull(builder.test);
      Assert.assertNotNull(builder.fromVersion);
      Assert.assertNotNull(builder.toVersion);
      Assert.assertTrue(StringUtils.isNotBlank(builder.fixtureName));
      this.test = builder.test;
      this.fromVersion = builder.fromVersion;
      this.toVersion = builder.toVersion;
      this.fixtureName = builder.fixtureName;
      this.excludedCmds = builder.excludedCmds;
      this.enableTuning = builder.enableTuning;
      // Cluster creation and config stubbing happen at build time, so everything is in place
      // before run() constructs the work.
      setupCluster();
    }


    private void setupCluster() {
      MockTestCluster mockTestCluster = MockTestClusterUtil.createAllServicesCluster(test, fromVersion, true);
      cluster = mockTestCluster.getCluster();

      // Makes the tuning feature report exactly the builder's flag, which is false unless
      // enableTuning was called.
      Mockito.when(sdp.getFeatureManager()
          .hasFeature(ProductState.Feature.PRE_UPGRADE_CHECK_TUNING)).thenReturn(enableTuning);
      // The exclude list is stored under the pre-upgrade checks exclude parameter even when it is
      // empty.
      createScmConfig(ScmParams.PRE_UPGRADE_CHECKS_EXCLUDE_LIST, excludedCmds);
    }

    /**
     * A CmdWorkCreationException is rethrown when no errors are expected; otherwise its message
     * ids must equal the ids of the expected keys. run() always passes an empty set, so every case
     * here rethrows.
     */
    private void checkConstructedWork(ClusterUpgradeCmdArgs args, Collection<I18nKey> expectedErrors)
        throws IOException {
      try {
        CmdWork cmdWork = command.constructWork(cluster, args);
        // Compares the constructed work against the fixture named by the case, then checks the
        // type of each step.
        testCmdWorkConstruction(cmdWork, fixtureName);
        assertPreUpgradeCommandType(cmdWork, cluster);
      } catch (CmdWorkCreationException e) {
        if (expectedErrors.isEmpty()) {
          throw e;
        } else {
          Assert.assertEquals(TestUtils.keysToMsgIds(expectedErrors), TestUtils.msgsToMsgIds(e.getMsgs()));
        }
      }
    }

    /**
     * Requires composite work whose every step is an ExecSvcCmdWork. Each step's handler is looked
     * up in the registry by its service and command name and must be an
     * AbstractPreUpgradeCheckServiceCommand.
     */
    private void assertPreUpgradeCommandType(CmdWork cmdWork, DbCluster cluster) {

      Assert.assertTrue(cmdWork instanceof CompositeCmdWork);
      CompositeCmdWork compositeWork = (CompositeCmdWork) cmdWork;
      for (CmdStep step : compositeWork.getSteps()) {
        Assert.assertTrue(step.getWork() instanceof ExecSvcCmdWork);
        ExecSvcCmdWork svcWork = (ExecSvcCmdWork) step.getWork();
        DbService svc = em.findService(svcWork.getServiceId());

        ServiceCommandHandler<? extends SvcCmdArgs> cmd = sdp.getServiceHandlerRegistry()
            .get(svc).getServiceCommand(svcWork.getCmdName());
        Assert.assertTrue(cmd instanceof AbstractPreUpgradeCheckServiceCommand);
      }
    }

    private void run() throws IOException {
      // The target is passed as a product version built from the release's product and version
      // string; the upgrade args carry an empty string array.
      ProductVersion targetPV = new ProductVersion(
          toVersion.getProduct(), toVersion.getVersion().toString());
      checkConstructedWork(
          ClusterUpgradeCmdArgs.of(targetPV, new String[]{}),
          ImmutableSet.<I18nKey>of());
    }
  }
}
