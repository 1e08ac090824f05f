/*
 * Checks that MapReduce framework jars are served from HDFS only when the
 * YARN_UPLOAD_FRAMEWORK_JARS_TO_HDFS feature is on and the cluster release is at least
 * YarnServiceHandler.UPLOAD_MR2_JARS_SINCE. Each scenario checks the client classpath default, the
 * generated gateway mapred-site.xml, whether the YarnInstallMrFrameworkJars command exists and is
 * available, and whether that command is among the steps run before YARN starts. Every cluster
 * test builds a one-host HDFS and YARN cluster through makeCluster, optionally after turning the
 * flag off. The flag is stubbed on around every test, and mockFm clears the value cached on the
 * classpath parameter so that a new stubbing takes effect.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.command.ServiceCommandHandler;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdStepOrderInfo;
import com.wellerix.cmf.command.flow.work.ExecSvcCmdWork;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.yarn.MR2Params;
import com.wellerix.cmf.service.yarn.YarnParams;
import com.wellerix.cmf.service.yarn.YarnServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * This tests the feature flag YARN_UPLOAD_FRAMEWORK_JARS_TO_HDFS
 */
public class YarnUploadFrameworkJarsToHdfsFeatureFlagTest extends MockBaseTest {

  @Before
  public void mockFm() {
    // Start each test with the feature on so that only tests that opt out see it disabled.
    mockFm(true);
  }

  @After
  public void resetFm() {
    // The shared classpath parameter caches the feature value, so restoring the flag here keeps a
    // disabled value from reaching the next test.
    mockFm(true);
  }

  private void mockFm(boolean enabled) {
    // The stubbing alone is not enough, because the parameter would keep returning its cached
    // answer until the resetFm call below clears it.
    Mockito.when(sdp.getFeatureManager().hasFeature(
        ProductState.Feature.YARN_UPLOAD_FRAMEWORK_JARS_TO_HDFS)).thenReturn(enabled);
    // Resets cached feature value
    MR2Params.CLIENT_MAPREDUCE_APPLICATION_CLASSPATH.resetFm();
  }

  @Test
  public void testParamSpecDefaultValue() {
    // Supported release with the flag on gives the HDFS layout.
    List<String> defaultVal = MR2Params.CLIENT_MAPREDUCE_APPLICATION_CLASSPATH.getDefaultValue(YarnServiceHandler.UPLOAD_MR2_JARS_SINCE);

    assertApplicationClassPath(true, defaultVal);

    // CDH5_14_0 is expected to keep the local layout even though the flag is still on.
    defaultVal = MR2Params.CLIENT_MAPREDUCE_APPLICATION_CLASSPATH.getDefaultValue(CdhReleases.CDH5_14_0);
    assertApplicationClassPath(false, defaultVal);

    // At the supported release, disabling the flag alone falls back to the local layout.
    mockFm(false);
    defaultVal = MR2Params.CLIENT_MAPREDUCE_APPLICATION_CLASSPATH.getDefaultValue(YarnServiceHandler.UPLOAD_MR2_JARS_SINCE);
    assertApplicationClassPath(false, defaultVal);
  }

  private void assertApplicationClassPath(boolean usingHdfs, List<String> val) {
    if (usingHdfs) {
      Assert.assertEquals(
          ImmutableList.of("$HADOOP_CLIENT_CONF_DIR", "$PWD/mr-framework/*", "$MR2_CLASSPATH"),
          val);
    } else {
      Assert.assertEquals(ImmutableList.of("$HADOOP_MAPRED_HOME/*", "$HADOOP_MAPRED_HOME/lib/*", "$MR2_CLASSPATH"),
          val);
    }
  }

  private void assertApplicationFrameworkPath(boolean usingHdfs, String val) {
    if (usingHdfs) {
      // Only the scheme and the archive suffix are checked, so the exact host and directory in the
      // URI can vary.
      Assert.assertTrue(val.startsWith("hdfs://") &&
          val.endsWith("mr-framework.tar.gz#mr-framework"));
    }
    else {
      // Without HDFS the property must be missing entirely, so the map lookup yields null.
      Assert.assertNull(val);
    }
  }

  @BeforeClass
  public static void setup() throws Exception {
    MockBaseTest.setupWithMinimalMockInvocationTracking();
  }

  private MockTestCluster makeCluster(final Release release, boolean featureOff) {
    if (featureOff) {
      // Must run before the cluster is built so that generated config and registered commands see
      // the flag off; the on case needs nothing because @Before already enabled it.
      mockFm(false);
    }

    MockTestCluster cluster = MockTestCluster.builder(this).hostCount(1).cdhVersion(release)
        .services("HDFS", "YARN")
        .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.SNN_RT, MockTestCluster.DN_RT)
        .roles("yarn1", "host1", MockTestCluster.RM_RT, MockTestCluster.NM_RT, MockTestCluster.JHS_RT,
            YarnServiceHandler.RoleNames.GATEWAY.name())
        .build();

    // Gives the NameNode a name directory and the NodeManager local directories before the host is
    // started.
    DbRoleConfigGroup nnGroup = cluster.getRole(
        "hdfs1-host1-NAMENODE").getRoleConfigGroup();
    createConfig(nnGroup, HdfsParams.DFS_NAME_DIR_LIST,
        ImmutableList.of("/nn1"));

    DbRoleConfigGroup nmGroup = cluster.getRole(
        "yarn1-host1-NODEMANAGER").getRoleConfigGroup();
    createConfig(nmGroup, YarnParams.NM_LOCAL_DIRS,
        ImmutableList.of("/dfs/nm"));

    startHost(cluster.getHost("host1"));
    return cluster;
  }

  private void testConfigFiles(Release release, boolean featureOff, boolean usingHdfs) {
    MockTestCluster cluster = makeCluster(release, featureOff);
    // The gateway role is used because its config files include yarn-conf/mapred-site.xml, the
    // client view of the MapReduce settings.
    DbRole gw = cluster.getRole("yarn1-host1-GATEWAY");
    Map<String, ConfigFile> files = getConfigFiles(gw);

    Map<String, String> mapredSite = mapConfigFileAsStrings(files.get("yarn-conf/mapred-site.xml"));
    // The property is a comma-joined string, so it is split back into a list to compare with the
    // expected entries in order.
    assertApplicationClassPath(usingHdfs,
        Arrays.asList(mapredSite.get("mapreduce.application.classpath").split(",")));

    assertApplicationFrameworkPath(usingHdfs,
        mapredSite.get("mapreduce.application.framework.path"));
  }

  @Test
  public void testMrAppClassPathDefault() throws Exception {
    testConfigFiles(YarnServiceHandler.UPLOAD_MR2_JARS_SINCE, false, true);
  }

  @Test
  public void testMrAppClassPathFeatureOff() throws Exception {
    testConfigFiles(YarnServiceHandler.UPLOAD_MR2_JARS_SINCE, true, false);
  }

  @Test
  public void testMrAppClassPathCdh5_15() throws Exception {
    // CDH5_15_0 with the flag on is still expected to use local jars.
    testConfigFiles(CdhReleases.CDH5_15_0, false, false);
  }

  private void testCommandAvailability(Release release, boolean featureOff, boolean shouldExist, boolean isAvailable) {
    MockTestCluster cluster = makeCluster(release, featureOff);
    DbService yarn = cluster.getService("yarn1");
    ServiceHandler sh = sdp.getServiceHandlerRegistry().get(yarn);
    ServiceCommandHandler<? extends SvcCmdArgs> cmd =
        sh.getServiceCommand("YarnInstallMrFrameworkJars");

    if (shouldExist) {
      Assert.assertNotNull(cmd);
      // checkAvailability returns null when the command can run, so a null result counts as
      // available.
      boolean wasAvailable = cmd.checkAvailability(yarn) == null;
      Assert.assertEquals(isAvailable, wasAvailable);
    } else {
      Assert.assertNull(cmd);
    }
  }

  @Test
  public void testCommandAvailabilityDefault() {
    testCommandAvailability(YarnServiceHandler.UPLOAD_MR2_JARS_SINCE, false, true, true);
  }

  @Test
  public void testCommandAvailabilityFeatureOff() {
    // With the flag off the command is still registered but reports itself unavailable.
    testCommandAvailability(YarnServiceHandler.UPLOAD_MR2_JARS_SINCE, true,  true, false);
  }

  @Test
  public void testCommandAvailabilityCdh5_15() {
    // On CDH5_15_0 the handler does not register the command at all.
    testCommandAvailability(CdhReleases.CDH5_15_0, false, false, false);
  }

  private void testStepsBeforeStart(Release release, boolean featureOff, boolean shouldExist) {
    MockTestCluster cluster = makeCluster(release, featureOff);
    DbService yarn = cluster.getService("yarn1");
    ServiceHandler sh = sdp.getServiceHandlerRegistry().get(yarn);
    ImmutableMap<CmdStepOrderInfo, CmdStep> steps = sh.getStepsBeforeStart(yarn);
    boolean found = false;
    for (Map.Entry<CmdStepOrderInfo, CmdStep> entry : steps.entrySet()) {
      CmdStep step = entry.getValue();
      // Pre-start steps can carry other kinds of work, and only command-executing steps can name
      // the upload command.
      if (!(step.getWork() instanceof ExecSvcCmdWork)) {
        continue;
      }
      ExecSvcCmdWork execCmdWork = (ExecSvcCmdWork) step.getWork();
      if (execCmdWork.getCmdName().equals(
          "YarnInstallMrFrameworkJars")) {
        found = true;
        // One match is enough, and the assertion does not check how many times it appears.
        break;
      }
    }
    Assert.assertEquals(shouldExist, found);
  }

  @Test
  public void testStepsBeforeStartDefault() {
    testStepsBeforeStart(YarnServiceHandler.UPLOAD_MR2_JARS_SINCE, false, true);
  }

  @Test
  public void testStepsBeforeStartFeatureOff() {
    testStepsBeforeStart(YarnServiceHandler.UPLOAD_MR2_JARS_SINCE, true, false);
  }

  @Test
  public void testStepsBeforeStartCdh5_15() {
    testStepsBeforeStart(CdhReleases.CDH5_15_0, false, false);
  }
}
